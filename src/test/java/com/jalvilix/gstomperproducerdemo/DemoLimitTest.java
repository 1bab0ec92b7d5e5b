/*
 * In each of two looks, the test stores four synth tracks, opens the settings dialog on the Rf tab
 * and taps Wb twice. The first tap shows and stores five with no other dialog. The second is taken
 * back: five stays shown and stored, and a separate notice opens whose title must show clear.
 */
package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

/** The demo keeps its limits: a sixth synth track is taken back again and the demo notice shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class DemoLimitTest {

	/** In both looks the demo notice's title shows whole, clear of the window's rounded corner. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSixthSynthTrackIsRefused() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		for (int look = 0; look < 2; look++) {
			// The second pass runs on the activity that invertedLook returns.
			main = look == 0 ? main : MenuJobsTest.invertedLook(main);
			SharedPreferences prefs = main.getSharedPreferences(main.getPackageName() + "_preferences", 0);
			// commit writes at once, before the dialog opens; from four, one tap reaches five and
			// a second would make six.
			prefs.edit().putInt("nrOfSynthTracks", 4).commit();
			StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
			Dialog settings = StartTest.awaitDialog();
			SettingsJobsTest.tapTab(settings, main.getString(StringIds.Rf));
			StartTest.idle(200);

			StartTest.click(settings.findViewById(ViewIds.Wb));
			assertEquals("5", ((TextView) settings.findViewById(ViewIds.rv)).getText().toString());
			// The first tap opens no dialog of its own.
			assertEquals(settings, ShadowDialog.getLatestDialog());

			StartTest.click(settings.findViewById(ViewIds.Wb));
			assertEquals("5", ((TextView) settings.findViewById(ViewIds.rv)).getText().toString());
			// The refused sixth track is not stored either.
			assertEquals(5, prefs.getInt("nrOfSynthTracks", -1));
			Dialog notice = ShadowDialog.getLatestDialog();
			assertNotNull("no demo notice", notice);
			assertTrue(notice != settings && notice.isShowing());
			MenuJobsTest.assertTitleClear(notice.findViewById(R.id.demoTitle), main.getString(R.string.app_name));
			notice.dismiss();
			// Both close so the next pass starts with neither showing.
			settings.dismiss();
		}
	}
}
