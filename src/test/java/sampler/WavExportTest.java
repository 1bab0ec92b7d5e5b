/*
 * export configures an AudioWriter for stereo 44100 Hz input, applies ExportSettings for channels,
 * bit depth, float format and target rate, then writes one block and flushes. It returns raw PCM
 * with no header. The tests wrap that PCM with AudioFileIo.copy and read it back through
 * readHeader over an open stream, comparing header fields and decoded samples. Other tests cover
 * the RIFF size, a LIST chunk after the data, a truncated file loaded by Sample, a float round
 * trip through Sample.writeTo, and SampleDecoder's 8- and 24-bit codecs.
 */
package sampler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.ui.InputStreamProvider;
import app.util.ResettableInputStream;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import audio.meter.SampleDecoder;
import audio.meter.SampleMetadata;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Export: AudioWriter writes the PCM, AudioFileIo puts the WAV header on it and reads it back. */
public class WavExportTest {

	private static byte[] export(float[][] block, int frames, int bits, int channels, boolean ieee, int exportRate) throws IOException {
		AudioWriter writer = new AudioWriter();
		writer.allocByteBuffer();
		// frames is passed here and again to writeBlock below.
		writer.configure(2, 1, 44100, frames);
		AudioWriter.ExportSettings settings = new AudioWriter.ExportSettings();
		settings.channels = channels;
		settings.bitDepth = bits;
		settings.ieeeFloat = ieee;
		settings.sampleRate = exportRate;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		writer.prepareExport(settings);
		writer.writeBlock(out, block, frames);
		// flush comes last so every written frame reaches raw before toByteArray.
		writer.flush(out);
		return raw.toByteArray();
	}

	/**
	 * Each openInputStream call wraps the same array anew, so a reader can start over.
	 */
	private static ResettableInputStream open(final byte[] data) {
		return new ResettableInputStream(new InputStreamProvider() {
			@Override
			public DataInputStream openInputStream() {
				return new DataInputStream(new ByteArrayInputStream(data));
			}
		});
	}

	private static float[][] block(int frames) {
		float[][] block = new float[2][frames];
		for (int i = 0; i < frames; i++) {
			// The left channel is a sawtooth of period 64 from -0.5 in steps of 1/64, and the
			// right is the left inverted and halved; for i = 0, left is -0.5 and right 0.25. These
			// values decode exactly, which lets the read-back checks use a tolerance of 0.
			block[0][i] = (i % 64 - 32) / 32f * 0.5f;
			block[1][i] = -block[0][i] / 2;
		}
		return block;
	}

	@Test
	public void exportedWavReadsBackWithSameHeaderAndSamples() throws IOException {
		int frames = 3000;
		float[][] block = block(frames);
		// 16-bit stereo takes 4 bytes per frame, so 3000 frames plus the leading one give 12004
		// bytes.
		byte[] pcm = export(block, frames, 16, 2, false, 44100);
		// the first frame blends from the previous block's last one, silence at the start
		assertEquals((frames + 1) * 4, pcm.length);

		SampleMetadata loop = new SampleMetadata();
		loop.loopMode = 1;
		loop.loopStart = 100;
		loop.loopEnd = 2000;
		loop.baseNote = 48;
		// The loop metadata goes into the format, so it is written into the header and must come
		// back on read.
		AudioFormat2 format = new AudioFormat2(44100, 2, 16, false, pcm.length, false, false, loop);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFileIo.copy(new DataInputStream(new ByteArrayInputStream(pcm)), new DataOutputStream(wav), format, null);

		ResettableInputStream in = open(wav.toByteArray());
		AudioFormat2 read = AudioFileIo.readHeader(in);
		// readHeader leaves the stream at the first data byte, which is why the data is read right
		// after it.
		assertEquals(format, read);
		assertNotNull(read.metadata);
		assertEquals(100, read.metadata.loopStart);
		assertEquals(2000, read.metadata.loopEnd);
		assertEquals(48, read.metadata.baseNote);

		byte[] data = new byte[read.dataLength];
		in.readFully(data);
		assertEquals(0f, SampleDecoder.decode16(data[0], data[1], false), 0f);
		for (int i = 0; i < frames; i++) {
			// Bytes 0 to 3 hold the leading silent frame, so block frame i starts at (i + 1) * 4,
			// left then right.
			int p = (i + 1) * 4;
			assertEquals(block[0][i], SampleDecoder.decode16(data[p], data[p + 1], false), 0f);
			assertEquals(block[1][i], SampleDecoder.decode16(data[p + 2], data[p + 3], false), 0f);
		}
	}

	@Test(timeout = 10000)
	public void convertStopsAtTheEndOfTheDataChunkBeforeAChunkAfterIt() throws IOException {
		byte[] pcm = export(block(100), 100, 16, 2, false, 44100);
		AudioFormat2 format = new AudioFormat2(44100, 2, 16, false, pcm.length, false, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFileIo.copy(new DataInputStream(new ByteArrayInputStream(pcm)), new DataOutputStream(wav), format, null);
		// a LIST chunk after the data, counted in the RIFF size
		ByteArrayOutputStream withList = new ByteArrayOutputStream();
		withList.write(wav.toByteArray());
		// 12 bytes: the id, a size of 4, then 4 bytes of content.
		withList.write(new byte[] {'L', 'I', 'S', 'T', 4, 0, 0, 0, 'I', 'N', 'F', 'O'});
		byte[] file = withList.toByteArray();
		// Adds the appended 12 bytes to the RIFF size, so the LIST chunk lies inside the declared
		// file. The reader must therefore stop at the data chunk's length, not at the end of the
		// file; the timeout catches a reader that never stops.
		file[4] += 12;

		ResettableInputStream in = open(file);
		AudioFormat2 read = AudioFileIo.readHeader(in);
		ByteArrayOutputStream converted = new ByteArrayOutputStream();
		AudioFileIo.convert(in, new DataOutputStream(converted), read, new float[] {1f, 1f}, false, null);
		// A byte-for-byte match shows no LIST bytes were converted as samples.
		assertArrayEquals(wav.toByteArray(), converted.toByteArray());
	}

	@Test
	public void riffSizeCountsTheSmplAndInstChunkHeaders() throws IOException {
		SampleMetadata loop = new SampleMetadata();
		loop.loopMode = 1;
		loop.loopStart = 0;
		loop.loopEnd = 50;
		loop.baseNote = 60;
		AudioFormat2 format = new AudioFormat2(44100, 2, 16, false, 400, false, false, loop);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFileIo.copy(new DataInputStream(new ByteArrayInputStream(new byte[400])), new DataOutputStream(wav), format, null);
		byte[] file = wav.toByteArray();
		// Bytes 4 to 7 read as a little-endian 32-bit value. The RIFF size counts everything after
		// the first 8 bytes, so every chunk header written for the loop metadata must be included.
		int riffSize = (file[4] & 0xff) | (file[5] & 0xff) << 8 | (file[6] & 0xff) << 16 | (file[7] & 0xff) << 24;
		assertEquals(file.length - 8, riffSize);
	}

	@Test
	public void monoFloatExportAtHalfRateAveragesChannelsAndKeepsEveryOtherFrame() throws IOException {
		int frames = 2048;
		float[][] block = block(frames);
		byte[] pcm = export(block, frames, 32, 1, true, 22050);
		// 32-bit mono at half rate takes 4 bytes per frame: 1024 kept frames plus the leading one
		// give 4100 bytes.
		assertEquals((frames / 2 + 1) * 4, pcm.length);

		AudioFormat2 format = new AudioFormat2(22050, 1, 32, false, pcm.length, false, true);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFileIo.copy(new DataInputStream(new ByteArrayInputStream(pcm)), new DataOutputStream(wav), format, null);
		ResettableInputStream in = open(wav.toByteArray());
		AudioFormat2 read = AudioFileIo.readHeader(in);
		assertEquals(format, read);
		byte[] data = new byte[read.dataLength];
		in.readFully(data);
		for (int i = 0; i < frames / 2; i++) {
			int p = (i + 1) * 4;
			// Output frame i comes from input frame 2i + 1, averaged across channels. For i = 0
			// that is frame 1: left -0.484375, right 0.2421875, average -0.12109375.
			float expected = (block[0][i * 2 + 1] + block[1][i * 2 + 1]) * 0.5f;
			assertEquals(expected, SampleDecoder.decode32(data[p], data[p + 1], data[p + 2], data[p + 3], false, true), 0f);
		}
	}

	@Test
	public void stereoFloatExportAtFourTimesRateRampsFromThePreviousFrame() throws IOException {
		int frames = 256;
		float[][] block = block(frames);
		byte[] pcm = export(block, frames, 32, 2, true, 176400);
		// the frames before the block's first one blend from the previous block's last (silence)
		for (int k = 0; k <= 4; k++) {
			// Each stereo float frame takes 8 bytes. Output frames 0 to 4 step in quarters from
			// silence to block frame 0; for example, k = 2 gives left -0.25 and right 0.125.
			int p = k * 8;
			assertEquals(block[0][0] * k / 4, SampleDecoder.decode32(pcm[p], pcm[p + 1], pcm[p + 2], pcm[p + 3], false, true), 1e-6f);
			assertEquals(block[1][0] * k / 4, SampleDecoder.decode32(pcm[p + 4], pcm[p + 5], pcm[p + 6], pcm[p + 7], false, true), 1e-6f);
		}
	}

	@Test
	public void sampleEditorLoadsAWavFileCutOffAfterItsHeaderAsEmpty() throws IOException {
		// the header promises 4000 bytes, the file ends right after it
		AudioFormat2 format = new AudioFormat2(44100, 2, 16, false, 4000, false, false);
		final File file = File.createTempFile("cut", ".wav");
		file.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// Only the header is written; no data follows.
		AudioFileIo.writeHeader(out, format);
		out.close();

		// opened as DialogController.openStream opens a file
		Sample sample = new Sample(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public DataInputStream openInputStream() {
				try {
					return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}), null);
		// A promised data length with nothing behind it must load as zero frames rather than fail.
		assertEquals(0, sample.frameCount);
	}

	@Test
	public void sampleEditorLoadsAndSavesFloatWavUnchanged() throws IOException {
		int frames = 500;
		byte[] pcm = new byte[frames * 2 * 4];
		for (int i = 0, p = 0; i < frames * 2; i++) {
			// encode32 returns the next offset, so p advances 4 bytes per value; values alternate
			// left, right.
			p = SampleDecoder.encode32((float) Math.sin(i * 0.01) * 0.9f, true, pcm, p);
		}
		AudioFormat2 format = new AudioFormat2(48000, 2, 32, false, pcm.length, false, true);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFileIo.copy(new DataInputStream(new ByteArrayInputStream(pcm)), new DataOutputStream(wav), format, null);

		Sample sample = new Sample(open(wav.toByteArray()), null);
		assertEquals(format, sample.getFormat());
		float[][] frame = new float[2][1];
		// Frame 7's right channel is interleaved value 2 * 7 + 1 = 15, which the expected sine
		// uses.
		sample.readFrames(frame, 7, 1);
		assertEquals((float) Math.sin(15 * 0.01) * 0.9f, frame[1][0], 0f);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		sample.writeTo(new DataOutputStream(saved), null);
		// Saving must reproduce the loaded file byte for byte, header included.
		assertArrayEquals(wav.toByteArray(), saved.toByteArray());
	}

	@Test
	public void eightBitIsUnsignedAndTwentyFourBitReadsBothByteOrders() {
		byte[] b = new byte[3];
		SampleDecoder.encode8(0f, b, 0);
		// 8-bit PCM is unsigned with silence at 0x80, and every v / 128 for v from -128 to 127
		// must survive the round trip exactly.
		assertEquals((byte) 0x80, b[0]);
		for (int v = -128; v < 128; v++) {
			SampleDecoder.encode8(v / 128f, b, 0);
			assertEquals(v / 128f, SampleDecoder.decode8(b[0], false), 0f);
		}
		float s = -1234567f / 8388608f;
		SampleDecoder.encode24(s, b, 0);
		assertEquals(s, SampleDecoder.decode24(b[0], b[1], b[2], false), 0f);
		// Decoding the bytes in reverse with the flag set gives the same value, so the flag
		// selects the byte order.
		assertEquals(s, SampleDecoder.decode24(b[2], b[1], b[0], true), 0f);
	}
}
