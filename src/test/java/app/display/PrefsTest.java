/*
 * Round-trips an int, a boolean and a string through Prefs, reading each with a fresh reader from
 * getDefaultPrefs, then removes a key and checks that it reads as absent.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written through one reader are read back through a new one. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void readsBackWhatWasWritten() {
		Context context = RuntimeEnvironment.getApplication();
		Prefs.init(context);
		Prefs.getDefaultPrefs(context).edit().putInt("designId:5", 3).putBoolean("invertedScheme:5", true).putString("bgImagePath:5", "NULL").apply();

		Prefs.Reader reader = Prefs.getDefaultPrefs(context);
		assertEquals(3, reader.getInt("designId:5", 1));
		assertTrue(reader.getBoolean("invertedScheme:5", false));
		// The string "NULL" is stored as plain text, so it comes back as that text and not as the
		// null default.
		assertEquals("NULL", reader.getString("bgImagePath:5", null));
		assertTrue(reader.hasKey("designId:5"));

		Prefs.getDefaultPrefs(context).edit().remove("designId:5").apply();
		assertFalse(Prefs.getDefaultPrefs(context).hasKey("designId:5"));
		// Once the key is removed, reads fall back to the caller's default, here 1.
		assertEquals(1, Prefs.getDefaultPrefs(context).getInt("designId:5", 1));
	}
}
