package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.SecondaryPlaybackSession;
import app.display.AppSettings;
import app.display.Prefs;
import app.sequencer2.PatternEditor;

/** The main screen as the splash opens it, and each page that it switches to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class PagesTest {

	/** Runs the main thread while the pages' background start-up tasks post to it. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
	}

	@Test
	public void everyPageOfTheMainScreenShows() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		// each page of PageFactory with a view that its code sets up (0: the page looks nothing up),
		// then back to the mixer
		int[][] pages = { { ScreenManager.screenS, ViewIds.Ws }, { ScreenManager.screenT, ViewIds.buttonOne },
				{ ScreenManager.screenU, ViewIds.rowButton1 }, { ScreenManager.screenV, ViewIds.stepButton1 },
				{ ScreenManager.screenX, ViewIds.channelContainer }, { ScreenManager.screenW, ViewIds.trackButton1 },
				{ ScreenManager.screenY, 0 }, { ScreenManager.screenZ, ViewIds.trackButton1 },
				{ ScreenManager.screenA, ViewIds.vc }, { ScreenManager.screenB, ViewIds.playSoundButton },
				{ ScreenManager.screenC, ViewIds.arrangerContent }, { ScreenManager.screenD, ViewIds.firstButton },
				{ ScreenManager.screenP, ViewIds.transportBar }, { ScreenManager.screenQ, ViewIds.transportBar },
				{ ScreenManager.gprdMixerId, ViewIds.mixerChannel1 } };
		PatternEditor state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		for (int[] page : pages) {
			// the track page shows an aux/extra/master track, as the arranger selects one for it
			state.playState = page[0] == ScreenManager.screenS ? 2 : 0;
			main.notifyControllerLater(page[0]);
			idle();
			String name = main.getResources().getResourceEntryName(page[0]);
			View shown = ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0);
			assertEquals(name, page[0], shown.getSourceLayoutResId());
			assertTrue(name, shown.isShown());
			assertTrue(name, page[1] == 0 || shown.findViewById(page[1]).isShown());
		}
	}

	/** In portrait mode the main screen is the compact layout, with the tutorial panel over it. */
	@Test
	public void thePortraitModeShowsTheCompactScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Prefs.getDefaultPrefs(app).edit().putBoolean("isPortraitMode", true).apply();
		// as the settings screen sets it (a session left running by an earlier test skips the
		// start-up that reads the setting)
		AppSettings.sessionActive = true;
		try {
			GstomperMainLandscape main = StartTest.startApp();
			View overlay = main.findViewById(ViewIds.overlayRoot);
			assertTrue(overlay.isShown());
			assertTrue(overlay.findViewById(ViewIds.transportBar).isShown());
			assertNull(main.findViewById(ViewIds.page_container));
		} finally {
			AppSettings.sessionActive = false;
		}
	}
}
