package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.SecondaryPlaybackSession;
import app.display.StorageUtils;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

/**
 * The start: the splash runs its start-up in the background (with the factory kit preloaded) and
 * then opens the main screen, whose root page is the mixer. The host is set up as a device would
 * be: storage mounted and granted, the plain AudioTrack output chosen in the settings, and an
 * output sample rate for the audio hardware. It prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class StartTest {

	/** The device's native output rate, which the framework reads from the audio hardware. */
	@Implements(AudioTrack.class)
	public static class DeviceAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected static int getNativeOutputSampleRate(int streamType) {
			return 48000;
		}
	}

	/**
	 * Runs the start of a fresh process as the user does and returns the main screen once its root
	 * page shows. A session or a page that an earlier test left in the statics is dropped first.
	 */
	public static GstomperMainLandscape startApp() throws Exception {
		SecondaryPlaybackSession.releaseSession();
		LifecycleJobsTest.forgetPages();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		ShadowEnvironment.setExternalStorageState(StorageUtils.getStorageDir(app), Environment.MEDIA_MOUNTED);
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putInt("audioSystem", 1).putInt("initSampleRate", 44100).commit();

		ActivityController<GstomperInit> init = Robolectric.buildActivity(GstomperInit.class).setup();
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			next = shadowOf(init.get()).getNextStartedActivity();
		}
		assertNotNull("the splash started no screen", next);
		assertEquals(GstomperMainLandscape.class.getName(), next.getComponent().getClassName());

		GstomperMainLandscape main = Robolectric.buildActivity(GstomperMainLandscape.class, next).setup().get();
		// Pages turn visible 100 ms after they are attached.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return main;
	}

	@Test
	public void theSplashOpensTheMainScreen() throws Exception {
		GstomperMainLandscape main = startApp();
		// The root page is the mixer: its six channel strips are on screen.
		assertNotNull(main.findViewById(R.id.mixerChannel1));
		assertNotNull(main.findViewById(R.id.mixerChannel6));
		// The start preloads the factory kit: its bass drum is on the first instrument track.
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		assertEquals("factorysamples:TR-909/BD.wav", ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path);
		System.out.println("Main screen: " + main.getClass().getSimpleName() + ", page: mixer");
	}
}
