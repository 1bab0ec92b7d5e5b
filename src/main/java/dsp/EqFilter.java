package dsp;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import app.util.RoundingUtils;

import sampler.AudioEncoder;

/**
 * Stereo filter that rewrites both buffer rows in place. Mode 1 is low-pass, 2 is high-pass and 9
 * is band-pass; any other mode leaves the samples untouched. Setters only store values and set
 * dirty, and process recomputes the coefficients.
 */
public class EqFilter {

    // --- Constants ---
    public static final double NEXT_PI = Math.nextUp(Math.PI);
    private static final double DENORM_SCALE = Double.longBitsToDouble(4841369599423283200L);
    private static final double SCALE_HIGH = Double.longBitsToDouble(4363988038922010624L);
    private static final double MANTISSA_ONE = Double.longBitsToDouble(4503599627370496L);
    private static final double LN_2 = StrictMath.log(2.0);
    private static final double LARGE_SCALE = Double.longBitsToDouble(4649454530587146735L);
    private static final double SMALL_SCALE = Double.longBitsToDouble(-4573606559926636463L);
    private static final double[] EXP_TABLE = MathTables.expTable;
    private static final double[] EXP_NEG_TABLE = MathTables.expNegTable;
    private static final double[] EXP_COARSE_TABLE = MathTables.expCoarse;
    private static final double INV_STEP = DENORM_SCALE / LN_2;
    private static final double MAX_SCALE = DENORM_SCALE * 1023.0;
    private static final double TABLE_LOG_SIZE = Math.ceil((StrictMath.log(0.7357588823428847 + LN_2) - LN_2 - StrictMath.log(LN_2)) * INV_STEP);
    private static final double[] LOOKUP_TABLE = MathTables.logTable;
    private static final double[] RECIPROCAL_TABLE = MathTables.reciprocalTable;
    private static final double[] POW2_TABLE = MathTables.pow2Table;

    // --- Precomputed function tables ---
    public static final float[] SINE_TABLE = MathTables.sinTable;
    public static final float[] SINH_TABLE = MathTables.sinhTable;
    public static final float[] COSINE_TABLE = MathTables.cosTable;
    /**
     * High-pass reads entry (int)(normalized * 4096 + 0.5), which is 205 to 1843 after its clamps.
     * Low-pass uses 0.5 - normalized, which is 205 to 1638. Band-pass masks its indices to
     * 0..8191.
     */
    public static final float[] WARP_TABLE = MathTables.tanTable;

    // --- Curve mapping a slider index to a normalized frequency ---
    static final float[] WINDOW_TABLE = FastMath.LIGHTNESS_GAIN_TABLE_NORMALIZED;

    // --- Constants ---
    static final float SQRT2 = (float) StrictMath.sqrt(2.0);
    static final float SQRT2_MINUS = SQRT2 - 0.05F;
    static final float LN2_FLOAT = (float) StrictMath.log(2.0);

    // --- Filter coefficients ---
    float a1;
    float a2;
    float b0;
    float b1;
    float b2;

    // --- Filter state ---
    float x1;
    float x2;
    float y1;
    float y2;
    float x1Right;
    float x2Right;
    float y1Right;
    float y2Right;

    // --- Cached parameters ---
    int sampleRate;
    float invSampleRate;
    /**
     * Stays 0 until setSampleRate runs, so until then indexToFrequency returns 0 for any positive
     * frequency.
     */
    int nyquist;
    float halfInvRate;

    // --- Parameter ranges ---
    private float minGain;
    private float maxGain;
    private float gainRange;
    private float minFrequency;
    private float maxFrequency;
    private float frequencyRange;

    // --- Current cutoff frequency ---
    float frequency;

    private int mode;
    private float bandwidth;
    private int bandIndex;
    private int bandwidthIndex;

    // --- Dirty flag ---
    protected boolean dirty;

    /**
     * Cutoff range 1 to 14000, bandwidth range 0.5 to 10.
     */
    public EqFilter() {
        this(1.0F, 14000.0F);
    }

    public EqFilter(float minGain, float maxGain) {
        this(minGain, maxGain, 0.5F, 10.0F);
    }

    public EqFilter(float minGain, float maxGain, float minFrequency, float maxFrequency) {
        // Only mode, bandIndex and bandwidthIndex keep the values from this block; the assignments
        // below replace the rest.
        this.minGain = 1.0F;
        this.maxGain = 14000.0F;
        this.gainRange = this.maxGain - this.minGain;
        this.frequency = 14000.0F;
        this.minFrequency = 0.5F;
        this.maxFrequency = 10.0F;
        this.frequencyRange = this.maxFrequency - this.minFrequency;
        this.mode = 1;
        this.bandwidth = 0.5F;
        this.bandIndex = (int) FastMath.lightnessToLuminance(100.0F * 14000.0F / 14000.0F);
        this.bandwidthIndex = 0;

        this.minGain = minGain;
        this.maxGain = maxGain;
        this.gainRange = maxGain - minGain;
        // Cutoff starts at the top of its range and bandwidth at the bottom of its own.
        this.frequency = maxGain;
        this.minFrequency = minFrequency;
        this.maxFrequency = maxFrequency;
        this.frequencyRange = maxFrequency - minFrequency;
        this.bandwidth = minFrequency;
    }

    public String formatFrequency(int bandIndex) {
        // The cast truncates, so 7000.5 prints as "7000Hz".
        return String.valueOf((int) indexToFrequency(bandIndex)) + "Hz";
    }

    float indexToFrequency(int bandIndex) {
        // bandIndex * 10 must be a valid WINDOW_TABLE index. With the default range and a table
        // value of 0.5: 1 + 0.5 * 13999 = 7000.5, which is then capped at nyquist.
        float result = this.minGain + WINDOW_TABLE[bandIndex * 10] * this.gainRange;
        return result > (float) this.nyquist ? (float) this.nyquist : result;
    }

    public int getBandIndex() {
        return this.bandIndex;
    }

    public void setBandIndex(int bandIndex) {
        // A repeated index does nothing, even if setFrequency has moved frequency since this index
        // was last set.
        if (this.bandIndex != bandIndex) {
            this.bandIndex = bandIndex;
            this.frequency = indexToFrequency(bandIndex);
            this.dirty = true;
        }
    }

    public String formatGain(int bandwidthIndex) {
        // Shows the bandwidth for that index, rounded to one decimal.
        return String.valueOf(RoundingUtils.roundFloat(indexToBandwidth(bandwidthIndex), 1));
    }

    public void setBandwidthIndex(int bandwidthIndex) {
        if (this.bandwidthIndex != bandwidthIndex) {
            this.bandwidthIndex = bandwidthIndex;
            this.bandwidth = indexToBandwidth(bandwidthIndex);
            this.dirty = true;
        }
    }

    float indexToBandwidth(int bandwidthIndex) {
        // Index 0 gives minFrequency and 100 gives maxFrequency; with the defaults, 50 gives 0.5 +
        // 50 * 9.5 / 100 = 5.25.
        return this.minFrequency + (float) bandwidthIndex * this.frequencyRange / 100.0F;
    }

    public void setSampleRate(AudioEncoder encoder) {
        this.sampleRate = encoder.getOutputRate();
        float halfSampleRate = 0.5F * (float) this.sampleRate;
        // At 44100 Hz: nyquist is 22050 and invSampleRate about 2.17e-5.
        this.nyquist = (int) halfSampleRate;
        // Reciprocal of the sample rate, scaled by 0.957
        this.invSampleRate = 1.0F / (float) this.sampleRate * 0.957F;
        this.halfInvRate = 1.0F / halfSampleRate;
        // Clears history and sets dirty so the coefficients follow the new rate. A frequency
        // already stored is not re-clamped to the new nyquist.
        this.reset();
    }

    public void setMode(int mode) {
        // Modes share the coefficient fields, so dirty forces the new mode's coefficients to be
        // computed before its first sample.
        this.mode = mode;
        this.dirty = true;
    }

    public void setFrequency(float frequency) {
        // The nyquist cap runs first, so the range clamp below wins when the two disagree. With
        // nyquist 22050 and maxGain 14000, 30000 becomes 14000.
        if (frequency > (float) this.nyquist) {
            frequency = (float) this.nyquist;
        }

        if (frequency > this.maxGain) {
            frequency = this.maxGain;
        } else if (frequency < this.minGain) {
            frequency = this.minGain;
        }

        this.frequency = frequency;
        this.dirty = true;
    }

    public void reset() {
        // Coefficients are kept; dirty makes process rebuild them.
        this.dirty = true;
        this.y2 = 0.0F;
        this.y1 = 0.0F;
        this.x2 = 0.0F;
        this.x1 = 0.0F;
        this.y2Right = 0.0F;
        this.y1Right = 0.0F;
        this.x2Right = 0.0F;
        this.x1Right = 0.0F;
    }

    /**
     * buffer needs two rows, each with at least numSamples entries. In mixMode the dry input stays
     * at full level and dryWetMix scales only the processed part: input 0.2, processed 0.3 and mix
     * 0.5 give 0.35.
     */
    public void process(float[][] buffer, int numSamples, boolean mixMode, float dryWetMix) {
        // Kept in a local so one block recomputes at most once.
        boolean needRecalc = this.dirty;
        float maxFreq = this.maxGain;
        int filterMode = this.mode;
        float[] leftChannel = buffer[0];
        // Both rows are read before the mode is checked, so even an unknown mode needs two rows.
        float[] rightChannel = buffer[1];

        float invSampleRateLocal;
        float b0;
        float b1;
        float b2;
        float a1;
        float a2;
        float x1;
        float x2;
        float y1;
        float y2;
        float x1Right;
        float x2Right;
        float y1Right;
        float y2Right;

        // With an unknown mode no case runs and dirty stays set.
        switch (filterMode) {
            case 1:  // Butterworth low-pass
                // Work is done on locals that are written back after the loop; a field written
                // inside the loop would be overwritten by that write-back.
                invSampleRateLocal = this.invSampleRate;
                b0 = this.b0;
                b1 = this.b1;
                b2 = this.b2;
                a1 = this.a1;
                a2 = this.a2;
                x1 = this.x1;
                x2 = this.x2;
                y1 = this.y1;
                y2 = this.y2;
                x1Right = this.x1Right;
                x2Right = this.x2Right;
                y1Right = this.y1Right;
                y2Right = this.y2Right;

                for (int i = 0; i < numSamples; i++) {
                    // Recomputed at the first sample rather than before the loop, so an empty
                    // block leaves dirty set.
                    if (needRecalc) {
                        float cutoff = this.frequency;
                        // The floor here is 80, even though setFrequency allows values down to
                        // minGain.
                        if (cutoff < 80.0F) {
                            cutoff = 80.0F;
                        } else if (cutoff > maxFreq) {
                            cutoff = maxFreq;
                        }

                        // At 48000 Hz, a 12000 Hz cutoff gives 12000 * 0.957 / 48000 = 0.239.
                        float normalized = cutoff * invSampleRateLocal;
                        if (normalized > 0.45F) {
                            normalized = 0.45F;
                        }

                        // cotangent of pi * normalized
                        float warp;
                        // Below 0.1 the table index nears 2048, where the cotangent rises steeply,
                        // so 1/(pi * normalized) is used instead.
                        if (normalized < 0.1F) {
                            warp = 1.0F / (normalized * 3.1415927F);
                        } else {
                            warp = WARP_TABLE[(int) ((0.5F - normalized) * 4096.0F + 0.5F)];
                        }

                        // At normalized 0.25, warp is 1: b0 = 0.293, b1 = 0.586, b2 = 0.293, a1 =
                        // 0, a2 = 0.172.
                        float warpSquared = warp * warp;
                        float damping = SQRT2 * warp;
                        b0 = 1.0F / (damping + 1.0F + warpSquared);
                        b1 = b0 * 2.0F;
                        a1 = (1.0F - warpSquared) * b1;
                        b2 = b0;
                        a2 = (1.0F - damping + warpSquared) * b0;
                        needRecalc = false;
                    }

                    float inLeft = leftChannel[i];
                    // Output uses the raw input and history; the clamping below only affects what
                    // is stored for later samples.
                    float outLeft = b0 * inLeft + b1 * x1 + x2 * b2 - a1 * y1 - y2 * a2;

                    // flush tiny values and limit the filter state
                    float clampedInLeft;
                    // Flushing tiny magnitudes lets a decaying tail reach exact zero, and the 1.5
                    // limit keeps the stored feedback bounded.
                    if ((inLeft <= 0.0F ? -inLeft : inLeft) < 1e-08) {
                        clampedInLeft = 0.0F;
                    } else if (inLeft < -1.5F) {
                        clampedInLeft = -1.5F;
                    } else if (inLeft > 1.5F) {
                        clampedInLeft = 1.5F;
                    } else {
                        clampedInLeft = inLeft;
                    }

                    // Clamped in place because it moves into x2 at the end of the sample.
                    if ((x1 <= 0.0F ? -x1 : x1) < 1e-08) {
                        x1 = 0.0F;
                    } else if (x1 < -1.5F) {
                        x1 = -1.5F;
                    } else if (x1 > 1.5F) {
                        x1 = 1.5F;
                    }

                    float clampedOutLeft;
                    if ((outLeft <= 0.0F ? -outLeft : outLeft) < 1e-08) {
                        clampedOutLeft = 0.0F;
                    } else if (outLeft < -1.5F) {
                        clampedOutLeft = -1.5F;
                    } else if (outLeft > 1.5F) {
                        clampedOutLeft = 1.5F;
                    } else {
                        clampedOutLeft = outLeft;
                    }

                    if ((y1 <= 0.0F ? -y1 : y1) < 1e-08) {
                        y1 = 0.0F;
                    } else if (y1 < -1.5F) {
                        y1 = -1.5F;
                    } else if (y1 > 1.5F) {
                        y1 = 1.5F;
                    }

                    // saturate
                    float saturatedLeft;
                    // The 1.25 cut points match the cubic: 1.1 * 1.25 - 0.2 * 1.25^3 = 0.984375,
                    // so the curve has no jump. NaN fails both comparisons and is output as 0.
                    if (outLeft <= -1.25F) {
                        saturatedLeft = -0.984375F;
                    } else if (outLeft >= 1.25F) {
                        saturatedLeft = 0.984375F;
                    } else if (outLeft != outLeft) {
                        saturatedLeft = 0.0F;
                    } else {
                        saturatedLeft = outLeft * 1.1F - outLeft * 0.2F * outLeft * outLeft;
                    }

                    if (mixMode) {
                        leftChannel[i] = inLeft + dryWetMix * saturatedLeft;
                    } else {
                        leftChannel[i] = saturatedLeft;
                    }

                    // Right channel
                    float inRight = rightChannel[i];
                    float outRight = b0 * inRight + b1 * x1Right + x2Right * b2 - a1 * y1Right - a2 * y2Right;

                    float clampedInRight;
                    if ((inRight <= 0.0F ? -inRight : inRight) < 1e-08) {
                        clampedInRight = 0.0F;
                    } else if (inRight < -1.5F) {
                        clampedInRight = -1.5F;
                    } else if (inRight > 1.5F) {
                        clampedInRight = 1.5F;
                    } else {
                        clampedInRight = inRight;
                    }

                    if ((x1Right <= 0.0F ? -x1Right : x1Right) < 1e-08) {
                        x1Right = 0.0F;
                    } else if (x1Right < -1.5F) {
                        x1Right = -1.5F;
                    } else if (x1Right > 1.5F) {
                        x1Right = 1.5F;
                    }

                    float clampedOutRight = (outRight <= 0.0F ? -outRight : outRight) < 1e-08 ? 0.0F
                            : outRight < -1.5F ? -1.5F : outRight > 1.5F ? 1.5F : outRight;

                    // Runs after outRight is computed, so it moves the previous y1Right into
                    // y2Right for the next sample.
                    y2Right = y1Right;
                    if ((y2Right <= 0.0F ? -y2Right : y2Right) < 1e-08) {
                        y2Right = 0.0F;
                    } else if (y2Right < -1.5F) {
                        y2Right = -1.5F;
                    } else if (y2Right > 1.5F) {
                        y2Right = 1.5F;
                    }

                    // saturate right
                    float saturatedRight;
                    if (outRight <= -1.25F) {
                        saturatedRight = -0.984375F;
                    } else if (outRight >= 1.25F) {
                        saturatedRight = 0.984375F;
                    } else if (outRight != outRight) {
                        saturatedRight = 0.0F;
                    } else {
                        saturatedRight = outRight * 1.1F - outRight * 0.2F * outRight * outRight;
                    }

                    if (mixMode) {
                        rightChannel[i] = inRight + dryWetMix * saturatedRight;
                    } else {
                        rightChannel[i] = saturatedRight;
                    }

                    y1Right = clampedOutRight;
                    // x2 must take x1 before x1 is overwritten, and the same holds for y2 and y1.
                    x2 = x1;
                    x1 = clampedInLeft;
                    y2 = y1;
                    y1 = clampedOutLeft;
                    x2Right = x1Right;
                    x1Right = clampedInRight;
                }

                // Coefficients are written back too, so the next block reuses them while dirty is
                // clear.
                this.b0 = b0;
                this.b1 = b1;
                this.b2 = b2;
                this.a1 = a1;
                this.a2 = a2;
                this.x1 = x1;
                this.x2 = x2;
                this.y1 = y1;
                this.y2 = y2;
                this.x1Right = x1Right;
                this.x2Right = x2Right;
                this.y1Right = y1Right;
                this.y2Right = y2Right;
                break;
            case 2:  // Butterworth high-pass
                invSampleRateLocal = this.invSampleRate;
                b0 = this.b0;
                b1 = this.b1;
                b2 = this.b2;
                a1 = this.a1;
                a2 = this.a2;
                x1 = this.x1;
                x2 = this.x2;
                y1 = this.y1;
                y2 = this.y2;
                x1Right = this.x1Right;
                x2Right = this.x2Right;
                y1Right = this.y1Right;
                y2Right = this.y2Right;

                for (int i = 0; i < numSamples; i++) {
                    if (needRecalc) {
                        float cutoff = this.frequency;
                        if (cutoff < 80.0F) {
                            cutoff = 80.0F;
                        } else if (cutoff > maxFreq) {
                            cutoff = maxFreq;
                        }

                        float normalized = cutoff * invSampleRateLocal;
                        if (normalized > 0.45F) {
                            normalized = 0.45F;
                        } else if (normalized < 0.0001F) {
                            normalized = 0.0001F;
                        }

                        // tangent of pi * normalized
                        float warp;
                        // Below 0.05, pi * normalized replaces the table lookup.
                        if (normalized < 0.05F) {
                            warp = normalized * 3.1415927F;
                        } else {
                            warp = WARP_TABLE[(int) (normalized * 4096.0F + 0.5F)];
                        }

                        // At normalized 0.25, warp is 1: b0 = 0.293, b1 = -0.586, b2 = 0.293, a1 =
                        // 0, a2 = 0.172.
                        float warpSquared = warp * warp;
                        float damping = SQRT2 * warp;
                        b0 = 1.0F / (damping + 1.0F + warpSquared);
                        a1 = b0 * 2.0F * (warpSquared - 1.0F);
                        b2 = b0;
                        b1 = -2.0F * b0;
                        a2 = (1.0F - damping + warpSquared) * b0;
                        needRecalc = false;
                    }

                    float inLeft = leftChannel[i];
                    float outLeft = b0 * inLeft + b1 * x1 + x2 * b2 - a1 * y1 - y2 * a2;

                    // flush tiny values and limit the filter state
                    float clampedInLeft;
                    if ((inLeft <= 0.0F ? -inLeft : inLeft) < 1e-08) {
                        clampedInLeft = 0.0F;
                    } else if (inLeft < -1.5F) {
                        clampedInLeft = -1.5F;
                    } else if (inLeft > 1.5F) {
                        clampedInLeft = 1.5F;
                    } else {
                        clampedInLeft = inLeft;
                    }

                    if ((x1 <= 0.0F ? -x1 : x1) < 1e-08) {
                        x1 = 0.0F;
                    } else if (x1 < -1.5F) {
                        x1 = -1.5F;
                    } else if (x1 > 1.5F) {
                        x1 = 1.5F;
                    }

                    float clampedOutLeft;
                    if ((outLeft <= 0.0F ? -outLeft : outLeft) < 1e-08) {
                        clampedOutLeft = 0.0F;
                    } else if (outLeft < -1.5F) {
                        clampedOutLeft = -1.5F;
                    } else if (outLeft > 1.5F) {
                        clampedOutLeft = 1.5F;
                    } else {
                        clampedOutLeft = outLeft;
                    }

                    if ((y1 <= 0.0F ? -y1 : y1) < 1e-08) {
                        y1 = 0.0F;
                    } else if (y1 < -1.5F) {
                        y1 = -1.5F;
                    } else if (y1 > 1.5F) {
                        y1 = 1.5F;
                    }

                    // saturate
                    float saturatedLeft;
                    if (outLeft <= -1.25F) {
                        saturatedLeft = -0.984375F;
                    } else if (outLeft >= 1.25F) {
                        saturatedLeft = 0.984375F;
                    } else if (outLeft != outLeft) {
                        saturatedLeft = 0.0F;
                    } else {
                        saturatedLeft = outLeft * 1.1F - outLeft * 0.2F * outLeft * outLeft;
                    }

                    if (mixMode) {
                        leftChannel[i] = inLeft + dryWetMix * saturatedLeft;
                    } else {
                        leftChannel[i] = saturatedLeft;
                    }

                    // Right channel
                    float inRight = rightChannel[i];
                    float outRight = b0 * inRight + b1 * x1Right + b2 * x2Right - a1 * y1Right - y2Right * a2;

                    float clampedInRight;
                    if ((inRight <= 0.0F ? -inRight : inRight) < 1e-08) {
                        clampedInRight = 0.0F;
                    } else if (inRight < -1.5F) {
                        clampedInRight = -1.5F;
                    } else if (inRight > 1.5F) {
                        clampedInRight = 1.5F;
                    } else {
                        clampedInRight = inRight;
                    }

                    // Moves the clamped x1Right into x2Right before x1Right takes the new input at
                    // the end of the loop.
                    x2Right = (x1Right <= 0.0F ? -x1Right : x1Right) < 1e-08 ? 0.0F
                            : x1Right < -1.5F ? -1.5F : x1Right > 1.5F ? 1.5F : x1Right;

                    float clampedOutRight = (outRight <= 0.0F ? -outRight : outRight) < 1e-08 ? 0.0F
                            : outRight < -1.5F ? -1.5F : outRight > 1.5F ? 1.5F : outRight;

                    y2Right = y1Right;
                    if ((y2Right <= 0.0F ? -y2Right : y2Right) < 1e-08) {
                        y2Right = 0.0F;
                    } else if (y2Right < -1.5F) {
                        y2Right = -1.5F;
                    } else if (y2Right > 1.5F) {
                        y2Right = 1.5F;
                    }

                    // saturate right
                    float saturatedRight;
                    if (outRight <= -1.25F) {
                        saturatedRight = -0.984375F;
                    } else if (outRight >= 1.25F) {
                        saturatedRight = 0.984375F;
                    } else if (outRight != outRight) {
                        saturatedRight = 0.0F;
                    } else {
                        saturatedRight = outRight * 1.1F - outRight * 0.2F * outRight * outRight;
                    }

                    if (mixMode) {
                        rightChannel[i] = inRight + dryWetMix * saturatedRight;
                    } else {
                        rightChannel[i] = saturatedRight;
                    }

                    // x2 = x1 must stay before x1 = clampedInLeft, and y2 = y1 before y1 =
                    // clampedOutLeft.
                    y2 = y1;
                    x1Right = clampedInRight;
                    y1 = clampedOutLeft;
                    y1Right = clampedOutRight;
                    x2 = x1;
                    x1 = clampedInLeft;
                }

                this.b0 = b0;
                this.b1 = b1;
                this.b2 = b2;
                this.a1 = a1;
                this.a2 = a2;
                this.x1 = x1;
                this.x2 = x2;
                this.y1 = y1;
                this.y2 = y2;
                this.x1Right = x1Right;
                this.x2Right = x2Right;
                this.y1Right = y1Right;
                this.y2Right = y2Right;
                break;
            case 9: // Band-pass
                invSampleRateLocal = this.invSampleRate;
                b0 = this.b0;
                a1 = this.a1;
                a2 = this.a2;
                x1 = this.x1;
                x2 = this.x2;
                y1 = this.y1;
                y2 = this.y2;
                x1Right = this.x1Right;
                x2Right = this.x2Right;
                y1Right = this.y1Right;
                y2Right = this.y2Right;

                for (int i = 0; i < numSamples; i++) {
                    if (needRecalc) {
                        float bandwidth = this.bandwidth;
                        float cutoff = this.frequency;
                        if (cutoff < 80.0F) {
                            cutoff = 80.0F;
                        } else if (cutoff > maxFreq) {
                            cutoff = maxFreq;
                        }

                        // Angle per sample in radians, capped at 1.5.
                        float omega = cutoff * invSampleRateLocal * 6.2831855F;
                        if (omega > 1.5F) {
                            omega = 1.5F;
                        }

                        // Rounded to a whole number; at the 1.5 cap it is (int)(1955.7 + 0.5) =
                        // 1956.
                        float tableIndex = (int) (omega * 1303.7972F + 0.5F);
                        // Dividing by 2 * bandwidth lowers the tangent index as bandwidth grows,
                        // and the masks keep both indices within 0..8191. With bandwidth 0.5 the
                        // index equals tableIndex.
                        float tanVal = WARP_TABLE[(int) (tableIndex / (bandwidth * 2.0F) + 0.5F) & 0x1fff];
                        // Stored values are half the effective ones, because the sum below is
                        // doubled. Effective a2 = (1 - t) / (1 + t), b0 = (1 - a2) / 2 and a1 = (1
                        // + a2) * cos. With t = 1, the stored a2 is 0 and b0 is 0.25.
                        a2 = (1.0F - tanVal) / (tanVal + 1.0F) * 0.5F;
                        b0 = (0.5F - a2) / 2.0F;
                        a1 = (a2 + 0.5F) * COSINE_TABLE[(int) (tableIndex + 0.5F) & 0x1fff];
                        needRecalc = false;
                    }

                    float inLeft = leftChannel[i];
                    // Computes (input - x2) * b0 + a1 * y1 - a2 * y2, doubled to undo the
                    // half-scale coefficients.
                    float outLeft = ((inLeft - x2) * b0 + a1 * y1 - y2 * a2) * 2.0F;

                    // flush tiny values and limit the filter state
                    float clampedInLeft;
                    if ((inLeft <= 0.0F ? -inLeft : inLeft) < 1e-08) {
                        clampedInLeft = 0.0F;
                    } else if (inLeft < -1.5F) {
                        clampedInLeft = -1.5F;
                    } else if (inLeft > 1.5F) {
                        clampedInLeft = 1.5F;
                    } else {
                        clampedInLeft = inLeft;
                    }

                    if ((x1 <= 0.0F ? -x1 : x1) < 1e-08) {
                        x1 = 0.0F;
                    } else if (x1 < -1.5F) {
                        x1 = -1.5F;
                    } else if (x1 > 1.5F) {
                        x1 = 1.5F;
                    }

                    float clampedOutLeft;
                    if ((outLeft <= 0.0F ? -outLeft : outLeft) < 1e-08) {
                        clampedOutLeft = 0.0F;
                    } else if (outLeft < -1.5F) {
                        clampedOutLeft = -1.5F;
                    } else if (outLeft > 1.5F) {
                        clampedOutLeft = 1.5F;
                    } else {
                        clampedOutLeft = outLeft;
                    }

                    if ((y1 <= 0.0F ? -y1 : y1) < 1e-08) {
                        y1 = 0.0F;
                    } else if (y1 < -1.5F) {
                        y1 = -1.5F;
                    } else if (y1 > 1.5F) {
                        y1 = 1.5F;
                    }

                    // saturate
                    float saturatedLeft;
                    if (outLeft <= -1.25F) {
                        saturatedLeft = -0.984375F;
                    } else if (outLeft >= 1.25F) {
                        saturatedLeft = 0.984375F;
                    } else if (outLeft != outLeft) {
                        saturatedLeft = 0.0F;
                    } else {
                        saturatedLeft = outLeft * 1.1F - outLeft * 0.2F * outLeft * outLeft;
                    }

                    if (mixMode) {
                        leftChannel[i] = inLeft + dryWetMix * saturatedLeft;
                    } else {
                        leftChannel[i] = saturatedLeft;
                    }

                    // Right channel
                    float inRight = rightChannel[i];
                    float outRight = ((inRight - x2Right) * b0 + a1 * y1Right - y2Right * a2) * 2.0F;

                    float clampedInRight;
                    if ((inRight <= 0.0F ? -inRight : inRight) < 1e-08) {
                        clampedInRight = 0.0F;
                    } else if (inRight < -1.5F) {
                        clampedInRight = -1.5F;
                    } else if (inRight > 1.5F) {
                        clampedInRight = 1.5F;
                    } else {
                        clampedInRight = inRight;
                    }

                    // The clamped x1Right goes straight into x2Right before x1Right takes the new
                    // input at the end of the loop; y1Right moves into y2Right the same way below.
                    if ((x1Right <= 0.0F ? -x1Right : x1Right) < 1e-08) {
                        x2Right = 0.0F;
                    } else if (x1Right < -1.5F) {
                        x2Right = -1.5F;
                    } else if (x1Right > 1.5F) {
                        x2Right = 1.5F;
                    } else {
                        x2Right = x1Right;
                    }

                    float clampedOutRight = (outRight <= 0.0F ? -outRight : outRight) < 1e-08 ? 0.0F
                            : outRight < -1.5F ? -1.5F : outRight > 1.5F ? 1.5F : outRight;

                    if ((y1Right <= 0.0F ? -y1Right : y1Right) < 1e-08) {
                        y2Right = 0.0F;
                    } else if (y1Right < -1.5F) {
                        y2Right = -1.5F;
                    } else if (y1Right > 1.5F) {
                        y2Right = 1.5F;
                    } else {
                        y2Right = y1Right;
                    }

                    // saturate right
                    float saturatedRight;
                    if (outRight <= -1.25F) {
                        saturatedRight = -0.984375F;
                    } else if (outRight >= 1.25F) {
                        saturatedRight = 0.984375F;
                    } else if (outRight != outRight) {
                        saturatedRight = 0.0F;
                    } else {
                        saturatedRight = outRight * 1.1F - outRight * 0.2F * outRight * outRight;
                    }

                    if (mixMode) {
                        rightChannel[i] = inRight + dryWetMix * saturatedRight;
                    } else {
                        rightChannel[i] = saturatedRight;
                    }

                    y1Right = clampedOutRight;
                    x1Right = clampedInRight;
                    x2 = x1;
                    x1 = clampedInLeft;
                    y2 = y1;
                    y1 = clampedOutLeft;
                }

                this.b0 = b0;
                this.a1 = a1;
                this.a2 = a2;
                this.x1 = x1;
                this.x2 = x2;
                this.y1 = y1;
                this.y2 = y2;
                this.x1Right = x1Right;
                this.x2Right = x2Right;
                this.y1Right = y1Right;
                this.y2Right = y2Right;
                break;
        }

        // Stays true if no sample ran, so the next call still recomputes.
        this.dirty = needRecalc;
    }
}
