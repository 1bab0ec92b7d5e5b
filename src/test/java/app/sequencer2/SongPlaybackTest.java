package app.sequencer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer.BeatEvent;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.FixedPoint;
import app.sequencer.GridView;
import app.sequencer.Sequencer2;
import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioEncoder;
import sampler.WrappedSource;

/**
 * The song editor's transport as the app starts it: the output pulls each slice from the editor
 * and reports the frames played, which moves the song clock on. Song mode plays the clips placed
 * on the track timelines; a track start queued while the song plays begins on the next beat.
 */
@RunWith(RobolectricTestRunner.class)
public class SongPlaybackTest {

	/** A 44.1 kHz stereo 16-bit output that plays nothing. */
	static class Output extends AudioEncoder {
		Output() {
			channels = 2;
			setEncoding(1);
			setRates(44100, 44100);
			allocateBuffers(frameSize);
			resetBuffers();
			prepare();
		}

		@Override public boolean isReady() { return true; }
		@Override public void encodeChunk() {}
		@Override public void run() {}

		/** One output block, as the output thread pulls it. */
		void pull() { readFrame(); }
	}

	private Output output;
	private PatternEditor song;

	@Before
	public void startAudio() {
		// As GprdBaseInitActivity.initAudioFlags and startAudioThread build it.
		SecondaryPlaybackSession.secondaryWindow = song = new PatternEditor();
		output = new Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		engine.setSource(song);
		PlaybackSessionBase.secondaryEngine = engine;
		output.setEncoderState(engine);
		song.initialize(output);
		output.setSourceState(song);
		output.setListener(song);
	}

	@After
	public void stopAudio() {
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
	}

	/** Plays output blocks until the song clock reaches beat. */
	private void playTo(double beat) {
		while (song.getPlayheadTime() < beat) {
			output.pull();
		}
	}

	@Test
	public void songModePlaysTheClipPlacedOnATrack() {
		// A clip of tempo pattern 2, which sets 150 BPM on its first step, from beat 4 to beat 8.
		Sequencer2 tempoTrack = song.masterTrack;
		GridView tempoLane = (GridView) tempoTrack.getPatterns()[2];
		tempoLane.grid.cells[0][0].writeShort(0, FixedPoint.floatToShort(150f));
		BeatEvent.BeatEventPair clip = BeatEvent.createPair(2, 4.0, 8.0);
		EventTimeline.TimelineOps.addBoth(tempoTrack.timeline, clip.on, clip.off);
		EventTimeline.TimelineOps.normalize(tempoTrack.timeline);
		song.automationEnabled = true;
		song.setBpmValue(120.0);

		song.startPlayback(true, false, true);
		playTo(3.9);
		assertFalse(tempoTrack.running);
		assertEquals(120.0, song.getBpm(), 0.001);

		playTo(4.2);
		assertTrue(tempoTrack.running);
		assertEquals(2, tempoTrack.patternIndex);
		assertEquals(150.0, song.getBpm(), 0.001);

		// The pause button, twice: the clip plays on from the playhead, pulled onto the beat.
		playTo(5.7);
		song.resumeOrToggle(true);
		assertFalse(tempoTrack.running);
		song.resumeOrToggle(true);
		playTo(7.0);
		assertTrue(tempoTrack.running);
		assertEquals(2, tempoTrack.patternIndex);

		playTo(8.1);
		assertFalse(tempoTrack.running);
	}

	/** Each slice that the output pulls, with the song clock where it starts. */
	public interface Slices {
		void rendered(double at, EventCursor cursor);
	}

	/** The app's output pulls the song's slices through watch, on its own thread. */
	public static void watch(final PatternEditor song, final Slices watch) {
		PlaybackSessionBase.primaryEngine.setSourceState(new CursorProvider() {
			public EventCursor getCursor() {
				double at = song.getPlayheadTime();
				EventCursor cursor = song.getCursor();
				watch.rendered(at, cursor);
				return cursor;
			}
		});
	}

	/**
	 * REC lands while the output plays a buffer rendered before it: that buffer moves the song clock
	 * not at all, and the metronome clicks from beat 0.
	 */
	@Test
	public void aRecordingThatStartsDuringABufferClicksOnBeatZero() {
		List<String> clicks = new ArrayList<String>();
		watch(song, (at, cursor) -> {
			for (int i = 0; i < cursor.queue.size; i++) {
				if (cursor.queue.items[i].kind == 3) {
					clicks.add(Math.round(at) + (cursor.queue.items[i].level > 0 ? "!" : ""));
				}
			}
			if (!song.sessionActive && clicks.isEmpty()) {
				song.startPlayback(true, true, true);
			}
		});
		song.setFlag(true);
		playTo(1.5);
		assertEquals("[0!, 1]", clicks.toString());
	}

	@Test
	public void aQueuedStartBeginsOnTheNextBeatInStepWithTheSong() {
		song.setBpmValue(120.0);
		Sequencer2 track = song.audioTracks[0];
		song.startPlayback(true, false, true);
		playTo(1.5);
		// The stop button rewinds the tracks with the song.
		song.stopAsync(true, true);
		assertEquals(0, track.currentPos);

		song.startPlayback(true, false, true);
		track.halt(false);
		playTo(1.3);
		// A row tapped in realtime mode.
		track.beginPlayback(false);
		playTo(1.95);
		assertFalse(track.running);
		playTo(2.05);
		assertTrue(track.running);
		// 16 steps in 4 beats: one beat after its start the track is on its fifth step.
		playTo(3.02);
		assertEquals(4, track.currentPos);
	}

	@Test
	public void midiStartAndStopFromAnInputDriveTheSong() {
		// The editor is the MIDI input listener that the main screen hands to MidiSetup.
		song.onSystemRealtime(null, 0, 0xFA);
		playTo(1.0);
		assertTrue(song.audioTracks[0].running);
		// Stop holds the song where it is, and continue plays on from there.
		song.onSystemRealtime(null, 0, 0xFC);
		assertFalse(song.audioTracks[0].running);
		double held = song.getPlayheadTime();
		song.onSystemRealtime(null, 0, 0xFB);
		assertEquals(held, song.getPlayheadTime(), 0.0);
		playTo(held + 0.5);
		assertTrue(song.audioTracks[0].running);
	}

	@Test
	public void aMidiClockSetsTheTempoWhileTheKeyboardSendsActiveSensing() throws Exception {
		byte clockOption = EmulatorCore.controlD;
		EmulatorCore.controlD = 1;
		try {
			song.setBpmValue(120.0);
			// A beat of 24 clocks, about 40 ms apart; the keyboard's active sensing comes between them.
			long first = System.nanoTime(), last = first;
			for (int i = 0; i <= 24; i++) {
				last = System.nanoTime();
				song.onSystemRealtime(null, 0, 0xF8);
				song.onSystemRealtime(null, 0, 0xFE);
				Thread.sleep(40);
			}
			double bpm = 60e9 / (last - first);
			assertEquals(bpm, song.getBpm(), bpm / 10);
		} finally {
			EmulatorCore.controlD = clockOption;
		}
	}
}
