package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.collections.ObjectList;
import audio.engine.EventCursor;
import org.junit.Test;

/**
 * The master track's tempo lane: a GridView over a PatternGrid2 whose steps hold tempo values
 * that reach the song transport (Sequencer3).
 */
public class MasterTempoGridTest {

	private static GridView lane(Sequencer3 song, int bars, int steps) {
		GridView view = new GridView(4, steps, new CellBuffer(2), song);
		view.numerator = steps;
		view.setScale(bars);
		view.grid.reset();
		return view;
	}

	private static void setStep(GridView view, int bar, int step, float bpm) {
		view.grid.cells[bar][step].writeShort(0, FixedPoint.floatToShort(bpm));
	}

	@Test
	public void playingAStepTakesTheLastTempoSetAtOrBeforeIt() {
		Sequencer3 song = new Sequencer3();
		GridView view = lane(song, 2, 8);
		setStep(view, 0, 1, 140f);
		setStep(view, 1, 2, 90f);

		view.updateRange(0, 5);
		assertEquals(140.0, song.getBpm(), 0.001);
		view.updateRange(1, 7);
		assertEquals(90.0, song.getBpm(), 0.001);
		// Before the first set step the look-back wraps to the end of the pattern.
		view.updateRange(0, 0);
		assertEquals(90.0, song.getBpm(), 0.001);

		// A cleared step no longer counts.
		view.grid.cells[1][2].clearSlotPair(0);
		view.updateRange(1, 7);
		assertEquals(140.0, song.getBpm(), 0.001);

		// Clearing the tempo automation leaves the tempo where it is.
		view.clearParameter(0);
		song.setBpmValue(100.0);
		view.updateRange(0, 5);
		assertEquals(100.0, song.getBpm(), 0.001);
	}

	@Test
	public void emptyPatternLeavesTheTempoAlone() {
		Sequencer3 song = new Sequencer3();
		song.setBpmValue(100.0);
		GridView view = lane(song, 1, 4);
		view.updateRange(0, 3);
		assertEquals(100.0, song.getBpm(), 0.001);
	}

	@Test
	public void growingThePatternCopiesTheFirstBarIntoTheNewOne() {
		Sequencer3 song = new Sequencer3();
		GridView view = lane(song, 1, 4);
		setStep(view, 0, 3, 120f);

		view.setRange(1, 2);
		assertEquals(2, view.scale);
		assertEquals(FixedPoint.floatToShort(120f), view.grid.cells[1][3].readShort(0));

		// Copying a bar onto the others of a pattern.
		setStep(view, 0, 0, 60f);
		view.grid.copyCellsFrom(0, 2, null);
		assertEquals(FixedPoint.floatToShort(60f), view.grid.cells[1][0].readShort(0));
	}

	@Test
	public void setTempoStepsAreQueuedAsEventsForTheTransport() {
		Sequencer3 song = new Sequencer3();
		song.trackIndex = 3;
		GridView view = lane(song, 1, 4);
		setStep(view, 0, 2, 150f);
		EventCursor cursor = new EventCursor(new ObjectList<CellState>(CellState.class, 4));

		view.emitEvents(cursor, 0, 1, false, false, 0, 0);
		assertEquals(0, cursor.queue.size);
		view.emitEvents(cursor, 0, 2, false, false, 0, 0);
		assertEquals(1, cursor.queue.size);
		CellState event = cursor.queue.items[0];
		assertEquals(4, event.kind);
		assertEquals(FixedPoint.floatToShort(150f), event.value);
		assertEquals(3, event.index);
		// While seeking no events are sent.
		view.emitEvents(cursor, 0, 2, false, true, 0, 0);
		assertSame(event, cursor.queue.items[0]);
		assertEquals(1, cursor.queue.size);
	}
}
