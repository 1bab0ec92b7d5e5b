/*
 * Polyphonic sample player that starts a pooled SampleVoice for each flag event and mixes the
 * active voices into the output buffers. One shared Voice2 carries the sample, pitch, start ratio
 * and stereo gain that every new voice starts from, and the parameter setters write into it.
 * initFromConfig must run before any other call, because it creates the pool, mixer and Voice2
 * that the other methods use. Only parameter 0, the source level, is supported; any other
 * parameter or static parameter throws.
 */
package app.audio;

import java.util.Iterator;

import app.audio.util.FastMath;

import audio.dsp.ChannelBuffer;
import app.pool.ParamPool;
import sampler.AudioEncoder;
import sampler.SampleBuffer;
import sampler.SampleVoice;
import sampler.Voice2;

public class PolyphonicSource extends AudioSourceBase {
    public PolyphonicSource() {
    }

    /**
     * Shared by every instance; sGain is derived from it and is applied only when setLevel next
     * runs.
     */
    private static int sLevelPercent = 100;
    private static float sGain = 1.0F;

    public static int getLevelPercent() {
        return sLevelPercent;
    }

    private float velocityToGain(byte value) {
        // Maps the signed value to a factor of 1.0 at zero, sloping down below zero and up above
        // it: -120 gives 1 - 0.5 = 0.5, and 60 gives 1 + 0.5 = 1.5.
        return value < 0 ? 1.0F - (float) value * -0.004166667F : (value > 0 ? 1.0F + (float) value * 0.008333334F : 1.0F);
    }

    public static void setLevelPercent(int percent) {
        sLevelPercent = percent;
        sGain = FastMath.lightnessToGain(percent) / 100.0F;
    }

    @Override
    public void setParamValue(int param, byte value) {
        switch (param) {
            case 0:
                this.setSourceLevel(value);
                return;
            default:
                throw new RuntimeException("ERROR: The parameter: " + param + " is not supported for this audiSource!");
        }
    }

    @Override
    public void setStaticParam(int param, byte value) {
        throw new RuntimeException("ERROR: The static parameter: " + param + " is not supported for this audiSource!");
    }

    @Override
    protected void onFlagEvent(boolean flag, int id, int index, byte value, int position) {
        // Returns null when the pool has no free voice, and the event is then dropped.
        SampleVoice voice = this.voiceList.obtain();
        if (voice != null) {
            voice.start(this.modulation, flag, 1.0F);
        }

    }

    @Override
    public boolean render(float[][] buffers, int numSamples, long frame) {
        // The pool is compacted before events are dispatched, so voices started by this block's
        // events are rendered in the same call.
        this.voiceList.compact();
        dispatchEvents();
        Iterator<SampleVoice> iterator = this.voiceList.iterator();
        if (iterator.hasNext()) {
            this.mixer.markReset();

            while (iterator.hasNext()) {
                SampleVoice voice = iterator.next();
                voice.render(buffers, numSamples);
                // Looping voices are mixed at full gain; all other voices are scaled by
                // gainFactor, the complement of the offset setting.
                float gain = voice.looping ? 1.0F : this.gainFactor;
                this.mixer.mixInScaled(buffers, numSamples, gain);
            }

            // Each voice renders into buffers, mixInScaled adds that into the mixer, and this
            // final read writes the sum back over buffers.
            this.mixer.readInto(buffers, numSamples);
            return true;
        } else {
            // With no voices, outputBuffer is copied into every channel, so it must hold at least
            // numSamples values.
            for (int channel = 0; channel < buffers.length; ++channel) {
                System.arraycopy(this.outputBuffer, 0, buffers[channel], 0, numSamples);
            }

            return false;
        }
    }

    @Override
    public void initFromConfig(int voiceCount, int sourceID, AudioEncoder options) {
        super.initFromConfig(voiceCount, sourceID, options);
        this.outputBuffer = options.outputSamples;
        this.mixer = new ChannelBuffer(options);
        this.voiceList = new ParamPool<>(voiceCount, SampleVoice.class);
        // Voice2 is created before setLevel, which writes its gains.
        this.modulation = new Voice2();
        this.setOffset((byte) 20);
        this.setLevel((byte) 90);
    }

    @Override
    public void stop() {
        Iterator<SampleVoice> iterator = this.voiceList.allIterator();
        this.mixer.markReset();

        while (iterator.hasNext()) {
            iterator.next().reset();
        }

    }

    @Override
    public void reset() {
    }

    protected byte getSourceLevel() {
        return this.sourceLevel;
    }

    protected void setOffset(byte value) {
        // gainFactor is kept as 1 minus the offset, so a larger offset lowers the gain of
        // non-looping voices.
        this.offsetSetting = FastMath.lightnessToLuminance(value) / 125.0F;
        this.gainFactor = 1.0F - this.offsetSetting;
    }

    protected void setLevel(byte value) {
        this.levelValue = (float) value;
        // Both channels get the same gain, scaled by the static sGain current at this call.
        this.modulation.gainLeft = this.modulation.gainRight = FastMath.lightnessToGain(this.levelValue) / 100.0F * sGain;
    }

    public void setControl(SampleBuffer sample) {
        this.modulation.sample = sample;
    }

    protected void setSourceLevel(byte value) {
        // Value 0 selects a start ratio of 0.1578 and level 100; any other value selects 0.075 and
        // level 95. Either choice replaces the level of 90 set at init.
        this.sourceLevel = value;
        this.modulation.pitch = this.velocityToGain(value);
        if (value == 0) {
            this.modulation.startRatio = 0.1578F;
            this.setLevel((byte) 100);
        } else {
            this.modulation.startRatio = 0.075F;
            this.setLevel((byte) 95);
        }

    }

    private ChannelBuffer mixer;
    private float[] outputBuffer;
    private ParamPool<SampleVoice> voiceList;
    private float offsetSetting = 0.0F;
    protected float gainFactor = 1.0F;
    private float levelValue;
    private byte sourceLevel;
    public Voice2 modulation;

    @Override
    public byte getStaticValue(int param) {
        throw new RuntimeException("ERROR: The static parameter: " + param + " is not supported for this audiSource!");
    }

    @Override
    public byte getParamValue(int param) {
        switch (param) {
            case 0:
                return this.getSourceLevel();
            default:
                throw new RuntimeException("ERROR: The parameter: " + param + " is not supported for this audiSource!");
        }
    }
}
