/*
 * Decodes an audio stream into 16-bit frames resampled to the primary engine's output rate. It
 * keeps them as chunks of per-channel short arrays, together with a peak-based gain factor and a
 * clamped running sum used by equals. The stream constructors call load, which reads the header
 * and checks the size limit. load then reads byte chunks of fixed size, decodes each input frame
 * with decodeSample and blends neighbouring input frames with lerp. A blend that crosses a chunk
 * boundary is finished when the next chunk's first frame is decoded, through pendingSamples and
 * lastFrame. If the stream stops short, load rewinds, clears the fields with reset and calls
 * itself with the amount actually received.
 */
package sampler;

import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import app.util.RoundingUtils;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import audio.meter.SampleDecoder;
import java.io.DataInputStream;
import java.io.IOException;

public class SampleBuffer {
    /**
     * Set for the whole of load and cleared only at the end of a successful load, so it stays true
     * when load throws; Voice2 renders silence while it is set.
     */
    public boolean loading;
    /**
     * chunkFrames is the nominal number of output frames per chunk; single chunk arrays can be
     * shorter, and length ends up as the sum of all chunk lengths.
     */
    public int chunkFrames, chunks, length, channels;
    int fileChannels;
    /**
     * Short.MAX_VALUE divided by the loudest decoded value, or 1.0 for quiet or near full-scale
     * sounds; Voice2 applies it only when normalize is set.
     */
    public float volumeScale;
    /**
     * Indexed as [chunk][channel][frame], with every channel of a chunk having the same length.
     */
    public short[][][] samples;
    AudioFormat2 sampleInfo;
    /**
     * Clamped sum of decoded values, compared in equals together with sampleInfo.
     */
    int checksum;

    public SampleBuffer(ResettableInputStream stream, StatusListener listener) {
        this(stream, true, listener);
    }

    /**
     * Endpoints are returned as they are for frac at or outside 0 and 1; otherwise a weighted sum
     * that is truncated toward zero by the cast, e.g. lerp(100, 200, 0.25) gives 125.
     */
    static short lerp(short v0, short v1, double frac) {
        if (0.0 >= frac)
            return v0;
        else if (1.0 <= frac)
            return v1;
        return (short) ((1.0 - frac) * v0 + frac * v1);
    }

    // decodes one sample of the given bit width, unknown widths give 0
    private static short decodeSample(byte[] data, int pos, int bits, boolean isSigned, boolean bigEndian,
                                      boolean isFloat) {
        // pos is the byte offset of the sample; 12- and 20-bit widths are read from 16- and 24-bit
        // containers.
        switch (bits) {
            case 8:
                return SampleDecoder.decode8Bit(data[pos], isSigned);
            case 12:
            case 16:
                return SampleDecoder.decode16Bit(data[pos], data[pos + 1], bigEndian);
            case 20:
            case 24:
                return SampleDecoder.decode24Bit(data[pos], data[pos + 1], data[pos + 2], bigEndian);
            case 32:
                return SampleDecoder.decode32Bit(data[pos], data[pos + 1], data[pos + 2], data[pos + 3], bigEndian,
                        isFloat);
            case 64:
                return SampleDecoder.decode64Bit(data[pos], data[pos + 1], data[pos + 2], data[pos + 3],
                        data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7], bigEndian, isFloat);
            default:
                return 0;
        }
    }

    /**
     * Decodes the stream chunk by chunk. If the stream ends early, it rewinds and reloads with
     * only the bytes received. maxFrames caps fileInfo.dataLength.
     */
    private void load(ResettableInputStream stream, int maxFrames, boolean autoRelease,
                      StatusListener listener) {
        loading = true;
        try {
            // Bytes available before the header is read; after a rewind, the difference from this
            // value is skipped to come back to this same point.
            int availableBytes = stream.available();
            AudioFormat2 fileInfo = AudioFileIo.readHeader(stream);
            // The first call passes Integer.MAX_VALUE, so only a restart after a short stream
            // actually lowers dataLength.
            if (maxFrames < fileInfo.dataLength) fileInfo.dataLength = maxFrames;

            // --- limit check ---
            if (!PlaybackSession.isWithinLimit(fileInfo.dataLength)) {
                float limitMB = ((float) PlaybackSession.bufferLimit()) / 1024;
                float sampleMB = (((float) fileInfo.dataLength) / 1024 / 1024);
                throw new SampleLoadException("Not enough free Memory to load Sample! Requested: " + RoundingUtils.roundFloat(sampleMB, 1) + "mb, Available: " + RoundingUtils.roundFloat(limitMB, 1) + "mb");
            }

            // --- decode parameters ---
            int inputRate = fileInfo.sampleRate;
            int inputBitsPerSample = fileInfo.bitDepth;
            int fileLengthFrames = fileInfo.dataLength;
            int inputSamplesTotal = PlaybackSessionBase.primaryEngine.getOutputRate();
            // Scales dataLength from the input rate to the output rate, with the product done in
            // long so it cannot overflow int; e.g. 441000 * 48000 / 44100 gives 480000.
            int nativeLength = (int) ((long) fileLengthFrames * inputSamplesTotal / inputRate);
            fileChannels = fileInfo.channels;
            int bytesPerFrame = fileInfo.getFrameSize();
            boolean isSigned = fileInfo.signed;
            boolean isFloat = fileInfo.isFloat;
            boolean bigEndian = fileInfo.bigEndian;
            int inputChannels = fileChannels;
            // E.g. a 16-bit stereo frame of 4 bytes gives 2 bytes per sample.
            int bytesPerSample = bytesPerFrame / inputChannels;

            // First estimate of the frame count, used only to size the chunk table; it is replaced
            // by the true sum of chunk lengths after decoding.
            this.length = (int) (((double) nativeLength / bytesPerSample) / inputChannels);

            // input bytes for about 16384 output frames, aligned to whole input frames
            int chunkBytes = (int) (16384.0 * bytesPerFrame * inputRate / inputSamplesTotal);
            chunkBytes = chunkBytes - chunkBytes % bytesPerFrame;
            byte[] nativeArray = new byte[chunkBytes];
            chunkFrames = (int) (chunkBytes * (double) inputSamplesTotal / inputRate / bytesPerFrame);
            // Rounded up so a partial final chunk still gets a slot.
            chunks = (int) Math.ceil(((double) this.length) / chunkFrames);
            channels = fileChannels;
            short[][][] loadedSamples = new short[chunks][channels][];

            // Counts down by the bytes taken from the stream; it also caps the final read so
            // nothing past the data is read.
            int bytesLeft = fileInfo.dataLength;
            // arrays whose last value still waits for the first frame of the next chunk
            short[][] pendingSamples = new short[channels][];
            short[] lastFrame = new short[channels];
            float totalBytes = fileLengthFrames;
            double leftoverNativeRatio = 0.0;
            int idxCurChunk = 0;
            short peakSample = 0;
            int consumedBytes = 0;
            int leftoverNative = 0;
            float percentLastUpdate = 0;
            int sampleIdxRelative = 0;
            int all = 0;
            // Only these widths get interpolation and boundary blending; any other width decodes
            // as 0.
            boolean knownFormat = inputBitsPerSample == 8 || inputBitsPerSample == 12 || inputBitsPerSample == 16
                    || inputBitsPerSample == 20 || inputBitsPerSample == 24 || inputBitsPerSample == 32
                    || inputBitsPerSample == 64;

            while (idxCurChunk < chunks) {
                try {
                    boolean lastRecord = idxCurChunk == chunks - 1;

                    // The tail that the previous chunk's last output frame did not reach is
                    // shifted to the front, so the input frames stay aligned; copying forward is
                    // fine because the source always lies after the target.
                    if (leftoverNative > 0) { // bytes not used by the last chunk are moved to the start of the buffer
                        for (int i = chunkBytes - leftoverNative, inc = 0; i < chunkBytes; i++, inc++) {
                            nativeArray[inc] = nativeArray[i];
                        }
                    }

                    int toRead = chunkBytes - leftoverNative;
                    if (bytesLeft < toRead) toRead = bytesLeft;
                    int needRead = toRead + leftoverNative;
                    int read = leftoverNative;

                    // Stops at end of stream or when available() reports 0, so read can end below
                    // needRead.
                    do {
                        int n = stream.read(nativeArray, read, needRead - read);
                        if (n < 0) break;
                        read += n;
                    } while (read < needRead && stream.available() > 0);

                    bytesLeft -= (read - leftoverNative);

                    // framesRead is the amount actually received. reset rewinds the stream and
                    // skipFully moves forward to where this load began; reset() then clears the
                    // fields, and the nested load runs without a listener, so a retry reports no
                    // progress.
                    if (bytesLeft > 0 && read < needRead) { // check if stream was broken, then load again with what was received
                        int framesRead = fileInfo.dataLength - bytesLeft;
                        stream.reset();
                        skipFully(stream, stream.available() - availableBytes);
                        reset();
                        load(stream, framesRead, autoRelease, null);
                        return;
                    }

                    for (int i = 0; i < channels; i++)
                        loadedSamples[idxCurChunk][i] = new short[(int) (read * (double) inputSamplesTotal / inputRate / bytesPerFrame)];

                    int chunkLength = loadedSamples[idxCurChunk][0].length;

                    for (int idxSampleNative = 0; idxSampleNative < chunkLength; idxSampleNative++) {
                        // Byte position in nativeArray of this output frame. The global output
                        // index is scaled to input bytes, and the bytes used by earlier chunks are
                        // subtracted. E.g. output frame 1 at 44100 to 48000 Hz with 4-byte frames
                        // gives 3.675, which aligns to offset 0 with ratio 0.91875.
                        double nativePos = (idxSampleNative + sampleIdxRelative) * (double) bytesPerFrame * inputRate / inputSamplesTotal - consumedBytes;
                        int currentRecOffset = (int) nativePos;
                        currentRecOffset -= currentRecOffset % bytesPerFrame;

                        double nativeIndexRatio = (nativePos - currentRecOffset) / bytesPerFrame;

                        // Start of the following input frame, used as the second point of the
                        // blend.
                        int nativeIndex = currentRecOffset + bytesPerFrame;
                        // After the last output frame of the chunk, everything from the next input
                        // frame on, trimmed to whole frames, is carried into the next chunk.
                        if (idxSampleNative == chunkLength - 1) {
                            leftoverNative = chunkBytes - nativeIndex;
                            leftoverNative -= leftoverNative % bytesPerFrame;
                        }

                        for (int idxChannel = 0; idxChannel < fileChannels; idxChannel++) {
                            int offset = idxChannel * bytesPerSample;
                            int pos = currentRecOffset + offset;
                            int nextPos = offset + nativeIndex;
                            try {
                                short output = decodeSample(nativeArray, pos, inputBitsPerSample, isSigned, bigEndian, isFloat);

                                if (knownFormat) {
                                    // complete the last value of the previous chunk
                                    if (idxSampleNative == 0 && pendingSamples[idxChannel] != null) {
                                        short blended = lerp(lastFrame[idxChannel], output, leftoverNativeRatio);
                                        short[] arr = pendingSamples[idxChannel];
                                        arr[arr.length - 1] = blended;
                                        pendingSamples[idxChannel] = null;
                                    }

                                    // A ratio of 0 means the output frame falls exactly on an
                                    // input frame, so no blend is needed.
                                    if (nativeIndexRatio > 0.0) {
                                        if (idxSampleNative < chunkLength - 1 && nextPos < chunkBytes) {
                                            short currentFrame = output;
                                            output = lerp(currentFrame, decodeSample(nativeArray, nextPos, inputBitsPerSample, isSigned, bigEndian, isFloat), nativeIndexRatio);
                                        } else {
                                            // The next input frame is not in this buffer yet, so
                                            // the blend is deferred: the array, its unblended
                                            // value and the ratio are kept for the next chunk.
                                            pendingSamples[idxChannel] = loadedSamples[idxCurChunk][idxChannel];
                                            lastFrame[idxChannel] = output;
                                            leftoverNativeRatio = nativeIndexRatio;
                                        }
                                    }
                                }

                                loadedSamples[idxCurChunk][idxChannel][idxSampleNative] = output;

                                if (!lastRecord || idxSampleNative < chunkLength - 100) { // the last 100 frames of the final chunk are left out of the volume statistics
                                    // The absolute value is capped so that -32768 becomes 32767
                                    // instead of wrapping the short.
                                    short absPcm = (short) (output < 0 ? Math.min(-output, Short.MAX_VALUE) : output);
                                    if (absPcm > peakSample) peakSample = absPcm;
                                    all += output;
                                    // The clamp keeps one more short from wrapping the int:
                                    // 2147450880 + 32767 is Integer.MAX_VALUE, and -2147450880 -
                                    // 32768 is Integer.MIN_VALUE.
                                    if (all > 2147450880) {
                                        all = 2147450880;
                                    } else if (all < -2147450880) {
                                        all = -2147450880;
                                    }
                                }

                            } catch (Exception e) {
                                throw new RuntimeException("ERROR: Loading floatBuffer, by:" + currentRecOffset + ", nextBy:" + nativeIndex + ", ch:" + idxChannel + ", sp:" + idxSampleNative + ", cu:" + idxCurChunk, e);
                            }
                        }
                    }

                    // sampleIdxRelative becomes the global output index of the next chunk's first
                    // frame, and consumedBytes counts the bytes used for good, so nativePos stays
                    // relative to the shifted buffer.
                    sampleIdxRelative += chunkLength;
                    consumedBytes += chunkBytes - leftoverNative;

                    // --- report progress ---
                    if (listener != null) {
                        // onStart is called once per whole percent crossed; e.g. going from 3.7 to
                        // 6.2 percent gives 6 - 3 = 3 calls.
                        float percentTotal = (totalBytes - bytesLeft) * 100.0F / totalBytes;
                        int out = (int) percentTotal - (int) percentLastUpdate;
                        if (out > 0) {
                            for (int i = 0; i < out; i++) {
                                listener.onStart();
                            }
                        }
                        percentLastUpdate = percentTotal;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("ERROR: Loading floatBuffer, cu:" + idxCurChunk + ", nrOfChunks:" + chunks, e);
                }

                idxCurChunk++;
            }

            // --- check length ---
            int loadedLength = 0;
            // The real total can differ from the estimate made before decoding, so length is
            // replaced with it.
            for (short[][] sampleBuffer : loadedSamples) loadedLength += sampleBuffer[0].length;
            this.length = loadedLength;

            // --- calc volume scaler ---
            samples = loadedSamples;

            // A peak below 20 counts as quiet.
            if (peakSample < 20) { // quiet samples are left unscaled
                volumeScale = 1.0f;
            } else {
                // Linear gain
                volumeScale = (short) Short.MAX_VALUE / (float) peakSample;

                if (volumeScale < 1.01f) volumeScale = 1.0f;
            }

            checksum = all;
            // With autoRelease off, the caller keeps the stream open and owns it.
            if (autoRelease) stream.close();
            this.sampleInfo = fileInfo;
            // Cleared last, so the finally block closes the stream only on paths that did not
            // finish; after a restart, the nested load has already cleared it.
            loading = false;

        } catch (IOException e) {
            throw new RuntimeException("ERROR: Error loading sample into floatBuffer (" + e.getMessage() + ")", e);
        } finally {
            if (autoRelease && loading) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loops until n bytes are skipped; an n of zero or less skips nothing.
     */
    private static void skipFully(DataInputStream in, long n) throws IOException {
        long remaining = n;
        while(remaining>0){
            long skipped = in.skip(remaining);
            remaining -= skipped;
        }
    }

    /**
     * Returns the buffer to an empty state before a reload; volumeScale is left as it is, since
     * load sets it again.
     */
    private void reset() {
        samples = null;
        loading = false;
        chunkFrames = 0;
        chunks = 0;
        length = 0;
        channels = 0;
        fileChannels = 0;
        sampleInfo = null;
        checksum = 0;
    }

    public AudioFormat2 getSampleInfo() {
        return sampleInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof SampleBuffer))
            return false;
        if (this == o)
            return true;
        SampleBuffer b = (SampleBuffer) o;
        return sampleInfo != null && sampleInfo.equals(b.sampleInfo) && checksum == b.checksum;
    }

    public SampleBuffer(ResettableInputStream stream, boolean autoRelease, StatusListener listener) {
        // Integer.MAX_VALUE as maxFrames leaves dataLength uncapped.
        this.load(stream, Integer.MAX_VALUE, autoRelease, listener);
    }

    /** One chunk of mono frames at the output rate, as they are: a sound made in code. */
    public SampleBuffer(short[] frames) {
        // The given array becomes the single chunk's only channel, so length and chunkFrames both
        // equal its size.
        samples = new short[][][] { { frames } };
        length = chunkFrames = frames.length;
        chunks = channels = fileChannels = 1;
        volumeScale = 1.0f;
    }
}
