package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.sequencer.EmulatorCore;
import app.tasks.BackgroundTasks;
import com.jalvilix.gstomperproducerdemo.GstomperMainLandscape;
import com.jalvilix.gstomperproducerdemo.StartTest;

/**
 * A song export records the output live from the moment its file is named; once the recording
 * stops, the export's watcher ends the export and the recording is made into its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class InstantExportTest {

	private static void waitForQueue(int queue) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		BackgroundTasks.execute(queue, done::countDown);
		done.await(60, TimeUnit.SECONDS);
	}

	@Test
	public void theWatcherEndsAStoppedSongExport() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		ExportDialogActivity screen = (ExportDialogActivity) main.getActiveController();
		main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit().putBoolean("showStartInstExpConfirm", false).commit();
		File folder = main.getExternalFilesDir(null);

		new StartExportNameCallback(screen, main.getResources(), EmulatorCore.createSettings(5)).accept(new File(folder, "Song.wav").getAbsolutePath());
		waitForQueue(7);
		assertTrue("the song export is not recording", EmulatorCore.isSweepActive());
		assertTrue(new File(folder, "tmp.rec").exists());

		// the recording stops, as when the screen goes away during the export
		screen.state.detachPanel(null);
		for (int i = 0; i < 30 && screen.state.getCapturePlan() != null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitForQueue(7);
		assertNull("the export was not ended", screen.state.getCapturePlan());
		assertFalse("the recording was not made into its file", new File(folder, "tmp.rec").exists());
	}
}
