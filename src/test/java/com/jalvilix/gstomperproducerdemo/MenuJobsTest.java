package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.sequencer.BandLayout;
import app.sequencer.RecentBuffer;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import app.tasks.BackgroundTasks;

/** The main menu (the control bar's Menu button): its tabs save and load the app's files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class MenuJobsTest {

	static void idle() throws InterruptedException {
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The device's storage documents, as the system picker hands them on: the name of a file. */
	public static class StorageDocuments extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { new File(uri.getLastPathSegment()).getName() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Closes what a test left open (the menu is one at a time across the screens) and lets the
	 * file queues finish, which later tests share.
	 */
	@After
	public void closeDialogs() throws Exception {
		finishBackgroundWork();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			shown.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void finishBackgroundWork() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(2);
		BackgroundTasks.execute(3, done::countDown);
		BackgroundTasks.execute(7, done::countDown);
		done.await(60, TimeUnit.SECONDS);
		idle();
	}

	/** Starts the app and closes the dialog that the start shows once per launch. */
	static GstomperMainLandscape start() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		idle();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			shown.dismiss();
		}
		idle();
		return main;
	}

	/** Opens the menu with its button on the control bar and shows the tab. */
	static Dialog openMenu(GstomperMainLandscape main, int tab) {
		main.notifyControllerLater(ScreenManager.screenP);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		main.findViewById(ViewIds.menuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(android.R.id.tabhost) != null) {
				menu = shown;
			}
		}
		((CustomTabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabHostTab(tab);
		return menu;
	}

	/** Clicks the button on the menu's tab. */
	static void clickInMenu(GstomperMainLandscape main, int tab, int button) throws Exception {
		Dialog menu = openMenu(main, tab);
		shownBefore = ShadowDialog.getShownDialogs().size();
		menu.findViewById(button).performClick();
		menu.dismiss();
		idle();
	}

	/** How many dialogs had shown before the last click: the ones it opens come after. */
	static int shownBefore;

	/**
	 * Waits for the newest dialog that the last click opened (on the file queue, so it may come
	 * late), not counting a house ad, whose timer runs in real time.
	 */
	static AlertDialog opened() throws InterruptedException {
		for (int wait = 0; wait < 600; wait++) {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= shownBefore; i--) {
				Dialog dialog = shown.get(i);
				if (dialog.isShowing() && dialog instanceof AlertDialog && dialog.findViewById(ViewIds.purchaseButton) == null) {
					return (AlertDialog) dialog;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Presses OK on the dialog that shows (the shared storage notes before a browser); a note that
	 * was turned off in an earlier test of the run doesn't show, and the browser is already up.
	 */
	static void ok() throws Exception {
		AlertDialog shown = opened();
		if (shown.findViewById(ViewIds.nameEdit) != null || shown.findViewById(ViewIds.fileList) != null) {
			return;
		}
		shownBefore = ShadowDialog.getShownDialogs().size();
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** In the file browser that shows, types the name to save under and presses OK. */
	static void saveAs(String name) throws Exception {
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText(name);
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** In the file browser that shows, picks the file with the given title and presses OK. */
	static void load(String title) throws Exception {
		AlertDialog browser = opened();
		ListView files = browser.findViewById(ViewIds.fileList);
		for (int i = 0; i < files.getCount(); i++) {
			if (title.equals(String.valueOf(files.getItemAtPosition(i)))) {
				files.performItemClick(null, i, i);
			}
		}
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aProjectSavedFromTheMenuLoadsBack() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		RecentBuffer step = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4];
		step.active = true;
		clickInMenu(main, 1, ViewIds.storagePermissionButton);
		ok();
		saveAs("Song");
		// saved with its samples embedded
		File file = new File(SampleFileHelper.getFolderPath(19), "Song" + SampleFileHelper.getFolderExtension(19, true));
		assertTrue(file.getPath(), file.length() > 0);

		step.active = false;
		clickInMenu(main, 0, ViewIds.lockButton);
		ok();
		load("Song");
		assertTrue(((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active);
	}

	@Test
	public void aProjectPickedInTheSystemPickerLoads() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		RecentBuffer step = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4];
		step.active = true;
		clickInMenu(main, 1, ViewIds.storagePermissionButton);
		ok();
		saveAs("Picked");
		step.active = false;

		// a long press on Load opens the system picker instead of the app's browser
		Dialog menu = openMenu(main, 0);
		menu.findViewById(ViewIds.lockButton).performLongClick();
		menu.dismiss();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		File file = new File(SampleFileHelper.getFolderPath(19), "Picked" + SampleFileHelper.getFolderExtension(19, true));
		// the picker hands back the file as a document of the device's storage provider
		Robolectric.setupContentProvider(StorageDocuments.class, "storage.documents");
		Uri picked = Uri.parse("content://storage.documents/document/" + Uri.encode(file.getPath()));
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		assertTrue(((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active);
	}

	@Test
	public void aSceneIsSavedFromTheMenu() throws Exception {
		GstomperMainLandscape main = start();
		clickInMenu(main, 1, ViewIds.sampleAccessButton);
		ok();
		saveAs("Scene");
		assertTrue(new File(SampleFileHelper.getFolderPath(20), "Scene" + SampleFileHelper.getFolderExtension(20, true)).length() > 0);
	}

	@Test
	public void aSoundSetSavedFromTheMenuLoadsBack() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		String kick = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path;
		// the kit's parts to save, the shared storage note, the name
		clickInMenu(main, 1, ViewIds.settingsButton);
		ok();
		ok();
		saveAs("Kit");

		// the first track's sound is changed afterwards
		((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path = "factorysamples:TR-909/SD.wav";
		clickInMenu(main, 0, ViewIds.sequenceButton);
		ok();
		load("Kit");
		// the parts of the set to apply
		ok();
		assertEquals(kick, ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path);
	}

	@Test
	public void theResetTabPutsAClearedCopyInPlaceOfTheSelectedTracksPattern() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		song.selectTrack(0, 0);
		BandLayout before = song.instrumentTracks[0].getPattern(0);
		clickInMenu(main, 2, ViewIds.btn_reset_pattern);
		ok();
		assertNotSame(before, song.instrumentTracks[0].getPattern(0));
		assertTrue(song.isModified());
	}

	@Test
	public void theHelpTabOpensTheManual() throws Exception {
		GstomperMainLandscape main = start();
		clickInMenu(main, 6, ViewIds.manualButton);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(StringIds.manualUrl), view.getDataString());
	}
}
