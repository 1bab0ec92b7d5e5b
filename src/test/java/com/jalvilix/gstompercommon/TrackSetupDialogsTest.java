/*
 * Tests three track-setup actions on a song built in place: a reset of one parameter over a step
 * range, the MIDI-only switch of an audio track, and the copy of a pattern's step count to the
 * other instrument tracks. buildSong puts a silent Output in place as the primary engine and a
 * WrappedSource fed by a new PatternEditor as the secondary engine. It registers the editor as
 * secondaryWindow and makes a MorphGroupSetup on a bare Host activity. Dialogs are driven through
 * Robolectric shadows. latestDialog idles the main looper before taking the newest dialog, and
 * press clicks the positive button and idles again, so each next dialog has appeared.
 */
package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.gstomperproducerdemo.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.RecentBuffer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import sampler.AudioEncoder;
import sampler.WrappedSource;

/**
 * The track setup dialogs of the pages, on a song that the editor builds as the start does: a
 * parameter reset over a range of steps, the MIDI-only switch of an audio track, and the config
 * page's copy of a pattern's settings to the other tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSetupDialogsTest {

	/** A 44.1 kHz stereo 16-bit output that plays nothing. */
	static class Output extends AudioEncoder {
		/**
		 * Channels, encoding and rates are set before the buffers are allocated with frameSize,
		 * then reset and prepared.
		 */
		Output() {
			channels = 2;
			setEncoding(1);
			setRates(44100, 44100);
			allocateBuffers(frameSize);
			resetBuffers();
			prepare();
		}

		/**
		 * Always ready, with an empty encodeChunk and run, so the engine accepts work but writes
		 * and starts nothing.
		 */
		@Override public boolean isReady() { return true; }
		@Override public void encodeChunk() {}
		@Override public void run() {}
	}

	/**
	 * An empty subclass, so Robolectric can build a GprdBaseActivity to serve as the setup's
	 * activity.
	 */
	public static class Host extends GprdBaseActivity {
	}

	private PatternEditor editor;
	private MorphGroupSetup setup;

	@Before
	public void buildSong() {
		Output output = new Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		PlaybackSessionBase.secondaryEngine = engine;
		editor = new PatternEditor();
		SecondaryPlaybackSession.secondaryWindow = editor;
		engine.setSource(editor);
		editor.initialize(output);
		// buildActivity(...).get() returns the activity without driving its lifecycle.
		// MorphGroupSetup only needs it as a host.
		setup = new MorphGroupSetup(Robolectric.buildActivity(Host.class).get(), null);
	}

	/** The song's test values stay out of the next test's start-up, which releases the song it finds. */
	@After
	public void forgetSong() {
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
	}

	private static AlertDialog latestDialog() {
		// Idling first lets any posted show run, so the dialog returned is the one just requested.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog) throws InterruptedException {
		StartTest.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aResetWritesTheDefaultCurveIntoTheChosenStepsOfTheChosenParameterOnly() throws Exception {
		SynthTrack track = (SynthTrack) editor.instrumentTracks[0].currentPattern;
		RecentBuffer[] row = track.synth.cells[editor.bankIndex3];
		for (RecentBuffer cell : row) {
			// Slots 1 and 11 of every step in the current bank's row start at -100. A write to
			// slot 1 and a leak into slot 11 both show against that value.
			cell.slots[1] = -100;
			cell.slots[11] = -100;
		}

		// Steps 5 to 8 in the range view, then "Sample: Level" (parameter 1) in the list.
		setup.firstSection.showResetConfirmDialog(0);
		ViewGroup range = (ViewGroup) shadowOf(latestDialog()).getView();
		SeekBar first = (SeekBar) range.getChildAt(1);
		SeekBar last = (SeekBar) range.getChildAt(3);
		// Progress values are zero-based, so 4 and 7 are steps 5 and 8. The listener is called by
		// hand with fromUser true, as a drag would call it.
		first.setProgress(4);
		shadowOf(first).getOnSeekBarChangeListener().onProgressChanged(first, 4, true);
		last.setProgress(7);
		shadowOf(last).getOnSeekBarChangeListener().onProgressChanged(last, 7, true);
		press(latestDialog());

		ListView list = (ListView) shadowOf(latestDialog()).getView();
		// Position 0 picks parameter 1. The two presses that follow accept the list and then the
		// dialog it opens.
		list.performItemClick(null, 0, 0);
		press(latestDialog());
		press(latestDialog());

		// Track 1 is the reference. Given the same -100 start in slot 1, applyCurve with the
		// default curve over columns 4 to 7 yields the values the reset must have written into
		// track 0.
		SynthTrack expected = (SynthTrack) editor.instrumentTracks[1].currentPattern;
		RecentBuffer[] expectedRow = expected.synth.cells[editor.bankIndex3];
		for (RecentBuffer cell : expectedRow) {
			cell.slots[1] = -100;
		}
		expected.applyCurve(1, EmulatorCore.defaultCurve, 4, editor.bankIndex3, 7);
		for (int col = 0; col < row.length; col++) {
			assertEquals("step " + col, expectedRow[col].slots[1], row[col].slots[1]);
			assertEquals("other parameter, step " + col, -100, row[col].slots[11]);
		}
		// Column 4 changed while columns 3 and 8 kept -100, which proves the range is 4 to 7
		// inclusive.
		assertTrue(row[4].slots[1] != -100);
		assertEquals(-100, row[3].slots[1]);
		assertEquals(-100, row[8].slots[1]);
	}

	@Test
	public void switchingAnAudioTrackToMidiOnlyAsksFirstAndMarksTheSongChanged() throws Exception {
		ChannelView2 channel = (ChannelView2) editor.audioTracks[2].currentPattern;
		CustomToggleButton button = new CustomToggleButton(setup.activity3, null);
		View.OnClickListener click = new PureMidiClickListener(setup, channel.panel, 2,
				setup.getResources(), editor.audioTracks[2], button);
		// Marking the project saved clears the modified flag, so isModified later shows that the
		// switch set it.
		editor.onProjectSaved();

		// The button is checked before onClick, as a toggle is after a tap.
		button.setChecked(true);
		click.onClick(button);
		assertFalse("nothing changes before the confirmation", channel.panel.muted);
		press(latestDialog());
		assertTrue(channel.panel.muted);
		assertTrue(editor.isModified());

		// Switching back needs no confirmation.
		button.setChecked(false);
		click.onClick(button);
		assertFalse(channel.panel.muted);
	}

	@Test
	public void theConfigPageCopiesAPatternsStepCountToThatPatternOfTheOtherInstrumentTracks() {
		ConfigPanelBase config = new ConfigPanelBase(setup.activity3, ScreenManager.screenU) {
		};
		Sequencer2 source = editor.instrumentTracks[0];
		int pattern = source.getCurrentPattern();
		// Only track 0 gets 12 steps. Track 3 still has the default 16 before the copy.
		source.setStepCount(12);
		assertEquals(16, editor.instrumentTracks[3].getPattern(pattern).numerator);

		// After the copy, every instrument track from index 1 has 12 steps in that pattern, while
		// audio track 0 keeps 16.
		config.createNewPattern(source, pattern, false, false, false, false);

		for (int i = 1; i < editor.instrumentTracks.length; i++) {
			assertEquals("track " + i, 12, editor.instrumentTracks[i].getPattern(pattern).numerator);
		}
		assertEquals("audio tracks keep theirs", 16, editor.audioTracks[0].getPattern(pattern).numerator);
	}
}
