package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jalvilix.android.common.view.ProgressDialog;
import com.jalvilix.audio.view.GprdArrangerMarkers;
import com.jalvilix.audio.view.GprdArrangerTrack;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.ViewIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.channel.EventButton;
import app.core.SecondaryPlaybackSession;
import app.display.SkinLoader;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.Sequencer2;
import app.sequencer2.LinkedModeState;
import app.sequencer2.PatternEditor;
import app.sequencer2.SongPlaybackTest;

/**
 * The song arranger and its toolbar, from the start: taps on the lanes place clips, which are then
 * moved, resized and copied; the lanes mute and solo, and song mode plays what the lanes hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class ArrangerJobsTest {

	private final boolean linked = LinkedModeState.linked;
	private GstomperMainLandscape main;
	private PatternEditor state;

	/** Starts the app and opens the arranger with the control bar's song button. */
	private void openArranger() throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, ScreenManager.screenC);
	}

	/** Starts the app, sets the first step of T01's first pattern on its step page and opens the arranger by the label. */
	private void openArrangerWithAHitInPatternOne() throws Exception {
		openArrangerWithHitsInPatternOne(ViewIds.stepButton1);
	}

	/** As openArrangerWithAHitInPatternOne, with these steps set. */
	private void openArrangerWithHitsInPatternOne(int... steps) throws Exception {
		main = StartTest.startApp();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.open(main, ScreenManager.screenV);
		for (int step : steps) {
			StartTest.click(page(step));
		}
		StartTest.click(controlBar(ViewIds.modeButton));
		StartTest.click(controlBar(ViewIds.modeButton));
	}

	@After
	public void tearDown() {
		LinkedModeState.linked = linked;
		if (state != null) {
			state.stopPlayback(false, false, false);
			state.releaseSession();
		}
		SecondaryPlaybackSession.releaseSession();
	}

	private View page(int id) {
		return StartTest.page(main, id);
	}

	/** A view of the arranger's toolbar, which shows under it. */
	private View toolbar(int id) {
		return StartTest.bar(main, id);
	}

	private View controlBar(int id) {
		return StartTest.controlBar(main, id);
	}

	/** The lane of instrument track index: the master lane comes first. */
	private GprdArrangerTrack lane(int index) {
		return (GprdArrangerTrack) ((ViewGroup) page(ViewIds.arrangerContent)).getChildAt(1 + index);
	}

	/** A button of the header row of instrument track index. */
	private View header(int index, int id) {
		return ((ViewGroup) page(ViewIds.trackContainer)).getChildAt(1 + index).findViewById(id);
	}

	private EventButton clip(int index, int n) {
		return (EventButton) lane(index).getChildAt(n);
	}

	/** The screen point of beat on the lane of instrument track index. */
	private float[] at(int index, double beat) {
		int[] origin = new int[2];
		lane(index).getLocationOnScreen(origin);
		float[] point = {origin[0] + (float) (beat * LinkedModeState.getScale()), origin[1] + lane(index).getHeight() / 2f};
		Rect shown = new Rect();
		assertTrue("the lane shows at beat " + beat, lane(index).getGlobalVisibleRect(shown) && shown.contains((int) point[0], (int) point[1]));
		return point;
	}

	/** A finger goes down at from, moves in steps to to and lifts, as the screen reports it. */
	private void swipe(float[] from, float[] to) throws InterruptedException {
		View screen = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		for (int step = 1; step <= 4; step++) {
			float x = from[0] + (to[0] - from[0]) * step / 4;
			screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, x, to[1], 0));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, to[0], to[1], 0));
		StartTest.idle(800);
	}

	private void tap(float[] point) throws InterruptedException {
		swipe(point, point);
	}

	/** A tap on the lane at beat, then the pattern picker's step button. */
	private void placeClip(int index, double beat, int stepButton) throws InterruptedException {
		tap(at(index, beat));
		StartTest.click(StartTest.awaitDialog().findViewById(stepButton));
	}

	/** The clips of track, sorted as playback takes them: "[pattern start..end]". */
	private static String clips(Sequencer2 track) {
		EventTimeline timeline = track.timeline;
		EventTimeline.TimelineOps.normalize(timeline);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < timeline.size(); i++) {
			if (timeline.get(i).cmd == 1) {
				text.append(" [").append(timeline.get(i).ptrnIdx).append(' ').append(timeline.get(i).beatTime).append("..");
			} else if (timeline.get(i).cmd == 0) {
				text.append(timeline.get(i).beatTime).append(']');
			}
		}
		return text.toString().trim();
	}

	private Dialog longPress(int toolbarButton) throws InterruptedException {
		StartTest.longClick(toolbar(toolbarButton));
		return StartTest.awaitDialog();
	}

	/** Job 50: taps on two lanes place one-bar clips of the picked patterns where they land. */
	@Test
	public void tapsPlaceClipsWhereTheyLand() throws Exception {
		openArranger();
		int width = page(ViewIds.arrangerContent).getWidth();
		placeClip(0, 4.5, ViewIds.subButton3);
		assertTrue("the lanes reach past the new song end", page(ViewIds.arrangerContent).getWidth() > width);
		placeClip(1, 1.0, ViewIds.subButton5);
		assertEquals("[3 4.0..8.0]", clips(state.instrumentTracks[0]));
		assertEquals("[5 0.0..4.0]", clips(state.instrumentTracks[1]));
		int bar = (int) (4 * LinkedModeState.getScale() + 0.5);
		FrameLayout.LayoutParams shape = (FrameLayout.LayoutParams) clip(0, 0).getLayoutParams();
		assertEquals(bar, shape.leftMargin);
		assertEquals(bar, shape.width);
	}

	/** Job 50: a clip dragged along its lane moves by whole bars, keeps its length, stops at 0. */
	@Test
	public void aDraggedClipMovesAlongItsLane() throws Exception {
		openArranger();
		placeClip(0, 1.0, ViewIds.subButton3);
		swipe(at(0, 1.0), at(0, 4.2));
		assertEquals("[3 4.0..8.0]", clips(state.instrumentTracks[0]));
		swipe(at(0, 5.0), at(0, 0.2));
		assertEquals("[3 0.0..4.0]", clips(state.instrumentTracks[0]));
	}

	/** Job 50: a tap on a clip deselects or selects it, makes no clip, and copy follows it. */
	@Test
	public void aTapOnAClipTogglesItsSelection() throws Exception {
		openArranger();
		placeClip(0, 1.0, ViewIds.subButton3);
		assertEquals("a placed clip is selected", 1, LinkedModeState.getChannelCount());
		assertTrue(toolbar(ViewIds.lastButton).isEnabled());
		tap(at(0, 2.0));
		assertEquals(0, LinkedModeState.getChannelCount());
		assertFalse(toolbar(ViewIds.lastButton).isEnabled());
		tap(at(0, 2.0));
		assertEquals(1, LinkedModeState.getChannelCount());
		assertEquals(1, lane(0).getChildCount());
	}

	/** Job 50: the lane headers' mute and solo buttons switch their track. */
	@Test
	public void aLaneMutesAndSolos() throws Exception {
		openArranger();
		StartTest.click(header(2, ViewIds.muteButton));
		assertTrue(state.instrumentTracks[2].muted);
		StartTest.click(header(2, ViewIds.soloButton));
		assertTrue(state.instrumentTracks[2].bypassed);
		StartTest.click(header(2, ViewIds.muteButton));
		assertFalse(state.instrumentTracks[2].muted);
	}

	/** Job 50: the zoom buttons double and halve the scale, and the clips follow it. */
	@Test
	public void zoomChangesTheScale() throws Exception {
		openArranger();
		placeClip(0, 1.0, ViewIds.subButton3);
		double scale = LinkedModeState.getScale();
		StartTest.click(page(ViewIds.zoomInButton));
		assertEquals(2 * scale, LinkedModeState.getScale(), 1e-6);
		assertEquals((int) (8 * scale + 0.5), clip(0, 0).getLayoutParams().width);
		StartTest.click(page(ViewIds.zoomOutButton));
		StartTest.click(page(ViewIds.zoomOutButton));
		assertEquals(scale / 2, LinkedModeState.getScale(), 1e-6);
	}

	/** Job 50: after a zoom the reopened arranger's beat scale numbers each of its cells once. */
	@Test
	public void theScaleNumbersEachCellOnceWhenTheZoomedArrangerReopens() throws Exception {
		openArranger();
		StartTest.click(page(ViewIds.zoomOutButton));
		StartTest.click(page(ViewIds.zoomOutButton));
		StartTest.click(controlBar(ViewIds.modeButton));
		StartTest.click(controlBar(ViewIds.modeButton));
		StartTest.idle(500);
		ViewGroup scale = (ViewGroup) page(ViewIds.scaleView);
		StringBuilder labels = new StringBuilder();
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < scale.getChildCount(); i++) {
			labels.append(' ').append(((TextView) scale.getChildAt(i)).getText());
			numbers.append(' ').append(i + 1);
		}
		assertTrue("the scale shows cells:" + labels, scale.getChildCount() > 1);
		assertEquals(numbers.toString(), labels.toString());
	}

	/** The song page's Zoom in and quantize buttons show their whole words. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theZoomAndQuantizeButtonsShowTheirWholeWords() throws Exception {
		openArranger();
		StartTest.assertShowsWhole((TextView) page(ViewIds.zoomInButton), "Zoom in");
		StartTest.assertShowsWhole((TextView) page(ViewIds.infoText), "QNT\n4\n1");
	}

	/**
	 * In both looks the toolbar's disabled words read at 3:1 on their disabled art and the master
	 * row shows its whole name; once a clip is placed, Select takes the enabled art as Update does,
	 * and the selected clip's label reads at 4.5:1, as do the song settings' words.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSongPagesWordsReadAndSelectLooksEnabledOnceAClipIsPlaced() throws Exception {
		for (int inverted = 0; inverted < 2; inverted++) {
			if (inverted == 1)
				MenuJobsTest.invertedLook(main);
			openArranger();
			assertEquals(inverted == 1, SkinLoader.useFilterPreset);
			for (int button : new int[] { ViewIds.stateButton, ViewIds.enableButton, ViewIds.auxButton, ViewIds.lastButton }) {
				TextView word = (TextView) toolbar(button);
				assertFalse(word.getText().toString(), word.isEnabled());
				SettingsJobsTest.assertReads(word, 3);
			}
			StartTest.assertShowsWhole((TextView) StartTest.arrangerTrack(main, 0), "Master track");
			double disabled = SettingsJobsTest.wordContrast((TextView) toolbar(ViewIds.stateButton));
			placeClip(0, 1.0, ViewIds.subButton3);
			double update = SettingsJobsTest.wordContrast((TextView) toolbar(ViewIds.enableButton));
			assertTrue(update + " after " + disabled, update != disabled);
			assertEquals(update, SettingsJobsTest.wordContrast((TextView) toolbar(ViewIds.stateButton)), 0.001);
			SettingsJobsTest.assertReads(clip(0, 0), 4.5);
			StartTest.click(page(ViewIds.infoText));
			Dialog settings = MenuJobsTest.showing(ViewIds.linkedCheck);
			for (int id : new int[] { ViewIds.linkedCheck, ViewIds.ratioLabel, ViewIds.bpmLabel }) {
				SettingsJobsTest.assertReads(settings.findViewById(id), 4.5);
			}
			settings.dismiss();
		}
	}

	/** Job 50: the clips and the lane states are there again when the arranger reopens. */
	@Test
	public void clipsAreThereAfterReopening() throws Exception {
		openArranger();
		placeClip(1, 4.5, ViewIds.subButton5);
		StartTest.click(header(1, ViewIds.muteButton));
		StartTest.click(controlBar(ViewIds.modeButton));
		StartTest.click(controlBar(ViewIds.modeButton));
		assertEquals(ScreenManager.screenC, StartTest.shownPage(main));
		assertEquals(1, lane(1).getChildCount());
		assertEquals(4.0, clip(1, 0).xRange.beatTime, 0.0);
		assertEquals(8.0, clip(1, 0).yRange.beatTime, 0.0);
		assertTrue(((CompoundButton) header(1, ViewIds.muteButton)).isChecked());
	}

	/** Job 51: the loop range takes the selected clip's span, and the length dialog resizes it. */
	@Test
	public void theLoopRangeAndLengthApplyToTheSelectedClips() throws Exception {
		openArranger();
		placeClip(0, 4.5, ViewIds.subButton3);
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.linkedRangeButton));
		assertEquals(4.0, state.startOffset, 0.0);
		assertEquals(8.0, state.targetPosition, 0.0);
		StartTest.click(longPress(ViewIds.thirdButton).findViewById(ViewIds.doubleLengthButton));
		StartTest.click(longPress(ViewIds.thirdButton).findViewById(ViewIds.increaseLengthButton));
		assertEquals("[3 4.0..16.0]", clips(state.instrumentTracks[0]));
	}

	/** Places a clip at 0..4, loops over it, moves the playhead to the loop end and copies the clip there. */
	void copyAClipToTheLoopEnd() throws Exception {
		openArranger();
		placeClip(0, 1.0, ViewIds.subButton3);
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.linkedRangeButton));
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.seekTargetButton));
		StartTest.click(toolbar(ViewIds.lastButton));
		AlertDialog confirm = (AlertDialog) StartTest.awaitDialog();
		assertEquals("the confirm names the clip", "Copy: " + clip(0, 0).getText() + "?",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		StartTest.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Job 51: copy pastes the selected clips at the playhead, here the loop end, and moves on. */
	@Test
	public void copyPastesTheSelectionAtThePlayhead() throws Exception {
		copyAClipToTheLoopEnd();
		assertEquals("[3 0.0..4.0] [3 4.0..8.0]", clips(state.instrumentTracks[0]));
		assertEquals(2, lane(0).getChildCount());
		assertEquals(8.0, state.getPlayheadTime(), 0.0);
	}

	/** Job 51: overwrite-all fills the loop range with copies that take the place of the clips there. */
	@Test
	public void overwriteAllLeavesOneCopyPerPlace() throws Exception {
		copyAClipToTheLoopEnd();
		// the pasted clip 4..8 is selected; the loop range becomes the whole song, 0..8
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.fullRangeButton));
		StartTest.click(longPress(ViewIds.lastButton).findViewById(ViewIds.overwriteAllButton));
		StartTest.click(((AlertDialog) StartTest.awaitDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("[3 0.0..4.0] [3 4.0..8.0]", clips(state.instrumentTracks[0]));
		assertEquals(2, lane(0).getChildCount());
	}

	/** Job 51: quantize, edit and save as are enabled once the song holds clips, and open their dialogs. */
	@Test
	public void quantizeEditAndSaveAsOpenOnceTheSongHoldsClips() throws Exception {
		openArranger();
		int[] buttons = { ViewIds.stateButton, ViewIds.enableButton, ViewIds.auxButton };
		for (int button : buttons) {
			assertFalse(toolbar(button).isEnabled());
		}
		placeClip(0, 1.0, ViewIds.subButton3);
		placeClip(1, 5.0, ViewIds.subButton5);
		for (int button : buttons) {
			assertTrue(toolbar(button).isEnabled());
		}
		assertTrue(longPress(ViewIds.enableButton).findViewById(ViewIds.fullRefreshButton).isShown());
		StartTest.click(ShadowDialog.getLatestDialog().findViewById(ViewIds.fullRefreshButton));
		assertTrue(longPress(ViewIds.auxButton).findViewById(ViewIds.runButton).isShown());
		ShadowDialog.getLatestDialog().dismiss();
		// quantize's first option selects every clip of the song
		StartTest.click(longPress(ViewIds.stateButton).findViewById(ViewIds.applyAllButton));
		assertEquals(2, LinkedModeState.getChannelCount());
		// and the lanes take taps as before
		placeClip(2, 1.0, ViewIds.subButton5);
		assertEquals("[5 0.0..4.0]", clips(state.instrumentTracks[2]));
	}

	/** Job 52: after the settings change the bar, a lane tap makes a clip of the new bar. */
	@Test
	public void aLaneTapAfterABarChangeMakesAClipOfTheNewBar() throws Exception {
		openArranger();
		StartTest.click(page(ViewIds.infoText));
		Dialog settings = StartTest.awaitDialog();
		StartTest.click(settings.findViewById(ViewIds.ratioStep4));
		settings.dismiss();
		double bar = state.getRate();
		assertTrue(bar != 4.0);
		placeClip(0, 1.0, ViewIds.subButton3);
		assertEquals("[3 0.0.." + bar + "]", clips(state.instrumentTracks[0]));
		// the info box that opens the settings shows the grid: the bar, then its beat
		assertEquals("QNT\n" + Math.round(bar) + "\n1", ((TextView) page(ViewIds.infoText)).getText().toString());
	}

	/** A progress (here a project save's) ends with its work: the pages shown next show none. */
	@Test
	public void noProgressDialogStaysAfterAPageChange() throws Exception {
		main = MenuJobsTest.start();
		MenuJobsTest.clickInMenu(main, 1, ViewIds.storagePermissionButton);
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("Song");
		StartTest.open(main, ScreenManager.screenC);
		StartTest.click(controlBar(ViewIds.modeButton));
		StartTest.idle(1000);
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing() && shown instanceof ProgressDialog);
		}
	}

	/**
	 * A project loaded while the song page shows replaces its clips and its selection: the page
	 * shows the loaded song's (none), the toolbar is as at a fresh start and Copy copies nothing.
	 */
	@Test
	public void aLoadWithTheSongPageOpenShowsTheLoadedSong() throws Exception {
		main = MenuJobsTest.start();
		state = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		MenuJobsTest.clickInMenu(main, 1, ViewIds.storagePermissionButton);
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("EmptySong");
		StartTest.open(main, ScreenManager.screenC);
		placeClip(0, 1.0, ViewIds.subButton4);
		placeClip(2, 5.0, ViewIds.subButton8);
		StartTest.click(longPress(ViewIds.stateButton).findViewById(ViewIds.applyAllButton));
		// the unsaved changes' confirm, then the shared storage note
		MenuJobsTest.clickInMenu(main, 0, ViewIds.lockButton);
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		MenuJobsTest.load("EmptySong");
		// Copy, where it stays tappable, pastes what it holds
		if (toolbar(ViewIds.lastButton).isEnabled()) {
			StartTest.click(toolbar(ViewIds.lastButton));
			StartTest.click(((AlertDialog) StartTest.awaitDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		}
		assertEquals("", clips(state.instrumentTracks[0]) + clips(state.instrumentTracks[2]));
		assertEquals(0, lane(0).getChildCount() + lane(2).getChildCount());
		for (int button : new int[] { ViewIds.stateButton, ViewIds.enableButton, ViewIds.auxButton, ViewIds.lastButton }) {
			assertFalse(toolbar(button).isEnabled());
		}
	}

	/** Song mode: with the toolbar's toggle on, each track plays its clips and stops at their end. */
	@Test
	public void songModePlaysTheClips() throws Exception {
		openArranger();
		placeClip(1, 4.5, ViewIds.subButton5);
		StartTest.click(toolbar(ViewIds.toggleButton));
		assertTrue(state.automationEnabled);
		Sequencer2 track = state.instrumentTracks[1];
		assertEquals(0, track.getCurrentPattern());
		StartTest.click(controlBar(ViewIds.playButton));
		for (int i = 0; i < 200 && state.getPlayheadTime() < 9.0; i++) {
			Thread.sleep(5);
		}
		assertEquals("the clip's pattern played", 5, track.getCurrentPattern());
		assertFalse("the track stopped at the clip's end", track.running);
	}

	/** Song mode: a clip of a pattern with a hit on its first step sounds at its start and not again at its end. */
	@Test
	public void aClipSoundsOnlyBetweenItsStartAndItsEnd() throws Exception {
		openArrangerWithAHitInPatternOne();
		placeClip(0, 4.5, ViewIds.subButton0);
		StartTest.click(toolbar(ViewIds.toggleButton));
		List<Long> hits = Collections.synchronizedList(new ArrayList<Long>());
		SongPlaybackTest.watch(state, (beat, cursor) -> {
			if (cursor.queue.size > 0) {
				hits.add(Math.round(beat));
			}
		});
		StartTest.click(controlBar(ViewIds.playButton));
		for (int i = 0; i < 100 && state.getPlayheadTime() < 9.5; i++) {
			StartTest.idle(100);
		}
		StartTest.click(controlBar(ViewIds.stopButton));
		assertEquals("[4]", hits.toString());
	}

	/**
	 * Job 51: with the loop range on a clip at 4..8 that sounds on each beat, Go to loop start and
	 * Play from here are heard at 4, 5, 6, 7 and at 4 again; the markers show the range and the
	 * playhead, which moves while the song plays.
	 */
	@Test
	public void theSongLoopsWithinItsRangeAndTheMarkersShowIt() throws Exception {
		openArrangerWithHitsInPatternOne(ViewIds.stepButton1, ViewIds.stepButton5, ViewIds.stepButton9, ViewIds.stepButton13);
		placeClip(0, 4.5, ViewIds.subButton0);
		StartTest.click(toolbar(ViewIds.toggleButton));
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.linkedRangeButton));
		StartTest.click(longPress(ViewIds.firstButton).findViewById(ViewIds.seekStartButton));
		GprdArrangerMarkers markers = (GprdArrangerMarkers) page(ViewIds.arrangerMarkers);
		assertEquals(4.0, markers.getStartBeatTime(), 0.0);
		assertEquals(8.0, markers.getEndBeatTime(), 0.0);
		assertEquals(4.0, markers.getMiddleBeatTime(), 0.0);
		List<Long> hits = Collections.synchronizedList(new ArrayList<Long>());
		SongPlaybackTest.watch(state, (beat, cursor) -> {
			if (cursor.queue.size > 0) {
				hits.add(Math.round(beat));
			}
		});
		StartTest.click(longPress(ViewIds.auxButton).findViewById(ViewIds.runButton));
		double shown = markers.getMiddleBeatTime();
		for (int i = 0; i < 100 && (hits.size() < 5 || markers.getMiddleBeatTime() == shown); i++) {
			StartTest.idle(100);
		}
		assertTrue("the playhead marker moves: " + shown + ", " + markers.getMiddleBeatTime(), markers.getMiddleBeatTime() != shown);
		StartTest.click(controlBar(ViewIds.stopButton));
		assertEquals("[4, 5, 6, 7, 4]", hits.subList(0, 5).toString());
	}

	/**
	 * Job 51: the toolbar's link dialog switches whether the selected clips move together, and
	 * leaves the grid lines as they are.
	 */
	@Test
	public void theLinkDialogSwitchesClipLinking() throws Exception {
		openArranger();
		placeClip(0, 1.0, ViewIds.subButton3);
		placeClip(1, 1.0, ViewIds.subButton5);
		StartTest.click(longPress(ViewIds.stateButton).findViewById(ViewIds.applyAllButton));
		StartTest.click(longPress(ViewIds.secondButton).findViewById(ViewIds.enableLinkButton));
		swipe(at(0, 1.0), at(0, 4.2));
		assertEquals("[5 4.0..8.0]", clips(state.instrumentTracks[1]));
		StartTest.click(longPress(ViewIds.secondButton).findViewById(ViewIds.disableLinkButton));
		swipe(at(0, 5.0), at(0, 0.2));
		assertEquals("[3 0.0..4.0]", clips(state.instrumentTracks[0]));
		assertEquals("[5 4.0..8.0]", clips(state.instrumentTracks[1]));
		assertTrue("the grid lines stay", LinkedModeState.linked);
		StartTest.click(longPress(ViewIds.secondButton).findViewById(ViewIds.enableLinkButton));
		// The control bar's toggle beside the song name: realtime mode for the pattern rows.
		StartTest.click(controlBar(ViewIds.labelToggle));
		assertTrue(state.realtime);
	}

	/**
	 * Job 50: a long press on a lane opens the picker that places the picked pattern at the pressed
	 * bar on each track where that pattern is in use, as its title and hint say.
	 */
	@Test
	public void aLongPressPlacesThePickedPatternOnTheTracksThatUseIt() throws Exception {
		openArrangerWithAHitInPatternOne();
		float[] point = at(0, 4.5);
		View screen = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		StartTest.idle(1000);
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, point[0], point[1], 0));
		Dialog picker = StartTest.awaitDialog();
		assertEquals(main.getString(R.string.strInsertTitle), ((TextView) picker.findViewById(ViewIds.infoTitle)).getText().toString());
		StartTest.click(picker.findViewById(ViewIds.subButton0));
		assertEquals("[0 4.0..8.0]", clips(state.instrumentTracks[0]));
		assertEquals("", clips(state.instrumentTracks[1]));
		// a tap places a clip whose pattern the other picker asks for
		tap(at(1, 1.0));
		assertEquals(main.getString(R.string.strMoveTitle), ((TextView) StartTest.awaitDialog().findViewById(ViewIds.infoTitle)).getText().toString());
	}

	/** Job 52: the settings' Faster and Slower step the tempo to its neighbours. */
	@Test
	public void fasterAndSlowerStepTheTempo() throws Exception {
		openArranger();
		double bpm = state.getBpm();
		StartTest.click(page(ViewIds.infoText));
		Dialog settings = StartTest.awaitDialog();
		StartTest.click(settings.findViewById(ViewIds.bpmPlus));
		assertEquals(bpm + 1, state.getBpm(), 1e-6);
		StartTest.click(settings.findViewById(ViewIds.bpmMinus));
		StartTest.click(settings.findViewById(ViewIds.bpmMinus));
		assertEquals(bpm - 1, state.getBpm(), 1e-6);
		assertEquals((int) (bpm - 1) + " BPM", ((TextView) settings.findViewById(ViewIds.bpmLabel)).getText().toString());
	}

	/** Job 52: the info text opens the arranger settings, whose presets set the time signature. */
	@Test
	public void theSettingsDialogSetsTheTimeSignature() throws Exception {
		openArranger();
		StartTest.click(page(ViewIds.infoText));
		EmulatorCore.Fraction preset = EmulatorCore.getRatios()[3];
		StartTest.click(StartTest.awaitDialog().findViewById(ViewIds.ratioStep3));
		assertEquals(preset.numerator, state.getBeatCount());
		assertEquals(preset.denominator, state.getDivision());
	}
}
