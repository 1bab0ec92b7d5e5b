/*
 * Streams per-channel float audio to a DataOutputStream on its own thread, resampling, optionally
 * mixing to mono and encoding to 8, 16, 24 or 32-bit integer or 32-bit float samples. A producer
 * calls queueBlock, which copies data into a pooled SampleBlock and moves it from the free queue
 * to the pending queue under queueLock; the WriterThread takes pending blocks through
 * writeOneBlock, encodes them in writeBlock and returns them to the free queue. allocByteBuffer
 * and configure size the buffers, start prepares an export and waits for the thread, and stop
 * waits for it to end. Bytes short of a full chunk stay buffered until flush.
 */
package sampler;

import java.util.ArrayDeque;
import app.tasks.BackgroundTasks;
import audio.meter.SampleDecoder;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.NoSuchElementException;

public class AudioWriter {
    private int channels;
    private int encoding;
    private int sampleSize;
    private int sampleRate;
    private int blockSize;
    private int byteCount = 0;
    private int exportChannels;
    private int exportFormat;
    private int exportRate;
    private int chunkBytes = 0;
    private byte[] byteBuffer;
    /**
     * Largest absolute sample per export channel since prepareExport; nothing here lowers it
     * afterwards, so the silence gate in writeBlock only drops chunks before the first sample
     * reaches the threshold.
     */
    public float[] peakLevels;
    /**
     * Peak since the last written chunk that was not silent; cleared whenever a written chunk
     * holds a sample at or above the threshold.
     */
    float[] peakHold;
    ArrayDeque<SampleBlock> freeBlocks;
    ArrayDeque<SampleBlock> pendingBlocks;
    private final Object queueLock = new Object();
    WriterThread writerThread;
    /**
     * Final frame of the previous block per source channel, used to interpolate positions that
     * fall before the next block's first frame.
     */
    float[] lastSamples;
    /**
     * Fractional read position carried from one block to the next so resampling stays continuous
     * across block borders.
     */
    double phase;
    float silenceThreshold = 0.001F;
    boolean silenceCheck = true;
    /**
     * Consecutive written chunks whose held peak stayed below the threshold, that is, trailing
     * silence already written.
     */
    int silentCount = 0;
    boolean running = false;
    /**
     * Source rate divided by export rate, the step in source frames per output frame; 44100 to
     * 22050 gives 2.0, so every other frame is taken.
     */
    double rateRatio = 1.0D;

    /**
     * t of 0 gives start and 1 gives end, e.g. lerp(0.2, 0.6, 0.25) = 0.15 + 0.15 = 0.3.
     */
    static float lerp(float start, float end, double t) {
        return (float) ((1.0D - t) * (double) start + t * (double) end);
    }

    /**
     * Uses integer division, so for total 10 the limit is 3 and a count of 4 is the first to
     * exceed it.
     */
    public static final boolean exceedsThird(int total, int count) {
        return count > total / 3;
    }

    public static final boolean exceedsFifteen(int value) {
        return value > 15;
    }

    /**
     * Runs without queueLock; start calls it before the new writer thread begins, returning stale
     * pending blocks to the free pool.
     */
    void recycleAll() {
        while (!pendingBlocks.isEmpty()) {
            SampleBlock block = pendingBlocks.removeFirst();
            block.clear();
            freeBlocks.addLast(block);
        }

    }

    /**
     * Returns false when nothing is pending so the writer thread sleeps; a NoSuchElementException
     * from an empty queue counts the same. The lock is held only for the queue moves, not while
     * encoding and writing, so queueBlock does not wait on stream I/O.
     */
    boolean writeOneBlock(DataOutputStream stream) {
        if (!pendingBlocks.isEmpty()) {
            try {
                SampleBlock block;
                synchronized (queueLock) {
                    block = pendingBlocks.removeFirst();
                }
                writeBlock(stream, block.channelData, block.length);
                block.clear();
                synchronized (queueLock) {
                    freeBlocks.addLast(block);
                }
            } catch (NoSuchElementException e) {
                return false;
            } catch (IOException e) {
                // A failed write asks the thread to stop; true is still returned so the loop
                // rechecks its flag instead of sleeping.
                writerThread.requestStop();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * fs holds i frames per channel. readPos starts one frame before the block plus the carried
     * phase, so negative positions interpolate from lastSamples to frame 0. With rateRatio 0.5 and
     * phase 0, positions -1, -0.5, 0, 0.5 up to i - 1 are output; i - 0.5 lies past the last
     * frame, so that frame is saved and the block ends.
     */
    void writeBlock(DataOutputStream stream, float[][] fs, int i) throws IOException {
        if (i <= 0) {
            return;
        }
        int format = exportFormat;
        int chans = channels;
        double rate = rateRatio;
        double pos = phase;
        double readPos = -1.0D + pos;
        byte[] buf = byteBuffer;
        int chunk = chunkBytes;
        float left;
        float right;
        // Mono export interpolates left and right at the same position and averages them, so
        // source channels 0 and 1 must exist.
        if (exportChannels == 1) {
            while (true) {
                if (readPos >= 0.0D) {
                    pos = readPos - (double) ((int) readPos);
                }

                // Before frame 0, pos advances by the step but is kept only while below 1, since
                // from readPos 0 on pos is recomputed as the fractional part of readPos.
                if (readPos < 0.0D) {
                    left = lerp(lastSamples[0], fs[0][0], pos);
                    right = lerp(lastSamples[1], fs[1][0], pos);
                    double next = pos + rate;
                    if (next < 1.0D) {
                        pos = next;
                    }
                } else {
                    int last = i - 1;
                    // Past the final frame nothing is output; the final frame is kept for the next
                    // block and the loop ends.
                    if (readPos > (double) last) {
                        lastSamples[0] = fs[0][last];
                        lastSamples[1] = fs[1][last];
                        break;
                    }

                    // An exact frame position needs no neighbour, which also avoids reading index
                    // + 1 past the end when readPos equals the last frame.
                    if (pos == 0.0D) {
                        left = fs[0][(int) readPos];
                        right = fs[1][(int) readPos];
                    } else {
                        float[] ch0 = fs[0];
                        int index = (int) readPos;
                        float f = ch0[index];
                        int next2 = index + 1;
                        left = lerp(f, ch0[next2], pos);
                        float[] ch1 = fs[1];
                        right = lerp(ch1[index], ch1[next2], pos);
                    }
                }

                float sample = (left + right) * 0.5F;
                float mag;
                if (sample < 0.0F) {
                    mag = -sample;
                } else {
                    mag = sample;
                }

                float[] peaks = peakLevels;
                if (mag > peaks[0]) {
                    peaks[0] = mag;
                }

                if (running) {
                    float[] hold = peakHold;
                    if (mag > hold[0]) {
                        hold[0] = mag;
                    }
                }

                // Codes come from prepareExport: 1 is 16-bit, 2 is 8-bit, 3 is 32-bit integer, 4
                // is 32-bit IEEE float and 5 is 24-bit; each encoder returns the advanced
                // byteCount.
                if (format != 1) {
                    if (format != 2) {
                        if (format != 3 && format != 4) {
                            if (format == 5) {
                                byteCount = SampleDecoder.encode24(sample, buf, byteCount);
                            }
                        } else {
                            byteCount = SampleDecoder.encode32(sample, format == 4, buf, byteCount);
                        }
                    } else {
                        byteCount = SampleDecoder.encode8(sample, buf, byteCount);
                    }
                } else {
                    byteCount = SampleDecoder.encode16(sample, buf, byteCount);
                }

                // chunkBytes is a whole number of frames, so the buffer fills to exactly one
                // chunk. While running with silenceCheck on, a chunk is discarded, with byteCount
                // still reset, until the running peak reaches the threshold; a written chunk
                // raises silentCount if its held peak stayed below it and otherwise clears the
                // hold.
                if (byteCount >= chunk) {
                    if (running) {
                        if (!silenceCheck || !(peakLevels[0] < silenceThreshold)) {
                            float[] p = peakHold;
                            if (p[0] < silenceThreshold) {
                                ++silentCount;
                            } else {
                                p[0] = 0.0F;
                                silentCount = 0;
                            }

                            stream.write(buf, 0, chunk);
                        }
                    } else {
                        stream.write(buf, 0, chunk);
                    }

                    byteCount = 0;
                }

                readPos += rate;
            }
        } else {
            // Each output frame writes every source channel in turn, interleaving them in channel
            // order.
            while (true) {
                if (readPos >= 0.0D) {
                    pos = readPos - (double) ((int) readPos);
                }

                for (int ch = 0; ch < chans; ++ch) {
                    float sample;
                    if (readPos < 0.0D) {
                        sample = lerp(lastSamples[ch], fs[ch][0], pos);
                    } else {
                        int last = i - 1;
                        // continue skips output for this channel only; the check after the channel
                        // loop then ends the block.
                        if (readPos > (double) last) {
                            lastSamples[ch] = fs[ch][last];
                            continue;
                        }

                        if (pos == 0.0D) {
                            sample = fs[ch][(int) readPos];
                        } else {
                            float[] chData = fs[ch];
                            int index = (int) readPos;
                            sample = lerp(chData[index], chData[index + 1], pos);
                        }
                    }

                    float mag;
                    if (sample < 0.0F) {
                        mag = -sample;
                    } else {
                        mag = sample;
                    }

                    float[] peaks = peakLevels;
                    if (mag > peaks[ch]) {
                        peaks[ch] = mag;
                    }

                    if (running) {
                        float[] hold = peakHold;
                        if (mag > hold[ch]) {
                            hold[ch] = mag;
                        }
                    }

                    if (format != 1) {
                        if (format != 2) {
                            if (format != 3 && format != 4) {
                                if (format == 5) {
                                    byteCount = SampleDecoder.encode24(sample, buf, byteCount);
                                }
                            } else {
                                byteCount = SampleDecoder.encode32(sample, format == 4, buf, byteCount);
                            }
                        } else {
                            byteCount = SampleDecoder.encode8(sample, buf, byteCount);
                        }
                    } else {
                        byteCount = SampleDecoder.encode16(sample, buf, byteCount);
                    }

                    if (byteCount >= chunk) {
                        boolean skipWrite = false;
                        if (running) {
                            // drop the chunk while both channels stay below the silence threshold
                            if (silenceCheck) {
                                float[] levels = peakLevels;
                                float first = levels[0];
                                float threshold = silenceThreshold;
                                // Both channels are compared, so channels 0 and 1 must exist and
                                // peakLevels needs two entries.
                                if (first < threshold && levels[1] < threshold) {
                                    skipWrite = true;
                                }
                            }

                            if (!skipWrite) {
                                float[] p = peakHold;
                                float first = p[0];
                                float threshold = silenceThreshold;
                                if (first < threshold && p[1] < threshold) {
                                    ++silentCount;
                                } else {
                                    p[1] = 0.0F;
                                    p[0] = 0.0F;
                                    silentCount = 0;
                                }

                                stream.write(buf, 0, chunk);
                            }
                        } else {
                            stream.write(buf, 0, chunk);
                        }

                        byteCount = 0;
                    }
                }

                // Checked after the channel loop so the frame at exactly i - 1 is still written
                // before leaving.
                if (readPos > i - 1) {
                    break;
                }

                // Needed only before frame 0, where pos is not derived from readPos.
                if (readPos < 0.0D) {
                    pos += rate;
                }

                readPos += rate;
            }
        }

        // A final readPos of i - 0.5 gives phase 0.5, so the next block starts at -0.5, halfway
        // between the saved frame and its first frame.
        phase = readPos - (i - 1);
    }

    /**
     * Writes what is left in the byte buffer, which may be less than a chunk; stop does not call
     * this.
     */
    public void flush(DataOutputStream stream) throws IOException {
        int count = byteCount;
        if (count > 0) {
            stream.write(byteBuffer, 0, count);
            byteCount = 0;
        }

    }

    /**
     * Trailing silence already written, counted in whole chunks.
     */
    public int getSilentBytes() {
        return silentCount * chunkBytes;
    }

    /**
     * Encodings other than 1 and 2 throw before sampleSize, encoding or the pool change; the pool
     * is rebuilt from the new sizes.
     */
    void configure(int channelCount, int encodingType, int rate, int blockFrames) {
        channels = channelCount;
        if (encodingType == 1) {
            sampleSize = 2;
        } else {
            if (encodingType != 2) {
                throw new RuntimeException("Unsupported Encoding Type");
            }

            sampleSize = 1;
        }
        encoding = encodingType;
        sampleRate = rate;
        blockSize = blockFrames;
        allocBlocks();
    }

    /**
     * Maps the settings to an export format and resets resampling, peak and silence state. Only 1
     * or 2 channels and 8, 16, 24 or 32 bits are accepted, and IEEE float only at 32 bits;
     * anything else throws.
     */
    public void prepareExport(ExportSettings settings) {
        byteCount = 0;
        int outChannels = settings.channels;
        int bytesPerSample = 2;
        if (outChannels != 1 && outChannels != 2) {
            throw new RuntimeException("ERROR: Unsupported export channels!");
        }

        exportChannels = outChannels;
        boolean ieee = settings.ieeeFloat;
        if (ieee && settings.bitDepth != 32) {
            throw new RuntimeException("ERROR: IEEE_FLOAT is only supported for 32bit export");
        }

        int bits = settings.bitDepth;
        if (bits == 16) {
            exportFormat = 1;
        } else if (bits == 8) {
            exportFormat = 2;
            bytesPerSample = 1;
        } else {
            bytesPerSample = 3;
            if (bits == 32) {
                if (ieee) {
                    exportFormat = 4;
                } else {
                    exportFormat = 3;
                }

                bytesPerSample = 4;
            } else {
                if (bits != 24) {
                    throw new RuntimeException("ERROR: Unsupported export encoding!");
                }

                exportFormat = 5;
            }
        }

        // Largest multiple of the frame size up to 4096, e.g. 24-bit stereo frames of 6 bytes give
        // 4092, so a chunk never splits a frame.
        chunkBytes = 4096 - 4096 % (bytesPerSample * outChannels);
        int rate = exportRate = settings.sampleRate;
        rateRatio = (double) sampleRate / (double) rate;
        phase = 0.0D;
        lastSamples = new float[channels];

        int i;
        for (i = 0; i < channels; ++i) {
            lastSamples[i] = 0.0F;
        }

        int peakCount = settings.channels;
        peakLevels = new float[peakCount];
        peakHold = new float[peakCount];

        for (i = 0; i < settings.channels; ++i) {
            peakLevels[i] = 0.0F;
            peakHold[i] = 0.0F;
        }

        silentCount = 0;
    }

    void allocBlocks() {
        // Eight times the rounded number of blocks that fill 4096 bytes of source samples; 2
        // channels, 2-byte samples and 192-frame blocks give 1024 / 192 ≈ 5.3, rounded to 5, so 40
        // blocks.
        int count = 8 * (int) ((float) (4096 / channels / sampleSize) / (float) blockSize + 0.5F);
        ArrayDeque<SampleBlock> free = new ArrayDeque<>(count);
        ArrayDeque<SampleBlock> pending = new ArrayDeque<>(count);

        for (int n = 0; n < count; ++n) {
            int[] shape = new int[]{channels, blockSize};
            float[][] data = (float[][]) Array.newInstance(Float.TYPE, shape);
            free.addLast(new SampleBlock(data));
        }

        freeBlocks = free;
        pendingBlocks = pending;
    }

    void allocByteBuffer() {
        byteBuffer = new byte[4096];
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * When the free pool is empty the block is dropped instead of waiting, so the producer never
     * blocks on the writer.
     */
    void queueBlock(float[][] fs, int i) {
        synchronized (queueLock) {
            if (!freeBlocks.isEmpty()) {
                try {
                    SampleBlock block = freeBlocks.removeFirst();
                    block.copyFrom(fs, i);
                    pendingBlocks.addLast(block);
                } catch (NoSuchElementException ignored) {
                }
            }
        }
    }

    /**
     * Resets export state and the queues before creating the thread, then polls every 100 ms until
     * the thread sets running, so callers see running as true once this returns; interrupts during
     * the wait are ignored.
     */
    public synchronized void start(ExportSettings settings) {
        prepareExport(settings);
        recycleAll();
        writerThread = new WriterThread(settings.output);
        // Priority 1 is Thread.MIN_PRIORITY.
        writerThread.setPriority(1);
        writerThread.start();

        while (!running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Asks the thread to stop and polls every 100 ms until running is false; the partly filled
     * byte buffer is left for flush.
     */
    public synchronized void stop() {
        BackgroundTasks.pause(100L);
        WriterThread thread = writerThread;
        if (thread != null) {
            thread.requestStop();

            while (running) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            writerThread = null;
        }
    }

    public void registerShutdown() {
        BackgroundTasks.post(7, new Runnable() {
            @Override
            public void run() {
                AudioWriter.this.stop();
            }
        });
    }

    public static class ExportSettings {
        public int channels;
        public int bitDepth;
        public int sampleRate;
        public boolean ieeeFloat;
        public int postProcess;
        public DataOutputStream output;
        public int speakerConfig;
        public String label;
        public String details;

        /**
         * -1 marks unset values; prepareExport rejects the default channels and bit depth.
         */
        public ExportSettings() {
            channels = -1;
            bitDepth = -1;
            sampleRate = -1;
            postProcess = -1;
        }

        public int getBytesPerSecond() {
            return sampleRate * getFrameSize();
        }

        /**
         * Whole bytes per sample times channels, e.g. 24-bit stereo is 3 * 2 = 6, and at 44100 Hz
         * that gives 264600 bytes per second.
         */
        public int getFrameSize() {
            return (bitDepth + 7) / 8 * channels;
        }

        /**
         * Long arithmetic keeps bytes times 1000 from overflowing; a zero byte rate, as with the
         * -1 defaults, makes the division throw ArithmeticException.
         */
        public long getDurationMillis() {
            return (long) getWrittenBytes() * 1000L / (long) getBytesPerSecond();
        }

        /**
         * Counts bytes written through the stream, or 0 without a stream or on any exception.
         */
        public int getWrittenBytes() {
            DataOutputStream out = output;
            if (out == null) {
                return 0;
            } else {
                try {
                    return out.size();
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        @Override
        public String toString() {
            return (new StringBuffer()).append("ch:" + channels).append(", ").append("bits:" + bitDepth).append(", ").append("sr:" + sampleRate).append(", ").append("ieeeFlt:" + ieeeFloat).append(", ").append("post:" + postProcess).append(", ").append("spc:" + speakerConfig).append(", ").append(label).append(", ").append(details).append(", ").append("strm:" + (output != null ? "filled" : "-")).toString();
        }
    }

    static class SampleBlock {
        float[][] channelData;
        int length;

        SampleBlock(float[][] data) {
            channelData = data;
            length = 0;
        }

        void clear() {
            length = 0;
        }

        /**
         * Copies only channels 0 and 1, count frames each; count must not exceed the block's frame
         * capacity.
         */
        void copyFrom(float[][] source, int count) {
            System.arraycopy(source[0], 0, channelData[0], 0, count);
            System.arraycopy(source[1], 0, channelData[1], 0, count);
            length = count;
        }
    }

    class WriterThread extends Thread {
        DataOutputStream output;
        volatile boolean keepRunning;

        WriterThread(DataOutputStream out) {
            output = out;
        }

        void requestStop() {
            keepRunning = false;
        }

        /**
         * Sets running first, which start waits for, and sleeps 2 ms whenever nothing is pending.
         * An interrupt also ends the loop, and running is cleared on either exit so stop can
         * return.
         */
        @Override
        public void run() {
            running = true;
            keepRunning = true;

            try {
                while (keepRunning) {
                    if (!writeOneBlock(output)) {
                        Thread.sleep(2L);
                    }
                }

                output = null;
            } catch (InterruptedException ignored) {
            }

            running = false;
        }
    }
}
