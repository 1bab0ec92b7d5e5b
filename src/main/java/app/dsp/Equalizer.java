/*
 * Filters a stereo pair of float blocks in place with one of eight shapes chosen by mode: 12 dB
 * biquad low-pass, high-pass, band-pass and notch, 24 dB cascaded low-pass and high-pass, and
 * four-stage ladder low-pass and high-pass. Setters for mode, cutoff slider, resonance slider and
 * cutoff scaling change fields and raise dirty. initialize binds the modulation sources, one
 * FilterBand each, and the sample rate, and it must run before process. Inside process,
 * coefficients are rebuilt on the first sample after dirty, on every sample when per-sample x or y
 * modulation is passed, and on control ticks where updateCoefficients reports that source or
 * envelope modulation moved pitch, resonance or the cutoff multiplier. Filter memory lives in
 * float fields between calls and is shared between modes, and static fastExp, fastLog and fastPow
 * supply the table-driven approximations used for the resonance square root and exponential cutoff
 * modulation.
 */
package app.dsp;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import audio.filter.Envelope;
import audio.filter.Source;
import sampler.AudioEncoder;
import sampler.PitchUtil;

/**
 * One instance keeps the filter memory of one stereo stream in its fields, and process reads and
 * rewrites that memory on every call, so separate streams need separate instances.
 */
public class Equalizer {

    /**
     * Smallest double strictly greater than Math.PI, obtained with Math.nextUp.
     */
    public static final double piNext = Math.nextUp(Math.PI);

    // IEEE 754 double precision constants for bit manipulation
    // 2^52
    private static final double mantissaScale = Double.longBitsToDouble(4841369599423283200L);
    // 2^-54, rescales results that would otherwise become subnormal
    private static final double underflowScale = Double.longBitsToDouble(4363988038922010624L);
    // smallest normal double
    private static final double subnormalLimit = Double.longBitsToDouble(4503599627370496L);
    /**
     * Taken from StrictMath so the value is identical on every platform; fastLog multiplies the
     * binary exponent by it to turn a base-2 exponent into a natural log.
     */
    private static final double ln2 = StrictMath.log(2.0);
    // above this fastExp returns infinity
    private static final double expOverflow = Double.longBitsToDouble(4649454530587146735L);
    // below this fastExp returns 0
    private static final double expUnderflow = Double.longBitsToDouble(-4573606559926636463L);

    // Tables used in fastExp and fastLog functions
    private static final double[] expTableHigh = MathTables.expTable;
    /**
     * For negative inputs fastExp indexes this table with -high, the negated integer part, which
     * is zero or positive because high is rounded toward zero there.
     */
    private static final double[] expTableLow = MathTables.expNegTable;
    /**
     * Indexed with low + 1024: that is 1024 to 2047 for non-negative input and 1 to 1024 for
     * negative input, so one table serves both signs.
     */
    private static final double[] expFraction = MathTables.expCoarse;
    private static final double logScale = mantissaScale / ln2;
    private static final double logOffset = mantissaScale * 1023.0;
    private static final double tableSteps = Math.ceil(
        (StrictMath.log(0.7357588823428847 + ln2) - ln2 - StrictMath.log(ln2)) * logScale
    );
    /**
     * fastLog reads logTableA and logTableB at the top 12 mantissa bits, so they need 4096
     * entries, and logTableC at 1074 minus the unbiased exponent, which runs from 51 for the
     * largest finite input to 2096 for the smallest normal one.
     */
    private static final double[] logTableA = MathTables.logTable;
    private static final double[] logTableB = MathTables.reciprocalTable;
    private static final double[] logTableC = MathTables.pow2Table;

    /**
     * Samples whose block index has all these bits clear are control ticks, the only samples where
     * updateCoefficients is consulted; with a mask of 2^k - 1 the ticks fall every 2^k samples,
     * starting at index 0 of each block.
     */
    private static final int blockMask = Source.MASK;

    /**
     * The biquad, band-pass and notch branches of process read these tables with computed indices:
     * cosineTable, windowTable and the shapeTable argument share the scale 1303.7972 per unit of
     * t, and sincTable is read at 4096 times either omega or 0.5 minus omega.
     */
    public static final float[] windowTable = MathTables.sinTable;
    public static final float[] shapeTable = MathTables.sinhTable;
    public static final float[] cosineTable = MathTables.cosTable;
    public static final float[] sincTable = MathTables.tanTable;
    /**
     * Indexed at ten times a 0-to-100 slider position, so entries 0 to 1000 are reached; an entry
     * v becomes the cutoff v * 13999 + 1 Hz, so 0 gives 1 Hz and 1 gives 14000 Hz.
     */
    static final float[] gainTable = FastMath.LIGHTNESS_GAIN_TABLE_NORMALIZED;

    private static final float pow2Eleven = (float) StrictMath.pow(2.0, 11.0);  // 2^11 = 2048
    /**
     * The biquad modes damp with sqrt2 - sqrt(resonance) * sqrt2Offset: resonance 0 gives sqrt2,
     * about 1.414, and since sqrt2Offset is sqrt2 - 0.05, resonance 1 leaves 0.05.
     */
    static final float sqrt2 = (float) StrictMath.sqrt(2.0);
    static final float sqrt2Offset = sqrt2 - 0.05f;
    /**
     * Float copy of ln 2 used in the bandwidth term of the band-pass and notch coefficients.
     */
    static final float ln2Float = (float) StrictMath.log(2.0);

    // Filter state variables
    float historyA;
    /**
     * historyA to historyD hold the second-stage left memory of the 24 dB modes 5 and 6; inside
     * process they are hidden by local arrays named historyA and historyB, so that code reaches
     * the fields through this.
     */
    float historyB;
    float historyC;
    float historyD;
    /**
     * Right-channel ladder input memory in modes 7 and 8.
     */
    float historyE;
    /**
     * stateF, stateG, stateJ and stateK are the right-channel input and output history of the
     * biquad modes 1 to 6, while modes 7 and 8 use stateF to stateI as the four right ladder
     * stages; setMode does not clear them, so after a mode change the new filter starts from
     * whatever the previous mode left.
     */
    float stateF;
    float stateG;
    float stateH;
    float stateI;
    float stateJ;
    float stateK;
    /**
     * stateL to stateO hold the second-stage right memory of modes 5 and 6.
     */
    float stateL;
    float stateM;
    float stateN;
    float stateO;
    /**
     * stateP, stateQ and stateR keep the ladder feedback gain, per-stage gain and per-stage
     * feedback of modes 7 and 8, so a block that rebuilds nothing still runs with the last values.
     */
    float stateP;
    float stateQ;
    float stateR;

    /**
     * Modulation sources, parallel to bandStates, set only when initialize receives a non-null
     * array. Passing x or y to process makes computeFrequency or computeGain read its length at
     * the first sample, so those arguments need it set.
     */
    protected Source[] bandFilters;
    /**
     * One FilterBand per source: its mode selects what updateCoefficients applies the source to,
     * and its enabled flag is checked only by computeFrequency and computeGain.
     */
    protected FilterBand[] bandStates;
    /**
     * Raised by reset and each setter and copied into writeHistory at the start of process,
     * forcing a coefficient rebuild on the first sample; process stores it back as false after a
     * rebuild unless x or y was given, and an unknown mode or an empty block leaves it unchanged.
     */
    protected boolean dirty;
    /**
     * Read into a Source variable in updateCoefficients; its buffer sample at the tick, times 100,
     * times its gain is added to the 0-to-100 pitch position before the clamp.
     */
    public Envelope preFilter;
    /**
     * Output rate from the encoder; the ladder modes pick their resonance and boost factors by
     * whether it is below 22050.
     */
    int sampleRate;
    /**
     * timeCoeff is 0.957 / rate for the biquad modes and releaseCoeff is 2 / rate for the ladder
     * modes; at 44100 Hz a 14000 Hz cutoff gives omega of about 0.304 and about 0.635
     * respectively, the latter right at the ladder cap 0.63492066.
     */
    float timeCoeff;
    float releaseCoeff;

    // Biquad filter coefficients
    float b0Coef;
    /**
     * Coefficients shared by the biquad modes 1 to 6; the 24 dB modes run both cascaded stages
     * with the same set. They persist between calls and are rebuilt only inside process.
     */
    float b1Coef;
    float b2Coef;
    float a1Coef;
    float a2Coef;

    // Feedback delay buffers
    float x1;
    /**
     * The biquad modes keep left input history in x2 and y1 and left output history in y4 and y5;
     * the ladder modes use x1 as the left input memory and x2, y1, y2, y3 as the four left stages.
     */
    float x2;
    float y1;
    float y2;
    float y3;
    float y4;
    float y5;

    // EQ parameters
    private float targetFreq = 14000.0f;
    /**
     * currentFreq is the slider cutoff in Hz, 1 to 14000, used whenever process gets no x array;
     * targetFreq is written alongside it by setFrequencyIndex.
     */
    private float currentFreq = 14000.0f;
    /**
     * targetGain is the resonance base to which updateCoefficients adds mode-2 modulation;
     * currentGain is the value it produced, 0 to 1 from the slider, used when process gets no y
     * array and for the output boost of modes 3, 7 and 8.
     */
    private float targetGain = 0.0f;
    private float currentGain = 0.0f;
    /**
     * Selects the branch of process, 1 to 8; any other value leaves the blocks untouched.
     */
    private int mode = 1;
    /**
     * Caches from the last control tick, so the samples in between reuse the summed source
     * modulation instead of walking the sources again; cachedCutoffFactor holds the cube,
     * cachedResonanceAmount the plain sum.
     */
    float cachedCutoffFactor = 0.0f;
    float cachedResonanceAmount = 0.0f;

    /**
     * sliderPos is the cutoff slider, 0 to 100; lastPos is the pitch position that last produced
     * currentFreq, compared in updateCoefficients so the table is read only when the position
     * moves.
     */
    private int sliderPos;
    private float lastPos;
    /**
     * invScale converts setVolume's argument into a cutoff multiplier; volumeScale is that
     * multiplier before source modulation and gainBase the one applied to the cutoff, rebuilt from
     * volumeScale at every control tick; sliderGainPos is the resonance slider, 0 to 100.
     */
    private float invScale;
    private float gainBase;
    private float volumeScale;
    private int sliderGainPos;

    public Equalizer() {
        // The argument simplifies to 100 and the converted value is truncated; lastPos starts
        // equal to sliderPos, so an updateCoefficients call without modulation leaves currentFreq
        // at its 14000 Hz initializer.
        this.lastPos = this.sliderPos = (int) FastMath.lightnessToLuminance(
            14000.0f * 100.0f / 14000.0f
        );
        // setVolume multiplies by this, so passing this reference frequency to setVolume gives a
        // cutoff multiplier of 1; initialize replaces it with the frequency it is given.
        this.invScale = 1.0f / PitchUtil.octaveNoteToFrequency(5, 0);
        this.gainBase = 1.0f;
        this.volumeScale = 1.0f;
        this.sliderGainPos = (int) (targetGain * 100.0f);
    }

    /**
     * Returns currentFreq raised by the magnitude of values[idx] times a modulation depth, capped
     * at 14000 Hz. On a control tick the depth starts at initialValue, adds sample times gain for
     * each enabled source, with looping sources mapped from -1..1 to 0..1, and is then cubed;
     * between ticks the cached cube is reused. Example: currentFreq 1000, depth 0.5 so factor
     * 0.125, and values[idx] -0.8 give 1000 + 0.1 * 13999, about 2400 Hz.
     */
    private float computeFrequency(boolean requiresUpdate, int idx, Source[] sources,
            FilterBand[] bands, float[] values, float initialValue) {
        float result = currentFreq;
        float factor;

        if (requiresUpdate) {
            int len = sources.length;

            for (int i = 0; i < len; i++) {
                if (bands[i].enabled) {
                    Source source = sources[i];
                    float sample;

                    if (source.looping) {
                        sample = source.buffer[idx] * 0.5f + 0.5f;
                    } else {
                        sample = source.buffer[idx];
                    }

                    initialValue += sample * source.gain;

                    // The cap applies after each addition, so a later negative sample can pull the
                    // sum back below 1; there is no lower bound.
                    if (initialValue > 1.0f) {
                        initialValue = 1.0f;
                    }
                }
            }

            // Cubing flattens small depths: 0.5 becomes 0.125 while 0.9 becomes 0.729.
            factor = initialValue * initialValue * initialValue;
            cachedCutoffFactor = factor; // Cache the result for reuse
        } else {
            factor = cachedCutoffFactor; // Reuse the cached value between control ticks
        }

        float value = values[idx] * factor;

        // Only the magnitude counts, so negative modulation also raises the cutoff from
        // currentFreq and never lowers it.
        if (value < 0.0f) {
            value = -value;
        }

        result += value * 13999.0f;

        if (result > 14000.0f) {
            result = 14000.0f;
        }

        return result;
    }

    /**
     * Returns the resonance, 0 to 1, for one sample when process has per-sample y modulation. The
     * summed source amount, built like the depth in computeFrequency but not cubed, lowers
     * currentGain by the factor 1 - scale * amount and weights the square of values[idx]. Example:
     * currentGain 0.6, scale 0.5 and amount 0.4 give 0.48; values[idx] 0.5 adds 0.1 for 0.58,
     * while -0.5 gives 0.38.
     */
    private float computeGain(boolean requiresUpdate, int idx, Source[] sources,
            FilterBand[] bands, float[] values, float initialValue, float scale) {
        float result = 1.0f;

        if (requiresUpdate) {
            int len = sources.length;
            for (int i = 0; i < len; i++) {
                if (bands[i].enabled) {
                    Source source = sources[i];
                    float sample;

                    if (source.looping) {
                        sample = source.buffer[idx] * 0.5f + 0.5f;
                    } else {
                        sample = source.buffer[idx];
                    }

                    initialValue += sample * source.gain;

                    if (initialValue > 1.0f) {
                        initialValue = 1.0f;
                    }
                }
            }

            cachedResonanceAmount = initialValue;
        } else {
            initialValue = cachedResonanceAmount; // Reuse the cached value between control ticks
        }

        // scale is 0.5 from the biquad modes and 0.25 from the ladder modes, so the amount lowers
        // the base resonance less in the ladder.
        float time = currentGain * (1.0f - scale * initialValue);
        float value = values[idx];
        float squared = value * value * initialValue;

        // Squaring drops the sign, so the branch restores it: positive values push toward the cap
        // of 1, zero and negative ones toward the floor of 0.
        if (value > 0.0f) {
            time += squared;
            result = time > 1.0f ? 1.0f : time;
        } else {
            result = time - squared;
            if (result < 0.0f) {
                result = 0.0f;
            }
        }

        return result;
    }

    /**
     * Approximates e^d by splitting d into an integer part high, a multiple low / 1024 and a
     * remainder rest under 1/1024 in magnitude; two table entries supply the factors for the first
     * two parts, and the fourth-order Taylor series 1 + r + r^2/2 + r^3/6 + r^4/24 handles the
     * remainder. Example: d = 2.3 gives scaled 2355, high 2, low 307 and rest about 0.0002.
     */
    public static double fastExp(double d) {
        if (d >= 0.0) {
            if (d > expOverflow) {
                return Double.POSITIVE_INFINITY;
            }

            // Truncating a non-negative value rounds down, so low lands in 0 to 1023 and rest is
            // non-negative.
            int scaled = (int) (1024.0 * d);
            int high = scaled >> 10;
            int low = scaled - (high << 10);
            double rest = d - high - low * 0.0009765625;

            // Polynomial
            return expTableHigh[high] * (expFraction[low + 1024]
                    * (rest * (((0.041666666666666664 * rest + 0.16666666666666666) * rest + 0.5) * rest + 1.0) + 1.0));
        }

        // Written as a negated comparison so that NaN, for which every comparison is false, also
        // enters this branch.
        if (!(d >= expUnderflow)) {
            // NaN stays NaN, anything below the limit underflows to 0
            return d < expUnderflow ? 0.0 : Double.NaN;
        }

        // For negative d this rounds 1024 * d up, toward zero, and high likewise; low then lies in
        // -1023 to 0 and rest in (-1/1024, 0]. Example: d = -1.5 gives scaled -1536, high -1, low
        // -512 and rest 0.
        int scaled = -(int) -(1024.0 * d);
        int high = -(-scaled >> 10);
        int low = scaled - (high << 10);
        double whole = high;
        double rest = d - whole - low * 0.0009765625;
        double result = expTableLow[-high] * (expFraction[low + 1024]
                * (rest * (((0.041666666666666664 * rest + 0.16666666666666666) * rest + 0.5) * rest + 1.0) + 1.0));

        return whole < -705.0 ? result * underflowScale : result;
    }

    /**
     * Approximates the natural log: positive infinity maps to itself, inputs in (0.95, 1.14) use a
     * series, subnormals are first scaled by 2^52, and every other positive input combines its
     * binary exponent with table lookups on the top mantissa bits; zero gives negative infinity,
     * and negative or NaN input gives NaN.
     */
    public static double fastLog(double num) {
        double offset = 0.0;

        if (num > 0.0) {
            if (num == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }

            if (num > 0.95) {
                if (num < 1.14) {
                    // Series expansion close to 1
                    double z = (num - 1.0) / (num + 1.0);
                    double zSquared = z * z;
                    return z * (zSquared * ((((0.18181818181818182 * zSquared + 0.2222222222222222) * zSquared
                            + 0.2857142857142857) * zSquared + 0.4) * zSquared + 0.6666666666666666) + 2.0);
                }
            } else if (num < subnormalLimit) {
                // Scaling by 2^52 makes a subnormal normal so its exponent bits can be read, and
                // the offset of -52 ln 2 takes the factor back out. Example: 2^-1060 becomes
                // 2^-1008.
                num *= mantissaScale;
                offset = -52.0 * ln2;
            }

            // The upper word of the bit pattern holds the sign, the 11 exponent bits and the top
            // 20 mantissa bits; the sign is 0 here, so shifting right by 20 and subtracting the
            // bias 1023 gives the unbiased exponent, and the shift pair keeps the top 12 mantissa
            // bits as an index from 0 to 4095.
            int highBits = (int) (Double.doubleToRawLongBits(num) >> 32);
            int exponent = (highBits >> 20) - 1023;
            int mantissa = highBits << 12 >>> 20;

            // The table product is treated as 1 + y, and ln(1 + y) is expanded as y - y^2/2 +
            // y^3/3 before the table log for the mantissa prefix and exponent * ln 2 are added.
            double y = num * logTableC[-exponent + 1074] * logTableB[mantissa] - 1.0;
            return offset + exponent * ln2 + (logTableA[mantissa] + y * (1.0 - (0.5 - 0.3333333333333333 * y) * y));
        }

        // NaN fails both num > 0.0 and this test, so it falls through with the negative inputs to
        // NaN.
        if (num == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }

        return Double.NaN;
    }

    /**
     * Approximates x^n as exp(n * ln x) through fastExp and fastLog, after handling the exponents
     * 0 and 1 exactly and treating non-positive x by the parity of n. In this class it is called
     * for the square root of resonance and for 2048 raised to a modulation exponent.
     */
    public static double fastPow(double x, double n) {
        // Returns 1 even when x is NaN or infinite.
        if (n == 0.0) {
            return 1.0;
        }

        if (n == 1.0) {
            return x;
        }

        if (x <= 0.0) {
            double absN = n <= 0.0 ? -n : n;
            // 1 for even (or very large) exponents, -1 for odd integers, 0 for non-integers
            int sign = 1;

            // Every double of magnitude 2^53 or more is an even integer, so those values and
            // infinities keep sign 1 without a cast; up to Integer.MAX_VALUE an int cast tests the
            // fraction and the low bit, and beyond it a long cast does.
            if (!(absN >= mantissaScale * 2.0)) {
                if (absN <= 2.147483647E09) {
                    int i = (int) n;
                    if (n != i) {
                        sign = 0;
                    } else if ((i & 1) != 0) {
                        sign = -1;
                    }
                } else {
                    long i = (long) n;
                    if (n != i) {
                        // Only NaN differs from itself, and NaN reaches only this branch because
                        // it fails both magnitude tests, so NaN exponents return NaN.
                        if (n != n) {
                            return Double.NaN;
                        }
                        sign = 0;
                    } else if ((i & 1L) != 0L) {
                        sign = -1;
                    }
                }
            }

            // x is +0.0 or -0.0 here. For negative n an odd exponent returns 1 / x, an infinity
            // carrying the sign of x, and others give positive infinity; for positive n an odd
            // exponent returns x itself, keeping -0.0, and others give 0.0. Example: fastPow(-0.0,
            // 3) is -0.0 and fastPow(-0.0, -3) is negative infinity.
            if (x == 0.0) {
                if (n < 0.0) {
                    return sign < 0 ? 1.0 / x : Double.POSITIVE_INFINITY;
                }
                return sign >= 0 ? 0.0 : x;
            }

            // Negative infinity to an odd power keeps its sign, giving -0.0 or negative infinity;
            // even and non-integer powers give 0.0 or positive infinity.
            if (x == Double.NEGATIVE_INFINITY) {
                if (sign < 0) {
                    return n < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY;
                }
                return n < 0.0 ? 0.0 : Double.POSITIVE_INFINITY;
            }

            // A finite negative base is raised through its magnitude and the parity sign restored;
            // non-integer exponents have no real result and give NaN. Example: x = -2, n = 3 gives
            // -1 times about 8.
            return sign != 0 ? sign * fastExp(fastLog(-x) * n) : Double.NaN;
        }

        // Reached for positive x, positive infinity and NaN: NaN passes through fastLog and
        // fastExp unchanged, and infinity gives infinity or 0 by the sign of n.
        return fastExp(fastLog(x) * n);
    }

    /**
     * A frequency of 0 makes invScale positive infinity, as float division gives.
     */
    private void setInvScale(float frequency) {
        this.invScale = 1.0f / frequency;
    }

    /**
     * updateCoefficients acts on modes 1 (pitch), 2 (resonance) and 3 (cutoff multiplier) and
     * ignores other values. bandStates exists only after initialize got a non-null filter array,
     * and band must index it.
     */
    public void setBandMode(int band, int mode) {
        this.bandStates[band].mode = mode;
    }

    /**
     * The flag matters only to computeFrequency and computeGain; updateCoefficients uses every
     * source with a nonzero gain, enabled or not.
     */
    public void enableBand(int band) {
        this.bandStates[band].enabled = true;
    }

    /**
     * Runs on each control tick and recomputes the modulated slider pitch, resonance and cutoff
     * multiplier from the slider values, the band sources at sample index and preFilter. It writes
     * currentFreq, currentGain and gainBase when they differ from the stored values and returns
     * true if any did, which tells process to rebuild coefficients at this tick. Because each tick
     * starts over from sliderPos, targetGain and volumeScale, modulation never accumulates across
     * ticks.
     */
    protected boolean updateCoefficients(int index, Source[] sources, FilterBand[] bands) {
        float pitch = sliderPos;
        float gain = targetGain;
        float scaledRate = volumeScale;

        if (sources != null) {
            int length = sources.length;
            float modulatedPitch = pitch;

            for (int i = 0; i < length; i++) {
                Source source = sources[i];
                float originalGain = source.gain;

                // Sources with zero gain are skipped before their mode is read, so they never
                // change the result.
                if (originalGain != 0.0F) {
                    int mode = bands[i].mode;
                    if (mode != 1) {
                        if (mode != 2) {
                            if (mode == 3) {
                                float sample = source.buffer[index];
                                // The cubed gain makes small settings weak; the product is an
                                // exponent for 2048, so gain 0.5 with sample 1 multiplies by
                                // 2048^0.125, about 2.59, and sample -1 divides by the same
                                // amount. Several mode-3 sources multiply together.
                                float exponent = originalGain * originalGain * originalGain * sample;
                                scaledRate *= (float) fastPow(pow2Eleven, exponent);
                            }
                        } else {
                            float sample = source.buffer[index];
                            if (source.looping) {
                                sample = sample * 0.5F + 0.5F;
                            }

                            // Capped at 1 only; a negative total passes through here and is
                            // clamped to 0 in process.
                            gain += sample * originalGain;
                            if (gain > 1.0F) {
                                gain = 1.0F;
                            }
                        }
                    } else {
                        float sample = source.buffer[index];
                        if (source.looping) {
                            sample = sample * 0.5F + 0.5F;
                        }

                        // The step uses the unmodulated slider pitch, so each source moves the
                        // position by its share of the room above the slider. Example: slider 40,
                        // sample 0.5 and gain 1 add 30 for 70; a second identical source would add
                        // another 30 and be clamped to 100.
                        modulatedPitch += (100.0F - pitch) * sample * originalGain;

                        if (modulatedPitch > 100.0F) {
                            modulatedPitch = 100.0F;
                        } else if (modulatedPitch < 0.0F) {
                            modulatedPitch = 0.0F;
                        }
                    }
                }
            }

            pitch = modulatedPitch;
        }

        Source preFilter = this.preFilter;
        if (preFilter != null) {
            float sample = preFilter.buffer[index];
            float preGain = preFilter.gain;
            // A full-scale sample with gain 1 moves the position across the whole 0-to-100 range;
            // the clamp keeps the gainTable index below within 0 to 1000.
            pitch += sample * 100.0F * preGain;
            if (pitch > 100.0F) {
                pitch = 100.0F;
            } else if (pitch < 0.0F) {
                pitch = 0.0F;
            }
        }

        boolean result = false;

        if (pitch != this.lastPos) {
            // Truncating ten times the position gives steps of 0.1: position 55.37 reads entry
            // 553.
            int idx = (int) (10.0F * pitch);
            float factor = gainTable[idx];
            this.currentFreq = factor * 13999.0F + 1.0F;
            this.lastPos = pitch;
            result = true;
        }

        // Float comparisons are exact, so any change in the source samples counts as a change,
        // however small.
        if (gain != this.currentGain) {
            this.currentGain = gain;
            result = true;
        }

        if (scaledRate != this.gainBase) {
            this.gainBase = scaledRate;
            result = true;
        }

        return result;
    }

    /**
     * The cast truncates toward zero, so 439.9 gives 439Hz.
     */
    public String formatFrequency(float frequency) {
        return String.valueOf((int) frequency) + "Hz";
    }

    /**
     * band is read as a 0-to-100 slider position, not as a FilterBand index: band 50 reads
     * gainTable entry 500.
     */
    public String getFrequencyLabel(int band) {
        float freq = this.bandFrequency(band);
        return String.valueOf((int) freq) + "Hz";
    }

    /**
     * Modes 3 and 4 display the slider inverted, so 30 shows as 70; the mode read is the one set
     * at the time of the call.
     */
    public String getValueLabel(int slider) {
        int mode = this.mode;

        if (mode == 3 || mode == 4) {
            slider = 100 - slider;
        }

        return String.valueOf(slider);
    }

    /**
     * Must run before process: it builds one fresh FilterBand per source, each with mode -1 and
     * disabled, sets invScale from targetPitchFreq, takes the output rate and derives the two
     * frequency-to-omega factors, then calls reset so history starts at zero and the first block
     * rebuilds coefficients. A null filters array keeps any earlier sources and bands.
     */
    public void initialize(AudioEncoder encoder, Source[] filters, float targetPitchFreq) {
        if (filters != null) {
            this.bandFilters = filters;
            int length = filters.length;
            FilterBand[] bands = new FilterBand[length];

            for (int i = 0; i < length; i++) {
                bands[i] = new FilterBand();
            }

            this.bandStates = bands;
        }

        this.setInvScale(targetPitchFreq);
        // The int rate is stored in sampleRate and widened to float for the divisions.
        float rate = this.sampleRate = encoder.getOutputRate();
        this.timeCoeff = 1.0f / rate * 0.957f;
        this.releaseCoeff = 1.0f / (rate * 0.5f);
        this.reset();
    }

    /**
     * Same mapping updateCoefficients uses: slider position 0 to 100 times ten indexes gainTable,
     * and the entry v becomes v * 13999 + 1 Hz.
     */
    float bandFrequency(int band) {
        int index = band * 10;
        float val = gainTable[index];
        return val * 13999.0f + 1.0f;
    }

    /**
     * Holds the mono block and a right-channel scratch array so the stereo process can run on a
     * single channel.
     */
    private float[][] monoBlocks = new float[2][0];

    /**
     * Mono: filters the block in place as the left channel; the right is scratch.
     */
    public void process(float[] block, float[] x, float[] y, float history, int blockSize) {
        // The scratch only grows and is never cleared, so it carries the previous call's filtered
        // values through the right-channel path; that output is discarded, but the right-channel
        // filter memory it leaves is kept.
        if (monoBlocks[1].length < blockSize) {
            monoBlocks[1] = new float[blockSize];
        }
        monoBlocks[0] = block;
        process(monoBlocks, x, y, history, blockSize);
    }

    /**
     * Filters inputBlocks[0] as left and inputBlocks[1] as right, in place, for the first
     * blockSize samples, so both arrays need at least that many. x and y, when not null, give
     * per-sample cutoff and resonance modulation for computeFrequency and computeGain, with
     * history as their starting depth, and they force a coefficient rebuild on every sample. Each
     * mode branch copies its fields into locals, runs the sample loop and writes the locals back,
     * so filter memory carries into the next call.
     */
    public void process(float[][] inputBlocks, float[] x, float[] y, float history, int blockSize) {
        Source[] bandFilters = this.bandFilters;
        FilterBand[] bandStates = this.bandStates;

        // writeHistory starts as dirty and becomes updateOnce after each rebuild, so without x or
        // y a setter's change is applied at the first sample only, after which only control ticks
        // that see modulation rebuild.
        boolean writeHistory = this.dirty;
        boolean hasX = x != null;
        boolean hasY = y != null;
        boolean updateOnce = hasX || hasY;
        int m = this.mode;

        // These local arrays hide the float fields of the same names; the 24 dB branches read
        // those fields through this.
        float[] historyA = inputBlocks[0];
        float[] historyB = inputBlocks[1];
        int mask = blockMask;

        float stateLevel;

        switch (m) {
            case 1: {
                // 12 dB low-pass biquad
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                // The left biquad uses x2 and y1 as the last two inputs and y4 and y5 as the last
                // two outputs; the right uses stateF, stateG, stateJ and stateK the same way.
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;

                int idx = 0;
                while (idx < blockSize) {
                    // Control tick when the index has none of the blockMask bits set.
                    boolean store = (idx & mask) == 0;

                    // && binds before ||, so updateCoefficients is called on every control tick
                    // and its result alone can trigger a rebuild; updateOnce and writeHistory
                    // force it on other samples too.
                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        // gainBase scales the cutoff before the clamp to 80..14000 Hz, so
                        // setVolume and mode-3 sources cannot push it outside that band.
                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        // omega is the cutoff times 0.957 over the sample rate; the 0.45 cap also
                        // keeps the sincTable index at 205 or above.
                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.45F) omega = 0.45F;

                        float s;
                        // Below 0.1 the value is computed as 1 / (omega * pi) instead of read from
                        // sincTable, so table indices stay within 205 to 1638. Example: omega 0.05
                        // gives about 6.37.
                        if (omega < 0.1F) s = 1.0F / (omega * 3.1415927F);
                        else s = sincTable[(int) ((0.5F - omega) * 4096.0F + 0.5F)];

                        // Normalized low-pass biquad: b0 = 1 / (1 + r + q) with q = s^2 and r =
                        // damping * s, b1 = 2 * b0, b2 = b0, a1 = 2 * (1 - q) * b0 and a2 = (1 - r
                        // + q) * b0, which gives gain 1 at DC. Example: s = 1 and resonance 0 give
                        // b0 about 0.293, b1 about 0.586, a1 = 0 and a2 about 0.172.
                        float qTerm = s * s;
                        float rTerm = (sqrt2 - (float) fastPow(resonance, 0.5) * sqrt2Offset) * s;

                        b0 = 1.0F / (rTerm + 1.0F + qTerm);
                        b1 = b0 * 2.0F;
                        b2 = b0;
                        // Cleared after a rebuild unless per-sample modulation keeps rebuilding.
                        writeHistory = updateOnce;
                        a2 = (1.0F - rTerm + qTerm) * b0;
                        a1 = (1.0F - qTerm) * b1;
                    }

                    float inL = historyA[idx];
                    // The output uses the raw new input; only the values stored as history are
                    // flushed and limited afterwards.
                    float outL = b0 * inL + b1 * inL1 + inL2 * b2 - a1 * outL1 - outL2 * a2;

                    // Values under 1e-8 in magnitude are stored as zero and larger ones limited to
                    // plus or minus 1.5, so the history fed back into the recursion stays bounded.
                    if (Math.abs(inL) < 1e-8) inL = 0.0F;
                    else if (inL < -1.5F) inL = -1.5F;
                    else if (inL > 1.5F) inL = 1.5F;

                    if (Math.abs(inL1) < 1e-8) inL1 = 0.0F;
                    else if (inL1 < -1.5F) inL1 = -1.5F;
                    else if (inL1 > 1.5F) inL1 = 1.5F;

                    float outLSafe = Math.abs(outL) < 1e-8 ? 0.0F : outL < -1.5F ? -1.5F : outL > 1.5F ? 1.5F : outL;

                    // outL2 takes the limited previous output before outL1 is replaced at the end
                    // of the loop, so the two-sample output history shifts in the right order.
                    if (Math.abs(outL1) < 1e-8) outL2 = 0.0F;
                    else if (outL1 < -1.5F) outL2 = -1.5F;
                    else if (outL1 > 1.5F) outL2 = 1.5F;
                    else outL2 = outL1;

                    // Soft saturation: y = 1.1x - 0.2x^3 inside (-1.25, 1.25), which meets the
                    // flat limit 0.984375 exactly at the edges, and NaN becomes 0. Example: 0.5
                    // gives 0.525. The saturated value is written to the block, while the limited
                    // unsaturated output feeds the filter memory.
                    historyA[idx] = outL <= -1.25F ? -0.984375F
                            : outL >= 1.25F ? 0.984375F : outL != outL ? 0.0F : outL * 1.1F - outL * 0.2F * outL * outL;

                    float inR = historyB[idx];
                    // prevOutR captures the old output before outR1 is overwritten below, and it
                    // becomes outR2 at the end of the loop.
                    float prevOutR = outR1;
                    float outR = b0 * inR + b1 * inR1 + b2 * inR2 - a1 * prevOutR - outR2 * a2;

                    if (Math.abs(inR) < 1e-8) inR = 0.0F;
                    else if (inR < -1.5F) inR = -1.5F;
                    else if (inR > 1.5F) inR = 1.5F;

                    if (Math.abs(inR1) < 1e-8) inR1 = 0.0F;
                    else if (inR1 < -1.5F) inR1 = -1.5F;
                    else if (inR1 > 1.5F) inR1 = 1.5F;

                    if (Math.abs(outR) < 1e-8) outR1 = 0.0F;
                    else if (outR < -1.5F) outR1 = -1.5F;
                    else if (outR > 1.5F) outR1 = 1.5F;
                    else outR1 = outR;

                    // Shifts the right input history before inR1 takes the new input at the end of
                    // the loop.
                    inR2 = inR1;

                    if (Math.abs(prevOutR) < 1e-8) prevOutR = 0.0F;
                    else if (prevOutR < -1.5F) prevOutR = -1.5F;
                    else if (prevOutR > 1.5F) prevOutR = 1.5F;

                    historyB[idx] = outR <= -1.25F ? -0.984375F
                            : outR >= 1.25F ? 0.984375F : outR != outR ? 0.0F : outR * 1.1F - outR * 0.2F * outR * outR;

                    idx++;
                    inR1 = inR;
                    outR2 = prevOutR;
                    inL2 = inL1;
                    inL1 = inL;
                    outL1 = outLSafe;
                }

                // Writing the locals back lets the next call continue the same recursion across
                // the block boundary.
                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                break;
            }

            case 2: {
                // 12 dB high-pass biquad
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        float omega = frequencyCutoff * stateLevel;
                        // The 1e-4 floor keeps k and the coefficients away from zero; at 44100 Hz
                        // the 80 Hz cutoff floor already keeps omega at about 0.0017 or more.
                        if (omega > 0.45F) omega = 0.45F;
                        else if (omega < 1e-4f) omega = 1e-4f;

                        float k;
                        // Below 0.05 k is computed as omega * pi; otherwise sincTable is read at
                        // omega times 4096, indices 205 to 1843.
                        if (omega < 0.05f) k = omega * 3.1415927F;
                        else k = sincTable[(int) (omega * 4096.0f + 0.5F)];

                        float kSquared = k * k;
                        float eAdjusted = (sqrt2 - (float) fastPow(resonance, 0.5) * sqrt2Offset) * k;

                        // Normalized high-pass biquad: b0 + b1 + b2 is 0, blocking DC, and b0 - b1
                        // + b2 equals 1 - a1 + a2, both 4 * b0, so the gain at half the sample
                        // rate is 1.
                        b0 = 1.0F / (eAdjusted + 1.0F + kSquared);
                        b1 = -2.0F * b0;
                        a1 = b0 * 2.0F * (kSquared - 1.0F);
                        writeHistory = updateOnce;
                        a2 = (1.0F - eAdjusted + kSquared) * b0;
                        b2 = b0;
                    }

                    // Captured before outR1 is overwritten below, then shifted into outR2 at the
                    // end of the loop.
                    float prevOutR = outR1;

                    float inL = historyA[idx];
                    float outL = b0 * inL + b1 * inL1 + inL2 * b2 - a1 * outL1 - outL2 * a2;

                    if (Math.abs(inL) < 1e-8) inL = 0.0F;
                    else if (inL < -1.5F) inL = -1.5F;
                    else if (inL > 1.5F) inL = 1.5F;

                    // inL2 receives the limited old inL1 before inL1 takes the new input at the
                    // end of the loop.
                    if (Math.abs(inL1) < 1e-8) inL2 = 0.0F;
                    else if (inL1 < -1.5F) inL2 = -1.5F;
                    else if (inL1 > 1.5F) inL2 = 1.5F;
                    else inL2 = inL1;

                    float outLSafe = Math.abs(outL) < 1e-8 ? 0.0F : outL < -1.5F ? -1.5F : outL > 1.5F ? 1.5F : outL;

                    if (Math.abs(outL1) < 1e-8) outL2 = 0.0F;
                    else if (outL1 < -1.5F) outL2 = -1.5F;
                    else if (outL1 > 1.5F) outL2 = 1.5F;
                    else outL2 = outL1;

                    historyA[idx] = outL <= -1.25F ? -0.984375F
                            : outL >= 1.25F ? 0.984375F : outL != outL ? 0.0F : outL * 1.1F - outL * 0.2F * outL * outL;

                    float inR = historyB[idx];
                    float outR = b0 * inR + b1 * inR1 + b2 * inR2 - a1 * prevOutR - outR2 * a2;

                    if (Math.abs(inR) < 1e-8) inR = 0.0F;
                    else if (inR < -1.5F) inR = -1.5F;
                    else if (inR > 1.5F) inR = 1.5F;

                    if (Math.abs(inR1) < 1e-8) inR1 = 0.0F;
                    else if (inR1 < -1.5F) inR1 = -1.5F;
                    else if (inR1 > 1.5F) inR1 = 1.5F;

                    if (Math.abs(outR) < 1e-8) outR1 = 0.0F;
                    else if (outR < -1.5F) outR1 = -1.5F;
                    else if (outR > 1.5F) outR1 = 1.5F;
                    else outR1 = outR;

                    if (Math.abs(prevOutR) < 1e-8) prevOutR = 0.0F;
                    else if (prevOutR < -1.5F) prevOutR = -1.5F;
                    else if (prevOutR > 1.5F) prevOutR = 1.5F;

                    historyB[idx] = outR <= -1.25F ? -0.984375F
                            : outR >= 1.25F ? 0.984375F : outR != outR ? 0.0F : outR * 1.1F - outR * 0.2F * outR * outR;

                    inR2 = inR1;
                    inL1 = inL;
                    outL1 = outLSafe;
                    idx++;
                    inR1 = inR;
                    outR2 = prevOutR;
                }

                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                break;
            }

            case 3: {
                // band-pass biquad with resonance-dependent output boost
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;
                    // Read before updateCoefficients may change currentGain at this tick, so on a
                    // tick the boost for that one sample uses the previous value.
                    float gainAmount = this.currentGain;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        float omega = frequencyCutoff * stateLevel;
                        // The 0.42 cap keeps t below about 2.64 and cosIndex at 3441 or less.
                        if (omega > 0.42F) omega = 0.42F;

                        // stepSize falls from pi at resonance 0 to 0.1 at resonance 1, and the
                        // square root makes it drop fastest near resonance 0.
                        float stepSize = 3.1415927F - (float) fastPow(resonance, 0.5) * 3.0415928F;
                        float t = omega * 6.2831855F;
                        int cosIndex = (int) (1303.7972F * t + 0.5F);
                        float cosTheta = cosineTable[cosIndex];
                        // cosTheta has already been read at the unadjusted index; only windowTable
                        // and the division by windowVal move to index 1 when t rounds to 0.
                        if (cosIndex == 0) {
                            cosIndex = 1;
                        }
                        float windowVal = windowTable[cosIndex];
                        float f = windowVal * shapeTable[(int) (ln2Float * stepSize * t / (windowVal * 2.0F) * 1303.7972F + 0.5F)];
                        float a0 = 1.0F / (f + 1.0F);

                        // Band-pass coefficients: b0 = f * a0, b1 = 0 and b2 = -f * a0, so the
                        // numerator f * a0 * (1 - z^-2) is zero at DC and at half the sample rate;
                        // a1 = -2 * cosTheta * a0 and a2 = (1 - f) * a0 place the poles.
                        a2 = (1.0F - f) * a0;
                        a1 = cosTheta * -2.0F * a0;
                        writeHistory = updateOnce;
                        b2 = -f * a0;
                        b0 = f * a0;
                        b1 = a0 * 0.0F;
                    }

                    float inL = historyA[idx];
                    float outL = b0 * inL + b1 * inL1 + inL2 * b2 - a1 * outL1 - outL2 * a2;
                    // Boost from 1 at currentGain 0 to 1.8 at 1, applied only to the written
                    // sample; the limited unboosted output feeds the recursion.
                    float outputGain = gainAmount * 0.8F + 1.0F;
                    float boostedL = outL * outputGain;

                    if (Math.abs(inL) < 1e-8) inL = 0.0F;
                    else if (inL < -1.5F) inL = -1.5F;
                    else if (inL > 1.5F) inL = 1.5F;

                    if (Math.abs(inL1) < 1e-8) inL1 = 0.0F;
                    else if (inL1 < -1.5F) inL1 = -1.5F;
                    else if (inL1 > 1.5F) inL1 = 1.5F;

                    // outL is limited in place and becomes outL1 at the end of the loop.
                    if (Math.abs(outL) < 1e-8) outL = 0.0F;
                    else if (outL < -1.5F) outL = -1.5F;
                    else if (outL > 1.5F) outL = 1.5F;

                    if (Math.abs(outL1) < 1e-8) outL2 = 0.0F;
                    else if (outL1 < -1.5F) outL2 = -1.5F;
                    else if (outL1 > 1.5F) outL2 = 1.5F;
                    else outL2 = outL1;

                    historyA[idx] = boostedL <= -1.25F ? -0.984375F
                            : boostedL >= 1.25F ? 0.984375F : boostedL != boostedL ? 0.0F
                            : boostedL * 1.1F - boostedL * 0.2F * boostedL * boostedL;

                    float inR = historyB[idx];
                    float outR = b0 * inR + b1 * inR1 + b2 * inR2 - a1 * outR1 - outR2 * a2;
                    float boostedR = outputGain * outR;

                    if (Math.abs(inR) < 1e-8) inR = 0.0F;
                    else if (inR < -1.5F) inR = -1.5F;
                    else if (inR > 1.5F) inR = 1.5F;

                    if (Math.abs(inR1) < 1e-8) inR1 = 0.0F;
                    else if (inR1 < -1.5F) inR1 = -1.5F;
                    else if (inR1 > 1.5F) inR1 = 1.5F;

                    if (Math.abs(outR) < 1e-8) outR = 0.0F;
                    else if (outR < -1.5F) outR = -1.5F;
                    else if (outR > 1.5F) outR = 1.5F;

                    // The old outR1 is limited in place before shifting into outR2, while outR,
                    // limited above, becomes the new outR1.
                    if (Math.abs(outR1) < 1e-8) outR1 = 0.0F;
                    else if (outR1 < -1.5F) outR1 = -1.5F;
                    else if (outR1 > 1.5F) outR1 = 1.5F;

                    historyB[idx] = boostedR <= -1.25F ? -0.984375F
                            : boostedR >= 1.25F ? 0.984375F : boostedR != boostedR ? 0.0F
                            : boostedR * 1.1F - boostedR * 0.2F * boostedR * boostedR;

                    idx++;
                    inR2 = inR1;
                    inR1 = inR;
                    inL2 = inL1;
                    inL1 = inL;
                    outR2 = outR1;
                    outL1 = outL;
                    outR1 = outR;
                }

                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                break;
            }

            case 4: {
                // notch biquad
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.42F) omega = 0.42F;

                        float stepSize = 3.1415927F - (float) fastPow(resonance, 0.5) * 3.0415928F;
                        float t = omega * 6.2831855F;
                        int cosIndex = (int) (1303.7972F * t + 0.5F);
                        float cosTheta = cosineTable[cosIndex];
                        if (cosIndex == 0) {
                            cosIndex = 1;
                        }
                        float windowVal = windowTable[cosIndex];
                        float f = windowVal * shapeTable[(int) (ln2Float * stepSize * t / (windowVal * 2.0F) * 1303.7972F + 0.5F)];
                        float a0 = 1.0F / (f + 1.0F);

                        // Notch coefficients: b0 = b2 = a0 and b1 = a1 = -2 * cosTheta * a0, so
                        // the numerator 1 - 2 * cosTheta * z^-1 + z^-2 has its zeros on the unit
                        // circle whenever cosTheta lies in -1..1; with a2 = (1 - f) * a0 the DC
                        // gain works out to exactly 1.
                        b0 = a0 * 1.0F;
                        a2 = (1.0F - f) * a0;
                        b1 = cosTheta * -2.0F * a0;
                        a1 = b1;
                        writeHistory = updateOnce;
                        b2 = b0;
                    }

                    float prevOutR = outR1;

                    float inL = historyA[idx];
                    float outL = b0 * inL + b1 * inL1 + inL2 * b2 - a1 * outL1 - outL2 * a2;

                    if (Math.abs(inL) < 1e-8) inL = 0.0F;
                    else if (inL < -1.5F) inL = -1.5F;
                    else if (inL > 1.5F) inL = 1.5F;

                    if (Math.abs(inL1) < 1e-8) inL2 = 0.0F;
                    else if (inL1 < -1.5F) inL2 = -1.5F;
                    else if (inL1 > 1.5F) inL2 = 1.5F;
                    else inL2 = inL1;

                    // The limited output is kept apart because the unlimited outL still goes to
                    // the saturator.
                    float outLSafe;
                    if (Math.abs(outL) < 1e-8) outLSafe = 0.0F;
                    else if (outL < -1.5F) outLSafe = -1.5F;
                    else if (outL > 1.5F) outLSafe = 1.5F;
                    else outLSafe = outL;

                    if (Math.abs(outL1) < 1e-8) outL2 = 0.0F;
                    else if (outL1 < -1.5F) outL2 = -1.5F;
                    else if (outL1 > 1.5F) outL2 = 1.5F;
                    else outL2 = outL1;

                    historyA[idx] = outL <= -1.25F ? -0.984375F
                            : outL >= 1.25F ? 0.984375F : outL != outL ? 0.0F : outL * 1.1F - outL * 0.2F * outL * outL;

                    float inR = historyB[idx];
                    float outR = b0 * inR + b1 * inR1 + b2 * inR2 - a1 * prevOutR - outR2 * a2;

                    if (Math.abs(inR) < 1e-8) inR = 0.0F;
                    else if (inR < -1.5F) inR = -1.5F;
                    else if (inR > 1.5F) inR = 1.5F;

                    if (Math.abs(inR1) < 1e-8) inR1 = 0.0F;
                    else if (inR1 < -1.5F) inR1 = -1.5F;
                    else if (inR1 > 1.5F) inR1 = 1.5F;

                    if (Math.abs(outR) < 1e-8) outR1 = 0.0F;
                    else if (outR < -1.5F) outR1 = -1.5F;
                    else if (outR > 1.5F) outR1 = 1.5F;
                    else outR1 = outR;

                    if (Math.abs(prevOutR) < 1e-8) prevOutR = 0.0F;
                    else if (prevOutR < -1.5F) prevOutR = -1.5F;
                    else if (prevOutR > 1.5F) prevOutR = 1.5F;

                    historyB[idx] = outR <= -1.25F ? -0.984375F
                            : outR >= 1.25F ? 0.984375F : outR != outR ? 0.0F : outR * 1.1F - outR * 0.2F * outR * outR;

                    idx++;
                    outL1 = outLSafe;
                    inL1 = inL;
                    inR2 = inR1;
                    inR1 = inR;
                    outR2 = prevOutR;
                }

                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                break;
            }

            case 5: {
                // 24 dB low-pass: two cascaded biquads
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;
                // The second stage keeps its own memory in the historyA to historyD and stateL to
                // stateO fields, while both stages share one coefficient set.
                float stage2InL1 = this.historyA;
                float stage2InL2 = this.historyB;
                float stage2OutL1 = this.historyC;
                float stage2OutL2 = this.historyD;
                float stage2InR1 = this.stateL;
                float stage2InR2 = this.stateM;
                float stage2OutR1 = this.stateN;
                float stage2OutR2 = this.stateO;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        // Resonance is scaled by 0.8 before the square root, so full resonance
                        // damps each stage with about 0.194 instead of the 0.05 of mode 1.
                        float damping = resonance * 0.8F;
                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.45F) omega = 0.45F;

                        float s;
                        if (omega < 0.1f) s = 1.0F / (omega * 3.1415927F);
                        else s = sincTable[(int) ((0.5F - omega) * 4096.0f + 0.5F)];

                        float qTerm = s * s;
                        float rTerm = (sqrt2 - (float) fastPow(damping, 0.5) * sqrt2Offset) * s;

                        b0 = 1.0F / (rTerm + 1.0F + qTerm);
                        b1 = b0 * 2.0F;
                        b2 = b0;
                        writeHistory = updateOnce;
                        a2 = (1.0F - rTerm + qTerm) * b0;
                        a1 = (1.0F - qTerm) * b1;
                    }

                    float prevInL = inL1;
                    // inL1 is replaced by the new input first, with prevInL keeping the old one,
                    // so the first stage reads its inputs in the order new, previous, older.
                    inL1 = historyA[idx];
                    float prevOutL = outL1;
                    float stage1L = b0 * inL1 + b1 * prevInL + b2 * inL2 - a1 * prevOutL - a2 * outL2;
                    float prevStage2InL = stage2InL1;
                    // The second stage takes the unlimited first-stage output as its input, with
                    // the same coefficients.
                    float stage2L = b0 * stage1L + b1 * prevStage2InL + stage2InL2 * b2 - a1 * stage2OutL1 - a2 * stage2OutL2;

                    if (Math.abs(inL1) < 1e-8) inL1 = 0.0F;
                    else if (inL1 < -1.5F) inL1 = -1.5F;
                    else if (inL1 > 1.5F) inL1 = 1.5F;

                    if (Math.abs(prevInL) < 1e-8) prevInL = 0.0F;
                    else if (prevInL < -1.5F) prevInL = -1.5F;
                    else if (prevInL > 1.5F) prevInL = 1.5F;

                    if (Math.abs(stage1L) < 1e-8) outL1 = 0.0F;
                    else if (stage1L < -1.5F) outL1 = -1.5F;
                    else if (stage1L > 1.5F) outL1 = 1.5F;
                    else outL1 = stage1L;

                    if (Math.abs(prevOutL) < 1e-8) outL2 = 0.0F;
                    else if (prevOutL < -1.5F) outL2 = -1.5F;
                    else if (prevOutL > 1.5F) outL2 = 1.5F;
                    else outL2 = prevOutL;

                    // The limited first-stage output becomes the second stage's newest input,
                    // while prevStage2InL shifts into stage2InL2 at the end of the loop.
                    if (Math.abs(stage1L) < 1e-8) stage2InL1 = 0.0F;
                    else if (stage1L < -1.5F) stage2InL1 = -1.5F;
                    else if (stage1L > 1.5F) stage2InL1 = 1.5F;
                    else stage2InL1 = stage1L;

                    if (Math.abs(prevStage2InL) < 1e-8) prevStage2InL = 0.0F;
                    else if (prevStage2InL < -1.5F) prevStage2InL = -1.5F;
                    else if (prevStage2InL > 1.5F) prevStage2InL = 1.5F;

                    float stage2LSafe = Math.abs(stage2L) < 1e-8 ? 0.0F
                            : stage2L < -1.5F ? -1.5F : stage2L > 1.5F ? 1.5F : stage2L;

                    // The old second-stage output is limited in place and shifts into stage2OutL2
                    // at the end, when stage2LSafe becomes the new stage2OutL1.
                    if (Math.abs(stage2OutL1) < 1e-8) stage2OutL1 = 0.0F;
                    else if (stage2OutL1 < -1.5F) stage2OutL1 = -1.5F;
                    else if (stage2OutL1 > 1.5F) stage2OutL1 = 1.5F;

                    historyA[idx] = stage2L <= -1.25F ? -0.984375F
                            : stage2L >= 1.25F ? 0.984375F : stage2L != stage2L ? 0.0F
                            : stage2L * 1.1F - stage2L * 0.2F * stage2L * stage2L;

                    float inR = historyB[idx];
                    float prevInR = inR1;
                    float prevOutR = outR1;
                    float stage1R = b0 * inR + b1 * prevInR + b2 * inR2 - a1 * prevOutR - outR2 * a2;
                    float stage2R = b0 * stage1R + b1 * stage2InR1 + stage2InR2 * b2 - a1 * stage2OutR1 - stage2OutR2 * a2;

                    // inR1 and inR2 are set directly from the new and previous inputs, and outR1
                    // and outR2 from the new and previous first-stage outputs, so the right first
                    // stage needs no shift at the end of the loop.
                    if (Math.abs(inR) < 1e-8) inR1 = 0.0F;
                    else if (inR < -1.5F) inR1 = -1.5F;
                    else if (inR > 1.5F) inR1 = 1.5F;
                    else inR1 = inR;

                    if (Math.abs(prevInR) < 1e-8) inR2 = 0.0F;
                    else if (prevInR < -1.5F) inR2 = -1.5F;
                    else if (prevInR > 1.5F) inR2 = 1.5F;
                    else inR2 = prevInR;

                    if (Math.abs(stage1R) < 1e-8) outR1 = 0.0F;
                    else if (stage1R < -1.5F) outR1 = -1.5F;
                    else if (stage1R > 1.5F) outR1 = 1.5F;
                    else outR1 = stage1R;

                    if (Math.abs(prevOutR) < 1e-8) outR2 = 0.0F;
                    else if (prevOutR < -1.5F) outR2 = -1.5F;
                    else if (prevOutR > 1.5F) outR2 = 1.5F;
                    else outR2 = prevOutR;

                    float stage1RSafe = Math.abs(stage1R) < 1e-8 ? 0.0F
                            : stage1R < -1.5F ? -1.5F : stage1R > 1.5F ? 1.5F : stage1R;

                    // stage2InR2 takes the limited old stage2InR1 before stage1RSafe replaces it
                    // at the end of the loop.
                    if (Math.abs(stage2InR1) < 1e-8) stage2InR2 = 0.0F;
                    else if (stage2InR1 < -1.5F) stage2InR2 = -1.5F;
                    else if (stage2InR1 > 1.5F) stage2InR2 = 1.5F;
                    else stage2InR2 = stage2InR1;

                    float stage2RSafe = Math.abs(stage2R) < 1e-8 ? 0.0F
                            : stage2R < -1.5F ? -1.5F : stage2R > 1.5F ? 1.5F : stage2R;

                    stage2OutR2 = stage2OutR1;
                    if (Math.abs(stage2OutR2) < 1e-8) stage2OutR2 = 0.0F;
                    else if (stage2OutR2 < -1.5F) stage2OutR2 = -1.5F;
                    else if (stage2OutR2 > 1.5F) stage2OutR2 = 1.5F;

                    historyB[idx] = stage2R <= -1.25F ? -0.984375F
                            : stage2R >= 1.25F ? 0.984375F : stage2R != stage2R ? 0.0F
                            : stage2R * 1.1F - stage2R * 0.2F * stage2R * stage2R;

                    idx++;
                    stage2InR1 = stage1RSafe;
                    stage2OutR1 = stage2RSafe;
                    inL2 = prevInL;
                    stage2InL2 = prevStage2InL;
                    stage2OutL2 = stage2OutL1;
                    stage2OutL1 = stage2LSafe;
                }

                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                this.historyA = stage2InL1;
                this.historyB = stage2InL2;
                this.historyC = stage2OutL1;
                this.historyD = stage2OutL2;
                this.stateL = stage2InR1;
                this.stateM = stage2InR2;
                this.stateN = stage2OutR1;
                this.stateO = stage2OutR2;
                break;
            }

            case 6: {
                // 24 dB high-pass: two cascaded biquads
                stateLevel = this.timeCoeff;

                float b0 = this.b0Coef;
                float b1 = this.b1Coef;
                float b2 = this.b2Coef;
                float a1 = this.a1Coef;
                float a2 = this.a2Coef;
                float inL1 = this.x2;
                float inL2 = this.y1;
                float outL1 = this.y4;
                float outL2 = this.y5;
                float inR1 = this.stateF;
                float inR2 = this.stateG;
                float outR1 = this.stateJ;
                float outR2 = this.stateK;
                float stage2InL1 = this.historyA;
                float stage2InL2 = this.historyB;
                float stage2OutL1 = this.historyC;
                float stage2OutL2 = this.historyD;
                float stage2InR1 = this.stateL;
                float stage2InR2 = this.stateM;
                float stage2OutR1 = this.stateN;
                float stage2OutR2 = this.stateO;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.5F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        float damping = resonance * 0.8F;
                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.45F) omega = 0.45F;
                        else if (omega < 1e-4f) {
                            omega = 1e-4f;
                        }

                        float s;
                        // Same prewarp as mode 2: computed as omega * pi below 0.05, read from
                        // sincTable otherwise.
                        if (omega < 0.05f) s = omega * 3.1415927F;
                        else s = sincTable[(int) (omega * 4096.0f + 0.5F)];

                        float sSqrd = s * s;
                        float rTerm = (sqrt2 - (float) fastPow(damping, 0.5) * sqrt2Offset) * s;

                        // Same high-pass coefficients as mode 2, used by both stages.
                        b0 = 1.0F / (rTerm + 1.0F + sSqrd);
                        b1 = -2.0F * b0;
                        a1 = b0 * 2.0F * (sSqrd - 1.0F);
                        writeHistory = updateOnce;
                        a2 = (1.0F - rTerm + sSqrd) * b0;
                        b2 = b0;
                    }

                    float inL = historyA[idx];
                    float prevInL = inL1;
                    float prevOutL = outL1;
                    float stage1L = b0 * inL + b1 * prevInL + b2 * inL2 - a1 * prevOutL - a2 * outL2;
                    // The second stage reads stage2InL1 as its previous input and stage2InL2 as
                    // the one before; the first stage's limited output replaces stage2InL1 only at
                    // the end of the loop.
                    float stage2L = b0 * stage1L + b1 * stage2InL1 + stage2InL2 * b2 - a1 * stage2OutL1 - a2 * stage2OutL2;

                    if (Math.abs(inL) < 1e-8) inL1 = 0.0F;
                    else if (inL < -1.5F) inL1 = -1.5F;
                    else if (inL > 1.5F) inL1 = 1.5F;
                    else inL1 = inL;

                    if (Math.abs(prevInL) < 1e-8) inL2 = 0.0F;
                    else if (prevInL < -1.5F) inL2 = -1.5F;
                    else if (prevInL > 1.5F) inL2 = 1.5F;
                    else inL2 = prevInL;

                    if (Math.abs(stage1L) < 1e-8) outL1 = 0.0F;
                    else if (stage1L < -1.5F) outL1 = -1.5F;
                    else if (stage1L > 1.5F) outL1 = 1.5F;
                    else outL1 = stage1L;

                    if (Math.abs(prevOutL) < 1e-8) outL2 = 0.0F;
                    else if (prevOutL < -1.5F) outL2 = -1.5F;
                    else if (prevOutL > 1.5F) outL2 = 1.5F;
                    else outL2 = prevOutL;

                    float stage1LSafe = Math.abs(stage1L) < 1e-8 ? 0.0F
                            : stage1L < -1.5F ? -1.5F : stage1L > 1.5F ? 1.5F : stage1L;

                    if (Math.abs(stage2InL1) < 1e-8) stage2InL2 = 0.0F;
                    else if (stage2InL1 < -1.5F) stage2InL2 = -1.5F;
                    else if (stage2InL1 > 1.5F) stage2InL2 = 1.5F;
                    else stage2InL2 = stage2InL1;

                    float stage2LSafe = Math.abs(stage2L) < 1e-8 ? 0.0F
                            : stage2L < -1.5F ? -1.5F : stage2L > 1.5F ? 1.5F : stage2L;

                    if (Math.abs(stage2OutL1) < 1e-8) stage2OutL2 = 0.0F;
                    else if (stage2OutL1 < -1.5F) stage2OutL2 = -1.5F;
                    else if (stage2OutL1 > 1.5F) stage2OutL2 = 1.5F;
                    else stage2OutL2 = stage2OutL1;

                    historyA[idx] = stage2L <= -1.25F ? -0.984375F
                            : stage2L >= 1.25F ? 0.984375F : stage2L != stage2L ? 0.0F
                            : stage2L * 1.1F - stage2L * 0.2F * stage2L * stage2L;

                    float inR = historyB[idx];
                    float prevInR = inR1;
                    float prevOutR = outR1;
                    float stage1R = b0 * inR + b1 * prevInR + b2 * inR2 - a1 * prevOutR - outR2 * a2;
                    float stage2R = b0 * stage1R + b1 * stage2InR1 + stage2InR2 * b2 - a1 * stage2OutR1 - stage2OutR2 * a2;

                    if (Math.abs(inR) < 1e-8) inR1 = 0.0F;
                    else if (inR < -1.5F) inR1 = -1.5F;
                    else if (inR > 1.5F) inR1 = 1.5F;
                    else inR1 = inR;

                    if (Math.abs(prevInR) < 1e-8) inR2 = 0.0F;
                    else if (prevInR < -1.5F) inR2 = -1.5F;
                    else if (prevInR > 1.5F) inR2 = 1.5F;
                    else inR2 = prevInR;

                    if (Math.abs(stage1R) < 1e-8) outR1 = 0.0F;
                    else if (stage1R < -1.5F) outR1 = -1.5F;
                    else if (stage1R > 1.5F) outR1 = 1.5F;
                    else outR1 = stage1R;

                    if (Math.abs(prevOutR) < 1e-8) outR2 = 0.0F;
                    else if (prevOutR < -1.5F) outR2 = -1.5F;
                    else if (prevOutR > 1.5F) outR2 = 1.5F;
                    else outR2 = prevOutR;

                    // stage1R is limited in place and becomes stage2InR1 at the end, after
                    // stage2InR2 has taken the previous stage2InR1.
                    if (Math.abs(stage1R) < 1e-8) stage1R = 0.0F;
                    else if (stage1R < -1.5F) stage1R = -1.5F;
                    else if (stage1R > 1.5F) stage1R = 1.5F;

                    if (Math.abs(stage2InR1) < 1e-8) stage2InR1 = 0.0F;
                    else if (stage2InR1 < -1.5F) stage2InR1 = -1.5F;
                    else if (stage2InR1 > 1.5F) stage2InR1 = 1.5F;

                    float stage2RSafe = Math.abs(stage2R) < 1e-8 ? 0.0F
                            : stage2R < -1.5F ? -1.5F : stage2R > 1.5F ? 1.5F : stage2R;

                    stage2OutR2 = stage2OutR1;
                    stage2InR2 = stage2InR1;
                    if (Math.abs(stage2OutR2) < 1e-8) stage2OutR2 = 0.0F;
                    else if (stage2OutR2 < -1.5F) stage2OutR2 = -1.5F;
                    else if (stage2OutR2 > 1.5F) stage2OutR2 = 1.5F;

                    historyB[idx] = stage2R <= -1.25F ? -0.984375F
                            : stage2R >= 1.25F ? 0.984375F : stage2R != stage2R ? 0.0F
                            : stage2R * 1.1F - stage2R * 0.2F * stage2R * stage2R;

                    idx++;
                    stage2InL1 = stage1LSafe;
                    stage2OutR1 = stage2RSafe;
                    stage2InR1 = stage1R;
                    stage2OutL1 = stage2LSafe;
                }

                this.b0Coef = b0;
                this.b1Coef = b1;
                this.b2Coef = b2;
                this.a1Coef = a1;
                this.a2Coef = a2;
                this.x2 = inL1;
                this.y1 = inL2;
                this.y4 = outL1;
                this.y5 = outL2;
                this.stateF = inR1;
                this.stateG = inR2;
                this.stateJ = outR1;
                this.stateK = outR2;
                this.historyA = stage2InL1;
                this.historyB = stage2InL2;
                this.historyC = stage2OutL1;
                this.historyD = stage2OutL2;
                this.stateL = stage2InR1;
                this.stateM = stage2InR2;
                this.stateN = stage2OutR1;
                this.stateO = stage2OutR2;
                break;
            }

            case 7: {
                // four-stage ladder low-pass with cubic soft clipping
                stateLevel = this.releaseCoeff;

                // The ladder keeps one input memory and four stage states per channel, x1, x2, y1,
                // y2, y3 on the left and historyE, stateF to stateI on the right, plus its
                // coefficients in stateP to stateR.
                int sampleRate = this.sampleRate;
                float resonanceGain = this.stateP;
                float stageGain = this.stateQ;
                float stageFeedback = this.stateR;
                float inLHist = this.x1;
                float stageL1 = this.x2;
                float stageL2 = this.y1;
                float stageL3 = this.y2;
                float stageL4 = this.y3;
                float inRHist = this.historyE;
                float stageR1 = this.stateF;
                float stageR2 = this.stateG;
                float stageR3 = this.stateH;
                float stageR4 = this.stateI;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;
                    // Output boost factor, 0.84 or 0.89 times currentGain depending on the sample
                    // rate, read before updateCoefficients may change currentGain on this tick.
                    float blendFactor = this.currentGain * (sampleRate < 22050 ? 0.84F : 0.89F);

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        // The ladder allows cutoffs down to 20 Hz, lower than the 80 Hz floor of
                        // the other modes.
                        if (frequencyCutoff < 20.0F) frequencyCutoff = 20.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            // With scale 0.25, y modulation lowers the base resonance by at most a
                            // quarter, since the summed amount is capped at 1.
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.25F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        // Feedback stays below 1: 0.84 times resonance below 22050 Hz and 0.89
                        // times resonance otherwise.
                        float feedbackAmount = resonance * (sampleRate < 22050 ? 0.84F : 0.89F);
                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.63492066F) omega = 0.63492066F;

                        // Each stage is the one-pole filter y = g * (x + x_prev) - (2g - 1) *
                        // y_prev with g = stageGain, whose gain at DC is 1. With omega 0.5 and
                        // full resonance at 44100 Hz: s = 0.5, g = 0.7, stageFeedback 0.4, and
                        // resonanceGain = 0.89 * (1 + 0.5 * 0.5 * 1.9), about 1.31.
                        float s = 1.0F - omega;
                        stageGain = omega + omega * 0.8F * s;
                        stageFeedback = stageGain + stageGain - 1.0F;
                        resonanceGain = feedbackAmount * (s * 0.5F * (1.0F - s + 5.6F * s * s) + 1.0F);
                        writeHistory = updateOnce;
                    }

                    // The fourth stage's shaped output from the previous sample is subtracted from
                    // the input as resonance feedback.
                    float inL = historyA[idx] - resonanceGain * stageL4;
                    float nextL1 = (inLHist + inL) * stageGain - stageL1 * stageFeedback;
                    float nextL2 = (stageL1 + nextL1) * stageGain - stageL2 * stageFeedback;
                    float nextL3 = (stageL2 + nextL2) * stageGain - stageL3 * stageFeedback;
                    float nextL4 = (nextL3 + stageL3) * stageGain - stageL4 * stageFeedback;
                    // Cubic soft clip x - x^3/6 on the last stage; the shaped value serves both as
                    // output and as feedback.
                    float shapedL = nextL4 - nextL4 * nextL4 * nextL4 * 0.166667F;

                    if (Math.abs(inL) < 1e-8) inL = 0.0F;
                    if (Math.abs(nextL1) < 1e-8) nextL1 = 0.0F;
                    if (Math.abs(nextL2) < 1e-8) nextL2 = 0.0F;
                    // stageL3 is updated here, after all four stage values were computed from the
                    // old states; stageL1 and stageL2 are updated at the end of the loop.
                    if (Math.abs(nextL3) < 1e-8) stageL3 = 0.0F;
                    else stageL3 = nextL3;
                    if (Math.abs(shapedL) < 1e-8) stageL4 = 0.0F;
                    else stageL4 = shapedL;

                    // Boost from 1 up to 1 + 4 * 0.89, about 4.56, at full currentGain and a rate
                    // of at least 22050.
                    float postFilter = blendFactor * 4.0F + 1.0F;
                    float outL = shapedL * postFilter;
                    historyA[idx] = outL <= -1.25F ? -0.984375F
                            : outL >= 1.25F ? 0.984375F : outL != outL ? 0.0F : outL * 1.1F - outL * 0.2F * outL * outL;

                    float inR = historyB[idx] - resonanceGain * stageR4;
                    float nextR1 = (inR + inRHist) * stageGain - stageR1 * stageFeedback;
                    float nextR2 = (stageR1 + nextR1) * stageGain - stageR2 * stageFeedback;
                    float nextR3 = (stageR2 + nextR2) * stageGain - stageR3 * stageFeedback;
                    float nextR4 = (stageR3 + nextR3) * stageGain - stageR4 * stageFeedback;
                    float shapedR = nextR4 - nextR4 * nextR4 * nextR4 * 0.166667F;

                    if (Math.abs(inR) < 1e-8) inR = 0.0F;
                    // stageR1 can be replaced here because nextR2 has already read the old value.
                    if (Math.abs(nextR1) < 1e-8) stageR1 = 0.0F;
                    else stageR1 = nextR1;
                    if (Math.abs(nextR2) < 1e-8) nextR2 = 0.0F;
                    if (Math.abs(nextR3) < 1e-8) nextR3 = 0.0F;
                    stageR4 = Math.abs(shapedR) < 1e-8 ? 0.0F : shapedR;

                    float outR = shapedR * postFilter;
                    historyB[idx] = outR <= -1.25F ? -0.984375F
                            : outR >= 1.25F ? 0.984375F : outR != outR ? 0.0F : outR * 1.1F - outR * 0.2F * outR * outR;

                    idx++;
                    stageR3 = nextR3;
                    stageL2 = nextL2;
                    stageL1 = nextL1;
                    // inLHist keeps the input after feedback subtraction and flushing, which the
                    // first stage reads as its previous input.
                    inLHist = inL;
                    inRHist = inR;
                    stageR2 = nextR2;
                }

                this.stateP = resonanceGain;
                this.stateQ = stageGain;
                this.stateR = stageFeedback;
                this.x1 = inLHist;
                this.x2 = stageL1;
                this.y1 = stageL2;
                this.y2 = stageL3;
                this.y3 = stageL4;
                this.historyE = inRHist;
                this.stateF = stageR1;
                this.stateG = stageR2;
                this.stateH = stageR3;
                this.stateI = stageR4;
                break;
            }

            case 8: {
                // four-stage ladder high-pass: input minus the low-passed signal
                stateLevel = this.releaseCoeff;

                int sampleRate = this.sampleRate;
                float resonanceGain = this.stateP;
                float stageGain = this.stateQ;
                float stageFeedback = this.stateR;
                float inLHist = this.x1;
                float stageL1 = this.x2;
                float stageL2 = this.y1;
                float stageL3 = this.y2;
                float stageL4 = this.y3;
                float inRHist = this.historyE;
                float stageR1 = this.stateF;
                float stageR2 = this.stateG;
                float stageR3 = this.stateH;
                float stageR4 = this.stateI;

                int idx = 0;
                while (idx < blockSize) {
                    boolean store = (idx & mask) == 0;
                    // Uses 0.92 instead of the low-pass ladder's 0.89 at rates of at least 22050.
                    float blendFactor = (sampleRate < 22050 ? 0.84F : 0.92F) * this.currentGain;

                    if (store && updateCoefficients(idx, bandFilters, bandStates) || updateOnce || writeHistory) {
                        float frequencyCutoff;
                        if (hasX) {
                            frequencyCutoff = computeFrequency(store, idx, bandFilters, bandStates, x, history);
                        } else {
                            frequencyCutoff = this.currentFreq;
                        }

                        frequencyCutoff *= this.gainBase;
                        if (frequencyCutoff < 80.0F) frequencyCutoff = 80.0F;
                        else if (frequencyCutoff > 14000.0F) frequencyCutoff = 14000.0F;

                        float resonance;
                        if (hasY) {
                            resonance = computeGain(store, idx, bandFilters, bandStates, y, history, 0.25F);
                        } else {
                            resonance = this.currentGain;
                        }

                        if (resonance < 0.0F) resonance = 0.0F;
                        else if (resonance > 1.0F) resonance = 1.0F;

                        float feedbackAmount = resonance * (sampleRate < 22050 ? 0.84F : 0.92F);
                        float omega = frequencyCutoff * stateLevel;
                        if (omega > 0.63492066F) omega = 0.63492066F;

                        float s = 1.0F - omega;
                        stageGain = omega + omega * 0.8F * s;
                        resonanceGain = feedbackAmount * (s * 0.5F * (1.0F - s + 5.6F * s * s) + 1.0F);
                        stageFeedback = stageGain + stageGain - 1.0F;
                        writeHistory = updateOnce;
                    }

                    float inL = historyA[idx] - resonanceGain * stageL4;
                    float nextL1 = (inL + inLHist) * stageGain - stageL1 * stageFeedback;
                    float nextL2 = (nextL1 + stageL1) * stageGain - stageL2 * stageFeedback;
                    float nextL3 = (nextL2 + stageL2) * stageGain - stageL3 * stageFeedback;
                    float nextL4 = (nextL3 + stageL3) * stageGain - stageL4 * stageFeedback;
                    // The clip coefficient grows with the boost, from 1/6 at currentGain 0 to
                    // about 0.473 at full gain with the 0.92 factor.
                    float damping = 0.333333F * blendFactor + 0.166667F;
                    float shapedL = nextL4 - nextL4 * nextL4 * nextL4 * damping;

                    // inLHist can be replaced now because nextL1 has already read the old value;
                    // the same holds for stageL1 and stageL2 just below.
                    inLHist = Math.abs(inL) < 1e-8 ? 0.0F : inL;
                    if (Math.abs(nextL1) < 1e-8) stageL1 = 0.0F;
                    else stageL1 = nextL1;
                    if (Math.abs(nextL2) < 1e-8) stageL2 = 0.0F;
                    else stageL2 = nextL2;
                    if (Math.abs(nextL3) < 1e-8) nextL3 = 0.0F;
                    stageL4 = Math.abs(shapedL) < 1e-8 ? 0.0F : shapedL;

                    float postFilter = blendFactor * 2.0F + 1.0F;
                    // The high-pass output is the input after feedback minus the shaped low-pass,
                    // boosted by 1 + 2 * blendFactor.
                    float outL = (inL - shapedL) * postFilter;
                    float clippedL;
                    if (outL <= -1.25F) clippedL = -0.984375F;
                    else if (outL >= 1.25F) clippedL = 0.984375F;
                    else if (outL != outL) clippedL = 0.0F;
                    else clippedL = outL * 1.1F - outL * 0.2F * outL * outL;

                    if (clippedL > 1.0F) clippedL = 1.0F;
                    else if (clippedL < -1.0F) clippedL = -1.0F;

                    historyA[idx] = clippedL;

                    float inR = historyB[idx] - resonanceGain * stageR4;
                    float nextR1 = (inRHist + inR) * stageGain - stageR1 * stageFeedback;
                    float nextR2 = (nextR1 + stageR1) * stageGain - stageR2 * stageFeedback;
                    float nextR3 = (nextR2 + stageR2) * stageGain - stageR3 * stageFeedback;
                    float nextR4 = (nextR3 + stageR3) * stageGain - stageR4 * stageFeedback;
                    float shapedR = nextR4 - nextR4 * nextR4 * nextR4 * damping;

                    inRHist = Math.abs(inR) < 1e-8 ? 0.0F : inR;
                    if (Math.abs(nextR1) < 1e-8) nextR1 = 0.0F;
                    if (Math.abs(nextR2) < 1e-8) nextR2 = 0.0F;
                    if (Math.abs(nextR3) < 1e-8) nextR3 = 0.0F;
                    if (Math.abs(shapedR) < 1e-8) stageR4 = 0.0F;
                    else stageR4 = shapedR;

                    float outR = (inR - shapedR) * postFilter;
                    float clippedR;
                    if (outR <= -1.25F) clippedR = -0.984375F;
                    else if (outR >= 1.25F) clippedR = 0.984375F;
                    else if (outR != outR) clippedR = 0.0F;
                    else clippedR = outR * 1.1F - outR * 0.2F * outR * outR;

                    if (clippedR > 1.0F) clippedR = 1.0F;
                    else if (clippedR < -1.0F) clippedR = -1.0F;

                    historyB[idx] = clippedR;

                    stageR1 = nextR1;
                    stageL3 = nextL3;
                    idx++;
                    stageR2 = nextR2;
                    stageR3 = nextR3;
                }

                this.stateP = resonanceGain;
                this.stateQ = stageGain;
                this.stateR = stageFeedback;
                this.x1 = inLHist;
                this.x2 = stageL1;
                this.y1 = stageL2;
                this.y2 = stageL3;
                this.y3 = stageL4;
                this.historyE = inRHist;
                this.stateF = stageR1;
                this.stateG = stageR2;
                this.stateH = stageR3;
                this.stateI = stageR4;
                break;
            }

            // An unknown mode leaves both blocks as given and dirty unchanged.
            default:
                break;
        }

        this.dirty = writeHistory;
    }

    /**
     * Zeroes every history field used by any mode and raises dirty, so the first sample of the
     * next process rebuilds coefficients; the coefficient fields and the ladder's stateP to stateR
     * are left alone because that rebuild replaces them.
     */
    public void reset() {
        this.dirty = true;
        this.y5 = (this.y4 = (this.y3 = (this.y2 = (this.y1 = (this.x2 = (this.x1 = 0.0F))))));
        this.historyD = (this.historyC = (this.historyB = (this.historyA = 0.0F)));
        this.stateK = (this.stateJ = (this.stateI = (this.stateH = (this.stateG = (this.stateF = (this.historyE = 0.0F))))));
        this.stateO = (this.stateN = (this.stateM = (this.stateL = 0.0F)));
    }

    /**
     * Returns the cutoff multiplier to 1, undoing setVolume; both fields are reset because every
     * control tick rebuilds gainBase from volumeScale.
     */
    public void resetGains() {
        this.gainBase = 1.0f;
        this.volumeScale = 1.0f;
        this.dirty = true;
    }

    /**
     * Raises dirty so the new shape's coefficients are computed at the next first sample; filter
     * memory is kept, not cleared, and values outside 1 to 8 leave blocks untouched in process.
     */
    public void setMode(int idx) {
        this.mode = idx;
        this.dirty = true;
    }

    public void setVolume(float time) {
        // Sets the cutoff multiplier to time * invScale: a value equal to the reference frequency
        // gives 1, and twice it doubles the cutoff before the 14000 Hz clamp.
        this.volumeScale = this.gainBase = time * this.invScale;
        this.dirty = true;
    }

    /**
     * Repeating the current position returns without raising dirty. Otherwise currentFreq comes
     * straight from the table and lastPos matches, so updateCoefficients sees no change unless
     * modulation moves the position; idx times ten must index gainTable, and 50 reads entry 500.
     */
    public void setFrequencyIndex(int idx) {
        if (idx == this.sliderPos) {
            return;
        }

        this.sliderPos = idx;
        float normalized = idx;
        this.lastPos = normalized;
        this.targetFreq = this.currentFreq = this.bandFrequency(idx);
        this.dirty = true;
    }

    /**
     * Maps the 0-to-100 slider to currentGain, so 25 gives 0.25, and stores it as targetGain too,
     * so updateCoefficients starts from the same value and reports no change by itself.
     */
    public void setResonanceIndex(int idx) {
        if (idx == this.sliderGainPos) {
            return;
        }

        this.sliderGainPos = idx;
        float normalizedG = idx;
        this.currentGain = normalizedG / 100.0f;
        this.targetGain = this.currentGain;
        this.dirty = true;
    }

    /**
     * -1 matches none of the branches in updateCoefficients, so the source stops modulating there;
     * computeFrequency and computeGain still count it while it is enabled.
     */
    public void clearBandMode(int band) {
        this.bandStates[band].mode = -1;
    }

    public void disableBand(int band) {
        this.bandStates[band].enabled = false;
    }

    /**
     * Per-source settings, created by initialize with mode -1 and disabled; mode is read by
     * updateCoefficients, and enabled by computeFrequency and computeGain.
     */
    static class FilterBand {

        public int mode = -1;
        public boolean enabled = false;
    }
}
