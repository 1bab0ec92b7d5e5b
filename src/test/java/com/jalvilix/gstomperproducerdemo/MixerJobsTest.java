package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.audio.AudioSourceBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer.ParamPatch;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

/**
 * The mixer, the root page: its strips mute and solo their tracks and put effects into their
 * slots, as the effect rack does into the send slots.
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

	/** Job 46: a strip's mute and solo buttons mute and solo its track. */
	@Test
	public void aStripsMuteAndSoloButtonsMuteAndSoloItsTrack() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		View strip = main.findViewById(ViewIds.mixerChannel2);
		strip.findViewById(ViewIds.muteButton).performClick();
		assertTrue(state.instrumentTracks[1].muted);
		assertFalse(state.instrumentTracks[0].muted);
		strip.findViewById(ViewIds.soloButton).performClick();
		assertTrue(state.instrumentTracks[1].bypassed);
		strip.findViewById(ViewIds.muteButton).performClick();
		assertFalse(state.instrumentTracks[1].muted);
	}

	/** Job 46: a strip's volume fader and pan knob set the level and panorama the engine renders with. */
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
	}

	/** Job 47: strip 1's slot button, the first slot, then an effect from the chooser. */
	@Test
	public void theSlotMenuPutsTheChosenEffectIntoTheTracksInsertSlot() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		main.findViewById(ViewIds.mixerChannel1).findViewById(ViewIds.lowerButton).performClick();
		idle();
		Dialog slotMenu = ShadowDialog.getLatestDialog();
		slotMenu.findViewById(ViewIds.effectPanel1).findViewById(ViewIds.nameButton).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.gate).performClick();
		idle();

		ParamPatch slot = state.getTrackNotes(0, 0)[0];
		assertEquals(slot.synthParams.indexOfEffect("Gate"), slot.programIndex);
	}

	/** Job 48: on the effect rack page, the send effects menu puts the chosen effect into a send slot. */
	@Test
	public void theEffectRackPutsTheChosenEffectIntoASendSlot() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// As a master lane's track button opens the page.
		state.playState = 2;
		main.notifyControllerLater(ScreenManager.screenS);
		idle();
		View rack = ((ViewGroup) main.findViewById(ViewIds.page_container)).getChildAt(0);
		rack.findViewById(ViewIds.Vs).findViewById(ViewIds.i4).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.Yk).findViewById(ViewIds.nameButton).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.gate).performClick();
		idle();

		ParamPatch slot = state.getTrackNotes(-1, 2)[0];
		assertEquals(slot.synthParams.indexOfEffect("Gate"), slot.programIndex);
	}
}
