/*
 * Applies editing operations to Sample audio. Each operation is a static method that reads the
 * source through one SampleView and writes through another into a result Sample. That result comes
 * from Sample.copy and is changed only inside the inclusive start..end frame range, or is built
 * fresh from AudioFormat2.copyOf and setLength when the frame count changes. Insert, overlay and
 * replace operations read a second sample at fractional positions so its length matches the first
 * sample's rate, and map mono and stereo between the two. The editing operations take a
 * StatusListener that may be null and call onStart once per whole percent of work passed;
 * limitPeaks and pitchShift size their blocks from the primary playback engine's frame size and
 * output rate.
 */
package sampler;

import app.core.PlaybackSessionBase;
import app.effects3.GrainEngine;
import app.ui.StatusListener;
import app.audio.util.FastMath;
import audio.dsp.PeakDetector;
import audio.dsp.SoftMixMath;
import audio.meter.AudioFormat2;

/**
 * Holds only static methods and no fields, so calls share no state beyond the samples and listener
 * passed in.
 */
public final class WaveEffects
{
    /**
     * Replaces the inclusive range start..end with a straight line per channel, running from the
     * range's first frame value toward its last; frames outside the range keep the values of the
     * copy.
     */
    public static Sample blendSpan(Sample sample, int start, int end, StatusListener progressListener)
    {
        int span = end + 1 - start;
        Sample result = sampler.Sample.copy(sample);
        AudioFormat2 format = result.format;
        SampleView reader = new SampleView(sample);
        SampleView writer = new SampleView(result);
        int channels = format.channels;
        // The divisor is span - 1 so that the last index, span - 1, maps to exactly 100 percent.
        float divisor = span - 1;
        float[] left = new float[channels];
        float[] right = new float[channels];

        for (int ch = 0; ch < channels; ch++)
        {
            // Both endpoint values are read from the input sample's view before the loop, giving
            // the two levels the line runs between.
            left[ch] = reader.readValue(start, ch, false);
            right[ch] = reader.readValue(end, ch, false);
        }

        float progress = 0.0f;

        for (int i = 0; i < span; i++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float lv = left[ch];
                float rv = right[ch];
                // The step uses i / span: with start 10, end 13, left value 0 and right value 1,
                // frames 10 to 13 are written as 0, 0.25, 0.5 and 0.75.
                float val = ((rv - lv) * i / span) + lv;
                writer.setValue(pos, ch, val);
            }

            if (progressListener != null)
            {
                // Progress is kept as a float percent, and the listener gets one onStart call for
                // each whole percent crossed since the previous frame, so a move from 4.7 to 6.1
                // fires two calls. With a one-frame range the divisor is 0, 0 / 0 gives NaN and
                // (int) NaN is 0, so no call fires.
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return result;
    }

    /**
     * Scales value by d / n and rounds by adding 0.5 before truncating, which rounds half up for
     * non-negative results; it converts a frame count from rate n to rate d, so 22050 frames at
     * 22050 Hz into 44100 Hz gives 44100. The product is formed in double, so value * d cannot
     * overflow int.
     */
    public static int roundScaled(int value, int n, int d)
    {
        return (int) ((float) (((1.0 * value) * d) / n) + 0.5);
    }

    /**
     * Divides a by b and rounds half up for non-negative results: 1000 / 1.5 = 666.67 becomes 667.
     */
    public static int roundDivide(int a, double b)
    {
        return (int) ((1.0 * a / b) + 0.5);
    }

    /**
     * Returns a new sample holding only frames start..end, in the input's format but with length
     * end + 1 - start; start 100 and end 199 give 100 frames, with input frame 100 landing at 0.
     */
    public static Sample extractRange(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int outLen = end + 1 - start;
        AudioFormat2 outFormat = AudioFormat2.copyOf(inputSample.format, false);
        outFormat.setLength(outLen);
        Sample outBuf = new Sample(outFormat);

        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);

        int channels = outFormat.channels;

        float progress = 0.0f;
        float divisor = outLen - 1;

        for (int i = 0; i < outLen; i++)
        {
            int inPos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(inPos, ch, false);
                writer.setValue(i, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Removes frames left..right and closes the gap: the head 0..left-1 is copied in place and the
     * tail from right + 1 moves down by the removed count. With 1000 frames, left 200 and right
     * 299, the result has 900 frames and input frame 300 lands at 200.
     */
    public static Sample cutRange(Sample inputSample, int left, int right, StatusListener progressListener)
    {
        int regionLen = right + 1 - left;
        int outLen = inputSample.frameCount - regionLen;
        AudioFormat2 outFormat = AudioFormat2.copyOf(inputSample.format, false);
        outFormat.setLength(outLen);
        Sample outBuf = new Sample(outFormat);

        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);

        int channels = outFormat.channels;

        float progress = 0.0f;
        float divisor = outLen - 1;

        int outPos = 0;
        // eCounter counts frames written across both loops, so progress runs from 0 to 100 over
        // the whole output rather than restarting per loop.
        int eCounter = 0;

        for (int i = 0; i < left; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // The tail loop skips the removed region on the input side while outPos carries on from
        // left on the output side.
        for (int i = (right + 1); i < inputSample.frameCount; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Multiplies the range by a gain that rises linearly from 0 at start to 1 at end; five frames
     * get 0, 0.25, 0.5, 0.75 and 1, so the first frame is silenced and the last kept as it was.
     */
    public static Sample fadeIn(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = regionLen - 1;
        float vol;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;
            vol = i / divisor;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false);
                writer.setValue(pos, ch, inValue * vol);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Mirror of fadeIn: the gain (divisor - i) / divisor falls from 1 at start to 0 at end, so the
     * first frame is kept and the last becomes silent.
     */
    public static Sample fadeOut(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = regionLen - 1.0f;
        float vol;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;
            vol = (divisor - i) / divisor;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false);
                writer.setValue(pos, ch, inValue * vol);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Inserts sample2 into sample1 before frame sliceEnd, first converting sample2's length to
     * sample1's rate; the result is frameCount1 + resampledLen frames long, and sample1's frames
     * from sliceEnd onward move right by resampledLen.
     */
    public static Sample resample(Sample sample1, Sample sample2, int sliceEnd, StatusListener progressListener)
    {
        int frameCount1 = sample1.frameCount;
        int outRate = sample1.format.sampleRate;
        int frameCount2 = sample2.frameCount;
        // resampledLen is sample2's duration counted in sample1's frames, and ratio is the step
        // through sample2 per output frame: 22050 frames at 22050 Hz into 44100 Hz give 44100
        // output frames and ratio 0.5, reading at 0, 0.5, 1.0 and so on.
        int resampledLen = roundScaled(frameCount2, sample2.format.sampleRate, outRate);
        double ratio = frameCount2 * 1.0 / resampledLen;
        int outLen = frameCount1 + resampledLen;
        AudioFormat2 format = AudioFormat2.copyOf(sample1.format, false);
        format.setLength(outLen);
        Sample outBuf = new Sample(format);
        SampleView reader1 = new SampleView(sample1);
        SampleView reader2 = new SampleView(sample2);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        int channels1 = sample2.format.channels;
        float progress = 0.0f;
        float divisor = outLen - 1;
        int eCounter = 0;
        int outPos = 0;

        // Preliminary copying up to chosen place
        for (int i = 0; i < sliceEnd; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = reader1.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        for (int i = 0; i < resampledLen; i++, outPos++, eCounter++)
        {
            // The read position is fractional, so sample2 is read with the last readValue argument
            // set to true, while the integer-frame reads of sample1 pass false.
            float pos = (float) (i * ratio);

            // Channel mapping from sample2 to the output: stereo to stereo copies each side, mono
            // to stereo writes the same value to both sides, stereo to mono averages the two
            // sides, and any other pairing copies channel 0 only.
            if ((channels == 2) && (channels1 == 2))
            {
                writer.setValue(outPos, 0, reader2.readValue(pos, 0, true));
                writer.setValue(outPos, 1, reader2.readValue(pos, 1, true));
            }
            else if ((channels == 2) && (channels1 == 1))
            {
                float sample = reader2.readValue(pos, 0, true);
                writer.setValue(outPos, 0, sample);
                writer.setValue(outPos, 1, sample);
            }
            else if ((channels == 1) && (channels1 == 2))
            {
                writer.setValue(outPos, 0, (reader2.readValue(pos, 0, true) + reader2.readValue(pos, 1, true)) * 0.5f);
            }
            else
            {
                writer.setValue(outPos, 0, reader2.readValue(pos, 0, true));
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Copying the rest of the first sample
        for (int i = sliceEnd; i < frameCount1; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                // These sample1 frames land resampledLen frames later than their input position,
                // after the inserted block.
                float inValue = reader1.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Negates every channel value in start..end, flipping the waveform's polarity; values within
     * -1..1 stay within it.
     */
    public static Sample invert(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0f;
        float divisor = regionLen - 1;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false);
                writer.setValue(pos, ch, -inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Multiplies the range by vol and clamps each result to -1..1, so a value of 0.6 with vol 2 is
     * written as 1.0 rather than 1.2.
     */
    public static Sample amplify(Sample inputSample, int start, int end, float vol, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0f;
        float divisor = regionLen - 1;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false) * vol;

                if (inValue < -1.0f)
                    inValue = -1.0f;
                else if (inValue > 1.0f)
                    inValue = 1.0f;

                writer.setValue(pos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Overlays sample2, converted to sample1's rate, onto sample1 from frame startIndex. Where
     * both have a frame they are combined with mixSamples and clamped; past sample1's end sample2
     * is written alone; sample1 frames before startIndex and after the overlay are copied.
     * softMixing selects both the mixing curve and the gains: hard mixing scales every input value
     * by the amplitude FastMath gives for -3 dB, while soft mixing leaves the gain at 1.
     */
    public static Sample morphMix(Sample sample1, Sample sample2, int startIndex, boolean softMixing, StatusListener progressListener)
    {
        float prevSample;
        float crossSample;
        float newSample;
        float secondVol;
        float firstVol;
        float prevSampleR;
        float crossSampleR;
        float newSampleR;
        float secondVolR;
        if (!softMixing)
        {
            secondVolR = FastMath.dbToAmplitude(-3);
            firstVol = secondVolR;
            secondVol = secondVolR;
        }
        else
        {
            secondVolR = 1.0F;
            firstVol = 1.0F;
            secondVol = 1.0F;
        }
        int frameCount1 = sample1.frameCount;
        int outRate = sample1.format.sampleRate;
        int frameCount2 = sample2.frameCount;
        int resampledLen = roundScaled(frameCount2, sample2.format.sampleRate, outRate);
        double ratio = frameCount2 * 1.0 / resampledLen;
        int outLen = frameCount1;
        // The output length is the longer of sample1 and the overlay's end: frameCount1 1000,
        // startIndex 900 and resampledLen 300 give 1200 frames, of which 1000..1199 hold sample2
        // only.
        int endIndex2 = startIndex + resampledLen;
        if (endIndex2 > frameCount1)
            outLen = endIndex2;
        AudioFormat2 format = AudioFormat2.copyOf(sample1.format, false);
        format.setLength(outLen);
        Sample outBuf = new Sample(format);
        SampleView reader1 = new SampleView(sample1);
        SampleView reader2 = new SampleView(sample2);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        int channels1 = sample2.format.channels;
        float progress = 0.0f;
        float divisor = frameCount1 + resampledLen - 1;
        int eCounter = 0;
        int outPos = 0;

        // Preliminary copying up to startIndex
        for (int i = 0; i < startIndex; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                // Under hard mixing, the frames before the overlay are scaled by the same -3 dB
                // factor as the mixed frames.
                float inValue = reader1.readValue(i, ch, false) * firstVol;
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Then morphing 2 tracks
        for (int i = 0; i < resampledLen; i++, outPos++, eCounter++)
        {
            int pos1 = startIndex + i;
            float pos2 = (float) (i * ratio);

            if ((channels == 2) && (channels1 == 2))
            {
                // pos1 < frameCount1 marks the overlap; beyond it sample1 has no frame to read, so
                // sample2 is written alone.
                if (pos1 < frameCount1)
                {
                    prevSample = reader1.readValue(pos1, 0, false) * firstVol;
                    crossSample = reader2.readValue(pos2, 0, true) * secondVolR;
                    newSample = mixSamples(prevSample, crossSample, softMixing);

                    if (newSample < -1.0f)
                        newSample = -1.0f;
                    else if (newSample > 1.0f)
                        newSample = 1.0f;

                    prevSampleR = reader1.readValue(pos1, 1, false) * secondVol;
                    crossSampleR = reader2.readValue(pos2, 1, true) * secondVolR;
                    newSampleR = mixSamples(prevSampleR, crossSampleR, softMixing);

                    if (newSampleR < -1.0f)
                        newSampleR = -1.0f;
                    else if (newSample > 1.0f)
                        newSampleR = 1.0f;
                }
                else
                {
                    newSample = reader2.readValue(pos2, 0, true) * secondVolR;
                    newSampleR = reader2.readValue(pos2, 1, true) * secondVolR;
                }

                writer.setValue(outPos, 0, newSample);
                writer.setValue(outPos, 1, newSampleR);
            }
            else if ((channels == 2) && (channels1 == 1))
            {
                if (pos1 < frameCount1)
                {
                    prevSample = reader1.readValue(pos1, 0, false);
                    crossSample = reader2.readValue(pos2, 0, true) * secondVolR;
                    newSample = mixSamples(prevSample * firstVol, crossSample, softMixing);

                    if (newSample < -1.0f)
                        newSample = -1.0f;
                    else if (newSample > 1.0f)
                        newSample = 1.0f;

                    prevSampleR = reader1.readValue(pos1, 1, false) * firstVol;
                    // A mono sample2 feeds the same scaled value into both output sides.
                    crossSampleR = crossSample;
                    newSampleR = mixSamples(prevSampleR, crossSampleR, softMixing);

                    if (newSampleR < -1.0f)
                        newSampleR = -1.0f;
                    else if (newSample > 1.0f)
                        newSampleR = 1.0f;
                }
                else
                {
                    newSample = reader2.readValue(pos2, 0, true) * secondVolR;
                    newSampleR = newSample;
                }

                writer.setValue(outPos, 0, newSample);
                writer.setValue(outPos, 1, newSampleR);
            }
            else if ((channels == 1) && (channels1 == 2))
            {
                if (pos1 < frameCount1)
                {
                    prevSample = reader1.readValue(pos1, 0, false) * firstVol;
                    // A stereo sample2 is folded to mono by averaging its two scaled sides before
                    // it is mixed with sample1.
                    crossSample = (reader2.readValue(pos2, 0, true) * secondVolR + reader2.readValue(pos2, 1, true) * secondVolR) * 0.5f;
                    newSample = mixSamples(prevSample, crossSample, softMixing);

                    if (newSample < -1.0f)
                        newSample = -1.0f;
                    else if (newSample > 1.0f)
                        newSample = 1.0f;
                }
                else
                {
                    newSample = (reader2.readValue(pos2, 0, true) * secondVolR + reader2.readValue(pos2, 1, true) * secondVolR) * 0.5f;
                }

                writer.setValue(outPos, 0, newSample);
            }
            else
            {
                if (pos1 < frameCount1)
                {
                    prevSample = reader1.readValue(pos1, 0, false) * firstVol;
                    crossSample = reader2.readValue(pos2, 0, true) * secondVolR;
                    newSample = mixSamples(prevSample, crossSample, softMixing);

                    if (newSample < -1.0f)
                        newSample = -1.0f;
                    else if (newSample > 1.0f)
                        newSample = 1.0f;
                }
                else
                {
                    newSample = reader2.readValue(pos2, 0, true) * secondVolR;
                }

                writer.setValue(outPos, 0, newSample);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Copying the rest of the first sample
        for (int i = endIndex2; i < frameCount1; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                // The tail uses the same factor as the head, because secondVolR and firstVol are
                // given the same value in both branches at the top; the loop is empty when the
                // overlay reaches or passes sample1's end.
                float inValue = reader1.readValue(i, ch, false) * secondVolR;
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Adds two values with saturation. The soft path hands the pair to SoftMixMath. The hard path
     * applies 1.1s - 0.2s^3 to the sum s, which equals 0.984375 at s = 1.25, so the fixed output
     * beyond ±1.25 joins the curve without a jump. The curve rises steadily over that range, and s
     * = 0.5 gives 0.525, so small sums come out about ten percent larger.
     */
    static float mixSamples(float valueLeft, float multValue, boolean softMixing)
    {
        if (softMixing)
        {
            return SoftMixMath.softSumSaturated(valueLeft, multValue);
        }
        else
        {
            float interm = valueLeft + multValue;
            return (interm <= -1.25f) ? -0.984375f :
                    ((interm >= 1.25f) ? 0.984375f : (1.1f * interm - 0.2f * interm * interm * interm));
        }
    }

    /**
     * Reverses frames left..right in the result: input frame left + i is written to right - i, so
     * frames 10..13 holding a, b, c, d become d, c, b, a. Reads go through the view over the input
     * sample and writes through the view over the result.
     */
    public static Sample reverseRange(Sample inputSample, int left, int right, StatusListener progressListener)
    {
        int regionLen = right + 1 - left;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = regionLen - 1;
        int backIndex;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + left;
            backIndex = right - i;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false);
                writer.setValue(backIndex, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Writes 0 to every channel of start..end in the result; no input value is read.
     */
    public static Sample silenceRange(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = regionLen - 1;
        float val;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                val = 0.0f;
                writer.setValue(pos, ch, val);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Processes the range in blocks through a PeakDetector and applies a gain per channel that
     * moves between 0 and 1. The gain is 0 until a frame reaches threshold, then ramps up by 1 /
     * durationRaiseSamples per frame, holds at 1 while the detector still reports a peak, and
     * ramps back down to 0 over the same number of frames. The output is the input times that
     * gain, clamped to -1..1, so only audio around frames at or above threshold is kept at full
     * level.
     */
    public static Sample limitPeaks(Sample sample, int start, int end, float threshold, StatusListener progressListener)
    {
        final float fullVol = 1.0f;
        final float zeroVol = 0.0f;
        final float durationRaiseMs = 5.0f;
        final float transitionCurve = 0.1f;

        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(sample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(sample);
        SampleView writer = new SampleView(outBuf);
        int inputLimiter = sample.frameCount;
        int channels = format.channels;
        // The block length is the engine's frame size converted to the sample's rate with integer
        // division: a 512-frame engine block at a 44100 Hz output rate with a 22050 Hz sample
        // gives 256 frames.
        float[][] inputBuffer = new float[2][PlaybackSessionBase.primaryEngine.getFrameSize() * sample.format.sampleRate /
                PlaybackSessionBase.primaryEngine.getOutputRate()];
        float[] bufL = inputBuffer[0];
        float[] bufR = inputBuffer[1];
        int bufCounter = 0;
        // The ramp length for 5 ms: 44100 Hz gives 220.5, truncated to 220, so each step changes
        // the gain by 1/220.
        int durationRaiseSamples = (int) (sample.format.sampleRate * durationRaiseMs / 1000);
        // The detector window is four frames scaled by sampleRate / outputRate, so 22050 Hz
        // against 44100 Hz gives 2. The lower bound of 1 keeps it positive when the sample rate is
        // under a quarter of the output rate.
        int waterfallSamples = sample.format.sampleRate * 4 / PlaybackSessionBase.primaryEngine.getOutputRate();

        if (waterfallSamples < 1) waterfallSamples = 1;

        boolean peakLeft = false;
        boolean peakRight = false;
        float peakThreshold = threshold;
        PeakDetector peakDetectorThread = new PeakDetector(sample.format.sampleRate, waterfallSamples, transitionCurve);

        float instCoefLeft = zeroVol;
        float instCoefRight = zeroVol;

        boolean followingLeft = false;
        boolean falloffLeft = false;
        boolean followingRight = false;
        boolean falloffRight = false;

        float riseDiffLeft = 1.0f / durationRaiseSamples;
        float fallOffDiffLeft = -1.0f / durationRaiseSamples;
        float riseDiffRight = 1.0f / durationRaiseSamples;
        float fallOffDiffRight = -1.0f / durationRaiseSamples;

        int riseCounterLeft = 0;
        int fallOffCounterLeft = 0;
        int riseCounterRight = 0;
        int fallOffCounterRight = 0;

        int eCounter = 0;
        int outPos;
        float progress = 0.0f;
        float divisor = regionLen - 1;

        for (int i = 0; i < regionLen; i += bufL.length)
        {
            int inPos = i + start;

            // Reads stop at the selection end or at the last frame of the sample, even when that
            // leaves a block only partly filled. For mono the right row is filled with zeros so
            // the detector always gets two rows.
            for (bufCounter = 0; (bufCounter < bufL.length) && ((inPos + bufCounter) < inputLimiter) && ((i + bufCounter) < regionLen); bufCounter++)
            {
                bufL[bufCounter] = inputBuf.readValue(inPos + bufCounter, 0, false);
                if (channels == 2)
                    bufR[bufCounter] = inputBuf.readValue(inPos + bufCounter, 1, false);
                else
                    bufR[bufCounter] = 0f;
            }

            // peakLeft and peakRight are read from the detector after each block and decide when a
            // rise may end; the threshold test on each frame below decides when a rise starts.
            peakDetectorThread.updatePeaks(inputBuffer, bufCounter);
            peakLeft = peakDetectorThread.peakLeft >= peakThreshold;
            peakRight = peakDetectorThread.peakRight >= peakThreshold;

            // If selection starts with peak threshold - set initial values accordingly
            if (i == 0)
            {
                if (peakLeft)
                    instCoefLeft = 1.0f;
                if (peakRight)
                    instCoefRight = 1.0f;
            }

            // Once a sample reaches the threshold, the flag stays set for the rest of the block
            boolean applyPeakLeft = false;
            boolean applyPeakRight = false;

            for (int b = 0; b < bufCounter; b++)
            {
                outPos = b + inPos;
                float valL = bufL[b];

                if (Math.abs(valL) >= peakThreshold)
                    applyPeakLeft = true;

                // The gain is updated before this frame's threshold test takes effect, so the
                // frame that first reaches threshold is scaled by the old gain and the rise begins
                // on the next frame.
                if (followingLeft)
                {
                    if (instCoefLeft < fullVol)
                        instCoefLeft += riseDiffLeft;

                    riseCounterLeft--;

                    // A rise ends only after durationRaiseSamples frames and only while the
                    // block's detector peak is below threshold. The gain is then set to exactly 1,
                    // dropping any drift from the repeated float additions, and the fall-off
                    // starts.
                    if ((riseCounterLeft <= 0) && !peakLeft)
                    {
                        fallOffCounterLeft = durationRaiseSamples;
                        instCoefLeft = fullVol;
                        followingLeft = false;
                        falloffLeft = true;
                    }
                }
                else if (falloffLeft)
                {
                    if (instCoefLeft > zeroVol)
                        instCoefLeft += fallOffDiffLeft;

                    fallOffCounterLeft--;

                    // When the fall-off counter runs out, the gain is set to exactly 0 and the
                    // channel stays silent until the next frame at threshold.
                    if (fallOffCounterLeft <= 0)
                    {
                        instCoefLeft = zeroVol;
                        falloffLeft = false;
                    }
                }

                float new_valL = bufL[b] * instCoefLeft;

                // applyPeakLeft stays set for the rest of the block, so a fall-off that starts in
                // the same block is replaced at once by a new rise with a fresh counter, keeping
                // the gain at 1.
                if (applyPeakLeft && !followingLeft)
                {
                    riseCounterLeft = durationRaiseSamples;
                    followingLeft = true;
                    falloffLeft = false;
                }

                if (new_valL < -1.0f)
                    new_valL = -1.0f;
                else if (new_valL > 1.0f)
                    new_valL = 1.0f;

                writer.setValue(outPos, 0, new_valL);

                // The right channel repeats the same gain logic with its own counters and flags;
                // for mono only channel 0 is written, and the zero-filled right row is passed only
                // to the detector.
                if (channels == 2)
                {
                    float valR = bufR[b];

                    if (Math.abs(valR) >= peakThreshold)
                        applyPeakRight = true;

                    if (followingRight)
                    {
                        if (instCoefRight < fullVol)
                            instCoefRight += riseDiffRight;

                        riseCounterRight--;

                        if ((riseCounterRight <= 0) && !peakRight)
                        {
                            fallOffCounterRight = durationRaiseSamples;
                            instCoefRight = fullVol;
                            followingRight = false;
                            falloffRight = true;
                        }
                    }
                    else if (falloffRight)
                    {
                        if (instCoefRight > zeroVol)
                            instCoefRight += fallOffDiffRight;

                        fallOffCounterRight--;

                        if (fallOffCounterRight <= 0)
                        {
                            instCoefRight = zeroVol;
                            falloffRight = false;
                        }
                    }

                    float new_valR = bufR[b] * instCoefRight;

                    if (applyPeakRight && !followingRight)
                    {
                        riseCounterRight = durationRaiseSamples;
                        followingRight = true;
                        falloffRight = false;
                    }

                    if (new_valR < -1.0f)
                        new_valR = -1.0f;
                    else if (new_valR > 1.0f)
                        new_valR = 1.0f;

                    writer.setValue(outPos, 1, new_valR);
                }

                if (progressListener != null)
                {
                    float newProgress = 100f * eCounter / divisor;
                    int numUpdates = ((int) newProgress) - ((int) progress);

                    if (numUpdates > 0)
                    {
                        for (int u = 0; u < numUpdates; u++)
                            progressListener.onStart();
                    }

                    progress = newProgress;
                }

                // eCounter counts frames across blocks, so progress advances per frame rather than
                // per block.
                eCounter++;
            }
        }

        return outBuf;
    }

    /**
     * Scales the range by a single gain taken from the loudest absolute value over all channels,
     * in two passes: the first finds the peak and the second writes each value times the gain. The
     * divisor covers both passes, so progress spans them together.
     */
    public static Sample normalize(Sample sample, int start, int end, StatusListener progressListener)
    {
        float vol = 1;
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(sample);
        AudioFormat2 format = outBuf.format;
        SampleView reader = new SampleView(sample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = (regionLen - 1) * 2;
        float max = 0;
        float newMax = 0;

        int eCounter = 0;

        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                newMax = reader.readValue(pos, ch, false);
                if (newMax < 0)
                    newMax = -newMax;

                if (newMax > max)
                    max = newMax;
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // A peak under 0.001 is treated as silence and keeps gain 1. Otherwise the gain is 1 /
        // peak, but a gain under 1.01 becomes 1, so the range is never made quieter and peaks near
        // full scale are left alone: a peak of 0.5 gives gain 2, 0.995 gives 1.005 and so 1, and
        // 1.2 gives 0.83 and so 1.
        if (max < 0.001f)
            vol = 1;
        else
        {
            vol = 1 / max;
            if (vol < 1.01f)
                vol = 1;
        }

        // eCounter carries on from the first pass, so this pass fills the second half of the
        // progress range.
        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float val = reader.readValue(pos, ch, false) * vol;
                writer.setValue(pos, ch, val);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Uses the same two-pass scheme as normalize, but each channel gets its own peak and gain: a
     * stereo range with peaks 0.5 and 0.25 is scaled by 2 and 4, bringing both sides near full
     * scale.
     */
    public static Sample normalizeChannels(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = (regionLen - 1) * 2;
        float[] maxes = new float[channels];
        float amp;

        int eCounter = 0;

        for (int ch = 0; ch < channels; ch++)
            maxes[ch] = 0;

        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                amp = inputBuf.readValue(pos, ch, false);
                if (amp < 0)
                    amp = -amp;

                if (amp > maxes[ch])
                    maxes[ch] = amp;
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        float[] vols = new float[channels];

        for (int ch = 0; ch < channels; ch++)
        {
            if (maxes[ch] < 0.001f)
                vols[ch] = 1;
            else
            {
                vols[ch] = 1 / maxes[ch];
                if (vols[ch] < 1.01f)
                    vols[ch] = 1;
            }
        }

        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false) * vols[ch];
                writer.setValue(pos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Removes frames startPlace..endPlace like cutRange, then rewrites the frames around the joint
     * with a linear crossfade, so the audio before the removed loop blends with the audio at its
     * end. The output has frameCount - (endPlace + 1 - startPlace) frames.
     */
    public static Sample loopCrossfade(Sample inputSample, int startPlace, int endPlace, int crossFadeTime, StatusListener progressListener)
    {
        int regionLen = endPlace + 1 - startPlace;
        int outLen = inputSample.frameCount - regionLen;
        AudioFormat2 format = AudioFormat2.copyOf(inputSample.format, false);
        format.setLength(outLen);
        Sample outBuf = new Sample(format);
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float instVolLeft;
        float instVolRight;

        // Checking crossFadeSamples validity in order to init crossfade
        int crossFadeSamples = inputSample.format.sampleRate * crossFadeTime / 1000 / 2;

        // The value above is half the fade length in frames, with crossFadeTime taken as
        // milliseconds: 44100 Hz and 20 ms give 441. It is then limited to the frames available
        // before startPlace and after endPlace, so with startPlace 300 it becomes 300.
        if (crossFadeSamples > startPlace)
            crossFadeSamples = startPlace;

        if (crossFadeSamples > ((inputSample.frameCount - 1) - endPlace))
            crossFadeSamples = ((inputSample.frameCount - 1) - endPlace);

        // Doubling gives the full fade length and makes it even, so crossFadeSamples - 1 in the
        // fade gains is at least 1 whenever the fade loop runs; a length of zero skips the fade.
        crossFadeSamples = crossFadeSamples * 2;
        float divisor = outLen - 1 + crossFadeSamples - 1;
        float progress = 0.0f;
        // The fade is centred on the joint. With half length 300, startPlace 1000 and endPlace
        // 4999, output frames 700..1299 are rewritten: input 700..1299 fades out, running from the
        // audio before the loop into its start, while input 4700..5299 fades in, running from the
        // loop's end into the audio after it.
        int crossStart = startPlace - crossFadeSamples / 2;
        int backPointer = endPlace + 1 - crossFadeSamples / 2;

        float valOne = 0;
        float valTwo = 0;

        int eCounter = 0;
        int outPos = 0;

        // Preliminary copying up to startPlace
        for (int i = 0; i < startPlace; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Then loop is cut out
        // After which we copy remaining sound data
        for (int i = (endPlace + 1); i < inputSample.frameCount; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Then goes crossfading part, written over the joint
        outPos = crossStart;

        for (int i = 0; i < crossFadeSamples; i++, outPos++, eCounter++)
        {
            // The two gains move in opposite directions and sum to 1 at every step, since (i + n -
            // 1 - i) / (n - 1) = 1, so a steady signal present in both reads keeps its level.
            instVolLeft = i / (float) (crossFadeSamples - 1);
            instVolRight = (crossFadeSamples - 1 - i) / (float) (crossFadeSamples - 1);

            for (int ch = 0; ch < channels; ch++)
            {
                valOne = inputBuf.readValue(crossStart, ch, false) * instVolRight;
                valTwo = inputBuf.readValue(backPointer, ch, false) * instVolLeft;
                float crossValue = valOne + valTwo;

                if (crossValue < -1.0f)
                    crossValue = -1.0f;
                else if (crossValue > 1.0f)
                    crossValue = 1.0f;

                writer.setValue(outPos, ch, crossValue);
            }

            // crossStart and backPointer serve as input read cursors and step together with
            // outPos.
            crossStart++;
            backPointer++;

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Exchanges left and right within start..end for stereo samples; for mono no frame is written,
     * though progress is still reported.
     */
    public static Sample swapChannels(Sample inputSample, int start, int end, StatusListener progressListener)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(inputSample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(inputSample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress = 0.0f;
        float divisor = regionLen - 1;
        float val;
        float val2;

        for (int i = 0; i < regionLen; i++)
        {
            int pos = i + start;

            if (channels == 2)
            {
                val = inputBuf.readValue(pos, 1, false);
                writer.setValue(pos, 0, val);
                val2 = inputBuf.readValue(pos, 0, false);
                writer.setValue(pos, 1, val2);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * i / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Overwrites sample from frame start with replace converted to sample's rate, growing the
     * output when replace runs past sample's end; frames of sample from start + resampledLen
     * onward are kept. Nothing is shifted: 1000 frames with start 900 and a 300-frame replacement
     * give 1200 frames, while start 100 gives 1000 frames with 100..399 replaced.
     */
    public static Sample resampleRange(Sample sample, Sample replace, int start, StatusListener progressListener)
    {
        int oldLength = sample.frameCount;
        int outRate = sample.format.sampleRate;
        int newLength = replace.frameCount;
        int resampledLen = roundScaled(newLength, replace.format.sampleRate, outRate);
        double ratio = newLength * 1.0 / resampledLen;
        int outLen = oldLength;
        int endIndex2 = start + resampledLen;
        if (endIndex2 > oldLength)
            outLen = endIndex2;
        AudioFormat2 format = AudioFormat2.copyOf(sample.format, false);
        format.setLength(outLen);
        Sample outBuf = new Sample(format);
        SampleView reader1 = new SampleView(sample);
        SampleView reader2 = new SampleView(replace);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        int channels1 = replace.format.channels;
        float progress = 0.0f;
        float divisor = oldLength + resampledLen - 1;
        int eCounter = 0;
        int outPos = 0;

        // Preliminary copying up to start
        for (int i = 0; i < start; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = reader1.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        for (int i = 0; i < resampledLen; i++, outPos++, eCounter++)
        {
            // Uses the same fractional stepping and channel mapping as resample.
            float pos = (float) (i * ratio);

            if ((channels == 2) && (channels1 == 2))
            {
                writer.setValue(outPos, 0, reader2.readValue(pos, 0, true));
                writer.setValue(outPos, 1, reader2.readValue(pos, 1, true));
            }
            else if ((channels == 2) && (channels1 == 1))
            {
                float sampl = reader2.readValue(pos, 0, true);
                writer.setValue(outPos, 0, sampl);
                writer.setValue(outPos, 1, sampl);
            }
            else if ((channels == 1) && (channels1 == 2))
            {
                writer.setValue(outPos, 0, (reader2.readValue(pos, 0, true) + reader2.readValue(pos, 1, true)) * 0.5f);
            }
            else
            {
                writer.setValue(outPos, 0, reader2.readValue(pos, 0, true));
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        // Copying the rest of the first sample
        for (int i = endIndex2; i < oldLength; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = reader1.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progressListener != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progressListener.onStart();
                }

                progress = newProgress;
            }
        }

        return outBuf;
    }

    /**
     * Shifts the pitch of an audio selection.
     *
     * <p>The selection is read with a step of {@code stretch}, run through the pitch shifter with
     * {@code pitchRatio} and then scaled so that its peak matches the peak of the original selection.</p>
     *
     * @param sample     the sample to process
     * @param startIndex start frame of the selection
     * @param endIndex   end frame of the selection (inclusive)
     * @param stretch    read step through the selection; the new selection length is the old one divided by it
     * @param pitchRatio pitch ratio handed to the pitch shifter
     * @param progress   progress listener
     * @return new Sample with the processed selection
     */
    public static Sample pitchShift(Sample sample, int startIndex, int endIndex,
                                    double stretch, float pitchRatio,
                                    StatusListener progress)
    {
        // The selection length changes from len to len / stretch, rounded: len 1000 and stretch 2
        // give 500, and a 5000-frame sample then becomes 4500 frames.
        int len = endIndex + 1 - startIndex;
        int originalLen = roundDivide(len, stretch);
        int totalLen = sample.frameCount - len + originalLen;
        AudioFormat2 format = AudioFormat2.copyOf(sample.format, false);
        format.setLength(totalLen);
        Sample outBuf = new Sample(format);
        SampleView inputBuf = new SampleView(sample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;

        // Setup stream buffers
        float[][] sBuffer = new float[2][PlaybackSessionBase.primaryEngine.getFrameSize() * sample.format.sampleRate /
                PlaybackSessionBase.primaryEngine.getOutputRate()];
        float[] bufL = sBuffer[0];
        float[] bufR = sBuffer[1];
        int bufCounter;

        // Pitch shifter setting chosen from the stretch factor
        int spreadFactor;

        if (stretch < 0.25)
            spreadFactor = 4;
        else if (stretch < 0.75)
            spreadFactor = 3;
        else
            spreadFactor = 2;

        GrainEngine pitchShifter = new GrainEngine(spreadFactor);
        pitchShifter.setSampleRate(sample.format.sampleRate);
        pitchShifter.pitchRatio = pitchRatio;
        // The rate and pitch ratio are set before start, and the latency read afterwards sizes the
        // warm-up arrays that hold the shifter's first output frames.
        pitchShifter.start();

        int latency = pitchShifter.getLatency();
        float[][] sBufWarmUp = new float[2][latency];
        float[] warmUpL = sBufWarmUp[0];
        float[] warmUpR = sBufWarmUp[1];

        int finalLen;
        float progress2 = 0.0f;
        // The divisor adds up the frames of every phase: the prelim copy, the written processed
        // frames and the after copy together make totalLen, the peak scan of the input selection
        // adds len, and the peak scan and gain pass over the processed frames add originalLen
        // each.
        float divisor = (totalLen - 1) + (len - 1) + (originalLen - 1) * 2;
        int eCounter = 0;
        int outPos = 0;
        int inPos;

        // Prelim copy
        for (int i = 0; i < startIndex; i++, outPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(outPos, ch, inValue);
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // Calculating peak of the selection (before)
        inPos = startIndex;
        // Holds the peak absolute value of the input selection across all channels, used later as
        // the level target for the processed frames.
        float waterfall = 0.0f;

        for (int i = 0; i < len; i++, inPos++, eCounter++)
        {
            float val;

            for (int ch = 0; ch < channels; ch++)
            {
                val = inputBuf.readValue(inPos, ch, false);

                if (val < 0)
                    val = -val;

                if (val > waterfall)
                    waterfall = val;
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // Stretching and pitch shifting; the first latency samples are kept aside as warm up
        double safeEndIndex = endIndex + 1 + latency * stretch;
        double seek = 0.0;
        int shifted = 0;
        finalLen = outPos;

        // Reads run latency * stretch input frames past the selection, into the audio after it, so
        // the shifter emits latency extra frames to make up for the warm-up it holds back. With
        // len 1000, stretch 2 and latency 256, positions 0, 2, ... 1510 give 756 frames: 256 go to
        // the warm-up arrays and 500, matching originalLen, are written.
        while (seek < len + latency * stretch)
        {
            double seekPos = seek + startIndex;

            // Each block samples the input at seekPos + k * stretch and stops at the first
            // position that reaches safeEndIndex, which leaves bufCounter short of the block
            // length in the last block.
            for (bufCounter = 0; bufCounter < bufL.length; bufCounter++)
            {
                float pos = (float) (bufCounter * stretch + seekPos);

                if (!(pos < safeEndIndex))
                    break;

                bufL[bufCounter] = inputBuf.readValue(pos, 0, true);
                if (channels == 2)
                    bufR[bufCounter] = inputBuf.readValue(pos, 1, true);
                else
                    bufR[bufCounter] = 0;
            }

            // The same arrays are passed as input and output, so bufL and bufR hold the shifter's
            // output after this call.
            pitchShifter.process(sBuffer, sBuffer, bufCounter);

            for (int b = 0; b < bufCounter; b++)
            {
                // The first latency output frames are the shifter's start-up delay; they are kept
                // in the warm-up arrays instead of being written, and are mixed back in during the
                // flush.
                if (shifted < latency)
                {
                    warmUpL[shifted] = bufL[b];
                    if (channels == 2)
                        warmUpR[shifted] = bufR[b];
                }
                else
                {
                    float val = bufL[b];
                    writer.setValue(finalLen, 0, val);
                    if (channels == 2)
                    {
                        float valR = bufR[b];
                        writer.setValue(finalLen, 1, valR);
                    }

                    if (progress != null)
                    {
                        float newProgress = 100f * eCounter / divisor;
                        int numUpdates = ((int) newProgress) - ((int) progress2);

                        if (numUpdates > 0)
                        {
                            // If progress would run past 120 percent, the loop is treated as
                            // endless and SampleLoadException is thrown.
                            if (((int) progress2) + numUpdates > 120)
                                throw new SampleLoadException("ERROR: PitchShifter infinite loop (3)");

                            for (int u = 0; u < numUpdates; u++)
                                progress.onStart();
                        }

                        progress2 = newProgress;
                    }

                    eCounter++;
                    finalLen++;
                }

                shifted++;
            }

            // A short block means the read limit was reached, which ends the stream.
            if (bufCounter < bufL.length)
                break;

            // seek advances by the input span of one full block, so the next block continues at
            // the following step.
            seek += (stretch * bufL.length);
        }

        // Calculating peak of the processed selection (after)
        float waterfallCur = 0.0f;

        // Finds the peak of the processed frames written from startIndex up to finalLen.
        for (int i = startIndex; i < finalLen; i++, eCounter++)
        {
            float val;

            for (int ch = 0; ch < channels; ch++)
            {
                val = writer.readValue(i, ch, false);

                if (val < 0)
                    val = -val;

                if (val > waterfallCur)
                    waterfallCur = val;
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // Applying volume coefficient
        float coef = 1.0f;

        // coef brings the processed peak back to the input's: a peak of 0.8 before and 0.4 after
        // gives 2. A silent result keeps coef at 1.
        if (waterfallCur != 0.0)
            coef = waterfall / waterfallCur;

        for (int i = startIndex; i < finalLen; i++, eCounter++)
        {
            float val;

            for (int ch = 0; ch < channels; ch++)
            {
                val = writer.readValue(i, ch, false);
                val *= coef;
                writer.setValue(i, ch, val);
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // After copy
        inPos = finalLen;

        // The rest of the sample is placed from finalLen, which counts the frames actually
        // written, so it follows the processed selection directly.
        for (int i = endIndex + 1; i < sample.frameCount; i++, inPos++, eCounter++)
        {
            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(i, ch, false);
                writer.setValue(inPos, ch, inValue);
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // Flushing the pitch shifter; the warm up is mixed in before the selection, the tail after it
        for (int b = 0; b < latency; b += bufCounter)
        {
            // Zeros are fed through the shifter for latency frames to push out the output it still
            // holds.
            for (bufCounter = 0; (bufCounter < bufL.length) && ((bufCounter + b) < latency); bufCounter++)
            {
                bufR[bufCounter] = 0.0F;
                bufL[bufCounter] = 0.0F;
            }

            pitchShifter.process(sBuffer, sBuffer, bufCounter);

            for (int b2 = 0; b2 < bufCounter; b2++)
            {
                // outPos still equals startIndex after the prelim copy, so the warm-up frames,
                // scaled by coef, are soft-mixed into the latency frames just before the
                // selection.
                int warmUpPlace = outPos - latency + b + b2;
                float crossValue = mixSamples(writer.readValue(warmUpPlace, 0, false), warmUpL[b + b2] * coef, true);
                writer.setValue(warmUpPlace, 0, crossValue);

                if (channels == 2)
                {
                    crossValue = mixSamples(writer.readValue(warmUpPlace, 1, false), warmUpR[b + b2] * coef, true);
                    writer.setValue(warmUpPlace, 1, crossValue);
                }

                // The flushed tail, scaled by coef, is soft-mixed into the frames right after the
                // processed selection, over the start of the copied remainder.
                int crossPlace = finalLen + b + b2;
                crossValue = mixSamples(writer.readValue(crossPlace, 0, false), bufL[b2] * coef, true);
                writer.setValue(crossPlace, 0, crossValue);

                if (channels == 2)
                {
                    crossValue = mixSamples(writer.readValue(crossPlace, 1, false), bufR[b2] * coef, true);
                    writer.setValue(crossPlace, 1, crossValue);
                }
            }

            if (bufCounter < bufL.length)
                break;
        }

        return outBuf;
    }

    /**
     * Subtracts each channel's mean over start..end from that channel in the range, in two passes,
     * then clamps the results to -1..1; a channel whose values average 0.05 has 0.05 taken off
     * every frame.
     */
    public static Sample removeDcOffset(Sample sample, int start, int end, StatusListener progress)
    {
        int regionLen = end + 1 - start;
        Sample outBuf = sampler.Sample.copy(sample);
        AudioFormat2 format = outBuf.format;
        SampleView inputBuf = new SampleView(sample);
        SampleView writer = new SampleView(outBuf);
        int channels = format.channels;
        float progress2 = 0.0f;
        float divisor = (regionLen - 1) * 2;
        float mean;
        float[] sum = new float[channels];
        float newSum;

        int eCounter = 0;

        // Calculating sums
        for (int ch = 0; ch < channels; ch++)
            sum[ch] = 0;

        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                newSum = inputBuf.readValue(pos, ch, false);
                sum[ch] += newSum;
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        // Calculating means
        float[] means = new float[channels];

        for (int ch = 0; ch < channels; ch++)
        {
            mean = sum[ch] / regionLen;
            means[ch] = mean;

            // A mean smaller in size than 0.001 is set to 0, so very small offsets are left in
            // place.
            if ((mean > 0) && (mean < 0.001f))
                means[ch] = 0;
            else if ((mean < 0) && (mean > -0.001f))
                means[ch] = 0;
        }

        for (int i = 0; i < regionLen; i++, eCounter++)
        {
            int pos = i + start;

            for (int ch = 0; ch < channels; ch++)
            {
                float inValue = inputBuf.readValue(pos, ch, false);
                inValue -= means[ch];

                if (inValue < -1.0f)
                    inValue = -1.0f;
                else if (inValue > 1.0f)
                    inValue = 1.0f;

                writer.setValue(pos, ch, inValue);
            }

            if (progress != null)
            {
                float newProgress = 100f * eCounter / divisor;
                int numUpdates = ((int) newProgress) - ((int) progress2);

                if (numUpdates > 0)
                {
                    for (int u = 0; u < numUpdates; u++)
                        progress.onStart();
                }

                progress2 = newProgress;
            }
        }

        return outBuf;
    }
}
