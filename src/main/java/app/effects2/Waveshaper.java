/*
 * Shapes audio by looking up each sample in one of five fixed waveform tables. It blends that
 * value with the dry signal according to a per-channel envelope, soft-clips the result and then
 * hands the buffer to an internal one-band equalizer. The tables are built once in the static
 * block from the shared wave tables. attachTo must run before applyEffect or resetState, because
 * it sets the release rate, allocates the per-channel envelope and selects the first table. The
 * primary setting drives the lookup scale, the secondary setting picks the table, and the two
 * further controls are forwarded to the equalizer.
 */
package app.effects2;

import app.audio.util.FastMath;
import app.effects.Equalizer1Band;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import java.util.Random;
import sampler.AudioEncoder;

public class Waveshaper extends EffectBase {

    /**
     * Bounds of shapeAmount; setValue maps its normalized setting from 0..100 onto 0.005..1.2.
     */
    private static float upperRange = 1.2f;
    private static float lowerRange = 0.005f;

    private static final float[][] waveTables;

    static {

       // The generator is shared and seeded, so the random tables below depend on how many values
       // have already been drawn from it; the loop skips 400 draws first.
       Random random = WaveTables.random;
       // advance the shared generator before building the random tables
       for(int jj=0;jj<400;jj++) {
           random.nextFloat();
       }
        float[] waveTable6 = WaveTables.randomWave(400);

        float[] s1 = WaveTables.randomTable();

        // Each mix is the sample-wise weighted sum of its sources, and all sources hold the same
        // table size, so mixWaves lines them up index by index.
        float[] shaperBase = WaveTables.mixWaves(
                new float[]{0.9025F,0.8f,0.7f,0.180f},
                WaveTables.sineTable, WaveTables.squareTable, WaveTables.sawTable, s1);
        float[] shaper1 = WaveTables.mixWaves(
                new float[]{0.81450623F,0.8f,0.7f,0.8f, 0.4f},
                WaveTables.sineTable, WaveTables.squareTable, WaveTables.sawTable, WaveTables.pulseTable, waveTable6);
        float[] shaper2 = WaveTables.mixWaves(
                new float[]{0.24638815F,0.25f,0.8f,0.25f, 0.8f},
                WaveTables.sineTable, WaveTables.squareTable, WaveTables.sawTable, WaveTables.pulseTable, waveTable6);
        float[] shaper3 = WaveTables.mixWaves(
                new float[]{0.044503864F,0.25f,0.8f,0.25f, 0.875f},
                WaveTables.sineTable, WaveTables.squareTable, WaveTables.sawTable, WaveTables.pulseTable, waveTable6);
        float[] shaper4 = WaveTables.mixWaves(
                new float[]{0.0040053483F,0.25f,0.8f,0.25f, 0.95f},
                WaveTables.sineTable, WaveTables.squareTable, WaveTables.sawTable, WaveTables.pulseTable, waveTable6);
        // scale works in place and returns the same array, so these entries are the mixed arrays
        // themselves, scaled down.
        waveTables = new float[][]{
                WaveTables.scale(0.55f, shaperBase),
                WaveTables.scale(0.55f, shaper1),
                WaveTables.scale(0.9f, shaper2),
                WaveTables.scale(0.925f, shaper3),
                WaveTables.scale(0.975f, shaper4),
        };
    }

    private float[] waveTable;
    private int waveTableLast;
    /**
     * Per-sample multiplier for the envelope decay, set in attachTo.
     */
    float releaseFactor;


    /**
     * One envelope value per channel, carried from one block to the next.
     */
    private float[] channelEnvelope;

    /**
     * Cached settings; -128 means not applied yet, so any other value is taken.
     */
    private int amountSetting = -128;
    private int tableSetting = -128;
    private float shapeAmount = upperRange;
    private float driveAmount = 0.55f;
    private float mixLevel = 0.5f;
    private int tableIndex = 0;
    private int shapeSetting = -128;
    private int filterSetting = -128;
    private Equalizer1Band equalizer = new Equalizer1Band();

    public Waveshaper() {
        equalizer.mode = 0;
        // The caches start from the equalizer's current settings, so a value is forwarded only
        // when it differs.
        shapeSetting = equalizer.getPrimaryValue();
        filterSetting = equalizer.getSecondaryValue();
        label = "Waveshaper";
        primaryLabel = "Gain";
        primaryShortLabel = "Gain";
        secondaryLabel = "Waveform";
        secondaryShortLabel = "W.form";
        tertiaryLabel = "EQ:gain";
        tertiaryShortLabel = "EQ:gn";
        quaternaryLabel = "EQ:freq";
        quaternaryShortLabel = "EQ:frq";
    }

    @Override
    public void onPrimaryChanged(int i) {
        if (i == shapeSetting)
            return;
        shapeSetting = i;
        // The equalizer controls pass straight through; only the cache is kept here.
        equalizer.setValue(i);
    }

    @Override
    public void onSecondaryChanged(int i) {
        if (i == filterSetting)
            return;
        filterSetting = i;
        equalizer.setSecondaryValueInternal(i);
    }

    @Override
    public void onPrimaryReset() {
        amountSetting = -128;
    }

    @Override
    public void onSecondaryReset() {
        tableSetting = -128;
    }

    @Override
    public void onPrimaryReset2() {
        shapeSetting = -128;
        // Clears both this cache and the equalizer's own cache, so the next value reaches the
        // equalizer.
        equalizer.onPrimaryReset();
    }
    @Override
    public void onSecondaryReset2() {
        filterSetting = -128;
        equalizer.onSecondaryReset();
    }

    int tableIndexFor(int v) {
        float waveTableLength = waveTables.length;
        // Splits 0..100 into equal bands, one per table. With five tables each band is 20 wide, so
        // 45 gives index 2, and 100 gives 5, which is clamped to 4.
        float range = 100f / waveTableLength;
        int index = (int) (v / range);
        if (index >= waveTableLength) {
            index = (int) waveTableLength - 1;
        }
        return index;
    }

    public void setWaveTable(float[] table) {
        // Interpolation needs at least two samples, so a null or shorter table is ignored and the
        // current table stays.
        if (table == null || table.length <= 1)
            return;
        waveTable = table;
        waveTableLast = table.length - 1;
    }

    @Override
    public int getPrimaryValue() { // Main
        return amountSetting;
    }

    @Override
    public String formatAlternate(int v) {
        int index = tableIndexFor(v);
        // The index is shown one-based and zero-padded; for example, 45 gives W-03.
        String str = String.valueOf(index + 1);
        if (str.length() < 2)
            str = "0" + str;
        return "W-" + str;
    }

    @Override
    public int getSecondaryValue() {
        return tableSetting;
    }

    @Override
    public String formatSecondary(int v) {
        return equalizer.formatValue(v);
    }

    @Override
    public int getMaxValue() {
        return shapeSetting;
    }

    @Override
    public String formatToggle(int v) {
       return equalizer.formatAlternate(v);
    }

    @Override
    public int getDefaultValue() {
        return filterSetting;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector waveformSelector) {
        this.processor = waveformSelector;
        equalizer.attachTo(encoder,waveformSelector);
        // Halves the envelope every 0.3 s worth of samples; at 48000 Hz the exponent is 1/14400,
        // giving a factor just under 1.
        releaseFactor = (float) Math.pow(0.5, 1.0 / (encoder.getOutputRate() * 0.3f));
        // Sized by the encoder's channel count, so applyEffect must not receive more channel
        // buffers than this.
        channelEnvelope = new float[encoder.getChannels()];
        for (int i=0;i<channelEnvelope.length;i++) {
            channelEnvelope[i]=0;
        }
        setWaveTable(waveTables[0]);
    }

    @Override
    public void applyEffect(float[][] audio, float[][] proc, int length) {
        final float sh = shapeAmount;
        final float drive = driveAmount;
        float mix = mixLevel;
        float env;
        final float[] wt = waveTable;
        final int wtLen = wt.length;
        final int wtLen2 = waveTableLast;
        final float release = this.releaseFactor;
        final float threshold = 0.00001f;

        for (int channel = 0, len = audio.length; channel < len; channel++) {
            float[] sampleBufferCurrent = audio[channel];
            env = channelEnvelope[channel];
            for (int i = 0; i < length; i++) {
                float in = sampleBufferCurrent[i];
                float abs = in >= 0 ? in : -in;
                // The envelope rises to any peak at once and otherwise decays exponentially;
                // inputs below the threshold never raise it.
                if (abs>=threshold && abs > env) { // follow peaks immediately
                    env = abs;
                } else {
                    if (env > 0) {
                        // decay rate depends on the sample rate
                        env *= release;
                        // Snaps the tail to zero so the envelope can reach silence.
                        if (env<0.00001f) {
                            env=0;
                        }
                    }
                }
                // The wet share scales with loudness. Above 0.5 it is the full mixLevel; below
                // that it is linear, so env 0.25 with mixLevel 0.5 gives a mix of 0.25, and quiet
                // passages stay mostly dry.
                if (env > 0.5f)
                    mix = mixLevel;
                else // envelope 0..0.5 -> mix 0..mixLevel
                    mix = (env * 2f) * mixLevel;

                // Maps the input to a 0..1 table position; with sh = 1, -1 maps to 0, 0 to 0.5 and
                // 1 to 1, and a larger sh reaches the clamped ends sooner.
                float v = (sh * in) / 2 + 0.5f;
                if (v > 1)
                    v = 1;
                else if (v < 0)
                    v = 0;

                // Scaled by the last index so that position 1 lands on the final sample; with 8192
                // samples, 0.5 gives 4095.5, which is index 4095 with weight 0.5.
                v *= wtLen2;// v = 0--1  -> 0 - waveLen -1
                int wIndex = (int) v;
                int wIndex2 = wIndex + 1;
                // wIndex2 passes the table end only at position 1; it wraps to 0 there, but wx is
                // 0, so that sample gets no weight.
                if (wIndex2 >= wtLen) {
                    wIndex2 = wIndex2 - wtLen;
                }
                // linear interpolation between neighbouring table samples
                float wx = v - wIndex;
                float w1 = wt[wIndex];
                float w2 = wt[wIndex2];
                float w = w1 + wx * (w2 - w1);
                // Crossfades the dry input with the drive-scaled table value.
                float y = in * (1 - mix) + w * drive * mix;
                // Same soft clipper as Saturation: the limits equal the cubic's value at ±1.25, so
                // non-NaN output stays within ±0.984375.
                y = (y <= -1.25f ? -0.984375f : y >= 1.25f ? 0.984375f : 1.1f * y - 0.2f * y * y * y);
                sampleBufferCurrent[i] = y;
            }
            // Stores the envelope so the next block continues the decay instead of restarting it.
            channelEnvelope[channel] = env;
        }
        // The equalizer runs after the shaping, on the same buffers.
        equalizer.applyEffect(audio, proc, length);

    }

    @Override
    public void resetState() {
        equalizer.resetState();
        // With the envelopes at zero, the next block starts fully dry until a peak arrives.
        for (int i = 0; i < channelEnvelope.length; i++) {
            channelEnvelope[i] = 0;
        }
    }

    @Override
    public void setValue(int v) {
        if (v == amountSetting)
            return;
        amountSetting = v;
        float normalized = FastMath.gainFromLightness(FastMath.gainFromLightness(v));

        // If normalized spans 0..100, shapeAmount spans 0.005..1.2; for example, 50 gives 0.005 +
        // 50 × 1.195 / 100 = 0.6025.
        shapeAmount = lowerRange + (normalized) * (upperRange - lowerRange) / 100f;
    }

    @Override
    public void setSecondaryValueInternal(int v) {
        if (v == tableSetting)
            return;
        tableSetting = v;
        // Switches the table that the next applyEffect call reads.
        tableIndex = tableIndexFor(v);
        setWaveTable(waveTables[tableIndex]);
    }

}
