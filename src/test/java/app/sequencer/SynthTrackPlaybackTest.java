package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.SynthAudioSource;
import app.collections.IntIntIntMap;
import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import app.display.AppSettings;
import app.util.DialogController;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioEncoder;
import sampler.FieldSource;

/**
 * A synth track's pattern played by the pattern player built as the app builds it: a note sounds
 * from its step for its length in steps, and again on every pass of the loop.
 */
@RunWith(RobolectricTestRunner.class)
public class SynthTrackPlaybackTest {
	private int threshold;
	private boolean exclusive;
	private boolean autoLoad;
	private PatternPlayer engine;

	@Before
	public void setUp() {
		threshold = EmulatorCore.threshold;
		exclusive = PatternPlayer.exclusiveMode;
		autoLoad = PatternPlayer.autoLoad;
		EmulatorCore.threshold = 2;
		PatternPlayer.exclusiveMode = true;
		PatternPlayer.autoLoad = false;
		// The app's file helper, reading the assets folder.
		AppSettings.userProfile = new DialogController() {
			@Override
			public String resolvePath(String path) {
				return path;
			}

			@Override
			protected String[] listAssets(String path) {
				return new String[0];
			}

			@Override
			protected InputStream openAsset(String path) throws IOException {
				return new FileInputStream("src/main/assets/" + path);
			}
		};
		AudioEncoder encoder = new AudioEncoder() {
			{
				channels = 2;
				setEncoding(1);
				setRates(44100, 44100);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void encodeChunk() {
			}

			@Override
			public void run() {
			}
		};
		// As BaseInitActivity and GstBaseInitActivity start the audio: the output engine, then the
		// field source that drives the player's tracks.
		PlaybackSessionBase.primaryEngine = encoder;
		engine = new PatternPlayer();
		TertiaryPlaybackSession.tertiaryWindow = engine;
		FieldSource source = new FieldSource();
		source.initialize(encoder);
		source.setState(engine);
		PlaybackSessionBase.secondaryEngine = source;
		engine.initialize(encoder);
	}

	@After
	public void tearDown() {
		EmulatorCore.threshold = threshold;
		PatternPlayer.exclusiveMode = exclusive;
		PatternPlayer.autoLoad = autoLoad;
		PlaybackSessionBase.secondaryEngine = null;
		PlaybackSessionBase.primaryEngine = null;
		TertiaryPlaybackSession.tertiaryWindow = null;
	}

	@Test
	public void aNoteSoundsFromItsStepForItsLengthOnEveryPass() {
		TileLayer synth = engine.getSettingsAt(0, false).midiTracks[0];
		// note 60, velocity 100, held for 4 steps, on step 0 of bar 0
		synth.cells[0][0].add((short) 4, (byte) 60, (byte) 100, (byte) 0);
		IntIntIntMap sounding = ((SynthAudioSource) synth.state).eventQueue;
		engine.startPlayback(true, true, false);

		int starts = 0;
		int held = -1;
		for (int i = 0; i < 1000; i++) {
			engine.getCursor();
			if (sounding.size > 0 && held < 0) {
				assertEquals(60, sounding.keys[0]);
				assertEquals(0, engine.rowA);
				held = engine.rowA;
				starts++;
			} else if (sounding.size == 0 && held >= 0) {
				assertEquals(4, engine.rowA - held);
				held = -1;
			}
		}
		assertTrue(starts >= 2);
	}
}
