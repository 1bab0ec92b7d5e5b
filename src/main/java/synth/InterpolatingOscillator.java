package synth;

import audio.filter.Source;

/**
 * Reads one curve (windowA) with linear interpolation and warps its phase by gainLinear. Under sync it
 * instead multiplies by windowB read at the sync phase.
 */
class InterpolatingOscillator extends OscillatorVoice {
	private static final int interpMask = Source.MASK;
	protected static final float[] curveTable = windowA;
	protected static final float[] curveSlopeTable = windowB;
	private float depth;
	
	public InterpolatingOscillator() {
		super(false);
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
		float[] curveLevels = curveTable;
		float[] curveSlopeLevels = curveSlopeTable;
		int mask = interpMask;
		
		// Render samples
		for (int i = 0; i < nFrames; i++) {
			// Compute pitch and warp level when the modulation
			// parameters have to be refreshed
			boolean newSample = ((i & mask) == 0);
			boolean advance;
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
					needsUpdate = modulation;
					// A crop point of 0 disables the warp under sync.
					cropPoint = 0F;
				}
				else {
					// The 0.9 factor keeps cropPoint below 1 for gainLinear up to 1, so left stays above 0
					// for the divisions below.
					cropPoint = (gainLinear * 0.9F);
					needsUpdate = modulation;
				}
			}
			else {
				advance = true;
			}
			if (IMA && advance) {
				// Reset the oscillator whenever the sync phase wraps around
				pStage += pAccRate2;
				if (pStage >= 4096F) {
					pStage -= 4096F;
					advance = false;
					phase = 0F;
				}
			}
			if (advance) {
				phase = phase + pFactor;
				while (phase >= 4096F) {
					phase -= 4096F;
				}
				while (phase < 0F) {
					phase += 4096F;
				}
			}
			
			// Warp the phase: both edge sections get shorter and the middle section longer
			float ptAdjust;
			if (cropPoint > 0) {
				// Left and right are each (1 - c) * 1024 and middle is (1 + c) * 2048, which
				// totals 4096. For c = 0.45 the sections are 563.2, 2969.6 and 563.2 long, mapped
				// onto 1024, 2048 and 1024 entries.
				float left = (1F - cropPoint) * 1024;
				float middle = (1F + cropPoint) * 2048;
				if (phase < left) {
					// Left section
					ptAdjust = (1024F * (phase / left));
				}
				else if (phase < left + middle) {
					// Middle section
					ptAdjust = (1024F + 2048F * ((phase - left) / middle));
				}
				else {
					// Right section
					ptAdjust = (3072F + 1024F * ((phase - left - middle) / left));
				}
			}
			else {
				ptAdjust = phase;
			}
			
			// Map into wavetable to fetch control points
			int pt1I = (int) ptAdjust;
			// At index 4095 the neighbour wraps to 0 to close the cycle. pt1I wraps only if
			// ptAdjust reaches 4096.
			int pt2I = (pt1I + 1);
			if (pt2I >= 4096) {
				pt2I &= 0xFFF;
				if (pt1I >= 4096) {
					pt1I &= 0xFFF;
				}
			}
			float pt1 = curveLevels[pt1I];
			float pt2 = curveLevels[pt2I];
			// Perform linear interpolation between control points a and b
			// using the fractional "t" level at phase index i
			float t = ptAdjust - pt1I;
			float y1 = pt1 + (t * (pt2 - pt1));
			if (IMA) {
				// Scale by the slope curve at the sync phase
				pt1I = (int) pStage;
				pt2I = (pt1I + 1);
				if (pt2I >= 4096) {
					pt2I &= 0xFFF;
					if (pt1I >= 4096) {
						pt1I &= 0xFFF;
					}
				}
				// pStage is only ever wrapped downward, so a negative value skips the slope
				// scaling instead of reading outside the table.
				if ((pt1I >= 0) && (pt1I < 4096)) {
					pt1 = curveSlopeLevels[pt1I];
					pt2 = curveSlopeLevels[pt2I];
					t = pStage - pt1I;
					float slopeMod = pt1 + (t * (pt2 - pt1));
					y1 *= slopeMod;
				}
			}
			out[i] = y1;
		}
		// Save sampling state for next cycle
		startPhase = phase;
		pitchRatio = pFactor;
		endPhase = pStage;
		// Kept so the warp persists into calls that do no refresh.
		depth = cropPoint;
		dirty = needsUpdate;
		dirty3 = startPhaseComputed;
	}
}
