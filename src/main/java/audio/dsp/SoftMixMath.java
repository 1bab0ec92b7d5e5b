package audio.dsp;

/**
 * Static helpers for soft mixing samples.
 */
public final class SoftMixMath {

    /** Soft sum without saturation. */
    public static final float softSum(float a, float b) {
        // Same-sign inputs within -1..1 stay within it: .5 and .5 give .75.
        return (a > 0 && b > 0)
                ? (a + b) - (a * b)
                : (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
    }

    /** Soft sum with polynomial saturation. */
    public static final float softSumSaturated(float a, float b) {
        float y = (a > 0 && b > 0)
                ? (a + b) - (a * b)
                : (a < 0 && b < 0) ? (a + b) + (a * b) : a + b;
        // 0.984375 is the curve's value at 1.25, so the clamp is continuous.
        if (y <= -1.25f) return -0.984375f;
        else if (y >= 1.25f) return 0.984375f;
        return 1.1f * y - 0.2f * (y * y * y);
    }
}
