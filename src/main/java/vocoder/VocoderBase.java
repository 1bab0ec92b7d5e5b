/*
 * Eight-band vocoder effect: the stereo input runs through eight filters, and each filter's peak
 * level sets the gain of the same band of a carrier. The gained carrier bands are summed in a
 * ChannelBuffer, the sum overwrites the input, and the result is boosted and soft-clipped. If no
 * carrier is given, one is generated from two falling ramps and filtered first. attachTo must be
 * called before applyEffect or resetState, since it creates every filter, buffer and detector.
 * Four controls each scale a pair of bands, and subclasses supply only the eight frequencies and a
 * label.
 */
package vocoder;

import app.audio.util.FastMath;

import app.effects.EffectBase;

import audio.dsp.ChannelBuffer;
import audio.dsp.PeakDetector;
import audio.dsp.SaturationMath;

import audio.filter.WaveformSelector;

import dsp.EqFilter;

import sampler.AudioEncoder;
import sampler.PitchUtil;

public abstract class VocoderBase extends EffectBase
{

    /**
     * Band frequencies in band order, from the constructor; attachTo gives the same value to the
     * input filter and the carrier filter of each band.
     */
    private final float bandFrequency1, bandFrequency2, bandFrequency3, bandFrequency4,
            bandFrequency5, bandFrequency6, bandFrequency7, bandFrequency8;

    /**
     * Periods in samples of the two generated ramps, and each ramp's position, kept between blocks
     * so the wave carries on without a jump.
     */
    private int rateDivisor1, rateDivisor2;
    private int phase1, phase2;
    /**
     * Per band, the left (attack) and right (release) gain given to mixInRamp in the previous
     * block; each block passes the stored value and then the new one.
     */
    private float attackLevel1, releaseLevel1, attackLevel2, releaseLevel2,
            attackLevel3, releaseLevel3, attackLevel4, releaseLevel4,
            attackLevel5, releaseLevel5, attackLevel6, releaseLevel6,
            attackLevel7, releaseLevel7, attackLevel8, releaseLevel8;
    /**
     * Gain of each band pair, lightnessToGain(level)/100: scale 1 is for bands 1–2, 2 for 3–4, 3
     * for 5–6 and 4 for 7–8. Because they start at 0, every band is silent until its setter
     * receives a value other than -128.
     */
    private float levelScale1 = 0, levelScale2 = 0, levelScale3 = 0, levelScale4 = 0;
    /**
     * Raw control levels; -128 is the start and reset value, so a setter call with -128 on a fresh
     * instance changes nothing.
     */
    private int level1 = -128, level2 = -128, level3 = -128, level4 = -128;

    /**
     * Separate filters for the input and for the carrier, since each filter keeps its own state
     * between blocks.
     */
    private EqFilter modulatorBand1, modulatorBand2, modulatorBand3, modulatorBand4,
            modulatorBand5, modulatorBand6, modulatorBand7, modulatorBand8;
    private EqFilter carrierBand1, carrierBand2, carrierBand3, carrierBand4,
            carrierBand5, carrierBand6, carrierBand7, carrierBand8;
    private EqFilter carrierPreFilter;

    /**
     * Per-band copies of input and carrier, sized channels by frames in attachTo; filtering and
     * peak detection work on these, so target and carrier stay unfiltered for the next band.
     */
    private float[][] modulatorInput1, modulatorInput2, modulatorInput3, modulatorInput4,
            modulatorInput5, modulatorInput6, modulatorInput7, modulatorInput8;
    private float[][] carrierInput1, carrierInput2, carrierInput3, carrierInput4,
            carrierInput5, carrierInput6, carrierInput7, carrierInput8;
    /**
     * Holds the generated carrier when applyEffect gets none.
     */
    private float[][] carrierScratch;
    private PeakDetector envelopeDetector1, envelopeDetector2, envelopeDetector3, envelopeDetector4,
            envelopeDetector5, envelopeDetector6, envelopeDetector7, envelopeDetector8;
    /**
     * Sum of the gained carrier bands for one block; markReset starts it and readInto writes it to
     * the target.
     */
    private ChannelBuffer gainLimiter;

    /**
     * Takes the eight band frequencies in band order; the four labelled controls each cover two
     * bands, matching how applyEffect pairs the gains.
     */
    public VocoderBase(float freq1, float freq2, float freq3, float freq4,
                 float freq5, float freq6, float freq7, float freq8)
    {
        bandFrequency1 = freq1;
        bandFrequency2 = freq2;
        bandFrequency3 = freq3;
        bandFrequency4 = freq4;
        bandFrequency5 = freq5;
        bandFrequency6 = freq6;
        bandFrequency7 = freq7;
        bandFrequency8 = freq8;
        label = "Vocoder (8-Band)";
        primaryLabel = "Gain 1+2";
        primaryShortLabel = "G 1+2";
        secondaryLabel = "Gain 3+4";
        secondaryShortLabel = "G 3+4";
        tertiaryLabel = "Gain 5+6";
        tertiaryShortLabel = "G 5+6";
        quaternaryLabel = "Gain 7+8";
        quaternaryShortLabel = "G 7+8";
        hasToggle = true;
    }

    /**
     * Builds one filter at the output's sample rate with the given mode and frequency and
     * bandwidth index 0; the constructor arguments are the same for every band.
     */
    private static EqFilter createBandFilter(float freq, int mode, AudioEncoder stream)
    {
        EqFilter f = new EqFilter(50.0F, 14000.0F, 10.0F, 10.0F);
        f.setSampleRate(stream);
        f.setMode(mode);
        f.setFrequency(freq);
        f.setBandwidthIndex(0);
        return f;
    }

    /**
     * Mode 9 filter, used for every carrier band and for input bands 2 to 7.
     */
    private static EqFilter createFilter(float freq, AudioEncoder stream)
    {
        return createBandFilter(freq, 9, stream);
    }

    /**
     * Sets the gain of bands 5 and 6; an unchanged value skips the lightnessToGain call.
     */
    @Override
    public void onPrimaryChanged(int value) {
        if (value != level3) {
            level3 = value;
            levelScale3 = FastMath.lightnessToGain(level3) / 100.0F;
        }
    }

    /**
     * Sets the gain of bands 7 and 8, in the same way.
     */
    @Override
    public void onSecondaryChanged(int value) {
        if (value != level4) {
            level4 = value;
            levelScale4 = FastMath.lightnessToGain(level4) / 100.0F;
        }
    }

    /**
     * The four reset methods set a level back to -128 but leave its levelScale, so band gains keep
     * their last value.
     */
    @Override
    public void onPrimaryReset() {
        level1 = -128;
    }

    @Override
    public void onSecondaryReset() {
        level2 = -128;
    }

    @Override
    public void onPrimaryReset2() {
        level3 = -128;
    }

    @Override
    public void onSecondaryReset2() {
        level4 = -128;
    }

    /**
     * These four getters return the raw levels: primary for bands 1–2, secondary for 3–4,
     * getMaxValue for 5–6 and getDefaultValue for 7–8.
     */
    @Override
    public int getPrimaryValue() {
        return level1;
    }

    @Override
    public int getSecondaryValue() {
        return level2;
    }

    @Override
    public int getMaxValue() {
        return level3;
    }

    @Override
    public int getDefaultValue() {
        return level4;
    }

    /**
     * Sizes every buffer to the output's channel count and frame size; applyEffect copies frames
     * samples into them, so frames must not exceed that frame size. On the input side band 1 uses
     * mode 1 and band 8 uses mode 2, while all carrier bands use mode 9. Calling it again replaces
     * all filters and detectors and restarts the ramps.
     */
    @Override
    public void attachTo(AudioEncoder output, WaveformSelector rack)
    {
        processor = rack;

        modulatorBand1 = createBandFilter(bandFrequency1, 1, output);
        modulatorBand2 = createFilter(bandFrequency2, output);
        modulatorBand3 = createFilter(bandFrequency3, output);
        modulatorBand4 = createFilter(bandFrequency4, output);
        modulatorBand5 = createFilter(bandFrequency5, output);
        modulatorBand6 = createFilter(bandFrequency6, output);
        modulatorBand7 = createFilter(bandFrequency7, output);
        modulatorBand8 = createBandFilter(bandFrequency8, 2, output);

        carrierBand1 = createBandFilter(bandFrequency1, 9, output);
        carrierBand2 = createFilter(bandFrequency2, output);
        carrierBand3 = createFilter(bandFrequency3, output);
        carrierBand4 = createFilter(bandFrequency4, output);
        carrierBand5 = createFilter(bandFrequency5, output);
        carrierBand6 = createFilter(bandFrequency6, output);
        carrierBand7 = createFilter(bandFrequency7, output);
        carrierBand8 = createBandFilter(bandFrequency8, 9, output);

        int channels = output.getChannels();
        int frames = output.getFrameSize();

        modulatorInput1 = new float[channels][frames];
        modulatorInput2 = new float[channels][frames];
        modulatorInput3 = new float[channels][frames];
        modulatorInput4 = new float[channels][frames];
        modulatorInput5 = new float[channels][frames];
        modulatorInput6 = new float[channels][frames];
        modulatorInput7 = new float[channels][frames];
        modulatorInput8 = new float[channels][frames];

        carrierInput1 = new float[channels][frames];
        carrierInput2 = new float[channels][frames];
        carrierInput3 = new float[channels][frames];
        carrierInput4 = new float[channels][frames];
        carrierInput5 = new float[channels][frames];
        carrierInput6 = new float[channels][frames];
        carrierInput7 = new float[channels][frames];
        carrierInput8 = new float[channels][frames];

        envelopeDetector1 = new PeakDetector(output, 0.025F);
        envelopeDetector2 = new PeakDetector(output, 0.025F);
        envelopeDetector3 = new PeakDetector(output, 0.025F);
        envelopeDetector4 = new PeakDetector(output, 0.025F);
        envelopeDetector5 = new PeakDetector(output, 0.025F);
        envelopeDetector6 = new PeakDetector(output, 0.025F);
        envelopeDetector7 = new PeakDetector(output, 0.025F);
        envelopeDetector8 = new PeakDetector(output, 0.025F);
        gainLimiter = new ChannelBuffer(output);

        // The period is the output rate divided by the note frequency, truncated to an int: a rate
        // of 48000 and a frequency of 120 give 400 samples.
        rateDivisor1 = (int) (output.getOutputRate() / PitchUtil.octaveNoteToFrequency(3, 0));
        phase1 = 0;

        rateDivisor2 = (int) (output.getOutputRate() / PitchUtil.octaveNoteToFrequency(4, 0));
        phase2 = 0;

        carrierScratch = new float[channels][frames];

        // Filters only the generated carrier, in mode 2 at 423; an external carrier skips it.
        carrierPreFilter = new EqFilter();
        carrierPreFilter.setSampleRate(output);
        carrierPreFilter.setMode(2);
        carrierPreFilter.setFrequency(423);
        carrierPreFilter.setBandwidthIndex(0);
    }

    @Override
    public void applyEffect(float[][] target, float[][] carrier, int frames) {
        // A null carrier selects the built-in source; a carrier that is passed in must have at
        // least two channels of frames samples.
        if (carrier == null) {
            // Without an external carrier, synthesize one from two sawtooth waves an octave apart.
            float[][] pulse = carrierScratch;
            int period1 = rateDivisor1;
            // A step of 2/(period-1) makes the ramp fall from 1 at position 0 to -1 at position
            // period-1; a period of 5 gives 1, 0.5, 0, -0.5, -1.
            float phaseStep1 = 2.0F / (float) (period1 - 1);
            int position1 = phase1;
            float phaseStep2 = 2.0F / (float) (rateDivisor2 - 1);
            int position2 = phase2;

            for (int sample = 0; sample < frames; sample++) {
                // SaturationMath.saturateSum combines the two ramps, and the same value goes to
                // both channels.
                float mix = SaturationMath.saturateSum(1 - position1 * phaseStep1,
                                1 - position2 * phaseStep2);

                pulse[0][sample] = pulse[1][sample] = mix;
                // Subtracting the period keeps each position in 0 to period-1.
                if (++position1 >= rateDivisor1) {
                    position1 -= rateDivisor1;
                }
                if (++position2 >= rateDivisor2) {
                    position2 -= rateDivisor2;
                }
            }

            // Storing the positions lets the next block continue each ramp where this one ended.
            phase1 = position1;
            phase2 = position2;
            carrier = carrierScratch;
            carrierPreFilter.process(carrier, frames, false, 0);
        }

        // Starts a new sum before any band is added.
        gainLimiter.markReset();

        // Every band reads left and right, and the clip loop rewrites them; target needs at least
        // two channels.
        float[] left = target[0];
        float[] right = target[1];

        // Each band repeats these steps: copy and filter the input, measure its peaks, copy and
        // filter the carrier, then add the carrier band to the sum. The assignments inside
        // mixInRamp's arguments pass the stored gain first and then store and pass the new one,
        // since Java evaluates arguments left to right. The left peak times the pair gain drives
        // the left channel, and the right peak drives the right.
        System.arraycopy(left, 0, modulatorInput1[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput1[1], 0, frames);
        modulatorBand1.process(modulatorInput1, frames, false, 0);
        envelopeDetector1.updatePeaks(modulatorInput1, frames);
        System.arraycopy(carrier[0], 0, carrierInput1[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput1[1], 0, frames);
        carrierBand1.process(carrierInput1, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput1, frames, attackLevel1,
                attackLevel1 = envelopeDetector1.peakLeft * levelScale1,
                releaseLevel1,
                releaseLevel1 = envelopeDetector1.peakRight * levelScale1);

        // Band 2 shares levelScale1 with band 1.
        System.arraycopy(left, 0, modulatorInput2[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput2[1], 0, frames);
        modulatorBand2.process(modulatorInput2, frames, false, 0);
        envelopeDetector2.updatePeaks(modulatorInput2, frames);
        System.arraycopy(carrier[0], 0, carrierInput2[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput2[1], 0, frames);
        carrierBand2.process(carrierInput2, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput2, frames, attackLevel2,
                attackLevel2 = envelopeDetector2.peakLeft * levelScale1,
                releaseLevel2,
                releaseLevel2 = envelopeDetector2.peakRight * levelScale1);

        // Bands 3 and 4 use levelScale2, set by setSecondaryValueInternal.
        System.arraycopy(left, 0, modulatorInput3[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput3[1], 0, frames);
        modulatorBand3.process(modulatorInput3, frames, false, 0);
        envelopeDetector3.updatePeaks(modulatorInput3, frames);
        System.arraycopy(carrier[0], 0, carrierInput3[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput3[1], 0, frames);
        carrierBand3.process(carrierInput3, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput3, frames, attackLevel3,
                attackLevel3 = envelopeDetector3.peakLeft * levelScale2,
                releaseLevel3,
                releaseLevel3 = envelopeDetector3.peakRight * levelScale2);

        System.arraycopy(left, 0, modulatorInput4[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput4[1], 0, frames);
        modulatorBand4.process(modulatorInput4, frames, false, 0);
        envelopeDetector4.updatePeaks(modulatorInput4, frames);
        System.arraycopy(carrier[0], 0, carrierInput4[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput4[1], 0, frames);
        carrierBand4.process(carrierInput4, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput4, frames, attackLevel4,
                attackLevel4 = envelopeDetector4.peakLeft * levelScale2,
                releaseLevel4,
                releaseLevel4 = envelopeDetector4.peakRight * levelScale2);

        // Bands 5 and 6 use levelScale3, set by onPrimaryChanged.
        System.arraycopy(left, 0, modulatorInput5[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput5[1], 0, frames);
        modulatorBand5.process(modulatorInput5, frames, false, 0);
        envelopeDetector5.updatePeaks(modulatorInput5, frames);
        System.arraycopy(carrier[0], 0, carrierInput5[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput5[1], 0, frames);
        carrierBand5.process(carrierInput5, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput5, frames, attackLevel5,
                attackLevel5 = envelopeDetector5.peakLeft * levelScale3,
                releaseLevel5,
                releaseLevel5 = envelopeDetector5.peakRight * levelScale3);

        System.arraycopy(left, 0, modulatorInput6[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput6[1], 0, frames);
        modulatorBand6.process(modulatorInput6, frames, false, 0);
        envelopeDetector6.updatePeaks(modulatorInput6, frames);
        System.arraycopy(carrier[0], 0, carrierInput6[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput6[1], 0, frames);
        carrierBand6.process(carrierInput6, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput6, frames, attackLevel6,
                attackLevel6 = envelopeDetector6.peakLeft * levelScale3,
                releaseLevel6,
                releaseLevel6 = envelopeDetector6.peakRight * levelScale3);

        // Bands 7 and 8 use levelScale4, set by onSecondaryChanged.
        System.arraycopy(left, 0, modulatorInput7[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput7[1], 0, frames);
        modulatorBand7.process(modulatorInput7, frames, false, 0);
        envelopeDetector7.updatePeaks(modulatorInput7, frames);
        System.arraycopy(carrier[0], 0, carrierInput7[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput7[1], 0, frames);
        carrierBand7.process(carrierInput7, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput7, frames, attackLevel7,
                attackLevel7 = envelopeDetector7.peakLeft * levelScale4,
                releaseLevel7,
                releaseLevel7 = envelopeDetector7.peakRight * levelScale4);

        System.arraycopy(left, 0, modulatorInput8[0], 0, frames);
        System.arraycopy(right, 0, modulatorInput8[1], 0, frames);
        modulatorBand8.process(modulatorInput8, frames, false, 0);
        envelopeDetector8.updatePeaks(modulatorInput8, frames);
        System.arraycopy(carrier[0], 0, carrierInput8[0], 0, frames);
        System.arraycopy(carrier[1], 0, carrierInput8[1], 0, frames);
        carrierBand8.process(carrierInput8, frames, false, 0.0F);
        gainLimiter.mixInRamp(carrierInput8, frames, attackLevel8,
                attackLevel8 = envelopeDetector8.peakLeft * levelScale4,
                releaseLevel8,
                releaseLevel8 = envelopeDetector8.peakRight * levelScale4);

        // Writes the summed bands into target, replacing the input that every band has now read.
        gainLimiter.readInto(target, frames);

        // Boost the mixed bands and soft-clip them with a cubic curve.
        for (int li = 0; li < frames; li++) {
            float sleft = left[li];
            float sright = right[li];

            // A factor of 16 is a gain of about 24 dB before the curve.
            float scaledLeft = sleft * 16.0F;
            float scaledRight = sright * 16.0F;

            float processedLeft;
            // Outside ±1.25 the output is held at ±0.984375; inside it is 1.1x−0.2x³. At x = 1.25
            // the curve gives 1.375 − 0.390625 = 0.984375, so the clamp meets the curve with no
            // step.
            if (scaledLeft <= -1.25F)
                processedLeft = -0.984375F;
            else if (scaledLeft >= 1.25F)
                processedLeft = 0.984375F;
            else {
                processedLeft = 1.1F * scaledLeft - 0.2F * scaledLeft * scaledLeft * scaledLeft;
            }

            // The right channel uses the same curve: tmp starts at the positive limit and is
            // replaced unless the value is at least 1.25.
            float tmp = 0.984375F;
            if (scaledRight <= -1.25F)
                tmp = -0.984375F;
            else if (!(scaledRight >= 1.25F)) {
                tmp = 1.1F * scaledRight - 0.2F * scaledRight * scaledRight * scaledRight;
            }

            left[li] = processedLeft;
            right[li] = tmp;
        }
    }

    /**
     * Clears filter and detector state only; ramp gains, ramp positions and levels are kept.
     */
    @Override
    public void resetState() {
        modulatorBand1.reset();
        modulatorBand2.reset();
        modulatorBand3.reset();
        modulatorBand4.reset();
        modulatorBand5.reset();
        modulatorBand6.reset();
        modulatorBand7.reset();
        modulatorBand8.reset();

        carrierBand1.reset();
        carrierBand2.reset();
        carrierBand3.reset();
        carrierBand4.reset();
        carrierBand5.reset();
        carrierBand6.reset();
        carrierBand7.reset();
        carrierBand8.reset();

        envelopeDetector1.reset();
        envelopeDetector2.reset();
        envelopeDetector3.reset();
        envelopeDetector4.reset();
        envelopeDetector5.reset();
        envelopeDetector6.reset();
        envelopeDetector7.reset();
        envelopeDetector8.reset();
    }

    /**
     * Sets the gain of bands 1 and 2; like the other setters, it only recomputes when the value
     * changes.
     */
    @Override
    public void setValue(int value) {
        if (value != level1) {
            level1 = value;
            levelScale1 = FastMath.lightnessToGain(level1) / 100.0F;
        }
    }

    /**
     * Sets the gain of bands 3 and 4.
     */
    @Override
    public void setSecondaryValueInternal(int value) {
        if (value != level2) {
            level2 = value;
            levelScale2 = FastMath.lightnessToGain(level2) / 100.0F;
        }
    }

}
