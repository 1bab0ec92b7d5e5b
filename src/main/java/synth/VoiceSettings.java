package synth;

import app.core.PlaybackSessionBase;
import sampler.PitchUtil;
import sampler.SampleBuffer;

/**
 * VoiceSettings holds the settings of a synthesizer voice.
 *
 * <p>It supports scaling between the source buffer's rate and the engine's rate,
 * curve and tilt scaling, and copy operations.</p>
 */
public class VoiceSettings {
    /** Sample or waveform buffer used by this voice */
    public SampleBuffer source;

    /** Curve shape; sets baseScale */
    public byte curveShape = 0;

    /** Code passed to PitchUtil.centsToRatio when computing rate */
    public byte rateCode = 0;

    /** Depth in percent; sets tilt */
    public byte rateDepth = 0;

    /** Frequency derived from attackCode and rateCode */
    public float rate = PitchUtil.MIDDLE_C_FREQUENCY;

    /** Code passed to PitchUtil.midiToFrequency when computing rate */
    public byte attackCode = 60;

    public byte delayCode = 0;

    public byte sustainCode = 127;

    public byte releaseCode = 1;

    public byte levelCode = 127;

    public int targetIndex = -1;

    /** Lower bound in source sample frames (-1 if unset) */
    public float lowCut = -1;

    /** Upper bound in source sample frames (-1 if unset) */
    public float highCut = -1;

    public int mode = 0;

    /** baseScale reduced by a positive tilt */
    public float lowScale = 1;

    /** baseScale reduced by a negative tilt */
    public float highScale = 1;

    /** Scale derived from the curve shape */
    float baseScale = 1;

    /** Tilt between lowScale and highScale, rateDepth / 100 */
    float tilt = 0;

    /**
     * Updates the frequency from the attack and rate codes.
     */
    private void updateRate() {
        // rate is the frequency of attackCode divided by the ratio for rateCode.
        rate = PitchUtil.midiToFrequency(attackCode) / PitchUtil.centsToRatio(rateCode);
    }

    /**
     * Scales a value from one rate to another.
     *
     * @param value input value
     * @param from  source rate
     * @param to    target rate
     * @return scaled value
     */
    private static float scaleByRatio(float value, int from, int to) {
        // Computed in double. For example, 100 with from 44100 and to 48000 gives about 108.84.
        return (float) ((double) value * to / from);
    }

    /**
     * Converts a value to the source sample buffer's scale.
     *
     * @param value input value, or -1 for unset
     * @return scaled value for this voice's buffer
     */
    private float scaleToSource(float value) {
        // -1 passes through as the unset marker. Any other negative value is scaled.
        if (value == -1) return -1;
        // Multiplies by engine rate / source rate. This requires a source and a primaryEngine to
        // be set.
        return scaleByRatio(value, source.getSampleInfo().sampleRate, PlaybackSessionBase.primaryEngine.getOutputRate());
    }

    /**
     * Converts a value from the source sample buffer's scale back to the engine's.
     *
     * @param value input value in source sample scale, or -1 for unset
     * @return unscaled value
     */
    private float scaleFromSource(float value) {
        if (value == -1) return -1;
        return scaleByRatio(value, PlaybackSessionBase.primaryEngine.getOutputRate(), source.getSampleInfo().sampleRate);
    }

    /** Lower scale based on tilt */
    private float computeLowScale() {
        // For example, baseScale 1.5 with tilt 0.2 gives 1.2. computeHighScale mirrors this for
        // tilt -0.2.
        if (tilt <= 0) return baseScale;
        return (baseScale - tilt * baseScale);
    }

    /** Upper scale based on tilt */
    private float computeHighScale() {
        if (tilt >= 0) return baseScale;
        return (baseScale + tilt * baseScale);
    }

    /**
     * Copies full configuration state from another VoiceSettings instance.
     *
     * @param from source to copy from
     */
    public void copyFrom(VoiceSettings from) {
        // The buffer reference is shared, not copied.
        this.source = from.source;
        copyParams(from);
    }

    /**
     * Copies all settings except the source buffer from another instance.
     *
     * @param from source to copy from
     */
    public void copyParams(VoiceSettings from) {
        // The derived fields are copied as well, not recomputed, so they stay consistent with the
        // copied codes.
        attackCode = from.attackCode;
        rateCode = from.rateCode;
        rate = from.rate;
        rateDepth = from.rateDepth;
        tilt = from.tilt;

        curveShape = from.curveShape;
        baseScale = from.baseScale;
        lowScale = from.lowScale;
        highScale = from.highScale;

        delayCode = from.delayCode;
        sustainCode = from.sustainCode;
        releaseCode = from.releaseCode;
        levelCode = from.levelCode;

        targetIndex = from.targetIndex;

        lowCut = from.lowCut;
        highCut = from.highCut;
        mode = from.mode;
    }

    /** @return upper bound in the engine's scale */
    public float getHighCut() {
        return scaleFromSource(highCut);
    }

    /** @return lower bound in the engine's scale */
    public float getLowCut() {
        return scaleFromSource(lowCut);
    }

    /** @return length reported by the source buffer's info */
    public int getSourceLength() {
        return source.getSampleInfo().getFrameCount();
    }

    /** @return unit rate scaled to source buffer */
    public float getUnitRate() {
        return scaleToSource(1f);
    }

    /**
     * Sets the upper bound, limited to the last frame of the source.
     *
     * @param value new upper bound in the engine's scale
     */
    public void setHighCut(float value) {
        value = scaleToSource(value);
        // The limit is applied in source scale. An unset -1 stays -1.
        this.highCut = (value > (source.length - 1)) ? source.length - 1 : value;
    }

    /**
     * Sets the lower bound, limited to zero.
     *
     * @param value new lower bound in the engine's scale
     */
    public void setLowCut(float value) {
        value = scaleToSource(value);
        // An input of -1 becomes 0, so this setter cannot unset the bound.
        this.lowCut = (value < 0) ? 0 : value;
    }

    /**
     * Sets the curve shape and recalculates internal scaling.
     *
     * @param value curve shape
     */
    public void setCurve(byte value) {
        this.curveShape = value;
        // A positive shape gives 1 + shape / 50, so 100 becomes 3. Zero or negative gives 1 +
        // shape / 200, so -100 becomes 0.5. baseScale must be set before lowScale and highScale,
        // which read it.
        if (curveShape > 0) {
            baseScale = curveShape * 2f / 100f + 1;
        } else {
            baseScale = 1 + curveShape * (1 / 2f) / 100f;
        }
        lowScale = computeLowScale();
        highScale = computeHighScale();
    }

    /**
     * Sets the rate depth and recalculates internal scaling.
     *
     * @param value rate depth in percent
     */
    public void setRateDepth(byte value) {
        rateDepth = value;
        // A byte gives a tilt from -1.28 to 1.27.
        this.tilt = rateDepth / 100f;
        lowScale = computeLowScale();
        highScale = computeHighScale();
    }

    /**
     * Sets the attack code and recalculates rate.
     *
     * @param value attack code
     */
    public void setAttack(byte value) {
        this.attackCode = value;
        updateRate();
    }

    /**
     * Sets both the attack and rate codes and recalculates rate.
     *
     * @param attackVal new attack code
     * @param rateVal   new rate code
     */
    public void setAttackAndRate(byte attackVal, byte rateVal) {
        this.attackCode = attackVal;
        this.rateCode = rateVal;
        updateRate();
    }

    /**
     * Sets the rate code and recalculates rate.
     *
     * @param rateVal new rate code
     */
    public void setRateCode(byte rateVal) {
        this.rateCode = rateVal;
        updateRate();
    }
}
