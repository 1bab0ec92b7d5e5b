/*
 * Mixes a filtered copy of the signal back into the dry signal by a signed amount, then soft-clips
 * the sum. setValue sets that amount. setSecondaryValueInternal and onSecondaryChanged are passed
 * on to the inner FilterModule. onPrimaryChanged sets a rate on the WaveformSelector, taken either
 * from a table that process() fills or from a continuous curve. Each setter caches its last input
 * and skips repeats, and the reset methods restore -128 so the next value is applied. attachTo
 * creates the filter and the buffers, so it must run before any method that uses them.
 */
package app.effects;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.dsp.FilterModule;
import audio.filter.WaveformSelector;
import java.lang.reflect.Array;
import sampler.AudioEncoder;

public class Equalizer1Band extends EffectBase {
    private FilterModule filter = null;
    /**
     * Each slot field holds the last value applied. -128 means nothing has been applied yet, so
     * any later value other than -128 fails the equality check and is applied.
     */
    private int gainIndex = -128;
    private int rateIndex = -128;
    /**
     * Per-band rates that process() rebuilds. They are read through bandIndexFor, which is
     * reversed, so entry 0 serves the top of the 0-100 range.
     */
    private final float[] bandGains = new float[NUM_BANDS];
    private int bandGainSlot = -128;
    private int bandFreqSlot = -128;
    private static final int NUM_BANDS = 18;
    private float feedback;
    private float[][] buffers;

    public Equalizer1Band() {
        this.label = "Equalizer (1-Band)";
        this.primaryLabel = "Gain";
        this.primaryShortLabel = "Gain";
        this.secondaryLabel = "Freq";
        this.secondaryShortLabel = "Freq";
        this.tertiaryLabel = "LFO:rate";
        this.tertiaryShortLabel = "LFO:r";
        this.quaternaryLabel = "LFO:depth";
        this.quaternaryShortLabel = "LFO:d";
        this.hasDefaultValue = true;
        this.mode = 2;
    }

    @Override
    public void onPrimaryChanged(int value) {
        if (value == bandGainSlot) {
            return;
        }
        bandGainSlot = value;
        // In table mode the rate snaps to one of the 18 precomputed band rates. Otherwise it
        // follows computeBandGain continuously.
        float gain = useTable ? bandGains[bandIndexFor(value)] : computeBandGain(value);
        this.processor.setRate(gain);
    }

    @Override
    public void onSecondaryChanged(int value) {
        if (value == bandFreqSlot) {
            return;
        }
        bandFreqSlot = value;
        this.filter.onSecondaryChanged(value);
    }

    @Override
    public void setUseTable(boolean use) {
        super.setUseTable(use);
        this.filter.setUseTable(use);
    }

    @Override
    public void onPrimaryReset() {
        this.gainIndex = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.rateIndex = -128;
    }

    @Override
    public void onPrimaryReset2() {
        this.bandGainSlot = -128;
    }

    @Override
    public void onSecondaryReset2() {
        this.bandFreqSlot = -128;
    }

    int toRange(int n) {
        // Maps 0..100 onto -100..100: 0 gives -100, 50 gives 0 and 75 gives 50.
        return n * 2 - 100;
    }

    float computeBandGain(int n) {
        // Takes 0.4999 of the lightness curve and adds 0.01 as an offset.
        return FastMath.lightnessToGain(n) * 49.99f / 100.0f + 0.01f;
    }

    // Maps a 0-100 value to a band index, counted from the end of the table.
    int bandIndexFor(int n) {
        int length = this.bandGains.length;
        // Each band covers 100/18 (about 5.56) units. n = 30 gives 5.4, truncated to 5, so 12 is
        // returned. n = 100 gives 18, which is clamped to 17, so 0 is returned.
        int index = (int) ((float) n / (100.0f / (float) length));
        if (index >= length) {
            index = length - 1;
        }
        return length - 1 - index;
    }

    @Override
    public void process() {
        // 0.016666668 is 1/60, so baseRate equals deltaTime / 240. A deltaTime of 120 gives 0.5,
        // and a note length of 2 then gives a band rate of 0.25.
        float baseRate = this.deltaTime * 0.016666668f / 4.0f;
        float[] modulatedSteps = EffectBase.noteLengths;
        float[] gains = this.bandGains;
        // Reads the first 18 entries of noteLengths, one for each band.
        for (int i = 0, gainsLength = gains.length; i < gainsLength; i++) {
            float modulatedStep = modulatedSteps[i];
            gains[i] = baseRate / modulatedStep;
        }
        this.setPrimaryValue(this.bandGainSlot);
    }

    @Override
    public String formatValue(int value) {
        return NumberFormats.formatSigned(this.toRange(value));
    }

    /**
     * The four getters return the cached slots in the order gain, filter value, band slot and
     * filter-frequency slot.
     */
    @Override
    public int getPrimaryValue() {
        return this.gainIndex;
    }

    @Override
    public String formatAlternate(int value) {
        return this.filter.formatValue(value);
    }

    @Override
    public int getSecondaryValue() {
        return this.rateIndex;
    }

    @Override
    public String formatSecondary(int value) {
        if (useTable) {
            // Uses the same index mapping as onPrimaryChanged, so the label names the table entry
            // that this value selects.
            return EffectBase.noteDivisions[bandIndexFor(value)];
        }
        return NumberFormats.formatFrequencyOrTime(computeBandGain(value));
    }

    @Override
    public int getMaxValue() {
        return this.bandGainSlot;
    }

    @Override
    public String formatToggle(int value) {
        return this.filter.formatToggle(value);
    }

    @Override
    public int getDefaultValue() {
        return this.bandFreqSlot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector output) {
        this.processor = output;
        // Scratch buffers are sized [channels][frameSize]. applyEffect copies length samples into
        // them, so length must not exceed the frame size.
        int[] dimensions = new int[]{encoder.getChannels(), encoder.getFrameSize()};
        buffers = (float[][]) Array.newInstance(Float.TYPE, dimensions);
        // The filter shares this effect's encoder and output and starts with fixed settings (slope
        // type 9, value 50, secondary 0).
        this.filter = new FilterModule(50.0f, 14000.0f, 0.5f, 0.5f);
        this.filter.attachTo(encoder, output);
        this.filter.setSlopeType(9);
        this.filter.setValue(50);
        this.filter.setSecondaryValueInternal(0);
    }

    @Override
    public void applyEffect(float[][] output, float[][] audio, int length) {
        float[][] buffers = this.buffers;
        float feedback = this.feedback;

        // Only channels 0 and 1 are copied, so at least two channels are required. The filter then
        // works on the copy and leaves the dry signal in output untouched.
        System.arraycopy(output[0], 0, buffers[0], 0, length);
        System.arraycopy(output[1], 0, buffers[1], 0, length);

        this.filter.applyEffect(buffers, null, length);

        for (int channel = 0, c = output.length; channel < c; ++channel) {
            float[] outputChannel = output[channel];
            float[] filteredChannel = buffers[channel];
            for (int i = 0; i < length; ++i) {
                // A positive feedback adds the filtered signal and a negative one subtracts it. At
                // 0 the dry sample passes to the clipper unchanged.
                float filterContribution = filteredChannel[i] * feedback;
                float sum = outputChannel[i] + filterContribution;

                // Soft clipping of the mixed signal
                float clipped;
                // The cubic meets the clamp at the threshold: 1.1*1.25 - 0.2*1.25^3 = 1.375 -
                // 0.390625 = 0.984375, so the curve has no jump there.
                if (sum <= -1.25f) {
                    clipped = -0.984375f;
                } else if (sum >= 1.25f) {
                    clipped = 0.984375f;
                } else {
                    clipped = 1.1f * sum - 0.2f * sum * sum * sum;
                }

                outputChannel[i] = clipped;
            }
        }
    }

    @Override
    public void reset() {
        this.setPrimaryValue(this.bandGainSlot);
    }

    @Override
    public void resetState() {
        this.filter.resetState();
    }

    @Override
    public void setTimeDelta(float dt) {
        // The time delta, enable state and table mode are all forwarded, so the inner filter
        // tracks this effect.
        super.setTimeDelta(dt);
        this.filter.setTimeDelta(dt);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.filter.setEnabled(enabled);
    }

    @Override
    public void setValue(int value) {
        if (value == this.gainIndex) {
            return;
        }
        this.gainIndex = value;
        // Value 100 gives 1.0 and a feedback of 1.5. Value 0 gives -1.0 and a feedback of -0.9.
        // Value 50 gives 0.
        float gain = (float) this.toRange(value) / 100.0f;
        this.feedback = gain;
        if (gain > 0.0f) {
            this.feedback = gain * 1.5f;
        } else {
            this.feedback = gain * 0.9f;
        }
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.rateIndex) {
            return;
        }
        this.rateIndex = value;
        // Drives the inner filter's own setValue, which replaces the 50 set in attachTo.
        this.filter.setValue(value);
    }
}
