package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.gstompercommon.BaseEditorActivity;

/** The demo keeps its limits: a sixth synth track is taken back again and the demo notice shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class DemoLimitTest {

	@Test
	public void aSixthSynthTrackIsRefused() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		SharedPreferences prefs = main.getSharedPreferences(main.getPackageName() + "_preferences", 0);
		prefs.edit().putInt("nrOfSynthTracks", 4).commit();
		BaseEditorActivity demo = DemoPanel.create(main, null);
		BoundedPanel settings = new BoundedPanel(main, null, demo);

		assertEquals(5, settings.increaseSynthTracks());
		assertEquals(null, ShadowDialog.getLatestDialog());

		assertEquals(5, settings.increaseSynthTracks());
		assertEquals(5, prefs.getInt("nrOfSynthTracks", -1));
		Dialog notice = ShadowDialog.getLatestDialog();
		assertNotNull("no demo notice", notice);
		assertTrue(notice.isShowing());
	}
}
