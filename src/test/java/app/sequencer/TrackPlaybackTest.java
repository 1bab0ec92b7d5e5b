package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import audio.engine.EventCursor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioEncoder;
import sampler.WrappedSource;

/**
 * A song track (Sequencer2) as the song editor builds it: configured on the secondary engine,
 * rendered slice by slice, with its pattern slots, timing and song-mode recording.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPlaybackTest {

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
	}

	private Output output;
	private Sequencer3 song;

	@Before
	public void startEngine() {
		output = new Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		PlaybackSessionBase.secondaryEngine = engine;
		song = new Sequencer3();
		SecondaryPlaybackSession.secondaryWindow = song;
		engine.setSource(song);
	}

	@After
	public void stopEngine() {
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
	}

	private Sequencer2 track(int type) {
		Sequencer2 track = new Sequencer2(song);
		track.configure(output, type, 0);
		track.initSequencer();
		track.setSpeed(120f, true);
		return track;
	}

	/** Renders ms milliseconds in slices of at most 5 ms; the song playhead follows in beats. */
	private void play(Sequencer2 track, int ms) {
		EventCursor cursor = new EventCursor(new ObjectList<CellState>(CellState.class, 4000));
		long total = 0;
		while (total < ms * 1000000L) {
			long slice = track.render(cursor, 0L, 5000000L);
			total += slice;
			song.seekTo(song.getPlayheadTime() + slice / 1e9 * song.getBpm() / 60.0);
			cursor.queue.size = 0;
		}
	}

	@Test
	public void stepsFollowTheSpeedAndAChosenPatternStartsAtTheLoopEnd() {
		// 120 BPM, 16 steps in tempo 4: a step lasts 125 ms and the one bank loops every 2 s.
		Sequencer2 track = track(1);
		track.beginPlayback(true);
		play(track, 1060);
		assertEquals(8, track.currentPos);

		track.switchTo(3, false, true);
		play(track, 850);
		assertEquals(0, track.patternIndex);
		assertEquals(15, track.currentPos);
		play(track, 150);
		assertEquals(3, track.patternIndex);
		assertEquals(0, track.currentPos);

		track.halt(false);
		assertFalse(track.running);
	}

	@Test
	public void aTempoChangeKeepsTheLoopLength() {
		Sequencer2 track = track(4);
		track.setStepCount(12);
		track.setBankCount(2);
		track.setTempo(3, true);
		assertEquals(3, track.getTempo());
		assertEquals(6.0, (double) track.getStepCount() * track.getBankCount() / track.getTempo(), 0.0);

		// Tempos outside 1..12, 14 and 16 fall back to 4.
		track.setTempo(13, false);
		assertEquals(4, track.getTempo());
	}

	@Test
	public void songModeRecordsThePatternsPlayedWhileArmed() {
		song.automationEnabled = true;
		song.armDefault = true;
		Sequencer2 track = track(4);
		track.beginPlayback(true);
		play(track, 500);
		track.switchTo(2, false, true);
		play(track, 2500);
		track.halt(false);

		EventTimeline timeline = track.timeline;
		assertEquals(5, timeline.size());
		int[][] expected = { { 1, 0 }, { 0, 0 }, { 1, 2 }, { 0, 2 }, { 99, 0 } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("cmd " + i, expected[i][0], timeline.get(i).cmd);
			if (i < 4) {
				assertEquals("pattern " + i, expected[i][1], timeline.get(i).ptrnIdx);
			}
		}
		// Pattern 2 takes over exactly where pattern 0 ends: at the loop end, one bar in.
		assertEquals(timeline.get(1).beatTime, timeline.get(2).beatTime, 0.0);
		assertTrue(timeline.get(1).beatTime > timeline.get(0).beatTime);
		assertTrue(timeline.get(3).beatTime > timeline.get(2).beatTime);
	}

	@Test
	public void liveEditsLandOnTheNearestStepAndReachTheMaskLinkedBanks() {
		Sequencer2 track = track(1);
		Layer notes = ((ChannelView2) track.currentPattern).panel;
		track.beginPlayback(true);
		// 300 ms is step 2.4, so the note is written to step 2 when it is released.
		play(track, 300);
		track.recordSynthNote((byte) 64, (byte) 90, false);
		play(track, 200);
		track.releaseNote((byte) 64, false);
		assertEquals(1, notes.cells[0][2].count);
		assertEquals(64, notes.cells[0][2].tags[0]);

		boolean maskEnabled = EmulatorCore.maskEnabled;
		int maskMode = EmulatorCore.maskMode;
		try {
			// Mode 1 links the banks of the same parity: an edit in bank 0 also reaches bank 2.
			EmulatorCore.maskEnabled = true;
			EmulatorCore.maskMode = 1;
			track.setBankCount(4);
			track.writeByteFilled(notes, 3, (byte) 77, 0, 5, true);
			assertEquals(77, notes.cells[0][5].slots[3]);
			assertEquals(77, notes.cells[2][5].slots[3]);
			assertTrue(notes.cells[1][5].slots[3] != 77);
			assertTrue(notes.cells[3][5].slots[3] != 77);
		} finally {
			EmulatorCore.maskEnabled = maskEnabled;
			EmulatorCore.maskMode = maskMode;
		}
	}
}
