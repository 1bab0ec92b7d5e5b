/*
 * Widens a stereo signal with two short delay lines fed by a filtered, soft-clipped copy of the
 * input. attachTo must run first: it creates the filter, reads the sample rate and allocates delay
 * buffers sized for the 30 ms maximum. setValue and setSecondaryValueInternal turn each channel's
 * delay index into a read offset in samples. applyEffect reads each line that far behind its write
 * position and blends the result into the input arrays, crossing the channels by the LFO envelope
 * when enabled. process refills the LFO rate table that onPrimaryChanged uses when useTable is
 * set.
 */
package dsp.enhancer;

import java.lang.reflect.Array;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.dsp.SaturationMath;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import dsp.EqFilter;
import sampler.AudioEncoder;

public class StereoEnhancer extends EffectBase{
	protected EqFilter filter;
	protected final float unity = 1;

	protected float[] smoothed = {1000, 1000};
	private float[][] scratch;
	protected int sampleRate;
	protected float mix = 0.8f;
	protected int maxDelayMs;
	protected float[] delayTimes = {0, 0};
	protected int[] writePos = {0, 0};
	protected int[] delayOffsets = {0, 0};

	protected int delayLength;
	protected float[][] delayBuffers;

	private int leftDelayIndex = -128;
	private int rightDelayIndex = -128;
	private final float[] lfoTable = new float[18];
	
	private int rateIndex = -128;
	
	private int driveIndex = -128;

	protected final float delayScale;

	private static final int blockMask;
	static {blockMask = Source.MASK;}

	public StereoEnhancer() {
		label = "Stereo Enhancer";

		primaryLabel = "L:Delay";
		primaryShortLabel = "L:Delay";

		secondaryLabel = "R:Delay";
		secondaryShortLabel = "R:Delay";

		tertiaryLabel = "LFO:rate";
		tertiaryShortLabel = "LFO:r";

		quaternaryLabel = "Tune:HP";
		quaternaryShortLabel = "Tune:HP";
		
		maxDelayMs = 30;
		delayScale = 30;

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

		filter.setBandIndex(newValue);
	}

	/**
	 * Setting -128 lets the next setValue with a real index pass the equality check and recompute
	 * the offset.
	 */
	@Override
	public void onPrimaryReset() {leftDelayIndex = -128;}

	@Override
	public void onSecondaryReset() {rightDelayIndex = -128;}

	@Override
	public void onPrimaryReset2() {rateIndex = -128;}
	@Override
	public void onSecondaryReset2() {driveIndex = -128;}

	float indexToDelayMs(int index) {
		float delay = index*delayScale/100;
		// Index 0..100 maps to 0..30 ms, with a 0.1 ms floor so index 0 still gives a short delay;
		// e.g. 50 gives 15 ms.
		return delay<0.1f ? 0.1f : delay;
	}
	float indexToRate(int index) {return FastMath.lightnessToGain(index)*49.99f/100+0.01f;}

	/**
	 * Index 0 selects slot 17 and 100 or more selects slot 0, so higher indices pick earlier
	 * entries.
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
		// noteLengths must hold at least 18 entries; each slot becomes deltaTime/240 divided by
		// its note length.
		while(i<last) {dest[i] = scale/source[i]; ++i;}
		setPrimaryValue(rateIndex);
	}
	
	@Override
	public String formatValue(int val) {
		return String.valueOf((int)indexToDelayMs(val))+"ms";
	}
	@Override
	public int getPrimaryValue() {
		return leftDelayIndex;
	}

	@Override
	public String formatAlternate(int val) {
		return String.valueOf((int)indexToDelayMs(val))+"ms";
	}

	@Override
	public int getSecondaryValue() {
		return rightDelayIndex;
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
	public String formatToggle(int i) {
		return filter.formatFrequency(i);
	}

	@Override
	public int getDefaultValue() {
		return driveIndex;
	}
	@Override
	public void attachTo(AudioEncoder encoder, WaveformSelector processor) {
		this.processor = processor;
		// The filter is created here, so onSecondaryChanged, formatToggle, resetState and
		// applyEffect need attachTo to have run first.
		filter = new EqFilter(328f, 8000f, 0.5f, 0.5f);
		filter.setSampleRate(encoder);
		filter.setMode(2);
		filter.setBandIndex(0);
		filter.setBandwidthIndex(0);

		int[] dims = {encoder.getChannels(), encoder.getFrameSize()};

		sampleRate = encoder.getOutputRate();
		// For example, 48000 Hz gives 48000*0.03 = 1440 samples per line, enough for the largest
		// offset that indexToDelayMs allows.
		delayLength = (int)(sampleRate*(maxDelayMs/1000f));
		delayBuffers = getBufferArray(encoder.getChannels(), delayLength, 0);
		scratch = (float[][])Array.newInstance(float.class, dims);
	}

	@Override
	public void applyEffect(float[][] input, float[][] output, int frames) {
		float[] outLeft = input[0];
		float[] outRight = input[1];

		float[][] processed = scratch;
		float[] scratchLeft = processed[0];
		float[] scratchRight = processed[1];

		// filtered copies of the input feed the delay lines
		boolean isEnabled = enabled;
		float[] envelope = processor.buffer;
		System.arraycopy(outLeft, 0, scratchLeft, 0, frames);
		System.arraycopy(outRight, 0, scratchRight, 0, frames);
		// Filtering happens before the bypass check, so the filter state keeps following the input
		// even while bypassed.
		filter.process(scratch, frames, false, 0f);

		smoothed[0] = delayTimes[0];
		smoothed[1] = delayTimes[1];
		int delayLength = this.delayLength;
		float envMix = mix;

		int[] delayOffsets = this.delayOffsets;
		int[] writePos = this.writePos;

		float[][] delayBuffers = this.delayBuffers;
		float[] delayLeft = delayBuffers[0];
		float[] delayRight = delayBuffers[1];

		// apply stereo delays
		int mask = blockMask;

		// When bypassed, the input arrays stay as they are and the delay lines are neither written
		// nor advanced.
		if(bypass)
			return;


		float envWet = 0;
		float envDry = 0;
		
		int idx = 0;
		while(idx<frames) {
			int wLeft = writePos[0];
			// Adding delayLength before the modulo keeps the read index non-negative for any
			// offset up to delayLength; e.g. write 10, length 1440 and offset 720 read slot 730.
			int rLeft = (wLeft+delayLength-delayOffsets[0])%delayLength;
			int wRight = writePos[1];
			int rRight = (wRight+delayLength-delayOffsets[1])%delayLength;
			
			float inLeft = outLeft[idx];
			float inRight = outRight[idx];
			
			// The read happens before the write below, so an offset of 0 or delayLength returns
			// the sample stored a full buffer length ago rather than the current one.
			float delayedLeft = delayLeft[rLeft];
			float delayedRight = delayRight[rRight];

			float tmp = scratchLeft[idx];
			// Stores the filtered sample after the same cubic soft clip used in HarmonicEnhancer,
			// capped at ±0.984375 beyond ±1.25.
			delayLeft[wLeft] = tmp<=-1.25f ? -0.984375f : tmp>=1.25f ? 0.984375f : 1.1f*tmp-0.2f*tmp*tmp*tmp;
			tmp = scratchRight[idx];
			delayRight[wRight] = tmp<=-1.25f ? -0.984375f : tmp>=1.25f ? 0.984375f : 1.1f*tmp-0.2f*tmp*tmp*tmp;

			if(!isEnabled) {
				outLeft[idx] = SaturationMath.saturateWeighted(inLeft, unity, delayedLeft, envMix);
				outRight[idx] = SaturationMath.saturateWeighted(inRight, unity, delayedRight, envMix);
			}else {
				// Frame 0 always matches, so envWet is set before its first use and then held
				// between masked frames.
				if((idx&mask)==0) {
					envWet = envelope[idx]*0.5f+0.5f;
					envDry = 1-envWet;
				}
				// Each output crossfades between its own delay line and the opposite one: an
				// envelope of 1 gives wet 1 and passes only the other channel's delay, while an
				// envelope of 0 takes half of each.
				outLeft[idx] = SaturationMath.saturateWeighted(inLeft, unity, delayedLeft*envDry+delayedRight*envWet, envMix);
				outRight[idx] = SaturationMath.saturateWeighted(inRight, unity, delayedRight*envDry+delayedLeft*envWet, envMix);
			}

			// advance positions
			if(++writePos[0]>=delayLength)
				writePos[0] %= delayLength;
			// Like the left one, the right write position wraps back to 0 once it reaches
			// delayLength.
			if(++writePos[1]>=delayLength)
				writePos[1] %= delayLength;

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
		// Clears every delay buffer and rewinds both write positions but keeps the current
		// offsets, so delay settings survive a reset.
		int delay = delayLength;
		for(int b = 0, bLen = delayBuffers.length; b<bLen; ++b) {
			float[] buf = delayBuffers[b];
			for(int i = 0; i<delay; i++)
				buf[i] = 0;
		}
		writePos[0] = 0;
		writePos[1] = 0;
	}

	@Override
	public void setValue(int i) {
		if(i==leftDelayIndex)
			return;
		leftDelayIndex = i;

		float delay = indexToDelayMs(i);
		delayTimes[0] = delay;
		// delay/delayScale*(delayScale/1000) reduces to delay/1000, so the offset is the delay in
		// seconds times the sample rate read at this call; e.g. 15 ms at 48000 Hz gives 720
		// samples.
		delayOffsets[0] = (int)(sampleRate*(delay/delayScale*(delayScale/1000f)));
	}

	@Override
	public void setSecondaryValueInternal(int i) {
		if(i==rightDelayIndex)
			return;
		rightDelayIndex = i;

		float delay = indexToDelayMs(i);
		delayTimes[1] = delay;
		delayOffsets[1] = (int)(sampleRate*(delay/delayScale*(delayScale/1000f)));
	}
}
