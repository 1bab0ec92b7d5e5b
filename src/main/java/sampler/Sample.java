/*
 * Holds decoded audio as float values split into chunks of 16384 frames, each chunk holding one
 * array per channel, and writes it back out as encoded bytes. load reads the header through
 * AudioFileIo, then reads and decodes one chunk of bytes at a time with SampleDecoder, while
 * allocate builds the same layout empty from a format. readFrames copies frames across chunk
 * boundaries into a caller's buffer. writeTo runs prepareOutput first to pick the encoding and
 * size the staging byte buffer, feeds frames through writeFrames, and ends with flush for the
 * tail. The loading flag makes readFrames return 0 while chunks are being built.
 */
package sampler;

import app.core.PlaybackSession;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import app.util.DialogController;
import app.util.RoundingUtils;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import audio.meter.SampleDecoder;
import audio.meter.SampleMetadata;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sample {

	/**
	 * Source format; its dataLength is a byte count, and load assigns it only after every chunk
	 * has been decoded.
	 */
	AudioFormat2 format;

	/**
	 * framesPerChunk is the stride that maps a frame index to a chunk and an offset; every chunk
	 * but the last holds exactly that many frames, and frameCount is the sum of all chunk lengths.
	 */
	int frameCount, chunkCount, framesPerChunk;
	int channelCount;
	/**
	 * Indexed as chunks[chunk][channel][frame]; all channels of one chunk have the same length.
	 */
	float[][][] chunks;
	boolean loading;

	/**
	 * Staging bytes for output, sized by prepareOutput to a whole number of output frames;
	 * bufferPos carries over between writeFrames calls until flush empties it.
	 */
	private byte[] buffer;
	private int    bufferPos = 0;
	private int    bufferSize = 0;

	/**
	 * Code chosen by prepareOutput from the source bit depth and read by writeFrames.
	 */
	private int             encoding;
	private AudioFormat2    outputFormat;


	//
	// Constructors
	//

	public Sample(ResettableInputStream is, StatusListener listener) {
		this(is, true, listener);
	}

	public Sample(ResettableInputStream is, boolean closeStream, StatusListener listener) {
		// Integer.MAX_VALUE as the cap leaves the data length from the header unchanged.
		load(is, Integer.MAX_VALUE, closeStream, listener);
	}

	public Sample(AudioFormat2 formatNew) {
		// Builds a zero-filled layout for the format without reading any data.
		allocate(formatNew);
	}


	//
	// Private Methods
	//

	private void copyFrom(Sample sample) {
		// Walks this sample's chunkCount and channelCount and copies each source array's full
		// length, so both layouts must match.
		for (int cu = 0; cu < chunkCount; cu++) {
			for (int ch = 0; ch < channelCount; ch++) {
				float[] rBufferCu, lBufferCu;
				rBufferCu = sample.chunks[cu][ch];
				lBufferCu = chunks[cu][ch];
				System.arraycopy(rBufferCu, 0, lBufferCu, 0, rBufferCu.length);
			}
		}
	}

	public static Sample copy(Sample sample) {
		// A layout is allocated from a copy of the source format, then copyFrom fills it chunk by
		// chunk.
		AudioFormat2 formatCopy = AudioFormat2.copyOf(sample.format, false);
		Sample sampleNew = new Sample(formatCopy);
		sampleNew.copyFrom(sample);
		return sampleNew;
	}


	/**
	 * Interleaves len frames channel by channel into the byte buffer and writes it out each time
	 * it fills; the tail stays buffered until flush. The encoding codes come from prepareOutput: 1
	 * is 16-bit, 2 is 8-bit, 3 and 4 are 32-bit with 4 float, and 5 is 24-bit.
	 */
	private void writeFrames(DataOutputStream os, float[][] bufferNew, int len) throws IOException {
		int    e  = encoding;
		int    ch = channelCount;
		byte[] b  = buffer;
		int    bs = bufferSize;

		float v;

		for (int sp = 0; sp < len; sp++) {
			for (int c = 0; c < ch; c++) {
				v = bufferNew[c][sp];
				switch (e) {
					case 1:
						bufferPos = SampleDecoder.encode16(v, b, bufferPos);
						break;
					case 2:
						bufferPos = SampleDecoder.encode8(v, b, bufferPos);
						break;
					case 3:
					case 4:
						bufferPos = SampleDecoder.encode32(v, e == 4, b, bufferPos);
						break;
					case 5:
						bufferPos = SampleDecoder.encode24(v, b, bufferPos);
						break;
				}

				// bufferSize is a multiple of the output frame size, so a full buffer is written
				// whole; a partial fill waits for the next call or for flush.
				if (bufferPos >= bs) {
					os.write(b, 0, bs);
					bufferPos = 0;
				}
			}
		} // for
	} // fn

	private void allocate(AudioFormat2 formatNew) {
		loading = true;

		int    bitDepth       = formatNew.bitDepth;
		int    chunkSize      = 16 * 1024; // frames per chunk
		int    frameCountTotal, frameSizeTotal, frameSizePerCh, frameSizeCu;
		int    bcu, bn;
		float[][][] chunksNew;

		frameCountTotal = formatNew.dataLength;
		channelCount = formatNew.channels;
		frameSizeTotal = formatNew.getFrameSize();
		frameSizePerCh = frameSizeTotal / channelCount;
		// First estimate in frames: data bytes divided by bytes per channel sample and by channel
		// count, which equals data bytes over bytes per frame.
		frameCount = (int) ((double) frameCountTotal / frameSizePerCh / channelCount);

		// calculate framesPerChunk
		frameSizeCu = frameSizeTotal * chunkSize;
		// Always equals chunkSize, 16384 frames, since frameSizeCu was built as frameSizeTotal
		// times chunkSize.
		framesPerChunk = frameSizeCu / frameSizeTotal;

		chunkCount = (int) Math.ceil((double) frameCount / framesPerChunk);

		chunksNew = new float[chunkCount][channelCount][];

		// distribute frames over chunks
		bn = formatNew.dataLength;

		for (int cu = 0; cu < chunkCount; cu++) {
			// calculate bcu (bytes per chunk)
			bcu = bn >= frameSizeCu ? frameSizeCu : bn;
			bn -= bcu;

			// chunkBuffers
			for (int c = 0; c < channelCount; c++)
				chunksNew[cu][c] = new float[(int) Math.ceil((double) bcu / frameSizeTotal)];
		}

		// frameCount, chunks, format
		frameCount = 0;
		// Example: stereo 16-bit with 4-byte frames and 100000 data bytes gives 2 chunks, of 65536
		// bytes (16384 frames) and 34464 bytes (8616 frames), so frameCount is 25000.
		for (float[][] chunks : chunksNew) frameCount += chunks[0].length;
		chunks = chunksNew;
		format = formatNew;

		loading = false;
	}

	/**
	 * maxFrames caps format.dataLength, which the method treats as a byte count; the retry call
	 * passes the number of bytes read before the short read.
	 */
	private void load(ResettableInputStream is, int maxFrames, boolean closeStream, StatusListener listener) {
		loading = true;

		boolean signed, bigEndian, fpEnabled;
		byte[] buffer;
		int ch, bitDepth;
		int chunkSize = 16 * 1024; // frames per chunk
		int frameOffscreen, byteOffscreen;
		int frameSizeTotal, frameSizePerCh, frameSizeCu;
		int cu, bcu, b, bn;
		float bScaled;
		AudioFormat2 format;
		float byteSizeTotal, percentage, percentageStepLast;
		float[][][] chunksNew;

		try {
			// Taken before the header is read; after reopen, the difference between the new
			// available count and this one is skipped to return to this position.
			int availableBytes = is.available();

			// prepare floatbuffer
			format = AudioFileIo.readHeader(is);

			// read sample
			if (maxFrames < format.dataLength) {
				format.dataLength = maxFrames;
			}

			// The whole data length is checked before any chunk array exists, and failure throws
			// SampleLoadException.
			if (!PlaybackSession.isWithinLimit(format.dataLength)) {
				float freeKb = PlaybackSession.bufferLimit() / 1024f;
				float sizeMb = format.dataLength / 1024f / 1024f;
				throw new SampleLoadException("Not enough free Memory to load Sample!" + " Requested: " + RoundingUtils.roundFloat(sizeMb, 1) + "mb," + " Available: " + RoundingUtils.roundFloat(freeKb, 1) + "mb");
			}

			bitDepth = format.bitDepth;
			channelCount = format.channels;
			frameSizeTotal = format.getFrameSize();
			signed = format.signed;
			fpEnabled = format.isFloat;
			bigEndian = format.bigEndian;
			// Rejects formats that would divide by zero (no channels, or frames smaller than one
			// byte per channel), negative lengths, and a frame size whose product with chunkSize
			// would overflow int.
			if (channelCount <= 0 || frameSizeTotal < channelCount || format.dataLength < 0
				|| frameSizeTotal > Integer.MAX_VALUE / chunkSize) {
				throw new SampleLoadException("Invalid sample format:" + " channels: " + channelCount + ", frame size: " + frameSizeTotal + ", byte size: " + format.dataLength);
			}
			frameSizePerCh = frameSizeTotal / channelCount;
			frameCount = (int) ((double) format.dataLength / frameSizePerCh / channelCount);

			// calculate framesPerChunk
			frameSizeCu = frameSizeTotal * chunkSize;
			// The single chunk read buffer is checked against the same limit.
			if (!PlaybackSession.isWithinLimit(frameSizeCu)) {
				throw new SampleLoadException("Not enough free Memory to load Sample!");
			}
			// Local buffer hiding the field, reused for every chunk.
			buffer = new byte[frameSizeCu];
			framesPerChunk = frameSizeCu / frameSizeTotal;
			chunkCount = (int) Math.ceil((double) frameCount / framesPerChunk);

			chunksNew = new float[chunkCount][channelCount][];

			// distribute frames over chunks
			bn = format.dataLength;
			byteSizeTotal = format.dataLength;
			frameOffscreen = 0;
			byteOffscreen = 0;
			percentageStepLast = 0;

			for (cu = 0; cu < chunkCount; cu++) {
				// calculate bcu (bytes per chunk)
				bcu = bn >= frameSizeCu ? frameSizeCu : bn;
				int byteReadTotal = 0;

				try {
					// read blockwise (using available)
					do {
						// Reading stops at end of stream, or once available() reports 0 even if
						// the chunk is not full; that short read then leads to the retry below.
						b = is.read(buffer, byteReadTotal, bcu - byteReadTotal);
						if (b < 0) break;
						byteReadTotal += b;
					}
					while (byteReadTotal < bcu && is.available() > 0);
					bn -= byteReadTotal;

					// not enough bytes to fill bcu? - unexpected EOF
					if (bn > 0 && byteReadTotal < bcu) {
						// retry with only the bytes that could be read
						int bnues = format.dataLength - bn;
						is.reopen();
						// skip forward to where this load started
						skipBytes(is, (is.available() - availableBytes));
						// finally reset Sample to prepare for re-load
						reset();

						// The nested load gets no listener, so it reports no progress; it builds
						// the layout and clears loading itself, and return skips this call's
						// wrap-up.
						load(is, bnues, closeStream, null);
						return;
					}

					// chunkBuffers
					for (ch = 0; ch < channelCount; ch++)
						chunksNew[cu][ch] = new float[(int) Math.ceil((double) byteReadTotal / frameSizeTotal)];


					//
					// Transcode
					//

					int frames = chunksNew[cu][0].length;
					// Bytes per channel sample; channel ch starts at this many bytes times ch
					// within a frame.
					int channelSkipByte = frameSizeTotal / channelCount;
					for (int sp = 0; sp < frames; sp++) {
						// Full chunks before this one give frameOffscreen times frameSizeTotal
						// equal to byteOffscreen, so this is the offset inside the current buffer;
						// example: chunk 1, sp 3, 4-byte frames gives (3 + 16384) * 4 - 65536 =
						// 12.
						int byteBase = (sp + frameOffscreen) * frameSizeTotal - byteOffscreen;
						for (ch = 0; ch < channelCount; ch++) {
							b = byteBase + ch * channelSkipByte;
							try {
								// 12-bit data decodes as 16-bit and 20-bit as 24-bit; any other
								// depth stores 0.
								switch (bitDepth) {
									case 8:
										bScaled = SampleDecoder.decode8(buffer[b], signed);
										break;
									case 12:
									case 16:
										// Post-increments pass consecutive bytes of one sample to
										// the decoder in stream order.
										bScaled = SampleDecoder.decode16(buffer[b++], buffer[b], bigEndian);
										break;
									case 20:
									case 24:
										bScaled = SampleDecoder.decode24(buffer[b++], buffer[b++], buffer[b], bigEndian);
										break;
									case 32:
										bScaled = SampleDecoder.decode32(buffer[b++], buffer[b++], buffer[b++], buffer[b], bigEndian, fpEnabled);
										break;
									case 64:
										bScaled = SampleDecoder.decode64(buffer[b++], buffer[b++], buffer[b++], buffer[b++], buffer[b++], buffer[b++], buffer[b++], buffer[b], bigEndian, fpEnabled);
										break;
									default:
										bScaled = 0;
										break;
								}
								chunksNew[cu][ch][sp] = bScaled;
							} catch (Exception x) {
								// Reports the frame base, channel, frame and chunk of the failing
								// decode.
								throw new RuntimeException("ERROR: Loading floatBuffer, by:" + byteBase + ", ch:" + ch + ", sp:" + sp + ", cu:" + cu, x);
							}
						}
					}

					// Advances the offsets that turn frame indices into positions in the reused
					// buffer.
					frameOffscreen += frames;
					byteOffscreen += frameSizeCu;
					// progress
					if (listener != null) {
						// One onStart call per whole percent crossed; example: going from 12.7% to
						// 15.2% consumed gives 15 - 12 = 3 calls.
						percentage = (byteSizeTotal - bn) * 100 / byteSizeTotal;
						int percentageStepNow = (int) percentage;
						int percentageStepDeltaCount = percentageStepNow - (int) percentageStepLast;
						if (percentageStepDeltaCount > 0) {
							for (int c = 0; c < percentageStepDeltaCount; c++) listener.onStart();
						}
						percentageStepLast = percentage;
					}
				} catch (Exception x) {
					throw new RuntimeException("ERROR: Loading floatBuffer, cu:" + cu + ", nrOfChunks:" + chunkCount, x);
				}
			}


			//
			// Wrap up
			//

			// frameCount, chunks, format
			frameCount = 0;
			// Recomputed from the real array lengths, replacing the estimate made before reading.
			for (float[][] chunks : chunksNew) frameCount += chunks[0].length;

			chunks = chunksNew;

			if (closeStream) is.close();
			// Set last, so format is only published once the chunks are in place.
			this.format = format;
		} catch (IOException x) {
			throw new RuntimeException("ERROR: Error loading sample into floatBuffer (" + x.getMessage() + ")", x);
		} finally {
			// Closing a stream that is already closed has no effect.
			if (closeStream) try {
				is.close();
			} catch (IOException ux) {
			}
		} // try
		// Reached only when loading completes without an exception.
		loading = false;

	} // fn


	/**
	 * Loops because skip may skip fewer bytes than asked; n of zero or less skips nothing.
	 */
	private static void skipBytes(DataInputStream is, long n) throws IOException {
		while (n > 0) {
			n -= is.skip(n);
		}
	}

	/**
	 * Clears the layout before the retry load rebuilds it.
	 */
	private void reset() {
		chunks       = null;
		loading = false;
		framesPerChunk   = 0;
		chunkCount       = 0;
		frameCount       = 0;
		channelCount     = 0;
		format        = null;
	}

	//
	// Public Methods
	//

	public int readFrames(float[][] targetBuffer, int startFrame, int len) {
		// Returns 0 while loading, and below also when startFrame is at or past the end.
		if (loading) return 0;
		int ch = channelCount;
		int cu, sp = startFrame, chunkLength, spBase, readFrames = 0;
		int framesPerChunk = this.framesPerChunk;
		float[][][] allChunks = chunks;
		float[][] chunkCu;

		// cu/sp
		if (sp >= frameCount) return 0;

		// chunkLength
		spBase = sp % framesPerChunk;
		// Example: frame 20000 with 16384 frames per chunk gives chunk 1 at offset 3616.
		cu = (sp - spBase) / framesPerChunk;
		chunkCu = allChunks[cu];
		chunkLength = chunkCu[0].length;

		// copy values from chunks to that == startFrame + len frames ahead
		for (int c = 0, jump = len; c < jump && spBase < chunkLength; c++) {
			readFrames++;
			for (int cx = 0; cx < ch; cx++) {
				// targetBuffer needs at least channelCount rows of len entries; it is filled from
				// index 0.
				targetBuffer[cx][c] = chunkCu[cx][spBase];
			}

			// advance on level sp and cu if end of chunk reached
			if (++spBase >= chunkLength) {
				// Crossing into the next chunk resets the offset to 0; the copy stops after the
				// last chunk.
				cu++;
				spBase -= chunkLength;
				if (cu >= chunkCount)
					break;
				chunkCu = allChunks[cu];
				chunkLength = chunkCu[0].length;
			}
		}

		// Can be fewer than len when the end of the data is reached.
		return readFrames;
	} // fn


	public void flush(DataOutputStream os) throws IOException {
		// Writes the partial buffer that writeFrames kept back.
		int len = bufferPos;
		if (len > 0) {
			os.write(buffer, 0, len);
			bufferPos = 0;
		}
	} // fn


	//
	// Getters / Setters
	//


	public AudioFormat2 getFormat() {
		return format;
	}

	/**
	 * Any bit depth outside the cases leaves frameSize at 0, and computing bufferSize then throws
	 * ArithmeticException.
	 */
	public void prepareOutput() {
		bufferPos = 0;
		AudioFormat2 f = format;
		int bitDepth = f.bitDepth;
		int channelCount_ = channelCount;
		int frameSize, outputBitDepth;
		SampleMetadata metadata;
		AudioFormat2 outputFormatNew;
		switch (bitDepth) {
			case 8:
				frameSize = 1;
				outputBitDepth = 8;
				encoding = 2;
				break;
			case 64:
			case 32:
				frameSize = 4;
				outputBitDepth = 32;
				encoding = f.isFloat ? 4 : 3;
				break;
			case 24:
			case 20:
				frameSize = 3;
				outputBitDepth = 24;
				encoding = 5;
				break;
			case 16:
			case 12:
				frameSize = 2;
				outputBitDepth = 16;
				encoding = 1;
				break;
			default:
				frameSize = 0;
				outputBitDepth = 0;
		}

		// Bytes per output frame; bufferSize becomes the largest multiple of it not above 8192,
		// for example 6-byte stereo 24-bit frames give 8190 bytes, 1365 frames.
		frameSize *= channelCount_;

		// Size Buffer to at most 8kb of whole frames
		bufferSize = 8192 - 8192 % frameSize;
		buffer = new byte[bufferSize];

		metadata = null;
		if (f.metadata != null) {
			metadata = new SampleMetadata();
			metadata.copyFrom(format.metadata);
		}

		// dataLength is the output byte count, frameCount times output frame size; encoding 4
		// marks the output as float.
		outputFormatNew = new AudioFormat2(format.sampleRate, channelCount_, outputBitDepth, false, frameCount * frameSize,
			false, encoding == 4, metadata);
		outputFormat = outputFormatNew;

	} // fn

	/**
	 * The stream is closed on success and on failure; any exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	void saveToFile(String ap, StatusListener ph) {
		DataOutputStream os = null;
		try {
			// create OutputStream
			os = DialogController.openDataOutput(ap, false);
			// save file
			writeTo(os, ph);
			os.close();
		} catch (Exception x) {
			if (os != null) try {
				os.close();
			} catch (IOException ux) {
			}
			throw new RuntimeException(x);
		}
	}

	public void writeTo(DataOutputStream os, StatusListener listener) throws IOException {
		// Must come first: it sets encoding, bufferSize and outputFormat that the rest of this
		// method uses.
		prepareOutput();
		Sample sample = this;
		int    samplePos = 0, sReadTotal;
		int bufferLength;
		float[][]		bufferNew;
		float progress, w, pos;
		// Frames per pass are the staging buffer size divided by the source format's frame size.
		bufferNew = new float[channelCount][(bufferLength = bufferSize / format.getFrameSize())];


		// Header is written from outputFormat before any sample bytes.
		AudioFileIo.writeHeader(os, outputFormat);

		w = outputFormat.dataLength;
		int progressSpTarget;
		progress = 0;
		do {
			sReadTotal = sample.readFrames(bufferNew, samplePos, bufferLength);
			sample.writeFrames(os, bufferNew, sReadTotal);

			// progress
			if (listener != null && w > 0) {
				pos = os.size();
				// Progress uses the bytes written so far, from os.size(), against the output data
				// length, with one onStart call per whole percent gained.
				progressSpTarget = (int) (pos * 100 / w) - (int) progress;
				if (progressSpTarget > 0)
					for (int sp = 0; sp < progressSpTarget; sp++)
						listener.onStart();
				progress = pos * 100 / w;
			}
			// The loop ends once every frame has been read; the final pass may be shorter than
			// bufferLength.
			samplePos += sReadTotal;
		} while (samplePos < frameCount);


		// done writing
		sample.flush(os);

		// progress
		if (listener != null && w > 0) {
			// Reports the percent steps added by the flushed tail.
			pos = os.size();
			progressSpTarget = (int) (pos * 100 / w) - (int) progress;
			if (progressSpTarget > 0)
				for (int sp = 0; sp < progressSpTarget; sp++)
					listener.onStart();
		}
	} // fn

} // clazz
