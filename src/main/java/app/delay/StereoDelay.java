/*
 * Stereo feedback delay whose echoes cross between channels. For each sample, the mono sum of the
 * input is scaled by feedback, panned, and written to the delay buffers together with the opposite
 * channel's delayed sample. The output mixes the dry input and the delayed signal with two gains.
 * The primary knob sets pan and the secondary sets mix; both handlers skip a repeated value, and
 * the reset hooks clear the cached value so the next one is applied. processBlock works on local
 * copies of the shared buffer fields and stores the advanced write position back at the end.
 */
package app.delay;

import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.dsp.SoftMixMath;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class StereoDelay extends AbstractDelay {
    private float leftGain;   //gain of the dry input signal, set from the mix value
    private float rightGain;  //gain of the delayed signal, set from the mix value

    /**
     * Sentinel outside the 0..100 knob range, so the first pan input after construction or a reset
     * is not skipped.
     */
    private int lastPanInput = -128;
    private float panGain = 0.0f;
    private int panPercent = 0;

    private int lastMixInput = -128;

    public StereoDelay() {
        super(1000);
        label = "Stereo Delay";
        tertiaryLabel = "Pan";
        tertiaryShortLabel = "Pan";
        quaternaryLabel = "Mix";
        quaternaryShortLabel = "Mix";
        mode = 0;
    }

    @Override
    public void onPrimaryChanged(int input) {
        if (input == lastPanInput) {
            return;
        }
        lastPanInput  = input;
        // Example: input 75 gives 50 percent and a pan gain of 0.5, while input 0 gives -100
        // percent and -1.0.
        panPercent = toPanPercent(input);

        // convert pan degree to a value from -1.0f to 1.0f
        panGain = panPercent /100.0f;
    }

    @Override
    public void onSecondaryChanged(int input) {
        if (input == lastMixInput) {
            return;
        }
        lastMixInput = input;
        // Above 50 the delayed gain stays at 1 and the dry gain falls linearly, so input 75 gives
        // dry 0.5 and input 100 gives dry 0. Below 50 the dry gain stays at 1 and input 20 gives a
        // delayed gain of 0.4.
        if (input > 50) {
            rightGain = 1.0f;
            leftGain = (50.0f - (input - 50.0f)) / 50.0f;
        } else if (input < 50) {
            leftGain = 1.0f;
            rightGain = (input / 50.0f);
        } else {
            // input == 50
            rightGain = 1.0f;
            leftGain = 1.0f;
        }
    }

    @Override
    public void onPrimaryReset2() {
        lastPanInput = -128;
    }

    @Override
    public void onSecondaryReset2() {
        lastMixInput = -128;
    }

    @Override
    protected void processBlock(float[][] audioIn, int samplesPerChannel) {
        float myLeftGain = leftGain;
        float myRightGain = rightGain;
        float myPanGain;

        // Bypass forces a centred pan, so both buffers receive the full feedback-scaled input.
        if (EffectBase.bypass) {
            myPanGain = 0.0f;
        } else {
            myPanGain = panGain;
        }

        int myWriteIndex = writeIndex;
        int myBufferLength = bufferLength;
        int myDelaySamples = delaySamples;
        float myFeedbackGain = feedbackGain;

        float[] inLeft = audioIn[0];
        float[] inRight = audioIn[1];

        float[][] myBuffers = buffers;
        float[] myBuffersLeftChannel = myBuffers[0];
        float[] myBuffersRightChannel = myBuffers[1];

        for (int i = 0; i < samplesPerChannel; ) {
            float inLeftSample;
            float inRightSample;
            float leftDelaySample;
            float rightDelaySample;

            // Adding the buffer length before subtracting keeps the operand non-negative while the
            // delay does not exceed the length: write 10, length 1000 and delay 250 read index
            // 760.
            int readIndex = (myWriteIndex + myBufferLength - myDelaySamples) % myBufferLength;
            inLeftSample = inLeft[i];
            inRightSample = inRight[i];
            float centerSample = (inLeftSample + inRightSample) * 0.5f;

            leftDelaySample = myBuffersLeftChannel[readIndex];
            rightDelaySample = myBuffersRightChannel[readIndex];
            // Delayed samples beyond full scale are clamped to just under it before they are fed
            // back or mixed into the output.
            if (leftDelaySample > 1.0f) {
                leftDelaySample = 0.998f;
            } else if (leftDelaySample < -1.0f) {
                leftDelaySample = -0.998f;
            }
            if (rightDelaySample > 1.0f) {
                rightDelaySample = 0.998f;
            } else if (rightDelaySample < -1.0f) {
                rightDelaySample = -0.998f;
            }

            // The new input is scaled by feedback before it enters the buffer, not only the
            // recirculated part.
            centerSample *= myFeedbackGain;
            // A pan above zero attenuates the left write and a pan below zero attenuates the
            // right: pan 0.5 writes half the centre sample left and all of it right. Each buffer
            // also takes the other channel's delayed sample, so echoes alternate sides.
            myBuffersLeftChannel[myWriteIndex] =
                    SoftMixMath.softSum((myPanGain < 0.0f) ? centerSample : centerSample * (1.0f - myPanGain),
                            rightDelaySample * myFeedbackGain);
            myBuffersRightChannel[myWriteIndex] =
                    SoftMixMath.softSum((myPanGain > 0.0f) ? centerSample : centerSample * (myPanGain + 1.0f),
                            leftDelaySample * myFeedbackGain);

            // mix input samples with delayed samples
            inLeft[i] = SoftMixMath.softSum(inLeftSample * myLeftGain, leftDelaySample * myRightGain);
            inRight[i] = SoftMixMath.softSum(inRightSample * myLeftGain, rightDelaySample * myRightGain);

            i++;
            myWriteIndex++;
            // Wraps the write position back to the start of the circular buffer.
            if (myWriteIndex >= myBufferLength) {
                myWriteIndex %= myBufferLength;
            }
        }

        // Storing the index after the loop lets the next block continue where this one stopped.
        writeIndex = myWriteIndex;
    }

    /*
     * offsetting the knob value by 50% (-100%...100%)
     *
     * @param input  raw knob value (0-100)
     * @return offset knob value (-100%...100%)
     */
    int toPanPercent(int input) {
        // 0 maps to -100, 50 maps to 0 and 100 maps to 100.
        return 2 * input - 100;
    }

    @Override
    public void process() {
        // Only calls updateBeatTaps; per-sample audio work happens in processBlock.
        updateBeatTaps();
    }

    @Override
    public String formatSecondary(int value) {
        return NumberFormats.formatSigned(toPanPercent(value));
    }

    @Override
    public int getMaxValue() {
        return lastPanInput;
    }

    @Override
    public int getDefaultValue() {
        return lastMixInput;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector encoderWaves) {
        super.attachTo(encoder, encoderWaves);
        //default mix: full dry signal, quarter delayed signal
        rightGain = 0.25f;
        leftGain = 1.0f;
    }

    @Override
    public void reset() {
        // Reapplies the last stored delay parameter through updateParameter.
        updateParameter(lastDelayParam);
    }

}
