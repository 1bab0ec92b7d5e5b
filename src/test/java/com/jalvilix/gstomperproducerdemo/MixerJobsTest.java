package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvilix.android.common.seekbar.CustomProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.audio.AudioSourceBase;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer.EmulatorCore;
import app.sequencer.ParamPatch;
import app.sequencer.RecentBuffer;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import sampler.AudioWriter;
import sampler.EfxProvider;

/**
 * The mixer, the root page: its strips mute, solo, level and send their tracks, their parameter
 * dialogs set the tracks' levels and EQ bands, and their slots take insert effects whose sliders
 * set the effects' values, as the effect rack's do for the send and aux effects. What a job
 * changes is heard in the song rendered through the app's engine, as the mix export renders it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class MixerJobsTest {

	private GstomperMainLandscape main;
	private PatternEditor state;

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	/** Back on the root page, as the app quits: the session is released. */
	@After
	public void tearDown() throws InterruptedException {
		if (main != null) {
			state.playState = 0;
			main.notifyControllerLater(ScreenManager.gprdMixerId);
			idle();
		}
		if (state != null) {
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	private void start() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// a bass drum on the first step of the first track, as a tap on its step button sets it
		RecentBuffer cell = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.cells[0][0];
		cell.active = true;
		cell.setMode((byte) 100);
	}

	/** One pass of the song and its tail rendered through the app's engine, as the mix export does. */
	private short[] render() throws Exception {
		return render(state);
	}

	static short[] render(PatternEditor state) throws Exception {
		return render(state, new int[] {0}, new int[0]);
	}

	/** The same, of the kit and synth tracks given. */
	static short[] render(PatternEditor state, int[] kitTracks, int[] synthTracks) throws Exception {
		AudioWriter.ExportSettings settings = EmulatorCore.createSettings(2);
		File dir = Files.createTempDirectory("mix").toFile();
		settings.label = "mix";
		settings.details = dir.getPath();
		state.prepareAudioExport();
		state.exportSelection(settings, false, false, kitTracks, synthTracks, true, 1);
		byte[] bytes = Files.readAllBytes(new File(dir, "mix.wav").toPath());
		short[] samples = new short[(bytes.length - 44) / 2];
		ByteBuffer.wrap(bytes, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	static int peak(short[] samples) {
		return peak(samples, 0, 1);
	}

	/** The peak of every step-th sample from the first: of a channel of the stereo frames with step 2. */
	private static int peak(short[] samples, int first, int step) {
		int peak = 0;
		for (int i = first; i < samples.length; i += step) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		return peak;
	}

	/**
	 * In the effect chooser, the effect on a tab (0 dynamics, 2 delay); the chooser opens on the
	 * tab last used.
	 */
	private static void choose(int tab, int effect) throws InterruptedException {
		Dialog chooser = ShadowDialog.getLatestDialog();
		MenuJobsTest.tapTab(chooser, tab);
		StartTest.click(chooser.findViewById(effect));
		idle();
	}

	private static void press(View slider, int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
	}

	/** Job 46: a strip's mute and solo buttons mute and solo its track. */
	@Test
	public void aStripsMuteAndSoloButtonsMuteAndSoloItsTrack() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = main.findViewById(ViewIds.mixerChannel2);
		StartTest.click(strip.findViewById(ViewIds.muteButton));
		assertTrue(state.instrumentTracks[1].muted);
		assertFalse(state.instrumentTracks[0].muted);
		StartTest.click(strip.findViewById(ViewIds.soloButton));
		assertTrue(state.instrumentTracks[1].bypassed);
		StartTest.click(strip.findViewById(ViewIds.muteButton));
		assertFalse(state.instrumentTracks[1].muted);
	}

	/**
	 * Job 46: a strip's volume fader and pan knob set the level and panorama the engine renders
	 * with; a finger dragged up the fader turns the track up to the top, the page that scrolls
	 * leaving the drag to the fader.
	 */
	@Test
	public void aStripsFaderAndKnobSetItsTracksVolumeAndPan() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = main.findViewById(ViewIds.mixerChannel2);
		AudioSourceBase source = ((SynthTrack) state.instrumentTracks[1].currentPattern).synth.state;
		AudioSourceBase other = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state;
		int volume = source.getParamValue(27), pan = source.getParamValue(2), otherVolume = other.getParamValue(27);
		VerticalSeekBar fader = (VerticalSeekBar) strip.findViewById(ViewIds.slider);
		assertEquals(volume, fader.getProgress());
		fader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(volume - 1, source.getParamValue(27));
		strip.findViewById(ViewIds.knob).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(source.getParamValue(2) > pan);
		assertEquals(otherVolume, other.getParamValue(27));

		StartTest.dragUp(main, fader);
		assertEquals(fader.getMax(), source.getParamValue(27));
	}

	/**
	 * A touch on a strip's fader that the window cancels, as when the page takes the gesture,
	 * leaves the fader released.
	 */
	@Test
	public void aCancelledTouchOnAFaderReleasesIt() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		VerticalSeekBar fader = (VerticalSeekBar) main.findViewById(ViewIds.mixerChannel2).findViewById(ViewIds.slider);
		int[] at = new int[2];
		fader.getLocationInWindow(at);
		float x = at[0] + fader.getWidth() / 2f, y = at[1] + fader.getHeight() / 2f;
		StartTest.touch(main, x, y, MotionEvent.ACTION_DOWN);
		assertTrue(fader.isPressed());
		StartTest.touch(main, x, y, MotionEvent.ACTION_CANCEL);
		assertFalse(fader.isPressed());
	}

	/**
	 * A strip's pattern slots: 9-16 shows the last eight slots, and a slot switches the track to
	 * that pattern of the bank picked above them: of bank A here, as the demo holds no more than
	 * sixteen patterns a track, so a slot of bank B leaves the track as it is.
	 */
	@Test
	public void aStripsSlotSwitchesItsTrackToThePatternOfTheBankPicked() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = main.findViewById(ViewIds.mixerChannel2);
		assertFalse(strip.findViewById(ViewIds.slotButton10).isShown());
		StartTest.click(strip.findViewById(ViewIds.optionButton2));
		assertFalse(strip.findViewById(ViewIds.slotButton2).isShown());
		StartTest.click(strip.findViewById(ViewIds.secondRowButton));
		StartTest.click(strip.findViewById(ViewIds.slotButton10));
		assertEquals(0, state.instrumentTracks[1].getCurrentPattern());
		StartTest.click(strip.findViewById(ViewIds.firstRowButton));
		StartTest.click(strip.findViewById(ViewIds.slotButton10));
		assertEquals(9, state.instrumentTracks[1].getCurrentPattern());
		assertEquals(0, state.instrumentTracks[0].getCurrentPattern());
	}

	/**
	 * Job 48: the rack's rows turn their pages as the strips do: on the aux effects row 9-16 shows
	 * the last eight slots, whose tenth switches the aux track to the tenth pattern of the bank
	 * picked, A here, and 1-8 the first eight again.
	 */
	@Test
	public void aRackRowsPageButtonsTurnItsSlots() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, ScreenManager.screenS);
		View row = StartTest.page(main, ViewIds.Us);
		assertFalse(row.findViewById(ViewIds.slotButton10).isShown());
		StartTest.click(row.findViewById(ViewIds.I9));
		assertFalse(row.findViewById(ViewIds.slotButton2).isShown());
		StartTest.click(row.findViewById(ViewIds.secondRowButton));
		StartTest.click(row.findViewById(ViewIds.slotButton10));
		// the song holds sixteen patterns a track: bank B's are none
		assertEquals(0, state.auxTrack.getCurrentPattern());
		StartTest.click(row.findViewById(ViewIds.firstRowButton));
		StartTest.click(row.findViewById(ViewIds.slotButton10));
		assertEquals(9, state.auxTrack.getCurrentPattern());
		StartTest.click(row.findViewById(ViewIds.M5));
		assertTrue(row.findViewById(ViewIds.slotButton2).isShown());
	}

	/** Job 46: a mute and a volume set in strip 1's parameter dialog show on the strip's Mute button and fader. */
	@Test
	public void aMuteAndVolumeSetInTheParameterDialogShowOnTheStrip() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = StartTest.page(main, ViewIds.mixerChannel1);
		StartTest.click(strip.findViewById(ViewIds.upperButton));
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.panelMuteToggle));
		assertTrue(state.instrumentTracks[0].muted);
		assertTrue(((CompoundButton) strip.findViewById(ViewIds.muteButton)).isChecked());
		press(ShadowDialog.getLatestDialog().findViewById(ViewIds.panelLevelSlider), KeyEvent.KEYCODE_DPAD_DOWN, 50);
		int volume = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state.getParamValue(27);
		assertEquals(35, volume);
		assertEquals(volume, ((VerticalSeekBar) strip.findViewById(ViewIds.slider)).getProgress());
	}

	/**
	 * Job 46: the Solo toggles of strip 1's meters dialog and effects menu solo its track and
	 * unsolo it, shown on the strip and on each other.
	 */
	@Test
	public void theStripDialogsSoloTogglesSoloTheTrack() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = StartTest.page(main, ViewIds.mixerChannel1);
		CompoundButton stripSolo = (CompoundButton) strip.findViewById(ViewIds.soloButton);
		StartTest.click(strip.findViewById(ViewIds.upperButton));
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.controlDialogButton));
		Dialog meters = ShadowDialog.getLatestDialog();
		StartTest.click(meters.findViewById(ViewIds.ob));
		assertTrue(state.instrumentTracks[0].bypassed);
		assertTrue(stripSolo.isChecked());
		StartTest.click(meters.findViewById(ViewIds.slotMenuButton));
		CompoundButton menuSolo = (CompoundButton) ShadowDialog.getLatestDialog().findViewById(ViewIds.soloButton);
		assertTrue(menuSolo.isChecked());
		StartTest.click(menuSolo);
		assertFalse(state.instrumentTracks[0].bypassed);
		assertFalse(stripSolo.isChecked());
	}

	/**
	 * Job 46: with the second track soloed on its strip, the Solo button under the first drum
	 * track's pages brings that track back into the mix, and its Mute button silences it.
	 */
	@Test
	public void theTrackPagesSoloAndMuteButtonsSoloAndMuteTheTrack() throws Exception {
		start();
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel2).findViewById(ViewIds.soloButton));
		assertEquals(0, peak(render()));
		StartTest.open(main, ScreenManager.screenV);
		CompoundButton solo = (CompoundButton) StartTest.bar(main, ViewIds.soloButton);
		CompoundButton mute = (CompoundButton) StartTest.bar(main, ViewIds.muteButton);
		StartTest.click(solo);
		assertTrue(state.instrumentTracks[0].bypassed);
		assertTrue(solo.isChecked());
		assertTrue(peak(render()) > 0);
		StartTest.click(mute);
		assertTrue(state.instrumentTracks[0].muted);
		assertTrue(mute.isChecked());
		assertEquals(0, peak(render()));
	}

	/** Job 46: the buttons at the top of strip 1's dialogs switch from its EQ to its effects, its meters and back. */
	@Test
	public void theStripsDialogsSwitchByTheirTopButtons() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.upperButton));
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.slotMenuButton));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(ViewIds.effectPanel1).isShown());
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.controlDialogButton));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(ViewIds.Pr).isShown());
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.paramDialogButton));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(ViewIds.firstSection).isShown());
	}

	/** Job 46: strip 1's track panned hard left stays on the left channel with its EQ's third band raised. */
	@Test
	public void aHardLeftTrackStaysOnTheLeftWithItsEqRaised() throws Exception {
		start();
		View strip = StartTest.page(main, ViewIds.mixerChannel1);
		press(strip.findViewById(ViewIds.knob), KeyEvent.KEYCODE_DPAD_DOWN, 100);
		StartTest.click(strip.findViewById(ViewIds.upperButton));
		View third = ShadowDialog.getLatestDialog().findViewById(ViewIds.thirdSection);
		press(third.findViewById(ViewIds.sectionDepthSlider), KeyEvent.KEYCODE_DPAD_UP, 50);
		short[] mix = render();
		assertTrue(peak(mix, 0, 2) > 0);
		assertEquals(0, peak(mix, 1, 2));
	}

	/** Job 46: the level slider of strip 1's parameter dialog turns its track down in the mix. */
	@Test
	public void theParameterDialogsLevelSliderTurnsTheTrackDownInTheMix() throws Exception {
		start();
		int loud = peak(render());
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.upperButton));
		press(ShadowDialog.getLatestDialog().findViewById(ViewIds.panelLevelSlider), KeyEvent.KEYCODE_DPAD_DOWN, 60);
		int quiet = peak(render());
		assertTrue(loud + " -> " + quiet, quiet < loud / 2);
	}

	/**
	 * Job 46: strip 1's EQ dialog, its low band switched on, its frequency up and its gain cut, turns the bass drum
	 * down in the mix; the track's send effects are left as they are. Its shape button makes the band a peak. Each
	 * slider's caption names its setting and shows its value.
	 */
	@Test
	public void theEqDialogsLowBandCutTurnsTheBassDrumDown() throws Exception {
		start();
		int loud = peak(render());
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.upperButton));
		View low = ShadowDialog.getLatestDialog().findViewById(ViewIds.firstSection);
		assertEquals("Low", ((TextView) low.findViewById(ViewIds.sectionLabel)).getText().toString());
		StartTest.click(low.findViewById(ViewIds.sectionPowerToggle));
		press(low.findViewById(ViewIds.sectionLevelSlider), KeyEvent.KEYCODE_DPAD_UP, 100);
		press(low.findViewById(ViewIds.sectionDepthSlider), KeyEvent.KEYCODE_DPAD_DOWN, 100);
		// each slider's caption names what it sets and shows its value
		assertEquals("Freq 100", ((TextView) low.findViewById(ViewIds.sectionTitle)).getText().toString());
		assertEquals("Q 0", ((TextView) low.findViewById(ViewIds.sectionValue)).getText().toString());
		assertEquals("Gain -100", ((TextView) low.findViewById(ViewIds.sectionUnit)).getText().toString());
		AudioSourceBase source = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state;
		assertEquals(1, source.getStaticValue(2));
		assertEquals(-100, source.getParamValue(19));
		assertEquals(-1, source.getParamValue(9));
		int cut = peak(render());
		assertTrue(loud + " -> " + cut, cut < loud * 2 / 3);
		// the band's shape button makes it a peak, whose Q slider then works
		TextView shape = (TextView) low.findViewById(ViewIds.sectionActionButton);
		StartTest.click(shape);
		assertEquals(1, source.getStaticValue(5));
		assertEquals("Peak", shape.getText().toString());
		assertTrue(low.findViewById(ViewIds.sectionPanSlider).isEnabled());
	}

	/** The word reads at 4.5:1 against what is drawn behind it, scrolled into sight. */
	private static void assertReads(View word) {
		StartTest.reach(word);
		SettingsJobsTest.assertReads(word, 4.5);
	}

	/**
	 * In the Default and the Inverted look (Settings, Screen tab, from the next start),
	 * page V's step numbers, unlit and lit by a tap, and its sound name, strip 1's EQ captions (the
	 * low band's Q dimmed while its slider is off, apart from the middle band's) and the rack's
	 * Slots and Levels read at 4.5:1. The titles of page V's patterns, strip 1's EQ and
	 * Effects and the rack's send effects, aux effects and master dialogs show whole, clear of the
	 * dialogs' rounded corners.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMixerPagesAndDialogsWordsReadInBothLooks() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		for (int look = 0; look < 2; look++) {
			if (look == 1) {
				main = MenuJobsTest.invertedLook(main);
				state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
			}
			StartTest.open(main, ScreenManager.screenV);
			StartTest.click(StartTest.page(main, ViewIds.stepButton1));
			assertTrue(((SynthTrack) state.instrumentTracks[0].currentPattern).synth.cells[0][0].active);
			for (int id : new int[] { ViewIds.stepButton1, ViewIds.stepButton2, ViewIds.swapLabel }) {
				assertReads(StartTest.page(main, id));
			}
			Dialog patterns = MenuJobsTest.trackPatterns(main);
			MenuJobsTest.assertTitleClear(patterns.findViewById(ViewIds.dialogTitle), "Select pattern (T01)");
			patterns.dismiss();
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.upperButton));
			Dialog eq = ShadowDialog.getLatestDialog();
			View low = eq.findViewById(ViewIds.firstSection), mid = eq.findViewById(ViewIds.secondSection);
			for (View word : new View[] { low.findViewById(ViewIds.sectionTitle), low.findViewById(ViewIds.sectionValue),
					low.findViewById(ViewIds.sectionUnit), mid.findViewById(ViewIds.sectionValue) }) {
				assertReads(word);
			}
			assertNotEquals(((TextView) low.findViewById(ViewIds.sectionValue)).getCurrentTextColor(),
					((TextView) mid.findViewById(ViewIds.sectionValue)).getCurrentTextColor());
			MenuJobsTest.assertTitleClear(eq.findViewById(ViewIds.dialogTitle), "T01: EQ");
			StartTest.click(eq.findViewById(ViewIds.slotMenuButton));
			MenuJobsTest.assertTitleClear(ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogTitle), "T01: Effects");
			ShadowDialog.getLatestDialog().dismiss();
			StartTest.open(main, ScreenManager.screenS);
			assertReads(StartTest.page(main, ViewIds.Ws).findViewById(ViewIds.dx));
			assertReads(StartTest.page(main, ViewIds.Ts).findViewById(ViewIds.dx));
			// the rack's send effects, aux effects and master dialogs
			View[] rack = { StartTest.page(main, ViewIds.Vs).findViewById(ViewIds.i4),
					StartTest.page(main, ViewIds.Us).findViewById(ViewIds.Yj).findViewById(ViewIds.bk), StartTest.page(main, ViewIds.Vs).findViewById(ViewIds.t2) };
			String[] titles = { "Send effects", "Aux effects", "Master: EQ" };
			for (int i = 0; i < rack.length; i++) {
				StartTest.click(rack[i]);
				MenuJobsTest.assertTitleClear(ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogTitle), titles[i]);
				ShadowDialog.getLatestDialog().dismiss();
			}
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		}
	}

	/**
	 * In the Default and the Inverted look, strip 1's Sequencer and Keyboard, once
	 * the song's first synth track button has turned the mixer to the synth tracks, and, once its
	 * first kit track button has turned it back, its Play sound and Parameters show their whole
	 * words, each scrolled into sight.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStripsButtonsShowTheirWholeWordsInBothLooks() throws Exception {
		main = StartTest.startApp();
		for (int look = 0; look < 2; look++) {
			main = look == 0 ? main : MenuJobsTest.invertedLook(main);
			state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			StartTest.click(StartTest.arrangerTrack(main, EmulatorCore.pageSize + 1));
			View strip = StartTest.page(main, ViewIds.mixerChannel1);
			StartTest.assertShowsWhole((TextView) strip.findViewById(ViewIds.extraButtonA), "Sequencer");
			StartTest.assertShowsWhole((TextView) strip.findViewById(ViewIds.extraButtonB), "Keyboard");
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
			StartTest.click(StartTest.arrangerTrack(main, 1));
			strip = StartTest.page(main, ViewIds.mixerChannel1);
			StartTest.assertShowsWhole((TextView) strip.findViewById(ViewIds.playSoundButton), "Play sound");
			StartTest.assertShowsWhole((TextView) strip.findViewById(ViewIds.upperButton), "Parameters");
		}
	}

	/** Job 47: strip 1's slot button, the first slot, then an effect from the chooser. */
	@Test
	public void theSlotMenuPutsTheChosenEffectIntoTheTracksInsertSlot() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.lowerButton));
		Dialog slotMenu = ShadowDialog.getLatestDialog();
		StartTest.click(slotMenu.findViewById(ViewIds.effectPanel1).findViewById(ViewIds.nameButton));
		choose(0, ViewIds.gate);

		ParamPatch slot = state.getTrackNotes(0, 0)[0];
		assertEquals(slot.synthParams.indexOfEffect("Gate"), slot.programIndex);
	}

	private static String notice() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.messageText)).getText().toString();
	}

	/**
	 * Jobs 47 and 48: the notices of a chosen effect and the question before a held slot's effect
	 * is taken out name the slot and the effect, on a strip's second slot and on the rack's first
	 * send slot, named as its panel reads (Send 1).
	 */
	@Test
	public void theSlotNoticesNameTheSlotAndTheEffect() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.lowerButton));
		View name = ShadowDialog.getLatestDialog().findViewById(ViewIds.effectPanel2).findViewById(ViewIds.nameButton);
		StartTest.click(name);
		choose(0, ViewIds.gate);
		assertEquals("Gate is selected in effect slot 2.", notice());
		ShadowDialog.getLatestDialog().dismiss();
		StartTest.longClick(name);
		assertEquals("Remove Gate from effect slot 2?", notice());
		ShadowDialog.getLatestDialog().dismiss();

		name = inTheFirstSendSlot(0, ViewIds.gate).findViewById(ViewIds.nameButton);
		assertEquals("Gate is selected in Send 1.", notice());
		ShadowDialog.getLatestDialog().dismiss();
		StartTest.longClick(name);
		assertEquals("Remove Gate from Send 1?", notice());
	}

	/** Opens strip 1's slot menu and chooses the delay in its first slot; gives the slot's panel. */
	private View inTheFirstInsertSlot(int delay) throws Exception {
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.lowerButton));
		View panel = ShadowDialog.getLatestDialog().findViewById(ViewIds.effectPanel1);
		StartTest.click(panel.findViewById(ViewIds.nameButton));
		choose(2, delay);
		return panel;
	}

	/** Job 47: the left slider of the insert slot's panel sets the Stereo Delay's time, heard in the mix. */
	@Test
	public void anEffectsSliderOnItsSlotPanelChangesWhatTheEffectDoes() throws Exception {
		start();
		View panel = inTheFirstInsertSlot(ViewIds.stereoDelay);
		short[] before = render();
		press(panel.findViewById(ViewIds.leftSlider), KeyEvent.KEYCODE_DPAD_UP, 20);
		EfxProvider delay = state.getTrackNotes(0, 0)[0].synthParams;
		assertEquals(20, delay.getParamValue(0));
		assertFalse(Arrays.equals(before, render()));
		// the pad's bottom right corner: its vertical axis the first value, its horizontal the second
		View pad = panel.findViewById(ViewIds.xyPad);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() - 1, pad.getHeight() - 1, 0));
		assertEquals(0, delay.getParamValue(0));
		assertEquals(100, delay.getParamValue(1));
		assertEquals(0, ((VerticalSeekBar) panel.findViewById(ViewIds.leftSlider)).getProgress());
		assertEquals(100, ((VerticalSeekBar) panel.findViewById(ViewIds.rightSlider)).getProgress());
	}

	/**
	 * Job 47: the switches under an insert slot's pages set the effect's statics: Sync its tempo
	 * sync (0), LFO the Short Delay's modulation (2), the waveform button its waveform (3) and Inv
	 * its inversion (4), each shown on its switch.
	 */
	@Test
	public void theSlotPanelsSwitchesSetTheEffectsStatics() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View panel = inTheFirstInsertSlot(ViewIds.shortDelay);
		ShadowDialog.getLatestDialog().dismiss();
		EfxProvider delay = state.getTrackNotes(0, 0)[0].synthParams;
		int[] switches = { ViewIds.leftToggle, ViewIds.rightToggle, ViewIds.optionToggle };
		int[] statics = { 0, 2, 4 };
		for (int i = 0; i < switches.length; i++) {
			CompoundButton toggle = (CompoundButton) panel.findViewById(switches[i]);
			boolean was = toggle.isChecked();
			StartTest.click(toggle);
			assertEquals(was ? 0 : 1, delay.getStaticValue(statics[i]));
			assertEquals(!was, toggle.isChecked());
		}
		StartTest.click(panel.findViewById(ViewIds.waveformButton));
		assertEquals(1, delay.getStaticValue(3));
	}

	/** Job 47: on the Stereo Delay's second page the left slider reads Pan and pans the delayed sound, heard in the mix. */
	@Test
	public void theStereoDelaysSecondPageSetsItsPan() throws Exception {
		start();
		View panel = inTheFirstInsertSlot(ViewIds.stereoDelay);
		StartTest.click(panel.findViewById(ViewIds.secondaryButton));
		assertEquals("PAN", ((TextView) panel.findViewById(ViewIds.leftValueText)).getText().toString());
		short[] before = render();
		// from the middle, where a new delay starts, to the left
		press(panel.findViewById(ViewIds.leftSlider), KeyEvent.KEYCODE_DPAD_DOWN, 50);
		assertEquals(0, state.getTrackNotes(0, 0)[0].synthParams.getParamValue(3));
		assertFalse(Arrays.equals(before, render()));
	}

	/**
	 * Job 47: strip 1's send button sends its track through the first aux effect, which is then
	 * heard; after the third aux effect it comes back to none.
	 */
	@Test
	public void theSendButtonRoutesTheTrackThroughTheAuxEffectsInTurn() throws Exception {
		start();
		short[] dry = render();
		View send = StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.modeButton);
		StartTest.click(send);
		AudioSourceBase source = ((SynthTrack) state.instrumentTracks[0].currentPattern).synth.state;
		assertEquals(0, source.getParamValue(9));
		// the first aux effect is the distortion that a new song starts with
		assertTrue(peak(render()) > peak(dry) * 3 / 2);
		StartTest.click(send);
		StartTest.click(send);
		StartTest.click(send);
		assertEquals(-1, source.getParamValue(9));
	}

	/**
	 * On the effect rack page, opens the first send slot's panel and chooses the effect from the
	 * send effects menu's tab; gives the panel.
	 */
	private View inTheFirstSendSlot(int tab, int effect) throws Exception {
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.page(main, ViewIds.Vs).findViewById(ViewIds.i4));
		View panel = ShadowDialog.getLatestDialog().findViewById(ViewIds.Yk);
		StartTest.click(panel.findViewById(ViewIds.nameButton));
		choose(tab, effect);
		return panel;
	}

	/** Job 48: on the effect rack page, the send effects menu puts the chosen effect into a send slot. */
	@Test
	public void theEffectRackPutsTheChosenEffectIntoASendSlot() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		inTheFirstSendSlot(0, ViewIds.gate);

		ParamPatch slot = state.getTrackNotes(-1, 2)[0];
		assertEquals(slot.synthParams.indexOfEffect("Gate"), slot.programIndex);
	}

	/**
	 * Job 48: a reverb chosen in the rack's first send slot, its sliders at 100, is heard once the
	 * slot's power toggle switches it on, and no more once it switches it off.
	 */
	@Test
	public void aSendEffectsPowerToggleSwitchesItOnAndOff() throws Exception {
		start();
		short[] dry = render();
		View panel = inTheFirstSendSlot(2, ViewIds.reverb);
		press(panel.findViewById(ViewIds.leftSlider), KeyEvent.KEYCODE_DPAD_UP, 100);
		press(panel.findViewById(ViewIds.rightSlider), KeyEvent.KEYCODE_DPAD_UP, 100);
		assertTrue(Arrays.equals(dry, render()));
		CompoundButton power = (CompoundButton) panel.findViewById(ViewIds.smallToggle);
		StartTest.click(power);
		assertTrue(power.isChecked());
		assertFalse(Arrays.equals(dry, render()));
		StartTest.click(power);
		assertFalse(power.isChecked());
		assertTrue(Arrays.equals(dry, render()));
	}

	/**
	 * Job 48: after the Secondary button the send slot's left slider sets the reverb's third value
	 * (its pre-delay), and after Primary its first again.
	 */
	@Test
	public void theSecondPagesSliderSetsTheEffectsThirdValue() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View panel = inTheFirstSendSlot(2, ViewIds.reverb);
		EfxProvider reverb = state.getTrackNotes(-1, 2)[0].synthParams;
		View slider = panel.findViewById(ViewIds.leftSlider);
		StartTest.click(panel.findViewById(ViewIds.secondaryButton));
		press(slider, KeyEvent.KEYCODE_DPAD_UP, 30);
		assertEquals(30, reverb.getParamValue(3));
		StartTest.click(panel.findViewById(ViewIds.primaryButton));
		press(slider, KeyEvent.KEYCODE_DPAD_DOWN, 10);
		assertEquals(30, reverb.getParamValue(3));
		assertEquals(40, reverb.getParamValue(0));
	}

	/**
	 * Job 48: the power toggle of the first section of the master's dialog on the rack switches the
	 * master's low EQ band on and shows it; the band, its frequency up and its gain cut, turns the
	 * mix down.
	 */
	@Test
	public void aSectionsPowerToggleSwitchesTheMastersBandOn() throws Exception {
		start();
		int loud = peak(render());
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.page(main, ViewIds.Vs).findViewById(ViewIds.t2));
		View low = ShadowDialog.getLatestDialog().findViewById(ViewIds.firstSection);
		CompoundButton power = (CompoundButton) low.findViewById(ViewIds.sectionPowerToggle);
		StartTest.click(power);
		assertTrue(power.isChecked());
		assertEquals(1, PlaybackSessionBase.secondaryEngine.getStaticValue(2));
		press(low.findViewById(ViewIds.sectionLevelSlider), KeyEvent.KEYCODE_DPAD_UP, 100);
		press(low.findViewById(ViewIds.sectionDepthSlider), KeyEvent.KEYCODE_DPAD_DOWN, 100);
		int cut = peak(render());
		assertTrue(loud + " -> " + cut, cut < loud * 2 / 3);
	}

	/** Job 49: on a fresh install, the swap tab's Swap button of the first track's dialog opens the sample list. */
	@Test
	public void theSwapButtonOpensTheSampleList() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, ScreenManager.screenV);
		StartTest.click(StartTest.bar(main, ViewIds.menuButton));
		Dialog setup = ShadowDialog.getLatestDialog();
		MenuJobsTest.tapTab(setup, 1);
		StartTest.click(setup.findViewById(R.id.swap_button));
		Dialog browser = ShadowDialog.getLatestDialog();
		assertNotSame(setup, browser);
		assertTrue(browser.findViewById(ViewIds.fileList).isShown());
	}

	/** Job 48: the left slider of the first aux effect on the effect rack changes the track sent to it. */
	@Test
	public void anAuxEffectsSliderOnTheEffectRackChangesTheTrackSentToIt() throws Exception {
		start();
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel1).findViewById(ViewIds.modeButton));
		short[] before = render();
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.page(main, ViewIds.Us).findViewById(ViewIds.Yj).findViewById(ViewIds.bk));
		press(ShadowDialog.getLatestDialog().findViewById(ViewIds.Yk).findViewById(ViewIds.leftSlider), KeyEvent.KEYCODE_DPAD_DOWN, 60);
		assertEquals(40, state.getTrackNotes(0, 3)[0].synthParams.getParamValue(0));
		assertFalse(Arrays.equals(before, render()));
	}

	/** Job 48: an effect chosen in an aux slot takes the values that the slot's sliders show. */
	@Test
	public void aNewAuxEffectTakesTheValuesItsSlidersShow() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.page(main, ViewIds.Us).findViewById(ViewIds.Yj).findViewById(ViewIds.bk));
		View panel = ShadowDialog.getLatestDialog().findViewById(ViewIds.Yk);
		VerticalSeekBar slider = (VerticalSeekBar) panel.findViewById(ViewIds.leftSlider);
		press(slider, KeyEvent.KEYCODE_DPAD_DOWN, 20);
		StartTest.click(panel.findViewById(ViewIds.nameButton));
		choose(2, ViewIds.stereoDelay);
		EfxProvider delay = state.getTrackNotes(0, 3)[0].synthParams;
		assertEquals("Stereo Delay", delay.getCurrentEffect().getDisplayName());
		assertEquals(slider.getProgress(), delay.getParamValue(0));
	}

	/**
	 * Job 48: the master's EQ, whose three bands a new song leaves off, passes the mix as it is: the
	 * bass drum on step 1 is heard from the first frame and ends with its quarter-second sample.
	 */
	@Test
	public void theMastersEqLeavesTheMixAsItIsAfterTheStart() throws Exception {
		start();
		short[] mix = render();
		int first = -1, last = -1;
		for (int i = 0; i < mix.length; i++) {
			if (Math.abs(mix[i]) > 300) {
				first = first < 0 ? i : first;
				last = i;
			}
		}
		// stereo frames at the engine's rate
		int rate = PlaybackSessionBase.primaryEngine.getOutputRate();
		assertTrue(first + " at " + rate, first >= 0 && first / 2 < rate / 200);
		assertTrue(last + " at " + rate, last / 2 < rate / 2);
	}

	/**
	 * Job 48: the level slider of the master's parameter dialog on the effect rack sets the master's
	 * volume, which turns the mix down (the kit loaded at the start leaves the master not bypassed).
	 */
	@Test
	public void theMastersLevelSliderOnTheEffectRackSetsTheMastersVolume() throws Exception {
		start();
		int loud = peak(render());
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.page(main, ViewIds.Vs).findViewById(ViewIds.t2));
		press(ShadowDialog.getLatestDialog().findViewById(ViewIds.panelLevelSlider), KeyEvent.KEYCODE_DPAD_DOWN, 60);
		assertEquals(40, PlaybackSessionBase.secondaryEngine.getParamValue(1));
		int quiet = peak(render());
		assertTrue(loud + " -> " + quiet, quiet < loud / 2);
	}

	/** The highest of the effect rack's meter bars, both rows. */
	private int loudestBar() {
		int most = 0;
		for (int row : new int[] { ViewIds.gr, ViewIds.hr }) {
			ViewGroup bars = (ViewGroup) StartTest.page(main, ViewIds.Ts).findViewById(row);
			for (int i = 0; i < bars.getChildCount(); i++) {
				most = Math.max(most, ((CustomProgressBar) bars.getChildAt(i)).getProgress());
			}
		}
		return most;
	}

	/**
	 * The effect rack's meters show the output while the song plays (its band levels on the bars,
	 * its balance on the balance bar) and rest when it stops.
	 */
	@Test
	public void theRacksMetersMoveWhileTheSongPlays() throws Exception {
		start();
		StartTest.open(main, ScreenManager.screenS);
		StartTest.click(StartTest.controlBar(main, ViewIds.playButton));
		for (int i = 0; i < 30 && loudestBar() == 0; i++) {
			StartTest.idle(100);
		}
		assertTrue(loudestBar() > 0);
		CustomProgressBar balance = (CustomProgressBar) StartTest.page(main, ViewIds.Ts).findViewById(ViewIds.gm);
		assertEquals(100, balance.getProgress());
		StartTest.click(StartTest.controlBar(main, ViewIds.stopButton));
		assertEquals(0, loudestBar());
		assertEquals(0, balance.getProgress());
	}
}
