/*
 * Base for the oscillators that a WaveformSelector switches between. Phase is kept in table units
 * from 0 to 1024 and advanced by phaseIncrement per frame. The setters only record a frequency, a
 * pending start phase or the dirty flag, and the subclass generate applies them when it next
 * rebuilds the increment. updatePitch adds exponential pitch modulation from the shared sources,
 * computed with the table-based exp, log and pow here, and reports when baseFrequency changed.
 * configure must run first to set the sources, their modes and the output rate used as pitch.
 */
package audio.filter;

import app.audio.util.MathTables;
import sampler.AudioEncoder;

public abstract class ToneGenerator {

    public static final double PI_NEXT_UP = Math.nextUp(StrictMath.PI);

    private static final double scaleUp = Double.longBitsToDouble(0x4330000000000000L);
    private static final double scaleDown = Double.longBitsToDouble(0x3c90000000000000L);
    private static final double subnormalLimit = Double.longBitsToDouble(0x0010000000000000L);
    private static final double LN2 = StrictMath.log(2.0);

    private static final double expOverflowLimit = Double.longBitsToDouble(0x40862e42fefa39efL);
    private static final double expUnderflowLimit = Double.longBitsToDouble(0xc0874910d52d3051L);
    private static final double[] expTable = MathTables.expTable;
    private static final double[] expNegTable = MathTables.expNegTable;
    private static final double[] expCoarse = MathTables.expCoarse;

    private static final double invLn2Scale = scaleUp / LN2;
    private static final double maxExponentScale = scaleUp * 1023;
    private static final double logLimitIndex = Math.ceil((StrictMath.log(0.7357588823428847d + LN2) - LN2  - StrictMath.log(LN2)) * invLn2Scale);
    private static final double[] logOffsetTable = MathTables.logTable;
    private static final double[] reciprocalTable = MathTables.reciprocalTable;
    private static final double[] pow2Table = MathTables.pow2Table;


    /**
     * 2^11, so pow(POW_BASE, v) is 2^(11v) and a value of 1 raises the frequency by eleven
     * octaves.
     */
    private static final float POW_BASE = (float)StrictMath.pow(2, 11);

    /**
     * Shared with WaveformSelector and the other generators; modes[i] gives the role of
     * sources[i].
     */
    protected Source[] sources;
    protected int[] modes;
    protected boolean dirty;
    /**
     * Table position, wrapping at 1024.
     */
    protected float phase = 0;
    /**
     * Phase advance per frame, 1024 × baseFrequency / pitch.
     */
    protected float phaseIncrement = 1;
    protected int rate = 0;
    /**
     * Output rate in frames per second, set by configure.
     */
    protected float pitch = 0;
    protected boolean enabled = false;
    protected boolean sustain = false;
    /**
     * Set after a one-shot cycle wraps while sustain is on.
     */
    protected boolean done = false;
    /**
     * Negative means no pending phase; generate applies a non-negative one at its next increment
     * rebuild and then sets it back to -1.
     */
    protected float pendingPhase = -1f;
    /**
     * Unmodulated frequency in cycles per second; baseFrequency holds this value after pitch
     * modulation.
     */
    protected float frequency = 1f;
    protected float baseFrequency = 1;

    /**
     * Splits a into a whole part xHi and a multiple xLo of 1/1024, multiplies the table entries
     * for both, and corrects the remainder x (below 1/1024) with the series 1 + x + x²/2 + x³/6 +
     * x⁴/24; for a = 2.5 that gives xHi 2, xLo 512 and x 0.
     */
    public static double exp(double a) {
        if (a >= 0.0) { // value is positive
            if (a > expOverflowLimit) {
                return Double.POSITIVE_INFINITY;
            }

            // Split into the whole part and multiples of 1/1024
            int xInt = (int) (1024.0 * a);
            int xHi = xInt >> 10;
            int xLo = xInt - (xHi << 10);

            double x = a - xHi - xLo * 0.0009765625;

            return expTable[xHi] * (expCoarse[xLo + 1024]
                    * (x * (((0.041666666666666664 * x + 0.16666666666666666) * x + 0.5) * x + 1.0) + 1.0));
        }

        double limit = expUnderflowLimit;
        if (!(a >= limit)) {
            // below the limit the result is zero, NaN stays NaN
            return !(a < limit) ? Double.NaN : 0.0;
        }

        // Both parts round toward zero, so for a = -2.5 xHi is -2 and xLo is -512; the offset of
        // 1024 keeps the expCoarse index in (0, 1024].
        int xInt = -(int) -(1024.0 * a);
        int xHi = -(-xInt >> 10);
        int xLo = xInt - (xHi << 10);
        double hi = xHi;

        double x = a - hi - xLo * 0.0009765625;

        double val = expNegTable[-xHi] * (expCoarse[xLo + 1024]
                * (x * (((0.041666666666666664 * x + 0.16666666666666666) * x + 0.5) * x + 1.0) + 1.0));

        // Integer parts below -705 are scaled by scaleDown after the table product.
        return !(hi >= -705.0) ? val * scaleDown : val;
    }

    /**
     * Returns the natural log: positive infinity for infinity, negative infinity for 0, and NaN
     * for negative input or NaN.
     */
    public static double log(double a) {
        double offset = 0.0;
        if (a > 0.0) {
            if (a == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            if (a > 0.95) {
                if (a < 1.14) {
                    // Series around 1
                    var divAPlusB = (a - 1.0) / (a + 1.0);

                    return  divAPlusB*(2 +
                            (divAPlusB * divAPlusB) *
                                    (0.6666666666666666 +
                                            (divAPlusB * divAPlusB) * (0.4 +
                                                    (divAPlusB * divAPlusB) * (0.2857142857142857 +
                                                            (divAPlusB * divAPlusB) * (0.2222222222222222
                                                                    + (divAPlusB * divAPlusB) * 0.18181818181818182)))));
                }
            } else if (a < subnormalLimit) {
                // Scale subnormals into the normal range
                a *= scaleUp;
                // The result is corrected by -52·ln2 for this scaling.
                offset = -52.0 * LN2;
            }

            // Exponent and the top 12 mantissa bits
            int bits = (int) (Double.doubleToRawLongBits(a) >> 32);
            // Unbiased binary exponent from the high word; bits << 12 >>> 20 drops the sign and
            // exponent and keeps the top 12 mantissa bits, giving an index from 0 to 4095.
            int exponent = (bits >> 20) - 1023;
            int mantissa = bits << 12 >>> 20;

            // x is the small residue left after scaling by the two table entries; the result adds
            // exponent·ln2, the table term for the mantissa and the series x - x²/2 + x³/3.
            double x = a * pow2Table[-exponent + 1074] * reciprocalTable[mantissa] - 1.0;

            return offset + exponent * LN2 + (logOffsetTable[mantissa] + x * (1.0 - (0.5 - 0.3333333333333333 * x) * x));
        }

        if (a == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }

        return Double.NaN;
    }

    /**
     * Real power built as exp(log(a)·b); for a of 0 or below, it takes the magnitude and restores
     * the sign according to whether b is an odd integer, so pow(-2, 3) is -exp(3·log 2), about -8.
     * A b of 0 gives 1 and a b of 1 gives a, before any other check.
     */
    public static double pow(double a, double b) {
        if (b == 0.0) {
            return 1.0;
        }

        if (b == 1.0) {
            return a;
        }

        if (a <= 0.0) {
            // Sign of the result: 1 for even integers, -1 for odd integers, 0 for non-integers
            int sign = 1;

            // Exponents of size 2·scaleUp or more are left with sign 1; smaller ones are tested as
            // int when they fit and as long otherwise, where NaN is caught.
            if (!((b <= 0.0 ? -b : b) >= 2 * scaleUp)) {
                if ((b <= 0.0 ? -b : b) <= 2.147483647E9) {
                    final int yi = (int) b;
                    if (b != yi) {
                        sign = 0;
                    } else if ((yi & 1) != 0) {
                        sign = -1;
                    }
                } else {
                    final long yl = (long) b;
                    if (b != yl) {
                        if (b != b) {
                            return Double.NaN;
                        }
                        sign = 0;
                    } else if ((yl & 1L) != 0L) {
                        sign = -1;
                    }
                }
            }

            // Signed zero base: odd negative exponents keep the sign of zero through 1/a, and odd
            // positive ones return a itself.
            if (a == 0.0) { // +-0.0^b
                if (b < 0.0) {
                    return sign < 0 ? 1.0 / a : Double.POSITIVE_INFINITY;
                }
                return sign >= 0 ? 0.0 : a;
            }

            if (a == Double.NEGATIVE_INFINITY) {
                if (sign < 0) {
                    return b < 0.0 ? -0.0 : Double.NEGATIVE_INFINITY;
                }
                return !(b < 0.0) ? Double.POSITIVE_INFINITY : 0.0;
            }

            // A non-integer exponent of a negative base has no real result.
            return sign != 0 ? sign * exp(log(-a) * b) : Double.NaN;
        }

        return exp(log(a) * b);
    }

    /**
     * Adds, to a copy of frequency, the change each pitch-mode source with non-zero gain makes,
     * frequency × (2^(11·gain³·v) - 1), clamping to [0.01, 261.63] after each source; v is the
     * buffer value at index, mapped to [0, 1] for looping sources. Frequency 2, gain 0.5 and a
     * looping value of 0 give v 0.5, exponent 0.6875 and a base of about 3.22. Returns true only
     * when the result differs from baseFrequency.
     */
    protected final boolean updatePitch(int index, Source[] sources, int[] modes) {
        float frequency = this.frequency;
        float base = frequency;
        boolean changed = false;

        int length = sources.length;
        for (int i = 0; i < length; i++) {
            Source source = sources[i];
            float gain = source.gain;
            if (gain != 0.0f) {
                // Modes other than 0 leave the pitch unchanged; WaveformSelector.mixSources
                // handles mode 1.
                if (modes[i] == 0) {
                    // Pitch modulation: scales by 2^(11 * gain^3 * value)
                    float cubic = gain * gain * gain;

                    float oscillation = source.looping ? source.buffer[index] * 0.5f + 0.5f : source.buffer[index];
                    float value = cubic * oscillation;

                    base += (float) pow(POW_BASE, value) * frequency - frequency;

                    if (base > 261.63f) {
                        base = 261.63f;
                    } else if (base < 0.01f) {
                        base = 0.01f;
                    }
                }
            }
        }

        if (base != this.baseFrequency) {
            this.baseFrequency = base;
            changed = true;
        }

        return changed;
    }

    public abstract void generate(float[] buffer, int length);

    public void configure(AudioEncoder encoder, Source[] sources, int[] modes) {
        this.sources = sources;
        this.modes = modes;

        int rate = encoder.getOutputRate();

        // The output rate becomes both pitch and rate; pendingPhase 0 restarts the phase at the
        // next increment rebuild.
        this.pitch = rate;
        this.rate = rate;
        this.frequency = 1.0f;
        this.pendingPhase = 0;
    }

    protected void setFrequencyStart(float position) {
        // Negative positions are ignored; otherwise done is cleared and the phase is queued for
        // the next generate call.
        if (position >= 0) {
            this.done = false;
            this.dirty = true;
            this.pendingPhase = position;
        }
    }

    protected void setStart(float start) {
        // Unlike setFrequencyStart, this also moves phase immediately, so getPhase sees the new
        // value before the next generate call.
        if (start >= 0) {
            this.phase = start;
            this.done = false;
            this.dirty = true;
            this.pendingPhase = start;
        }
    }

    public void setFrequency(float frequency) {
        // Setting baseFrequency too means the new frequency applies at once, before updatePitch
        // reapplies any modulation.
        this.baseFrequency = frequency;
        this.frequency = frequency;
        this.dirty = true;
    }

    public void setFrequencyAndPhase(float frequency, float position) {
        // A negative position leaves no phase pending; done is not cleared here.
        this.baseFrequency = frequency;
        this.frequency = frequency;
        this.dirty = true;
        this.pendingPhase = position;
    }

}
