package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.audio.util.DeviceSupport;
import app.display.Prefs;
import app.fileio.SampleFileHelper;
import app.sequencer2.MidiSetup;

/** The settings dialog that the control bar's Settings button opens, one tab a job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class SettingsJobsTest {

	GstomperMainLandscape main;
	Dialog settings;
	boolean keepBackups = SampleFileHelper.keepBackups;
	boolean touchMove = MidiSetup.globalEnabled;

	@Before
	public void openSettings() throws Exception {
		main = StartTest.startApp();
		// no startup dialog over the bar
		DeviceSupport.active = false;
		main.notifyControllerLater(ScreenManager.screenP);
		idle();
		main.findViewById(ViewIds.settingsButton).performClick();
		idle();
		settings = ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
	}

	@After
	public void restore() throws Exception {
		settings.dismiss();
		SampleFileHelper.keepBackups = keepBackups;
		MidiSetup.globalEnabled = touchMove;
		LifecycleJobsTest.forgetPages();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** Taps the tab with this title and returns the dialog. */
	Dialog tab(int title) {
		((CustomTabHost) settings.findViewById(android.R.id.tabhost)).setCurrentTabHostTabByTag(main.getString(title));
		idle();
		return settings;
	}

	Prefs.Reader prefs() {
		return Prefs.getDefaultPrefs(main);
	}

	@Test
	public void theAudioTabStoresTheSampleRateForTheNextStart() {
		Spinner rates = tab(StringIds.nf).findViewById(ViewIds.Hr);
		assertTrue(((String) rates.getSelectedItem()).startsWith("44100Hz"));
		rates.setSelection(3);
		idle();
		assertEquals(48000, prefs().getInt("initSampleRate", 0));
	}

	@Test
	public void theLookTabSwitchesTheTouchMoveMode() {
		MidiSetup.globalEnabled = true;
		tab(StringIds.Sf).findViewById(ViewIds.Wm).performClick();
		assertFalse(MidiSetup.globalEnabled);
		assertFalse(prefs().getBoolean("tonalGridSingleNoteTouchMoveDrp", true));
	}

	@Test
	public void theBackupTabSwitchesAutomaticBackups() {
		boolean before = SampleFileHelper.keepBackups;
		tab(StringIds.Bf).findViewById(ViewIds.Ie).performClick();
		assertEquals(!before, SampleFileHelper.keepBackups);
		assertEquals(!before, prefs().getBoolean("autoBackupFiles", before));
	}

	@Test
	public void theInfoTabNamesTheDevice() {
		TextView device = tab(StringIds.Ef).findViewById(ViewIds.vt);
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getText().toString());
	}
}
