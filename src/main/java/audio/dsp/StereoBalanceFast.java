/*
 * Applies the per-channel balance gains without checking the static mono flag, and skips the work
 * when both are unity.
 */
package audio.dsp;

public class StereoBalanceFast extends StereoBalance {

	@Override
	public void applyBalance(float[][] buf, int count) {
		float[] left = buf[0], right = buf[1];
		float l = this.leftGain;
		float r = this.rightGain;
		if (l != 1f || r != 1f) {
			for (int i = 0; i < count; i++) {
				left[i] *= l;
				right[i] *= r;
			}
		}
	}

}
