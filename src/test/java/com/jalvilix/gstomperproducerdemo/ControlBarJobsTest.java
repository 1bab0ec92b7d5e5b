package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.gstompercommon.ExportDialogActivity;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.sequencer2.SongPlaybackTest;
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

	/** The control bar shows beside the mixer from the start. */
	@Before
	public void openControlBar() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	View bar(int id) {
		return StartTest.controlBar(main, id);
	}

	/**
	 * The newest dialog that shows and holds the view id: a dialog that a real-time timer shows
	 * across the run, as the house ad, may stand over it.
	 */
	Dialog latest(int id) {
		Dialog found = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(id) != null) {
				found = shown;
			}
		}
		return found;
	}

	/** Play plays and lights, REC pauses and records on (its light on while it records), Stop stops. */
	@Test
	public void playPausesAndStops() throws Exception {
		View play = bar(ViewIds.playButton);
		View rec = bar(ViewIds.recButton);
		Drawable playOff = play.getBackground();
		Drawable recOff = rec.getBackground();
		StartTest.click(play);
		idle();
		assertTrue(state.sessionActive);
		assertTrue("the first drum track plays", state.instrumentTracks[0].running);
		assertNotSame("play lights", playOff, play.getBackground());
		assertSame(recOff, rec.getBackground());
		StartTest.click(rec);
		idle();
		assertFalse("alt pauses", state.sessionActive);
		assertSame(playOff, play.getBackground());
		StartTest.click(rec);
		idle();
		assertTrue("alt resumes", state.sessionActive);
		assertNotSame("rec lights while it records", recOff, rec.getBackground());
		StartTest.click(bar(ViewIds.stopButton));
		idle();
		assertFalse(state.sessionActive);
		assertFalse(state.instrumentTracks[0].running);
		assertSame(playOff, play.getBackground());
		assertSame(recOff, rec.getBackground());
	}

	/**
	 * A second Play while T01 plays its bass drum stops the transport with the track: Play unlit and
	 * the playhead still; the next Play is heard again.
	 */
	@Test
	public void aSecondPlayStopsTheTransportAndTheNextIsHeard() throws Exception {
		StartTest.open(main, ScreenManager.screenV);
		StartTest.click(StartTest.page(main, ViewIds.stepButton1));
		List<Double> hits = Collections.synchronizedList(new ArrayList<Double>());
		SongPlaybackTest.watch(state, (at, cursor) -> {
			if (cursor.queue.size > 0) {
				hits.add(at);
			}
		});
		View play = bar(ViewIds.playButton);
		Drawable playOff = play.getBackground();
		StartTest.click(play);
		StartTest.click(play);
		double held = state.getPlayheadTime();
		StartTest.idle(500);
		assertFalse(state.sessionActive);
		assertFalse(state.instrumentTracks[0].running);
		assertSame(playOff, play.getBackground());
		assertEquals(held, state.getPlayheadTime(), 0.0);
		hits.clear();
		StartTest.click(play);
		for (int i = 0; i < 30 && hits.isEmpty(); i++) {
			StartTest.idle(100);
		}
		assertTrue(state.instrumentTracks[0].running);
		assertFalse("the next Play is heard", hits.isEmpty());
		StartTest.click(bar(ViewIds.stopButton));
	}

	/** Every fourth tap on Play, Stop or REC shows a hint about these buttons, which asks nothing. */
	@Test
	public void theTransportHintTellsOfPlayStopAndRec() throws Exception {
		for (int i = 0; i < 8 && latest(ViewIds.messageText) == null; i++) {
			StartTest.click(bar(ViewIds.stopButton));
		}
		AlertDialog hint = (AlertDialog) latest(ViewIds.messageText);
		String title = shadowOf(hint).getTitle().toString();
		String message = ((TextView) hint.findViewById(ViewIds.messageText)).getText().toString();
		assertFalse(title, title.endsWith("?"));
		assertFalse(message, message.contains("?"));
		assertTrue(message, message.contains("REC") && message.contains("Play") && message.contains("Stop"));
	}

	/**
	 * The screen shows the project name and the tempo figure, which follows the tempo dialog; STOP
	 * and REC stand whole beside Play; each bar's caption names what it shows.
	 */
	@Test
	public void theControlBarShowsTheTempoTheNameAndItsBars() throws Exception {
		TextView figure = (TextView) bar(ViewIds.labelNumber);
		StartTest.reach(figure);
		StartTest.reach(bar(ViewIds.labelName));
		assertEquals(state.getBpm() + " BPM", figure.getText().toString());
		StartTest.longClick(bar(ViewIds.playButton));
		StartTest.click(latest(ViewIds.tempoUpCoarse).findViewById(ViewIds.tempoUpCoarse));
		latest(ViewIds.tempoUpCoarse).dismiss();
		idle();
		assertEquals(state.getBpm() + " BPM", figure.getText().toString());
		View play = bar(ViewIds.playButton), exit = bar(ViewIds.exitButton);
		for (int button : new int[] { ViewIds.stopButton, ViewIds.recButton }) {
			assertEquals(play.getTop(), bar(button).getTop());
			assertTrue(bar(button).getBottom() + " over " + exit.getTop(), bar(button).getBottom() <= ((View) exit.getParent()).getTop());
		}
		assertEquals(main.getString(R.string.setMemory), ((TextView) bar(ViewIds.labelCaption)).getText().toString());
		assertEquals(main.getString(R.string.setOutputFormat), ((TextView) bar(ViewIds.levelCaption)).getText().toString());
	}

	/** The level bar moves with the output while the song plays and drops to zero on stop. */
	@Test
	public void theLevelBarShowsTheOutput() throws Exception {
		HorizontalProgressBar level = (HorizontalProgressBar) bar(ViewIds.levelProgress);
		assertTrue(level.isShown());
		// the kit's pattern is empty: a bass drum on each beat, set on its step page
		StartTest.open(main, ScreenManager.screenV);
		for (int step : new int[] { ViewIds.stepButton1, ViewIds.stepButton5, ViewIds.stepButton9, ViewIds.stepButton13 }) {
			StartTest.click(StartTest.page(main, step));
		}
		StartTest.click(bar(ViewIds.playButton));
		int most = 0;
		// the output renders in real time on its own thread: up to 3 s of it
		for (int i = 0; i < 30 && most == 0; i++) {
			StartTest.idle(100);
			Thread.sleep(100);
			most = Math.max(most, level.getProgress());
		}
		assertTrue("the level bar stays empty while the kit plays", most > 0);
		StartTest.click(bar(ViewIds.stopButton));
		idle();
		assertEquals(0, level.getProgress());
	}

	@Test
	public void longPressOnPlaySetsTheTempoAndTheLatencyCompensation() throws Exception {
		double bpm = state.getBpm();
		StartTest.longClick(bar(ViewIds.playButton));
		Dialog tempo = latest(ViewIds.tempoUpCoarse);
		assertTrue(tempo.isShowing());
		StartTest.click(tempo.findViewById(ViewIds.tempoUpCoarse));
		StartTest.click(tempo.findViewById(ViewIds.tempoDownFine));
		assertEquals(bpm + 0.9, state.getBpm(), 1e-6);

		int latency = EmulatorCore.getSpeed();
		StartTest.click(tempo.findViewById(ViewIds.latencyUp));
		assertEquals(latency + 1, EmulatorCore.getSpeed());
		assertEquals(latency + 1, Prefs.getDefaultPrefs(main).getInt("displayLatencyComp", 0));
		tempo.dismiss();
		EmulatorCore.setSpeed(latency);
	}

	/** The tempo dialog's Shared session toggle, off from the start, says whether the session is on as it is switched. */
	@Test
	public void theSharedSessionToggleSaysWhetherItIsOn() throws Exception {
		StartTest.longClick(bar(ViewIds.playButton));
		CompoundButton shared = latest(ViewIds.multiToggle).findViewById(ViewIds.multiToggle);
		for (int i = 0; i < 2; i++) {
			StartTest.click(shared);
			String on = main.getString(StringIds.multiToggleCountFormat, 0), off = main.getString(StringIds.multiToggleOffText);
			assertEquals(shared.isChecked() ? on : off, shared.getText().toString());
			assertEquals("switched " + (i == 0 ? "on" : "off"), i == 0, shared.isChecked());
		}
		assertEquals("no notice that the session is not available", 0, ShadowToast.shownToastCount());
		latest(ViewIds.multiToggle).dismiss();
	}

	/**
	 * The tempo dialog's signature bar shows the ratio it stands on: 4/1 from the start, 5 a step up,
	 * 1 at 1/1 and 1/4 at the first; opened again it stands on the ratio chosen.
	 */
	@Test
	public void theTempoDialogsBarFollowsTheChosenRatio() throws Exception {
		StartTest.longClick(bar(ViewIds.playButton));
		Dialog tempo = latest(ViewIds.ratioSeekBar);
		TextView rate = tempo.findViewById(ViewIds.rateText);
		SeekBar ratios = tempo.findViewById(ViewIds.ratioSeekBar);
		assertEquals(6, ratios.getProgress());
		assertEquals("x 4", rate.getText().toString());
		StartTest.click(tempo.findViewById(ViewIds.ratioUp));
		assertEquals("x 5", rate.getText().toString());
		assertEquals(5.0, state.getRate(), 0.0);
		for (int i = 0; i < 4; i++) {
			StartTest.click(tempo.findViewById(ViewIds.ratioDown));
		}
		assertEquals("x 1", rate.getText().toString());
		for (int i = 0; i < 3; i++) {
			StartTest.click(tempo.findViewById(ViewIds.ratioDown));
		}
		assertEquals("x 1/4", rate.getText().toString());
		assertEquals(0.25, state.getRate(), 0.0);
		tempo.dismiss();
		idle();
		StartTest.longClick(bar(ViewIds.playButton));
		assertEquals(0, ((SeekBar) latest(ViewIds.ratioSeekBar).findViewById(ViewIds.ratioSeekBar)).getProgress());
		latest(ViewIds.ratioSeekBar).dismiss();
	}

	@Test
	public void longPressOnAltSetsTheMetronomeVolume() throws Exception {
		int level = PolyphonicSource.getLevelPercent();
		StartTest.longClick(bar(ViewIds.recButton));
		Dialog metronome = latest(ViewIds.metronomeVolumeSeekBar);
		SeekBar slider = metronome.findViewById(ViewIds.metronomeVolumeSeekBar);
		int progress = level - 50 == 30 ? 20 : 30;
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
		assertEquals(50 + progress, PolyphonicSource.getLevelPercent());
		assertEquals(50 + progress, Prefs.getDefaultPrefs(main).getInt("metronomeVolumePercent", 0));
		metronome.dismiss();
		PolyphonicSource.setLevelPercent(level);
	}

	/** The metronome clicks while the empty song records, louder at its volume's 100 than at its 50. */
	@Test
	public void theMetronomeClicksWhileRecordingAtItsVolume() throws Exception {
		int level = PolyphonicSource.getLevelPercent();
		int soft = loudestWhileRecording(0);
		int loud = loudestWhileRecording(50);
		PolyphonicSource.setLevelPercent(level);
		assertTrue("the metronome is not heard", soft > 0);
		assertTrue("the metronome is not louder at 100 than at 50: " + soft + ", " + loud, loud > soft);
	}

	/** Sets the metronome volume in its dialog and switches it on, records for two seconds and gives the level bar's most. */
	int loudestWhileRecording(int progress) throws Exception {
		StartTest.longClick(bar(ViewIds.recButton));
		Dialog metronome = latest(ViewIds.metronomeVolumeSeekBar);
		SeekBar slider = metronome.findViewById(ViewIds.metronomeVolumeSeekBar);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
		CompoundButton on = metronome.findViewById(ViewIds.loopToggle);
		if (!on.isChecked()) {
			StartTest.click(on);
		}
		metronome.dismiss();
		HorizontalProgressBar level = (HorizontalProgressBar) bar(ViewIds.levelProgress);
		StartTest.click(bar(ViewIds.recButton));
		int most = 0;
		for (int i = 0; i < 20; i++) {
			StartTest.idle(100);
			Thread.sleep(100);
			most = Math.max(most, level.getProgress());
		}
		StartTest.click(bar(ViewIds.stopButton));
		return most;
	}

	/**
	 * With the tempo dialog's bar at 3 beats, the metronome of a recording clicks from beat 0 and
	 * accents the first beat of each bar (the app's output is watched as it pulls the slices).
	 */
	@Test
	public void theMetronomeAccentsTheBarsFirstBeatFromBeatZero() throws Exception {
		StartTest.longClick(bar(ViewIds.playButton));
		StartTest.click(latest(ViewIds.ratioDown).findViewById(ViewIds.ratioDown));
		latest(ViewIds.ratioDown).dismiss();
		StartTest.longClick(bar(ViewIds.recButton));
		CompoundButton on = latest(ViewIds.loopToggle).findViewById(ViewIds.loopToggle);
		if (!on.isChecked()) {
			StartTest.click(on);
		}
		latest(ViewIds.loopToggle).dismiss();
		List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
		SongPlaybackTest.watch(state, (at, cursor) -> {
			for (int i = 0; i < cursor.queue.size; i++) {
				if (cursor.queue.items[i].kind == 3) {
					clicks.add(Math.round(at) + (cursor.queue.items[i].level > 0 ? "!" : ""));
				}
			}
		});
		StartTest.click(bar(ViewIds.recButton));
		for (int i = 0; i < 100 && state.getPlayheadTime() < 4.5; i++) {
			StartTest.idle(100);
		}
		StartTest.click(bar(ViewIds.stopButton));
		assertEquals("[0!, 1, 2, 3!, 4]", clicks.subList(0, 5).toString());
	}

	/**
	 * While the playing song records live, its time shows in an overlay that the Recording overlay
	 * toggle of Stop's long press hides and shows again.
	 */
	@Test
	public void longPressOnStopHidesAndShowsTheRecordingOverlay() throws Exception {
		StartTest.click(bar(ViewIds.playButton));
		ExportJobsTest.shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.longClick(bar(ViewIds.recButton));
		StartTest.click(ExportJobsTest.opened().findViewById(ViewIds.songButton));
		ExportJobsTest.monoAt22050(3);
		AlertDialog browser = ExportJobsTest.opened();
		((TextView) browser.findViewById(ViewIds.nameEdit)).setText("Live");
		ExportJobsTest.press(browser, DialogInterface.BUTTON_POSITIVE);
		ExportJobsTest.press(ExportJobsTest.opened(), DialogInterface.BUTTON_POSITIVE);
		TextView overlay = ReflectionHelpers.getStaticField(ExportDialogActivity.class, "overlayView");
		assertTrue(overlay.isShown());
		StartTest.longClick(bar(ViewIds.stopButton));
		Dialog misc = latest(ViewIds.overlayToggle);
		for (boolean shown : new boolean[] { false, true }) {
			StartTest.click(misc.findViewById(ViewIds.overlayToggle));
			assertEquals(shown, overlay.isShown());
		}
		assertTrue(overlay.getText().toString().matches("0:0\\d"));
		misc.dismiss();
		StartTest.click(bar(ViewIds.stopButton));
	}

	@Test
	public void aLongPressOnTheLevelDisplayResetsTheTempoAfterYes() throws Exception {
		state.setBpmValue(133.0);
		StartTest.longClick(bar(ViewIds.levelCaption));
		AlertDialog confirm = (AlertDialog) latest(ViewIds.messageText);
		String message = ((TextView) confirm.findViewById(ViewIds.messageText)).getText().toString();
		assertFalse(message, message.contains("%"));
		assertTrue(message, message.contains(main.getString(StringIds.bpmLabel)));
		StartTest.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		assertEquals(EmulatorCore.gain, state.getBpm(), 1e-6);
	}
}
