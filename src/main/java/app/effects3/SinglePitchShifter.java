package app.effects3;

import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

/**
 * Soft-sums the dry input with one pitch chain's output, writing the result back into in; expects
 * at least two channels.
 */
public class SinglePitchShifter extends EffectBase {

	// Param 1 state
	private int pitchParam = -128;
	
	// Param 2 state
	private int mixParam = -128;
	private float level1;
	private float level2;
	
	// The internal guts of the effect!
	private GrainEngine pitchEngine;
	
	// Buffers for the pitch shifted signal
	private float[][] pitchBuffers;
	
	// Buffer length
	private int channelCount;
	
	public SinglePitchShifter() {
		// Init pitch shifter
		pitchEngine = new GrainEngine();
		
		// Set labels
		this.label = "Single Pitch Shifter";
		this.primaryLabel = "Pitch";
		this.primaryShortLabel = "Pitch";
		this.secondaryLabel = "Mix";
		this.secondaryShortLabel = "Mix";
	}
	
	
	@Override
	public void onPrimaryReset() {

		// -128 forces the next value through setValue's equality guard.
		this.pitchParam = -128;
		this.pitchEngine.resetState();
	}

	
	@Override
	public void onSecondaryReset() {
		this.mixParam = -128;
	}


	@Override
	public String formatValue(int paramValue) {
		return (this.pitchEngine.formatValue(paramValue));
	}
	
	
	@Override
	public int getPrimaryValue() {
		return this.pitchParam;
	}
	
	
	@Override
	public int getSecondaryValue() {
		return this.mixParam;
	}
	

	@Override
	public void attachTo(AudioEncoder inEnc, WaveformSelector outEnc) {
		// Record attached signal processor
		this.processor = outEnc;

		// Init pitch shifter(s)
		this.pitchEngine.configure(inEnc.getOutputRate(), getBufferFor(0), getBufferFor(1), getBufferFor(2), getBufferFor(3), getBufferFor(4),
										   getBufferFor(5), getBufferFor(6), getBufferFor(7), getBufferFor(8), getBufferFor(9));

		// Init buffers
		this.channelCount = inEnc.getFrameSize();
		// One frame-size row per channel, so channelSize must not exceed getFrameSize().
		this.pitchBuffers = new float[inEnc.getChannels()][this.channelCount]; 
	
		// Set default values
		this.level2 = 0.8f;
		this.level1 = 1f;
	}

	
	@Override
	public void applyEffect(float[][] in, float[][] out, int channelSize) {
		float level1 = this.level1;
		float level2 = this.level2;
		
		// First process 
		float[][] pitchBuf = this.pitchBuffers;
		// Reads in before the loop below overwrites it.
		this.pitchEngine.process(in, pitchBuf, channelSize);

		float inL, inR, l, r;
		
		// Get channels
		float[] left = in[0];
		float[] right = in[1];
		float[] pitchedLeft = pitchBuf[0];
		float[] pitchedRight = pitchBuf[1];
		
		for (int i = 0; i < channelSize; i++) {
			// Input must be attenuated depending on knob 2
			// and soft summed with the effect output
			inL = left[i] * level1;
			l = pitchedLeft[i] * level2;
			
			if (inL > 0 && l > 0) {
				// Same-sign values up to 1 never sum past 1: 0.6 and 0.5 give 0.8.
				l = inL + l - (inL * l);
			}
			else if (inL < 0 && l < 0) {
				l = inL + l + (inL * l);
			}
			else {
				l = inL + l;
			}
			left[i] = l;
			
			inR = right[i] * level1;
			r = pitchedRight[i] * level2;
			
			if (inR > 0 && r > 0) {
				r = inR + r - (inR * r);
			}
			else if (inR < 0 && r < 0) {
				r = inR + r + (inR * r);
			}
			else {
				r = inR + r;
			}
			right[i] = r;
		}
	}

	@Override
	public void resetState() {
		// Reset effect chain
		this.pitchEngine.reset();

		// Leave param values as is
	}

	
	@Override
	public void setValue(int paramValue) {
		// Nothing to do if called twice with same value
		if (paramValue == this.pitchParam) {
			return;
		}
		
		// Forward new value on to the pitch shifter
		this.pitchParam = paramValue;
		this.pitchEngine.setValue(paramValue);
	}
	
	
	@Override
	public void setSecondaryValueInternal(int param) {
		// Nothing to do if called twice with same value
		if (param == this.mixParam) {
			return;
		}
		
		this.mixParam = param;
		if (param > 50) {
			// Fade down the input signal
			this.level2 = 1f;
			// Dry gain falls from 1 at 50 to 0 at 100, e.g. 75 gives 0.5.
			this.level1 = (50 - (param - 50)) / 50f;
		}
		else if (param < 50) {
			// Fade down the pitched signal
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
