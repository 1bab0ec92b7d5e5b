package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.jalvilix.gstomperproducerdemo.DemoPanel;
import com.jalvilix.gstomperproducerdemo.GstomperMainLandscape;
import com.jalvilix.gstomperproducerdemo.StartTest;

import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.midi.NoteKey;

/**
 * The MIDI settings file (.gmst): the menu saves the MIDI set-up, loading it back restores it and
 * stores it in the preferences the next start reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class MidiSettingsFileTest {

	static void waitForBackgroundWork() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void savedMidiSettingsLoadBackIntoTheSetUpAndThePreferences() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		ExportDialogActivity menu = (ExportDialogActivity) DemoPanel.create(main, new ProgressDialogHelper(main, null));
		String file = new File(main.getCacheDir(), "setup.gmst").getAbsolutePath();

		NoteKey.anyValue = 3;
		menu.saveMidiSettings(file);
		waitForBackgroundWork();

		NoteKey.anyValue = 0;
		Prefs.Reader prefs = Prefs.getDefaultPrefs(main);
		menu.loadMidiSettings(file, prefs, null);
		waitForBackgroundWork();

		assertEquals(3, NoteKey.anyValue);
		assertEquals(3, prefs.getInt("midiInCabDefault", -1));
	}
}
