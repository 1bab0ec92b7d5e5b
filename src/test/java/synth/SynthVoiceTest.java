package synth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import com.jalvilix.audio.AudioTrackOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The synth's oscillator voices, rendered block by block as the engine pulls them. */
@RunWith(RobolectricTestRunner.class)
public class SynthVoiceTest {

	private AudioTrackOutput engine;

	@Before
	public void setUp() {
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

	@Test
	public void wavetableVoiceRendersTheRequestedPitch() {
		VoiceManager voices = new VoiceManager(false, 1);
		voices.initialize(engine, new ObjectList<VoiceSettings>(VoiceSettings.class, 1), new Source[0], new WaveformSelector());
		voices.setMode(1);
		voices.setPitch(441f);

		int block = engine.getFrameSize();
		int blocks = 44100 / block;
		float[][] out = new float[1][block];
		float last = 0;
		int rising = 0;
		float peak = 0;
		for (int b = 0; b < blocks; b++) {
			voices.render(out, block);
			for (int i = 0; i < block; i++) {
				float s = out[0][i];
				if (last < 0 && s >= 0) {
					rising++;
				}
				last = s;
				peak = Math.max(peak, Math.abs(s));
			}
		}
		// one second less the tail of the last block: 441 periods within a few
		assertEquals(441f * blocks * block / 44100, rising, 3f);
		assertTrue(peak > 0.1f);
	}

	@Test
	public void detunedVoicePlaysTheWaveOfItsOwnPitch() {
		// a unison voice detuned up, and a plain voice set straight to the pitch it comes to
		WavetableOscillator detuned = new WavetableOscillator();
		WavetableOscillator plain = new WavetableOscillator();
		detuned.reset(engine, new Source[0], new Oscillator.Modulation[0], new WaveformSelector());
		plain.reset(engine, new Source[0], new Oscillator.Modulation[0], new WaveformSelector());
		detuned.setPitch(6f, 0f);
		detuned.setLevel(1000f);
		plain.setPitch(0f, 0f);
		plain.setLevel(detuned.outputLevel);

		int block = engine.getFrameSize();
		float[] a = new float[block];
		float[] b = new float[block];
		detuned.renderVoice(a, null, 0f, 1f, null, 0f, 1f, block);
		plain.renderVoice(b, null, 0f, 1f, null, 0f, 1f, block);
		assertArrayEquals(b, a, 0f);
	}
}
