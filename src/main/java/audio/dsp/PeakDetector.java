/*
 * Tracks decaying absolute peaks of the left and right channels, looking only at every stride-th
 * frame of each block passed to updatePeaks. A sample above the held peak replaces it; otherwise
 * the peak is multiplied by decay.
 */
package audio.dsp;

import sampler.AudioEncoder;

public class PeakDetector {

	public float peakLeft = 0f;
	public float peakRight = 0f;
	public boolean isSilent() {
		return (peakLeft < 0.0001f && peakRight < 0.0001f);
	}

	final float decay;
	final int stride;

	public PeakDetector(AudioEncoder encoder) {
		this(encoder, .1f);
	}

	public PeakDetector(AudioEncoder encoder, float decayTime) {
		// The default stride is frameSize / 12 rounded to the nearest integer, so 1024 gives 85.
		this(encoder.getOutputRate(),
				(int)((float)encoder.getFrameSize() / 12f + .5f),
				decayTime);
	}

	public PeakDetector(AudioEncoder encoder, int stride) {
		this(encoder.getOutputRate(), stride, .1f);
	}

	public PeakDetector(int sampleRate, int stride, float decayTime) {
		this.stride = stride;
		// The peak halves after decayTime * sampleRate samples, which is decayTime * sampleRate /
		// stride decay steps. At 48000, stride 10 and 0.1 that is 480 steps.
		this.decay = (float)Math.pow(.5, 1.0 / ((decayTime / (float)stride) * (float)sampleRate));
	}

	public void updatePeaks(float[][] buf, int sz) {
		final float decay = this.decay;
		float[] left = buf[0], right = buf[1];
		float lLo = peakLeft, lHi = this.peakRight;
		{
			float a, b;
			for (int i = 0; i < sz; i += stride) {
				if ((a = left[i]) < 0f) {  // abs()
					a = -a;
				}
				if (a >= 1e-05f && a > lLo) {  // peak hold path
					lLo = a;
				} else if (lLo > 0f) {  // decay path
					lLo *= decay;
					// Peaks under 1e-05 snap to zero, so repeated decay ends at exactly 0.
					if (lLo < 1e-05f) {
						lLo = 0f;
					}
				}
				if ((b = right[i]) < 0f) {  // abs()
					b = -b;
				}
				if (b >= 1e-05f && b > lHi) {  // peak hold path
					lHi = b;
				} else if (lHi > 0f) {  // decay path
					lHi *= decay;
					if (lHi < 1e-05f) {
						lHi = 0f;
					}
				}
			}
		}
		this.peakLeft = lLo;
		this.peakRight = lHi;
	}

	public void reset() {
		peakLeft = peakRight = 0f;
	}

}
