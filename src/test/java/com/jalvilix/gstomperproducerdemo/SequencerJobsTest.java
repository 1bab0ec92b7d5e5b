package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.display.Prefs;
import app.sequencer.SynthTrack;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;

/** The sequencer pages of the main screen: the user's edits on them change the song's patterns. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class SequencerJobsTest {

	private final short noteLength = MidiSetup.portCount;
	private final int padsAPage = MidiSetup.resolution;
	private GstomperMainLandscape main;
	private PatternEditor state;

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Starts the app and switches to the page, as the transport row's page buttons do. */
	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		state.playState = 0;
		main.notifyControllerLater(page);
		idle();
	}

	/** Back on the root page, as the app quits: the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		MidiSetup.portCount = noteLength;
		MidiSetup.resolution = padsAPage;
		if (main != null) {
			main.notifyControllerLater(ScreenManager.gprdMixerId);
			idle();
		}
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	/** The view of the page that shows (the control bar holds views under the same ids). */
	private View page(int id) {
		return ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0).findViewById(id);
	}

	/** The list that a dialog shows as its view. */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The view of a dialog that shows, the latest first. */
	private static View inDialog(int id) {
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i).findViewById(id);
			}
		}
		return null;
	}

	private static void press(int button) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Job 43: the config page's "copy settings" gives the selected track's step count to the others. */
	@Test
	public void theConfigPageCopiesThePatternSettingsToTheOtherTracks() throws Exception {
		open(ScreenManager.screenU);
		state.selectTrack(0, 0);
		state.getSelectedTrack().setStepCount(7);
		assertNotEquals(7, state.instrumentTracks[3].getStepCount());

		main.findViewById(ViewIds.copySettingsButton).performClick();
		idle();
		press(DialogInterface.BUTTON_POSITIVE); // the confirm note
		press(DialogInterface.BUTTON_POSITIVE); // Copy, with every part checked
		assertEquals(7, state.instrumentTracks[3].getStepCount());
	}

	/** Job 44: the global menu's "clear" empties the chosen parameter of a track in every step. */
	@Test
	public void theGlobalMenuClearsATracksParameter() throws Exception {
		open(ScreenManager.screenT);
		SynthTrack first = (SynthTrack) state.instrumentTracks[0].currentPattern;
		first.synth.cells[0][3].slots[27] = 40;

		page(ViewIds.menuButton).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.clearItem).performClick();
		idle();
		ListView rows = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		rows.performItemClick(rows, 0, 0); // the first track's first parameter
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // the confirm
		assertEquals(-128, first.synth.cells[0][3].slots[27]);
	}

	/**
	 * Job 39: the channel pad page's view-mode menu switches the pads' view mode; its zoom button
	 * shows six pads a page, and its page button the next six.
	 */
	@Test
	public void thePadPageSwitchesViewModeZoomAndPage() throws Exception {
		open(ScreenManager.screenX);
		assertEquals(0, state.bankIndex2);
		page(ViewIds.viewModeButton).performClick();
		idle();
		inDialog(ViewIds.viewModeOption2).performClick();
		idle();
		assertEquals(2, state.bankIndex2);

		page(ViewIds.zoomValueButton).performClick();
		idle();
		assertEquals(6, MidiSetup.resolution);
		assertNull(page(ViewIds.channelButton7));
		page(ViewIds.zoomStateButton).performClick();
		idle();
		String seventh = main.getString(StringIds.channelLabelFormat, main.getString(StringIds.channelName7));
		assertEquals(seventh, ((TextView) page(ViewIds.channelButton1)).getText().toString());
	}

	/** Job 40: the note grid's track menu selects the track that the grid edits. */
	@Test
	public void theNoteGridsTrackMenuSelectsTheTrack() throws Exception {
		open(ScreenManager.screenW);
		page(ViewIds.muteSoloStateButton).performClick();
		idle();
		inDialog(ViewIds.trackOption2).performClick();
		idle();
		assertSame(state.tracks[2], state.getSelectedTrack());
	}

	/** Job 41: the poly sequencer's defaults dialog lengthens the note that the board enters. */
	@Test
	public void thePolySequencersDefaultsLengthenTheEnteredNote() throws Exception {
		open(ScreenManager.screenZ);
		MidiSetup.portCount = 4;
		page(ViewIds.defaultsButton).performClick();
		idle();
		inDialog(ViewIds.noteLenUpButton).performClick();
		assertEquals(5, MidiSetup.portCount);
		assertEquals(5, Prefs.getDefaultPrefs(main).getInt("pseqDefaultNoteLen", 0));
	}

	/** Job 42: the synth keyboard page's master button menu switches the keyboard's mode. */
	@Test
	public void theKeyboardsMasterMenuSwitchesItsMode() throws Exception {
		open(ScreenManager.screenA);
		assertEquals(1, state.modeIndex);
		page(ViewIds.Vc).performClick();
		idle();
		inDialog(ViewIds.ob).performClick();
		idle();
		assertEquals(3, state.modeIndex);
		assertEquals(main.getString(StringIds.He), ((TextView) page(ViewIds.Vc)).getText().toString());
	}
}
