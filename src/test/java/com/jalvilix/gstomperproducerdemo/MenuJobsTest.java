package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.audio.SynthSource;
import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.Frame;
import app.sequencer.PatternPlayer;
import app.sequencer.RecentBuffer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.sequencer.TrackSet;
import app.sequencer2.PatternEditor;
import app.tasks.BackgroundTasks;
import plugin.PluginFactory;

/** The main menu (the control bar's Menu button): its tabs save and load the app's files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class MenuJobsTest {

	/** The longest that a wait for the app's work lasts before the test goes on and its checks tell. */
	static final long LIMIT = TimeUnit.SECONDS.toNanos(60);

	/**
	 * Runs the main looper (what is due, the clock stays) until the app's background work is done:
	 * its file queues have run what they had, and neither they nor its pool run a task, three looks
	 * in a row, so that nothing that the looper ran handed them more.
	 */
	static void idle() throws InterruptedException {
		Set<String> executors = backgroundExecutors();
		long end = System.nanoTime() + LIMIT;
		for (int quiet = 0; quiet < 3 && System.nanoTime() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy(executors) ? 0 : quiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, running the main looper, for a task on each file queue (3 loads, 7 saves) and on the
	 * pool, and returns how their threads are named ("pool-5-thread-" for "pool-5-thread-1").
	 */
	static Set<String> backgroundExecutors() throws InterruptedException {
		Set<String> executors = ConcurrentHashMap.newKeySet();
		CountDownLatch named = new CountDownLatch(3);
		Runnable name = () -> {
			executors.add(executor(Thread.currentThread()));
			named.countDown();
		};
		BackgroundTasks.execute(3, name);
		BackgroundTasks.execute(7, name);
		BackgroundTasks.execute(name);
		long end = System.nanoTime() + LIMIT;
		while (!named.await(5, TimeUnit.MILLISECONDS) && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return executors;
	}

	static String executor(Thread thread) {
		return thread.getName().substring(0, thread.getName().lastIndexOf('-') + 1);
	}

	/** Whether a thread of the executors runs a task: one that waits for a task is in getTask. */
	static boolean busy(Set<String> executors) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (executors.contains(executor(thread.getKey()))
					&& !Arrays.toString(thread.getValue()).contains("ThreadPoolExecutor.getTask")) {
				return true;
			}
		}
		return false;
	}

	/** The device's storage documents, as the system picker hands them on: the name of a file. */
	public static class StorageDocuments extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { new File(uri.getLastPathSegment()).getName() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Closes what a test left open (the menu is one at a time across the screens) and lets the
	 * file queues finish, which later tests share.
	 */
	@After
	public void closeDialogs() throws Exception {
		finishBackgroundWork();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			shown.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the file queues run what they were handed, and what that hands on. */
	static void finishBackgroundWork() throws InterruptedException {
		idle();
	}

	/** Starts the app and closes the dialog that the start shows once per launch. */
	static GstomperMainLandscape start() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		idle();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			shown.dismiss();
		}
		idle();
		return main;
	}

	/** Opens the menu with its button on the control bar and taps the tab's title. */
	static Dialog openMenu(GstomperMainLandscape main, int tab) throws Exception {
		StartTest.click(StartTest.controlBar(main, ViewIds.menuButton));
		Dialog menu = showing(android.R.id.tabhost);
		tapTab(menu, tab);
		return menu;
	}

	/** Taps the title of the tab of the dialog's tab host. */
	public static void tapTab(Dialog dialog, int tab) throws InterruptedException {
		StartTest.click(((TabHost) dialog.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab));
	}

	/** The newest dialog that shows and holds the view. */
	static Dialog showing(int viewId) {
		Dialog found = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(viewId) != null) {
				found = shown;
			}
		}
		return found;
	}

	/** Clicks the button on the menu's tab. */
	static void clickInMenu(GstomperMainLandscape main, int tab, int button) throws Exception {
		Dialog menu = openMenu(main, tab);
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(menu.findViewById(button));
		menu.dismiss();
		idle();
	}

	/** How many dialogs had shown before the last click: the ones it opens come after. */
	static int shownBefore;

	/**
	 * Waits for the newest dialog that the last click opened (on the file queue, so it may come
	 * late), not counting a house ad, whose timer runs in real time.
	 */
	static AlertDialog opened() throws InterruptedException {
		for (long end = System.nanoTime() + LIMIT; System.nanoTime() < end;) {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= shownBefore; i--) {
				Dialog dialog = shown.get(i);
				if (dialog.isShowing() && dialog instanceof AlertDialog && dialog.findViewById(ViewIds.purchaseButton) == null) {
					return (AlertDialog) dialog;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return null;
	}

	/**
	 * Presses OK on the dialog that shows (the shared storage notes before a browser); a note that
	 * was turned off in an earlier test of the run doesn't show, and the browser is already up.
	 */
	static void ok() throws Exception {
		AlertDialog shown = opened();
		if (shown.findViewById(ViewIds.nameEdit) != null || shown.findViewById(ViewIds.fileList) != null) {
			return;
		}
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(shown.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
	}

	/** In the file browser that shows, types the name to save under and presses OK. */
	static void saveAs(String name) throws Exception {
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText(name);
		StartTest.click(browser.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
	}

	/** In the file browser that shows, picks the file with the given title and presses OK. */
	static void load(String title) throws Exception {
		AlertDialog browser = opened();
		ListView files = browser.findViewById(ViewIds.fileList);
		for (int i = 0; i < files.getCount(); i++) {
			if (title.equals(String.valueOf(files.getItemAtPosition(i)))) {
				files.performItemClick(null, i, i);
			}
		}
		StartTest.click(browser.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
	}

	/** The name that the save browser that shows offers. */
	static String offeredName() throws Exception {
		return ((EditText) opened().findViewById(ViewIds.nameEdit)).getText().toString();
	}

	/** A file browser without an extra job shows no blank button in its title row. */
	@Test
	public void theFileBrowserShowsNoBlankButton() throws Exception {
		clickInMenu(start(), 1, ViewIds.storagePermissionButton);
		ok();
		assertFalse(opened().findViewById(ViewIds.extraButton).isShown());
	}

	/**
	 * The Screen tab's Inverted look, then the next start: the main screen that it shows with the
	 * start-up dialog closed.
	 */
	static GstomperMainLandscape invertedLook(GstomperMainLandscape main) throws Exception {
		StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
		Dialog settings = showing(ViewIds.tr);
		SettingsJobsTest.tapTab(settings, main.getString(StringIds.Sf));
		((Spinner) settings.findViewById(ViewIds.tr)).setSelection(1);
		SettingsJobsTest.idle();
		settings.dismiss();
		SettingsJobsTest.idle();
		shadowOf(main).getNextStartedActivity();
		return start();
	}

	/** Asserts that the titles of the dialog's tabs read at 4.5:1 on their art, and gives them. */
	static TextView[] assertTabTitlesRead(Dialog dialog) {
		TabWidget tabs = ((TabHost) dialog.findViewById(android.R.id.tabhost)).getTabWidget();
		TextView[] titles = new TextView[tabs.getTabCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			SettingsJobsTest.assertReads(titles[i], 4.5);
		}
		return titles;
	}

	/**
	 * In both looks the titles of the menu's and the settings' tabs read on their art, the picked
	 * one apart from the others, and the menu's "Import, export tracks" shows whole.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMenuAndSettingsTabTitlesReadInBothLooks() throws Exception {
		GstomperMainLandscape main = start();
		for (int look = 0; look < 2; look++) {
			main = look == 0 ? main : invertedLook(main);
			Dialog menu = openMenu(main, 3);
			TextView[] titles = assertTabTitlesRead(menu);
			assertNotEquals(titles[0].getCurrentTextColor(), titles[3].getCurrentTextColor());
			StartTest.reach(titles[3]);
			assertEquals("Import, export tracks", titles[3].getText().toString());
			assertTrue(titles[3].getLayout().getHeight() + " in " + titles[3].getHeight(), titles[3].getLayout().getHeight() <= titles[3].getHeight()
					&& titles[3].getBottom() <= ((View) titles[3].getParent()).getHeight());
			menu.dismiss();
			StartTest.click(StartTest.controlBar(main, ViewIds.settingsButton));
			Dialog settings = showing(ViewIds.tr);
			assertTabTitlesRead(settings);
			settings.dismiss();
		}
	}

	/**
	 * In both looks the file browsers' rows read on their art: a project, and the sample browser's
	 * ".."; their titles ("Load Project:", "Load T01: Sample:") show whole, clear of the window's
	 * rounded corner.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFileBrowsersRowsReadInBothLooks() throws Exception {
		GstomperMainLandscape main = start();
		File projects = new File(SampleFileHelper.getFolderPath(19));
		projects.mkdirs();
		new File(projects, "Old Song" + SampleFileHelper.getFolderExtension(19, true)).createNewFile();
		for (int look = 0; look < 2; look++) {
			main = look == 0 ? main : invertedLook(main);
			clickInMenu(main, 0, ViewIds.lockButton);
			ok();
			assertRowsRead(opened(), "Old Song");
			closeDialogs();
			// the first track's dialog: its Load sample browser starts at the samples' folder
			StartTest.open(main, ScreenManager.screenV);
			StartTest.click(StartTest.bar(main, ViewIds.menuButton));
			tapTab(showing(android.R.id.tabhost), 1);
			shownBefore = ShadowDialog.getShownDialogs().size();
			StartTest.click(showing(android.R.id.tabhost).findViewById(R.id.swap_target_button));
			ok();
			assertRowsRead(opened(), "..");
			closeDialogs();
		}
	}

	/**
	 * Asserts that the browser's title shows whole on the window's background, that its first row
	 * shows the word and that each row's word reads on its art.
	 */
	static void assertRowsRead(Dialog browser, String first) throws Exception {
		idle();
		assertTitleClear(browser.findViewById(ViewIds.titleText), ":");
		ListView rows = browser.findViewById(ViewIds.fileList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView word = rows.getChildAt(i).findViewById(ViewIds.optionHeader);
			word = word.isShown() ? word : rows.getChildAt(i).findViewById(ViewIds.fileItemLabel);
			assertEquals(i == 0 ? first : word.getText().toString(), word.getText().toString());
			SettingsJobsTest.assertReads(word, 4.5);
		}
		assertTrue(rows.getChildCount() > 0);
	}

	/**
	 * Asserts that a dialog's title shows its words whole, each line within its padded width, and
	 * that each corner of its words' box lies on the window's drawn background (not on a rounded
	 * corner).
	 */
	static void assertTitleClear(TextView title, String words) {
		StartTest.assertShowsWhole(title, words);
		int left = title.getTotalPaddingLeft(), right = title.getWidth() - title.getTotalPaddingRight();
		for (int i = 0; i < title.getLineCount(); i++) {
			assertTrue(title.getText().toString(), title.getLayout().getLineMax(i) <= right - left);
		}
		int[] at = new int[2];
		title.getLocationInWindow(at);
		Bitmap drawn = SettingsJobsTest.drawn(title.getRootView());
		for (int x : new int[] { at[0] + left, at[0] + right - 1 })
			for (int y : new int[] { at[1] + title.getTotalPaddingTop(), at[1] + title.getHeight() - title.getTotalPaddingBottom() - 1 })
				assertEquals(title.getText() + " at " + x + "," + y, 0xFF, Color.alpha(drawn.getPixel(x, y)));
	}

	/**
	 * A file browser's title button says what it opens and opens it: the drum track's Factory
	 * samples browser the help page, the synth track's Factory presets and User presets (its
	 * Removals tab) browsers the manual.
	 */
	@Test
	public void aFileBrowsersTitleButtonSaysWhatItOpens() throws Exception {
		GstomperMainLandscape main = start();
		int[][] browsers = { { ScreenManager.screenV, 1, R.id.swap_button, StringIds.helpUrlFormat },
				{ ScreenManager.screenY, 1, R.id.audio_swap_button, StringIds.manualUrlFormat },
				{ ScreenManager.screenY, 4, R.id.audio_track_tool_button, StringIds.manualUrlFormat } };
		String[] words = { "Help", "Manual", "Manual" };
		for (int i = 0; i < browsers.length; i++) {
			StartTest.open(main, browsers[i][0]);
			StartTest.click(StartTest.bar(main, ViewIds.menuButton));
			tapTab(showing(android.R.id.tabhost), browsers[i][1]);
			shownBefore = ShadowDialog.getShownDialogs().size();
			StartTest.click(showing(android.R.id.tabhost).findViewById(browsers[i][2]));
			ok();
			TextView button = opened().findViewById(ViewIds.extraButton);
			assertEquals(words[i], button.getText().toString());
			StartTest.click(button);
			assertEquals(main.getString(browsers[i][3], main.getString(StringIds.appName)), shadowOf(main).getNextStartedActivity().getDataString());
			closeDialogs();
			StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		}
	}

	@Test
	public void aProjectSavedFromTheMenuLoadsBack() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		RecentBuffer step = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4];
		step.active = true;
		clickInMenu(main, 1, ViewIds.storagePermissionButton);
		ok();
		saveAs("Song");
		// saved with its samples embedded
		File file = new File(SampleFileHelper.getFolderPath(19), "Song" + SampleFileHelper.getFolderExtension(19, true));
		assertTrue(file.getPath(), file.length() > 0);
		// the project tab's save-as offers the name of the project in the editor: the one saved,
		// then the one loaded
		clickInMenu(main, 4, ViewIds.btn_load);
		assertEquals("Song", offeredName());
		saveAs("Copy");

		step.active = false;
		clickInMenu(main, 0, ViewIds.lockButton);
		ok();
		load("Song");
		assertTrue(((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active);
		clickInMenu(main, 4, ViewIds.btn_load);
		assertEquals("Song", offeredName());
	}

	@Test
	public void reloadSamplesPlaysEachTracksSampleAsItsFileNowHoldsIt() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// the lengths of the kit's sounds
		Map<String, Integer> lengths = new HashMap<>();
		for (Sequencer2 track : song.instrumentTracks) {
			TrackEngine engine = ((SynthTrack) track.currentPattern).synth;
			lengths.put(engine.track.name, engine.trackState.length);
		}
		// the first kit track and a zone of the first synth track play files of the storage, which then change
		File kits = new File("src/main/assets/factorysamples/TR-909"), kick = new File(SampleFileHelper.getFolderPath(5), "Kick.wav");
		File pad = new File(kick.getParentFile(), "Pad.wav");
		kick.getParentFile().mkdirs();
		Files.copy(new File(kits, "BD.wav").toPath(), kick.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(kits, "CH.wav").toPath(), pad.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TrackEngine first = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth;
		first.loadTrack(PluginFactory.fromPath(kick.getPath()), null);
		Frame zone = ((ChannelView2) song.audioTracks[0].currentPattern).panel.createEntry(0);
		zone.setValue(PluginFactory.fromPath(pad.getPath()));
		Files.copy(new File(kits, "SD.wav").toPath(), kick.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(kits, "OH.wav").toPath(), pad.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// the project tab's Reload samples, and OK: they play the files as they are now
		clickInMenu(main, 4, ViewIds.btn_project_menu);
		ok();
		assertEquals(lengths.get("SD").intValue(), ((SynthSource) first.state).state2.sample.length);
		assertEquals(lengths.get("OH").intValue(), zone.frame.source.length);
		assertEquals(kick.getPath(), first.track.path);
	}

	@Test
	public void theLoadsTabLoadsASynthPresetIntoTheSelectedSynthTrack() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// two presets of the user's, copies of the factory one
		File presets = new File(SampleFileHelper.getFolderPath(3));
		presets.mkdirs();
		for (String name : new String[] { "Bass", "Lead" }) {
			try (InputStream factory = main.getAssets().open("synthpresets/PCM Based Presets/GM Drum Kit - Mixed PH.gsy")) {
				Files.copy(factory, new File(presets, name + ".gsy").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// no synth track is selected: the first one takes the preset
		clickInMenu(main, 0, ViewIds.trackButton);
		ok();
		load("Bass");
		finishBackgroundWork();
		assertEquals("Bass", ((ChannelView2) song.audioTracks[0].currentPattern).panel.title);

		// the second synth track's page selects that track
		StartTest.click(StartTest.controlBar(main, ViewIds.modeButton));
		StartTest.click(StartTest.arrangerTrack(main, EmulatorCore.pageSize + 2));
		StartTest.click(StartTest.page(main, ViewIds.mixerChannel2).findViewById(ViewIds.extraButtonA));
		clickInMenu(main, 0, ViewIds.trackButton);
		ok();
		load("Lead");
		finishBackgroundWork();
		assertEquals("Lead", ((ChannelView2) song.audioTracks[1].currentPattern).panel.title);
		assertEquals("Bass", ((ChannelView2) song.audioTracks[0].currentPattern).panel.title);
	}

	@Test
	public void aProjectPickedInTheSystemPickerLoads() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		RecentBuffer step = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4];
		step.active = true;
		clickInMenu(main, 1, ViewIds.storagePermissionButton);
		ok();
		saveAs("Picked");
		step.active = false;

		// a long press on Load opens the system picker instead of the app's browser
		Dialog menu = openMenu(main, 0);
		StartTest.longClick(menu.findViewById(ViewIds.lockButton));
		menu.dismiss();
		pick(main, new File(SampleFileHelper.getFolderPath(19), "Picked" + SampleFileHelper.getFolderExtension(19, true)));
		assertTrue(((SynthTrack) song.instrumentTracks[0].currentPattern).synth.cells[0][4].active);
	}

	/**
	 * In the system picker that the last click opened, picks the file: the picker hands it back as
	 * a document of the device's storage provider.
	 */
	static void pick(GstomperMainLandscape main, File file) throws Exception {
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		Robolectric.setupContentProvider(StorageDocuments.class, "storage.documents");
		Uri picked = Uri.parse("content://storage.documents/document/" + Uri.encode(file.getPath()));
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	/**
	 * Writes the pattern as the app writes one (SampleFileHelper.saveSoundSet), then imports it over
	 * the song with the menu's pattern import: its note, then the file in the system picker.
	 */
	static void importPattern(GstomperMainLandscape main, TrackSet pattern) throws Exception {
		File file = new File(SampleFileHelper.getFolderPath(0), "Beat" + SampleFileHelper.getFolderExtension(0));
		file.getParentFile().mkdirs();
		SampleFileHelper.saveSoundSet(pattern, file.getPath(), false, null);
		clickInMenu(main, 3, ViewIds.rangeButton0a);
		ok();
		pick(main, file);
	}

	/** Whether the song's playhead moves on while Play plays it a moment; Stop stops it. */
	static boolean plays(GstomperMainLandscape main) throws Exception {
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		StartTest.click(StartTest.controlBar(main, ViewIds.playButton));
		StartTest.idle(500);
		boolean moved = song.getPlayheadTime() > 0.0;
		StartTest.click(StartTest.controlBar(main, ViewIds.stopButton));
		idle();
		return moved;
	}

	@Test
	public void aPatternImportedFromTheMenuPlays() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// an old format pattern: a bass drum on the fifth step of its first drum track
		TrackSet pattern = PatternPlayer.createDefaultSettings();
		pattern.audioTracks[0].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/BD.wav"));
		pattern.audioTracks[0].cells[0][4].active = true;
		importPattern(main, pattern);
		SynthTrack kit = (SynthTrack) song.instrumentTracks[0].currentPattern;
		assertTrue(kit.synth.cells[0][4].active);
		assertEquals("factorysamples:TR-909/BD.wav", kit.synth.track.path);
		assertTrue(plays(main));
	}

	@Test
	public void aPatternThatFailsToImportLeavesTheSongAsItWas() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		steps(0, 0)[4].active = true;
		int length = song.masterTrack.currentPattern.numerator;
		double bpm = song.getBpm();
		// a pattern of no steps, which the song cannot play
		TrackSet pattern = PatternPlayer.createDefaultSettings();
		pattern.endTick = 0;
		importPattern(main, pattern);
		String error = shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
		assertTrue(error, error.startsWith("Unable to load Pattern"));
		assertTrue(steps(0, 0)[4].active);
		assertEquals(length, song.masterTrack.currentPattern.numerator);
		assertEquals(bpm, song.getBpm(), 0.0);
		assertTrue(plays(main));
	}

	@Test
	public void aSceneIsSavedFromTheMenu() throws Exception {
		GstomperMainLandscape main = start();
		clickInMenu(main, 1, ViewIds.sampleAccessButton);
		ok();
		saveAs("Scene");
		assertTrue(new File(SampleFileHelper.getFolderPath(20), "Scene" + SampleFileHelper.getFolderExtension(20, true)).length() > 0);
	}

	@Test
	public void aSoundSetSavedFromTheMenuLoadsBack() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		String kick = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path;
		// the kit's parts to save, the shared storage note, the name
		clickInMenu(main, 1, ViewIds.settingsButton);
		ok();
		ok();
		saveAs("Kit");

		// the first track's sound is changed afterwards
		((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path = "factorysamples:TR-909/SD.wav";
		clickInMenu(main, 0, ViewIds.sequenceButton);
		ok();
		load("Kit");
		// the parts of the set to apply
		ok();
		assertEquals(kick, ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.track.path);
	}

	/** The steps of a pattern of the instrument track. */
	static RecentBuffer[] steps(int track, int pattern) {
		return ((SynthTrack) ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).instrumentTracks[track].getPattern(pattern)).synth.cells[0];
	}

	@Test
	public void theResetTabClearsTheStepsOfTheSelectedTracksPattern() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// the first track's page selects it
		StartTest.open(main, ScreenManager.screenV);
		int pattern = song.instrumentTracks[0].getCurrentPattern();
		steps(0, pattern)[0].active = true;
		steps(0, pattern)[4].active = true;
		steps(1, pattern)[4].active = true;
		clickInMenu(main, 2, ViewIds.btn_reset_pattern);
		ok();
		assertFalse(steps(0, pattern)[0].active);
		assertFalse(steps(0, pattern)[4].active);
		// the other track keeps its pattern
		assertTrue(steps(1, pattern)[4].active);
		assertTrue(song.isModified());
	}

	/** Taps the button on the tab of the tabbed dialog that shows (a pattern's or scene's menu); gives the dialog. */
	static Dialog tapInTabs(int tab, int button) throws Exception {
		Dialog menu = showing(android.R.id.tabhost);
		tapTab(menu, tab);
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(menu.findViewById(button));
		return menu;
	}

	/**
	 * Clicks the button on the tab of the menu that shows, then OK in the options that it opens and
	 * in the note that follows.
	 */
	static void copyWithOptions(int tab, int button) throws Exception {
		Dialog menu = tapInTabs(tab, button);
		idle();
		AlertDialog options = opened();
		// the note that the copy waits for its destination comes a moment later
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(options.getButton(DialogInterface.BUTTON_POSITIVE));
		StartTest.click(opened().getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		// Back closes the menu if it still shows
		menu.onBackPressed();
		idle();
	}

	/** The scenes: a long press on the control bar's Menu opens them. */
	static Dialog scenes(GstomperMainLandscape main) throws Exception {
		StartTest.longClick(StartTest.controlBar(main, ViewIds.menuButton));
		idle();
		return showing(ViewIds.partButton1);
	}

	@Test
	public void aSceneCopiedInItsMenuGoesToThePatternTappedNext() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		steps(0, 0)[4].active = true;
		steps(1, 0)[8].active = true;
		// a long press on a pattern opens its menu
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton1));
		idle();
		copyWithOptions(3, ViewIds.Ca);
		StartTest.click(scenes(main).findViewById(ViewIds.partButton3));
		idle();
		assertTrue(steps(0, 2)[4].active);
		assertTrue(steps(1, 2)[8].active);
		assertTrue(steps(0, 0)[4].active);
		assertTrue(song.isModified());
		// the paste ends the copy: the next tap selects its pattern and pastes nothing
		StartTest.click(scenes(main).findViewById(ViewIds.partButton2));
		idle();
		assertEquals(1, song.instrumentTracks[0].getCurrentPattern());
		assertFalse(steps(0, 1)[4].active);
	}

	@Test
	public void aSceneCopiedToAllGoesIntoEveryOtherScene() throws Exception {
		GstomperMainLandscape main = start();
		steps(0, 1)[4].active = true;
		// scene A-02's Copy scene to all asks first
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton2));
		idle();
		tapInTabs(4, ViewIds.Da);
		AlertDialog confirm = opened();
		assertEquals("A-02: Copy to every other scene?", String.valueOf(shadowOf(confirm).getTitle()));
		StartTest.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		assertTrue(steps(0, 0)[4].active);
		assertTrue(steps(0, 15)[4].active);
	}

	@Test
	public void aSceneMovedInItsMenuTradesPlacesWithThePatternTappedNext() throws Exception {
		GstomperMainLandscape main = start();
		steps(0, 0)[4].active = true;
		steps(1, 2)[8].active = true;
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton1));
		idle();
		copyWithOptions(3, ViewIds.Tb);
		StartTest.click(scenes(main).findViewById(ViewIds.partButton3));
		idle();
		assertTrue(steps(0, 2)[4].active);
		assertFalse(steps(1, 2)[8].active);
		assertFalse(steps(0, 0)[4].active);
		assertTrue(steps(1, 0)[8].active);
	}

	/** The track's patterns: a long press on the track page's mixer button opens them. */
	static Dialog trackPatterns(GstomperMainLandscape main) throws Exception {
		StartTest.longClick(StartTest.bar(main, ViewIds.mixerButton));
		idle();
		return showing(ViewIds.padButton0);
	}

	@Test
	public void aTracksPatternCopiedInItsMenuGoesToThePatternTappedNext() throws Exception {
		GstomperMainLandscape main = start();
		StartTest.open(main, ScreenManager.screenV);
		steps(0, 0)[4].active = true;
		steps(0, 0)[8].active = true;
		// a long press on a pattern opens its menu
		StartTest.longClick(trackPatterns(main).findViewById(ViewIds.padButton0));
		idle();
		copyWithOptions(1, ViewIds.copyButton);
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(showing(ViewIds.padButton2).findViewById(ViewIds.padButton2));
		idle();
		// the paste asks first
		StartTest.click(opened().getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		assertTrue(steps(0, 2)[4].active);
		assertTrue(steps(0, 2)[8].active);
		assertFalse(steps(1, 2)[4].active);
	}

	/** The first track's page, and the menu of its first pattern: a long press on its pad. */
	static Dialog patternMenu(GstomperMainLandscape main) throws Exception {
		StartTest.open(main, ScreenManager.screenV);
		StartTest.longClick(trackPatterns(main).findViewById(ViewIds.padButton0));
		idle();
		return showing(android.R.id.tabhost);
	}

	@Test
	public void thePatternMenusTabsAndButtonsSayWhatTheyDo() throws Exception {
		GstomperMainLandscape main = start();
		steps(0, 0)[4].active = true;
		steps(0, 1)[4].active = true;
		// the menu of the pattern on the second pad, A-02
		StartTest.open(main, ScreenManager.screenV);
		StartTest.longClick(trackPatterns(main).findViewById(ViewIds.padButton1));
		idle();
		Dialog menu = showing(android.R.id.tabhost);
		int[][] buttons = { { ViewIds.eventsTabContent, ViewIds.padOnceButton, ViewIds.padTwiceButton, ViewIds.padThriceButton },
				{ ViewIds.copyTabContent, ViewIds.copyButton, ViewIds.copyToTrackButton },
				{ ViewIds.moveTabContent, ViewIds.copyButton, ViewIds.copyPatternButton } };
		for (int tab = 0; tab < 3; tab++) {
			tapTab(menu, tab);
			String title = ((TextView) ((TabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
			assertFalse(title, title.startsWith("Tab"));
			for (int i = 1; i < buttons[tab].length; i++) {
				ExportJobsTest.assertWorded(menu.findViewById(buttons[tab][0]).findViewById(buttons[tab][i]));
			}
		}
		// the pad buttons say when the switch comes
		String[] modes = new String[3];
		for (int i = 0; i < 3; i++) {
			modes[i] = ((TextView) menu.findViewById(buttons[0][i + 1])).getText().toString();
		}
		assertTrue(modes[0], modes[0].endsWith("pattern ends"));
		assertTrue(modes[1], modes[1].contains("next bar") && modes[1].endsWith("start"));
		assertTrue(modes[2], modes[2].contains("next bar") && modes[2].endsWith("same bar"));
		// the last: Clear the pattern asks first, naming the pattern and its track; OK clears it alone
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(menu.findViewById(ViewIds.moveTabContent).findViewById(ViewIds.copyPatternButton));
		AlertDialog clear = opened();
		assertTrue(String.valueOf(shadowOf(clear).getTitle()).startsWith("T01 / A-02: Clear"));
		assertTrue(ExportJobsTest.text(clear.getWindow().getDecorView()).contains("This clears every step of this drum track pattern."));
		StartTest.click(clear.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		assertFalse(steps(0, 1)[4].active);
		assertTrue(steps(0, 0)[4].active);
	}

	@Test
	public void theCopyOptionsTitleNamesThePatternInWords() throws Exception {
		patternMenu(start());
		tapInTabs(1, ViewIds.copyButton);
		String title = shadowOf(opened()).getTitle().toString();
		assertTrue(title, title.contains("Pattern"));
		assertFalse(title, title.contains("%"));
	}

	@Test
	public void aTracksPatternCopiedToTheTrackGoesToEachOfItsPatterns() throws Exception {
		GstomperMainLandscape main = start();
		StartTest.open(main, ScreenManager.screenV);
		steps(0, 0)[4].active = true;
		StartTest.longClick(trackPatterns(main).findViewById(ViewIds.padButton0));
		idle();
		copyWithOptions(1, ViewIds.copyToTrackButton);
		assertTrue(steps(0, 1)[4].active);
		assertTrue(steps(0, 15)[4].active);
		assertFalse(steps(1, 1)[4].active);
	}

	/** The title of the dialog that the last click opened, in plain spaces; the dialogs are closed. */
	static String openedTitle() throws Exception {
		String title = String.valueOf(shadowOf(opened()).getTitle()).replace('\u00a0', ' ');
		new MenuJobsTest().closeDialogs();
		return title;
	}

	@Test
	public void theDialogsOfTheLoadsSavesAndCopiesNameWhatTheyDo() throws Exception {
		GstomperMainLandscape main = start();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// the note before a load browser, the parts of a sound set to save, the note of a pattern import
		clickInMenu(main, 0, ViewIds.lockButton);
		assertTrue(openedTitle().startsWith("Load Project"));
		clickInMenu(main, 1, ViewIds.settingsButton);
		assertTrue(openedTitle().startsWith("Save Sound Set"));
		clickInMenu(main, 3, ViewIds.rangeButton0a);
		String title = openedTitle();
		assertTrue(title, title.startsWith("Load Pattern") && title.endsWith("patterns."));
		// the import into a scene says so
		clickInMenu(main, 3, ViewIds.rangeButton0b);
		assertTrue(openedTitle().endsWith("into a scene; the song stays."));
		// a scene's copy and move options
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton1));
		idle();
		tapInTabs(3, ViewIds.Ca);
		assertEquals("Copy A-01: Scene", openedTitle());
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton1));
		idle();
		tapInTabs(3, ViewIds.Tb);
		assertEquals("A-01: Trade places with one of the other Scenes", openedTitle());
		// the scene menu's changes say when they come; its imports' tab says Import
		StartTest.longClick(scenes(main).findViewById(ViewIds.partButton1));
		idle();
		Dialog sceneMenu = showing(ViewIds.c1);
		assertEquals("Change when the patterns end", ((TextView) sceneMenu.findViewById(ViewIds.c1)).getText().toString());
		assertEquals("Change at once, from the start", ((TextView) sceneMenu.findViewById(ViewIds.d1)).getText().toString());
		TabHost sceneTabs = sceneMenu.findViewById(android.R.id.tabhost);
		assertEquals("Import", ((TextView) sceneTabs.getTabWidget().getChildTabViewAt(5).findViewById(android.R.id.title)).getText().toString());
		sceneMenu.dismiss();
		// Reload samples of a song with changes says that it reloads the files and keeps the changes
		song.markModified();
		clickInMenu(main, 4, ViewIds.btn_project_menu);
		AlertDialog reload = opened();
		assertEquals("Reload samples?\nUnsaved changes stay.", String.valueOf(shadowOf(reload).getTitle()));
		assertTrue(ExportJobsTest.text(reload.getWindow().getDecorView()).contains("Each track loads its sample files again"));
		reload.dismiss();
		// a song with changes asks whether to drop them before a load: OK goes on without saving
		clickInMenu(main, 0, ViewIds.lockButton);
		ok();
		AlertDialog unsaved = opened();
		String question = ((TextView) unsaved.findViewById(ViewIds.titleText)).getText().toString();
		assertTrue(question, question.endsWith("Discard the changes?"));
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(unsaved.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(opened().findViewById(ViewIds.fileList) != null);
		assertTrue(song.hasUnsavedChanges());
	}

	@Test
	public void mailsGoToTheAddressGivenAtTheStart() throws Exception {
		GstomperMainLandscape main = start();
		clickInMenu(main, 6, ViewIds.contactMailButton);
		// the privacy policy is agreed to first: OK without the box ticked says so
		AlertDialog policy = opened();
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(policy.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Error", String.valueOf(shadowOf(opened()).getTitle()));
		opened().dismiss();
		StartTest.click(policy.findViewById(ViewIds.checkBox));
		StartTest.click(policy.getButton(DialogInterface.BUTTON_POSITIVE));
		String address = "mailto:" + main.getString(R.string.email) + "?subject=";
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertTrue(mail.getDataString(), mail.getDataString().startsWith(address));

		// the report of a project that fails to load goes to the same address
		File broken = new File(SampleFileHelper.getFolderPath(19), "Broken" + SampleFileHelper.getFolderExtension(19));
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		clickInMenu(main, 0, ViewIds.lockButton);
		ok();
		load("Broken");
		StartTest.click(opened().getButton(DialogInterface.BUTTON_NEGATIVE));
		mail = shadowOf(main).getNextStartedActivity();
		assertTrue(mail.getDataString(), mail.getDataString().startsWith(address));
	}

	@Test
	public void theHelpTabOpensTheManual() throws Exception {
		GstomperMainLandscape main = start();
		clickInMenu(main, 6, ViewIds.manualButton);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(StringIds.manualUrl), view.getDataString());
	}
}
