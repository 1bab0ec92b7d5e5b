package synth;

import audio.filter.Source;

/**
 * Crossfades from waveTablesA towards waveTablesB by gainLinear, with each set also interpolated between
 * adjacent levels.
 */
class BlendedWavetableOscillator extends OscillatorVoice {
	private static final int interpMask = Source.MASK;
	protected static final float[][] wavetableLow = waveTablesA;
	protected static final float[][] wavetableHigh = waveTablesB;
	
	public BlendedWavetableOscillator() {
		super(true);
	}
	
	@Override
	public void renderVoice(
		float[] out, float[] auxIn, float auxLevel, float auxDepth, float[] mainIn, float mainLevel, float mainDepth, int nFrames
	) {
		// Initialize rendering variables
		Source[] oscSources = sources;
		Modulation[] oscModulators = modulators;
		// Here cropPoint is the crossfade amount. It is taken from gainLinear on each call and refresh and
		// never stored.
		float cropPoint = gainLinear;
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
		// Both sets use the same level index and weight, chosen once per call. For example,
		// scaledLevel 1.5 mixes levels 1 and 2 equally in each set.
		int index = (int) yMax;
		int indexHigh = (index + 1);
		float[] wavetableLow;
		float[] wavetableHigh;
		float[] wavetableLowNext;
		float[] wavetableHighNext;
		float weight;
		if (indexHigh <= 0) {
			// Less than first wavetable level
			wavetableLow = BlendedWavetableOscillator.wavetableLow[0];
			wavetableHigh = BlendedWavetableOscillator.wavetableHigh[0];
			wavetableLowNext = null;
			wavetableHighNext = null;
			weight = 0;
		}
		else {
			if (index < OscillatorVoice.tableMaxIndex) {
				// Within wavetable level range
				wavetableLow = BlendedWavetableOscillator.wavetableLow[index];
				wavetableLowNext = BlendedWavetableOscillator.wavetableLow[indexHigh];
				wavetableHigh = BlendedWavetableOscillator.wavetableHigh[index];
				wavetableHighNext = BlendedWavetableOscillator.wavetableHigh[indexHigh];
				weight = (yMax - index);
			}
			else {
				// Greater than end of wavetable range
				index = OscillatorVoice.tableMaxIndex;
				wavetableLow = BlendedWavetableOscillator.wavetableLow[index];
				wavetableHigh = BlendedWavetableOscillator.wavetableHigh[index];
				wavetableLowNext = null;
				wavetableHighNext = null;
				weight = 0;
			}
		}
		int mask = interpMask;
		
		// Render samples
		for (int i = 0; i < nFrames; i++) {
			// Compute pitch and blend level when the modulation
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
				if (IMA) {
					pAccRate2 = ampRatio;
					// Sync turns the crossfade off, so only waveTablesA sounds.
					cropPoint = 0F;
				}
				else {
					cropPoint = gainLinear;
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
				y1 = (y1 + (weight * (wavetableLowNext[index] - y1)));
			}
			// Blend towards the second wavetable set
			if (cropPoint > 0) {
				// Skipped when cropPoint is 0 or less. For example, 0.25 gives yA + 0.25 * (yB -
				// yA).
				float y2 = wavetableHigh[index];
				if (weight > 0) {
					y2 = (y2 + (weight * (wavetableHighNext[index] - y2)));
				}
				y1 = (y1 + (cropPoint * (y2 - y1)));
			}
			out[i] = y1;
		}
		// Save sampling state for next cycle
		startPhase = phase;
		pitchRatio = pFactor;
		endPhase = pStage;
		dirty = needsUpdate;
		dirty3 = startPhaseComputed;
	}
}
