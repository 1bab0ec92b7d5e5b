/*
 * Before each test, builds a silent 44.1 kHz stereo output, a WrappedSource engine and a
 * Sequencer3 song, and registers them in the session statics; after each test, it clears them.
 * audioPattern builds an audio Sequencer2 on that song and returns its current pattern, on which
 * the tests apply a curve, repeat a range, switch a parameter on and off, clear it and copy a
 * pattern with its settings. The expected bounds come from limit, which turns CC values 0 and 127
 * into the byte that the parameter slot stores.
 */
package app.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.curve.CurvePresets;
import app.fileio.FlagSet;
import app.midi.MidiParamTables;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioEncoder;
import sampler.WrappedSource;

/**
 * The global menu's tools on an audio track's pattern (curve, assign, on/off, clear) and the
 * pattern copy, on a song track built as the song editor builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternToolsTest {

	/** A 44.1 kHz stereo 16-bit output that plays nothing. */
	static class Output extends AudioEncoder {
		/**
		 * The channels, encoding and rates are set first; buffers are then allocated, reset and
		 * prepared here, before any engine initializes against this output.
		 */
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
	/**
	 * This is the parameter slot that every test works on; limit maps it to its CC.
	 */
	private static final int PARAM = 1;

	@Before
	public void startEngine() {
		output = new Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		PlaybackSessionBase.secondaryEngine = engine;
		song = new Sequencer3();
		SecondaryPlaybackSession.secondaryWindow = song;
		// The engine's source is set only after the song is registered as the secondary window.
		engine.setSource(song);
	}

	@After
	public void stopEngine() {
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
	}

	private ChannelView2 audioPattern() {
		// initSequencer runs after configure and before currentPattern is read. The cast assumes
		// that, with these arguments, the pattern is a ChannelView2.
		Sequencer2 track = new Sequencer2(song);
		track.configure(output, 1, 0);
		track.initSequencer();
		return (ChannelView2) track.currentPattern;
	}

	private static byte limit(int cc) {
		// mapIndexToCc gives the CC number for the slot, and decodeMidiValueAlt converts a CC
		// value into the stored byte; limit(0) is the bottom of the range and limit(127) the top.
		return MidiParamTables.decodeMidiValueAlt(MidiParamTables.mapIndexToCc(PARAM), cc);
	}

	@Test
	public void aCurveFillsTheRowOverTheParameterRangeAndAssignRepeatsTheChosenSteps() {
		ChannelView2 pattern = audioPattern();
		RecentBuffer[] row = pattern.panel.cells[0];
		int steps = pattern.numerator;
		// The rising saw starts at the bottom of the range and climbs step by step.
		pattern.applyCurve(PARAM, CurvePresets.presetOne(), 0, 0, 0);
		assertEquals(limit(0), row[0].slots[PARAM]);
		for (int col = 1; col < steps; col++) {
			assertTrue("step " + col, row[col].slots[PARAM] > row[col - 1].slots[PARAM]);
		}
		assertTrue(row[steps - 1].slots[PARAM] <= limit(127));

		// Assigning steps 0 to 3 repeats them over the rest of the row.
		pattern.copyRange(PARAM, 0, 0, 0, 3);
		// Each step repeats step col % 4; for example, step 5 takes step 1 and step 6 takes step
		// 2.
		for (int col = 4; col < steps; col++) {
			assertEquals("step " + col, row[col % 4].slots[PARAM], row[col].slots[PARAM]);
		}
	}

	@Test
	public void aParameterTurnsOnAndOffInEveryStepAndClearingEmptiesIt() {
		ChannelView2 pattern = audioPattern();
		// Two banks of cells, so activate must reach the last step of bank 1 as well.
		pattern.setScale(2);
		pattern.activate(PARAM);
		assertEquals(limit(127), pattern.getLevel(PARAM));
		assertEquals(limit(127), pattern.panel.cells[1][pattern.numerator - 1].slots[PARAM]);
		pattern.deactivate(PARAM);
		assertEquals(limit(0), pattern.panel.cells[1][0].slots[PARAM]);

		pattern.clearParameter(PARAM);
		for (int bank = 0; bank < 2; bank++) {
			for (int col = 0; col < pattern.numerator; col++) {
				// Every cleared slot in both banks holds -128.
				assertEquals(-128, pattern.panel.cells[bank][col].slots[PARAM]);
			}
		}
	}

	@Test
	public void aCopiedPatternTakesTheStepsAndTheTrackSettings() {
		ChannelView2 source = audioPattern();
		ChannelView2 target = audioPattern();
		source.panel.swingLevel = 3;
		source.panel.title = "Pad";
		source.panel.cells[0][5].slots[PARAM] = 42;
		// The copy must carry the swing level, the title and the step values from source to
		// target.
		PopupController.copyPatternInto(source, target, new FlagSet(true), null);
		assertEquals(3, target.panel.swingLevel);
		assertEquals("Pad", target.panel.title);
		assertEquals(42, target.panel.cells[0][5].slots[PARAM]);
	}
}
