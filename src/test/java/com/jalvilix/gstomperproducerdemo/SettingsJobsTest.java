/*
 * Robolectric tests of the settings dialog that the control bar's Settings button opens before
 * each test and that restore closes after it. Each test taps a tab by its shown title, works its
 * widgets and checks the static field or default preference they change, or the dialog they open.
 * The fields main and settings are shared by the setup, the tests and the teardown, and a test
 * that reopens the dialog reassigns settings so that restore closes the current one. The static
 * flags that some tests flip are saved when the instance is built and put back after each test.
 * The contrast helpers draw views into bitmaps and compare colours by WCAG relative luminance.
 */
package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.PleaseWaitLandscape;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.audio.util.DeviceSupport;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.display.AppSettings;
import app.display.Prefs;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.fileio.SampleFileHelper;
import app.sequencer.EmulatorCore;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;

/** The settings dialog that the control bar's Settings button opens, one tab a job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class SettingsJobsTest {

	GstomperMainLandscape main;
	Dialog settings;
	/**
	 * JUnit builds a new instance for each test, so these initialisers read the statics before
	 * openSettings starts the app and before the test flips them.
	 */
	boolean keepBackups = SampleFileHelper.keepBackups;
	boolean touchMove = MidiSetup.globalEnabled;

	@Before
	public void openSettings() throws Exception {
		main = StartTest.startApp();
		StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
		// startApp resets the shadow dialog list, so the dialog awaited here is the one the
		// Settings tap shows.
		settings = StartTest.awaitDialog();
		// The lookup fails the setup at once if the dialog found lacks the view of id qs.
		assertNotNull(settings.findViewById(ViewIds.qs));
	}

	@After
	public void restore() throws Exception {
		// settings may be a dialog reopened by the test rather than the one from openSettings.
		settings.dismiss();
		SampleFileHelper.keepBackups = keepBackups;
		MidiSetup.globalEnabled = touchMove;
		LifecycleJobsTest.forgetPages();
	}

	static void idle() {
		// Advances the paused main looper's clock by 500 ms, running what was posted for that
		// span, without the real sleeps of StartTest.idle.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** Taps the tab with this title and returns the dialog. */
	Dialog tab(int title) throws InterruptedException {
		// The tab is found by its shown text, so the string resource is resolved first.
		tapTab(settings, main.getString(title));
		return settings;
	}

	/** Taps the title of the dialog's tab that reads title. */
	static void tapTab(Dialog dialog, String title) throws InterruptedException {
		TabWidget tabs = ((CustomTabHost) dialog.findViewById(android.R.id.tabhost)).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Compares each indicator's title view text with the wanted title; the first match is
			// tapped by its index.
			if (title.equals(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString())) {
				MenuJobsTest.tapTab(dialog, i);
				return;
			}
		}
		// Reached only when no indicator reads the title, which fails the test.
		throw new AssertionError("no tab " + title);
	}

	Prefs.Reader prefs() {
		return Prefs.getDefaultPrefs(main);
	}

	@Test
	public void theAudioTabStoresTheSampleRateAndClosingAsksForARestart() throws Exception {
		Spinner rates = tab(StringIds.nf).findViewById(ViewIds.Hr);
		// StartTest.launch writes initSampleRate 44100 into the preferences, so the spinner opens
		// on that rate.
		assertTrue(((String) rates.getSelectedItem()).startsWith("44100Hz"));
		// the output's latency, in milliseconds
		assertEquals("Latency: " + PlaybackSessionBase.primaryEngine.getElapsedSeconds() + " ms", ((TextView) settings.findViewById(ViewIds.Eu)).getText().toString());
		// Position 3 is the entry that the next assertion expects to store 48000.
		rates.setSelection(3);
		idle();
		assertEquals(48000, prefs().getInt("initSampleRate", 0));
		// Leaving the dialog after a rate change shows a restart notice, which becomes the latest
		// dialog.
		settings.onBackPressed();
		idle();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("Restart needed", shadowOf(notice).getTitle().toString());
		assertTrue(((TextView) notice.findViewById(ViewIds.messageText)).getText().toString().contains("after a restart"));
		notice.dismiss();
	}

	@Test
	public void theLookTabSwitchesTheTouchMoveMode() throws Exception {
		// Setting true first gives the toggle a known direction; the preference default true means
		// a missing key also fails the check.
		MidiSetup.globalEnabled = true;
		StartTest.click(tab(StringIds.Sf).findViewById(ViewIds.Wm));
		assertFalse(MidiSetup.globalEnabled);
		assertFalse(prefs().getBoolean("tonalGridSingleNoteTouchMoveDrp", true));
	}

	@Test
	public void theBackupTabSwitchesAutomaticBackups() throws Exception {
		// The toggle is checked against whatever state the flag holds, and restore puts it back
		// afterwards.
		boolean before = SampleFileHelper.keepBackups;
		StartTest.click(tab(StringIds.Bf).findViewById(ViewIds.Ie));
		assertEquals(!before, SampleFileHelper.keepBackups);
		// Using before as the default means an unwritten key reads before and fails the assertion.
		assertEquals(!before, prefs().getBoolean("autoBackupFiles", before));
	}

	@Test
	public void theInfoTabNamesTheDevice() throws Exception {
		TextView device = tab(StringIds.Ef).findViewById(ViewIds.vt);
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getText().toString());
	}

	@Test
	public void aQuickSecondTapOnTheInfoTabRevealsTheGraphicsChoices() throws Exception {
		tab(StringIds.Ef);
		// Each view needs two taps inside 500 ms, so both performClick calls run with no idling
		// between them; reach first asserts that the view lies on the screen.
		for (int id : new int[] { ViewIds.vx, ViewIds.uk }) {
			// two taps in less than 500 ms, on a view that lies on the screen
			StartTest.reach(settings.findViewById(id));
			settings.findViewById(id).performClick();
			settings.findViewById(id).performClick();
		}
		assertEquals(View.VISIBLE, settings.findViewById(ViewIds.gpuUsageSpinner).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(ViewIds.graphicsClassSpinner).getVisibility());
		assertEquals(View.GONE, settings.findViewById(ViewIds.graphicsCacheValue).getVisibility());
	}

	@Test
	public void cancellingASecondGraphicsChoiceKeepsTheConfirmedOne() throws Exception {
		// The test relies on the theme mode starting at 0, and the finally block puts 0 back for
		// later tests.
		assertEquals(0, AppSettings.getThemeMode());
		try {
			tab(StringIds.Ef);
			// the GPU spinner's positions are its modes; the class spinner's are its modes plus one
			int[][] cases = { { ViewIds.vx, ViewIds.gpuUsageSpinner, 0 }, { ViewIds.uk, ViewIds.graphicsClassSpinner, 1 } };
			String[] keys = { "gpuUsageOverride", "graphicsClassOverride" };
			for (int i = 0; i < cases.length; i++) {
				StartTest.reach(settings.findViewById(cases[i][0]));
				settings.findViewById(cases[i][0]).performClick();
				settings.findViewById(cases[i][0]).performClick();
				Spinner spinner = settings.findViewById(cases[i][1]);
				spinner.setSelection(1 + cases[i][2]);
				idle();
				// Each pick opens a confirmation dialog; the positive button accepts it.
				StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
				spinner.setSelection(2 + cases[i][2]);
				idle();
				// The negative button must put the spinner back on the confirmed position rather
				// than the picked one.
				StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
				idle();
				assertEquals(1 + cases[i][2], spinner.getSelectedItemPosition());
				assertEquals(1, prefs().getInt(keys[i], 0));
			}
			// Checked after both confirmations: the theme mode reads 1.
			assertEquals(1, AppSettings.getThemeMode());
		} finally {
			AppSettings.setThemeMode(0, DeviceSupport.isProblematicDevice());
		}
	}

	@Test
	public void withoutStorageTheSettingsButtonsErrorCloseEndsTheApp() throws Exception {
		// The dialog from openSettings is closed so the Settings button can be tapped again with
		// the storage unmounted.
		settings.dismiss();
		idle();
		// With the storage directory unmounted, the Settings tap shows an error dialog instead of
		// the settings.
		ShadowEnvironment.setExternalStorageState(StorageUtils.getStorageDir(main), Environment.MEDIA_UNMOUNTED);
		StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
		AlertDialog error = (AlertDialog) StartTest.awaitDialog();
		assertEquals(main.getString(StringIds.errorTitle), shadowOf(error).getTitle().toString());
		StartTest.click(error.getButton(DialogInterface.BUTTON_POSITIVE));
		// The error's positive button finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void theTrackCountsSitUnderTheirOwnTabs() throws Exception {
		TextView sequencerTracks = tab(StringIds.Mf).findViewById(ViewIds.pv);
		TextView synthTracks = settings.findViewById(ViewIds.rv);
		assertEquals(String.valueOf(EmulatorCore.pageSize), sequencerTracks.getText().toString());
		// The rv view stays empty until the tab titled StringIds.Rf has been shown.
		assertEquals("", synthTracks.getText().toString());
		tab(StringIds.Rf);
		assertEquals(String.valueOf(EmulatorCore.lineCount), synthTracks.getText().toString());
		ViewGroup devices = tab(StringIds.Hf).findViewById(ViewIds.mi);
		assertEquals(1, devices.getChildCount());
	}

	@Test
	public void everyTabOpensOnRepeatedTapsAndTheMidiTabListsTheDevices() throws Exception {
		// Two rounds over tab indexes 0 to 7, each tapped twice, so tapping a tab that is already
		// selected and returning to a tab both run.
		for (int round = 0; round < 2; round++)
			for (int i = 0; i < 8; i++) {
				MenuJobsTest.tapTab(settings, i);
				MenuJobsTest.tapTab(settings, i);
				idle();
			}
		ViewGroup devices = tab(StringIds.Hf).findViewById(ViewIds.mi);
		assertEquals(1, devices.getChildCount());
		// The single device row reads the string StringIds.Z5.
		assertEquals(main.getString(StringIds.Z5), ((TextView) devices.findViewById(ViewIds.ot)).getText().toString());
	}

	/** The Timing tab's buttons step the new song's tempo by the figure that each of them reads. */
	@Test
	public void theTimingTabsButtonsStepTheNewSongTempoByTheirFigures() throws Exception {
		// EmulatorCore.gain is what the Timing buttons step; it is saved here and written back
		// once all four buttons have been tried.
		float gain = EmulatorCore.gain;
		for (int id : new int[] { ViewIds.N0, ViewIds.O0, ViewIds.Q0, ViewIds.P0 }) {
			TextView button = tab(StringIds.Of).findViewById(id);
			float before = EmulatorCore.gain;
			StartTest.click(button);
			// The button's own text is the step: for a button reading 5, a value of 120 becomes
			// 125, within 0.01.
			assertEquals(before + Float.parseFloat(button.getText().toString()), EmulatorCore.gain, 0.01f);
			// The stored defaultBpm must equal the new value exactly.
			assertEquals(EmulatorCore.gain, prefs().getFloat("defaultBpm", 0), 0f);
		}
		EmulatorCore.gain = gain;
	}

	/**
	 * Each mapping list of the MIDI tab is titled by the button that opens it, and its two buttons
	 * ask for what they read: Reset, Load defaults.
	 */
	@Test
	public void theMidiTabsListsSayWhatTheyHoldAndDo() throws Exception {
		for (int id : new int[] { ViewIds.V3, ViewIds.X3, ViewIds.A1 }) {
			TextView button = tab(StringIds.Hf).findViewById(id);
			StartTest.click(button);
			AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
			// Each list's title is MIDI: plus the opening button's text in lower case.
			assertEquals("MIDI: " + button.getText().toString().toLowerCase(), shadowOf(list).getTitle().toString());
			// Negative, then positive: each shows a confirmation titled with the button's word and
			// a question mark, which is closed without answering.
			for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
				String word = list.getButton(which).getText().toString();
				StartTest.click(list.getButton(which));
				AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals(word + "?", shadowOf(confirm).getTitle().toString());
				confirm.dismiss();
			}
			list.dismiss();
			idle();
		}
	}

	/** Picks a channel for the first drum track's route, then clears it again, each through the route dialog. */
	@Test
	public void aDrumTrackRouteIsSetAndCleared() throws Exception {
		StartTest.click(tab(StringIds.Hf).findViewById(ViewIds.B1));
		idle();
		AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
		for (boolean clear : new boolean[] { false, true }) {
			// getListView can be null when the dialog shows its own view, so the shadow's view is
			// used instead.
			ListView rows = tracks.getListView() != null ? tracks.getListView() : (ListView) shadowOf(tracks).getView();
			// Position 1 with id 1 is the row the test treats as the first drum track.
			rows.performItemClick(null, 1, 1);
			idle();
			AlertDialog route = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Reset", ((TextView) route.findViewById(ViewIds.i1)).getText().toString());
			if (clear)
				StartTest.click(route.findViewById(ViewIds.i1));
			else
				((Spinner) route.findViewById(ViewIds.lr)).setSelection(5);
			idle();
			StartTest.click(route.getButton(AlertDialog.BUTTON_POSITIVE));
			idle();
			assertFalse(route.isShowing());
			// Checked after each round: the first drum slot's clear button shows pressed.
			assertTrue(((PatternEditor) SecondaryPlaybackSession.secondaryWindow).drumSlots[0].clearButton.isPressed());
		}
		// After the clear, the route is stored as -2.
		assertEquals(-2, prefs().getInt("midiChDrumTrack_0", 0));
	}

	/** The Screen tab's Small list items make the file browser's rows lower and their names smaller than Large list items. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theScreenTabsSmallListItemsMakeTheFileBrowsersRowsSmaller() throws Exception {
		File projects = new File(SampleFileHelper.getFolderPath(19));
		projects.mkdirs();
		// One project file in folder 19, so the browser's first row shows Old Song.
		new File(projects, "Old Song" + SampleFileHelper.getFolderExtension(19, true)).createNewFile();
		TextView[] names = new TextView[2];
		for (int i = 0; i < 2; i++) {
			// Round 0 taps the view of id in, round 1 the view of id dn; round 0's row should end
			// up the smaller.
			StartTest.click(tab(StringIds.Sf).findViewById(i == 0 ? ViewIds.in : ViewIds.dn));
			// The settings dialog is closed so the menu can be reached; the browser opens from the
			// menu's lock button after OK.
			settings.dismiss();
			MenuJobsTest.clickInMenu(main, 0, ViewIds.lockButton);
			MenuJobsTest.ok();
			Dialog browser = MenuJobsTest.opened();
			names[i] = ((ListView) browser.findViewById(ViewIds.fileList)).getChildAt(0).findViewById(ViewIds.fileItemLabel);
			assertEquals("Old Song", names[i].getText().toString());
			browser.dismiss();
			StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
			// settings is reassigned so the next round and restore use the open dialog.
			settings = StartTest.awaitDialog();
		}
		assertTrue(names[0].getHeight() + " < " + names[1].getHeight(), names[0].getHeight() < names[1].getHeight());
		assertTrue(names[0].getTextSize() < names[1].getTextSize());
	}

	/**
	 * The Screen tab's Inverted look, from the next start, keeps the words as readable as the default
	 * look: the control bar's name and Menu and the mixer strip's Mute and title read at 4.5:1 against
	 * what is drawn behind them in both looks.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theControlBarAndMixerWordsReadInBothLooks() throws Exception {
		for (int look = 0; look < 2; look++) {
			if (look == 1) {
				((Spinner) tab(StringIds.Sf).findViewById(ViewIds.tr)).setSelection(1);
				idle();
				settings.dismiss();
				idle();
				// closing reloads the screens in the new look; the next start shows it too
				assertEquals(PleaseWaitLandscape.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
				// A fresh start shows the new look; main is replaced so the checks below read the
				// new screen.
				main = StartTest.startApp();
				assertTrue(SkinLoader.useFilterPreset);
			}
			// Strictly above 4.5 here, while assertReads accepts exactly 4.5.
			assertTrue(nameContrast() > 4.5);
			View strip = StartTest.page(main, ViewIds.mixerChannel1);
			for (View word : new View[] { strip.findViewById(ViewIds.muteButton), strip.findViewById(ViewIds.channelTitle), StartTest.controlBar(main, ViewIds.menuButton) }) {
				assertReads(word, 4.5);
			}
		}
	}

	/** Asserts that the word reads at the least contrast against what is drawn behind it. */
	static void assertReads(View word, double least) {
		double contrast = wordContrast((TextView) word);
		assertTrue(((TextView) word).getText() + ": " + contrast, contrast >= least);
	}

	/** The contrast of the word's text colour against the colour drawn most often in its place on its window. */
	static double wordContrast(TextView word) {
		// The whole window is drawn, so what lies behind the word is in the bitmap too.
		Bitmap drawn = drawn(word.getRootView());
		int[] at = new int[2];
		word.getLocationInWindow(at);
		java.util.Map<Integer, Integer> counts = new java.util.HashMap<Integer, Integer>();
		int back = 0;
		for (int x = at[0]; x < at[0] + word.getWidth(); x++)
			for (int y = at[1]; y < at[1] + word.getHeight(); y++)
				if (counts.merge(drawn.getPixel(x, y), 1, Integer::sum) > counts.getOrDefault(back, 0))
					back = drawn.getPixel(x, y);
		// The text colour is the view's current one, not sampled, while the background is the
		// colour seen most often in its box.
		return contrast(luminance(back), luminance(word.getCurrentTextColor()));
	}

	/** The view as it draws itself. */
	static Bitmap drawn(View view) {
		// Sized to the view's laid-out width and height; createBitmap throws when either is 0.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn;
	}

	/**
	 * The contrast (as WCAG counts it) of the control bar's name as drawn: the colour within the name
	 * farthest from the screen's own colour (taken right of the name), against that colour.
	 */
	double nameContrast() {
		View screen = StartTest.controlBar(main, ViewIds.labelContainer), name = StartTest.controlBar(main, ViewIds.labelName);
		Bitmap drawn = drawn(screen);
		// The background is sampled at nine tenths of the container's width and the name's
		// vertical middle; for a width of 1000 that is x 900.
		double back = luminance(drawn.getPixel(screen.getWidth() * 9 / 10, (name.getTop() + name.getBottom()) / 2)), text = back;
		for (int x = name.getLeft(); x < name.getRight(); x++)
			for (int y = name.getTop(); y < name.getBottom(); y++) {
				double l = luminance(drawn.getPixel(x, y));
				// Keeps the luminance farthest from the background, so pale anti-aliased edges do
				// not lower the result.
				text = Math.abs(l - back) > Math.abs(text - back) ? l : text;
			}
		return contrast(back, text);
	}

	/** The contrast of two luminances, as WCAG counts it. */
	static double contrast(double one, double two) {
		// Ranges from 1 to 21: white (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
		return (Math.max(one, two) + 0.05) / (Math.min(one, two) + 0.05);
	}

	/**
	 * WCAG relative luminance of an sRGB colour, alpha ignored: each channel is scaled to 0..1,
	 * linearised (linearly at or below 0.03928, otherwise by the 2.4 power curve) and weighted;
	 * white gives 1.0 and black 0.0.
	 */
	static double luminance(int color) {
		double l = 0;
		int[] channels = { Color.red(color), Color.green(color), Color.blue(color) };
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		for (int i = 0; i < 3; i++) {
			double c = channels[i] / 255.0;
			l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	/** The house ad of a layout dialog (the mixer's view-mode menu) leads to this app's own store page. */
	@Test
	public void theAdBannerLeadsToThisAppsStorePage() throws Exception {
		// The settings dialog is closed first so the page's own buttons can be reached.
		settings.dismiss();
		idle();
		StartTest.open(main, ScreenManager.screenX);
		StartTest.click(StartTest.page(main, ViewIds.viewModeButton));
		Dialog menu = StartTest.awaitDialog();
		// The tap goes to the image's parent, the view that takes the click.
		StartTest.click(((View) menu.findViewById(ViewIds.productImage).getParent()));
		Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
		// The store link carries the app's own package name.
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
		menu.dismiss();
	}
}
