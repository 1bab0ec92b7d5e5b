package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.sequencer.EmulatorCore;
import app.sequencer2.LinkedModeState;
import app.sequencer2.PatternEditor;

/** The song arranger's pages: its toolbar and its settings dialog change the song. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class ArrangerJobsTest {

	private final boolean linked = LinkedModeState.linked;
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
		main.notifyControllerLater(page);
		idle();
	}

	@After
	public void tearDown() throws InterruptedException {
		LinkedModeState.linked = linked;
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

	/** Job 51 and song mode: the toolbar's toggle switches song mode, its link dialog clip linking. */
	@Test
	public void theToolbarSwitchesSongModeAndClipLinking() throws Exception {
		open(ScreenManager.screenD);
		assertFalse(state.automationEnabled);
		page(ViewIds.toggleButton).performClick();
		assertTrue("song mode is on", state.automationEnabled);
		page(ViewIds.toggleButton).performClick();
		assertFalse(state.automationEnabled);

		LinkedModeState.linked = true;
		page(ViewIds.secondButton).performLongClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.disableLinkButton).performClick();
		idle();
		assertFalse(LinkedModeState.linked);

		// The control bar's toggle beside the song name: realtime mode for the pattern rows.
		main.notifyControllerLater(ScreenManager.screenP);
		idle();
		page(ViewIds.labelToggle).performClick();
		assertTrue(state.realtime);
	}

	/** Job 52: the info text opens the arranger settings, whose presets set the time signature. */
	@Test
	public void theSettingsDialogSetsTheTimeSignature() throws Exception {
		open(ScreenManager.screenC);
		page(ViewIds.infoText).performClick();
		idle();
		EmulatorCore.Fraction preset = EmulatorCore.getRatios()[3];
		ShadowDialog.getLatestDialog().findViewById(ViewIds.ratioStep3).performClick();
		assertEquals(preset.numerator, state.getBeatCount());
		assertEquals(preset.denominator, state.getDivision());
	}
}
