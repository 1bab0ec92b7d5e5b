/*
 * Provides table-driven exp, log and pow approximations, and an instance that multiplies an input
 * by a factor and two powers of the semitone ratio. setIndex, setMode, setTimeOffset and setBias
 * update that state, compute applies it, and describe and formatOffset render it. In mode 1 the
 * factor is snapped, and in mode 2 compute ignores its input and uses a fixed note frequency.
 */
package synth;

import app.audio.util.MathTables;
import app.audio.util.NumberFormats;
import app.util.RoundingUtils;
import sampler.PitchUtil;

public class FastMath {
    public static final double piNext = Math.nextUp(Math.PI);
    private static final double scale = Double.longBitsToDouble(0x4330000000000000L);
    private static final double tiny = Double.longBitsToDouble(0x3C90000000000000L);
    private static final double minNormal = Double.longBitsToDouble(0x0010000000000000L);

    private static final double ln2 = StrictMath.log(2.0);
    private static final double lnMax = Double.longBitsToDouble(0x40862E42FEFA39EFL);
    private static final double lnMin = Double.longBitsToDouble(0xC0874910D52D3051L);
    private static final double[] expIntTable = MathTables.expTable;
    private static final double[] expNegIntTable = MathTables.expNegTable;
    private static final double[] expTable = MathTables.expCoarse;

    private static final double scaleP = scale / ln2;
    private static final double scaleN = scale * 1023;
    private static final double expThreshold = Math.ceil((StrictMath.log(0.7357588823428847 + ln2)
            - ln2
            - StrictMath.log(ln2))
            * scaleP);

    private static final double[] logCofA = MathTables.logTable;
    private static final double[] logCofB = MathTables.reciprocalTable;
    private static final double[] logCofC = MathTables.pow2Table;
    private static final float ratio = PitchUtil.octaveNoteToFrequency(5, 4);

    private static final double stepBase = PitchUtil.SEMITONE_RATIO;
    private static final double stepLog = PitchUtil.LOG_SEMITONE_RATIO;

    private float factor;
    private float powerA;
    private float powerB;
    private int stepIndex;
    public int mode;
    private float timeOffset;
    private float biasInput;

    public FastMath() {
        this.mode = 0;
        factor = 1.0f;
        powerA = 1.0f;
        powerB = 1.0f;
    }

    /**
     * Truncating 1024x splits x into intPart, fracIndex/1024 and rest, and the three factors are
     * multiplied; for x = 2.5, scaled is 2560, intPart 2, fracIndex 512 and rest 0.
     */
    public static double fastExp(double x) {
        if (x >= 0.0) {
            if (x > lnMax) return Double.POSITIVE_INFINITY;

            // split into integer part and 1/1024 steps, then a short series for the rest
            int scaled = (int) (1024.0 * x);
            int intPart = scaled >> 10;
            int fracIndex = scaled - (intPart << 10);
            double rest = x - intPart - fracIndex * 0.0009765625;
            return expIntTable[intPart] * (expTable[fracIndex + 1024]
                    * (rest * (((0.041666666666666664 * rest + 0.16666666666666666) * rest + 0.5) * rest + 1.0) + 1.0));
        }

        // Below lnMin the result underflows to 0.0, and a NaN x fails both comparisons and returns
        // NaN.
        if (!(x >= lnMin)) {
            return !(x < lnMin) ? Double.NaN : 0.0;
        }

        // Truncation toward zero puts fracIndex in (-1024, 0], hence the + 1024 offset; for x =
        // -2.3, scaled is -2355, intPart -2 and fracIndex -307.
        int scaled = -(int) -(1024.0 * x);
        int intPart = -(-scaled >> 10);
        int fracIndex = scaled - (intPart << 10);
        double intValue = intPart;
        double rest = x - intValue - fracIndex * 0.0009765625;
        double value = expNegIntTable[-intPart] * (expTable[fracIndex + 1024]
                * (rest * (((0.041666666666666664 * rest + 0.16666666666666666) * rest + 0.5) * rest + 1.0) + 1.0));
        return !(intValue >= -705.0) ? value * tiny : value;
    }

    /**
     * Returns negative infinity for 0 and NaN for negative or NaN input; otherwise uses the series
     * around 1 or an exponent and table split.
     */
    public static double fastLog(double x) {
        double offset = 0.0;
        if (x > 0.0) {
            if (x == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            if (x > 0.95) {
                if (x < 1.14) {
                    // near 1: series in (x - 1) / (x + 1)
                    double u = (x - 1.0) / (x + 1.0);
                    double v = u * u;
                    return u * (v * ((((0.18181818181818182 * v + 0.2222222222222222) * v + 0.2857142857142857) * v
                            + 0.4) * v + 0.6666666666666666) + 2.0);
                }
            } else if (x < minNormal) {
                // subnormal input: scale up by 2^52 first
                x *= scale;
                offset = -52.0 * ln2;
            }

            // From the high 32 bits of the IEEE 754 pattern, n is the unbiased binary exponent and
            // mantissaIndex is the top 12 mantissa bits; the result adds n * ln2, a table value
            // and a short series in y2.
            int hx = (int) (Double.doubleToRawLongBits(x) >> 32);
            int n = (hx >> 20) - 1023;
            int mantissaIndex = hx << 12 >>> 20;
            double y2 = x * logCofC[-n + 1074] * logCofB[mantissaIndex] - 1.0;
            return offset + n * ln2 + (logCofA[mantissaIndex] + y2 * (1.0 - (0.5 - 0.3333333333333333 * y2) * y2));
        }
        if (x == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.NaN;
    }

    /**
     * y == 0 returns 1 even for NaN x. For non-positive x, k sets the sign: fastPow(-2, 3) returns
     * -fastExp(3 * fastLog(2)), about -8, and fastPow(-2, 0.5) returns NaN.
     */
    public static double fastPow(double x, double y) {
        if (y == 0.0) return 1.0; // 为0
        if (y == 1.0) return x; // 为1

        if (x <= 0.0) {
            double ay = y < 0 ? -y : y;

            // 1: even integer, -1: odd integer, 0: not an integer
            int k = 1;

            // 判断是否为奇数 y是否为整数
            if (!(ay >= 2 * scale)) {
                if ((y < 0 ? -y : y) <= Integer.MAX_VALUE) {
                    int yy = (int) y;
                    if (y != yy) k = 0;
                    else if ((yy & 1) != 0) k = -1; // 判断是否为奇数
                } else {
                    // A NaN y reaches here because both comparisons fail, and y != y returns NaN.
                    long yy = (long) y;
                    if (y != yy) {
                        if (y != y) return Double.NaN;
                        k = 0;
                    } else if ((yy & 1) != 0) k = -1;
                }
            }

            // Zero keeps its sign only for odd y: fastPow(-0.0, -3) returns 1 / -0.0, negative
            // infinity.
            if (x == 0.0) {
                if (y < 0.0) return k < 0 ? 1 / x : Double.POSITIVE_INFINITY;
                else return k >= 0 ? 0.0 : x;
            }

            if (x == Double.NEGATIVE_INFINITY)
                if (k < 0) return y < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY;
                else return y < 0.0 ? 0.0 : Double.POSITIVE_INFINITY;

            if (k != 0) return k * fastExp(fastLog(-x) * y);
            else return Double.NaN;
        } else return fastExp(fastLog(x) * y);
    }

    private void setPowerA(float exponent) {
        powerA = (float) fastPow(stepBase, exponent);
    }

    private void setPowerB(float z) {
        powerB = (float) fastPow(stepBase, z);
    }

    /**
     * In mode 1, factors from 1 up to 10 snap to the nearest 0.5 and larger ones to whole numbers,
     * and factors below 1 snap through their reciprocal, so 0.3 becomes 1 / 3.5. stepIndex is
     * recomputed in every mode.
     */
    private void applyFactor() {
        float h = this.factor;
        if (this.mode == 1) {
            float pitches = 0.5f;
            if (h != 1) {
                float original = h;
                boolean inverted = original < 1;
                h = inverted ? 1 / h : h;

                h = h < 10 ? StrictMath.round(h / pitches) * pitches : StrictMath.round(h);

                h = inverted ? 1 / h : h;
            }
        }

        this.factor = h;

        this.stepIndex = StrictMath.round((float) (StrictMath.log(h) / stepLog));
    }

    /**
     * stepIndex is not recomputed here, so setIndex keeps the caller's index even when snapping
     * moves the factor.
     */
    private void setFactorFromIndex(int d) {
        float h = (float) fastPow(stepBase, d);

        if (mode == 1) {
            float pitches = 0.5f;
            if (h != 1) {
                float original = h;
                boolean inverted = original < 1;
                h = inverted ? 1 / h : h;

                h = h < 10 ? StrictMath.round(h / pitches) * pitches : StrictMath.round(h);

                h = inverted ? 1 / h : h;
            }
        }

        this.factor = h;
    }

    public float compute(float input) {
        float h =
                this.mode == 2
                        ? ratio
                        : input;
        return h * factor * powerA * powerB;
    }

    /**
     * 0.25 gives +25cts, -0.1 gives -10cts and 0 gives 0cts.
     */
    public String formatOffset() {
        int w = StrictMath.round(timeOffset * 100f);
        return (w > 0 ? "+" + w : w) + "cts";
    }

    /**
     * Only computes the next mode in the cycle 0, 1, 2, 0; the caller must pass it to setMode.
     */
    public int nextMode() {
        int v = this.mode + 1;
        if (v > 2) v = 0;
        return v;
    }

    /**
     * Mode 1 shows factors below 1 as a minus sign and the rounded reciprocal, and any mode other
     * than 0, 1 or 2 yields an empty string.
     */
    public String describe() {
        String g = "";

        switch (this.mode) {
            case 0:
                {
                    int w = this.stepIndex;
                    g = (w > 0 ? "+" + w : w) + "";
                    break;
                }
            case 1:
                float h = this.factor;
                if (h < 1) {
                    float hh = 1 / this.factor;
                    g = "-" + RoundingUtils.roundFloat(hh, 1);
                } else {
                    g = "" + h;
                }
                break;
            case 2:
                float hertz = this.factor * ratio;
                g = NumberFormats.formatFrequencyOrTime(hertz);
                break;
        }

        return g;
    }

    public void setTimeOffset(float offset) {
        this.timeOffset = offset;
        setPowerA(offset);
    }

    public void setBias(float bias) {
        this.biasInput = bias;
        setPowerB(bias);
    }

    public void setIndex(int index) {
        this.stepIndex = index;
        setFactorFromIndex(index);
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyFactor();
    }
}
