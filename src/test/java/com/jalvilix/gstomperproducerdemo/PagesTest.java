package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.display.AppSettings;
import app.display.Prefs;

/** The main screen as the splash opens it, and each page that its buttons switch to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class PagesTest {

	/** The page shows with the control bar beside it and the given bar under it. */
	private static void assertShows(GstomperMainLandscape main, int page, int bar) {
		String name = main.getResources().getResourceEntryName(page);
		assertEquals(name, page, StartTest.shownPage(main));
		assertTrue(name, ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0).isShown());
		View under = ((ViewGroup) main.findViewById(ViewIds.primaryPanelHolder)).getChildAt(0);
		assertEquals(name, bar, under.getSourceLayoutResId());
		assertTrue(name, under.isShown());
		assertTrue(name, StartTest.controlBar(main, ViewIds.transportBar).isShown());
	}

	/**
	 * From the start the mixer shows with the control bar and the global edit bar; every page is
	 * reached by the app's buttons, with its bar, and the control bar's label leads back.
	 */
	@Test
	public void everyPageIsReachedByTheAppsButtons() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		assertShows(main, ScreenManager.gprdMixerId, ScreenManager.screenT);
		int[][] pages = { { ScreenManager.screenV, ScreenManager.screenB }, { ScreenManager.screenW, ScreenManager.screenB },
				{ ScreenManager.screenX, ScreenManager.screenB }, { ScreenManager.screenU, ScreenManager.screenB },
				{ ScreenManager.screenC, ScreenManager.screenD }, { ScreenManager.screenY, ScreenManager.screenB },
				{ ScreenManager.screenZ, ScreenManager.screenB }, { ScreenManager.screenA, ScreenManager.screenB } };
		for (int[] page : pages) {
			StartTest.open(main, page[0]);
			assertShows(main, page[0], page[1]);
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			assertShows(main, ScreenManager.gprdMixerId, ScreenManager.screenT);
		}
		// the track page of the aux track, with the edit bar; its label leads to the song
		StartTest.open(main, ScreenManager.screenS);
		assertShows(main, ScreenManager.screenS, ScreenManager.screenT);
		StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		assertShows(main, ScreenManager.screenC, ScreenManager.screenD);
	}

	/** The transport row pages between the drum track's pages; the button of the page shown is off. */
	@Test
	public void theTransportRowPagesBetweenTheTrackPages() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		StartTest.open(main, ScreenManager.screenV);
		assertFalse(StartTest.bar(main, ViewIds.prevButton).isEnabled());
		StartTest.click(StartTest.bar(main, ViewIds.fourthButton));
		assertEquals(ScreenManager.screenW, StartTest.shownPage(main));
		assertFalse(StartTest.bar(main, ViewIds.fourthButton).isEnabled());
		assertTrue(StartTest.bar(main, ViewIds.prevButton).isEnabled());
		StartTest.click(StartTest.bar(main, ViewIds.nextButton));
		assertEquals(ScreenManager.screenX, StartTest.shownPage(main));
		assertFalse("the next button gives way to its marked twin", StartTest.bar(main, ViewIds.nextButton).isShown());
		assertTrue(StartTest.bar(main, ViewIds.thirdButton).isShown());
		StartTest.click(StartTest.bar(main, ViewIds.fifthButton));
		assertEquals(ScreenManager.screenU, StartTest.shownPage(main));
		assertFalse(StartTest.bar(main, ViewIds.fifthButton).isEnabled());
		StartTest.click(StartTest.bar(main, ViewIds.prevButton));
		assertEquals(ScreenManager.screenV, StartTest.shownPage(main));
		StartTest.click(StartTest.bar(main, ViewIds.mixerButton));
		assertEquals(ScreenManager.gprdMixerId, StartTest.shownPage(main));
	}

	/**
	 * The aux track's settings page (from its track page) gets the transport row; once the row
	 * knows the aux track it comes without the pager, and its mixer button leads back to the aux
	 * track's page.
	 */
	@Test
	public void theAuxTracksSettingsPageHasTheShortTransportRow() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		StartTest.open(main, ScreenManager.screenS);
		for (int i = 0; i < 2; i++) {
			StartTest.click(StartTest.page(main, ViewIds.Us).findViewById(ViewIds.J9));
			assertShows(main, ScreenManager.screenU, ScreenManager.screenB);
			StartTest.click(StartTest.bar(main, ViewIds.mixerButton));
			assertEquals(ScreenManager.screenS, StartTest.shownPage(main));
		}
		StartTest.click(StartTest.page(main, ViewIds.Us).findViewById(ViewIds.J9));
		assertTrue(StartTest.bar(main, ViewIds.alternateControls).isShown());
		assertFalse(StartTest.bar(main, ViewIds.sequencerControls).isShown());
	}

	/**
	 * Back from the song after the aux track's page leads to the mixer that playState 2 has, the
	 * aux track's page, not to a mixer page with no strips.
	 */
	@Test
	public void backAfterTheAuxTracksPageStepsToItsPage() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		StartTest.click(StartTest.arrangerTrack(main, 19));
		LifecycleJobsTest.back(main);
		StartTest.idle(500);
		assertShows(main, ScreenManager.screenC, ScreenManager.screenD);
		LifecycleJobsTest.back(main);
		StartTest.idle(500);
		assertShows(main, ScreenManager.screenS, ScreenManager.screenT);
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
