/*
 * Adds shaped, filtered harmonics to a stereo signal in place. attachTo sizes the filter and the
 * scratch rows. applyEffect copies each block, runs the copy through the band filter, waveshapes
 * it and blends it back into the input arrays. Drive comes from onSecondaryChanged and depth/curve
 * from setSecondaryValueInternal; both cache the last index and skip repeats, and the -128 written
 * by the reset hooks makes the next call recompute. process refills the LFO rate table that
 * onPrimaryChanged reads when useTable is set.
 */
package dsp.enhancer;

import java.lang.reflect.Array;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import dsp.EqFilter;
import sampler.AudioEncoder;

abstract class HarmonicEnhancer extends EffectBase{
	private float amount;
	private float[][] scratch;
	private float drive;
	private static final int blockMask;
	static {blockMask = Source.MASK;}
	private float depth = 0;
	private float curve = 0.2f;

	private int depthIndex = -128;
	private final float[] lfoTable = new float[18];

	private int rateIndex = -128;
	protected EqFilter filter;
	private int driveIndex = -128;

	public HarmonicEnhancer(float amount, float centre, float ceiling) {
		filter = new EqFilter(centre, ceiling, 0.5f, 0.5f);
		this.amount = amount;
		
		label = "Enhancer";
		primaryLabel = "Tune";
		primaryShortLabel = "Tune";

		secondaryLabel = "Drive";
		secondaryShortLabel = "Drive";

		tertiaryLabel = "LFO:rate";
		tertiaryShortLabel = "LFO:r";

		quaternaryLabel = "LFO:depth";
		quaternaryShortLabel = "LFO:d";

		hasDefaultValue = true;
		mode = 2;
	}
	
	@Override
	public void onPrimaryChanged(int newValue) {
		if(newValue==rateIndex)
			return;
		rateIndex = newValue;
		float val = useTable ? lfoTable[indexToTable(newValue)] : indexToRate(newValue);
		processor.setRate(val);
	}

	@Override
	public void onSecondaryChanged(int newValue) {
		if(newValue==driveIndex)
			return;
		driveIndex = newValue;

		// Maps index 0..100 linearly onto 0.01..1.0, e.g. 50 gives 0.505.
		drive = newValue*0.99f/100+0.01f;
	}

	@Override
	public void onSecondaryReset() {depthIndex = -128;}

	@Override
	public void onPrimaryReset2() {rateIndex = -128;}
	@Override
	public void onSecondaryReset2() {driveIndex = -128;}

	float indexToRate(int index) {return FastMath.lightnessToGain(index)*49.99f/100+0.01f;}

	/**
	 * Higher indices select lower slots: with 18 entries, index 0 gives slot 17, index 50 gives
	 * 50/(100/18) = 9 and so slot 8, and 100 or more clamps to slot 0.
	 */
	int indexToTable(int index) {
		final int size = lfoTable.length;
		int i = (int)(index/(100f/size));
		if(i>=size) i = size-1;
		return size-1-i;
	}

	@Override
	public void process() {
		float scale = deltaTime*0.016666666666666666666666666666667f*0.25f;
		
		float[] source = noteLengths;
		float[] dest = lfoTable;
		int i = 0;
		int last = dest.length;
		// Each entry is deltaTime/240 divided by the matching note length, so noteLengths needs at
		// least 18 entries; the rate is then applied again so the new table takes effect.
		while(i<last) {dest[i] = scale/source[i]; ++i;}
		setPrimaryValue(rateIndex);
	}
	
	@Override
	public String formatValue(int val) {
		return filter.formatFrequency(val);
	}

	@Override
	public int getSecondaryValue() {
		return depthIndex;
	}

	@Override
	public String formatSecondary(int val) {
		if(useTable)
			return noteDivisions[indexToTable(val)];
		else
			return NumberFormats.formatFrequencyOrTime(indexToRate(val));
	}

	@Override
	public int getMaxValue() {
		return rateIndex;
	}

	@Override
	public int getDefaultValue() {
		return driveIndex;
	}
	@Override
	public void attachTo(AudioEncoder encoder, WaveformSelector processor) {
		this.processor = processor;
		filter.setSampleRate(encoder);
		filter.setBandIndex(0);
		filter.setBandwidthIndex(0);

		int[] dims = {encoder.getChannels(), encoder.getFrameSize()};
		// applyEffect reads rows 0 and 1 up to frames samples, so the encoder needs two or more
		// channels and frames must not exceed its frame size.
		scratch = (float[][])Array.newInstance(float.class, dims);

		drive = 0.3f;
	}

	@Override
	public void applyEffect(float[][] input, float[][] output, int frames) {
		boolean isEnabled = enabled;
		float[] envelope = processor.buffer;
		int baseDepthIndex = depthIndex;
		float scale = drive;
		float localDepth = depth;
		float localCurve = curve;

		float[][] processed = scratch;
		float[] scratchLeft = processed[0];
		float[] scratchRight = processed[1];

		float[] outLeft = input[0];
		float[] outRight = input[1];

		System.arraycopy(outLeft, 0, scratchLeft, 0, frames);
		System.arraycopy(input[1], 0, processed[1], 0, frames);
		// The filter runs on the copy so that the untouched input stays available as the dry
		// signal.
		filter.process(processed, frames, false, 0f);

		int idx = 0;
		int mask = blockMask;
		float level = 0;
		float depthScale = 0;

		while(idx<frames) {
			float depthEnv = localDepth+1f;
			float curveEnv;

			// When disabled, the gain stays at depth+1 and the curve at the value set by
			// setSecondaryValueInternal.
			if(!isEnabled)
				curveEnv = localCurve;
			else {
				// Frame 0 always passes this test, so level and depthScale are set before they are
				// used; other frames reuse them until the next index that shares no bits with the
				// mask.
				if((idx&mask)==0) {
					float value = envelope[idx];
					float amt = baseDepthIndex + (100f- baseDepthIndex)*scale*(value*0.5f+0.5f);
					if(amt>100)
						amt = 100;
					// Because depth cancels against localDepth, the gain becomes 6 +
					// amount*amt/100; e.g. amount 30 and amt 50 give 21.
					level = amount*amt/100+5-depth;
					depthEnv += level;
					// This makes curveEnv equal 0.3 - amt/1200, the same formula
					// setSecondaryValueInternal uses, but driven by the modulated amount.
					depthScale = 0.3f-(amt/100/12f)-localCurve;
				}else
					depthEnv += level;
				curveEnv = localCurve+depthScale;
			}

			float inL = outLeft[idx];
			float oL = scratchLeft[idx]*depthEnv;
			// Cubic soft clip 1.1x - 0.2x^3, clamped beyond ±1.25, where the polynomial reaches
			// 1.375 - 0.390625 = 0.984375, so the clamp joins the curve without a jump.
			float tL = oL<=-1.25f ? -0.984375f : oL>=1.25f ? 0.984375f : 1.1f*oL-0.2f*oL*oL*oL;
			tL*=curveEnv;
			// Same-sign values combine as a+b-ab (or a+b+ab when both are negative), e.g. 0.5 and
			// 0.5 give 0.75 rather than 1.0; values of opposite sign are simply added.
			outLeft[idx] = inL>0&&tL>0 ? inL+tL-inL*tL : inL<0&&tL<0 ? inL+tL+inL*tL : inL+tL;

			float inR = outRight[idx];
			float oR = scratchRight[idx]*depthEnv;
			float tR=oR<=-1.25f ? -0.984375f : oR>=1.25f ? 0.984375f : 1.1f*oR-0.2f*oR*oR*oR;
			tR*=curveEnv;
			outRight[idx] = inR>0&&tR>0 ? inR+tR-inR*tR : inR<0&&tR<0 ? inR+tR+inR*tR : inR+tR;

			++idx;
		}
	}

	@Override
	public void reset() {
		setPrimaryValue(rateIndex);
	}

	@Override
	public void resetState() {
		filter.reset();
	}

	@Override
	public void setSecondaryValueInternal(int i) {
		if(i==depthIndex)
			return;
		depthIndex = i;
		// For example, amount 30 and index 50 give depth 20 and curve 0.3 - 50/1200 ≈ 0.258.
		depth = i*amount/100+5;
		curve = 0.3f-(float)i/100/12;
	}
}
