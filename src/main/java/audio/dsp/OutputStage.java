package audio.dsp;

import sampler.AudioEncoder;

/**
 * The last stage of the output: a 10 Hz high-pass takes out DC, then each sample goes through the
 * cubic soft clip the mixers use, so nothing past plus or minus 1 reaches the device.
 */
public class OutputStage {
	private final float pole;
	private float[] lastIn = new float[2];
	private float[] lastOut = new float[2];

	public OutputStage(AudioEncoder encoder) {
		this.pole = (float) Math.exp(-2.0 * Math.PI * 10.0 / encoder.getOutputRate());
	}

	public void prepare() {
		java.util.Arrays.fill(lastIn, 0f);
		java.util.Arrays.fill(lastOut, 0f);
	}

	public void mixOutput(float[][] bufs, int count) {
		if (lastIn.length < bufs.length) {
			lastIn = new float[bufs.length];
			lastOut = new float[bufs.length];
		}
		float r = pole;
		for (int c = 0; c < bufs.length; c++) {
			float[] buf = bufs[c];
			float x1 = lastIn[c];
			float y1 = lastOut[c];
			for (int i = 0; i < count; i++) {
				float x = buf[i];
				y1 = x - x1 + r * y1;
				x1 = x;
				float y = y1;
				buf[i] = y <= -1.25f ? -0.984375f : y >= 1.25f ? 0.984375f : 1.1f * y - 0.2f * (y * y * y);
			}
			lastIn[c] = x1;
			lastOut[c] = y1;
		}
	}
}
