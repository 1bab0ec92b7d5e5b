/*
 * Sums channel blocks linearly, and readSaturated then scales them by a stage-dependent gain and
 * soft-clips them with a cubic curve. markReset makes the next accumulate overwrite rather than
 * add. Until that happens, reads return the encoder's outputSamples array.
 */
package audio.dsp;

import sampler.AudioEncoder;

public class SaturatingBuffer {

	private int channelCount;
	private float[][] buffers;
	private float[] template;

	public boolean resetPending;

	float gain = 1f;
	int stages;

	public SaturatingBuffer(int stages, AudioEncoder encoder) {
		channelCount = encoder.getChannels();
		buffers = new float[channelCount][encoder.getFrameSize()];
		this.stages = stages;
		// stages must be assigned before this call, because updateGain reads it.
		updateGain(1f);
		template = encoder.outputSamples;
	}

	public void readSaturated(float[][] out, int count) {
		if (resetPending) {
			for (float[] buf : out) {
				System.arraycopy(template, 0, buf, 0, count);
			}
		} else {
			final float gain = this.gain;
			for (int i = 0; i < channelCount; i++) {
				float[] buf = buffers[i];
				float[] destBuf = out[i];
				for (int j = 0; j < count; j++) {
					float y = buf[j] * gain;
					// At y = 1.25 the cubic gives 1.375 - 0.390625 = 0.984375, so the clamp value
					// meets the curve without a step.
					destBuf[j] = y <= -1.25f ? -0.984375f : y >= 1.25f ? 0.984375f : 1.1f * y - 0.2f * (y * y * y);
				}
			}
		}
	}

	public void markReset() {
		resetPending = true;
	}

	/** Plain linear addition, no tanh, no soft knee. */
	public void accumulate(float[][] mix, int count) {
		if (resetPending) {
			for (int i = 0; i < channelCount; i++) {
				System.arraycopy(mix[i], 0, buffers[i], 0, count);
			}
			resetPending = false;
		} else {
			for (int i = 0; i < channelCount; i++) {
				float[] out = buffers[i];
				float[] in = mix[i];
				for (int j = 0; j < count; j++) {
					out[j] += in[j];
				}
			}
		}
	}

	/** Adjust normalization gain based on number of stages and squash amount. */
	public void updateGain(float squashAmount) {
		// Stages above 10 count as 10. For example, 4 stages at squash 1 give 1 / 2.68 ≈ 0.373.
		gain = 1f / (1f + Math.min(stages, 10) * squashAmount * .42f);
	}

}
