/*
 * A stereo filter that rewrites two channel arrays in place using one of nine filter types, with
 * table-backed approximations of exp, log and pow for its coefficient math. setSource binds the
 * band sources and output rate and then calls reset; setIndex and setPercent set the base cutoff
 * position and resonance, and setMode picks the filter type. During process, updateBand runs on
 * sample indices whose bits under freqDivFactorMask are all zero, folding band buffers and the
 * modulator into the cutoff `current` and resonance `gain`. The coefficients are recomputed
 * whenever updateBand reports a change or the dirty flag is set. Filter memory lives in fields
 * shared by all modes; process copies it into locals for the loop and writes it back afterwards.
 */
package app.dsp;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import audio.filter.Source;
import sampler.AudioEncoder;

public class Equalizer2 {

    /**
     * The smallest double greater than Math.PI, taken from Math.nextUp.
     */
    public static final double PI_NEXT = Math.nextUp(Math.PI);
    /**
     * SCALE_UP is 2^52 and TINY_EXP is 2^-54. fastLog multiplies subnormal inputs by SCALE_UP.
     * fastPow treats any exponent of magnitude at least 2·SCALE_UP = 2^53 as an even integer,
     * because every double that large is one. fastExp scales its deepest negative results by
     * TINY_EXP. EXP_MAX and EXP_MIN bound fastExp's table path: above EXP_MAX it returns infinity
     * and below EXP_MIN it returns zero.
     */
    private static final double SCALE_UP = 0x1.0p52, TINY_EXP = 0x1.0p-54, MIN_NORMAL = Double.MIN_NORMAL,
            LN2 = StrictMath.log(2), EXP_MAX = Double.longBitsToDouble(4649454530587146735L),
            EXP_MIN = Double.longBitsToDouble(-4573606559926636463L), EXP_HI[] = MathTables.expTable,
            EXP_LO[] = MathTables.expNegTable, EXP_FRAC[] = MathTables.expCoarse,
            LOG_SCALE = SCALE_UP / LN2, LOG_RANGE = SCALE_UP * 1023.0,
            LOG_COUNT = Math.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2 - StrictMath.log(LN2)) * LOG_SCALE),
            LOG_TABLE[] = MathTables.logTable, LOG_INV_TABLE[] = MathTables.reciprocalTable,
            LOG_POW_TABLE[] = MathTables.pow2Table;
    /**
     * Lookup tables read by process. Modes 3 and 4 index WINDOW_A, WINDOW_B and WINDOW_C with an
     * angle times 1303.7972 (4096/π). Modes 1, 2, 5 and 6 read WINDOW_D at 4096 steps per unit of
     * eps. Mode 9 masks its indices with 0x1fff, so the tables it reads need 8192 entries.
     */
    public static final float WINDOW_A[] = MathTables.sinTable, WINDOW_B[] = MathTables.sinhTable,
            WINDOW_C[] = MathTables.cosTable, WINDOW_D[] = MathTables.tanTable;

    /**
     * updateBand reads GAIN_TABLE at 10·level for levels 0..100, and frequencyAt reads it at 10·i,
     * so it needs at least 1001 entries. SQRT2_MARGIN is about 1.364, so the damping factor SQRT2
     * − √res·SQRT2_MARGIN falls from about 1.414 at zero resonance to 0.05 at full resonance.
     */
    static final float GAIN_TABLE[] = FastMath.LIGHTNESS_GAIN_TABLE_NORMALIZED,
            SQRT2 = (float) StrictMath.sqrt(2), SQRT2_MARGIN = SQRT2 - 0.05f,
            LN2_F = (float) StrictMath.log(2);
    /**
     * Per-channel filter memory shared by every mode, so a field means different things in
     * different modes. In the biquad modes x1..x4 hold the left channel's past inputs and outputs.
     * In the ladder modes x1, x2 and y7a hold stage outputs. Changing mode without reset carries
     * these values into the new filter.
     */
    float z1a, z2a, s7a, x1, x2, y7a, y8, x3, x4, p5, p6, p7, p8, p9, x5, x6, p10, p11, x7, x8,
            p12, p13, p14, p15, s7b, s7c, scratchS;
    /**
     * Parallel to bandStates: setSource builds both from the same array, and updateBand reads band
     * b's mode from bandStates[b].
     */
    protected Source[] bands;
    protected BandState[] bandStates;
    /**
     * When true, the next sample in process recomputes coefficients even if updateBand reports no
     * change. process clears it after recomputing and stores the final value back.
     */
    protected boolean dirty;
    /**
     * Optional; updateBand adds buffer[i]·100·gain to the cutoff level. It is only read when bands
     * is non-null, since process calls updateBand only in that case.
     */
    public Source modulator;
    /**
     * setSource fills these fields. invRate is 0.957/sampleRate and invHalfRate is 2/sampleRate;
     * at 44100 Hz they are about 2.170e-5 and 4.535e-5.
     */
    int sampleRate;
    float invRate, invHalfRate;
    /**
     * coefX, coefY and coefZ are the feed-forward coefficients for the current, one-back and
     * two-back inputs. z1a and z2a weight the one-back and two-back outputs.
     */
    float coefX, coefY, coefZ;
    /**
     * The cutoff is offset + table value · range. These initial values hold only until the
     * four-argument constructor recomputes range from its own arguments.
     */
    private float offset = 1f, maxValue = 14000f, range = maxValue - offset;
    float target = maxValue;
    /**
     * current is the cutoff in Hz that process reads. basePercent is the resonance set by
     * setPercent. gain is the effective resonance after mode-2 bands are added. startValue and
     * span shape the width in mode 9 and the labels from formatValue.
     */
    private float current = maxValue, basePercent = 0f, gain = 0f, startValue = 0.5f, endValue = 10,
            span = endValue - startValue;
    /**
     * Selects the branch in process: 1..9 are filters, and any other value leaves the buffers
     * untouched.
     */
    private int mode = 1;
    /**
     * When enabledA or enabledB is set, range·smoothed is added to the cutoff on every coefficient
     * update.
     */
    float smoothed = 0f;
    private boolean enabledA = false, enabledB = false;
    float w = 0f, w2 = 0f;
    /**
     * The base cutoff position, read by updateBand as the starting level.
     */
    private int index;
    /**
     * Both lastIndex and index start at the truncated result of
     * FastMath.lightnessToLuminance(100f). lastIndex is the level last turned into `current`, so
     * updateBand can skip the table lookup when the level is unchanged.
     */
    private float lastIndex = index = (int) FastMath.lightnessToLuminance(14000f * 100f / 14000f);
    /**
     * basePercent is initialized earlier in declaration order, so this starts at 0.
     */
    private int percent = (int) (basePercent * 100f);

    /**
     * Cutoff bounds of 1 and 14000 give a range of 13999; the width span comes from the
     * two-argument constructor's defaults.
     */
    public Equalizer2() {
        this(1f, 14000f);
    }

    /**
     * Returns e^x by splitting x into an integer part and 1/1024 steps, taking those factors from
     * tables and a short polynomial for the rest. NaN returns NaN, and +0.0 and -0.0 take the
     * positive branch.
     */
    public static double fastExp(double x) {
        if (x >= 0) {
            if (x > EXP_MAX)
                return Double.POSITIVE_INFINITY;

            // For x = 1.5, scaled is 1536, so highIndex is 1, lowIndex is 512 and the remainder
            // below is 0.
            int scaled = (int) (x * 1024.0);
            int highIndex = scaled >> 10;
            int lowIndex = scaled - (highIndex << 10);
            // The remainder is what is left after the table steps, between 0 and 1/1024.
            double remainder = x - highIndex - lowIndex * (1 / 1024.0);
            // The polynomial 1 + r + r²/2 + r³/6 + r⁴/24 is the fourth-order Taylor series of e^r.
            // Positive lowIndex values 0..1023 land at EXP_FRAC indices 1024..2047.
            return EXP_HI[highIndex]
                    * (EXP_FRAC[lowIndex + 1024]
                    * (1.0 + remainder * (1
                    + (remainder * (0.5 + ((1 / 6.0) + 0.041666666666666664 * remainder) * remainder)))));
        } else {
            if (x >= EXP_MIN) {
                // The casts truncate toward zero, so x = -1.5 gives scaled −1536 and highIndex −1.
                // That leaves lowIndex −512, which reads EXP_FRAC[512], and a remainder of 0.
                int scaled = -(int) -(1024.0 * x);
                int highIndex = -(-scaled >> 10);
                // lowIndex lies in −1023..0 here, so the +1024 offset below keeps the EXP_FRAC
                // index in 1..1024.
                int lowIndex = scaled - (highIndex << 10);
                double highIndexD = highIndex;
                double remainder = x - highIndexD - lowIndex * (1 / 1024.0);

                double result = EXP_LO[-highIndex]
                        * (EXP_FRAC[lowIndex + 1024]
                        * (1.0 + remainder * (1
                        + (remainder * (0.5 + ((1 / 6.0) + 0.041666666666666664 * remainder) * remainder)))));

                // For integer parts below −705, where e^x nears Double.MIN_NORMAL, the product is
                // scaled down by 2^-54 before returning.
                if (highIndexD < -705) {
                    result *= TINY_EXP;
                }
                return result;
            } else return (x < EXP_MIN) ? 0 : Double.NaN;
        }
    }

    /**
     * Returns the natural logarithm of {@code value}.
     */
    public static double fastLog(double value) {
        // Positive infinity maps to itself, zero to negative infinity, and negative or NaN input
        // to NaN.
        if (value > 0) {
            if (value == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;

            double zeroA, zeroX;

            // close to 1.0 a series is used instead of the tables
            if (value > 0.95 && value < 1.14) {
                // With z = (v−1)/(v+1), the sum 2(z + z³/3 + z⁵/5 + z⁷/7 + z⁹/9 + z¹¹/11) is the
                // series for ln v. The coefficients below are 2, 2/3, 2/5, 2/7, 2/9 and 2/11, so v
                // = 1 gives exactly 0.
                zeroA = (value - 1) / (value + 1);

                double zeroZ = zeroA * zeroA;
                return zeroA * (2 + zeroZ * (0.6666666666666666 + zeroZ
                        * (0.4 + zeroZ * ((1 / 3.5d) + zeroZ * (0.2222222222222222 + (0.18181818181818182 * zeroZ))))));
            }

            // subnormal values are scaled up first
            if (value < MIN_NORMAL) {
                // Multiplying by 2^52 turns even the smallest subnormal, 2^-1074, into a normal
                // number; −52·ln2 is added back at the end.
                zeroX = -52 * LN2;
                value *= SCALE_UP;
            } else {
                zeroX = 0.0;
            }

            // zeroC holds the high 32 bits. zeroB is the unbiased exponent, and index takes the 12
            // top mantissa bits (0..4095). For 8.0 these are 3 and 0.
            int zeroC = (int) (Double.doubleToRawLongBits(value) >> 32);
            int zeroB = (zeroC >> 20) - Double.MAX_EXPONENT;
            int index = (zeroC << 12) >>> 20;
            // Scaling by the LOG_POW_TABLE entry for −zeroB and the reciprocal entry for the
            // mantissa bucket leaves a value near 1. For normal input, zeroB runs from −1022 to
            // 1023, so the power-table index stays within 51..2096.
            value = value * LOG_POW_TABLE[-zeroB + 1074] * LOG_INV_TABLE[index];

            zeroA = value - 1;

            // The result is the exponent part plus the table log of the bucket plus a − a²/2 +
            // a³/3, the cubic series for ln(1+a).
            return zeroX + (zeroB * LN2) + (LOG_TABLE[index]
                    + zeroA * (1 - (0.5 - 0.3333333333333333 * zeroA) * zeroA));
        } else if (value == 0) return Double.NEGATIVE_INFINITY;
        else return Double.NaN;
    }

    /**
     * Returns x^y through fastExp(y·fastLog(x)) for positive x, and handles the other bases by
     * working out the sign separately. y = 0 returns 1 even for NaN x, and y = 1 returns x
     * unchanged.
     */
    public static double fastPow(double x, double y) {
        if (y == 0) return 1;
        if (y == 1) return x;
        // A NaN x also skips this branch and reaches the expression at the end, which returns NaN
        // for it.
        if (x > 0) return fastExp(fastLog(x) * y);

        // sign of the result for x <= 0: 1 for even, -1 for odd, 0 for non-integer exponents
        int f = 1;
        // Exponents of magnitude 2^53 or more keep f = 1, since they are even integers. Smaller
        // ones fitting in an int are tested through an int cast: −2 for −2.0 and 3 for 3.0, which
        // gives f = −1. A value like 0.5 gives f = 0.
        if (!((y <= 0 ? -y : y) >= SCALE_UP * 2)) {
            if ((y <= 0 ? -y : y) <= Integer.MAX_VALUE) {
                int yi = (int) y;
                if (y != yi) {
                    f = 0;
                } else if ((yi & 1) != 0) {
                    f = -1;
                }
            } else {
                // Exponents too large for an int are tested as longs. A NaN y fails every
                // comparison and arrives here, where y != y returns NaN.
                long yl = (long) y;
                if (y != yl) {
                    if (y != y) {
                        return Double.NaN;
                    }
                    f = 0;
                } else if ((yl & 1L) != 0L) {
                    f = -1;
                }
            }
        }

        // Zero bases: a negative odd exponent gives 1/x, an infinity carrying x's sign; other
        // negative exponents give +∞; a positive odd exponent returns x itself, keeping −0.0. A
        // base of −∞ gives ±0 or ±∞ by the exponent's sign, negative when f is −1. Finite negative
        // bases give f·e^(y·ln|x|), e.g. (−2, 3) → about −8, while a non-integer exponent gives
        // NaN.
        return x == 0 ? (y < 0 ? f < 0 ? 1 / x : Double.POSITIVE_INFINITY : f >= 0 ? 0 : x)
                : (x == Double.NEGATIVE_INFINITY ?
                (f < 0 ? y < 0 ? -0.0 : y > 0 ? Double.NEGATIVE_INFINITY : -0.0 :
                        y < 0 ? 0 : y > 0 ? Double.POSITIVE_INFINITY : 0)
                : (f != 0 ? f * fastExp(fastLog(-x) * y) : Double.NaN));
    }

    /**
     * In updateBand, mode 1 makes the band move the cutoff level and mode 2 makes it add to the
     * resonance; other values are ignored. Throws NullPointerException if setSource never received
     * bands.
     */
    public void setBandMode(int band, int mode) {
        this.bandStates[band].mode = mode;
    }

    /**
     * Recomputes the level and resonance for sample i from scratch each call: it starts from index
     * and basePercent and does not keep the previous sample's totals. Returns true if the
     * resonance changed; otherwise it returns whether the cutoff was recomputed. Every band buffer
     * and the modulator buffer must hold at least index i.
     */
    protected boolean updateBand(int i, Source[] bands, BandState[] bandStates) {
        float lightness = index, levelB = basePercent;
        boolean changed = false, result = true;
        float lightnessp = 0f;
        if (bands != null) {
            final float lightnessL = lightness;
            float level = lightness;
            // Bands with zero gain are skipped, as are those whose mode is neither 1 nor 2.
            for (int b = 0, l = bands.length; b < l; b++) {
                final Source bb = bands[b];
                final float v = bb.gain;
                if (v != 0) {
                    final int mode = bandStates[b].mode;
                    if (mode == 1) {
                        final boolean looping = bb.looping;
                        final float[] buf = bb.buffer;
                        // The headroom is measured from the base level, not the running level.
                        // With base 40, a non-looping sample 0.5 and gain 1, level rises by 60·0.5
                        // = 30 to 70. Looping sources map their sample s to s·0.5 + 0.5 first.
                        level += (100f - lightnessL) * (looping ? buf[i] * 0.5f + 0.5f : buf[i]) * v;
                        if (level > 100f) {
                            level = 100f;
                        } else
                        if (level < 0) {
                            level = 0;
                        }
                    } else if (mode == 2) {
                        final boolean looping = bb.looping;
                        final float[] buf = bb.buffer;
                        // The resonance is capped at 1 only from above; process clamps negative
                        // values to 0 when it builds coefficients.
                        levelB += (looping ? buf[i] * 0.5f + 0.5f : buf[i]) * v;
                        if (levelB > 1f) {
                            levelB = 1f;
                        }
                    }
                }
            }
            lightness = level;
        }
        final Source modulator = this.modulator;
        // The modulator shifts the level after the band clamp. A sum above 100 becomes 100, and a
        // negative sum leaves lightnessp at its initial 0.
        if (modulator != null) {
            lightness += modulator.buffer[i] * 100f * modulator.gain;
            if (lightness > 100f) {
                lightnessp = 100f;
            } else
            if (!(lightness < 0)) {
                lightnessp = lightness;
            }
        } else {
            lightnessp = lightness;
        }
        // current is looked up only when the level differs from the last one used. Level 50 reads
        // GAIN_TABLE[500], giving 1 + GAIN_TABLE[500]·13999 with the default bounds.
        if (lightnessp != lastIndex) {
            current = offset + GAIN_TABLE[(int) (10f * lightnessp)] * range;
            lastIndex = lightnessp;
            changed = true;
        }
        // A resonance change is stored and reported even when the cutoff is unchanged.
        if (levelB != gain) {
            gain = levelB;
        } else {
            result = changed;
        }
        return result;
    }

    /**
     * Truncates frequencyAt(i) to whole hertz before appending the unit.
     */
    public String formatFrequency(int i) {
        return String.valueOf((int) frequencyAt(i)) + "Hz";
    }

    public int getIndex() {
        return index;
    }

    /**
     * For modes 3 and 4 the label runs backwards, so i = 30 shows 70. Mode 9 shows the width
     * process would use at resonance i/100: with the defaults, i = 50 gives 0.5 + 50·9.5/100 =
     * 5.25.
     */
    public String formatValue(int i) {
        switch (mode) {
            case 3:
            case 4:
                return String.valueOf(100 - i);
            case 9:
                return String.valueOf(startValue + i * span / 100f);
            default:
                return String.valueOf(i);
        }
    }

    public int getPercent() {
        return percent;
    }

    /**
     * A non-null bands array replaces the old one and gets a fresh BandState per band, so every
     * band's mode returns to −1. A null array keeps the previous bands and their modes. The rates
     * are always refreshed and reset is called, so filter memory starts from zero.
     */
    public void setSource(AudioEncoder encoderParam, Source[] bands) {
        if (bands != null) {
            this.bands = bands;
            final int l = bands.length;
            final BandState[] bs = new BandState[l];
            for (int b = 0; b < l; b++) {
                bs[b] = new BandState();
            }
            bandStates = bs;
        }
        // sampleRate is assigned inside this expression, so the next line already sees the new
        // rate.
        invRate = 1f / (sampleRate = encoderParam.getOutputRate()) * 0.957f;
        invHalfRate = 1f / (sampleRate * .5f);
        reset();
    }

    /**
     * Uses the same mapping as updateBand for a base position with no band influence. i = 100
     * reads GAIN_TABLE[1000], the largest index updateBand can reach.
     */
    float frequencyAt(int i) {
        return offset + GAIN_TABLE[i * 10] * range;
    }

    // zeroes values below 1e-8 and limits filter state to +-1.5
    private static float clampState(float v) {
        if ((v <= 0f ? -v : v) < 1e-08) {
            return 0f;
        } else if (v < -1.5f) {
            return -1.5f;
        } else if (v > 1.5f) {
            return 1.5f;
        }
        return v;
    }

    // zeroes values below 1e-8
    private static float flushDenormal(float v) {
        // Unlike clampState, this does not bound large values, so the ladder stages keep their
        // full range.
        return (v <= 0f ? -v : v) < 1e-08 ? 0f : v;
    }

    // soft saturation of an output sample
    private static float softClip(float v) {
        // The cubic 1.1v − 0.2v³ reaches 1.375 − 0.390625 = 0.984375 at v = 1.25, matching the
        // fixed outer values, so the curve is continuous. Values under 1 are bent slightly, e.g.
        // 1.0 → 0.9, and NaN becomes silence.
        return v <= -1.25f ? -0.984375f
                : v >= 1.25f ? 0.984375f : v != v ? 0f : v * 1.1f - v * 0.2f * v * v;
    }

    /**
     * Filters recordBuffer[0] and recordBuffer[1] in place for the first limit samples using the
     * current mode. recordBuffer needs at least two arrays of length limit or more. Coefficients
     * carry over between calls and are rebuilt only when a band update reports a change or dirty
     * is set.
     */
    public void process(float[][] recordBuffer, int limit, int freqDivFactorMask) {
        final Source[] bands = this.bands;
        final BandState[] bandStates = this.bandStates;
        boolean dirty = this.dirty;
        final float freqStrength;
        // While either enabled flag is on, every call forces a coefficient rebuild on its first
        // sample, because range·smoothed may have changed.
        if (!(enabledB || enabledA)) {
            freqStrength = 0;
        } else {
            freqStrength = range * smoothed;
            dirty = true;
        }
        final float maxValue = this.maxValue;
        final int mode = this.mode;
        final float[] leftArray = recordBuffer[0], rightArray = recordBuffer[1];
        switch (mode) {
            case 1: {
                // low-pass
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8;
                for (int i = 0; i < limit; i++) {
                    // Because of &&, updateBand runs only on masked sample indices when bands
                    // exist. On other samples only the dirty flag triggers a rebuild, and the
                    // rebuild clears it, so each block rebuilds at most once for that reason.
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        // At 44100 Hz and 1000 Hz, eps = 1000·0.957/44100 ≈ 0.0217, below 0.1, so
                        // cof = 1/(π·0.0217) ≈ 14.67.
                        float eps = freq * invRate;
                        if (eps > 0.45f) {
                            eps = 0.45f;
                        }
                        final float cof;
                        // Above 0.1 the table index is (0.5 − eps)·4096 + 0.5, so eps between 0.1
                        // and 0.45 reads entries 205..1638.
                        if (eps < 0.1f) {
                            cof = 1f / (eps * 3.1415927f);
                        } else {
                            cof = WINDOW_D[(int) ((0.5f - eps) * 4096f + 0.5f)];
                        }
                        final float cof2 = cof * cof;
                        // At zero resonance k = 1.414·cof; at full resonance k = 0.05·cof, so
                        // little damping remains. With cof ≈ 14.67 and res = 0, k ≈ 20.74.
                        final float k = (SQRT2 - (float) fastPow(res, 0.5) * SQRT2_MARGIN) * cof;
                        // These coefficients give unity gain at DC: the feed-forward sum 4·coa
                        // equals 1 + z1a + z2a. In the 1000 Hz example, coa = 1/(20.74 + 1 +
                        // 215.2) ≈ 0.00422.
                        coa = 1f / (k + 1f + cof2);
                        cob = coa * 2f;
                        coc = coa;
                        z1aL = (1f - cof2) * cob;
                        z2aL = (1f - k + cof2) * coa;
                        dirty = false;
                    }
                    final float inL = leftArray[i];
                    // Output = coa·in + cob·in₋₁ + coc·in₋₂ − z1a·out₋₁ − z2a·out₋₂. x1/x2 hold
                    // the past left inputs and x3/x4 the past left outputs.
                    final float outL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    // The two-back values must be shifted from the one-back values before those
                    // are overwritten; reversing the order would lose a sample of history.
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    // The right channel uses the same coefficients with its own history in x5..x8.
                    final float inR = rightArray[i];
                    final float outR = coa * inR + cob * x5L + x6L * coc - z1aL * x7L - x8L * z2aL;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                // The locals are written back so the next call continues the same filter without a
                // click.
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
            }
            break;
            case 2: {
                // high-pass
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8;
                for (int i = 0; i < limit; i++) {
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        // The lower bound keeps eps away from zero. From 0.05 up to 0.45 the table
                        // index eps·4096 + 0.5 covers entries 205..1843.
                        float eps = freq * invRate;
                        if (eps > 0.45f) {
                            eps = 0.45f;
                        } else
                        if (eps < 0.0001f) {
                            eps = 0.0001f;
                        }
                        final float cof;
                        if (eps < 0.05f) {
                            cof = eps * 3.1415927f;
                        } else {
                            cof = WINDOW_D[(int) (eps * 4096f + 0.5f)];
                        }
                        final float cof2 = cof * cof;
                        final float k = (SQRT2 - (float) fastPow(res, 0.5) * SQRT2_MARGIN) * cof;
                        // The feed-forward weights coc, −2·coc and coc sum to zero, so a constant
                        // input produces zero output.
                        coc = 1f / (k + 1f + cof2);
                        z1aL = coc * 2f * (cof2 - 1f);
                        z2aL = (1f - k + cof2) * coc;
                        dirty = false;
                        coa = coc;
                        cob = -2f * coc;
                    }
                    final float inL = leftArray[i];
                    final float outL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    final float inR = rightArray[i];
                    final float outR = coa * inR + cob * x5L + x6L * coc - z1aL * x7L - x8L * z2aL;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
            }
            break;
            case 3: {
                // band-pass, output boosted by the resonance
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8;
                for (int i = 0; i < limit; i++) {
                    final boolean update = (i & freqDivFactorMask) == 0;
                    // Uses the unclamped resonance, so gain 0.5 scales the output by 1.4 before
                    // soft clipping.
                    final float drive = gain * 0.8f + 1f;
                    if (update && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        float eps = freq * invRate;
                        if (eps > 0.42f) {
                            eps = 0.42f;
                        }
                        // q runs from π at zero resonance down to 0.1 at full resonance.
                        final float q = 3.1415927f - (float) fastPow(res, 0.5) * 3.0415928f;
                        final float omega = eps * 6.2831855f;
                        // eps is capped at 0.42, so omega is at most about 2.639 and idx at most
                        // about 3441.
                        int idx = (int) (omega * 1303.7972f + 0.5f);
                        final float cosW = WINDOW_C[idx];
                        // sinW is used as a divisor below; idx 0 is replaced by 1 for that lookup
                        // only, after cosW has been read.
                        if (idx == 0) {
                            idx = 1;
                        }
                        final float sinW = WINDOW_A[idx];
                        final float alpha = sinW * WINDOW_B[(int) (LN2_F * q * omega / (sinW * 2f) * 1303.7972f + 0.5f)];
                        final float norm = 1f / (alpha + 1f);
                        // Normalized by 1/(1 + alpha): the input weights are alpha·norm now and
                        // −alpha·norm two samples back, so the output cancels for a constant
                        // input.
                        z2aL = (1f - alpha) * norm;
                        coc = -alpha * norm;
                        z1aL = cosW * -2f * norm;
                        cob = norm * 0f;
                        dirty = false;
                        coa = alpha * norm;
                    }
                    final float inL = leftArray[i];
                    final float outL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(outL);
                    leftArray[i] = softClip(outL * drive);
                    final float inR = rightArray[i];
                    final float outR = coa * inR + cob * x5L + x6L * coc - z1aL * x7L - z2aL * x8L;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(outR);
                    rightArray[i] = softClip(drive * outR);
                }
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
            }
            break;
            case 4: {
                // notch
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8;
                for (int i = 0; i < limit; i++) {
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        float eps = freq * invRate;
                        if (eps > 0.42f) {
                            eps = 0.42f;
                        }
                        final float q = 3.1415927f - (float) fastPow(res, 0.5) * 3.0415928f;
                        final float omega = eps * 6.2831855f;
                        int idx = (int) (omega * 1303.7972f + 0.5f);
                        final float cosW = WINDOW_C[idx];
                        if (idx == 0) {
                            idx = 1;
                        }
                        final float sinW = WINDOW_A[idx];
                        final float alpha = sinW * WINDOW_B[(int) (LN2_F * q * omega / (sinW * 2f) * 1303.7972f + 0.5f)];
                        final float norm = 1f / (alpha + 1f);
                        // The numerator norm·(1 − 2cosW·z⁻¹ + z⁻²) vanishes at the angle whose
                        // cosine is cosW, which removes that frequency. It shares its one-back
                        // weight with the denominator.
                        cob = cosW * -2f * norm;
                        coa = norm * 1f;
                        coc = coa;
                        z2aL = (1f - alpha) * norm;
                        z1aL = cob;
                        dirty = false;
                    }
                    final float inL = leftArray[i];
                    final float outL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    final float inR = rightArray[i];
                    final float outR = coa * inR + cob * x5L + x6L * coc - z1aL * x7L - x8L * z2aL;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
            }
            break;
            case 5: {
                // two cascaded low-pass stages
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8,
                        p5L = p5, p6L = p6, p7L = p7, p8L = p8, p12L = p12, p13L = p13, p14L = p14, p15L = p15;
                for (int i = 0; i < limit; i++) {
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        // Each of the two identical stages gets 0.8 of the resonance, so the
                        // combined peak stays lower than stacking two full-resonance stages.
                        final float resScaled = res * 0.8f;
                        float eps = freq * invRate;
                        if (eps > 0.45f) {
                            eps = 0.45f;
                        }
                        final float cof;
                        if (eps < 0.1f) {
                            cof = 1f / (eps * 3.1415927f);
                        } else {
                            cof = WINDOW_D[(int) ((0.5f - eps) * 4096f + 0.5f)];
                        }
                        final float cof2 = cof * cof;
                        final float k = (SQRT2 - (float) fastPow(resScaled, 0.5) * SQRT2_MARGIN) * cof;
                        coc = 1f / (k + 1f + cof2);
                        cob = coc * 2f;
                        coa = coc;
                        z1aL = (1f - cof2) * cob;
                        z2aL = (1f - k + cof2) * coc;
                        dirty = false;
                    }
                    final float inL = leftArray[i];
                    // The second stage filters the first stage's output with the same
                    // coefficients. For the left channel its history is held in p5..p8, and for
                    // the right channel in p12..p15.
                    final float midL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    final float outL = coa * midL + cob * p5L + p6L * coc - z1aL * p7L - p8L * z2aL;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    // In this mode x3 keeps the first stage's output, which is also the second
                    // stage's newest input held in p5.
                    x3L = clampState(midL);
                    p6L = clampState(p5L);
                    p8L = clampState(p7L);
                    p5L = clampState(midL);
                    p7L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    final float inR = rightArray[i];
                    final float midR = coa * inR + cob * x5L + coc * x6L - z1aL * x7L - x8L * z2aL;
                    final float outR = coa * midR + cob * p12L + p13L * coc - z1aL * p14L - z2aL * p15L;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(midR);
                    p13L = clampState(p12L);
                    p15L = clampState(p14L);
                    p12L = clampState(midR);
                    p14L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
                this.p5 = p5L;
                this.p6 = p6L;
                this.p7 = p7L;
                this.p8 = p8L;
                this.p12 = p12L;
                this.p13 = p13L;
                this.p14 = p14L;
                this.p15 = p15L;
            }
            break;
            case 6: {
                // two cascaded high-pass stages
                final float invRate = this.invRate;
                float coa = coefX, cob = coefY, coc = coefZ, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8,
                        p5L = p5, p6L = p6, p7L = p7, p8L = p8, p12L = p12, p13L = p13, p14L = p14, p15L = p15;
                for (int i = 0; i < limit; i++) {
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        final float resScaled = res * 0.8f;
                        float eps = freq * invRate;
                        if (eps > 0.45f) {
                            eps = 0.45f;
                        } else
                        if (eps < 0.0001f) {
                            eps = 0.0001f;
                        }
                        final float cof;
                        if (eps < 0.05f) {
                            cof = eps * 3.1415927f;
                        } else {
                            cof = WINDOW_D[(int) (eps * 4096f + 0.5f)];
                        }
                        final float cof2 = cof * cof;
                        final float k = (SQRT2 - (float) fastPow(resScaled, 0.5) * SQRT2_MARGIN) * cof;
                        coc = 1f / (k + 1f + cof2);
                        coa = coc;
                        cob = -2f * coc;
                        z1aL = coc * 2f * (cof2 - 1f);
                        z2aL = (1f - k + cof2) * coc;
                        dirty = false;
                    }
                    final float inL = leftArray[i];
                    final float midL = coa * inL + cob * x1L + x2L * coc - z1aL * x3L - x4L * z2aL;
                    final float outL = coa * midL + cob * p5L + p6L * coc - z1aL * p7L - p8L * z2aL;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(midL);
                    p6L = clampState(p5L);
                    p8L = clampState(p7L);
                    p5L = clampState(midL);
                    p7L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    final float inR = rightArray[i];
                    final float midR = coa * inR + cob * x5L + coc * x6L - z1aL * x7L - x8L * z2aL;
                    final float outR = coa * midR + cob * p12L + p13L * coc - z1aL * p14L - z2aL * p15L;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(midR);
                    p13L = clampState(p12L);
                    p15L = clampState(p14L);
                    p12L = clampState(midR);
                    p14L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                this.coefX = coa;
                this.coefY = cob;
                this.coefZ = coc;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
                this.p5 = p5L;
                this.p6 = p6L;
                this.p7 = p7L;
                this.p8 = p8L;
                this.p12 = p12L;
                this.p13 = p13L;
                this.p14 = p14L;
                this.p15 = p15L;
            }
            break;
            case 7: {
                // four-pole ladder low-pass with feedback
                final float invHalfRate = this.invHalfRate;
                final int sampleRate = this.sampleRate;
                float feedback = s7b, pole = s7c, poleFb = scratchS,
                        s7aL = s7a, x1L = x1, x2L = x2, y7aL = y7a, y8L = y8,
                        p9L = p9, x5L = x5, x6L = x6, p10L = p10, p11L = p11;
                for (int i = 0; i < limit; i++) {
                    final boolean update = (i & freqDivFactorMask) == 0;
                    // drive uses the unclamped resonance, scaled like resScaled, and sets the
                    // output gain below.
                    final float drive = gain * (sampleRate < 22050 ? 0.84f : 0.89f);
                    if (update && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        // This mode allows the cutoff down to 20 Hz, while the other modes stop at
                        // 80 Hz.
                        if (freq < 20f) {
                            freq = 20f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        final float resScaled = res * (sampleRate < 22050 ? 0.84f : 0.89f);
                        // eps = 2·freq/sampleRate, capped at 0.63492066; at 44100 Hz that cap is
                        // reached at 14000 Hz.
                        float eps = freq * invHalfRate;
                        if (eps > 0.63492066f) {
                            eps = 0.63492066f;
                        }
                        final float inv = 1f - eps;
                        // With eps = 0.5 (11025 Hz at 44100 Hz), pole = 0.5 + 0.8·0.5·0.5 = 0.7
                        // and poleFb = 0.4.
                        pole = eps + eps * 0.8f * inv;
                        // With eps = 0.5, the bracket is 0.25·(0.5 + 1.4) + 1 = 1.475. Full
                        // resonance at 44100 Hz then gives a feedback of about 0.89·1.475 ≈ 1.313.
                        feedback = resScaled * (inv * 0.5f * (1f - inv + 5.6f * inv * inv) + 1f);
                        poleFb = pole + pole - 1f;
                        dirty = false;
                    }
                    // The last stage's previous output is fed back and subtracted from the input;
                    // this loop produces the resonance.
                    final float inL = leftArray[i] - feedback * y8L;
                    // Each of the four stages mixes its input with the previous stage input and
                    // subtracts its own previous output weighted by poleFb. s7a holds the previous
                    // feedback-corrected input.
                    final float s1L = (s7aL + inL) * pole - x1L * poleFb;
                    final float s2L = (x1L + s1L) * pole - x2L * poleFb;
                    final float s3L = (x2L + s2L) * pole - y7aL * poleFb;
                    final float s4L = (y7aL + s3L) * pole - y8L * poleFb;
                    // The cubic s − s³/6 saturates the fourth stage, and the saturated value is
                    // what goes back through the feedback path.
                    final float outL = s4L - s4L * s4L * s4L * 0.166667f;
                    s7aL = flushDenormal(inL);
                    x1L = flushDenormal(s1L);
                    x2L = flushDenormal(s2L);
                    y7aL = flushDenormal(s3L);
                    y8L = flushDenormal(outL);
                    // Output gain is 4·drive + 1, e.g. 1 + 4·0.89 = 4.56 at full resonance and a
                    // rate of 22050 Hz or more.
                    final float outGain = drive * 4f + 1f;
                    leftArray[i] = softClip(outL * outGain);
                    final float inR = rightArray[i] - feedback * p11L;
                    final float s1R = (p9L + inR) * pole - x5L * poleFb;
                    final float s2R = (s1R + x5L) * pole - x6L * poleFb;
                    final float s3R = (s2R + x6L) * pole - p10L * poleFb;
                    final float s4R = (s3R + p10L) * pole - p11L * poleFb;
                    final float outR = s4R - s4R * s4R * s4R * 0.166667f;
                    p9L = flushDenormal(inR);
                    x5L = flushDenormal(s1R);
                    x6L = flushDenormal(s2R);
                    p10L = flushDenormal(s3R);
                    p11L = flushDenormal(outR);
                    rightArray[i] = softClip(outR * outGain);
                }
                // feedback, pole and poleFb are kept in fields because they are rebuilt only on
                // updates; later calls reuse them until then.
                s7b = feedback;
                s7c = pole;
                scratchS = poleFb;
                s7a = s7aL;
                x1 = x1L;
                x2 = x2L;
                y7a = y7aL;
                y8 = y8L;
                p9 = p9L;
                x5 = x5L;
                x6 = x6L;
                p10 = p10L;
                p11 = p11L;
            }
            break;
            case 8: {
                // ladder filter, output is the input minus the low-passed signal
                final float invHalfRate = this.invHalfRate;
                final int sampleRate = this.sampleRate;
                float feedback = s7b, pole = s7c, poleFb = scratchS,
                        s7aL = s7a, x1L = x1, x2L = x2, y7aL = y7a, y8L = y8,
                        p9L = p9, x5L = x5, x6L = x6, p10L = p10, p11L = p11;
                for (int i = 0; i < limit; i++) {
                    final boolean update = (i & freqDivFactorMask) == 0;
                    // The resonance scale here is 0.92 at 22050 Hz and above, unlike mode 7's
                    // 0.89.
                    final float drive = gain * (sampleRate < 22050 ? 0.84f : 0.92f);
                    if (update && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        final float resScaled = res * (sampleRate < 22050 ? 0.84f : 0.92f);
                        float eps = freq * invHalfRate;
                        if (eps > 0.63492066f) {
                            eps = 0.63492066f;
                        }
                        final float inv = 1f - eps;
                        pole = eps + eps * 0.8f * inv;
                        poleFb = pole + pole - 1f;
                        feedback = resScaled * (inv * 0.5f * (1f - inv + 5.6f * inv * inv) + 1f);
                        dirty = false;
                    }
                    final float inL = leftArray[i] - feedback * y8L;
                    final float s1L = (s7aL + inL) * pole - x1L * poleFb;
                    final float s2L = (x1L + s1L) * pole - x2L * poleFb;
                    final float s3L = (x2L + s2L) * pole - y7aL * poleFb;
                    final float s4L = (y7aL + s3L) * pole - y8L * poleFb;
                    // The saturation grows with the resonance: 1/6 at zero, about 0.473 at drive
                    // 0.92.
                    final float cubic = 0.333333f * drive + 0.166667f;
                    final float outL = s4L - s4L * s4L * s4L * cubic;
                    s7aL = flushDenormal(inL);
                    x1L = flushDenormal(s1L);
                    x2L = flushDenormal(s2L);
                    y7aL = flushDenormal(s3L);
                    y8L = flushDenormal(outL);
                    final float outGain = drive * 2f + 1f;
                    // The result is the corrected input minus the ladder output, boosted by
                    // 2·drive + 1.
                    float mixL = softClip((inL - outL) * outGain);
                    if (mixL > 1f) {
                        mixL = 1f;
                    } else if (mixL < -1f) {
                        mixL = -1f;
                    }
                    leftArray[i] = mixL;
                    final float inR = rightArray[i] - feedback * p11L;
                    final float s1R = (p9L + inR) * pole - x5L * poleFb;
                    final float s2R = (s1R + x5L) * pole - x6L * poleFb;
                    final float s3R = (s2R + x6L) * pole - p10L * poleFb;
                    final float s4R = (s3R + p10L) * pole - p11L * poleFb;
                    final float outR = s4R - s4R * s4R * s4R * cubic;
                    p9L = flushDenormal(inR);
                    x5L = flushDenormal(s1R);
                    x6L = flushDenormal(s2R);
                    p10L = flushDenormal(s3R);
                    p11L = flushDenormal(outR);
                    float mixR = softClip((inR - outR) * outGain);
                    if (mixR > 1f) {
                        mixR = 1f;
                    } else if (mixR < -1f) {
                        mixR = -1f;
                    }
                    rightArray[i] = mixR;
                }
                s7b = feedback;
                s7c = pole;
                scratchS = poleFb;
                s7a = s7aL;
                x1 = x1L;
                x2 = x2L;
                y7a = y7aL;
                y8 = y8L;
                p9 = p9L;
                x5 = x5L;
                x6 = x6L;
                p10 = p10L;
                p11 = p11L;
            }
            break;
            case 9: {
                // resonator whose width runs from startValue to endValue with the resonance
                final float invRate = this.invRate;
                float coa = coefX, z1aL = z1a, z2aL = z2a,
                        x1L = x1, x2L = x2, x3L = x3, x4L = x4, x5L = x5, x6L = x6, x7L = x7, x8L = x8;
                for (int i = 0; i < limit; i++) {
                    if ((i & freqDivFactorMask) == 0 && bands != null && updateBand(i, bands, bandStates) || dirty) {
                        float freq = current + freqStrength;
                        if (freq < 80f) {
                            freq = 80f;
                        } else
                        if (freq > maxValue) {
                            freq = maxValue;
                        }
                        float res = gain;
                        if (res < 0f) {
                            res = 0f;
                        } else
                        if (res > 1f) {
                            res = 1f;
                        }
                        // The width runs linearly with the resonance: 0.5 at zero and 10 at full
                        // with the default bounds.
                        final float width = startValue + res * span;
                        // omega = 2π·freq·invRate, capped at 1.5, which makes idx at most 1956.
                        float omega = freq * invRate * 6.2831855f;
                        if (omega > 1.5f) {
                            omega = 1.5f;
                        }
                        final float idx = (int) (omega * 1303.7972f + 0.5f);
                        // Both table indices are masked with 0x1fff, so they stay within 0..8191.
                        // A wider width reads a smaller WINDOW_D index.
                        final float tanW = WINDOW_D[(int) (idx / (width * 2f) + 0.5f) & 0x1fff];
                        // For a table value t = 1, z2a = 0 and coa = 0.25, so the output below
                        // reduces to 0.5·(in − in₋₂) + cos·out₋₁.
                        z2aL = (1f - tanW) / (tanW + 1f) * 0.5f;
                        z1aL = (z2aL + 0.5f) * WINDOW_C[(int) (idx + 0.5f) & 0x1fff];
                        coa = (0.5f - z2aL) / 2f;
                        dirty = false;
                    }
                    final float inL = leftArray[i];
                    // Unlike the other modes, the one-back output is added here, and the whole sum
                    // is doubled.
                    final float outL = ((inL - x2L) * coa + z1aL * x3L - x4L * z2aL) * 2f;
                    x2L = clampState(x1L);
                    x4L = clampState(x3L);
                    x1L = clampState(inL);
                    x3L = clampState(outL);
                    leftArray[i] = softClip(outL);
                    final float inR = rightArray[i];
                    final float outR = ((inR - x6L) * coa + z1aL * x7L - x8L * z2aL) * 2f;
                    x6L = clampState(x5L);
                    x8L = clampState(x7L);
                    x5L = clampState(inR);
                    x7L = clampState(outR);
                    rightArray[i] = softClip(outR);
                }
                this.coefX = coa;
                this.z1a = z1aL;
                this.z2a = z2aL;
                this.x1 = x1L;
                this.x2 = x2L;
                this.x3 = x3L;
                this.x4 = x4L;
                this.x5 = x5L;
                this.x6 = x6L;
                this.x7 = x7L;
                this.x8 = x8L;
            }
            break;
            default:
                break;
        }
        this.dirty = dirty;
    }

    /**
     * Zeroes the input and output history of every mode and sets dirty so the next processed
     * sample rebuilds coefficients. The stored coefficients and ladder parameters are left as they
     * are until that rebuild.
     */
    public void reset() {
        dirty = true;
        x4 = 0f;
        x3 = 0f;
        y8 = 0f;
        y7a = 0f;
        x2 = 0f;
        x1 = 0f;
        s7a = 0f;
        p8 = 0f;
        p7 = 0f;
        p6 = 0f;
        p5 = 0f;
        x8 = 0f;
        x7 = 0f;
        p11 = 0f;
        p10 = 0f;
        x6 = 0f;
        x5 = 0f;
        p9 = 0f;
        p15 = 0f;
        p14 = 0f;
        p13 = 0f;
        p12 = 0f;
    }

    /**
     * Marks the coefficients for a rebuild; while either flag is on, process adds range·smoothed
     * to the cutoff.
     */
    public void setEnabledB(boolean activityB) {
        this.enabledB = activityB;
        dirty = true;
    }

    public void setEnabledA(boolean activityA) {
        this.enabledA = activityA;
        dirty = true;
    }

    /**
     * Only marks a rebuild; the filter history from the previous mode remains unless reset is
     * called.
     */
    public void setMode(int mode) {
        dirty = true;
        this.mode = mode;
    }

    /**
     * Repeating the current index does nothing. Otherwise current is set straight away to the same
     * value updateBand would compute for this base position. lastIndex is updated too, so the next
     * update does not look it up again.
     */
    public void setIndex(int index) {
        if (index == this.index) {
            return;
        }
        lastIndex = this.index = index;
        target = frequencyAt(index);
        current = target;
        dirty = true;
    }

    /**
     * Repeating the current percent does nothing. Otherwise 75 becomes 0.75 in both the base and
     * the effective resonance, though the next band update may overwrite gain.
     */
    public void setPercent(int percent) {
        if (percent == this.percent) {
            return;
        }
        this.percent = percent;
        this.gain = basePercent = (percent / 100f);
        dirty = true;
    }

    /**
     * Mode −1 matches neither branch in updateBand, so the band stops having any effect.
     */
    public void clearBandMode(int band) {
        bandStates[band].mode = -1;
    }

    /**
     * Uses a mode-9 width span from 0.5 to 10.
     */
    public Equalizer2(float offset, float maxValue) {
        this(offset, maxValue, 0.5f, 10);
    }

    /**
     * range and span are derived here from the arguments, and the cutoff starts at maxValue. index
     * and lastIndex keep their field-initializer values.
     */
    public Equalizer2(float offset, float maxValue, float startValue, float endValue) {
        this.offset = offset;
        this.maxValue = maxValue;
        range = maxValue - offset;
        target = maxValue;
        current = maxValue;

        this.startValue = startValue;
        this.endValue = endValue;
        span = endValue - startValue;
    }

    /**
     * Holds each band's routing mode, −1 by default, meaning the band is ignored.
     */
    static class BandState {
        public int mode = -1;
    }
}
