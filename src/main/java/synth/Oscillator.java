package synth;

import app.audio.util.MathTables;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;
import sampler.PitchUtil;

/**
 * Base class holding a voice's output level and modulation state.
 *
 * <p>Combines the attached modulation sources into the output level at each control step
 * and provides table-based approximations of exp, log and pow.</p>
 */
public class Oscillator {

    /**
     * Per-source settings. In computeGain, index 1 adds to the level amount, 2 applies a pitch
     * ratio and 3 applies whole semitone steps; any other index is ignored. In
     * SamplePlayer.computeVoiceGain, scaled selects the sources that are summed.
     */
    static class Modulation {
        public int index = -1;
        public boolean enabled = false;
        public boolean scaled = false;
    }

    /**
     * Smallest double greater than Math.PI.
     */
    public static final double ANGLE_LIMIT = Math.nextUp(Math.PI);
    /** 2^52 */
    private static final double EXP_SCALE = Double.longBitsToDouble(0x4330000000000000L);
    /** 2^-54, applied to results whose integer part is below -705 */
    private static final double EXP_UNDERFLOW = Double.longBitsToDouble(0x3C90000000000000L);
    /** Smallest normal double */
    private static final double MIN_NORMAL = Double.longBitsToDouble(0x0010000000000000L);
    private static final double LN2 = StrictMath.log(2.0);
    private static final double EXP_OVERFLOW = Double.longBitsToDouble(4649454530587146735L);
    private static final double EXP_MIN = Double.longBitsToDouble(-4573606559926636463L);
    private static final double[] POS_EXP_TABLE = MathTables.expTable;
    private static final double[] NEG_EXP_TABLE = MathTables.expNegTable;
    private static final double[] EXP_FRACTION_TABLE = MathTables.expCoarse;
    /**
     * 2^52 / ln 2.
     */
    private static final double INDEX_SCALE = EXP_SCALE / LN2;
    private static final double MAX_INDEX_BIAS = EXP_SCALE * 1023.0;
    private static final double LOG_TABLE_SIZE = Math.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2 - StrictMath.log(LN2)) * INDEX_SCALE);
    private static final double[] LOG_MANT_TABLE = MathTables.logTable;
    private static final double[] LOG_INV_TABLE = MathTables.reciprocalTable;
    private static final double[] LOG_EXP_TABLE = MathTables.pow2Table;
    private static final double SEMITONE_RATIO = PitchUtil.SEMITONE_RATIO;
    private static final float FULL_SCALE = PitchUtil.MIN_FREQUENCY;
    private final static float INV_FULL_SCALE = 1.0f / FULL_SCALE;
    private final static float INV_LN2 = (float) (1.0 / LN2);
    private final static double SEMITONE_FACTOR = StrictMath.pow(1.32, 0.08333333333333333);

    private static final float TWO_POW_11 = (float) Math.scalb(1.0f, 11);

    /** Upper bound of the semitone modulation, as a multiple of the base level */
    private static final float MAX_GAIN = (float) StrictMath.pow(SEMITONE_RATIO, 126.0);

    public final static float MAX_LEVEL = PitchUtil.LAST_OCTAVE_FIRST * 4.0f;
    public final static float MIN_LEVEL = PitchUtil.MIN_FREQUENCY / 4.0f;

    /** Amount accumulated from modulation sources of index 1, clamped to [0, 1] */
    protected float gainLinear;

    /** Square of gainLinear */
    protected float gainSquared;

    /** Sources providing modulation */
    protected Source[] sources;

    /** Source applied in semitones when filterEnabled is set */
    protected WaveformSelector gainSource;

    /** Settings for each modulation source */
    protected Modulation[] modulators;

    /** Forces the next render step to recompute its values */
    protected boolean dirty;

    /** Level before modulation */
    protected float baseLevel = 1.0F;

    /** Level after modulation */
    public float outputLevel = 1.0f;

    /** Base amount to which modulation sources of index 1 are added */
    protected float accumGain = 0;

    /** Square of the amount last set by setGain */
    protected float gainCurve = 0;

    /** If true, gainSource modulates the level */
    protected boolean filterEnabled = false;

    /** Base-2 logarithm of outputLevel relative to FULL_SCALE, kept when logEnabled is set */
    protected float scaledLevel = 0.0F;

    protected int stage = 0;

    /** Factor applied to the level, set by setPitch */
    float gainScale = 1.0f;

    public final int maxStage;

    private final boolean logEnabled;

    public Oscillator(boolean gainIndependent) {
        this(gainIndependent, 0);
    }

    /**
     * exp(v) = exp(whole) * exp(frac / 1024) * exp(r), with |r| below 1/1024, so four Taylor terms
     * are enough. For example, v = 2.5 gives n = 2560, whole = 2, frac = 512 and r = 0. Values
     * above EXP_OVERFLOW give infinity.
     */
    public static double fastExp(double value) {
        if (value >= 0.0) {
            if (value > EXP_OVERFLOW) {
                return Double.POSITIVE_INFINITY;
            }
            // split into an integer part, steps of 1/1024 and a small remainder r
            int n = (int)(1024.0 * value);
            int whole = n >> 10;
            int frac = n - (whole << 10);
            double r = value - whole - frac * (1.0/1024.0);
            // Polynomial approximation (Taylor series) for exp(r)
            double exp_r = 1.0 + r * (1.0 + r * (0.5 + r * (1.0/6.0 + r * (1.0/24.0))));
            // The fraction table is indexed from frac + 1024, so the negative frac values of the
            // branch below land in its lower half.
            return POS_EXP_TABLE[whole] * (EXP_FRACTION_TABLE[frac + 1024] * exp_r);
        }
        if (!(value >= EXP_MIN)) {
            // NaN stays NaN, anything below the range underflows to zero
            return !(value < EXP_MIN) ? Double.NaN : 0.0;
        }
        // same split as above, rounding toward zero for negative values
        int n = -(int)(-(1024.0 * value));
        int whole = -(-n >> 10);
        int frac = n - (whole << 10);
        double wholeD = whole;
        double r = value - wholeD - frac * (1.0 / 1024.0);
        // Polynomial approximation (Taylor series) for exp(r)
        double exp_r = 1.0 + r * (1.0 + r * (0.5 + r * (1.0/6.0 + r * (1.0/24.0))));
        double result = (NEG_EXP_TABLE[-whole] * (EXP_FRACTION_TABLE[frac + 1024] * exp_r));
        return wholeD < -705.0 ? result * EXP_UNDERFLOW : result;
    }

    /**
     * ln(x) = m * ln 2 + ln(mantissa), using table lookups plus a three-term series in t. Infinity
     * must be returned before the bit split, because its exponent bits are outside the tables.
     * Values of 1.14 and above use the table path too.
     */
    public static double fastLog(double x) {
        double offset = 0.0;
        if (x > 0.0) {
            if (x == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
            if (x > 0.95) {
                if (x < 1.14) {
                    // series in (x-1)/(x+1) for values near 1
                    double x_r = (x - 1) / (x + 1);
                    double x_r2 = x_r * x_r;
                    return x_r * (2 + x_r2 * (0.6666666666666666 + x_r2 * (0.4 + x_r2 * (0.2857142857142857 + x_r2 * (0.2222222222222222 + x_r2 * 0.18181818181818182)))));
                }
            } else if (x < MIN_NORMAL) { // subnormal: scale up by 2^52 first
                x *= EXP_SCALE;
                offset = -52 * LN2;
            }
            int xBits = (int)(Double.doubleToRawLongBits(x) >> 32); // High 32 bits
            // MAX_EXPONENT is 1023. For x = 8 the high word is 0x40200000, so the biased exponent
            // is 1026 and m = 3.
            int m = (xBits >> 20) - (Double.MAX_EXPONENT); // Unbiased exponent

            int index = (xBits << 12) >>> 20; // top 12 bits of the mantissa
            double t = x * LOG_EXP_TABLE[-m + 1074] * LOG_INV_TABLE[index] - 1;

            return offset + m * LN2 + (LOG_MANT_TABLE[index] + t * (1.0 - t * (0.5 - t * (0.3333333333333333))));
        } else if (x == 0) {
            return Double.NEGATIVE_INFINITY;
        } else {    // negative or NaN
            return Double.NaN;
        }
    }

    /**
     * b == 0 gives 1 even when a is NaN. A NaN a with any other b fails a <= 0 and reaches
     * fastExp(NaN). -0.0 takes the a <= 0 branch.
     */
    public static double fastPow(double a, double b) {
        if (b == 0.0) return 1.0;
        if (b == 1.0) return a;
        if (a <= 0.0) {
            double absB = b <= 0.0 ? -b : b;
            // 1 for even integers and anything of 2^53 or more, -1 for odd integers, 0 otherwise
            int sign = 1;
            // Every double of magnitude 2^53 or more is an even integer, as is an infinite b. Such
            // values keep sign = 1.
            if (!(absB >= EXP_SCALE * 2.0)) {
                // The int cast is exact only within int range. Larger values use the long path,
                // where NaN is also detected because it never equals its cast.
                if (absB <= Integer.MAX_VALUE) {
                    final int bInt = (int) b;
                    if (b != bInt) {
                        sign = 0;
                    } else if ((bInt & 0x1) != 0) {
                        sign = -1;
                    }
                } else {
                    final long bLong = (long) b;
                    if (b != bLong) {
                        if (b != b) {//b is only NaN when Nan
                            return Double.NaN;
                        }
                        sign = 0;
                    } else if ((bLong & 0x1) != 0L) {
                        sign = -1;
                    }
                }
            }

            if (a == 0.0) {//zero cases
                if (b < 0.0) {
                    // 1.0 / a keeps the sign of the zero, so (-0.0)^-3 is -infinity.
                    return sign < 0 ? 1.0 / a : Double.POSITIVE_INFINITY;
                }
                // Returning a keeps -0.0 for odd positive exponents.
                return sign >= 0 ? 0.0 : a;
            }
            if (a == Double.NEGATIVE_INFINITY) {
                if (sign < 0) {
                    return (b < 0.0) ? -0.0 : Double.NEGATIVE_INFINITY;
                }
                return !(b < 0.0) ? Double.POSITIVE_INFINITY : +0.0;
            }
            // Negative finite a: |a|^b with the parity sign. A non-integer b gives NaN.
            return sign != 0 ? sign * fastExp(fastLog(-a) * b) : Double.NaN;
        }
        return fastExp(fastLog(a) * b);
    }

    /**
     * Recomputes the level from baseLevel and the amount from accumGain at frame i, and returns
     * true if either changed. mods must be at least as long as sources. Sources with zero gain are
     * skipped.
     */
    protected final boolean computeGain(int i, Source[] sources, Modulation[] mods) {
        boolean moditr = false;
        float gain = baseLevel;
        float vol = accumGain;
        for (int k = 0, len = sources.length; k < len; k++) {
            final Source src = sources[k];
            final float gains = src.gain;
            if (gains == 0) {
                continue;
            }
            switch (mods[k].index) {
                case 1: {
                    // added to the level amount, kept within [0, 1]
                    float sv = src.looping ? 0.5f + src.buffer[i] * 0.5f : src.buffer[i];
                    vol += sv * gains;
                    if (vol > 1) vol = 1;
                    else if (vol < 0) vol = 0;
                }
                break;
                case 2:// PITCH RATIO
                    float pitchLog = gains * gains * gains * (src instanceof WaveformSelector && ((WaveformSelector)src).sustain
                            ? 0.5f + src.buffer[i] * 0.5f
                            : src.buffer[i]);
                    // Adds baseLevel * (2^(11 * pitchLog) - 1). For pitchLog = 1/11 this adds one
                    // baseLevel. Each source adds its share, and the clamp applies after each one.
                    gain += (float) fastPow(TWO_POW_11, pitchLog)
                            * this.baseLevel - this.baseLevel;
                    if (gain < MIN_LEVEL) {
                        gain = MIN_LEVEL;
                    } else if (gain > MAX_LEVEL) {
                        gain = MAX_LEVEL;
                    }
                    break;
                case 3: {
                    // whole semitone steps, capped at MAX_GAIN times the base level
                    float stepVal = src.buffer[i];
                    if (src.looping) {
                        stepVal = 0.5f + 0.5f * stepVal;
                    }
                    // Rounded to whole steps. A value of 0.5 at gain 1 gives 63 steps. The cap
                    // MAX_GAIN equals the full 126 steps.
                    final int step = (int) (stepVal * gains * 126 + 0.5f);

                    gain += (float) fastPow(SEMITONE_RATIO, step) * this.baseLevel - this.baseLevel;
                    if (gain > MAX_GAIN * this.baseLevel) {
                        gain = MAX_GAIN * this.baseLevel;
                    }
                    break;
                }
            }
        }
        if (filterEnabled) {
            final WaveformSelector seq = gainSource;
            float filterGain = seq.buffer[i];
            filterGain = seq.gain * filterGain;
            // Applied after the clamps, so this factor can take the level outside [MIN_LEVEL,
            // MAX_LEVEL].
            gain = gain * (float) fastPow(SEMITONE_RATIO, filterGain);
        }
        if (gain != outputLevel) {
            outputLevel = gain;

            if (logEnabled) {
                // log2(gain / FULL_SCALE). It is recomputed only when the level changes.
                scaledLevel = (float) fastLog(gain * INV_FULL_SCALE) * INV_LN2;
            }
            moditr = true;
        }

        if (vol != gainLinear) {
            gainLinear = vol;
            gainSquared = vol * vol;
            moditr = true;
        }

        return moditr;
    }

    int nextStage() {
        final int next = stage + 1;
        // Past stage 4 the stage becomes maxStage. For example, stage 4 advances to maxStage.
        return (next > 4 ? maxStage : next);
    }

    /**
     * Attaches the modulation sources and resets the level state.
     *
     * @param ampCorrection not used
     * @param params        modulation sources
     * @param lfoSources    settings for each source
     * @param filterSource  source used when filterEnabled is set
     */
    public void reset(
            AudioEncoder ampCorrection,
            Source[] params, Modulation[] lfoSources, WaveformSelector filterSource) {
        sources = params;
        modulators = lfoSources;
        gainSource = filterSource;

        baseLevel = 330.0F;
        outputLevel = 330.0F;
        accumGain = 0;
        gainLinear = 0;
        gainSquared = 0;
    }

    public void setPitch(float pitch, float pitchRate) {
        // SEMITONE_FACTOR is 1.32^(1/12), so a pitch of 12 gives 1.32. The factor only takes
        // effect on the next setLevel call.
        gainScale = (float) fastPow(SEMITONE_FACTOR, pitch);
    }

    protected void setStage(int s) {
        stage = s;
    }

    /**
     * scaledLevel is taken from level after gainScale is applied, and it is left unchanged when
     * that equals the current outputLevel. The dirty flag makes the next render recompute.
     */
    public void setLevel(float level) {
        float vol = this.outputLevel;
        level *= this.gainScale;
        if (vol != level) {
            if (logEnabled) {
                this.scaledLevel = (float) fastLog(level * INV_FULL_SCALE) * INV_LN2;
            }
            vol = level;
        }
        this.baseLevel = vol;
        this.outputLevel = vol;
        dirty = true;
    }

    public void setGain(float gain) {
        // Both the base and the current amount are set, so computeGain starts from this value.
        this.gainLinear = this.accumGain = gain;
        this.gainCurve = this.gainSquared = (gain * gain);
        dirty = true;
    }

    public void setFilterEnabled(boolean value) {
        filterEnabled = value;
    }

    /**
     * logEnabled is fixed here. stages becomes maxStage, the stage that follows stage 4.
     */
    public Oscillator(boolean gainIndependent, int stages) {
        this.maxStage = stages;
        this.logEnabled = gainIndependent;
    }
}
