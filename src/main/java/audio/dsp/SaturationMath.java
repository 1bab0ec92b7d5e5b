package audio.dsp;

/**
 * Static helpers for saturation math.
 */
public final class SaturationMath {

    /**
     * Scales the sum of both samples, then applies cubic soft clipping:
     *   z <= -1.25 ? -0.984375 : z >= 1.25 ? 0.984375 : 1.1z - 0.2z^3
     */
    public static final float saturateSum(float x, float y) {
        // Each input is weighted by 0.75 * 0.6896551, about 0.517, before clipping.
        float z = (x * 0.75f + y * 0.75f) * 0.6896551f;
        return z <= -1.25f ? -0.984375f : z >= 1.25f ? 0.984375f : 1.1f * z - 0.2f * (z * z * z);
    }

    /**
     * Weighted sum x * ws + y * w, divided by (ws + w) * 0.3 + 1 when that exceeds 1,
     * then the same cubic soft clipping.
     */
    public static final float saturateWeighted(float x, float ws, float y, float w) {
        // The divisor applies only when ws + w is positive: ws = w = 1 gives 1.6.
        float gain = (ws + w) * 0.3f + 1f;
        float z = gain > 1f ? (x * ws + y * w) / gain : (x * ws + y * w);
        return z <= -1.25f ? -0.984375f : z >= 1.25f ? 0.984375f : 1.1f * z - 0.2f * (z * z * z);
    }
}
