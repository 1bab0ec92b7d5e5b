/*
 * Distorts audio in place. Each sample is boosted by 1 + offset, bent by a soft knee above the
 * hardness threshold, scaled by gain, and then passed through a cubic soft clipper with hard
 * limits. Three controls feed the shaping: setValue sets the boost, setSecondaryValueInternal sets
 * the gain and onPrimaryChanged sets the hardness. Each of them caches its integer setting and
 * ignores a repeated value. The reset methods put a cache back to -128, so the next value other
 * than -128 is applied again even if it equals the last one.
 */
package app.effects2;

import app.audio.util.MathTables;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class Saturation extends EffectBase {
    public static final double piNext = Math.nextUp(Math.PI);
    private static final double expBias = Double.longBitsToDouble(0x4330000000000000L);
    private static final double tinyValue = Double.longBitsToDouble(0x3C90000000000000L);
    private static final double twoToFiftyTwo = Double.longBitsToDouble(0x0010000000000000L);
    private static final double ln2 = StrictMath.log(2.0);
    private static final double limitHigh = Double.longBitsToDouble(0x40862E42FEFA39EFL);
    private static final double limitLow = Double.longBitsToDouble(0xC0874910D52D3051L);
    private static final double[] tableA = MathTables.expTable;
    private static final double[] tableB = MathTables.expNegTable;
    private static final double[] tableC = MathTables.expCoarse;
    private static final double hScale = expBias / ln2;
    private static final double hRange = 1023.0 * expBias;
    private static final double hOffset = Math.ceil((StrictMath.log(0.7357588823428847 + ln2) - ln2 - StrictMath.log(ln2)) * hScale);
    private static final double[] tableD = MathTables.logTable;
    private static final double[] tableE = MathTables.reciprocalTable;
    private static final double[] tableF = MathTables.pow2Table;
    /**
     * Input boost that applyEffect adds to 1; 0 leaves the input level unchanged.
     */
    protected float offset = 0.0f;
    protected float gain = 1.0f;
    protected float hardness = 0.5f;

    /**
     * Last integer settings applied; -128 marks a setting as not yet applied.
     */
    private int saturationLevel=-128;
    private int gainLevel=-128;
    private int hardnessLevel=-128;

    public Saturation() {
        label = "Saturation";
        primaryLabel="Gain";
        primaryShortLabel="Gain";
        secondaryLabel="Level";
        secondaryShortLabel = "Level";
        tertiaryLabel="Hardness";
        tertiaryShortLabel = "Hardn";
    }

    @Override
    public void onPrimaryChanged(int i) {
        if(i==hardnessLevel)
            return;
        hardnessLevel=i;
        // Settings 0..100 give a hardness of 0..0.9, which keeps it below 1 so the reciprocal in
        // applyEffect stays finite; for example, 50 gives 0.45.
        hardness= i * 0.9f / 100.0f + 0.0f;
    }

    @Override
    public void onPrimaryReset() {
        saturationLevel=-128;
    }

    @Override
    public void onSecondaryReset() {
        gainLevel=-128;
    }

    @Override
    public void onPrimaryReset2() {
    hardnessLevel=-128;
    }

    @Override
    public int getPrimaryValue() {
        return saturationLevel;
    }

    @Override
    public int getSecondaryValue() {
        return gainLevel;
    }

    @Override
    public int getMaxValue() {
        return hardnessLevel;
    }

    @Override
    public void attachTo(AudioEncoder audioEncoder, WaveformSelector waveformSelector) {
        processor = waveformSelector;
    }

    @Override
    public void applyEffect(float[][] audio, float[][] audioOut, final int length) {
        // float arithmetic only, no double
        float mul = gain;
        final float add = 1 + offset;
        final float hardness2 = hardness;
        // Scales the distance above the knee; for example, hardness 0.45 gives about 1.818.
        final float hardnessReciprocal = 1.0f / (1.0f - hardness2);
        // hardness 0.5 -> 1 / (1-0.5) = 2.0
        // hardness 1.0 would make this infinite

        for (float[] channel : audio) {
            for (int i = 0; i < length; i++) {
                // Samples are processed and written back into the input buffer itself.
                float v = add * channel[i];

                boolean neg = false;
                if (v < 0) {
                    neg = true;
                    v = -v;
                }

                // Magnitudes above 1 take the knee's value at exactly 1: d = 1 - h gives scaled =
                // 1, so h + d/2 = 0.5*(1 + h) and the curve has no jump.
                if (v > 1.0f) {
                    v = 0.5f * (1 + hardness2);
                } else if (v > hardness2) {
                    // v = hardness + d / (1 + (d * r)^2), with d = x - hardness
                    v = v - hardness2;
                    float scaled = v * hardnessReciprocal;
                    // Worked example with hardness 0.5 and input 0.8: d = 0.3, scaled = 0.6, and
                    // 0.3 / 1.36 ≈ 0.221, giving a result of about 0.721, so the curve flattens
                    // above the knee.
                    v = v / (1.0f + scaled * scaled);
                    v = v + hardness2;
                }

                // The shaping works on the magnitude, so restoring the sign keeps the positive and
                // negative halves symmetric.
                if (neg)
                    v = -v;
                v = v * mul;

                // The limit 0.984375 is the cubic's own value at 1.25 (1.375 - 0.390625), so the
                // clamp joins the curve without a step.
                if (v <= -1.25f) {
                    v = -0.984375f;
                } else if (v >= 1.25f) {
                    v = 0.984375f;
                } else {
                    // NaN fails every comparison above, so it reaches this branch and is replaced
                    // by silence.
                    if (v != v) { // NaN
                        v = 0.0f;
                    } else {
                        v = 1.1f * v - 0.2f * v * v * v;
                    }
                }

                channel[i] = v;
            }
        }
    }

    /**
     * No sample history is kept between blocks, so there is nothing to clear.
     */
    @Override
    public void resetState() {

    }

    @Override
    public void setValue(int v) {
        if (v == saturationLevel)
            return;
        saturationLevel = v;
        // For example, setting 20 gives an offset of 3, so applyEffect multiplies the input by 4.
        offset = v * 15.0f / 100.0f;
    }

    @Override
    public void setSecondaryValueInternal(int v) {
        if (v == gainLevel)
            return;
        gainLevel = v;
        // For example, 100 gives unity gain and 50 halves the level before the clipper.
        gain = v / 100.0f;
    }
}
