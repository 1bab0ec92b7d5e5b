/*
 * Auto-pan effect that attenuates one stereo channel at a time according to the LFO buffer of its
 * WaveformSelector. The rate comes either from computePanRate or, when useTable is set, from
 * panBuffer, which process refills with tempo-synced rates built from the base class note lengths.
 * The secondary value sets the depth that scales the LFO before it is applied.
 */
package app.effects;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;

import audio.filter.Source;
import audio.filter.WaveformSelector;

import sampler.AudioEncoder;

public class AutoPanner extends EffectBase {
    private static final int SPEED_FLAGS = Source.MASK;

    private final float[] panBuffer = new float[18];

    protected float panDepth;
    private int leftCounter = -128;
    private int rightCounter = -128;

    public AutoPanner() {
        this.label = "Auto Panner";
        this.primaryLabel = "Rate";
        this.primaryShortLabel = "Rate";
        this.secondaryLabel = "Depth";
        this.secondaryShortLabel = "Depth";
        this.hasDefaultValue = true;
        this.mode = 1;
        setEnabled(true);
    }

    @Override
    public void onPrimaryReset() {
        this.leftCounter = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.rightCounter = -128;
    }

    /**
     * FastMath.lightnessToGain is applied twice before scaling and adding the 0.01 floor, so value
     * 0 still yields a non-zero rate.
     */
    float computePanRate(int value) {
        return 0.01f + ((float)FastMath.lightnessToGain(FastMath.lightnessToGain(value)) * 261.62f) / 100.0f;
    }

    /**
     * Splits 0..100 into 18 equal bands and reverses them: 0 maps to index 17, 50 gives 50 / 5.56
     * = 9 and so index 8, and 100 gives 18, clamped to 17, and so index 0.
     */
    int computePanIndex(int value) {
        int len = this.panBuffer.length;
        int idx = (int) (value / (100.0f / (float) len));
        if (idx >= len) {
            idx = len - 1;
        }
        return len - 1 - idx;
    }

    @Override
    public void process() {
        // deltaTime / 60 / 4 is divided by each note length, so longer divisions get
        // proportionally smaller rates.
        float baseRate = (0.016666668f * this.deltaTime) / 4.0f;
        float[] rates = EffectBase.noteLengths;
        float[] buf = this.panBuffer;
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = baseRate / rates[i];
        }
        // updateParameter first resets leftCounter to -128, so setValue does not skip the current
        // value and the refreshed table rate reaches the processor.
        this.updateParameter(this.leftCounter);
    }

    @Override
    public String formatValue(int value) {
        if (this.useTable) {
            return EffectBase.noteDivisions[computePanIndex(value)];
        }
        return NumberFormats.formatFrequencyOrTime(computePanRate(value));
    }

    @Override
    public int getPrimaryValue() {
        return this.leftCounter;
    }

    @Override
    public int getSecondaryValue() {
        return this.rightCounter;
    }

    @Override
    public void attachTo(AudioEncoder source, WaveformSelector selector) {
        this.processor = selector;
        // The encoder argument is not read; depth starts at 0.3 until a secondary value is set.
        this.panDepth = 0.3f;
    }

    @Override
    public void applyEffect(float[][] data, float[][] o2, int length) {
        float depth = this.panDepth;
        float[] buf = this.processor.buffer;
        float[] left = data[0];
        float[] right = data[1];
        float gain = 0.0f;
        int flags = SPEED_FLAGS;

        // bypass is static, so a single flag leaves every instance's audio untouched.
        if (EffectBase.bypass) {
            return;
        }

        for (int i = 0; i < length; i++) {
            // gain is refreshed only where i & Source.MASK is zero and held for the samples in
            // between.
            if ((i & flags) == 0) {
                gain = buf[i] * depth;
            }
            // Negative gain attenuates the right channel and positive gain the left: an LFO sample
            // of 0.5 at depth 0.3 gives 0.15, so left is scaled by 0.85.
            if (gain < 0.0f) {
                right[i] *= (1.0f - -gain);
            } else {
                left[i] *= (1.0f - gain);
            }
        }
    }

    @Override
    public void reset() {
        this.updateParameter(this.leftCounter);
    }

    @Override
    public void resetState() {
    }

    @Override
    public void setValue(int value) {
        if (value == this.leftCounter) {
            return;
        }
        this.leftCounter = value;
        // In table mode the band index picks a precomputed rate from panBuffer, so process must
        // have run for it to hold current values.
        float vol = this.useTable ? this.panBuffer[computePanIndex(value)] : computePanRate(value);
        this.processor.setRate(vol);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.rightCounter) {
            return;
        }
        this.rightCounter = value;
        // Depth is 0.1 plus 0.9 times the luminance mapping of the value, divided by 100.
        this.panDepth = 0.1f + (0.9f * FastMath.lightnessToLuminance(value)) / 100.0f;
    }
}
