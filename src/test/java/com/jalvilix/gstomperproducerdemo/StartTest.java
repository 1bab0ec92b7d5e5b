package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import java.util.concurrent.locks.LockSupport;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.display.StorageUtils;
import app.sequencer.EmulatorCore;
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
		/**
		 * Set by a test after the start: the output takes a thirtieth of the time of 48 kHz 16-bit
		 * stereo for what it is given, so the song plays at most 30 times as fast as on a device, not
		 * as fast as the host can. One shadow class for all tests: a second one for AudioTrack left
		 * the next tests' outputs bound to it.
		 */
		static volatile boolean paced;

		@Implementation
		protected static int getNativeOutputSampleRate(int streamType) {
			return 48000;
		}

		@Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			if (paced) {
				LockSupport.parkNanos(size * 1_000_000_000L / (48000 * 4 * 30));
			}
			return super.native_write_byte(data, offset, size, format, blocking);
		}
	}

	/**
	 * Runs the start of a fresh process as the user does and returns the main screen once its root
	 * page shows and the start-up dialog (tutorial, notice or demo) that each launch shows is
	 * closed. A session or a page that an earlier test left in the statics is dropped first.
	 */
	public static GstomperMainLandscape startApp() throws Exception {
		GstomperMainLandscape main = launch();
		awaitDialog().dismiss();
		ShadowDialog.reset();
		return main;
	}

	/** The start as startApp runs it, with the start-up dialog still to come. */
	public static GstomperMainLandscape launch() throws Exception {
		SecondaryPlaybackSession.releaseSession();
		DeviceAudioTrack.paced = false;
		LifecycleJobsTest.forgetPages();
		ShadowDialog.reset();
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
		idle(500);
		return main;
	}

	/** Runs the main thread for about millis, while background tasks post to it. */
	public static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Waits up to 10 s for a dialog (not a progress dialog) to show, and returns it. */
	public static Dialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); i++) {
			idle(100);
		}
		assertNotNull("no dialog", ShadowDialog.getLatestDialog());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Taps a view that lies on the screen, as the user does (scrolling to it first where it sits in a
	 * scrolling view), and lets the page change that it posts happen.
	 */
	public static void click(View view) throws InterruptedException {
		reach(view);
		view.performClick();
		idle(500);
	}

	/** Presses a view that lies on the screen, as click taps it, and holds it. */
	public static void longClick(View view) throws InterruptedException {
		reach(view);
		view.performLongClick();
		idle(500);
	}

	/** Scrolls the view into sight where it sits in a scrolling view and asserts that its centre is on the screen. */
	static void reach(View view) {
		// the screen as it is drawn: a pending layout is done first
		shadowOf(Looper.getMainLooper()).idle();
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		Rect seen = new Rect();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(seen)
				&& seen.contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
	}

	/**
	 * The view on the screen shows its words whole, as the real font draws them: they take no more
	 * lines than the view shows, and those lines fit its height.
	 */
	static void assertShowsWhole(TextView view, String words) {
		reach(view);
		String text = view.getText().toString();
		int lines = view.getLayout().getLineCount();
		assertTrue(text, text.contains(words));
		assertTrue(text + " in " + lines + " lines", lines <= view.getMaxLines() && view.getLayout().getHeight() <= view.getHeight());
	}

	/** A finger on the screen at x, y (window coordinates), as the window gets it. */
	public static void touch(Activity main, float x, float y, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		main.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger dragged up the view, from near its bottom to its top, in small steps. */
	public static void dragUp(Activity main, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * 0.8f;
		touch(main, x, y, MotionEvent.ACTION_DOWN);
		for (int i = 1; i <= 10; i++) {
			touch(main, x, y - i * view.getHeight() * 0.08f, MotionEvent.ACTION_MOVE);
		}
		touch(main, x, at[1], MotionEvent.ACTION_UP);
	}

	/** A view of the control bar: Play, Stop, REC, the label, Menu, Settings and Exit. */
	public static View controlBar(Activity main, int id) {
		return main.findViewById(ViewIds.secondaryPanelHolder).findViewById(id);
	}

	/** A view of the bar under the page: the transport row, the edit bar or the song's toolbar. */
	public static View bar(Activity main, int id) {
		return main.findViewById(ViewIds.primaryPanelHolder).findViewById(id);
	}

	/** A view of the page that shows. */
	public static View page(Activity main, int id) {
		return main.findViewById(ViewIds.page_container).findViewById(id);
	}

	/** The ScreenManager id of the page that shows. */
	public static int shownPage(Activity main) {
		return ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0).getSourceLayoutResId();
	}

	/**
	 * Opens a page from the mixer (the root page) by the app's buttons, as NAV.md lists them: the
	 * song by the control bar's label, the first instrument track's pages by the buttons of the
	 * mixer's first strip, the first audio track's pages the same way once the song's audio track
	 * button has turned the mixer to the audio tracks, and the aux track's page by the song's aux
	 * track button.
	 */
	public static void open(Activity main, int pageId) throws InterruptedException {
		int[] strip = { ScreenManager.screenV, ViewIds.extraButtonA, ScreenManager.screenW, ViewIds.extraButtonC,
				ScreenManager.screenX, ViewIds.extraButtonB, ScreenManager.screenU, ViewIds.extraButtonD,
				ScreenManager.screenY, ViewIds.extraButtonA, ScreenManager.screenZ, ViewIds.extraButtonC,
				ScreenManager.screenA, ViewIds.extraButtonB };
		if (pageId != ScreenManager.gprdMixerId) {
			click(controlBar(main, ViewIds.modeButton));
		}
		if (pageId == ScreenManager.screenS) {
			click(arrangerTrack(main, EmulatorCore.pageSize + EmulatorCore.lineCount + 1));
		}
		for (int i = 0; i < strip.length; i += 2) {
			if (strip[i] == pageId) {
				click(arrangerTrack(main, i < 8 ? 1 : EmulatorCore.pageSize + 1));
				click(page(main, ViewIds.mixerChannel1).findViewById(strip[i + 1]));
			}
		}
		assertEquals(main.getResources().getResourceEntryName(pageId), pageId, shownPage(main));
	}

	/** The track button of the song's row: 0 master, then the instrument, audio, aux and extra tracks. */
	public static View arrangerTrack(Activity main, int row) {
		return ((ViewGroup) page(main, ViewIds.trackContainer)).getChildAt(row).findViewById(ViewIds.trackButton);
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
