package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvilix.gstomperproducerdemo.GstomperMainLandscape;
import com.jalvilix.gstomperproducerdemo.MenuJobsTest;
import com.jalvilix.gstomperproducerdemo.StartTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import sampler.Sample;

/** The sampler jobs of the main screen: a sample loaded into a track, and edited. */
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

	/** Starts the app and opens the page by its buttons. */
	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, page);
	}

	/** As the app quits: the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		ShadowAudioRecord.clearSource();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			shown.dismiss();
		}
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	private View page(int id) {
		return StartTest.page(main, id);
	}

	/** Opens the sample editor from the track's dialog, as the step page's dialog button leads to it. */
	private void openEditor() throws Exception {
		StartTest.click(page(ViewIds.mainDialogButton));
		idle();
		Dialog setup = ShadowDialog.getLatestDialog();
		MenuJobsTest.tapTab(setup, 2);
		StartTest.click(setup.findViewById(R.id.editor_open_button));
		idle();
	}

	/** The view of a dialog that shows, the latest first. */
	private static View inDialog(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i).findViewById(id);
			}
		}
		return null;
	}

	/** The message of a dialog, as a text or in its view. */
	private static String message(AlertDialog dialog) {
		View text = dialog.findViewById(ViewIds.messageText);
		return (text != null) ? String.valueOf(((TextView) text).getText()) : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for the latest dialog to say the text, then presses its positive button. */
	private static void confirm(String text) throws InterruptedException {
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && !message(shown).contains(text); i++) {
			idle();
			shown = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertTrue(message(shown), message(shown).contains(text));
		StartTest.click(shown.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
	}

	/** The loudest of a sample's first 2000 frames. */
	private static float peak(Sample sample) {
		float[][] frames = new float[2][2000];
		sample.readFrames(frames, 0, 2000);
		float peak = 0;
		for (float[] channel : frames) {
			for (float value : channel) {
				peak = Math.max(peak, Math.abs(value));
			}
		}
		return peak;
	}

	/** Job 34: the step page's "next sample" button loads the folder's next sample into the track. */
	@Test
	public void theNextSampleButtonLoadsTheNextSampleOfTheFolder() throws Exception {
		open(ScreenManager.screenV);
		SynthTrack first = (SynthTrack) state.instrumentTracks[0].currentPattern;
		assertEquals("factorysamples:TR-909/BD.wav", first.synth.track.path);

		StartTest.click(page(ViewIds.swapRightButton));
		idle();
		assertEquals("factorysamples:TR-909/CH.wav", first.synth.track.path);
	}

	/** Job 36: in the sample editor, opened from the track's dialog, "silence" empties the sample. */
	@Test
	public void theSampleEditorSilencesTheTracksSample() throws Exception {
		open(ScreenManager.screenV);
		openEditor();
		WaveformEditor editor = BaseEditorActivity.currentFragment;
		assertTrue("the editor holds the track's sample", peak(editor.sampleSource) > 0.01f);

		StartTest.click(inDialog(ViewIds.rangeButtonB));
		idle();
		StartTest.click(inDialog(ViewIds.y6)); // silence the range
		idle();
		assertEquals(0f, peak(editor.sampleSource), 0f);
	}

	/**
	 * Job 36: an edited sample, saved as it closes over a sample of the user's, asks to overwrite the
	 * track with it, naming both, and the track then plays it.
	 */
	@Test
	public void anEditedSampleSavedOverAnotherAsksToOverwriteTheTrackWithIt() throws Exception {
		open(ScreenManager.screenV);
		java.io.File mine = new java.io.File(SampleFileHelper.getFolderPath(16), "Mine.wav");
		mine.getParentFile().mkdirs();
		mine.createNewFile();
		openEditor();
		StartTest.click(inDialog(ViewIds.rangeButtonB));
		idle();
		StartTest.click(inDialog(ViewIds.y6));
		for (int i = 0; i < 50 && !BaseEditorActivity.currentFragment.isSampleInFolder(); i++) {
			idle();
		}
		StartTest.click(inDialog(ViewIds.closeButton));
		confirm("still has a recording");
		confirm("app's folder");
		((EditText) inDialog(ViewIds.nameEdit)).setText("Mine");
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		confirm("Mine already exists");
		confirm("Overwrite T01 with Mine?");
		for (int i = 0; i < 50 && !((SynthTrack) state.instrumentTracks[0].currentPattern).synth.track.path.endsWith("Mine.wav"); i++) {
			idle();
		}
		assertEquals(mine.getPath(), ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.track.path);
	}

	/**
	 * Job 35: in the sample editor, record arms the microphone, record again captures it and stop
	 * saves the take, which the editor then holds.
	 */
	@Test
	public void theRecordButtonCapturesTheMicrophoneIntoTheEditor() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// The microphone hears a square wave at half scale, about as fast as a device delivers it.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) ((i / 2) % 40 < 20 ? 16384 : -16384);
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		open(ScreenManager.screenV);
		openEditor();
		WaveformEditor editor = BaseEditorActivity.currentFragment;

		StartTest.click(inDialog(ViewIds.playButton)); // record: arms
		StartTest.click(inDialog(ViewIds.playButton)); // record: captures
		Thread.sleep(500);
		idle();
		StartTest.click(inDialog(ViewIds.stopButton)); // stop: saves
		String take = new java.io.File(AppDirs.getAudioEditorDir(main.getPackageName()), "recording.wav").getPath();
		for (int i = 0; i < 20 && (editor.currentSample == null || !take.equals(editor.currentSample.path)); i++) {
			idle();
		}
		assertEquals(take, editor.currentSample.path);
		assertTrue("the take holds the microphone's signal", peak(editor.sampleSource) > 0.4f);
	}
}
