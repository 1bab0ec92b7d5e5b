package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import app.display.AppSettings;
import app.midi.MidiFactory;
import app.midi.MidiParamTables;
import app.midi.MidiTrack;
import app.midi.TimeSignature;
import app.sound.EventTrack;
import app.sound.MidiSequence;
import app.util.DialogController;
import audio.engine.EventCursor;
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
 * The pattern player built as the app builds it. Importing a MIDI file, as the MIDI import dialog
 * does: drum notes land on the kit track of their General MIDI key, melody notes on the synth
 * track the dialog chose, each at its step. Playing: the first render after start triggers the
 * active steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternPlayerTest {
	private int threshold;
	private boolean exclusive;
	private boolean autoLoad;
	private PatternPlayer engine;
	private FieldSource source;

	@Before
	public void setUp() {
		threshold = EmulatorCore.threshold;
		exclusive = PatternPlayer.exclusiveMode;
		autoLoad = PatternPlayer.autoLoad;
		EmulatorCore.threshold = 2;
		PatternPlayer.exclusiveMode = true;
		PatternPlayer.autoLoad = false;
		MidiParamTables.populateDrumMap();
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
		source = new FieldSource();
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
	public void drumNotesLandOnTheKitTrackOfTheirKeyAtTheirStep() {
		// A 4/4 bar at 96 ticks per beat on the GM drum channel: a kick on beat 1, a snare on
		// beat 2.
		MidiSequence sequence = MidiFactory.createTempo(0f, 96);
		EventTrack track = sequence.createTrack();
		track.add(MidiFactory.createSetTempo(120f, 0));
		track.add(MidiFactory.createTimeSignature(new TimeSignature(4, 4), 0));
		track.add(MidiFactory.createNoteOn(9, 36, 100, 0));
		track.add(MidiFactory.createNoteOff(9, 36, 24));
		track.add(MidiFactory.createNoteOn(9, 38, 90, 96));
		track.add(MidiFactory.createNoteOff(9, 38, 120));
		track.add(MidiFactory.createEndOfTrack(384));

		engine.importTrack(new MidiTrack(sequence, "beat.mid", true), false, false, 0);

		TrackSet pattern = engine.getSettingsAt(0, false);
		assertEquals(120f, pattern.gain, 0f);
		RecentBuffer kick = pattern.audioTracks[MidiParamTables.drumParamMap.getNote(36)].cells[0][0];
		assertTrue(kick.active);
		assertEquals(100, kick.mode);
		assertTrue(pattern.audioTracks[MidiParamTables.drumParamMap.getNote(38)].cells[0][4].active);
		assertFalse(pattern.audioTracks[MidiParamTables.drumParamMap.getNote(38)].cells[0][0].active);
	}

	@Test
	public void aMelodyTrackPlacedOnASynthTrackKeepsPitchVelocityAndLengthInSteps() {
		// Two notes on channel 1 at 96 ticks per beat: C4 for two beats, then E4 for one beat.
		MidiSequence sequence = MidiFactory.createTempo(0f, 96);
		EventTrack track = sequence.createTrack();
		track.add(MidiFactory.createNoteOn(0, 60, 80, 0));
		track.add(MidiFactory.createNoteOff(0, 60, 192));
		track.add(MidiFactory.createNoteOn(0, 64, 70, 192));
		track.add(MidiFactory.createNoteOff(0, 64, 288));
		MidiTrack file = new MidiTrack(sequence, "tune.mid", true);
		// The import dialog puts the track on synth track 2, without its preset.
		file.noteStates[0].set(2, false);

		engine.importTrack(file, false, false, 0);

		TrackSet pattern = engine.getSettingsAt(0, false);
		RecentBuffer first = pattern.midiTracks[2].cells[0][0];
		assertEquals(1, first.count);
		assertEquals(60, first.tags[0]);
		assertEquals(80, first.stamps[0]);
		assertEquals(8, first.keys[0]);
		RecentBuffer second = pattern.midiTracks[2].cells[0][8];
		assertEquals(64, second.tags[0]);
		assertEquals(4, second.keys[0]);
		assertEquals(0, pattern.midiTracks[1].cells[0][0].count);
	}

	@Test
	public void startingPlaybackTriggersTheActiveDrumStepOnItsTrackOnly() {
		TrackSet pattern = engine.getSettingsAt(0, true);
		// A kick on step 0 of kit track 0, as the step buttons set it.
		pattern.audioTracks[0].cells[0][0].active = true;

		engine.startPlayback(true, true, false);
		EventCursor first = engine.getCursor();

		int kick = pattern.audioTracks[0].state.mode;
		int snare = pattern.audioTracks[2].state.mode;
		boolean triggered = false;
		for (int i = 0; i < first.queue.size; i++) {
			// Entries the engine already took are null, as the field source skips them.
			CellState event = first.queue.items[i];
			if (event != null) {
				triggered |= event.kind == 0 && event.index == kick;
				assertFalse(event.index == snare);
			}
		}
		assertTrue(triggered);
		source.setCellStates(first.queue);
		// The next call falls inside step 0, so nothing more is triggered.
		assertEquals(0, engine.getCursor().queue.size);
	}

	@Test
	public void theMasterControlsSavedStateSurvivesALaterPullFromTheEngine() {
		TrackSet pattern = engine.getSettingsAt(0, true);
		EditablePatternGrid master = pattern.masterControl;
		master.prepare();
		master.saveState();
		byte saved = source.getParamValue(1);
		source.setParamValue(1, (byte) (saved + 10));
		// The set pulls the engine's values into its aux tracks and master control.
		pattern.refreshAux();

		master.refresh();
		assertEquals(saved, master.baseline[1]);
	}
}
