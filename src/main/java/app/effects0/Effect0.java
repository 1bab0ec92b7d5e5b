/*
 * Compresses a stereo block in place. attachTo takes the output rate and builds the attack and
 * release coefficients, and the set and change methods map four 0..100 knobs to threshold, ratio,
 * attack and release. applyEffect runs one envelope over the detection signal, turns it into dB,
 * asks gainDb for the reduction and applies it with makeup gain to both channels. The envelope
 * carries across blocks until resetState, and each knob keeps its last value in a slot so that
 * repeated values skip the work.
 */
package app.effects0;

import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

/**
 * Compressor/Limiter: a feed-forward compressor on the louder channel's peak. Above the threshold
 * the level rises only by 1/ratio; a ratio of 100 is a limiter. The side-chain input, when given,
 * drives the detection.
 */
public class Effect0 extends EffectBase {
    /**
     * Used by updateCoefficients until attachTo supplies the encoder's rate.
     */
    protected int sampleRate = 44100;
    protected float thresholdDb = -20.0f;
    protected float ratio = 4.0f;
    protected float attackMs = 10.0f;
    protected float releaseMs = 100.0f;
    protected float makeupDb = 0.0f;
    /** Detects the mean square instead of the peak. */
    protected boolean rms = false;
    /** Width of the soft knee in dB, 0 for a hard knee. */
    protected float kneeDb = 0.0f;

    private float attackCoeff;
    private float releaseCoeff;
    private float envelope;
    /**
     * -128 matches no knob value, so after a reset the next value is applied even if it is
     * unchanged.
     */
    private int thresholdSlot = -128;
    private int ratioSlot = -128;
    private int attackSlot = -128;
    private int releaseSlot = -128;

    public Effect0() {
        this.label = "Compressor/Limiter";
        this.primaryLabel = "Thresh.";
        this.primaryShortLabel = "Thres";
        this.secondaryLabel = "Ratio";
        this.secondaryShortLabel = "Ratio";
        this.tertiaryLabel = "Attack";
        this.tertiaryShortLabel = "Attk";
        this.quaternaryLabel = "Release";
        this.quaternaryShortLabel = "Rel";
        this.hasDefaultValue = true;
    }

    /** 0 gives -40 dB, 100 gives 0 dB. */
    protected float thresholdFor(int value) {
        // Linear: 50 gives -20 dB, 75 gives -10 dB.
        return value * 40.0f / 100.0f - 40.0f;
    }

    /** 0 gives 1:1, 50 about 5.75:1; 100 limits. */
    protected float ratioFor(int value) {
        if (value >= 100) {
            return Float.POSITIVE_INFINITY;
        }
        float f = value / 100.0f;
        // Quadratic: 50 gives 1 + 19 * 0.25 = 5.75. At 100 the infinite ratio makes 1/ratio 0, so
        // levels above the threshold are pulled back to it.
        return 1.0f + 19.0f * f * f;
    }

    /** The cubic taper gives finer control at short times. */
    protected static float taper(int value, float min, float max) {
        float f = value / 100.0f;
        // Example: 50 on attack (0.1 to 100 ms) gives 0.1 + 0.125 * 99.9, about 12.6 ms.
        return min + f * f * f * (max - min);
    }

    protected void applySecondary(int value) {
        this.ratio = ratioFor(value);
    }

    protected void applyTertiary(int value) {
        this.attackMs = taper(value, 0.1f, 100.0f);
        updateCoefficients();
    }

    protected String formatTertiary(int value) {
        return NumberFormats.formatTimeMs(taper(value, 0.1f, 100.0f));
    }

    protected static String formatDb(float db) {
        // Rounds half away from zero to one decimal with no plus sign: -20 gives -20.0dB.
        return ((int) (db * 10.0f + (db < 0 ? -0.5f : 0.5f))) / 10.0f + "dB";
    }

    protected void updateCoefficients() {
        // Must rerun whenever a time or the rate changes, which applyTertiary, onSecondaryChanged
        // and attachTo do.
        this.attackCoeff = (float) (1.0 - Math.exp(-1000.0 / (this.attackMs * this.sampleRate)));
        this.releaseCoeff = (float) (1.0 - Math.exp(-1000.0 / (this.releaseMs * this.sampleRate)));
    }

    /** Gain change in dB for a detected level in dB. */
    float gainDb(float levelDb) {
        // Example with a hard knee: threshold -20, ratio 4 and level -8 give an over of 12 and a
        // slope of -0.75, so the gain is -9 dB and the output is -17 dB.
        float over = levelDb - this.thresholdDb;
        float slope = 1.0f / this.ratio - 1.0f;
        float knee = this.kneeDb;
        // Inside the knee, for an over from -knee/2 to knee/2, a parabola runs from 0 to slope *
        // knee/2 and meets the hard-knee line at both ends.
        if (knee > 0.0f && 2.0f * over > -knee && 2.0f * over < knee) {
            float x = over + knee / 2.0f;
            return slope * x * x / (2.0f * knee);
        }
        return over > 0.0f ? slope * over : 0.0f;
    }

    /**
     * Drives the attack time (0.1 to 100 ms) and is guarded by its own slot.
     */
    @Override
    public void onPrimaryChanged(int value) {
        if (value == this.attackSlot) {
            return;
        }
        this.attackSlot = value;
        applyTertiary(value);
    }

    /**
     * Drives the release time, 5 to 1000 ms, on the same cubic taper.
     */
    @Override
    public void onSecondaryChanged(int value) {
        if (value == this.releaseSlot) {
            return;
        }
        this.releaseSlot = value;
        this.releaseMs = taper(value, 5.0f, 1000.0f);
        updateCoefficients();
    }

    @Override
    public void onPrimaryReset() {
        this.thresholdSlot = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.ratioSlot = -128;
    }

    @Override
    public void onPrimaryReset2() {
        this.attackSlot = -128;
    }

    @Override
    public void onSecondaryReset2() {
        this.releaseSlot = -128;
    }

    @Override
    public String formatValue(int value) {
        return formatDb(thresholdFor(value));
    }

    @Override
    public String formatAlternate(int value) {
        float r = ratioFor(value);
        return Float.isInfinite(r) ? "Limit" : NumberFormats.formatDecimalOptionalPad(r, false) + ":1";
    }

    @Override
    public String formatSecondary(int value) {
        return formatTertiary(value);
    }

    @Override
    public String formatToggle(int value) {
        return NumberFormats.formatTimeMs(taper(value, 5.0f, 1000.0f));
    }

    @Override
    public int getPrimaryValue() {
        return this.thresholdSlot;
    }

    @Override
    public int getSecondaryValue() {
        return this.ratioSlot;
    }

    /**
     * Reports the attack slot; getDefaultValue below reports the release slot.
     */
    @Override
    public int getMaxValue() {
        return this.attackSlot;
    }

    @Override
    public int getDefaultValue() {
        return this.releaseSlot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector selector) {
        this.processor = selector;
        this.sampleRate = encoder.getOutputRate();
        updateCoefficients();
    }

    @Override
    public void applyEffect(float[][] data, float[][] sidechain, int length) {
        // Detection reads the side-chain when one is given, but the gain always lands on data;
        // both need two channels of at least length samples.
        float[][] source = sidechain != null ? sidechain : data;
        float[] inLeft = source[0];
        float[] inRight = source[1];
        float[] left = data[0];
        float[] right = data[1];
        float env = this.envelope;
        float attack = this.attackCoeff;
        float release = this.releaseCoeff;
        float makeup = (float) Math.pow(10.0, this.makeupDb / 20.0);
        boolean meanSquare = this.rms;
        for (int i = 0; i < length; i++) {
            float l = inLeft[i] < 0.0f ? -inLeft[i] : inLeft[i];
            float r = inRight[i] < 0.0f ? -inRight[i] : inRight[i];
            float level = l > r ? l : r;
            if (meanSquare) {
                level *= level;
            }
            // Uses the attack coefficient while the level rises above the envelope and the release
            // coefficient while it falls.
            env += (level > env ? attack : release) * (level - env);
            // A mean-square envelope is already squared, hence 10 instead of 20; below 1e-9 the
            // level is pinned at -180 dB instead of taking the log of near zero.
            float levelDb = env > 1e-9f
                    ? (float) ((meanSquare ? 10.0 : 20.0) * Math.log10(env)) : -180.0f;
            float gain = (float) Math.pow(10.0, gainDb(levelDb) / 20.0) * makeup;
            // Like the gate, the output is clamped to -1..1, which catches what passes before
            // the attack has caught up.
            left[i] = clamp(left[i] * gain);
            right[i] = clamp(right[i] * gain);
        }
        this.envelope = env;
    }

    private static float clamp(float v) {
        return v > 1.0f ? 1.0f : (v < -1.0f ? -1.0f : v);
    }

    @Override
    public void resetState() {
        this.envelope = 0.0f;
    }

    @Override
    public void setValue(int value) {
        // Repeated values return early, so thresholdDb is only recomputed on a change.
        if (value == this.thresholdSlot) {
            return;
        }
        this.thresholdSlot = value;
        this.thresholdDb = thresholdFor(value);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.ratioSlot) {
            return;
        }
        this.ratioSlot = value;
        applySecondary(value);
    }
}
