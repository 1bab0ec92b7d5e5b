/*
 * Applies stereo balance and a volume preset through a StereoBalance object. Each parameter's last
 * value is cached and repeats are skipped, and the reset methods restore -128 so the next value is
 * applied. attachTo only creates the balance object, and it must run before applyEffect or either
 * setter.
 */
package app.effects;

import app.audio.util.NumberFormats;
import audio.dsp.StereoBalance;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class PanVolEffect extends EffectBase {
    private StereoBalance panner;
    private int panSlot = -128;
    private int volSlot = -128;

    public PanVolEffect() {
        this.label = "Pan/Vol";
        this.primaryLabel = "Pan";
        this.primaryShortLabel = "Pan";
        this.secondaryLabel = "Vol";
        this.secondaryShortLabel = "Vol";
    }

    @Override
    public void onPrimaryReset() {
        this.panSlot = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.volSlot = -128;
    }

    int toRange(int n) {
        return n * 2 - 100;
    }

    @Override
    public String formatValue(int value) {
        return NumberFormats.formatSigned(this.toRange(value));
    }

    @Override
    public int getPrimaryValue() {
        return this.panSlot;
    }

    @Override
    public int getSecondaryValue() {
        return this.volSlot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector output) {
        this.panner = new StereoBalance();
    }

    @Override
    public void applyEffect(float[][] output, float[][] audio, int length) {
        this.panner.applyBalance(output, length);
    }

    @Override
    public void resetState() {
    }

    @Override
    public void setValue(int value) {
        if (value == this.panSlot) {
            return;
        }
        this.panSlot = value;
        // The balance is sent as -100..100 (for example, 75 gives 50), which fits in a byte.
        this.panner.setBalance((byte)this.toRange(value));
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.volSlot) {
            return;
        }
        this.volSlot = value;
        // The volume is passed through unmapped, only cast to a byte.
        this.panner.setPreset((byte)value);
    }
}
