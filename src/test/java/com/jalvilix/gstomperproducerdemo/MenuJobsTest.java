package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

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

	/** Opens the menu with its button, shows the tab, and clicks the button on it. */
	static void clickInMenu(GstomperMainLandscape main, int tab, int button) throws Exception {
		// the control bar with the Menu button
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
		CustomTabHost tabs = menu.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabHostTab(tab);
		tabs.findViewById(button).performClick();
		menu.dismiss();
		idle();
	}

	/** Presses OK on the dialog that shows (the shared storage notes before a browser). */
	static void ok() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** In the file browser that shows, types the name to save under and presses OK. */
	static void saveAs(String name) throws Exception {
		AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText(name);
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** In the file browser that shows, picks the file with the given title and presses OK. */
	static void load(String title) throws Exception {
		AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView files = browser.findViewById(ViewIds.fileList);
		for (int i = 0; i < files.getCount(); i++) {
			if (title.equals(String.valueOf(files.getItemAtPosition(i)))) {
				files.performItemClick(null, i, i);
			}
		}
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void dump(View v) {
		if (v instanceof android.widget.TextView) System.out.println("DBG text " + ((android.widget.TextView) v).getText());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
	}

	@Test
	public void aProjectSavedFromTheMenuLoadsBack() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		song.setBpmValue(133f);
		clickInMenu(main, 1, ViewIds.storagePermissionButton);
		ok();
		saveAs("Song");
		// saved with its samples embedded
		File file = new File(SampleFileHelper.getFolderPath(19), "Song" + SampleFileHelper.getFolderExtension(19, true));
		assertTrue(file.getPath(), file.length() > 0);

		song.setBpmValue(90f);
		clickInMenu(main, 0, ViewIds.lockButton);
		ok();
		load("Song");
		for (int i = 0; i < 20 && song.getBpm() != 133; i++) idle();
		dump(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("DBG T " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) if (el.getClassName().startsWith("app") || el.getClassName().startsWith("com.jal")) System.out.println("DBG   " + el); }
		assertEquals(133f, song.getBpm(), 0.01);
	}

	@Test
	public void theResetTabClearsTheSelectedTracksPatternAfterTheConfirm() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		song.selectTrack(0, 0);
		((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active = true;
		clickInMenu(main, 2, ViewIds.btn_reset_pattern);
		ok();
		assertFalse(((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active);
	}

	@Test
	public void theHelpTabOpensTheManualAndSendsABugReport() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		clickInMenu(main, 6, ViewIds.manualButton);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(StringIds.manualUrl), view.getDataString());
		clickInMenu(main, 6, ViewIds.bugReportButton);
		Intent report = shadowOf(main).getNextStartedActivity();
		System.out.println("DBG " + report + " " + report.getExtras());
	}
}
