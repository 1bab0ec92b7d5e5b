package synth;

import audio.filter.Source;

/**
 * Renders from waveTablesB, mapping the phase through a movable crop point that splits the cycle
 * into two unequal halves.
 */
class WavetableOscillator extends OscillatorVoice {
	private static final int interpMask = Source.MASK;
	protected static final float[][] wavetable = waveTablesB;
	private float depth;
	
	public WavetableOscillator() {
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
		// Maps each side of the crop point onto 2048 table entries.
		float scaleLow = (1F / cropPoint);
		float scaleHigh = (1F / (4096F - cropPoint));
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
		// Adjacent tables are chosen once per call from scaledLevel. For example, 2.3 blends
		// tables 2 and 3 with weight 0.3. Levels below 0 use table 0, and levels at or above
		// tableMaxIndex use the last table alone.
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
			// Compute pitch and crop level (pulse width) when the modulation
			// parameters have to be refreshed
			boolean interpolateFrame = ((i & mask) == 0);
			boolean advance;
			// Refreshes where i & mask is 0 and computeGain returns true, on every sample when
			// per-sample modulators or phases are passed, and once when dirty.
			if ((interpolateFrame && computeGain(i, oscSources, oscModulators)) || modulation || needsUpdate) {
				pFactor = computePhaseStep(i, interpolateFrame, oscSources, oscModulators, hasCustomModulators, auxIn, auxDepth, auxLevel, hasCustomPhase, mainIn, mainDepth, mainLevel);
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
					// Under sync the crop point stays at 2048, an even split.
					cropPoint = 2048F;
				}
				else {
					// For example, gainLinear 0.5 gives (0.5 - 0.245) * 4096 = 1044.48, and gainLinear 1 gives
					// 40.96.
					cropPoint = (0.5F - (gainLinear * 0.49F)) * 4096F;
				}
				scaleLow = (1F / cropPoint);
				scaleHigh = (1F / (4096F - cropPoint));
				// Stays set only with per-sample inputs, so dirty is cleared after one refresh
				// otherwise.
				needsUpdate = modulation;
			}
			else {
				advance = true;
			}
			if (IMA && advance) {
				// Reset the oscillator whenever the sync phase wraps around
				pStage += pAccRate2;
				// The sync cycle is 4096 units long. On a wrap the main phase restarts at 0 and
				// skips its step for this sample.
				if (pStage >= 4096F) {
					pStage -= 4096F;
					advance = false;
					phase = 0F;
				}
			}
			if (advance) {
				phase += pFactor;
				// Wraps phase into [0, 4096) for steps larger than a cycle or negative.
				while (phase >= 4096F) {
					phase -= 4096F;
				}
				while (phase < 0F) {
					phase += 4096F;
				}
			}
			
			// Adjust phase to proper crop width and find interpolated value.
			index = (int) ((phase < cropPoint)? (phase * scaleLow * 2048) : ((phase - cropPoint) * scaleHigh * 2048) + 2048);
			// Wrap the index around if it rounds up out of bounds
			if (index >= 4096) {
				index &= 0xFFF;
			}
			// With cropPoint 1024, phase 512 reads index 1024 and phase 2048 reads 1024 / 3072 *
			// 2048 + 2048 = 2730.
			float y1 = wavetableLow[index];
			if (weight > 0) {
				float y2 = wavetableHigh[index];
				// interpolate between waveform levels
				y1 = (y1 + (weight * (y2 - y1)));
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
