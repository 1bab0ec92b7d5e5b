package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import app.audio.util.DeviceSupport;
import app.core.SecondaryPlaybackSession;
import app.display.Prefs;
import app.sequencer.EmulatorCore;
import app.sequencer2.PatternEditor;
import app.audio.PolyphonicSource;

/** The main control bar: transport, tempo, metronome, misc options and the level display. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class ControlBarJobsTest {

	GstomperMainLandscape main;
	PatternEditor state;

	@Before
	public void openControlBar() throws Exception {
		main = StartTest.startApp();
		// no startup dialog over the bar
		DeviceSupport.active = false;
		main.notifyControllerLater(ScreenManager.screenP);
		idle();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
	}

	@After
	public void backToTheMixer() throws Exception {
		LifecycleJobsTest.forgetPages();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	View bar(int id) {
		return main.findViewById(ViewIds.transportBar).findViewById(id);
	}

	Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void playPausesAndStops() {
		state.stopAsync(true, true);
		bar(ViewIds.playButton).performClick();
		assertTrue(state.sessionActive);
		assertTrue("the first drum track plays", state.instrumentTracks[0].running);
		bar(ViewIds.recButton).performClick();
		assertFalse("alt pauses", state.sessionActive);
		bar(ViewIds.recButton).performClick();
		assertTrue("alt resumes", state.sessionActive);
		bar(ViewIds.stopButton).performClick();
		assertFalse(state.sessionActive);
		assertFalse(state.instrumentTracks[0].running);
	}

	@Test
	public void longPressOnPlaySetsTheTempoAndTheLatencyCompensation() {
		double bpm = state.getBpm();
		bar(ViewIds.playButton).performLongClick();
		Dialog tempo = latest();
		assertTrue(tempo.isShowing());
		tempo.findViewById(ViewIds.tempoUpCoarse).performClick();
		tempo.findViewById(ViewIds.tempoDownFine).performClick();
		assertEquals(bpm + 0.9, state.getBpm(), 1e-6);

		int latency = EmulatorCore.getSpeed();
		tempo.findViewById(ViewIds.latencyUp).performClick();
		assertEquals(latency + 1, EmulatorCore.getSpeed());
		assertEquals(latency + 1, Prefs.getDefaultPrefs(main).getInt("displayLatencyComp", 0));
		tempo.dismiss();
		EmulatorCore.setSpeed(latency);
	}

	@Test
	public void longPressOnAltSetsTheMetronomeVolume() {
		int level = PolyphonicSource.getLevelPercent();
		bar(ViewIds.recButton).performLongClick();
		Dialog metronome = latest();
		SeekBar slider = metronome.findViewById(ViewIds.metronomeVolumeSeekBar);
		int progress = level - 50 == 30 ? 20 : 30;
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
		assertEquals(50 + progress, PolyphonicSource.getLevelPercent());
		assertEquals(50 + progress, Prefs.getDefaultPrefs(main).getInt("metronomeVolumePercent", 0));
		metronome.dismiss();
		PolyphonicSource.setLevelPercent(level);
	}

	@Test
	public void longPressOnStopTogglesTheOverlay() {
		boolean shown = state.inReady;
		bar(ViewIds.stopButton).performLongClick();
		Dialog misc = latest();
		misc.findViewById(ViewIds.overlayToggle).performClick();
		assertEquals(!shown, state.inReady);
		misc.dismiss();
	}

	@Test
	public void aLongPressOnTheLevelDisplayResetsTheTempoAfterYes() {
		state.setBpmValue(133.0);
		main.findViewById(ViewIds.levelCaption).performLongClick();
		AlertDialog confirm = (AlertDialog) latest();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(EmulatorCore.gain, state.getBpm(), 1e-6);
	}
}
