/*
 * Holds the format settings and buffers of a 16-bit interleaved audio stream and turns each buffer
 * of samples into per-channel floats. Subclasses set the channels, encoding, sample rate and
 * buffer length, then call initialize, which builds the float buffers, a PeakDetector and an
 * AudioWriter sized to those settings. convertSamples scales, clips and splits each buffer, passes
 * it to the detector and queues it on the writer while the writer runs.
 */
package sampler;

import audio.dsp.PeakDetector;
import java.lang.reflect.Array;

public abstract class AudioSource implements Runnable {
    protected int channels;
    protected int sampleSize;
    private int encoding;
    protected int sampleRate;
    public int durationSeconds;
    public long durationMicros;
    protected int bufferSize;
    protected int bufferLength = 0;
    protected short[] samples;
    private float[][] channelBuffers;
    protected Thread worker;
    public PeakDetector shifter;
    public AudioWriter writer;
    private float gain = 1.0F;
    /**
     * Starts at -128 so that setVolume(0) in initialize is not skipped by the equality guard and
     * really sets gain to 1.0.
     */
    private int volume = -128;

    public int getEncoding() {
        return encoding;
    }

    /**
     * Positive values map linearly above 100%, e.g. 30 gives 130%, while zero and below are halved
     * toward 50%, e.g. -50 gives 50 / 2 + 50 = 75% and -100 gives 50%.
     */
    public String formatPercent(int percent) {
        if (percent > 0) {
            return String.valueOf(percent + 100) + "%";
        } else {
            return String.valueOf((percent + 100) / 2 + 50) + "%";
        }
    }

    public int getVolume() {
        return volume;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    protected void setBufferFrames(int frames) {
        int total = frames * channels;
        bufferLength = total;
        bufferLength = total - total % channels;
    }

    protected void allocSamples() {
        int length = bufferLength;
        short[] buffer = samples = new short[length];

        for (int i = 0; i < length; i++) {
            buffer[i] = 0;
        }

    }

    /**
     * Scales 192 frames at 44100 Hz to the given rate and rounds down to a multiple of 16, e.g.
     * 48000 gives 9216000 / 44100 = 208 and 22050 gives 96.
     */
    protected void setSampleRate(int rate) {
        sampleRate = rate;
        int frames = rate * 192 / 44100;
        bufferSize = frames - frames % 16;
    }

    /**
     * Channels, encoding, sample rate and buffer length must be set first; the float buffers and
     * the writer's blocks share bufferSize, so each converted block fits a writer block.
     */
    public void initialize() {
        int[] shape = new int[]{channels, bufferSize};
        channelBuffers = (float[][]) Array.newInstance(Float.TYPE, shape);
        setVolume(0);
        shifter = new PeakDetector(sampleRate, (int) ((float) bufferLength / 12.0F + 0.5F), 0.1F);
        AudioWriter newWriter = new AudioWriter();
        newWriter.allocByteBuffer();
        newWriter.configure(channels, encoding, sampleRate, bufferSize);
        newWriter.silenceThreshold = 0.01F;
        newWriter.silenceCheck = false;
        writer = newWriter;
    }

    /**
     * count is the number of interleaved shorts read as left/right pairs, so channels 0 and 1 must
     * exist, an odd trailing sample is ignored and count / 2 must not exceed bufferSize. Each
     * value is scaled by about 1/32767 and the gain, e.g. 20000 at gain 2.0 gives about 1.22,
     * clipped to 1.0.
     */
    protected void convertSamples(short[] input, int count) {
        if (count <= 0) {
            return;
        }
        float[][] buffers = channelBuffers;
        float[] left = buffers[0];
        float[] right = buffers[1];
        int pairs = count / 2;
        float gainValue = gain;
        int index = 0;

        // de-interleave 16-bit stereo PCM into [-1, 1] floats with gain and clipping
        for (int p = 0; p < pairs; p++) {
            int next = index + 1;
            float leftSample = (float) input[index] * 3.051851E-5F * gainValue;
            index += 2;
            float rightSample = (float) input[next] * 3.051851E-5F * gainValue;
            if (leftSample <= -1.0F) {
                leftSample = -1.0F;
            } else if (leftSample >= 1.0F) {
                leftSample = 1.0F;
            }

            if (rightSample <= -1.0F) {
                rightSample = -1.0F;
            } else if (rightSample >= 1.0F) {
                rightSample = 1.0F;
            }

            left[p] = leftSample;
            right[p] = rightSample;
        }

        shifter.updatePeaks(channelBuffers, pairs);
        AudioWriter w = writer;
        if (w.running) {
            w.queueBlock(channelBuffers, pairs);
        }

    }

    protected void setEncoding(int enc) {
        if (enc == 1) {
            sampleSize = 2;
        } else {
            if (enc != 2) {
                throw new RuntimeException("Unsupported Encoding Type");
            }

            sampleSize = 1;
        }
        encoding = enc;
    }

    /**
     * Positive volumes raise gain by 2% per step, e.g. 50 gives 2.0; zero and below lower it by
     * 0.5% per step, e.g. -100 gives 0.5.
     */
    public void setVolume(int vol) {
        if (vol == volume) {
            return;
        }
        volume = vol;
        if (vol > 0) {
            gain = (float) vol * 2.0F / 100.0F + 1.0F;
        } else {
            gain = (float) vol * 0.5F / 100.0F + 1.0F;
        }
    }

    /**
     * The long cast keeps seconds times one million from overflowing int for durations above about
     * 2147 seconds.
     */
    protected void setDurationSeconds(int seconds) {
        durationSeconds = seconds;
        durationMicros = (long) seconds * 1000000L;
    }

    public abstract boolean isOpen();

    public abstract boolean isActive();

    public abstract void reset();
}
