/*
 * setUp builds an AudioTrackOutput at 44100 Hz and makes it the shared primary engine; tearDown
 * clears both so later tests start without them. load turns float frames into an in-memory 16-bit
 * mono WAV for SampleBuffer. Two tests render a SampleVoice directly and compare its frames. The
 * third wires PolyphonicSource instances into an AudioSource2 mixer and triggers them from an
 * EventCursor queue. It then reads blocks with readFrame and checks that the mix equals the sum of
 * each source played alone.
 */
package sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.PolyphonicSource;
import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.sequencer.CellState;
import app.ui.InputStreamProvider;
import app.util.ResettableInputStream;
import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import audio.meter.SampleDecoder;
import com.jalvilix.audio.AudioTrackOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Samples loaded from WAV, played by voices and mixed by the output chain of the AudioTrack output. */
@RunWith(RobolectricTestRunner.class)
public class SampleEngineTest {

	private AudioTrackOutput engine;

	@Before
	public void setUp() {
		// the host reports no native output rate, so the rendering rate is chosen as the app's
		// settings do
		AudioTrackOutput.outputSampleRate = 44100;
		engine = new AudioTrackOutput();
		engine.prepare();
		PlaybackSessionBase.primaryEngine = engine;
	}

	@After
	public void tearDown() {
		// the output's worker thread stops (it would play on through the later tests)
		if (PlaybackSessionBase.primaryEngine != null) {
			PlaybackSessionBase.primaryEngine.encodeChunk();
		}
		PlaybackSessionBase.primaryEngine = null;
		AudioTrackOutput.outputSampleRate = -1;
	}

	/** a mono 16-bit WAV at the engine rate, loaded as the app loads samples */
	private SampleBuffer load(float[] frames) throws IOException {
		// Two bytes per frame, matching the header's 16 bits and one channel; encode16 writes
		// frame i at offset i * 2.
		byte[] pcm = new byte[frames.length * 2];
		for (int i = 0; i < frames.length; i++) {
			SampleDecoder.encode16(frames[i], pcm, i * 2);
		}
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(wav);
		// The header takes the engine's rate, and its data length is the PCM byte count.
		AudioFileIo.writeHeader(out, new AudioFormat2(engine.getOutputRate(), 1, 16, false, pcm.length, false, false));
		out.write(pcm);
		final byte[] bytes = wav.toByteArray();
		// Each openInputStream call returns a fresh stream over the same bytes, so the sample can
		// be read again from the start.
		return new SampleBuffer(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public DataInputStream openInputStream() {
				return new DataInputStream(new ByteArrayInputStream(bytes));
			}
		}), null);
	}

	@Test
	public void voiceAtDoublePitchPlaysEveryOtherFrameForHalfTheLength() throws IOException {
		int length = 4000;
		float[] ramp = new float[length];
		for (int i = 0; i < length; i++) {
			// Frame i holds the 16-bit value i. At pitch 2, output frame k should therefore be
			// value 2k times the constant in the expected line, up to half the length and silent
			// after.
			ramp[i] = i / 32768f;
		}
		Voice2 voice = new Voice2();
		voice.sample = load(ramp);
		voice.pitch = 2f;
		SampleVoice player = new SampleVoice();
		player.start(voice, false, 1f);

		int block = engine.getFrameSize();
		float[][] out = new float[2][block];
		int played = 0;
		int blocks = 0;
		while (!player.isFinished()) {
			player.render(out, block);
			for (int i = 0; i < block; i++, played++) {
				float expected = played < length / 2 ? played * 2 * 3.051851e-05f : 0f;
				assertEquals("frame " + played, expected, out[0][i], 1e-6f);
				assertEquals(expected, out[1][i], 1e-6f);
			}
			// Bounds the loop, so a voice that never finishes fails the test instead of spinning.
			assertTrue(++blocks <= length / 2 / block + 1);
		}
		// With 2000 sounding frames and a frame size of 256, 2000 / 256 + 1 = 8 blocks; the last
		// block ends in silence.
		assertEquals(length / 2 / block + 1, blocks);
	}

	@Test
	public void normalizedVoiceScalesBySamplePeakAtFullScaleNegative() throws IOException {
		// a quarter-level sample whose loudest frame is the lowest 16-bit value
		float[] frames = new float[4000];
		Arrays.fill(frames, 0.25f);
		// The loudest frame by magnitude is the negative one, which is the case under test.
		frames[10] = -1f;
		Voice2 voice = new Voice2();
		voice.sample = load(frames);
		voice.normalize = true;
		SampleVoice player = new SampleVoice();
		player.start(voice, false, 1f);

		int block = engine.getFrameSize();
		float[][] out = new float[2][block];
		player.render(out, block);
		// already at full scale, so normalizing leaves the level as it is
		assertEquals(-1f, out[0][10], 1e-3f);
		assertEquals(0.25f, out[0][20], 1e-3f);
	}

	private float[] mix(SampleBuffer first, SampleBuffer second, boolean playFirst, boolean playSecond, int blocks) {
		// The mixer always reports input and never pauses, so the engine renders it every block.
		AudioSource2 mixer = new AudioSource2() {
			@Override
			public boolean hasInput() {
				return true;
			}

			@Override
			public boolean isPaused() {
				return false;
			}
		};
		mixer.initialize(engine);
		// Sources are added in the order first, second, and the trigger loop below uses indexes 0
		// and 1 in that same order.
		for (SampleBuffer sample : new SampleBuffer[] {first, second}) {
			PolyphonicSource source = new PolyphonicSource();
			source.initFromConfig(4, 8, engine);
			source.setControl(sample);
			mixer.addEffect(source);
		}
		ObjectList<CellState> queue = new ObjectList<CellState>(CellState.class, 4);
		final EventCursor cursor = new EventCursor(queue);
		cursor.index = engine.getFrameSize();
		engine.setEncoderState(mixer);
		engine.setSourceState(new CursorProvider() {
			@Override
			public EventCursor getCursor() {
				return cursor;
			}
		});
		// Triggers are queued after the engine is wired to the mixer and the cursor but before the
		// first readFrame, so they are present from the first block.
		for (int source = 0; source < 2; source++) {
			if (source == 0 ? playFirst : playSecond) {
				CellState trigger = new CellState();
				trigger.kind = 0;
				trigger.index = source;
				queue.add(trigger);
			}
		}
		int n = engine.getFrameSize();
		float[] left = new float[blocks * n];
		for (int b = 0; b < blocks; b++) {
			// Each readFrame must return a full block; only the left channel is kept.
			assertEquals(n, engine.readFrame());
			System.arraycopy(engine.getSamples()[0], 0, left, b * n, n);
		}
		return left;
	}

	@Test
	public void outputChainSumsTheSourcesTheSequencerTriggers() throws IOException {
		// Two sines with periods of 100 and 37 frames at 0.02 amplitude keep the sum far from
		// clipping, so plain addition can be checked.
		float[] low = new float[3000];
		float[] high = new float[3000];
		for (int i = 0; i < low.length; i++) {
			low[i] = (float) (0.02 * Math.sin(i * 2 * Math.PI / 100));
			high[i] = (float) (0.02 * Math.sin(i * 2 * Math.PI / 37));
		}
		SampleBuffer first = load(low);
		SampleBuffer second = load(high);
		int blocks = 10;
		// Each mix call builds a new mixer and new sources on the same engine and samples, so the
		// three runs do not share voices.
		float[] both = mix(first, second, true, true, blocks);
		float[] onlyFirst = mix(first, second, true, false, blocks);
		float[] onlySecond = mix(first, second, false, true, blocks);
		float peak = 0;
		float differs = 0;
		for (int i = 0; i < both.length; i++) {
			assertEquals("frame " + i, onlyFirst[i] + onlySecond[i], both[i], 1e-4f);
			peak = Math.max(peak, Math.abs(both[i]));
			differs = Math.max(differs, Math.abs(both[i] - onlyFirst[i]));
		}
		// peak shows the output is not silent, and differs shows the second source changes it, so
		// a mix that ignored a trigger or a source would fail.
		assertTrue(peak > 0.01f);
		assertTrue(differs > 0.005f);
	}
}
