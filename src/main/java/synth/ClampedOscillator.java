package synth;

import audio.filter.Source;

/**
 * Reads waveTablesC, interpolated between levels, and clips each sample to plus or minus
 * cropPoint, which is set from gainLinear.
 */
class ClampedOscillator extends OscillatorVoice {
	private static final int interpMask = Source.MASK;
	protected static final float[][] wavetable = waveTablesC;
	/**
	 * Before the first refresh, the clip range is -1 to 1.
	 */
	private float depth = 1F;
	
	public ClampedOscillator() {
		super(true);
	}
	
	@Override
	public void renderVoice(
		float[] out, float[] auxIn, float auxLevel, float auxDepth, float[] mainIn, float mainLevel, float mainDepth, int nFrames
	) {
		// Initialize rendering variables
		Source[] oscSources = sources;
		Modulation[] oscModulators = modulators;
		float cropPoint = depth;
		boolean IMA = hardSync;
		boolean hasCustomModulators = (auxIn != null);
		boolean hasCustomPhase = (mainIn != null);
		boolean modulation = (hasCustomModulators || hasCustomPhase);
		boolean needsUpdate = dirty;
		boolean startPhaseComputed = dirty3;
		float phase = startPhase;
		float pFactor = pitchRatio;
		float pStage = endPhase;
		float pAccRate2 = ampRatio;
		float yMax = scaledLevel; // wavetable level
		// Adjacent tables are chosen once per call from scaledLevel. Levels below 0 use table 0,
		// and levels at or above tableMaxIndex use the last table.
		int index = (int) yMax;
		int indexHigh = (index + 1);
		float[] wavetableLow;
		float[] wavetableHigh;
		float weight;
		if (indexHigh <= 0) {
			// Less than first wavetable level
			wavetableLow = wavetable[0];
			wavetableHigh = null;
			weight = 0;
		}
		else {
			if (index < OscillatorVoice.tableMaxIndex) {
				// Within wavetable level range
				wavetableLow = wavetable[index];
				wavetableHigh = wavetable[indexHigh];
				weight = (yMax - index);
			}
			else {
				// Greater than end of wavetable range
				wavetableLow = wavetable[OscillatorVoice.tableMaxIndex];
				wavetableHigh = null;
				weight = 0;
			}
		}
		int mask = interpMask;
		
		// Render samples
		for (int i = 0; i < nFrames; i++) {
			// Compute pitch and clip level when the modulation
			// parameters have to be refreshed
		    boolean newSample = ((i & mask) == 0);
			boolean advance;
			// Refreshes where i & mask is 0 and computeGain returns true, on every sample with
			// per-sample inputs, and once when dirty.
			if ((newSample && computeGain(i, oscSources, oscModulators)) || modulation || needsUpdate) {
				pFactor = computePhaseStep(i, newSample, oscSources, oscModulators, hasCustomModulators, auxIn, auxDepth, auxLevel, hasCustomPhase, mainIn, mainDepth, mainLevel);
				if (startPhaseComputed) {
					// Restart both phases from the initial phase
					phase = initialPhase;
					pStage = phase;
					advance = false;
					startPhaseComputed = false;
				}
				else {
					advance = true;
				}
				// Reset on every refresh. Under sync it stays 1.
				cropPoint = 1;
				if (IMA) {
					pAccRate2 = ampRatio;
				}
				else {
					// gainLinear 0.5 gives 0.55 and gainLinear 1 gives 0.1. The 0.9 factor keeps the clip level
					// above 0 for gainLinear up to 1.
					cropPoint = 1.0F - (gainLinear * 0.9F);
				}
				needsUpdate = modulation;
			}
			else {
				advance = true;
			}
			if (IMA && advance) {
				// Reset the oscillator whenever the sync phase wraps around
				pStage += pAccRate2;
				// On a sync wrap the main phase restarts at 0 and skips its step for this sample.
				if (pStage >= 4096F) {
					pStage -= 4096F;
					advance = false;
					phase = 0F;
				}
			}
			if (advance) {
				phase += pFactor;
				while (phase >= 4096F) {
					phase -= 4096F;
				}
				while (phase < 0F) {
					phase += 4096F;
				}
			}
			
			// The phase is truncated to a table index, with no interpolation between neighbouring
			// entries.
			index = (int) phase;
			// Wrap the index around if it rounds up out of bounds
			if (index >= 4096) {
				index &= 0xFFF;
			}
			float y1 = wavetableLow[index];
			if (weight > 0) {
				float y2 = wavetableHigh[index];
				// interpolate between waveform levels
				y1 = (y1 + (weight * (y2 - y1)));
			}
			// Clip the sample to the current level
			if (y1 > cropPoint) {
				// Clipping comes after the level blend, so it bounds the final sample.
				y1 = cropPoint;
			}
			else if (y1 < -cropPoint) {
				y1 = -cropPoint;
			}
			out[i] = y1;
		}
		// Save sampling state for next cycle
		startPhase = phase;
		pitchRatio = pFactor;
		endPhase = pStage;
		depth = cropPoint;
		dirty = needsUpdate;
		dirty3 = startPhaseComputed;
	}
}
