package app.effects3;

import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

// Cuts the pitch shifted signal into grains with faded edges,
// separated by gaps of silence.
public class Granulator extends EffectBase {

	// Grain length, etc
	private int sampleRate = 0;
	private float grainLength = 10;
	private float spaceLength = 20;
	private float fadeRatio = 0.25f;
	
	// Calculated from the sample rate
	private float fadeStep;
	
	// Grain state
	private float grainPhase;
	private boolean forward;
	private float playbackGain = 0f;
	private float gain = 1f;
	private float silencePhase;
	
	// Cache to avoid state update waste on unchanged values and cope with unset values
	private int cachedGrain = -128;
	private int cachedSpace = -128;
	private int cachedFade = -128;
	private int cachedPitch = -128;
	
	// Pitch shifts the signal before granulation
	private GrainEngine grainEngine;
	
	public Granulator() {
		// Want a context
		this.grainEngine = new GrainEngine();
		
		// Set labels
		this.label = "Granulator";
		this.primaryLabel = "Grain";
		this.primaryShortLabel = "Grain";
		this.secondaryLabel = "Space";
		this.secondaryShortLabel = "Space";
		this.tertiaryLabel = "Fade";
		this.tertiaryShortLabel = "Fade";
		this.quaternaryLabel = "Pitch";
		this.quaternaryShortLabel = "Pitch";
	}
	
	// Fade param
	@Override
	public void onPrimaryChanged(final int paramValue) {
		// To avoid recalculation check first...
		if (paramValue == this.cachedFade) {
			return;
		}
		
		// Recalculate, this is just shape really
		this.cachedFade = paramValue;
		this.fadeRatio = fadeFromParam(paramValue);
	}
	
	// Pitch param
	@Override
	public void onSecondaryChanged(int paramValue) {
		// To avoid recalculation check first...
		if (paramValue == this.cachedPitch) {
			return;
		}
		
		// Forward to grain engine as pitch changer.
		this.cachedPitch = paramValue;
		this.grainEngine.setPitch(paramValue);
	}

	
	@Override
	public void onPrimaryReset() {
		this.cachedGrain = -128;
	}

	
	@Override
	public void onSecondaryReset() {
		this.cachedSpace = -128;
	}

	
	@Override
	public void onPrimaryReset2() {
		this.cachedFade = -128;
	}

	
	@Override
	public void onSecondaryReset2() {
		this.cachedPitch = -128;
		
		// The engine caches the pitch param too
		this.grainEngine.resetParam();
	}
	

	float fadeFromParam(final int param) {
		// Fade ratio runs from 0.1 at 0 to 0.5 at 100, so for values 0 to 100 fade-in and fade-out
		// together never exceed the grain length.
		float value = ((param * 0.4f) / 100f) + 0.1f;
		return value;
	}
	
	
	float grainFromParam(final int param) {
		// Grain length runs from 4 ms at 0 to 50 ms at 100; 50 gives 27 ms.
		float value = ((param * 46f) / 100f) + 4;
		return value;
	}
	
	
	float spaceFromParam(final int param) {
		// Space length runs from 2 ms at 0 to 50 ms at 100.
		float value = ((param * 48f) / 100f) + 2;
		return value;
	}
	
	
	@Override
	public String formatValue(int paramValue) {
		// Grain length
		return (NumberFormats.formatTimeMs(grainFromParam(paramValue)));
	}
	
	
	@Override
	public int getPrimaryValue() {
		return this.cachedGrain;
	}
	
	
	@Override
	public String formatAlternate(int paramValue) {
		// Space length
		return (NumberFormats.formatTimeMs(spaceFromParam(paramValue)));
	}
	
	
	@Override
	public int getSecondaryValue() {
		return this.cachedSpace;
	}
	
	
	/**
	 * Shows the fade ratio as a rounded percentage, e.g. 50 gives 0.3 and "30%".
	 */
	@Override
	public String formatSecondary(int paramValue) {
		// Fade as percentage of the grain
		return Integer.toString((int)((fadeFromParam(paramValue) * 100) + 0.5f)) + "%";
	}
	
	
	@Override
	public int getMaxValue() {
		return this.cachedFade;
	}
	

	@Override
	public String formatToggle(int paramValue) {
		return (this.grainEngine.formatPitch(paramValue));
	}

	
	@Override
	public int getDefaultValue() {
		return this.cachedPitch;
	}

	
	@Override
	public void attachTo(AudioEncoder inEnc, WaveformSelector outEnc) {
		// Record attached signal processor
		this.processor = outEnc;
	
		// Set up grain engine with its buffer factory
		this.grainEngine.init(inEnc, getBufferFor(0));
		
		// First set up sample rate
		this.sampleRate = inEnc.getOutputRate();
		
		// Set up current parameter values
		this.grainLength = (this.cachedGrain == -128) ? 10f : grainFromParam(this.cachedGrain);
		this.spaceLength = (this.cachedSpace == -128) ? 20f : spaceFromParam(this.cachedSpace);
		this.fadeRatio = 0.25f;
		
		// Set playback state - start within a grain, silence between grains
		this.playbackGain = 0f;
		this.gain = 1f;
		this.forward = true;
		this.grainPhase = 0f;
		this.silencePhase = 0f;
		
		// Fade step
		this.fadeStep = 1000f / this.sampleRate;
	}

	
	@Override
	public void applyEffect(float[][] in, float[][] out, int channelSize) {
		float grainLength = this.grainLength;
		float spaceLength = this.spaceLength;
		float fadeLength = this.fadeRatio * grainLength;
		boolean forward = this.forward;
		float gain = this.gain;
		float playbackGain = this.playbackGain;
		float grainPhase = this.grainPhase;
		float silencePhase = this.silencePhase;
		// Phases advance by milliseconds per sample: at 48000 Hz fadeStep is about 0.0208, so a 27
		// ms grain lasts about 1300 samples.
		float fadeStep = this.fadeStep;

		float laddedVal;

		// First do the pitch shifting in place
		this.grainEngine.process(in, in, channelSize);
		
		// GrainEngine reads each in sample before writing its output, so in can be both source and
		// destination. At least two channels are required.
		float[] left = in[0];
		float[] right = in[1];
		
		// Granulate input signal
		for (int i = 0; i < channelSize; i++) {
			float origLeft = left[i];
			float origRight = right[i];
			
			if (forward) {
				// Grain phase only up to the grain length
				float playGain = gain;
				
				// At beginning
				if (grainPhase < fadeLength) {
					// Linear ramp from 0 at the grain start up to gain at fadeLength.
					float mod = grainPhase / fadeLength;
					playGain = mod * gain;
				}
				else if (grainPhase > (grainLength - fadeLength)) {
					// At end
					float mod = (grainLength - grainPhase) / fadeLength;
					playGain = mod * gain;
				}
				
				origLeft *= playGain;
				origRight *= playGain;
				
				// Move along
				grainPhase += fadeStep;
				
				// Crossing the length, not reaching it, ends the grain, so a grain can run one
				// step past grainLength.
				if (grainPhase > grainLength) {
					// End of the grain
					forward = false;
					silencePhase = 0f;
				}
			}
			else {
				// Space between grains
				origLeft *= playbackGain;
				// playbackGain is only ever set to 0, so the gaps are silent.
				origRight *= playbackGain;
				
				silencePhase += fadeStep;
				if (silencePhase > spaceLength) {
					forward = true;
					grainPhase = 0f;
				}
			}
			
			// Soft clip both
			if (origLeft <= -1.25f) {
				// The clamp equals the curve's value at 1.25: 1.1 * 1.25 - 0.2 * 1.25^3 =
				// 0.984375, so the output is continuous at the edge.
				laddedVal = -0.984375f;
			}
			else if (origLeft >= 1.25f) {
				laddedVal = 0.984375f;
			}
			else {
				// Cubic soft clip: 0.5 becomes 0.525, 1 becomes 0.9.
				laddedVal = 1.1f * origLeft - 0.2f * origLeft * origLeft * origLeft;
			}
			left[i] = laddedVal;

			if (origRight <= -1.25f) {
				laddedVal = -0.984375f;
			}
			else if (origRight >= 1.25f) {
				laddedVal = 0.984375f;
			}
			else {
				laddedVal = 1.1f * origRight - 0.2f * origRight * origRight * origRight;
			}
			right[i] = laddedVal;
		}
		
		// Save state
		this.forward = forward;
		this.grainPhase = grainPhase;
		this.silencePhase = silencePhase;
	}

	@Override
	public void resetState() {
		// Clear the engine buffers
		this.grainEngine.clearBuffers();

		// Restart at the beginning of a grain
		this.grainPhase = 0f;
		// Only grain phase and direction restart; silencePhase keeps its old value.
		this.forward = true;
	}

	
	@Override
	public void setValue(int paramValue) {
		// Nothing to do if called twice with same value
		if (paramValue == this.cachedGrain) {
			return;
		}
		
		this.cachedGrain = paramValue;
		this.grainLength = grainFromParam(paramValue);
	}

	
	@Override
	public void setSecondaryValueInternal(int param) {
		if (param == this.cachedSpace) {
			return;
		}
		
		this.cachedSpace = param;
		this.spaceLength = spaceFromParam(param);
	}
}
