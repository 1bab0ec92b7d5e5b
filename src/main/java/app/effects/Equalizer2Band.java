/*
 * Runs two EqFilter stages in series on the buffer, in place, each with its own signed gain and
 * band index, then soft-clips the result. The two gains arrive through setValue and
 * setSecondaryValueInternal, and the two band positions through onPrimaryChanged and
 * onSecondaryChanged. Each setter caches its last input and skips repeats, and the reset methods
 * restore -128 so the next value is applied. attachTo creates both filters and must run before
 * anything that touches them.
 */
package app.effects;

import app.audio.util.NumberFormats;
import audio.filter.WaveformSelector;
import dsp.EqFilter;
import sampler.AudioEncoder;

public class Equalizer2Band extends EffectBase {
    private EqFilter bandLow;
    private EqFilter bandHigh;
    private float gainLow = 0.0f;
    private float gainHigh = 0.0f;
    /**
     * -128 marks "nothing applied yet", so after construction or a reset any other value passes
     * the equality check.
     */
    private int gain1Slot = -128;
    private int gain2Slot = -128;
    private int freq1Slot = -128;
    private int freq2Slot = -128;

    public Equalizer2Band() {
        this.label = "Equalizer (2-Band)";
        this.primaryLabel = "Gain1";
        this.primaryShortLabel = "Gain1";
        this.secondaryLabel = "Gain2";
        this.secondaryShortLabel = "Gain2";
        this.tertiaryLabel = "Freq1";
        this.tertiaryShortLabel = "Freq1";
        this.quaternaryLabel = "Freq2";
        this.quaternaryShortLabel = "Freq2";
    }

    @Override
    public void onPrimaryChanged(int value) {
        if (value == freq1Slot) {
            return;
        }
        freq1Slot = value;
        // Repeats are skipped, so the filter is not retuned for an unchanged value.
        this.bandLow.setBandIndex(value);
    }

    @Override
    public void onSecondaryChanged(int value) {
        if (value == freq2Slot) {
            return;
        }
        freq2Slot = value;
        this.bandHigh.setBandIndex(value);
    }

    @Override
    public void onPrimaryReset() {
        this.gain1Slot = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.gain2Slot = -128;
    }

    @Override
    public void onPrimaryReset2() {
        this.freq1Slot = -128;
    }

    @Override
    public void onSecondaryReset2() {
        this.freq2Slot = -128;
    }

    int toRange(int n) {
        // Maps 0..100 onto -100..100; for example, 25 gives -50.
        return n * 2 - 100;
    }

    @Override
    public String formatValue(int value) {
        return NumberFormats.formatSigned(this.toRange(value));
    }

    /**
     * The getters return the cached slots in the order gain1, gain2, freq1, freq2.
     */
    @Override
    public int getPrimaryValue() {
        return this.gain1Slot;
    }

    @Override
    public String formatAlternate(int value) {
        return NumberFormats.formatSigned(this.toRange(value));
    }

    @Override
    public int getSecondaryValue() {
        return this.gain2Slot;
    }

    /**
     * Each frequency label comes from the filter that the matching band slot drives.
     */
    @Override
    public String formatSecondary(int value) {
        return this.bandLow.formatFrequency(value);
    }

    @Override
    public int getMaxValue() {
        return this.freq1Slot;
    }

    @Override
    public String formatToggle(int value) {
        return this.bandHigh.formatFrequency(value);
    }

    @Override
    public int getDefaultValue() {
        return this.freq2Slot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector output) {
        this.processor = output;
        // Both bands start with identical settings: mode 9, band index 60, bandwidth index 0. The
        // freq slots stay at -128, so the first band callback is applied even if it asks for 60.
        this.bandLow = new EqFilter(50.0f, 14000.0f, 0.5f, 0.5f);
        this.bandLow.setSampleRate(encoder);
        this.bandLow.setMode(9);
        this.bandLow.setBandIndex(60);
        this.bandLow.setBandwidthIndex(0);
        this.bandHigh = new EqFilter(50.0f, 14000.0f, 0.5f, 0.5f);
        this.bandHigh.setSampleRate(encoder);
        this.bandHigh.setMode(9);
        this.bandHigh.setBandIndex(60);
        this.bandHigh.setBandwidthIndex(0);
    }

    @Override
    public void applyEffect(float[][] output, float[][] audio, int length) {
        // The low band runs first and its output feeds the high band. Both write back into output.
        this.bandLow.process(output, length, true, this.gainLow);
        this.bandHigh.process(output, length, true, this.gainHigh);

        for (float[] channel : output) {
            for (int i = 0; i < length; ++i) {
                float sample = channel[i];
                // Soft clipping
                float clipped;
                // The cubic 1.1x - 0.2x^3 reaches 0.984375 at ±1.25 and is held at that value
                // beyond it.
                if (sample <= -1.25f) {
                    clipped = -0.984375f;
                } else if (sample >= 1.25f) {
                    clipped = 0.984375f;
                } else {
                    clipped = 1.1f * sample - 0.2f * sample * sample * sample;
                }

                channel[i] = clipped;
            }
        }
    }

    @Override
    public void resetState() {
        // Clears both filters' state. Gains and slots are kept.
        this.bandLow.reset();
        this.bandHigh.reset();
    }

    @Override
    public void setValue(int value) {
        if (value == this.gain1Slot) {
            return;
        }
        this.gain1Slot = value;
        // Maps 0..100 onto -1..1, then scales boosts by 1.5 and cuts by 0.9. Value 80 gives 0.6
        // and then 0.9; value 20 gives -0.6 and then -0.54.
        float gain = (float) this.toRange(value) / 100.0f;
        this.gainLow = gain;
        if (gain > 0.0f) {
            this.gainLow = gain * 1.5f;
        } else {
            this.gainLow = gain * 0.9f;
        }
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.gain2Slot) {
            return;
        }
        this.gain2Slot = value;
        // Same mapping as setValue, applied to the high band.
        float gain = (float) this.toRange(value) / 100.0f;
        this.gainHigh = gain;
        if (gain > 0.0f) {
            this.gainHigh = gain * 1.5f;
        } else {
            this.gainHigh = gain * 0.9f;
        }
    }
}
