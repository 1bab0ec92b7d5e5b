package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.core.SecondaryPlaybackSession;
import app.display.Prefs;
import app.fileio.SampleFileHelper;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.RecentBuffer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import app.ui2.SliderButton;

/** The sequencer pages of the main screen, opened by the app's buttons: the user's edits change the song's patterns and show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class SequencerJobsTest {

	private final int padsAPage = MidiSetup.resolution;
	private final short noteLength = MidiSetup.portCount;
	private final byte noteVelocity = MidiSetup.tickOffset;
	private GstomperMainLandscape main;
	private PatternEditor state;

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Starts the app and opens the page by the app's buttons: a track page of the first track, as its mixer strip does. */
	private void open(int page) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, page);
	}

	/** Back on the root page, as the app quits: the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		MidiSetup.resolution = padsAPage;
		MidiSetup.portCount = noteLength;
		MidiSetup.tickOffset = noteVelocity;
		MidiSetup.retryCount = 0;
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

	/** The cell of a note grid row at step. */
	private View cell(int row, int step) {
		return ((ViewGroup) page(row)).getChildAt(step + 1);
	}

	private static void tap(View view) throws InterruptedException {
		StartTest.click(view);
	}

	/** The view of a dialog that shows, the latest first. */
	private static View inDialog(int id) {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i).findViewById(id);
			}
		}
		return null;
	}

	private static void press(int button) throws InterruptedException {
		StartTest.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
		idle();
	}

	private RecentBuffer[] drumSteps(int track, int bank) {
		return ((SynthTrack) state.instrumentTracks[track].currentPattern).synth.cells[bank];
	}

	/** The step page's track buttons select another drum track, whose steps the step buttons then show. */
	@Test
	public void theStepPagesTrackButtonSelectsAnotherTrack() throws Exception {
		open(ScreenManager.screenV);
		drumSteps(2, 0)[6].active = true;
		SliderButton step7 = state.blinkers[6];
		assertSame(step7.activeUpDrawable, step7.toggleButton.getBackground());

		tap(page(ViewIds.trackButton3));
		assertSame(state.instrumentTracks[2], state.getSelectedTrack());
		assertSame("the third track's set step shows lit", step7.activeOnDrawable, step7.toggleButton.getBackground());
	}

	/** The bank arrows page the step buttons through the track's banks, and no further. */
	@Test
	public void theBankArrowsPageTheSteps() throws Exception {
		open(ScreenManager.screenV);
		state.getSelectedTrack().setBankCount(2);
		drumSteps(0, 1)[2].active = true;
		View right = page(ViewIds.panRightButton);

		tap(right);
		assertEquals(1, state.bankIndex3);
		assertSame(state.blinkers[2].activeOnDrawable, state.blinkers[2].toggleButton.getBackground());
		assertNotEquals(page(ViewIds.keyLed1).getBackground(), page(ViewIds.keyLed2).getBackground());
		tap(right);
		assertEquals("past the last bank the arrow stays", 1, state.bankIndex3);
		tap(page(ViewIds.panLeftButton));
		assertEquals(0, state.bankIndex3);
		assertSame(state.blinkers[2].activeUpDrawable, state.blinkers[2].toggleButton.getBackground());
	}

	/** A track with fewer banks, selected while a later bank shows, shows its first bank. */
	@Test
	public void selectingATrackWithFewerBanksShowsItsFirstBank() throws Exception {
		open(ScreenManager.screenV);
		state.getSelectedTrack().setBankCount(2);
		tap(page(ViewIds.panRightButton));
		tap(page(ViewIds.trackButton2));
		assertEquals(0, state.bankIndex3);
		tap(state.blinkers[0].toggleButton);
		assertTrue(drumSteps(1, 0)[0].active);
	}

	/** The step page's Velocity mode: the slider of a set step turns it down, heard in the song. */
	@Test
	public void theVelocitySliderTurnsAStepDownInTheSong() throws Exception {
		open(ScreenManager.screenV);
		tap(state.blinkers[0].toggleButton);
		int loud = MixerJobsTest.peak(MixerJobsTest.render(state));
		tap(page(ViewIds.modeThreeToggle));
		View slider = page(ViewIds.stepSlider1);
		StartTest.reach(slider);
		for (int i = 0; i < 15; i++) {
			slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		assertTrue(drumSteps(0, 0)[0].mode < 64);
		assertTrue(MixerJobsTest.peak(MixerJobsTest.render(state)) < loud);
	}

	/**
	 * The step page's sound panel: its Level slider turns the selected drum track down in the
	 * song and shows the level; another track selected shows its own level and sample.
	 */
	@Test
	public void theSoundPanelsLevelSliderTurnsTheTrackDown() throws Exception {
		open(ScreenManager.screenV);
		tap(state.blinkers[0].toggleButton);
		int loud = MixerJobsTest.peak(MixerJobsTest.render(state));
		View slider = page(ViewIds.mainSeekBar);
		TextView text = (TextView) page(ViewIds.mainValueText);
		int level = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state.getParamValue(1);
		assertEquals("Level " + level, text.getText().toString());
		StartTest.reach(slider);
		for (int i = 0; i < 10; i++) {
			slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		idle();
		int quiet = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state.getParamValue(1);
		assertTrue(quiet < level);
		assertEquals("Level " + quiet, text.getText().toString());
		assertTrue(MixerJobsTest.peak(MixerJobsTest.render(state)) < loud);

		tap(page(ViewIds.trackButton2));
		assertEquals("Level " + level, text.getText().toString());
		String sample = ((SynthTrack) state.instrumentTracks[1].currentPattern).synth.defaultName();
		assertEquals(sample, ((TextView) page(ViewIds.swapLabel)).getText().toString());
	}

	/**
	 * The sound panel's roll buttons roll the selected track's steps, heard in the song, and its
	 * wave, target, envelope and fill-in buttons set the track's LFO wave, mod envelope target
	 * and type and fill-in mode.
	 */
	@Test
	public void theSoundPanelsButtonsSetTheTracksRollWaveAndTarget() throws Exception {
		open(ScreenManager.screenV);
		tap(state.blinkers[0].toggleButton);
		short[] plain = MixerJobsTest.render(state);
		SynthTrack track = (SynthTrack) state.instrumentTracks[0].currentPattern;
		int wave = track.synth.state.getStaticValue(9), target = track.synth.state.getParamValue(7);
		tap(page(ViewIds.stopVelocityButton));
		assertEquals(2, track.synth.savedParam);
		assertFalse(Arrays.equals(plain, MixerJobsTest.render(state)));
		tap(page(ViewIds.lfoWaveButton));
		assertEquals(wave + 1, track.synth.state.getStaticValue(9));
		tap(page(ViewIds.voiceGapToggle));
		assertEquals(target ^ 4, track.synth.state.getParamValue(7));
		assertEquals((target & 4) == 0, ((CompoundButton) page(ViewIds.voiceGapToggle)).isChecked());
		int type = track.synth.state.getParamValue(8);
		tap(page(ViewIds.modBypassButton));
		assertEquals(1 - type, track.synth.state.getParamValue(8));
		tap(page(ViewIds.cycleButton));
		assertEquals(1, track.synth.cursor);
		assertEquals(main.getString(StringIds.cycleSecondText), ((TextView) page(ViewIds.cycleButton)).getText().toString());
	}

	/** The brightness of a sound: the sum of its left channel's bends from frame to frame, which high tones make large. */
	private static long brightness(short[] samples) {
		long sum = 0;
		for (int i = 4; i < samples.length; i += 2) {
			sum += Math.abs(samples[i] - 2 * samples[i - 2] + samples[i - 4]);
		}
		return sum;
	}

	/**
	 * The sound panel's filter type toggles choose the selected track's filter, which shows lit;
	 * with it on, the Cutoff slider pulled down dulls the track (the kit's closed hi-hat) in the song.
	 */
	@Test
	public void theFilterTypeAndCutoffDullTheTrack() throws Exception {
		open(ScreenManager.screenV);
		tap(page(ViewIds.trackButton5));
		tap(state.blinkers[0].toggleButton);
		tap(page(ViewIds.lowToggle));
		SynthTrack track = (SynthTrack) state.instrumentTracks[4].currentPattern;
		assertEquals("factorysamples:TR-909/CH.wav", track.synth.track.path);
		assertEquals(1, track.synth.state.getParamValue(10));
		assertTrue(((CompoundButton) page(ViewIds.lowToggle)).isChecked());
		View cutoff = page(ViewIds.voiceFilterSeekBar);
		StartTest.reach(cutoff);
		for (int i = 0; i < 100; i++) {
			cutoff.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		}
		long bright = brightness(MixerJobsTest.render(state, new int[] {4}, new int[0]));
		for (int i = 0; i < 100; i++) {
			cutoff.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		assertEquals(0, track.synth.state.getParamValue(11));
		long dull = brightness(MixerJobsTest.render(state, new int[] {4}, new int[0]));
		assertTrue(bright + " -> " + dull, dull < bright / 2);
	}

	/** The step page's sync-mode button opens its menu, whose entry sets the mode that the button then shows. */
	@Test
	public void theStepPagesSyncMenuSetsTheSyncMode() throws Exception {
		open(ScreenManager.screenV);
		tap(page(ViewIds.muteSoloButton));
		StartTest.click(inDialog(ViewIds.syncModeButton2));
		assertEquals(2, state.editMode2);
		assertEquals(main.getString(StringIds.muteSoloPrimaryOnText), ((TextView) page(ViewIds.muteSoloButton)).getText().toString());
	}

	/** The first sound of a rendered song. */
	private static int onset(short[] samples) {
		int i = 0;
		while (i < samples.length && samples[i] == 0) {
			i++;
		}
		return i;
	}

	/**
	 * The step page's Delay and Condition modes: a set step's slider pushed up delays the step
	 * and then gives it a condition (the eighth of every eight passes) that the song's first
	 * pass skips.
	 */
	@Test
	public void theDelayAndConditionSlidersDelayAndSkipAStep() throws Exception {
		open(ScreenManager.screenV);
		tap(state.blinkers[0].toggleButton);
		int onset = onset(MixerJobsTest.render(state));
		View slider = page(ViewIds.stepSlider1);
		tap(page(ViewIds.modeFourToggle));
		StartTest.reach(slider);
		StartTest.dragUp(main, slider);
		assertEquals(31, drumSteps(0, 0)[0].scoreBase);
		assertTrue(onset(MixerJobsTest.render(state)) > onset);

		tap(page(ViewIds.modeFiveToggle));
		StartTest.reach(slider);
		StartTest.dragUp(main, slider);
		assertEquals(0, MixerJobsTest.peak(MixerJobsTest.render(state)));
	}

	/**
	 * The note grid sets a drum step's note as recording does; the note shows in its row, which
	 * names the note, and a second note at the step takes the first one's place.
	 */
	@Test
	public void theNoteGridSetsDrumNotesAndShowsThem() throws Exception {
		open(ScreenManager.screenW);
		assertEquals("E3", ((TextView) cell(ViewIds.noteRowE, -1)).getText().toString());
		View e = cell(ViewIds.noteRowE, 3);
		View d = cell(ViewIds.noteRowD, 3);
		Drawable unset = e.getBackground();

		tap(e);
		tap(cell(ViewIds.noteRowG, 5));
		RecentBuffer[] steps = drumSteps(0, 0);
		assertTrue(steps[3].active);
		assertEquals(52, steps[3].slots[14]);
		assertEquals(55, steps[5].slots[14]);
		Drawable set = e.getBackground();
		assertNotSame(unset, set);

		tap(d);
		assertEquals(50, steps[3].slots[14]);
		assertSame("the step's note moved to D", set, d.getBackground());
		assertSame(unset, e.getBackground());
		tap(d);
		assertFalse(steps[3].active);
	}

	/** The note grid's trigger and accent rows set a drum step and its accent. */
	@Test
	public void theNoteGridsTriggerAndAccentRowsSetTheStep() throws Exception {
		open(ScreenManager.screenW);
		View trigger = cell(ViewIds.trigRow, 9);
		View accent = cell(ViewIds.accentRow, 9);
		Drawable unset = trigger.getBackground();

		tap(trigger);
		tap(accent);
		RecentBuffer step = drumSteps(0, 0)[9];
		assertTrue(step.active);
		assertTrue(step.paused);
		assertNotSame(unset, trigger.getBackground());
		assertNotSame(unset, accent.getBackground());
	}

	/** Job 40: the note grid's track menu selects the track that the grid edits. */
	@Test
	public void theNoteGridsTrackMenuSelectsTheTrack() throws Exception {
		open(ScreenManager.screenW);
		tap(page(ViewIds.muteSoloStateButton));
		assertEquals("T3", ((TextView) inDialog(ViewIds.trackOption2)).getText().toString());
		StartTest.click(inDialog(ViewIds.trackOption2));
		idle();
		assertSame(state.tracks[2], state.getSelectedTrack());
	}

	/** The note grid's Mute/Solo/On button mutes the selected track, then solos it, then sets it on; the state button shows it. */
	@Test
	public void theNoteGridsMuteSoloButtonStepsTheTrackState() throws Exception {
		open(ScreenManager.screenW);
		Sequencer2 track = state.getSelectedTrack();
		TextView shown = (TextView) page(ViewIds.muteSoloStateButton);
		View button = page(ViewIds.muteSoloActionButton);
		assertEquals("Mute/Solo/On", ((TextView) button).getText().toString());
		tap(button);
		assertTrue(track.muted);
		assertEquals("Mute", shown.getText().toString());
		tap(button);
		assertTrue(track.bypassed && !track.muted);
		assertEquals("Solo", shown.getText().toString());
		tap(button);
		assertFalse(track.bypassed || track.muted);
		assertEquals("On", shown.getText().toString());
	}

	/** The config page's step arrows shorten and lengthen the selected track's pattern; the count shows. */
	@Test
	public void theConfigPagesStepArrowsChangeTheStepCount() throws Exception {
		open(ScreenManager.screenU);
		int steps = state.getSelectedTrack().getStepCount();
		tap(page(ViewIds.stepDownButton));
		tap(page(ViewIds.stepDownButton));
		assertEquals(steps - 2, state.getSelectedTrack().getStepCount());
		assertEquals(String.valueOf(steps - 2), ((TextView) page(ViewIds.stepValueText)).getText().toString());
		tap(page(ViewIds.stepUpButton));
		assertEquals(steps - 1, state.getSelectedTrack().getStepCount());
	}

	/** Job 43: the config page's "copy settings" gives the selected track's step count to the others. */
	@Test
	public void theConfigPageCopiesThePatternSettingsToTheOtherTracks() throws Exception {
		open(ScreenManager.screenU);
		state.getSelectedTrack().setStepCount(7);
		assertNotEquals(7, state.instrumentTracks[3].getStepCount());

		tap(page(ViewIds.copySettingsButton));
		press(DialogInterface.BUTTON_POSITIVE); // the confirm note
		press(DialogInterface.BUTTON_POSITIVE); // Copy, with every part checked
		assertEquals(7, state.instrumentTracks[3].getStepCount());
	}

	/** Opens the step page's track dialog on the tab of that title and taps its button. */
	private void tapInTrackDialog(int title, int button) throws Exception {
		open(ScreenManager.screenV);
		tap(page(ViewIds.mainDialogButton));
		Dialog dialog = ShadowDialog.getLatestDialog();
		SettingsJobsTest.tapTab(dialog, main.getString(title));
		idle();
		tap(dialog.findViewById(button));
	}

	/** Opens the step page's track dialog on its "More options" tab, taps Clear and returns the dialog's check box. */
	private CheckBox openClear() throws Exception {
		tapInTrackDialog(R.string.more_options, R.id.track_extra_action_button);
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class);
	}

	/** The first view of the kind in the tree of view. */
	private static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view)) {
			return kind.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), kind);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The track menu's Clear empties the parameters of the track's steps; the steps stay. */
	@Test
	public void theTrackMenusClearEmptiesTheStepParameters() throws Exception {
		CheckBox stepsToo = openClear();
		RecentBuffer step = drumSteps(0, 0)[4];
		step.active = true;
		step.slots[1] = 60;
		if (stepsToo.isChecked()) {
			StartTest.click(stepsToo);
		}
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-128, step.slots[1]);
		assertTrue(step.active);
	}

	/** With "clear the steps too" checked, Clear empties the steps as well, and the step buttons show it. */
	@Test
	public void theTrackMenusClearWithStepsEmptiesTheSteps() throws Exception {
		CheckBox stepsToo = openClear();
		RecentBuffer step = drumSteps(0, 0)[4];
		step.active = true;
		if (!stepsToo.isChecked()) {
			StartTest.click(stepsToo);
		}
		press(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertFalse(step.active);
		assertSame(state.blinkers[4].activeUpDrawable, state.blinkers[4].toggleButton.getBackground());
	}

	/** "Reset steps" on the sample's pitch gives every step of the range one pitch, not a curve. */
	@Test
	public void theTrackMenusResetStepsLevelsThePitch() throws Exception {
		tapInTrackDialog(R.string.more_options, R.id.track_row_action_button);
		press(DialogInterface.BUTTON_POSITIVE); // the whole pattern
		choose("Sample: Pitch");
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // "Reset?"
		RecentBuffer[] steps = drumSteps(0, 0);
		for (int i = 1; i < state.getSelectedTrack().getStepCount(); i++) {
			assertEquals(steps[0].slots[5], steps[i].slots[5]);
		}
		assertNotEquals(-128, steps[0].slots[5]);
	}

	/** Checks the row of that name in the latest dialog's list. */
	private static void choose(String name) {
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/**
	 * The drum track's More options buttons and their questions say what they do: two empty a
	 * parameter's step values, over the short list and the full one, one gives the steps the
	 * track's own value.
	 */
	@Test
	public void theDrumTracksParameterButtonsSayWhatTheyDo() throws Exception {
		open(ScreenManager.screenV);
		RecentBuffer step = drumSteps(0, 0)[4];
		int[] buttons = {R.id.track_dialog_button, R.id.track_list_button, R.id.track_options_button};
		String[] words = {"Reset params", "Base to steps", "Reset params (full list)"};
		String[] asks = {"Reset parameters?", "Base value to steps?", "Reset parameters?"};
		for (int i = 0; i < buttons.length; i++) {
			tap(page(ViewIds.mainDialogButton));
			Dialog dialog = ShadowDialog.getLatestDialog();
			SettingsJobsTest.tapTab(dialog, main.getString(R.string.more_options));
			idle();
			TextView button = dialog.findViewById(buttons[i]);
			assertEquals(words[i], button.getText().toString());
			tap(button);
			choose("Sample: Level");
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(asks[i], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
			step.slots[1] = 60;
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(i == 1 ? ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.baseline[1] : -128, step.slots[1]);
		}
	}

	/**
	 * Job 39: the channel pad page's view-mode menu switches the pads' view mode; its zoom button
	 * shows six pads a page, and its page button the next six.
	 */
	@Test
	public void thePadPageSwitchesViewModeZoomAndPage() throws Exception {
		open(ScreenManager.screenX);
		assertEquals(0, state.bankIndex2);
		tap(page(ViewIds.viewModeButton));
		assertEquals("Mode 2", ((TextView) inDialog(ViewIds.viewModeOption2)).getText().toString());
		StartTest.click(inDialog(ViewIds.viewModeOption2));
		idle();
		assertEquals(2, state.bankIndex2);

		tap(page(ViewIds.zoomValueButton));
		assertEquals(6, MidiSetup.resolution);
		assertNull(page(ViewIds.channelButton7));
		tap(page(ViewIds.zoomStateButton));
		String seventh = main.getString(StringIds.channelLabelFormat, main.getString(StringIds.channelName7));
		assertEquals(seventh, ((TextView) page(ViewIds.channelButton1)).getText().toString());
	}

	/** The list that a dialog shows as its view. */
	static ListView listIn(View view) {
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

	/** Job 44: the global edit bar's menu "clear" empties the chosen parameter of a track in every step. */
	@Test
	public void theGlobalMenuClearsATracksParameter() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		SynthTrack first = (SynthTrack) state.instrumentTracks[0].currentPattern;
		first.synth.cells[0][3].slots[27] = 40;

		tap(StartTest.bar(main, ViewIds.menuButton));
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.clearItem));
		idle();
		ListView rows = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		rows.performItemClick(rows, 0, 0); // the first track's first parameter
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // the confirm
		assertEquals(-128, first.synth.cells[0][3].slots[27]);
	}

	/**
	 * Job 41: the note board enters notes with the length and velocity that its defaults dialog
	 * sets; set notes show in their rows, each named after its note, and a second tap clears one.
	 */
	@Test
	public void theNoteBoardEntersNotesWithTheDefaults() throws Exception {
		open(ScreenManager.screenZ);
		assertEquals("E3", ((TextView) cell(ViewIds.noteRow5, -1)).getText().toString());
		short length = MidiSetup.portCount;
		byte velocity = MidiSetup.tickOffset;
		tap(page(ViewIds.defaultsButton));
		StartTest.click(inDialog(ViewIds.noteLenUpButton));
		StartTest.click(inDialog(ViewIds.velocityUpButton));
		assertEquals(length + 1, Prefs.getDefaultPrefs(main).getInt("pseqDefaultNoteLen", 0));
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		View e = cell(ViewIds.noteRow5, 3);
		View g = cell(ViewIds.noteRow8, 3);
		Drawable unset = e.getBackground();

		tap(e);
		tap(g);
		RecentBuffer step = ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells[0][3];
		int i = step.indexOfKey((byte) 52);
		assertEquals(length + 1, step.keys[i]);
		assertEquals(velocity + 1, step.stamps[i]);
		assertTrue(step.indexOfKey((byte) 55) >= 0);
		assertNotSame("E shows set", unset, e.getBackground());
		assertSame("G shows set", e.getBackground(), g.getBackground());

		tap(e);
		assertEquals(-1, step.indexOfKey((byte) 52));
		assertSame(unset, e.getBackground());
	}

	/** Job 42: the synth keyboard page's master button menu switches the keyboard's mode. */
	@Test
	public void theKeyboardsMasterMenuSwitchesItsMode() throws Exception {
		open(ScreenManager.screenA);
		assertEquals(1, state.modeIndex);
		tap(page(ViewIds.Vc));
		StartTest.click(inDialog(ViewIds.ob));
		idle();
		assertEquals(3, state.modeIndex);
		assertEquals(main.getString(StringIds.He), ((TextView) page(ViewIds.Vc)).getText().toString());
	}
	/** The step page opens with its step row and track buttons in sight, no scrolling needed. */
	@Test
	public void theStepPageShowsItsStepRowInSight() throws Exception {
		open(ScreenManager.screenV);
		for (int id : new int[] { ViewIds.stepButton16, ViewIds.trackButton12 }) {
			android.graphics.Rect seen = new android.graphics.Rect();
			View view = page(id);
			assertTrue(view.getGlobalVisibleRect(seen));
			assertEquals(view.getHeight(), seen.height());
		}
	}

	/** The config page's time signature wizard names its entries; 7/8 gives the track seven eighths. */
	@Test
	public void theTimeSignatureWizardSetsTheNamedSignature() throws Exception {
		open(ScreenManager.screenU);
		tap(page(ViewIds.timeSigButton));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse("the unbound move options stay out of sight", inDialog(ViewIds.moveOption0).isShown());
		TextView entry = (TextView) inDialog(ViewIds.wizard7of8);
		assertEquals("7/8", entry.getText().toString());
		StartTest.click(entry);
		idle();
		assertEquals("7", ((TextView) page(ViewIds.timeSigValueText)).getText().toString());
	}

	/** A drum track's sample load asks under the drum track's name (T01), not a synth track's (VT01), and names the folder it loads from. */
	@Test
	public void theDrumSampleConfirmNamesTheDrumTrack() throws Exception {
		tapInTrackDialog(R.string.swap_instrument, R.id.swap_target_button);
		AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = shadowOf(note).getTitle().toString();
		assertTrue(title, title.contains("T01:") && !title.contains("VT01"));
		assertTrue(ExportJobsTest.text(note.getWindow().getDecorView()).contains("Load from the app's folder: " + SampleFileHelper.getFolderPath(5)));
	}

	/** The step page's arrows shift the selected track's steps, the left one a step earlier; the counter shows the shift. */
	@Test
	public void theStepPagesArrowsShiftTheSteps() throws Exception {
		open(ScreenManager.screenV);
		RecentBuffer[] steps = drumSteps(0, 0);
		tap(state.blinkers[3].toggleButton);
		tap(page(ViewIds.counterDecButton));
		assertTrue(steps[4].active);
		assertFalse(steps[3].active);
		assertEquals("+1", ((TextView) page(ViewIds.counterText)).getText().toString());
		tap(page(ViewIds.counterIncButton));
		tap(page(ViewIds.counterIncButton));
		assertTrue(steps[2].active);
		assertEquals("-1", ((TextView) page(ViewIds.counterText)).getText().toString());
	}

	/** The note grid's bar arrows rotate the selected track's banks. */
	@Test
	public void theNoteGridsBarArrowsRotateTheBanks() throws Exception {
		open(ScreenManager.screenW);
		state.getSelectedTrack().setBankCount(2);
		tap(cell(ViewIds.trigRow, 5));
		tap(page(ViewIds.barUpButton));
		assertFalse(drumSteps(0, 0)[5].active);
		assertTrue(drumSteps(0, 1)[5].active);
		tap(page(ViewIds.barDownButton));
		assertTrue(drumSteps(0, 0)[5].active);
		// the value arrows beside them, which nothing tells a value for, stay out of sight
		assertFalse(page(ViewIds.valueUpButton).isShown());
	}

	/** The board's up and down arrows transpose the synth track's notes a semitone. */
	@Test
	public void theBoardsArrowsTransposeTheNotes() throws Exception {
		open(ScreenManager.screenZ);
		tap(cell(ViewIds.noteRow5, 3));
		RecentBuffer step = ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells[0][3];
		tap(page(ViewIds.tpanUpButton));
		tap(page(ViewIds.tpanUpButton));
		assertEquals(-1, step.indexOfKey((byte) 52));
		assertTrue(step.indexOfKey((byte) 54) >= 0);
		assertEquals("+2", ((TextView) page(ViewIds.tpanValue)).getText().toString());
	}

	/** The board's Octave up and down buttons show its rows an octave higher or lower, where a tap sets that octave's note. */
	@Test
	public void theBoardsOctaveButtonsScrollTheRows() throws Exception {
		open(ScreenManager.screenZ);
		TextView label = (TextView) cell(ViewIds.noteRow5, -1);
		tap(page(ViewIds.scrollUpButton));
		assertEquals("E4", label.getText().toString());
		tap(cell(ViewIds.noteRow5, 3));
		RecentBuffer step = ((ChannelView2) state.audioTracks[0].currentPattern).panel.cells[0][3];
		assertTrue(step.indexOfKey((byte) 64) >= 0);
		tap(page(ViewIds.scrollDownButton));
		tap(page(ViewIds.scrollDownButton));
		assertEquals("E2", label.getText().toString());
	}

	/** The board's track buttons and the keyboard page's track strips select their synth track. */
	@Test
	public void theSynthTrackButtonsSelectTheirTrack() throws Exception {
		open(ScreenManager.screenZ);
		tap(page(ViewIds.trackButton3));
		assertSame(state.audioTracks[2], state.getSelectedTrack());
		open(ScreenManager.screenA);
		tap(page(ViewIds.wc));
		assertSame(state.audioTracks[1], state.getSelectedTrack());
	}

	/** The keyboard page's, the board's and the note grid's track buttons each show their track's number. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theTrackButtonsShowTheirNumbers() throws Exception {
		open(ScreenManager.screenA);
		StartTest.assertShowsWhole((TextView) page(ViewIds.Gc), "12");
		for (int board : new int[] { ScreenManager.screenZ, ScreenManager.screenW }) {
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			StartTest.open(main, board);
			StartTest.assertShowsWhole((TextView) page(ViewIds.trackButton10), "10");
		}
	}

	/**
	 * The unused tracks' value boxes ("\u2011") of the board, the keyboard page and the pad page, and
	 * the bank index ("1") with its colon on the keyboard, pad and config pages, read at 4.5:1 against
	 * what is drawn behind them in the default look and, from the next start, in the Inverted look.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theTrackPagesValueBoxesAndBankIndexReadInBothLooks() throws Exception {
		int[] pages = { ScreenManager.screenZ, ScreenManager.screenA, ScreenManager.screenX, ScreenManager.screenU };
		int[][] words = { { ViewIds.trackValue6 }, { ViewIds.Hx, ViewIds.indexColon, ViewIds.indexText },
				{ ViewIds.channelTooltip13, ViewIds.indexColon, ViewIds.indexText }, { ViewIds.indexColon, ViewIds.indexText } };
		main = StartTest.startApp();
		for (int look = 0; look < 2; look++) {
			if (look == 1) {
				main = MenuJobsTest.invertedLook(main);
			}
			for (int i = 0; i < pages.length; i++) {
				StartTest.open(main, pages[i]);
				for (int id : words[i]) {
					TextView word = (TextView) page(id);
					StartTest.reach(word);
					assertTrue(main.getResources().getResourceEntryName(id), word.length() > 0);
					SettingsJobsTest.assertReads(word, 4.5);
				}
				StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			}
		}
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
	}

	/** The keyboard page's Morph group and Pitch bend and the pad page's View, Next page and Ch 10 to 16 show their words whole. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theKeyboardAndPadPagesShowTheirWordsWhole() throws Exception {
		open(ScreenManager.screenA);
		showsWhole(page(ViewIds.mm).findViewById(ViewIds.q6), "Morph group");
		showsWhole(page(ViewIds.mm).findViewById(ViewIds.j9), "Pitch bend");
		StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		StartTest.open(main, ScreenManager.screenX);
		showsWhole(page(ViewIds.viewModeButton), "View");
		showsWhole(page(ViewIds.zoomStateButton), "Next page");
		int[] channels = { ViewIds.channelButton10, ViewIds.channelButton11, ViewIds.channelButton12, ViewIds.channelButton13,
				ViewIds.channelButton14, ViewIds.channelButton15, ViewIds.channelButton16 };
		for (int i = 0; i < channels.length; i++) {
			showsWhole(page(channels[i]), "Ch " + (i + 10));
		}
	}

	/** The word shows whole as drawn: measured again, as its text size follows the size that its last layout gave it. */
	private static void showsWhole(View word, String words) {
		word.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		StartTest.assertShowsWhole((TextView) word, words);
	}

	/** The config page's option buttons set the steps per beat, its toggles swing a step of the beat and its arrows the swing amount. */
	@Test
	public void theConfigPageSetsStepsPerBeatAndSwing() throws Exception {
		open(ScreenManager.screenU);
		Sequencer2 track = state.getSelectedTrack();
		int swing = track.getDensity();
		tap(page(ViewIds.optionButton2));
		assertEquals(8, track.getTempo());
		tap(page(ViewIds.toggle1));
		assertTrue(track.getMask()[0]);
		tap(page(ViewIds.toggleUpButton));
		assertEquals(swing + 1, track.getDensity());
		assertEquals(String.valueOf(swing + 1), ((TextView) page(ViewIds.toggleInfoText)).getText().toString());
	}

	/** The step page's auto clone toggle, once confirmed, makes edits clone to the other bars. */
	@Test
	public void theStepPagesAutoCloneToggleSwitchesCloning() throws Exception {
		open(ScreenManager.screenV);
		CompoundButton toggle = (CompoundButton) page(ViewIds.panelToggleTall);
		tap(toggle);
		assertFalse(toggle.isChecked());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(EmulatorCore.maskEnabled);
		assertTrue(toggle.isChecked());
		tap(toggle);
		assertFalse(EmulatorCore.maskEnabled);
	}

	/** OK in the auto clone mode dialog leaves cloning as the option chosen there says. */
	@Test
	public void theAutoCloneModeDialogSwitchesCloningAsChosen() throws Exception {
		open(ScreenManager.screenV);
		CompoundButton toggle = (CompoundButton) page(ViewIds.panelToggleTall);
		assertFalse(EmulatorCore.maskEnabled);
		StartTest.longClick(toggle);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(EmulatorCore.maskEnabled);
		StartTest.longClick(toggle);
		tap(inDialog(ViewIds.autoCloneEnabled));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(EmulatorCore.maskEnabled);
		StartTest.longClick(toggle);
		tap(inDialog(ViewIds.autoCloneDisabled));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(EmulatorCore.maskEnabled);
	}
}
