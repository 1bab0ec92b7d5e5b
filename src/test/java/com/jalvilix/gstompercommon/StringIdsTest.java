package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The strings the code names, as the app's resources hand them out. */
@RunWith(RobolectricTestRunner.class)
public class StringIdsTest {

	@Test
	public void everyNamedStringResolves() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Field f : StringIds.class.getFields()) {
			res.getString(f.getInt(null));
		}
	}

	@Test
	public void stringsFormatWithTheirCallersArguments() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// ControlPanelBase: the track strips' captions
		assertEquals("T3", res.getString(StringIds.Z9, res.getString(StringIds.v)));
		// SettingsScreenBase: the value-range notice, five arguments
		String notice = res.getString(StringIds.P2, Integer.valueOf(138), Integer.valueOf(1), Integer.valueOf(10),
				"Cutoff", res.getString(StringIds.B5));
		assertTrue(notice, notice.startsWith("Cutoff has 138 values, from 1 to 10."));
		// GstBaseActivity: a sample that could not be loaded
		assertEquals("Could not load kick.wav into Samples.", res.getString(StringIds.K9, "Samples", "kick.wav"));
		// the random parameters range label
		assertEquals("Range: ±50%", res.getString(StringIds.rangePercentValue, 50));
		// read without arguments: the copy dialogs' overwrite questions, the error title
		for (int plain : new int[] { StringIds.overwriteCopyMessage, StringIds.overwriteTracksMessage, StringIds.errorTitle }) {
			assertFalse(res.getString(plain), res.getString(plain).contains("%"));
		}
	}
}
