/*
 * Table-driven approximations of exp, ln and pow, plus dB, cube and lightness helpers that all
 * reduce to pow or ln. exp splits its argument into a whole part and 1/1024 steps read from
 * MathTables arrays. ln splits the double's bits into exponent and leading mantissa bits. pow
 * returns exp(ln(a) * b) after settling signs, zeros and infinities itself, and the static block
 * precomputes four 1001-entry lightness tables at 0.1 steps from 0 to 100.
 */
package app.audio.util;

public final class FastMath {

    public static final double PI_NEXT_UP = Math.nextUp(Math.PI);
    private static final double SCALE_UP = Double.longBitsToDouble(0x4330000000000000L);
    private static final double SCALE_DOWN = Double.longBitsToDouble(0x3C90000000000000L);
    private static final double SUBNORMAL_LIMIT = Double.longBitsToDouble(0x0010000000000000L);

    private static final double INV_LN10 = 1.0 / StrictMath.log(10);
    private static final double LN2 = StrictMath.log(2);

    private static final double EXP_MAX = Double.longBitsToDouble(0x40862e42fefa39efL);
    private static final double EXP_MIN = Double.longBitsToDouble(0xc0874910d52d3051L);
    private static final double[] EXP_TABLE_HI = MathTables.expTable;
    private static final double[] EXP_TABLE_LO = MathTables.expNegTable;
    private static final double[] EXP_FRACTION_TABLE = MathTables.expCoarse;

    private static final double INV_LN2_SCALE = (SCALE_UP / LN2);
    private static final double EXP_LIMIT_SCALE = SCALE_UP * 1023d;

    private static final double LOG_TABLE_SIZE = Math.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2 - StrictMath.log(LN2)) * INV_LN2_SCALE);

    private static final double[] LOG_TABLE_A = MathTables.logTable;
    private static final double[] LOG_TABLE_B = MathTables.reciprocalTable;
    private static final double[] LOG_TABLE_C = MathTables.pow2Table;

    private static final float DB_SCALE = (50f / (float) Math.log(10));
    public static final float[] LUMINANCE_TABLE = new float[1001];
    public static final float[] LIGHTNESS_GAIN_TABLE = new float[1001];
    public static final float[] LUMINANCE_TABLE_NORMALIZED = new float[1001];
    public static final float[] LIGHTNESS_GAIN_TABLE_NORMALIZED = new float[1001];

    static {
        // Runs after the table fields above are assigned, which it needs because computeLuminance
        // and gainFromLightness call ln and pow. Entry i holds the value for lightness i / 10, and
        // the normalized tables hold that value divided by 100.
        for (int i = 0; i <= 1000; i++) {
            float l = (float) i / 10f;
            float luminance = computeLuminance(l);
            LUMINANCE_TABLE[i] = luminance;
            LUMINANCE_TABLE_NORMALIZED[i] = luminance / 100f;
            float gain = gainFromLightness(l);
            LIGHTNESS_GAIN_TABLE[i] = gain;
            LIGHTNESS_GAIN_TABLE_NORMALIZED[i] = gain / 100;
        }
    }

    /**
     * convert a dB value to amplitude
     * @param db the dB value to convert
     * @return the amplitude corresponding to the dB value
     */
    public static float dbToAmplitude(float db) {
        // Computes 10^(db / 20): -6 dB gives about 0.501, 0 dB gives 1 and 20 dB gives 10.
        return (float) pow(10, db / 20.0);
    }

    public static double exp(double val) {
        if (val >= 0) {
            if(val > EXP_MAX) return Double.POSITIVE_INFINITY;

            // Truncating val * 1024 makes expWhole the integer part and expFraction the count of
            // whole 1/1024 steps (0..1023), leaving remainder in [0, 1/1024) for the quartic
            // series. For val = 2.5: tmp1024x = 2560, expWhole = 2, expFraction = 512 and
            // remainder = 0, so it reads EXP_TABLE_HI[2] and EXP_FRACTION_TABLE[1536].
            int tmp1024x = ((int) (val * 1024));
            int expWhole = (tmp1024x >> 10);
            int expFraction = (tmp1024x - (expWhole << 10));
            double remainder = (val - expWhole - expFraction * 0.0009765625d);

            // table values for the whole and 1/1024 parts, Taylor series for the rest
            return EXP_TABLE_HI[expWhole] * (EXP_FRACTION_TABLE[expFraction + 1024]
                    * (remainder * (((0.041666666666666664d * remainder + 0.16666666666666666d) * remainder + 0.5d) * remainder + 1) + 1));
        } else {
            // NaN also ends up here
            if (!(val >= EXP_MIN)) {
                // NaN fails both comparisons and yields NaN; anything below EXP_MIN, negative
                // infinity included, yields 0.0.
                return !(val < EXP_MIN) ? Double.NaN : 0.0d;
            }

            // Here expWhole and expFraction are zero or negative, so EXP_TABLE_LO is indexed by
            // the negated whole part and the +1024 offset keeps the fraction index between 1 and
            // 1024. For val = -2.7: tmp1024x = -2764, expWhole = -2, expFraction = -716 and
            // remainder = -0.00078125, reading EXP_TABLE_LO[2] and EXP_FRACTION_TABLE[308].
            int tmp1024x = (int) -(-1024 * val);
            int expWhole = (int) -(-tmp1024x >> 10);
            int expFraction = (tmp1024x - (expWhole << 10));
            double remainder = (val - expWhole - expFraction * 0.0009765625d);
            double result = EXP_TABLE_LO[-expWhole] * (EXP_FRACTION_TABLE[expFraction + 1024]
                    * (remainder * (((0.041666666666666664d * remainder + 0.16666666666666666d) * remainder + 0.5d) * remainder + 1) + 1));
            // handle subnormal
            if (expWhole < -705) {
                result *= SCALE_DOWN;
            }

            return result;
        }
    }

    /**
     * cbrt and cube both clamp to [0, 1]: input at or below 0 gives 0, input at or above 1 gives
     * 1, and only values strictly between call pow.
     */
    public static float cbrt(float a) {
        if (a <= 0f) {
            return 0.0f;
        } else if (a >= 1f) {
            return 1.0f;
        } else {
            return (float) pow((double) a, 1f / 3f);
        }
    }

    public static float cube(float a) {
        if (a <= 0f) {
            return 0.0f;
        } else if (a >= 1f) {
            return 1.0f;
        } else {
            return (float) pow((double) a, 3d);
        }
    }

    public static float lightnessToLuminance(float l) {
        if (l <= 0f) {
            return 0;
        } else if (l >= 100) {
            return 100;
        } else {
            // The index truncates, so l = 42.37 reads entry 423, the value stored for 42.3.
            return LUMINANCE_TABLE[(int)(l * 10f)];
        }
    }

    private static float computeLuminance(float l) {
        if (l <= 0f) {
            return 0;
        } else if (l >= 100) {
            return 100;
        } else {
            // Equals 50 * log10((l + 1) * 100 / 101) because DB_SCALE is 50 / ln 10: l = 50 gives
            // about 85.2 and l = 99.9 about 99.98, which meets the clamp value 100.
            return DB_SCALE * ((float) ln((l + 1f) / 101f * 100f));
        }
    }

    /**
     * Zero of either sign returns negative infinity, and negative x or NaN fail both tests and
     * return NaN. A series handles 0.95 < x < 1.14; every other positive finite x goes through the
     * bit split below.
     */
    public static double ln(double x) {
        double scaleBack = 0.0d;
        if (x > 0) {
            if (x == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
            if (x > 0.95d) {
                // near 1 a series in (x - 1) / (x + 1) is used directly
                if (x < 1.14d) {
                    double t = (x - 1d) / (x + 1d);
                    double t2 = t * t;
                    return t * (t2 * ((((0.18181818181818182d * t2 + 0.2222222222222222d) * t2 + 0.2857142857142857d) * t2 + 0.4d) * t2 + 0.6666666666666666d) + 2);
                }
            } else if (x < SUBNORMAL_LIMIT) {
                // scale subnormal values up by 2^52 and correct the result afterwards
                x *= SCALE_UP;
                scaleBack = (-52 * LN2);
            }

            // x is positive, so the top 32 bits are the biased exponent followed by the first 20
            // mantissa bits, and the shifts keep the top 12 mantissa bits (0..4095). For x = 8,
            // exponent = 3 and mantissaMostSigBits = 0.
            int highBits = (int) (Double.doubleToRawLongBits(x) >> 32);
            int exponent = (highBits >> 20) - 1023;
            int mantissaMostSigBits = highBits << 12 >>> 20;

            // reduce x to a value near 1 using the lookup tables
            double reduced = x * LOG_TABLE_C[-exponent + 1074] * LOG_TABLE_B[mantissaMostSigBits] - 1;
            // Adds scaleBack, exponent * ln 2, the LOG_TABLE_A entry and r - r^2/2 + r^3/3 for the
            // reduced value r.
            return scaleBack + exponent * LN2 + (LOG_TABLE_A[mantissaMostSigBits] + reduced * (1 - (0.5d - 0.3333333333333333d * reduced) * reduced));
        }
        if (x == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.NaN;
    }

    public static float lightnessToGain(float l) {
        if (l <= 0f) {
            return 0;
        } else if (l >= 100) {
            return 100;
        } else {
            return LIGHTNESS_GAIN_TABLE[(int)(l * 10f)];
        }
    }

    public static float gainFromLightness(float l) {
        if (l <= 0f) {
            return 0;
        } else if (l >= 100) {
            return 100;
        } else {
            // Computes 1.01 * 10^(l / 50) - 1: l = 50 gives 9.1, and the formula reaches 100 at l
            // = 100, matching the clamp.
            float adv = (float) pow(10d, l * 0.02f);
            return adv - 1f + adv * 0.01f;
        }
    }

    /**
     * b == 0 returns 1 and b == 1 returns a before a is examined, even when a is NaN. A NaN a
     * fails a <= 0 and reaches exp(ln(a) * b), giving NaN. For zero or negative a, the exponent's
     * parity comes from an int cast within int range and a long cast above it: b = 3 gives -1, b =
     * 2.5 gives 0 and b = -4 gives 1.
     */
    public static double pow(double a, double b) {

        if (b == 0.0) {
            return 1.0;
        } else if (b == 1.0) {
            return (a);
        } else if (a <= 0.0) {
            double absB = b <= 0.0 ? -b : b;
            // 1 for an even integer exponent, -1 for an odd one, 0 for a non-integer one
            int parity = 1;
            // from 2^53 on every double is an even integer
            if (!(absB >= SCALE_UP * 2)) {
                if (absB <= 2147483647.0) {
                    int yI = (int) b;
                    if (b != yI) {
                        parity = 0;
                    } else if ((yI & 1) != 0) {
                        parity = -1;
                    }
                } else {
                    long yL = (long) b;
                    if (b != yL) {
                        if (b != b) {
                            return Double.NaN;
                        }
                        parity = 0;
                    } else if ((yL & 1L) != 0L) {
                        parity = -1;
                    }
                }
            }

            // A zero a keeps its sign when the exponent is odd. With negative b, 1.0 / a gives
            // +inf for +0.0 and -inf for -0.0; with positive b, a itself is returned.
            if (a == 0.0) {
                if (b < 0.0) {
                    return (parity < 0 ? 1.0 / a : Double.POSITIVE_INFINITY);
                } else {
                    return (parity >= 0 ? 0.0 : a);
                }
            } else if (a == Double.NEGATIVE_INFINITY) {
                if (parity < 0) {
                    return (b < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY);
                } else {
                    return (!(b < 0.0) ? Double.POSITIVE_INFINITY : 0.0);
                }
            } else {
                // Finite negative a uses |a| and applies the parity as the sign, so pow(-2, 3) =
                // -exp(3 * ln 2) = -8; a non-integer b gives NaN.
                return parity != 0 ? parity * exp(ln(-a) * b) : Double.NaN;
            }
        } else {
            return (exp(ln(a) * b));
        }
    }
}
