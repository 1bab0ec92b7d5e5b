package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.display.ProgressDialogHelper;
import app.sequencer.ChannelView2;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import app.tasks.BackgroundTasks;

/**
 * The demo notice that a launch shows offers "Load demo": each project of its list opens on the
 * song. The demos keep fewer synth tracks than the project holds, so a load also reads past the
 * tracks that it drops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class DemoProjectTest {

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void everyDemoOfTheDemoNoticeLoads() throws Exception {
		StartTest.startApp();
		int count = 1;
		for (int entry = 0; entry < count;) {
			// a launch shows one notice: the demo notice once the others were shown
			GstomperMainLandscape main = StartTest.launch();
			AlertDialog notice = (AlertDialog) StartTest.awaitDialog();
			if (!notice.getButton(DialogInterface.BUTTON_NEUTRAL).isShown()) {
				notice.dismiss();
				continue;
			}
			StartTest.click(notice.getButton(DialogInterface.BUTTON_NEUTRAL));
			shadowOf(Looper.getMainLooper()).idle();
			ListView names = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			count = names.getCount();
			String name = String.valueOf(names.getItemAtPosition(entry));
			names.performItemClick(names.getAdapter().getView(entry, null, names), entry, entry);
			// the project loads on the loading queue: wait for it
			CountDownLatch loaded = new CountDownLatch(1);
			BackgroundTasks.execute(3, loaded::countDown);
			loaded.await(60, TimeUnit.SECONDS);
			// the progress state is static: leave none behind for the next screens
			new ProgressDialogHelper(main, null).dismissAndReset();

			PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
			assertEquals(name, song.origName);
			// the demo's tracks took the place of the preloaded kit
			assertEquals(name, "assets:placeholder.wav", ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path);
			assertEquals(name, "Init Sound", ((ChannelView2) song.audioTracks[0].currentPattern).panel.title);
			entry++;
		}
		assertEquals(13, count);
	}
}
