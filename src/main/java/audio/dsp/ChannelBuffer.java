/*
 * Accumulates per-channel sample blocks into buffers sized by the encoder's channel count and
 * frame size. markReset arms resetPending, so the next mixIn, mixInScaled or mixInRamp overwrites
 * the buffers instead of mixing and clears the flag. Until that happens, readInto copies the
 * encoder's outputSamples array and getBuffers returns null. Same-sign samples are merged with a
 * soft sum that bends toward ±1, and opposite signs are simply added.
 */
package audio.dsp;

import sampler.AudioEncoder;

public class ChannelBuffer {

	private int channelCount;
	private float[][] buffers;
	private float[] template;

	/**
	 * Public and initially false, so a new instance mixes into its zero-filled buffers until
	 * markReset is called.
	 */
	public boolean resetPending;

	public ChannelBuffer(AudioEncoder encoder) {
		channelCount = encoder.getChannels();
		buffers = new float[channelCount][encoder.getFrameSize()];
		template = encoder.outputSamples;
	}

	public void readInto(float[][] out, int count) {
		// While a reset is pending, every array in out gets the first count values of the
		// template, not just channelCount of them.
		if (resetPending) {
			for (float[] buf : out) {
				System.arraycopy(template, 0, buf, 0, count);
			}
		} else {
			for (int i = 0; i < channelCount; i++) {
				System.arraycopy(buffers[i], 0, out[i], 0, count);
			}
		}
	}

	public float[][] getBuffers() {
		if (resetPending) {
			return null;
		}
		return buffers;
	}

	public void markReset() {
		resetPending = true;
	}

	public void mixIn(float[][] mix, int count) {
		if (resetPending) {
			for (int i = 0; i < channelCount; i++) {
				System.arraycopy(mix[i], 0, buffers[i], 0, count);
			}
			resetPending = false;
		} else {
			float a, b;
			for (int i = 0; i < channelCount; i++) {
				float[] out = buffers[i];
				float[] in = mix[i];
				for (int j = 0; j < count; j++) {
					a = out[j];
					b = in[j];
					// Both positive gives a + b - ab, so 0.5 and 0.5 give 0.75 instead of 1. Both
					// negative mirrors this, so -0.5 and -0.5 give -0.75. Mixed signs add plainly.
					out[j] = (a > 0 && b > 0)
							? (a + b) - (a * b)
							: (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
				}
			}
		}
	}

	/*
		Mix in with a predetermined gain.
	 */

	public void mixInScaled(float[][] mix, int count, float gain) {
		float a, b;
		if (resetPending) {
			for (int i = 0; i < channelCount; i++) {
				if (gain == 1f) {
					System.arraycopy(mix[i], 0, buffers[i], 0, count);
				} else {
					float[] out = buffers[i];
					float[] in = mix[i];
					for (int j = 0; j < count; j++) {
						out[j] = in[j] * gain;
					}
				}
			}
			resetPending = false;
		} else {
			for (int i = 0; i < channelCount; i++) {
				float[] out = buffers[i];
				float[] in = mix[i];
				for (int j = 0; j < count; j++) {
					a = out[j];
					b = in[j] * gain;
					out[j] = (a > 0 && b > 0)
							? (a + b) - (a * b)
							: (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
				}
			}
		}
	}

	/*
		Mix in with a gain that ramps linearly across the block, per channel.
	 */

	public void mixInRamp(float[][] mix, int count, float envLoLeft, float envHiLeft, float envLoRight, float envHiRight) {
		float a, b;
		// Only channels 0 and 1 are touched, so both buffers and mix need at least two channels.
		float[] outLeft = buffers[0];
		float[] inLeft = mix[0];
		float[] outRight = buffers[1];
		float[] inRight = mix[1];

		float y;
		// Sample i gets gain lo + slope*i, so the last sample gets lo + slope*(count - 1), not hi.
		// For lo 0, hi 1 and count 4 the gains are 0, 0.25, 0.5 and 0.75.
		float slopeLeft = (envHiLeft - envLoLeft) / count;
		float slopeRight = (envHiRight - envLoRight) / count;

		if (resetPending) {
			for (int i = 0; i < count; i++) {
				y = envLoLeft + (slopeLeft * i);
				outLeft[i] = inLeft[i] * y;
				y = envLoRight + (slopeRight * i);
				outRight[i] = inRight[i] * y;
			}
			resetPending = false;
		} else {
			for (int i = 0; i < count; i++) {
				y = envLoLeft + (slopeLeft * i);
				a = outLeft[i];
				b = inLeft[i] * y;
				outLeft[i] = (a > 0 && b > 0)
						? (a + b) - (a * b)
						: (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
				y = envLoRight + (slopeRight * i);
				a = outRight[i];
				b = inRight[i] * y;
				outRight[i] = (a > 0 && b > 0)
						? (a + b) - (a * b)
						: (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
			}
		}
	}

}
