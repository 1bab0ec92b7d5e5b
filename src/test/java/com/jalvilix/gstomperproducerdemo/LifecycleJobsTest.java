package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.jalvilix.gstompercommon.BaseCommonScreen;
import com.jalvilix.gstompercommon.PageHostPanel;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.collections.IntList;
import app.core.SecondaryPlaybackSession;
import app.display.StorageUtils;
import app.fileio.AppDirs;
import app.sequencer2.PatternEditor;

/** The start-up and the life of the main screen: errors, exit, autosave, lock, startup dialogs, house ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class LifecycleJobsTest {

	Application app = RuntimeEnvironment.getApplication();

	/** Each test starts the app as a fresh process does. */
	@Before
	public void freshProcess() throws Exception {
		SecondaryPlaybackSession.releaseSession();
		forgetPages();
	}

	/** The main screen keeps the pages it went through for the life of the process. */
	static void forgetPages() throws Exception {
		Field last = PageHostPanel.class.getDeclaredField("lastPageId");
		last.setAccessible(true);
		last.setInt(null, 0);
		Field pool = PageHostPanel.class.getDeclaredField("pagePool");
		pool.setAccessible(true);
		((IntList) pool.get(null)).size = 0;
	}

	@After
	public void dropAutosave() {
		AppDirs.clearAutosaves(app.getPackageName());
		BaseCommonScreen.landscapeLayout = false;
		BaseCommonScreen.tabletLayout = false;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the main looper and the background tasks until a dialog (not a progress bar) shows. */
	static Dialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null
				|| ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			idle(50);
			Thread.sleep(20);
		}
		return ShadowDialog.getLatestDialog();
	}

	static void back(GstomperMainLandscape main) {
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	PatternEditor state() {
		return (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
	}

	@Test
	public void withoutStorageTheStartShowsTheStorageDialogAndItsButtonEndsTheApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(StorageUtils.getStorageDir(app), Environment.MEDIA_UNMOUNTED);
		ActivityController<GstomperInit> init = Robolectric.buildActivity(GstomperInit.class).setup();
		AlertDialog dialog = (AlertDialog) awaitDialog();
		assertNotNull("no storage dialog", dialog);
		assertEquals(app.getString(StringIds.storageErrorTitle), shadowOf(dialog).getTitle().toString());
		StartTest.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		assertTrue(init.get().isFinishing());
		assertEquals(null, shadowOf(init.get()).getNextStartedActivity());
	}

	/** In both looks the exit dialog's title shows whole, clear of the window's rounded corner. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backAtTheRootOpensTheExitDialogWhosePromoOpensTheStore() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		for (int look = 0; look < 2; look++) {
			main = look == 0 ? main : MenuJobsTest.invertedLook(main);
			back(main);
			Dialog exit = ShadowDialog.getLatestDialog();
			assertTrue(exit.isShowing());
			ArrayList<View> titles = new ArrayList<>();
			exit.getWindow().getDecorView().findViewsWithText(titles, app.getString(StringIds.lightVersionNote), View.FIND_VIEWS_WITH_TEXT);
			MenuJobsTest.assertTitleClear((TextView) titles.get(0), app.getString(StringIds.appTitle));
			StartTest.click(exit.findViewById(ViewIds.promoText));
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString().startsWith(app.getString(StringIds.storeUrlPrefix)));
			StartTest.click(((AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE));
			idle(100);
			assertTrue(main.isFinishing());
		}
	}

	/**
	 * Exit steps back through the pages gone through, the aux track's rack among them after a
	 * song track button turned the mixer back to the instrument tracks, and at the root closes the app.
	 */
	@Test
	public void exitStepsBackPastTheRackAndCloses() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		StartTest.open(main, ScreenManager.screenS);
		View label = StartTest.controlBar(main, ViewIds.modeButton);
		StartTest.click(label);
		StartTest.click(StartTest.arrangerTrack(main, 1));
		for (int i = 0; i < 8 && ShadowDialog.getLatestDialog() == null; i++) {
			StartTest.click(StartTest.controlBar(main, ViewIds.exitButton));
		}
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(main.isFinishing());
	}

	/** The control bar's label leads from the mixer to the song and from there back; Back returns too. */
	@Test
	public void theControlBarsLabelLeadsToTheSongAndBackAndBackReturns() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		View label = StartTest.controlBar(main, ViewIds.modeButton);
		StartTest.click(label);
		assertEquals(ScreenManager.screenC, StartTest.shownPage(main));
		StartTest.click(label);
		assertEquals(ScreenManager.gprdMixerId, StartTest.shownPage(main));
		StartTest.click(label);
		back(main);
		idle(500);
		assertEquals(ScreenManager.gprdMixerId, StartTest.shownPage(main));
	}

	@Test
	public void saveAndExitWritesTheAutosaveThatTheNextStartRestores() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		state().instrumentTracks[2].muted = true;
		state().adjustBpm(13.0f);
		back(main);
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
		idle(100);
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		for (int i = 0; i < 200 && !main.isFinishing(); i++) {
			idle(50);
			Thread.sleep(20);
		}
		assertTrue("the app did not finish", main.isFinishing());
		File autosave = new File(AppDirs.getAutosaveDir(app.getPackageName()), "autosave.gppe");
		assertTrue(autosave.getPath(), autosave.exists());

		// the finished app's process ends; the next start finds the autosave and loads it
		SecondaryPlaybackSession.releaseSession();
		// (a new song: its tracks come from the autosave only)
		main = StartTest.startApp();
		for (int i = 0; i < 200 && !state().instrumentTracks[2].muted; i++) {
			idle(50);
			Thread.sleep(20);
		}
		assertTrue(state().instrumentTracks[2].muted);
		assertEquals(141.0, state().getBpm(), 1e-6);
		idle(500);
		// the mixer shows the loaded values
		assertTrue(((CompoundButton) StartTest.page(main, ViewIds.mixerChannel3).findViewById(ViewIds.muteButton)).isChecked());
	}

	/** The control bar's label reads the project's name after its save, after a load and after a restart that restores it. */
	@Test
	public void theControlBarNamesTheProjectSavedLoadedAndRestored() throws Exception {
		GstomperMainLandscape main = MenuJobsTest.start();
		TextView name = (TextView) StartTest.controlBar(main, ViewIds.labelName);
		assertEquals("<unnamed project>", name.getText().toString());
		MenuJobsTest.clickInMenu(main, 1, ViewIds.storagePermissionButton);
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("Old Song");
		assertEquals("Old Song", name.getText().toString());
		MenuJobsTest.clickInMenu(main, 4, ViewIds.btn_load);
		MenuJobsTest.saveAs("Copy");
		assertEquals("Copy", name.getText().toString());
		MenuJobsTest.clickInMenu(main, 0, ViewIds.lockButton);
		MenuJobsTest.ok();
		MenuJobsTest.load("Old Song");
		assertEquals("Old Song", name.getText().toString());

		// save and exit; the next start restores the autosave under the project's name
		back(main);
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		MenuJobsTest.finishBackgroundWork();
		assertTrue("the app did not finish", main.isFinishing());
		main = StartTest.startApp();
		name = (TextView) StartTest.controlBar(main, ViewIds.labelName);
		for (int i = 0; i < 200 && !"Old Song".equals(name.getText().toString()); i++) {
			idle(50);
			Thread.sleep(20);
		}
		assertEquals("Old Song", name.getText().toString());
	}

	@Test
	public void playbackStopsOnceTheDeviceLocksAfterTheScreenWasLeftForThePicker() throws Exception {
		StartTest.startApp();
		ActivityController<GstomperMainLandscape> controller = Robolectric.buildActivity(GstomperMainLandscape.class, new Intent(app, GstomperMainLandscape.class)).setup();
		idle(500);
		state().startPlayback(true, false, true);
		// as the document picker sets them before it opens over the main screen
		BaseCommonScreen.landscapeLayout = true;
		BaseCommonScreen.tabletLayout = true;
		controller.pause().stop();
		idle(1500);
		assertTrue("playback goes on under the picker", state().sessionActive);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		for (int i = 0; i < 100 && state().sessionActive; i++) {
			idle(100);
			Thread.sleep(10);
		}
		assertFalse("playback still runs on the lock screen", state().sessionActive);
	}

	/** The control bar looks for a dialog to show once per launch: the first offers the tutorial. */
	@Test
	public void theFirstLaunchOffersTheTutorialVideo() throws Exception {
		GstomperMainLandscape main = StartTest.launch();
		AlertDialog tutorial = (AlertDialog) StartTest.awaitDialog();
		assertEquals(app.getString(StringIds.linkTitle), shadowOf(tutorial).getTitle().toString());
		StartTest.click(tutorial.getButton(DialogInterface.BUTTON_POSITIVE));
		idle(100);
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(app.getString(R.string.video_tutor_url), video.getDataString());
		assertEquals(1, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getInt("nrOfAppStarts", 0));
	}

	@Test
	public void ninetySecondsAfterTheStartAPageChangeShowsTheHouseAdThatOpensTheStore() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		for (int i = 0; i < 20; i++) {
			idle(5000);
			Thread.sleep(10);
		}
		StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		Dialog ad = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			ad = shown.isShowing() && shown.findViewById(ViewIds.purchaseButton) != null ? shown : ad;
		}
		assertNotNull("no interstitial", ad);
		StartTest.click(ad.findViewById(ViewIds.purchaseButton));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith(app.getString(StringIds.storeUrlPrefix)));
	}
}
