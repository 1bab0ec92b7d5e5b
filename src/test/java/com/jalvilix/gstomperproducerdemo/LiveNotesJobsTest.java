package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.android.common.seekbar.VerticalWheel;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import app.audio.SynthAudioSource;
import app.audio.util.DeviceSupport;
import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.RecentBuffer;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

/** Live notes: the pads, the keyboard and the test notes sound the track's voice; the note grids edit its notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class LiveNotesJobsTest {

	private GstomperMainLandscape main;
	private PatternEditor state;
	/** Whether the output carried a sample other than silence since the last reset. */
	private volatile boolean sounded;
	/** Whether a whole block of silence was written since the last reset. */
	private volatile boolean quiet;
	/** Where the output is kept while a test takes it. */
	private volatile ByteArrayOutputStream taken;
	private final ShadowAudioTrack.OnAudioDataWrittenListener output = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			ByteArrayOutputStream into = taken;
			if (into != null) {
				into.write(data, 0, data.length);
			}
			for (byte b : data) {
				if (b != 0) {
					sounded = true;
					return;
				}
			}
			quiet = true;
		}
	};

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Starts the app and opens the page of the first track of its kind by the app's buttons. */
	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, page);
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
		return StartTest.page(main, id);
	}

	/** A finger on the screen at the middle of the view. */
	private void touch(View view, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		StartTest.touch(main, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, action);
	}

	/** Waits up to a second of output for sound. */
	private boolean heard() throws InterruptedException {
		for (int i = 0; i < 50 && !sounded; i++) {
			Thread.sleep(20);
		}
		return sounded;
	}

	/** Waits up to two seconds of output for a block of silence. */
	private boolean quietAgain() throws InterruptedException {
		quiet = false;
		for (int i = 0; i < 100 && !quiet; i++) {
			Thread.sleep(20);
		}
		return quiet;
	}

	/**
	 * Job 39: touching a drum pad sounds its channel's sample; while the song records, the hit is
	 * also written into the channel's pattern.
	 */
	@Test
	public void aDrumPadSoundsItsSampleAndRecordsTheHit() throws Exception {
		open(ScreenManager.screenX);
		assertFalse("silence before the touch", heard());
		View pad = page(ViewIds.channelButton1);
		touch(pad, MotionEvent.ACTION_DOWN);
		touch(pad, MotionEvent.ACTION_UP);
		assertTrue(heard());

		RecentBuffer[] steps = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.cells[0];
		for (RecentBuffer step : steps) {
			step.active = false;
		}
		state.startPlayback(true, true, true);
		touch(pad, MotionEvent.ACTION_DOWN);
		touch(pad, MotionEvent.ACTION_UP);
		state.stopPlayback(false, false, false);
		assertEquals(1, written(steps));
	}

	/** A finger held on the button of the window (the main screen's or a dialog's): the track sounds while it is held. */
	private void assertSoundsWhileHeld(android.view.Window window, View button) throws InterruptedException {
		StartTest.reach(button);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
			window.getDecorView().dispatchTouchEvent(event);
			if (action == MotionEvent.ACTION_DOWN) {
				assertTrue("sounds while held: " + button, heard());
			}
		}
		idle();
		quietAgain();
		sounded = false;
	}

	/**
	 * Job 46: the Play sound button of strip 1 and the Play buttons of its EQ dialog, its meters
	 * dialog and its effects menu sound its bass drum while held.
	 */
	@Test
	public void theStripsPlayButtonsSoundItsTrack() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		ShadowAudioTrack.addAudioDataListener(output);
		idle();
		sounded = false;
		View strip = page(ViewIds.mixerChannel1);
		assertSoundsWhileHeld(main.getWindow(), strip.findViewById(ViewIds.playSoundButton));
		StartTest.click(strip.findViewById(ViewIds.upperButton));
		Dialog eq = ShadowDialog.getLatestDialog();
		assertSoundsWhileHeld(eq.getWindow(), eq.findViewById(ViewIds.pressButton));
		StartTest.click(eq.findViewById(ViewIds.controlDialogButton));
		Dialog meters = ShadowDialog.getLatestDialog();
		assertSoundsWhileHeld(meters.getWindow(), meters.findViewById(ViewIds.q9));
		StartTest.click(meters.findViewById(ViewIds.slotMenuButton));
		Dialog effects = ShadowDialog.getLatestDialog();
		assertSoundsWhileHeld(effects.getWindow(), effects.findViewById(ViewIds.playButton));
	}

	/** Job 39: the Play sound button under the first drum track's pages sounds its bass drum while held. */
	@Test
	public void theTransportRowsPlaySoundButtonSoundsTheTrack() throws Exception {
		open(ScreenManager.screenV);
		assertSoundsWhileHeld(main.getWindow(), StartTest.bar(main, ViewIds.playSoundButton));
	}

	/** How many of the steps are set. */
	private static int written(RecentBuffer[] steps) {
		int written = 0;
		for (RecentBuffer step : steps) {
			written += step.active ? 1 : 0;
		}
		return written;
	}

	/** Job 39 from the control bar: its REC button plays the song recording, and a pad hit is written. */
	@Test
	public void theRecButtonArmsRecordingOfPadHits() throws Exception {
		DeviceSupport.active = false;
		open(ScreenManager.screenX);
		StartTest.click(StartTest.controlBar(main, ViewIds.recButton));
		idle();
		RecentBuffer[] steps = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.cells[0];
		for (RecentBuffer step : steps) {
			step.active = false;
		}
		View pad = page(ViewIds.channelButton1);
		touch(pad, MotionEvent.ACTION_DOWN);
		touch(pad, MotionEvent.ACTION_UP);
		assertEquals(1, written(steps));
	}

	/** Job 42: a key of the synth keyboard plays its note on the selected synth track while held. */
	@Test
	public void aKeyboardKeyPlaysItsNoteWhileHeld() throws Exception {
		open(ScreenManager.screenA);
		View c = page(ViewIds.km).findViewById(ViewIds.W6);
		touch(c, MotionEvent.ACTION_DOWN);
		assertTrue("the note sounds", heard());
		Thread.sleep(300);
		assertFalse("it holds while the key is down", quietAgain());
		touch(c, MotionEvent.ACTION_UP);
		assertTrue("it ends with the release", quietAgain());
	}

	/** Job 37: the synth sound browser's browse button plays the test notes on the synth track. */
	@Test
	public void theSoundBrowserPlaysTestNotes() throws Exception {
		open(ScreenManager.screenA);
		StartTest.click(StartTest.bar(main, ViewIds.menuButton));
		idle();
		Dialog setup = ShadowDialog.getLatestDialog();
		MenuJobsTest.tapTab(setup, 1);
		idle();
		StartTest.click(setup.findViewById(R.id.audio_swap_button));
		idle();
		AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse("silence before the test", heard());
		assertEquals("Preview", browser.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		StartTest.click(browser.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(heard());
	}

	/**
	 * The synth track's More options buttons and their questions say what they do: a curve into
	 * the steps, a reset, random levels, the base value into every step, random values, a reset
	 * over the list with FX Send.
	 */
	@Test
	public void theSynthTracksParameterButtonsSayWhatTheyDo() throws Exception {
		open(ScreenManager.screenA);
		int[] buttons = {R.id.track_action_button, R.id.track_dialog_button, R.id.track_extra_action_button,
				R.id.track_options_button, R.id.track_row_action_button, R.id.track_list_button};
		String[] words = {"Curve to params", "Reset params", "Random levels", "Base to steps", "Random params",
				"Reset params (full list)"};
		String[] asks = {"Curve to parameters?", "Reset the parameters?", "VT01 / A-01: Randomize levels",
				"Give the steps the base value?", "Randomize parameters?", "Reset parameters?"};
		Dialog menu = null;
		for (int i = 0; i < buttons.length; i++) {
			if (menu == null || !menu.isShowing()) {
				StartTest.click(StartTest.bar(main, ViewIds.menuButton));
				menu = ShadowDialog.getLatestDialog();
				SettingsJobsTest.tapTab(menu, main.getString(R.string.more_options));
				idle();
			}
			TextView button = menu.findViewById(buttons[i]);
			assertEquals(words[i], button.getText().toString());
			StartTest.click(button);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// random levels asks nothing more; the others' lists (after the curve's and the range's
			// settings) take a parameter, then ask
			if (i != 2) {
				if (SequencerJobsTest.listIn(dialog.getWindow().getDecorView()) == null) {
					StartTest.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
					dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				}
				SequencerJobsTest.listIn(dialog.getWindow().getDecorView()).performItemClick(null, 0, 0);
				StartTest.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
				dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			}
			assertEquals(asks[i], shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
		}
	}

	/** Taps the button of the menu's More options tab. */
	private void moreOptions(int button) throws Exception {
		StartTest.click(StartTest.bar(main, ViewIds.menuButton));
		Dialog menu = ShadowDialog.getLatestDialog();
		SettingsJobsTest.tapTab(menu, main.getString(R.string.more_options));
		idle();
		StartTest.click(menu.findViewById(button));
	}

	/** A finger pressed and lifted on the seek bar at the share of its width. */
	private static void slide(SeekBar bar, float share) {
		StartTest.reach(bar);
		float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
		}
	}

	/** The percentage that the text shows. */
	private static int percent(Dialog dialog, int id) {
		String text = ((TextView) dialog.findViewById(id)).getText().toString();
		return Integer.parseInt(text.substring(0, text.length() - 1));
	}

	/**
	 * Curve to params: the curve dialog's limits, set by their seek bars and -1/+1 buttons on the
	 * screen, are the lowest and highest values of the curve written into the chosen parameter.
	 */
	@Test
	public void theCurveDialogsLimitsBoundTheCurveWritten() throws Exception {
		open(ScreenManager.screenA);
		moreOptions(R.id.track_action_button);
		AlertDialog curve = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invert", ((TextView) curve.findViewById(R.id.waveInvert)).getText().toString());
		StartTest.click(curve.findViewById(R.id.waveTriangle));
		slide((SeekBar) curve.findViewById(R.id.upperLimitSeek), 0.6f);
		int upper = percent(curve, R.id.upperPercentText);
		StartTest.click(curve.findViewById(R.id.upperMinus));
		assertEquals(upper - 1, percent(curve, R.id.upperPercentText));
		slide((SeekBar) curve.findViewById(R.id.lowerLimitSeek), 0.2f);
		int lower = percent(curve, R.id.lowerPercentText);
		StartTest.click(curve.findViewById(R.id.lowerPlus));
		assertEquals(lower + 1, percent(curve, R.id.lowerPercentText));
		assertTrue(lower > 0 && upper < 100);

		StartTest.click(curve.getButton(DialogInterface.BUTTON_POSITIVE));
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// the first parameter, Pitch Bend (41), runs from -100 to 100
		SequencerJobsTest.listIn(list.getWindow().getDecorView()).performItemClick(null, 0, 0);
		StartTest.click(list.getButton(DialogInterface.BUTTON_POSITIVE));
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		int min = 127, max = -128;
		for (RecentBuffer[] row : ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells) {
			for (int i = 0; row != null && i < row.length; i++) {
				min = Math.min(min, row[i].slots[41]);
				max = Math.max(max, row[i].slots[41]);
			}
		}
		assertEquals(-100 + 2 * (lower + 1), min);
		assertEquals(-100 + 2 * (upper - 1), max);
	}

	/**
	 * Random levels, from the synth track's More options with its range set to 10, keeps each
	 * note's step, pitch and length and moves its velocity by at most 10, within 1..127.
	 */
	@Test
	public void randomLevelsMovesOnlyTheVelocities() throws Exception {
		open(ScreenManager.screenA);
		RecentBuffer[] steps = ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells[0];
		for (int s = 0; s < steps.length; s++) {
			steps[s].add((short) (s % 4 + 1), (byte) (48 + s), (byte) (s == 0 ? 1 : 128 - s), (byte) 0);
		}
		List<int[]> before = notes();
		moreOptions(R.id.track_extra_action_button);
		AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
		while (EmulatorCore.highThreshold != 10) {
			StartTest.click(range.findViewById(EmulatorCore.highThreshold > 10 ? ViewIds.rangeMinus : ViewIds.rangePlus));
		}
		StartTest.click(range.getButton(DialogInterface.BUTTON_POSITIVE));
		List<int[]> after = notes();
		assertEquals(before.size(), after.size());
		boolean moved = false;
		for (int i = 0; i < before.size(); i++) {
			int[] was = before.get(i), is = after.get(i);
			assertTrue(Arrays.equals(Arrays.copyOf(was, 4), Arrays.copyOf(is, 4)));
			assertTrue(Math.abs(is[4] - was[4]) <= 10 && is[4] >= 1 && is[4] <= 127);
			moved |= is[4] != was[4];
		}
		assertTrue(moved);
	}

	/** Each note of the first synth track's pattern: its bank, step, length, pitch and velocity. */
	private List<int[]> notes() {
		List<int[]> notes = new ArrayList<>();
		RecentBuffer[][] banks = ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells;
		for (int b = 0; b < banks.length; b++) {
			for (int s = 0; banks[b] != null && s < banks[b].length; s++) {
				for (int i = 0; i < banks[b][s].count; i++) {
					notes.add(new int[] {b, s, banks[b][s].keys[i], banks[b][s].tags[i], banks[b][s].stamps[i]});
				}
			}
		}
		return notes;
	}

	/** Whether the first synth track's pattern holds note in any step. */
	private boolean recorded(int note) {
		for (RecentBuffer[] bank : ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells) {
			for (int i = 0; bank != null && i < bank.length; i++) {
				if (bank[i].indexOfKey((byte) note) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The keyboard's up arrow shifts its keys an octave: the octave and the keys' labels show it,
	 * and while the song records a key writes the note an octave up.
	 */
	@Test
	public void theOctaveArrowShiftsTheKeys() throws Exception {
		DeviceSupport.active = false;
		open(ScreenManager.screenA);
		View keys = page(ViewIds.km);
		TextView c = (TextView) keys.findViewById(ViewIds.W6);
		assertEquals("C3", c.getText().toString());
		StartTest.click(keys.findViewById(ViewIds.A7));
		assertEquals("4", ((TextView) keys.findViewById(ViewIds.uv)).getText().toString());
		assertEquals("C4", c.getText().toString());

		StartTest.click(StartTest.controlBar(main, ViewIds.recButton));
		idle();
		touch(c, MotionEvent.ACTION_DOWN);
		Thread.sleep(200);
		touch(c, MotionEvent.ACTION_UP);
		assertTrue(recorded(60));
		assertFalse(recorded(48));
	}

	/**
	 * A finger plays the key it is on: while the song records, a touch on the top key (E4) writes
	 * E4 and not its neighbour, and a touch on a half key over the full keys (D#4) writes D#4.
	 */
	@Test
	public void aTouchPlaysTheKeyUnderTheFinger() throws Exception {
		DeviceSupport.active = false;
		open(ScreenManager.screenA);
		View keys = page(ViewIds.km);
		StartTest.click(StartTest.controlBar(main, ViewIds.recButton));
		idle();
		for (int key : new int[] { ViewIds.e7, ViewIds.d7 }) {
			touch(keys.findViewById(key), MotionEvent.ACTION_DOWN);
			Thread.sleep(200);
			touch(keys.findViewById(key), MotionEvent.ACTION_UP);
		}
		assertTrue(recorded(64));
		assertFalse(recorded(62));
		assertTrue(recorded(63));
	}

	/**
	 * The keyboard's modulation wheel, turned up from its middle by the d-pad or by a finger dragged
	 * up on it, sets the synth track's wheel parameter (41).
	 */
	@Test
	public void theWheelSetsTheSynthParameter() throws Exception {
		open(ScreenManager.screenA);
		VerticalWheel wheel = (VerticalWheel) page(ViewIds.mm).findViewById(ViewIds.lz);
		SynthAudioSource voice = (SynthAudioSource) ((ChannelView2) state.audioTracks[0].currentPattern).panel.state;
		assertEquals(100, wheel.getProgress());
		assertEquals(0, voice.getParamValue(41));
		for (int i = 0; i < 30; i++) {
			wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		}
		assertEquals(130, wheel.getProgress());
		assertEquals(30, voice.getParamValue(41));

		StartTest.dragUp(main, wheel);
		assertEquals(200, wheel.getProgress());
		assertEquals(100, voice.getParamValue(41));
	}

	/** The keyboard's second wheel, dragged up, sends the synth track's modulation wheel (60), which stays where it is left. */
	@Test
	public void theSecondWheelSendsTheModWheel() throws Exception {
		open(ScreenManager.screenA);
		VerticalWheel wheel = (VerticalWheel) page(ViewIds.mm).findViewById(ViewIds.kz);
		SynthAudioSource voice = (SynthAudioSource) ((ChannelView2) state.audioTracks[0].currentPattern).panel.state;
		StartTest.dragUp(main, wheel);
		idle();
		assertTrue(wheel.getProgress() > 50);
		assertEquals(wheel.getProgress(), voice.getParamValue(60));
	}

	/** The board's mode button shows the synth track On; choosing Mute in its menu silences the playing track. */
	@Test
	public void theBoardsMuteSilencesTheTrack() throws Exception {
		open(ScreenManager.screenZ);
		for (int step = 0; step < 16; step += 2) {
			StartTest.click(((ViewGroup) page(ViewIds.noteRow5)).getChildAt(step + 1));
		}
		StartTest.click(StartTest.controlBar(main, ViewIds.playButton));
		assertTrue(heard());
		TextView mode = (TextView) page(ViewIds.playButton);
		assertEquals("On", mode.getText().toString());
		StartTest.click(mode);
		TextView mute = (TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.modeOption1);
		assertEquals("Mute", mute.getText().toString());
		StartTest.click(mute);
		assertTrue(state.audioTracks[0].muted);
		assertEquals("Mute", mode.getText().toString());
		assertTrue(quietAgain());
		sounded = false;
		assertFalse(heard());
	}

	/** The keyboard's pitch bend dialog names its two ranges, and its + widens the upward one. */
	@Test
	public void thePitchBendDialogSetsTheUpwardRange() throws Exception {
		open(ScreenManager.screenA);
		int range = SynthAudioSource.positiveScale;
		StartTest.click(page(ViewIds.mm).findViewById(ViewIds.j9));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView inc = (TextView) dialog.findViewById(R.id.pitch_bend_up_inc);
		assertEquals("+", inc.getText().toString());
		StartTest.click(inc);
		assertEquals(range + 1, SynthAudioSource.positiveScale);
		assertEquals(String.valueOf(range + 1), ((TextView) dialog.findViewById(R.id.pitch_bend_up_value)).getText().toString());
		SynthAudioSource.positiveScale = range;
	}

	/**
	 * The keyboard page's Morph group button, once its question is confirmed, opens the audio
	 * track's morph group dialog: a row's + and - step the parameter's morph amount, which the
	 * track's voice reads, and unchecking the row's box clears it.
	 */
	@Test
	public void theMorphGroupDialogSetsAParametersAmount() throws Exception {
		open(ScreenManager.screenA);
		StartTest.click(page(ViewIds.mm).findViewById(ViewIds.q6));
		StartTest.click(((AlertDialog) StartTest.awaitDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Dialog morph = ShadowDialog.getLatestDialog();
		CheckBox box = (CheckBox) morph.findViewById(R.id.param5_check);
		assertEquals("LFO 1: Depth", box.getText().toString());
		SynthAudioSource voice = (SynthAudioSource) ((ChannelView2) state.audioTracks[0].currentPattern).panel.state;
		assertEquals(0, voice.modMatrix.get(5, 0));

		StartTest.click(morph.findViewById(R.id.param5_inc));
		StartTest.click(morph.findViewById(R.id.param5_inc));
		StartTest.click(morph.findViewById(R.id.param5_dec));
		assertEquals(1, voice.modMatrix.get(5, 0));
		assertTrue(box.isChecked());
		assertEquals("+1", ((TextView) morph.findViewById(R.id.param5_value)).getText().toString());

		StartTest.click(box);
		assertFalse(box.isChecked());
		assertEquals(0, voice.modMatrix.get(5, 0));
		assertEquals("0", ((TextView) morph.findViewById(R.id.param5_value)).getText().toString());
	}

	/**
	 * Fingers on the middles of the views, one gesture with a finger each: the finger at index goes
	 * down (or up) while the others stay. The first finger's view takes them all, as a parent that
	 * does not split the gesture hands it on.
	 */
	private void fingers(boolean up, int index, View... views) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[views.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[views.length];
		int[] first = new int[2];
		views[0].getLocationInWindow(first);
		for (int i = 0; i < views.length; i++) {
			int[] xy = new int[2];
			views[i].getLocationInWindow(xy);
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[0] - first[0] + views[i].getWidth() / 2f;
			at[i].y = xy[1] - first[1] + views[i].getHeight() / 2f;
		}
		int action = views.length == 1 ? (up ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN)
				: (up ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_POINTER_DOWN) | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, views.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		views[0].dispatchTouchEvent(event);
		event.recycle();
	}

	/** The keyboard's Chord, held while C and E sound, makes them the synth track's chord memory. */
	@Test
	public void chordHeldRecordsTheSoundingKeysAsTheChord() throws Exception {
		open(ScreenManager.screenA);
		SynthAudioSource voice = (SynthAudioSource) ((ChannelView2) state.audioTracks[0].currentPattern).panel.state;
		View chord = page(ViewIds.mm).findViewById(ViewIds.Qb);
		View c = page(ViewIds.km).findViewById(ViewIds.W6);
		View e = page(ViewIds.km).findViewById(ViewIds.h7);
		assertEquals("Chord", ((TextView) chord).getText().toString());
		StartTest.reach(chord);
		fingers(false, 0, chord);
		fingers(false, 1, chord, c);
		fingers(false, 2, chord, c, e);
		Thread.sleep(300);
		fingers(true, 0, chord, c, e);
		assertArrayEquals(new int[] { 0, 4 }, voice.intervals);
		assertEquals(1, voice.getStaticValue(37));
	}

	/**
	 * The keyboard's Chord+, on while C, E and G are played one by one, makes them the chord memory
	 * when it is turned off; on again, it turns itself off once as many keys as voices are played.
	 */
	@Test
	public void chordPlusRecordsTheKeysPlayedOneByOne() throws Exception {
		open(ScreenManager.screenA);
		SynthAudioSource voice = (SynthAudioSource) ((ChannelView2) state.audioTracks[0].currentPattern).panel.state;
		android.widget.CompoundButton plus = (android.widget.CompoundButton) page(ViewIds.mm).findViewById(ViewIds.Rb);
		assertEquals("Chord+", plus.getText().toString());
		int[] keys = { ViewIds.W6, ViewIds.h7, ViewIds.k7, ViewIds.f7, ViewIds.i7, ViewIds.m7, ViewIds.Z6, ViewIds.a7, ViewIds.c7, ViewIds.e7 };
		for (int round = 0; round < 2; round++) {
			StartTest.click(plus);
			assertTrue(plus.isChecked());
			for (int i = 0; i < (round == 0 ? 3 : EmulatorCore.columnCount); i++) {
				touch(page(ViewIds.km).findViewById(keys[i]), MotionEvent.ACTION_DOWN);
				Thread.sleep(200);
				touch(page(ViewIds.km).findViewById(keys[i]), MotionEvent.ACTION_UP);
			}
			if (round == 0) {
				StartTest.click(plus);
				assertArrayEquals(new int[] { 0, 4, 7 }, voice.intervals);
				assertEquals(1, voice.getStaticValue(37));
			}
			assertFalse(plus.isChecked());
		}
		assertEquals(EmulatorCore.columnCount, voice.intervals.length);
	}

	/** The keyboard's Next, which nothing joins to a job, is out of sight. */
	@Test
	public void theKeyboardsNextIsOutOfSight() throws Exception {
		open(ScreenManager.screenA);
		assertFalse(page(ViewIds.mm).findViewById(ViewIds.Pb).isShown());
	}

	/** Writes a second of a sine at the frequency (16-bit mono, 44.1 kHz) as a WAV file. */
	private static void writeSine(File file, int hertz) throws IOException {
		ByteBuffer wav = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 88200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(88200);
		for (int i = 0; i < 44100; i++) {
			wav.putShort((short) (16000 * Math.sin(2 * Math.PI * hertz * i / 44100)));
		}
		Files.write(file.toPath(), wav.array());
	}

	/**
	 * Holds the keyboard's C3 and counts how often the output's left channel changes sign in the
	 * first 4800 frames (0.1 s) from the note's start; -1 where the note is silent.
	 */
	private int crossings() throws InterruptedException {
		View c = page(ViewIds.km).findViewById(ViewIds.W6);
		taken = new ByteArrayOutputStream();
		touch(c, MotionEvent.ACTION_DOWN);
		boolean heard = heard();
		Thread.sleep(300);
		ShortBuffer pcm = ByteBuffer.wrap(taken.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		taken = null;
		touch(c, MotionEvent.ACTION_UP);
		quietAgain();
		sounded = false;
		int start = 0;
		while (start < pcm.limit() && pcm.get(start) == 0) {
			start += 2;
		}
		if (!heard || start + 9600 > pcm.limit()) {
			return -1;
		}
		int count = 0;
		for (int i = start + 2; i < start + 9600; i += 2) {
			count += (pcm.get(i - 2) < 0) != (pcm.get(i) < 0) ? 1 : 0;
		}
		return count;
	}

	/** Loads the user's SFZ preset into the synth track by its dialog's User presets. */
	private void loadUserPreset(String name) throws Exception {
		StartTest.click(StartTest.bar(main, ViewIds.menuButton));
		Dialog setup = ShadowDialog.getLatestDialog();
		MenuJobsTest.tapTab(setup, 4);
		MenuJobsTest.shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(setup.findViewById(R.id.audio_track_tool_button));
		MenuJobsTest.ok();
		MenuJobsTest.load(name);
		setup.dismiss();
		idle();
	}

	/**
	 * An SFZ preset of the user's (one zone over all keys, a WAV sine of the user's), loaded into the
	 * synth track from its dialog, plays the WAV on the keyboard's notes (C3: an octave under its
	 * key centre); after the WAV is rewritten an octave up, the menu's Reload samples plays the new
	 * pitch. The preset loaded next takes the zone out, and its own zone plays.
	 */
	@Test
	public void aUserSfzPresetPlaysItsWavAndReloadSamplesPlaysItsNewPitch() throws Exception {
		File folder = new File(SampleFileHelper.getFolderPath(15));
		folder.mkdirs();
		File wav = new File(folder, "Tone.wav");
		writeSine(wav, 441);
		Files.write(new File(folder, "Tone.sfz").toPath(), "<region> sample=Tone.wav lokey=0 hikey=127\n".getBytes());
		writeSine(new File(folder, "Low.wav"), 220);
		Files.write(new File(folder, "Low.sfz").toPath(), "<region> sample=Low.wav lokey=0 hikey=127\n".getBytes());
		open(ScreenManager.screenA);
		loadUserPreset("Tone.sfz");
		assertEquals(44, crossings(), 3);

		writeSine(wav, 882);
		MenuJobsTest.clickInMenu(main, 4, ViewIds.btn_project_menu);
		MenuJobsTest.ok();
		assertEquals(88, crossings(), 4);

		loadUserPreset("Low.sfz");
		assertEquals(22, crossings(), 3);
	}
}
