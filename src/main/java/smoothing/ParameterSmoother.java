package smoothing;

import sampler.AudioEncoder;

/**
 * Follows the level of a signal: each block moves it towards the block's peak with a 50 ms time
 * constant, so a filter can track it without jumps.
 */
public class ParameterSmoother {
	private static final float TIME_SECONDS = 0.05f;
	private int sampleRate = 44100;
	private float level;

	public void attach(AudioEncoder encoder) {
		this.sampleRate = encoder.getOutputRate();
		this.level = 0f;
	}

	public float smooth(float[][] input, int count) {
		float peak = 0f;
		for (float[] channel : input) {
			for (int i = 0; i < count; i++) {
				float v = channel[i] < 0f ? -channel[i] : channel[i];
				if (v > peak) {
					peak = v;
				}
			}
		}
		float keep = (float) Math.exp(-count / (TIME_SECONDS * sampleRate));
		level = peak + keep * (level - peak);
		return level;
	}
}
