package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

/** The sampler jobs of the main screen: samples loaded, recorded, edited and previewed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class SamplerJobsTest {

	private GstomperMainLandscape main;
	private PatternEditor state;

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Starts the app and switches to the page, as the transport row's page buttons do. */
	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		state.playState = 0;
		main.notifyControllerLater(page);
		idle();
	}

	/** Back on the root page, as the app quits: the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		if (main != null) {
			main.notifyControllerLater(ScreenManager.gprdMixerId);
			idle();
		}
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	/** The view of the page that shows (the control bar holds views under the same ids). */
	private View page(int id) {
		return ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0).findViewById(id);
	}

	/** The list that a dialog shows as its view. */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private static void press(int button) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Job 34: the step page's "next sample" button loads the folder's next sample into the track. */
	@Test
	public void theNextSampleButtonLoadsTheNextSampleOfTheFolder() throws Exception {
		open(ScreenManager.screenV);
		state.selectTrack(0, 0);
		SynthTrack first = (SynthTrack) state.instrumentTracks[0].currentPattern;
		assertEquals("factorysamples:TR-909/BD.wav", first.synth.track.path);

		page(ViewIds.swapRightButton).performClick();
		idle();
		System.out.println("DBG " + first.synth.track.path + " name=" + first.synth.track.name + " internal=" + plugin.PluginFactory.isInternal(first.synth.track.path) + " f4=" + app.fileio.SampleFileHelper.getFolderPath(4) + " " + java.util.Arrays.toString(app.fileio.SampleFileHelper.listEntries(app.fileio.SampleFileHelper.getFolderPath(4), 21, true)) + shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("factorysamples:TR-909/CH.wav", first.synth.track.path);
	}
}
