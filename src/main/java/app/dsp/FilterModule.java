/*
 * Wraps an Equalizer2 as an EffectBase effect and routes its four controls. The primary and
 * secondary handlers set the rate and gain of the WaveformSelector given to attachTo. setValue and
 * setSecondaryValueInternal set filterCore's index and percent. The primary position becomes a
 * rate either through stepTable, which process() rebuilds from deltaTime and the note lengths, or
 * through pitchToHz, depending on useTable. Each setter skips values equal to its cached last
 * value, and the reset hooks store -128 so the next value is applied. applyEffect with hasGain set
 * uses the smoother that attachTo creates, so attachTo must come first.
 */
package app.dsp;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import smoothing.ParameterSmoother;
import app.effects.EffectBase;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class FilterModule extends EffectBase {
    private static final int sampleRate = Source.MASK;
    private Equalizer2 filterCore;
    /**
     * Eighteen entries, rebuilt by process() as deltaTime / 240 divided by each note length;
     * onPrimaryChanged reads them in reverse through indexForPosition.
     */
    private final float[] stepTable;
    /**
     * -128 in these caches means nothing has been applied yet; the reset hooks write it back so
     * the next incoming value is not taken for a repeat.
     */
    private int lastCutoffIndex;
    private int lastResonanceIndex;
    private int lastRateIndex;
    private int lastDepthIndex;
    private ParameterSmoother smoother;
    /**
     * modulationAmount feeds filterCore.smoothed only when hasGain is false and this flag is true.
     */
    public boolean modulationEnabled;
    public float modulationAmount;

    public FilterModule() {
        this(-1.0F, -1.0F);
    }

    public FilterModule(float f, float f2) {
        this(f, f2, 0.5F, 10.0F);
    }

    /**
     * Skips a repeat of the cached position; otherwise takes a rate from stepTable when useTable
     * is set, or from pitchToHz, and sets it on the attached source.
     */
    @Override
    public void onPrimaryChanged(int newCutoff) {
        if (newCutoff == lastCutoffIndex) return;
        lastCutoffIndex = newCutoff;

        float hz;
        if (useTable) {
            int idx = indexForPosition(newCutoff);
            hz = stepTable[idx];
        } else {
            hz = pitchToHz(newCutoff);
        }
        processor.setRate(hz);
    }

    /**
     * Maps 0 to 100 linearly onto a source gain of 0.1 to 1.0, so 50 gives 0.55.
     */
    @Override
    public void onSecondaryChanged(int resonance) {
        if (resonance == lastResonanceIndex) return;
        lastResonanceIndex = resonance;
        processor.setGain(resonance * 0.9F / 100.0F + 0.1F);
    }

    @Override
    public void onPrimaryReset() {
        lastRateIndex = -128;
    }

    @Override
    public void onSecondaryReset() {
        lastDepthIndex = -128;
    }

    @Override
    public void onPrimaryReset2() {
        lastCutoffIndex = -128;
    }

    @Override
    public void onSecondaryReset2() {
        lastResonanceIndex = -128;
    }

    /**
     * Applies the response curve twice to a knob position and scales the result.
     */
    float pitchToHz(int position) {
        // The twice-curved value times 2.6162 plus 0.01: a curve output of 100 gives 261.63 and 0
        // gives 0.01.
        float normalized = FastMath.lightnessToGain(FastMath.lightnessToGain(position));
        float hz = (normalized * 261.62F) / 100.0F + 0.01F;
        return hz;
    }

    // Maps a knob position to a step table index, highest index first
    int indexForPosition(int pos) {
        int len = stepTable.length;
        // Splits 0 to 100 into 18 equal bands and reverses them: position 30 falls in band 5 and
        // returns 12, while 100 is clamped to band 17 and returns 0.
        int idx = (int)(pos / (100.0F / len));
        if (idx >= len) idx = len - 1;
        len--;
        return len - idx;
    }

    public void setModulationEnabled(boolean enabled) {
        modulationEnabled = enabled;
        filterCore.setEnabledB(enabled);
    }

    /**
     * Subclass constructors call this after the base constructor has built filterCore.
     */
    public void setSlopeType(int slope) {
        filterCore.setMode(slope);
    }

    public FilterModule(float minHz, float maxHz, float resonance, float rangeFactor) {
        stepTable = new float[18];
        lastCutoffIndex = -128;
        lastResonanceIndex = -128;
        modulationEnabled = false;
        modulationAmount = 0.0F;

        label = "Filter";
        primaryLabel = "Cutoff";
        primaryShortLabel = "C.off";
        secondaryLabel = "Res";
        secondaryShortLabel = "Res";
        tertiaryLabel = "LFO:rate";
        tertiaryShortLabel = "LFO:r";
        quaternaryLabel = "LFO:depth";
        quaternaryShortLabel = "LFO:d";

        // Only when both bounds differ from -1 is the range constructor of Equalizer2 used.
        if (minHz != -1.0F && maxHz != -1.0F) {
            filterCore = new Equalizer2(minHz, maxHz);
        } else {
            filterCore = new Equalizer2();
        }

        isStereo = true;
        hasDefaultValue = true;
        hasToggle = true;
        // The rate and depth caches start from filterCore's own values, so setting those same
        // values again is skipped.
        lastRateIndex = filterCore.getIndex();
        lastDepthIndex = filterCore.getPercent();
        mode = 2;
    }

    @Override
    public void process() {
        // deltaTime × (1/60) / 4 is deltaTime / 240; with deltaTime 120 and a note length of 0.5
        // the entry is 1.0, and noteLengths needs at least 18 entries.
        float f2 = deltaTime * 0.016666668F / 4.0F;
        float[] durations = EffectBase.noteLengths;
        float[] table = stepTable;
        int len = table.length;

        for (int i = 0; i < len; i++) {
            table[i] = f2 / durations[i];
        }
        // Re-sends the cached primary position through setPrimaryValue once the table has changed.
        setPrimaryValue(lastCutoffIndex);
    }

    @Override
    public String formatValue(int index) {
        return filterCore.formatFrequency(index);
    }

    @Override
    public int getPrimaryValue() {
        return filterCore.getIndex();
    }

    @Override
    public String formatAlternate(int index) {
        return filterCore.formatValue(index);
    }

    @Override
    public int getSecondaryValue() {
        return filterCore.getPercent();
    }

    @Override
    public String formatSecondary(int index) {
        if (useTable) {
            return EffectBase.noteDivisions[indexForPosition(index)];
        } else {
            return NumberFormats.formatFrequencyOrTime(pitchToHz(index));
        }
    }

    @Override
    public int getMaxValue() {
        return lastCutoffIndex;
    }

    @Override
    public int getDefaultValue() {
        return lastResonanceIndex;
    }

    /**
     * Stores the source as processor, which the primary and secondary handlers drive, sets its
     * gain to 0.3 and hands it to filterCore; each attach creates a new ParameterSmoother.
     */
    @Override
    public void attachTo(AudioEncoder audioEncoder, WaveformSelector source) {
        processor = source;
        if (source != null) {
            source.setGain(0.3F);
            filterCore.setSource(audioEncoder, new Source[]{source});
        } else {
            filterCore.setSource(audioEncoder, null);
        }

        smoother = new ParameterSmoother();
        smoother.attach(audioEncoder);
    }

    @Override
    public void applyEffect(float[][] input, float[][] sidechain, int numSamples) {
        // With hasGain set, the smoother reads the sidechain when one is given and the input
        // otherwise; with neither flag set, filterCore.smoothed keeps its last value.
        if (hasGain) {
            float smoothedVal = sidechain != null ?
                smoother.smooth(sidechain, numSamples) :
                smoother.smooth(input, numSamples);
            filterCore.smoothed = smoothedVal;
        } else if (modulationEnabled) {
            filterCore.smoothed = modulationAmount;
        }
        filterCore.process(input, numSamples, sampleRate);
    }

    @Override
    public void reset() {
        setPrimaryValue(lastCutoffIndex);
    }

    @Override
    public void resetState() {
        filterCore.reset();
    }

    @Override
    public void setStereo(boolean stereo) {
        super.setStereo(stereo);
        filterCore.setEnabledA(stereo);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) filterCore.setBandMode(0, 1);
        else filterCore.clearBandMode(0);
    }

    /**
     * Skips repeats against lastRateIndex, which onPrimaryReset sets to -128.
     */
    @Override
    public void setValue(int value) {
        if (value == lastRateIndex) return;
        lastRateIndex = value;
        filterCore.setIndex(value);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == lastDepthIndex) return;
        lastDepthIndex = value;
        filterCore.setPercent(value);
    }
}
