/*
 * Scales stereo blocks by per-channel gains derived from a preset gain and a balance setting.
 * setBalance and setPreset each recompute leftGain and rightGain, and applyBalance only reads
 * them. When the static mono flag is set, applyBalance averages both channels instead.
 */
package audio.dsp;

import app.audio.util.FastMath;

public class StereoBalance {

	public byte presetIndex = 100;
	protected float presetGain = 1f;

	// L/R balance setting (-100..100) and the per-channel gains derived from it
	public byte balanceSetting = 0;
	private float balance = 0f;
	private float computeLeftGain() {
		if (balance <= 0f) {
			return presetGain;
		}
		// Positive balance lowers only the left gain. Setting 50 with preset gain 1 gives left 0.5
		// and right 1.
		return presetGain - (presetGain * balance);
	}
	private float computeRightGain() {
		if (balance >= 0f) {
			return presetGain;
		}
		return presetGain + (presetGain * balance);
	}
	public float leftGain = 1f;
	public float rightGain = 1f;

	/**
	 * Static, so it switches every instance at once. The mono path uses presetGain and ignores
	 * balance.
	 */
	public static boolean mono = false;  // allows this to be enabled globally

	public void applyBalance(float[][] buf, int count) {
		float[] left = buf[0], right = buf[1];
		if (mono) {
			float gain = presetGain;
			for (int i = 0; i < count; i++) {
				left[i] = right[i] = ((left[i] * gain) + (right[i] * gain)) * .5f;
			}
		} else {
			float gainLeft = this.leftGain;
			float gainRight = this.rightGain;
			// When both gains are unity the block is left untouched.
			if (gainLeft != 1f || gainRight != 1f) {
				for (int i = 0; i < count; i++) {
					left[i] *= gainLeft;
					right[i] *= gainRight;
				}
			}
		}
	}

	public void setBalance(byte b) {
		balanceSetting = b;
		balance = (float)b / 100f;
		leftGain = computeLeftGain();
		rightGain = computeRightGain();
	}

	public void setPreset(byte presetIndex) {
		this.presetIndex = presetIndex;
		float gain = FastMath.lightnessToGain(presetIndex);
		this.presetGain = gain / 100f;
		leftGain = computeLeftGain();
		rightGain = computeRightGain();
	}

}
