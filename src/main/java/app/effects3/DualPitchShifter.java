package app.effects3;

import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

/**
 * Runs the input through two pitch chains into separate buffers, soft-sums them, then soft-sums
 * that with the dry input; the result is written back into in.
 */
public class DualPitchShifter extends EffectBase {

	// Param 1 state
	private int pitch1Param = -128;
	
	// Param 3 state
	private int pitch2Param = -128;

	// Param 2 state
	private int level2Param = -128;
	private float level1;
	private float level2;
	/**
	 * -128 marks an unset value, so the first real value always gets past the equality guards.
	 */
	private int mixParam = -128;
	
	// The mix of the second pitch into the first
	private float mix;

	// Pitch shifter 1
	private GrainEngine pitch1Engine;
	
	// Pitch shifter 2
	private GrainEngine pitch2Engine;
	
	// Buffers for the separate pitch shifted signals
	private float[][] pitch1Buffers;
	private float[][] pitch2Buffers;
	
	// Buffer length
	private int channelCount;
	
	public DualPitchShifter() {
		// Init pitch shifter
		pitch1Engine = new GrainEngine();
		pitch2Engine = new GrainEngine();
		
		
		// Set labels
		this.label = "Dual Pitch Shifter";
		this.primaryLabel = "Pitch1";
		this.primaryShortLabel = "Pitch1";
		this.secondaryLabel = "Mix";
		this.secondaryShortLabel = "Mix";
		this.tertiaryLabel = "Pitch2";
		this.tertiaryShortLabel = "Pitch2";
		this.quaternaryLabel = "P2:level";
		this.quaternaryShortLabel = "P2:lv";
	}
	
	@Override
	public void onPrimaryChanged(int paramValue) {
		// To avoid recalculation check first...
		if (paramValue == this.pitch2Param) {
			return;
		}
		
		// Forward on
		this.pitch2Param = paramValue;
		this.pitch2Engine.setValue(paramValue);
	}
	
	
	/**
	 * The mix value maps linearly to the second pitch's gain, e.g. 80 gives 0.8, the same as the
	 * default set in attachTo.
	 */
	@Override
	public void onSecondaryChanged(int paramValue) {
		// To avoid recalculation check first...
		if (paramValue == this.mixParam) {
			return;
		}
		
		// Forward on
		this.mixParam = paramValue;
		
		// Level of the second pitch
		this.mix = ((float)paramValue) / 100f;
	}
	
	
	@Override
	public void onPrimaryReset() {

		this.pitch1Param = -128;
		this.pitch1Engine.resetState();
	}

	
	@Override
	public void onSecondaryReset() {
		this.level2Param = -128;
	}

	
	@Override
	public void onPrimaryReset2() {
		this.pitch2Param = -128;
		this.pitch2Engine.resetState();
	}

	
	@Override
	public void onSecondaryReset2() {
		this.mixParam = -128;
	}
	

	@Override
	public String formatValue(int paramValue) {
		return (this.pitch1Engine.formatValue(paramValue));
	}
	
	
	@Override
	public int getPrimaryValue() {
		return this.pitch1Param;
	}
	
	
	@Override
	public int getSecondaryValue() {
		return this.level2Param;
	}
	
	
	@Override
	public String formatSecondary(int paramValue) {
		return (this.pitch2Engine.formatValue(paramValue));
	}
	
	
	@Override
	public int getMaxValue() {
		return this.pitch2Param;
	}
	

	@Override
	public int getDefaultValue() {
		return this.mixParam;
	}

	
	@Override
	public void attachTo(AudioEncoder inEnc, WaveformSelector outEnc) {
		// Record attached signal processor
		this.processor = outEnc;

		// Init pitch shifter 1
		this.pitch1Engine.configure(inEnc.getOutputRate(), getBufferFor(0), getBufferFor(1), getBufferFor(2), getBufferFor(3), getBufferFor(4),
										   getBufferFor(5), getBufferFor(6), getBufferFor(7), getBufferFor(8), getBufferFor(9));
		
		// Init pitch shifter 2 - no fancy use of arrays
		this.pitch2Engine.init(inEnc.getOutputRate());
		
		// Init buffers
		this.channelCount = inEnc.getFrameSize();
		// One frame-size scratch row per channel, so applyEffect must never be given a channelSize
		// above getFrameSize().
		this.pitch1Buffers = new float[inEnc.getChannels()][this.channelCount]; 
		this.pitch2Buffers = new float[inEnc.getChannels()][this.channelCount]; 
	
		// Set default values
		this.level2 = 0.8f;
		this.level1 = 1f;
		
		// Default level of the second pitch
		this.mix = 0.8f;
	}

	
	@Override
	public void applyEffect(float[][] in, float[][] out, int channelSize) {
		float level1 = this.level1;
		float level2 = this.level2;
		float mix = this.mix;
		
		// First process any pitch shifting, each shifter into its own buffers
		float[][] pitch1Buf = this.pitch1Buffers;
		// Both engines read in before the loop below overwrites it, so they must run first.
		this.pitch1Engine.process(in, pitch1Buf, channelSize);
		float[][] pitch2Buf = this.pitch2Buffers;
		this.pitch2Engine.process(in, pitch2Buf, channelSize);
		
		float p1, m, p2, inS;

		int channels = in.length;
		
		for (int ix = 0; ix < channelSize; ix++) {
			// This is ready for left and right and maybe more
			for (int c = 0; c < channels; c++) {
				p1 = pitch1Buf[c][ix];
				
				// Scale down for mixing
				p2 = pitch2Buf[c][ix] * mix;
				
				// Combine both pitches with a soft sum
				if (p1 > 0 && p2 > 0) {
					// For two positive values up to 1, a + b - ab never exceeds 1: 0.6 and 0.5
					// give 0.8 rather than 1.1. Opposite signs partly cancel, so a plain sum is
					// used.
					m = p1 + p2 - p1 * p2;
				}
				else if (p1 < 0 && p2 < 0) {
					m = p1 + p2 + p1 * p2;
				}
				else {
					m = p1 + p2;
				}
				
				// Input must be attenuated depending on knob 2
				inS = in[c][ix] * level1;
				
				// Pitched signal is attenuated likewise
				m = m * level2;
				
				// OK, have the input signal and mixed pitch, now combine to a single output level
				if (inS > 0 && m > 0) {
					m = inS + m - inS * m;
				}
				else if (inS < 0 && m < 0) {
					m = inS + m + inS * m;
				}
				else {
					m = inS + m;
				}
				
				in[c][ix] = m;
			}
		}
	}

	@Override
	public void resetState() {
		// Reset both effect chains
		this.pitch1Engine.reset();
		this.pitch2Engine.reset();
		
		// Leave param values as is
	}

	
	@Override
	public void setValue(int paramValue) {
		// Nothing to do if called twice with same value
		if (paramValue == this.pitch1Param) {
			return;
		}
		
		// Forward new value on to pitch 1
		this.pitch1Param = paramValue;
		this.pitch1Engine.setValue(paramValue);
	}

	
	@Override
	public void setSecondaryValueInternal(int param) {
		// Nothing to do if called twice with same value
		if (param == this.level2Param) {
			return;
		}
		
		this.level2Param = param;
		
		// The user is fading down the input signal
		if (param > 50) {
			// Dry gain falls linearly from 1 at 50 to 0 at 100, e.g. 75 gives 0.5; a value above
			// 100 gives a negative gain.
			this.level1 = (50 - (param - 50)) / 50f;
			this.level2 = 1f;
		}
		else if (param < 50) {
			// Now adjust down the pitched signal
			this.level1 = 1f;
			// Pitched gain rises from 0 at 0 to 1 at 50, e.g. 25 gives 0.5.
			this.level2 = param / 50f;
		}
		else {
			this.level2 = 1f;
			this.level1 = 1f;
		}
	}
}
