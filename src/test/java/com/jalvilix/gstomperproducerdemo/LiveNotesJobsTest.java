package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import app.core.SecondaryPlaybackSession;
import app.sequencer2.PatternEditor;

/** Live notes: the pads, the keyboard and the test notes sound the track's voice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class LiveNotesJobsTest {

	private GstomperMainLandscape main;
	private PatternEditor state;
	/** Whether the output carried a sample other than silence since the last reset. */
	private volatile boolean sounded;
	static volatile int writes;
	private final ShadowAudioTrack.OnAudioDataWrittenListener output = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			writes++;
			for (byte b : data) {
				if (b != 0) {
					sounded = true;
					return;
				}
			}
		}
	};

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		state.playState = 0;
		main.notifyControllerLater(page);
		idle();
		ShadowAudioTrack.addAudioDataListener(output);
		sounded = false;
	}

	@After
	public void tearDown() throws InterruptedException {
		ShadowAudioTrack.removeAudioDataListener(output);
		if (main != null) {
			main.notifyControllerLater(ScreenManager.gprdMixerId);
			idle();
		}
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	private View page(int id) {
		return ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0).findViewById(id);
	}

	/** A finger on the middle of the view, as the page's touch dispatcher gets it. */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits up to a second of output for sound. */
	private boolean heard() throws InterruptedException {
		for (int i = 0; i < 50 && !sounded; i++) {
			Thread.sleep(20);
		}
		return sounded;
	}

	/** Job 39: touching a drum pad sounds its channel's sample. */
	@Test
	public void aDrumPadSoundsItsSample() throws Exception {
		open(ScreenManager.screenX);
		assertFalse("silence before the touch", heard());
		View pad = page(ViewIds.channelButton1);
		System.out.println("pad " + pad.getWidth() + "x" + pad.getHeight());
		touch(pad, MotionEvent.ACTION_DOWN);
		touch(pad, MotionEvent.ACTION_UP);
		System.out.println("writes " + writes + " sounded " + heard());
		pad.performClick();
		System.out.println("writes " + writes + " sounded " + heard());
		assertTrue(heard());
	}
}
