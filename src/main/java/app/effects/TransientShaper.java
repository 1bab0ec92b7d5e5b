/*
 * Shapes transients of a stereo block in place. attachTo sets the two envelope coefficients from
 * the output rate, and setValue and setSecondaryValueInternal turn the Attack and Sustain knobs
 * into -1..1 amounts. applyEffect follows the louder channel, picks one of the two amounts for
 * each sample and multiplies both channels by the resulting gain. The envelope levels carry over
 * between blocks until resetState.
 */
package app.effects;

import audio.filter.WaveformSelector;

import sampler.AudioEncoder;

/**
 * Follows the level with a fast and a slow envelope. Where the fast one is above the slow one the
 * signal is a transient and Attack scales it; elsewhere Sustain does. 50 leaves either unchanged,
 * 0 takes it down by 12 dB and 100 up by 12 dB.
 */
public class TransientShaper extends EffectBase {
    private static final float MAX_DB = 12.0f;
    private int sampleRate;
    private float fastCoeff;
    private float slowCoeff;
    private float fastLevel;
    private float slowLevel;
    private float attackAmount;
    private float sustainAmount;
    /**
     * -128 matches no knob value, so after a reset the next set call re-applies the amount even if
     * the value is unchanged.
     */
    private int attackSlot = -128;
    private int sustainSlot = -128;

    public TransientShaper() {
        this.label = "Transient Shaper";
        this.primaryLabel = "Attack";
        this.primaryShortLabel = "Attk";
        this.secondaryLabel = "Sustain";
        this.secondaryShortLabel = "Sust";
        this.hasDefaultValue = true;
    }

    /**
     * Example: 0 gives -1, 50 gives 0, 75 gives 0.5.
     */
    private static float amountFor(int value) {
        return (value - 50) / 50.0f;
    }

    /**
     * One-pole smoothing step for a time constant in ms: 1 ms at 48000 Hz gives 1 - exp(-1/48),
     * about 0.0206.
     */
    private static float coefficient(float ms, int rate) {
        return (float) (1.0 - Math.exp(-1000.0 / (ms * rate)));
    }

    @Override
    public void onPrimaryReset() {
        this.attackSlot = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.sustainSlot = -128;
    }

    @Override
    public String formatValue(int value) {
        return formatDb(amountFor(value) * MAX_DB);
    }

    @Override
    public String formatAlternate(int value) {
        return formatDb(amountFor(value) * MAX_DB);
    }

    private static String formatDb(float db) {
        // Rounds half away from zero to one decimal, so 70 formats as +4.8dB.
        return (db > 0 ? "+" : "") + ((int) (db * 10.0f + (db < 0 ? -0.5f : 0.5f))) / 10.0f + "dB";
    }

    @Override
    public int getPrimaryValue() {
        return this.attackSlot;
    }

    @Override
    public int getSecondaryValue() {
        return this.sustainSlot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector selector) {
        this.processor = selector;
        this.sampleRate = encoder.getOutputRate();
        // Until attachTo runs, both coefficients are 0, the levels never rise and every sample
        // takes the Sustain gain.
        this.fastCoeff = coefficient(1.0f, this.sampleRate);
        this.slowCoeff = coefficient(50.0f, this.sampleRate);
    }

    @Override
    public void applyEffect(float[][] data, float[][] sidechain, int length) {
        float[] left = data[0];
        float[] right = data[1];
        float fast = this.fastLevel;
        float slow = this.slowLevel;
        float fastC = this.fastCoeff;
        float slowC = this.slowCoeff;
        float attack = this.attackAmount;
        float sustain = this.sustainAmount;
        for (int i = 0; i < length; i++) {
            float l = left[i] < 0.0f ? -left[i] : left[i];
            float r = right[i] < 0.0f ? -right[i] : right[i];
            float level = l > r ? l : r;
            fast += fastC * (level - fast);
            slow += slowC * (level - slow);
            float db;
            if (fast > slow && fast > 1e-6f) {
                // How far the transient stands out, 0..1 for up to 12 dB above the body
                float rise = (float) (20.0 * Math.log10(fast / (slow + 1e-9f))) / MAX_DB;
                // Example: fast 0.5 over slow 0.25 is about 6 dB, a rise of about 0.5, so Attack
                // 100 adds about 6 dB; the rise is capped at 12 dB.
                db = attack * MAX_DB * (rise > 1.0f ? 1.0f : rise);
            } else {
                db = sustain * MAX_DB;
            }
            float gain = (float) Math.pow(10.0, db / 20.0);
            left[i] *= gain;
            right[i] *= gain;
        }
        // Stored back so that the next block continues the envelopes without a jump.
        this.fastLevel = fast;
        this.slowLevel = slow;
    }

    @Override
    public void resetState() {
        this.fastLevel = 0.0f;
        this.slowLevel = 0.0f;
    }

    @Override
    public void setValue(int value) {
        if (value == this.attackSlot) {
            return;
        }
        this.attackSlot = value;
        this.attackAmount = amountFor(value);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.sustainSlot) {
            return;
        }
        this.sustainSlot = value;
        this.sustainAmount = amountFor(value);
    }
}
