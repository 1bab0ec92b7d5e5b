package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.jalvilix.android.common.view.ProgressDialog;
import com.jalvilix.gstompercommon.ExportDialogActivity;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.SecondaryPlaybackSession;
import app.fileio.SampleFileHelper;
import app.midi.MidiFactory;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;
import app.sound.EventTrack;
import app.sound.MidiEvent;
import app.sound.MidiSequence;
import app.sound.ShortMessage;
import app.tasks.BackgroundTasks;
import plugin.PluginFactory;

/**
 * Export and import as the user runs them: the live song export from the control bar, the audio and
 * MIDI export of patterns from the menu's export tab, and a MIDI file's import, auto-assigned or by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class ExportJobsTest {

	static void waitForQueues() throws InterruptedException {
		waitForQueues(() -> { });
	}

	/** Waits as waitForQueues does, and runs watch after each tenth of a second. */
	static void waitForQueues(Runnable watch) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(2);
		BackgroundTasks.execute(3, done::countDown);
		BackgroundTasks.execute(7, done::countDown);
		// the clock moves on meanwhile: the timers that end an export's progress polling come due
		// and two seconds after the queues are done
		for (int i = 0, after = 0; i < 1220 && after < 20; i++) {
			after += done.await(10, TimeUnit.MILLISECONDS) ? 1 : 0;
			StartTest.idle(100);
			watch.run();
		}
	}

	/**
	 * Taps the dialog's OK, which starts an export, waits for it and returns the figures that its
	 * progress dialogs read in turn, each once, those of a further progress dialog marked.
	 */
	static List<String> progressOfExport(AlertDialog dialog) throws InterruptedException {
		List<String> read = new ArrayList<>();
		int from = ShadowDialog.getShownDialogs().size();
		StartTest.reach(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForQueues(() -> {
			// the clock runs at half the real pace: the export's poller, which looks in real time,
			// looks a few times before the timer that ends the export closes the dialog, even on a
			// busy machine
			LockSupport.parkNanos(190_000_000L);
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = from, seen = 0; i < shown.size(); i++) {
				if (shown.get(i) instanceof ProgressDialog) {
					TextView percent = shown.get(i).findViewById(ViewIds.progressPercent);
					String figure = (seen++ > 0 ? "another dialog " : "") + (shown.get(i).isShowing() ? percent.getText() : "closed");
					if (!read.contains(figure)) {
						read.add(figure);
					}
				}
			}
		});
		return read;
	}

	/** How many dialogs had shown before the last click: the ones it opens come after. */
	static int shownBefore;

	/** The newest alert dialog that the last click opened. */
	static AlertDialog opened() throws InterruptedException {
		for (int wait = 0; wait < 300; wait++) {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= shownBefore; i--) {
				if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
					return (AlertDialog) shown.get(i);
				}
			}
			StartTest.idle(100);
		}
		throw new AssertionError("no dialog opened");
	}

	static void press(AlertDialog dialog, int button) throws InterruptedException {
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(dialog.getButton(button));
		StartTest.idle(1000);
	}

	/** The audio format dialog that opens: 22050 Hz, mono, the bit depth at position bits; OK. */
	static void monoAt22050(int bits) throws InterruptedException {
		AlertDialog format = opened();
		((Spinner) format.findViewById(ViewIds.sampleRateSpinner)).setSelection(6);
		((Spinner) format.findViewById(ViewIds.bitDepthSpinner)).setSelection(bits);
		CheckBox stereo = format.findViewById(ViewIds.stereoCheck);
		if (stereo.isChecked()) {
			StartTest.click(stereo);
		}
		press(format, DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the menu with the control bar's Menu button and clicks the button on its tab. */
	static void clickInMenu(GstomperMainLandscape main, int tab, int button, boolean longClick) throws Exception {
		Dialog menu = MenuJobsTest.openMenu(main, tab);
		shownBefore = ShadowDialog.getShownDialogs().size();
		if (longClick) {
			StartTest.longClick(menu.findViewById(button));
		} else {
			StartTest.click(menu.findViewById(button));
		}
		menu.dismiss();
		StartTest.idle(1000);
	}

	/** All the text a view shows. */
	static String text(View view) {
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/** The (tick, key) of each note on channel 10 in a MIDI file. */
	static List<String> drumNotes(File file) {
		List<String> notes = new ArrayList<>();
		for (EventTrack track : MidiFactory.loadSequence(file.getPath()).getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				if (MidiFactory.isNoteOn(event) && ((ShortMessage) event.getMessage()).getChannel() == 9) {
					notes.add(event.tick() + ":" + ((ShortMessage) event.getMessage()).getData1());
				}
			}
		}
		return notes;
	}

	/** No "Working..." dialog shows over the page. */
	static void assertNoProgress() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing() && shown instanceof ProgressDialog);
		}
	}

	static SynthTrack kitTrack(int index) {
		return (SynthTrack) ((PatternEditor) SecondaryPlaybackSession.secondaryWindow).instrumentTracks[index].currentPattern;
	}

	/** From the start, the first kit track's first step plays, the output paced. */
	private static GstomperMainLandscape playPaced() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		StartTest.DeviceAudioTrack.paced = true;
		kitTrack(0).synth.cells[0][0].active = true;
		StartTest.click(StartTest.controlBar(main, ViewIds.playButton));
		return main;
	}

	/** A long press on Alt, then Song Recording, in the smallest format, under name: the live export runs. */
	private static void startLiveExport(GstomperMainLandscape main, String name) throws Exception {
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.longClick(StartTest.controlBar(main, ViewIds.recButton));
		StartTest.click(opened().findViewById(ViewIds.songButton));
		monoAt22050(3);
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText(name);
		press(browser, DialogInterface.BUTTON_POSITIVE);
		press(opened(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aLiveExportOfAPlayingPatternWritesAWavAndStopsAtItsLimit() throws Exception {
		GstomperMainLandscape main = playPaced();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;

		// the smallest format (22050 Hz, 8 bit, mono) reaches the limit soonest
		startLiveExport(main, "Live");

		// the engine renders faster than real time here; the watcher ends the export at its limit
		for (int i = 0; i < 1800 && song.getCapturePlan() != null; i++) {
			StartTest.idle(100);
			Thread.sleep(50);
		}
		assertNull("the live export did not stop", song.getCapturePlan());
		waitForQueues();
		// the limit is 15 minutes: the export ends in the 16th
		long seconds = new File(SampleFileHelper.getFolderPath(8), "Live.wav").length() / 22050;
		assertTrue(seconds + " seconds", seconds >= 15 * 60 && seconds < 16 * 60);
		String limit = main.getString(StringIds.instantExportEndReason3, 15);
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(limit));
	}

	/** A live export whose file can't be opened, under a name in a "folder" that is a file, reports its error and brings up no recording overlay. */
	@Test
	public void aLiveExportThatCannotStartShowsNoOverlay() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		File notes = new File(SampleFileHelper.getFolderPath(8), "Notes");
		notes.getParentFile().mkdirs();
		Files.write(notes.toPath(), new byte[1]);
		Object overlay = ReflectionHelpers.getStaticField(ExportDialogActivity.class, "overlayView");
		startLiveExport(main, "Notes/Live");
		waitForQueues();
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unable to instant export"));
		assertSame("an overlay shows though no export runs", overlay, ReflectionHelpers.getStaticField(ExportDialogActivity.class, "overlayView"));
	}

	/** Ten live exports in a row, each ended with the Stop button's Edit Recording, write their files and end without an error. */
	@Test
	public void liveExportsEndedByHandEndOnceEach() throws Exception {
		GstomperMainLandscape main = playPaced();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		for (int i = 0; i < 10; i++) {
			startLiveExport(main, "Take" + i);
			for (int wait = 0; wait < 100 && song.getInstantRecording() == null; wait++) {
				StartTest.idle(100);
			}
			// the saving queue is busy a moment, as while a file is saved: the export's watcher
			// looks again before the export's end is written
			BackgroundTasks.execute(7, () -> LockSupport.parkNanos(1_100_000_000L));
			MenuJobsTest.shownBefore = ShadowDialog.getShownDialogs().size();
			StartTest.longClick(StartTest.controlBar(main, ViewIds.stopButton));
			StartTest.click(MenuJobsTest.opened().findViewById(ViewIds.editButton));
			waitForQueues();
			assertTrue(new File(SampleFileHelper.getFolderPath(8), "Take" + i + ".wav").length() > 44);
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				String seen = text(shown.getWindow().getDecorView());
				assertFalse(seen, seen.contains("ERROR"));
			}
		}
	}

	@Test
	public void twoPatternsExportAsMidiFilesWithTheirSteps() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// pattern A: the bass drum on steps 1 and 5; pattern B: on step 3
		song.selectAll(0);
		kitTrack(0).setActive(true);
		kitTrack(0).synth.cells[0][0].active = true;
		kitTrack(0).synth.cells[0][4].active = true;
		song.selectAll(1);
		kitTrack(0).setActive(true);
		kitTrack(0).synth.cells[0][2].active = true;
		// pattern C, not picked, on step 2
		song.selectAll(2);
		kitTrack(0).setActive(true);
		kitTrack(0).synth.cells[0][1].active = true;
		song.selectAll(0);
		// the song saved from the menu: its storage note, its name
		MenuJobsTest.clickInMenu(main, 1, ViewIds.storagePermissionButton);
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("BarsSong");
		waitForQueues();

		// the export tab's multi-pattern MIDI export, after its note
		clickInMenu(main, 4, ViewIds.btn_import, false);
		press(opened(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog export = opened();
		// its help lists the drum mapping
		StartTest.click(export.findViewById(ViewIds.showMappingButton));
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(export.findViewById(ViewIds.mappingInfoButton));
		AlertDialog help = opened();
		assertTrue(text(help.getWindow().getDecorView()).contains(main.getString(StringIds.drumMappingTitle)));
		help.dismiss();
		// the third mapping entry's help tells the two mappings
		Spinner mapping = export.findViewById(ViewIds.mappingSpinner);
		StartTest.reach(mapping);
		mapping.setSelection(2);
		shownBefore = ShadowDialog.getShownDialogs().size();
		StartTest.click(export.findViewById(ViewIds.mappingInfoButton));
		String info = text(opened().getWindow().getDecorView());
		assertTrue(info, info.contains(String.valueOf(mapping.getItemAtPosition(0))) && info.contains(String.valueOf(mapping.getItemAtPosition(1))));
		opened().dismiss();
		// the source: selected patterns, A and B
		Spinner source = export.findViewById(ViewIds.sourceSpinner);
		StartTest.reach(source);
		MidiJobsTest.choose(source, "Selected patterns");
		press(export, DialogInterface.BUTTON_POSITIVE);
		AlertDialog select = opened();
		ListView patterns = (ListView) ((ViewGroup) select.findViewById(android.R.id.custom)).getChildAt(0);
		patterns.performItemClick(null, 0, 0);
		patterns.performItemClick(null, 1, 1);
		press(select, DialogInterface.BUTTON_POSITIVE);
		// one pass each, then the files' name
		press(opened(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText("Beat");
		press(browser, DialogInterface.BUTTON_POSITIVE);
		waitForQueues();

		// 96 ticks a beat, four steps a beat; the bass drum is key 36 on channel 10
		File folder = new File(SampleFileHelper.getFolderPath(14));
		assertEquals(List.of("0:36", "96:36"), drumNotes(new File(folder, "Beat-01.mid")));
		assertEquals(List.of("48:36"), drumNotes(new File(folder, "Beat-02.mid")));
		assertFalse(new File(folder, "Beat-03.mid").exists());
		// the tempo track and the kit track carry the song's name
		EventTrack[] tracks = MidiFactory.loadSequence(new File(folder, "Beat-01.mid").getPath()).getTracks();
		assertEquals("BarsSong", MidiFactory.getTrackName(tracks[0]));
		assertEquals("BarsSong T01", MidiFactory.getTrackName(tracks[1]));
	}

	/** The samples of a 16-bit WAV file. */
	static short[] samples(File wav) throws Exception {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		short[] samples = new short[(bytes.length - 44) / 2];
		ByteBuffer.wrap(bytes, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/** Where the first hit in the samples starts. */
	static int onset(short[] samples) {
		int i = 0;
		while (i < samples.length && Math.abs(samples[i]) < 1000) {
			i++;
		}
		return i;
	}

	@Test
	public void twoPatternsExportAsWavFilesWithTheirHits() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// pattern A: the bass drum on step 1; pattern B, which holds its own sounds, gets it on step 9
		song.selectAll(0);
		kitTrack(0).setActive(true);
		kitTrack(0).synth.cells[0][0].active = true;
		song.selectAll(1);
		kitTrack(0).setActive(true);
		kitTrack(0).synth.cells[0][8].active = true;
		kitTrack(0).synth.loadTrack(PluginFactory.fromPath("factorysamples:TR-909/BD.wav"), null);
		song.selectAll(0);

		// the export tab's multi-pattern audio export, after its note: the selected patterns A and B
		clickInMenu(main, 4, ViewIds.btn_export, false);
		press(opened(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog export = opened();
		switchesBothWays(export.findViewById(ViewIds.multiFileRadio));
		((Spinner) export.findViewById(ViewIds.sourceSpinner)).setSelection(1);
		press(export, DialogInterface.BUTTON_POSITIVE);
		AlertDialog select = opened();
		ListView patterns = (ListView) ((ViewGroup) select.findViewById(android.R.id.custom)).getChildAt(0);
		patterns.performItemClick(null, 0, 0);
		patterns.performItemClick(null, 1, 1);
		press(select, DialogInterface.BUTTON_POSITIVE);
		// one pass each without the tail, at 22050 Hz, 16 bit, mono
		AlertDialog passes = opened();
		CheckBox tail = passes.findViewById(ViewIds.tailCheck);
		if (tail.isChecked()) {
			StartTest.click(tail);
		}
		press(passes, DialogInterface.BUTTON_POSITIVE);
		monoAt22050(2);
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText("Loop");
		press(browser, DialogInterface.BUTTON_POSITIVE);
		waitForQueues();

		// a file per pattern, one bank of 16 steps; a step is a sixteenth at 128 BPM, 2584 frames
		File folder = new File(SampleFileHelper.getFolderPath(8));
		short[] a = samples(new File(folder, "Loop-01.wav"));
		short[] b = samples(new File(folder, "Loop-02.wav"));
		assertEquals(16 * 2584, a.length, 16);
		assertTrue(onset(a) < 2584 / 2);
		assertEquals(8 * 2584, onset(b) - onset(a), 16);
		// no "Working..." dialog stays once the files are written
		assertNoProgress();
	}

	/** A MIDI file's tempo track and its track on channel 10: a bass drum on beat 1, a snare on beat 2. */
	static MidiSequence drums() {
		MidiSequence sequence = MidiFactory.createTempo(0.0f, 96);
		EventTrack tempo = sequence.createTrack();
		tempo.add(MidiFactory.createSetTempo(120.0f, 0L));
		EventTrack drums = sequence.createTrack();
		drums.add(MidiFactory.createNoteOn(9, 36, 100, 0L));
		drums.add(MidiFactory.createNoteOff(9, 36, 12L));
		drums.add(MidiFactory.createNoteOn(9, 38, 100, 96L));
		drums.add(MidiFactory.createNoteOff(9, 38, 108L));
		drums.add(MidiFactory.createEndOfTrack(384L));
		tempo.add(MidiFactory.createEndOfTrack(384L));
		return sequence;
	}

	/** The sequence saved as name, then the menu's MIDI import of it (a long press opens the app's browser): its tracks. */
	static AlertDialog importMidi(GstomperMainLandscape main, MidiSequence sequence, String name) throws Exception {
		MidiFactory.saveToFile(sequence, new File(SampleFileHelper.getFolderPath(17), name + ".mid").getPath());
		clickInMenu(main, 3, ViewIds.saveButton, true);
		AlertDialog browser = opened();
		ListView files = browser.findViewById(ViewIds.fileList);
		for (int i = 0; i < files.getCount(); i++) {
			if (String.valueOf(files.getItemAtPosition(i)).startsWith(name)) {
				files.performItemClick(null, i, i);
			}
		}
		press(browser, DialogInterface.BUTTON_POSITIVE);
		return opened();
	}

	/** The option, worded, switches on and off again with the other choice of its group, which is worded too. */
	static void switchesBothWays(RadioButton option) throws InterruptedException {
		RadioGroup group = (RadioGroup) option.getParent();
		RadioButton other = (RadioButton) group.getChildAt(1 - group.indexOfChild(option));
		assertWorded(option);
		assertWorded(other);
		assertTrue(other.isChecked());
		StartTest.click(option);
		assertTrue(option.isChecked());
		assertFalse(other.isChecked());
		StartTest.click(other);
		assertFalse(option.isChecked());
		assertTrue(other.isChecked());
	}

	@Test
	public void aMidiDrumTrackImportsWithAutoAssignOntoTheGmKit() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		// the drums, auto-assigned
		AlertDialog tracks = importMidi(main, drums(), "Drums");
		assertEquals("Tracks of the MIDI file", ((TextView) tracks.findViewById(ViewIds.Ax)).getText().toString());
		StartTest.click(tracks.findViewById(ViewIds.uc));
		press(tracks, DialogInterface.BUTTON_POSITIVE);
		// the options, each worded on the screen, each switching both ways; the file starts a pattern later
		AlertDialog options = opened();
		switchesBothWays(options.findViewById(ViewIds.rb_primary));
		switchesBothWays(options.findViewById(ViewIds.rb_secondary));
		for (int option : new int[] { ViewIds.offset_up, ViewIds.offset_down }) {
			assertWorded(options.findViewById(option));
		}
		StartTest.click(options.findViewById(ViewIds.offset_down));
		assertEquals("-1", ((TextView) options.findViewById(ViewIds.offset_value)).getText().toString());
		press(options, DialogInterface.BUTTON_POSITIVE);
		waitForQueues();
		// the kit's tracks of pattern B follow the GM drum map: T02 is the hand clap, T03 the snare
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		assertEquals("factorysamples:TR-909/CP.wav", ((SynthTrack) song.instrumentTracks[1].getPattern(1)).synth.track.path);
		assertEquals("factorysamples:TR-909/SD.wav", ((SynthTrack) song.instrumentTracks[2].getPattern(1)).synth.track.path);
		assertFalse(MenuJobsTest.steps(0, 0)[0].active);
		assertTrue(MenuJobsTest.steps(0, 1)[0].active);
		assertTrue(MenuJobsTest.steps(2, 1)[4].active);
	}

	@Test
	public void aMidiFileAssignedByHandIsHeardOnTheTracksItWasGiven() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		String[] kit = new String[song.instrumentTracks.length];
		for (int t = 0; t < kit.length; t++) {
			kit[t] = kitTrack(t).synth.track.path;
		}
		// the drums and a lead on channel 1, a C on beat 3
		MidiSequence sequence = drums();
		EventTrack lead = sequence.createTrack();
		lead.add(MidiFactory.createNoteOn(0, 60, 100, 192L));
		lead.add(MidiFactory.createNoteOff(0, 60, 288L));
		lead.add(MidiFactory.createEndOfTrack(384L));
		AlertDialog tracks = importMidi(main, sequence, "Lead");
		// each track's row opens its choices: the drums go to T03, the lead to VT01
		ListView rows = (ListView) ((ViewGroup) tracks.findViewById(android.R.id.custom)).getChildAt(0);
		String[] targets = { "T03", "VT01" };
		int[] items = { 2 + 2, 2 + EmulatorCore.pageSize };
		for (int row = 1; row <= 2; row++) {
			shownBefore = ShadowDialog.getShownDialogs().size();
			rows.performItemClick(null, row, row);
			ListView choices = opened().getListView();
			String choice = String.valueOf(choices.getItemAtPosition(items[row - 1]));
			assertTrue(choice, choice.startsWith(targets[row - 1]));
			choices.performItemClick(null, items[row - 1], items[row - 1]);
			StartTest.idle(500);
		}
		press(tracks, DialogInterface.BUTTON_POSITIVE);
		press(opened(), DialogInterface.BUTTON_POSITIVE);
		waitForQueues();
		// both are heard, and every kit track keeps its sound
		assertTrue(MixerJobsTest.peak(MixerJobsTest.render(song, new int[] {2}, new int[0])) > 1000);
		assertTrue(MixerJobsTest.peak(MixerJobsTest.render(song, new int[0], new int[] {0})) > 1000);
		for (int t = 0; t < kit.length; t++) {
			assertEquals(kit[t], kitTrack(t).synth.track.path);
		}
	}

	/** A 2-bar drum file, its snare on beat 2 of each bar, imports with 4 and with 8 bars a pattern; both snares are heard where they stand. */
	@Test
	public void aMidiFileOfTwoBarsIsHeardInItsSecondBar() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		MidiSequence sequence = drums();
		sequence.getTracks()[1].add(MidiFactory.createNoteOn(9, 38, 100, 480L));
		sequence.getTracks()[1].add(MidiFactory.createNoteOff(9, 38, 492L));
		for (boolean eight : new boolean[] { false, true }) {
			AlertDialog tracks = importMidi(main, sequence, "BarsDrums");
			StartTest.click(tracks.findViewById(ViewIds.uc));
			press(tracks, DialogInterface.BUTTON_POSITIVE);
			AlertDialog options = opened();
			if (eight) {
				StartTest.click(options.findViewById(ViewIds.rb_secondary));
			}
			press(options, DialogInterface.BUTTON_POSITIVE);
			waitForQueues();
			// the render is the pattern's two bars: the second snare stands a bar after the first, after silence
			short[] snare = MixerJobsTest.render(song, new int[] {2}, new int[0]);
			int first = onset(snare);
			int second = snare.length / 4 + onset(Arrays.copyOfRange(snare, snare.length / 4, snare.length));
			assertEquals(snare.length / 2, second - first, 1000);
		}
	}

	/**
	 * Each export shows one progress dialog, which reads 0% and then 100% and closes at the end; a
	 * sound set saved after the exports is written, as the exports leave the file queue free.
	 */
	@Test
	public void aMixExportedTwiceIsTheSame() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		// the first kit track on each beat, the third on beats two and four; the song plays a moment
		for (int step : new int[] { 0, 4, 8, 12 }) {
			kitTrack(0).synth.cells[0][step].active = true;
		}
		kitTrack(2).synth.cells[0][4].active = true;
		kitTrack(2).synth.cells[0][12].active = true;
		StartTest.click(StartTest.controlBar(main, ViewIds.playButton));
		StartTest.idle(1000);
		StartTest.click(StartTest.controlBar(main, ViewIds.stopButton));

		// the export tab's audio export of the current pattern, twice, each dialog as it comes:
		// the note, the export, the passes and the format, then the name
		for (String name : new String[] { "Mix", "Again" }) {
			clickInMenu(main, 4, ViewIds.btn_export, false);
			for (int dialog = 0; dialog < 4; dialog++) {
				press(opened(), DialogInterface.BUTTON_POSITIVE);
			}
			AlertDialog browser = opened();
			((EditText) browser.findViewById(ViewIds.nameEdit)).setText(name);
			assertEquals(List.of("0%", "100%", "closed"), progressOfExport(browser));
		}
		File folder = new File(SampleFileHelper.getFolderPath(8));
		short[] mix = samples(new File(folder, "Mix-01.wav"));
		assertTrue(onset(mix) < mix.length);
		assertArrayEquals(mix, samples(new File(folder, "Again-01.wav")));
		// the kit's parts to save, the shared storage note, the name
		MenuJobsTest.clickInMenu(main, 1, ViewIds.settingsButton);
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		MenuJobsTest.saveAs("After");
		waitForQueues();
		assertTrue(new File(SampleFileHelper.getFolderPath(2), "After" + SampleFileHelper.getFolderExtension(2, true)).length() > 0);
	}

	/** A mix exported with None keeps the level it is rendered at; with Extended it is raised to full scale. */
	@Test
	public void aMixExportedWithNoneHasTheRenderedPeak() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		kitTrack(0).synth.cells[0][0].active = true;
		// the export tab's audio export of the current pattern: the note, the export, the passes,
		// then the format with its processing, and the name
		for (int processing : new int[] { StringIds.processingOptionNone, StringIds.processingOptionExtended }) {
			clickInMenu(main, 4, ViewIds.btn_export, false);
			for (int dialog = 0; dialog < 3; dialog++) {
				press(opened(), DialogInterface.BUTTON_POSITIVE);
			}
			AlertDialog format = opened();
			Spinner spinner = format.findViewById(ViewIds.processingSpinner);
			StartTest.reach(spinner);
			MidiJobsTest.choose(spinner, main.getString(processing));
			press(format, DialogInterface.BUTTON_POSITIVE);
			AlertDialog browser = opened();
			((EditText) browser.findViewById(ViewIds.nameEdit)).setText(main.getString(processing));
			press(browser, DialogInterface.BUTTON_POSITIVE);
			waitForQueues();
		}
		File folder = new File(SampleFileHelper.getFolderPath(8));
		int none = MixerJobsTest.peak(samples(new File(folder, main.getString(StringIds.processingOptionNone) + "-01.wav")));
		assertEquals(MixerJobsTest.peak(MixerJobsTest.render((PatternEditor) SecondaryPlaybackSession.secondaryWindow)), none);
		assertTrue(none + " as rendered", none < 32000);
		assertTrue(MixerJobsTest.peak(samples(new File(folder, main.getString(StringIds.processingOptionExtended) + "-01.wav"))) >= 32767);
	}

	/** A synth note that runs past the pattern's end is released where the song ends, as Stop does. */
	@Test
	public void aSynthNoteRunningPastThePatternsEndEndsWithTheMix() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		PatternEditor song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// VT01: a C on step 13, four steps long
		((ChannelView2) song.audioTracks[0].currentPattern).panel.cells[0][12].add((short) 4, (byte) 60, (byte) 100, (byte) 0);
		// the export tab's audio export of the current pattern: the note, the export, one pass with
		// the tail, 22050 Hz, 16 bit, mono, and the name
		clickInMenu(main, 4, ViewIds.btn_export, false);
		for (int dialog = 0; dialog < 3; dialog++) {
			press(opened(), DialogInterface.BUTTON_POSITIVE);
		}
		monoAt22050(2);
		AlertDialog browser = opened();
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText("Held");
		press(browser, DialogInterface.BUTTON_POSITIVE);
		waitForQueues();
		// 16 steps of 2584 frames: the note sounds in the last step, then dies away well within a pass
		short[] mix = samples(new File(SampleFileHelper.getFolderPath(8), "Held-01.wav"));
		assertTrue(MixerJobsTest.peak(Arrays.copyOfRange(mix, 15 * 2584, 16 * 2584)) > 1000);
		assertTrue(mix.length + " frames", mix.length < 2 * 16 * 2584);
	}

	@Test
	public void aTrackBouncedFromItsMenuPlaysTheBounce() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		kitTrack(0).synth.cells[0][0].active = true;
		StartTest.open(main, ScreenManager.screenV);
		// the step page's track menu: its Export sample asks whether to load the sample
		for (int button : new int[] { R.id.shift_tool_button, R.id.duplicate_tool_button }) {
			StartTest.click(StartTest.page(main, ViewIds.mainDialogButton));
			Dialog menu = ShadowDialog.getLatestDialog();
			SettingsJobsTest.tapTab(menu, main.getString(R.string.set_shifts_dups));
			shownBefore = ShadowDialog.getShownDialogs().size();
			StartTest.click(menu.findViewById(button));
			if (button == R.id.shift_tool_button) {
				AlertDialog export = opened();
				assertWorded(export.findViewById(ViewIds.trackOptionCheck));
				press(export, DialogInterface.BUTTON_NEGATIVE);
				menu.dismiss();
			}
		}
		// its Bounce track, with the tail; 22050 Hz, 16 bit, mono; a name
		AlertDialog bounce = opened();
		assertWorded(bounce.findViewById(ViewIds.tailCheck));
		press(bounce, DialogInterface.BUTTON_POSITIVE);
		monoAt22050(2);
		AlertDialog browser = opened();
		String title = ((TextView) browser.findViewById(ViewIds.titleText)).getText().toString().replace('\u00a0', ' ').trim();
		assertTrue(title, title.startsWith("Save T01: Bounced Track (one file per track):"));
		((EditText) browser.findViewById(ViewIds.nameEdit)).setText("Bounce");
		press(browser, DialogInterface.BUTTON_POSITIVE);
		waitForQueues();
		assertEquals("Bounce_T01", kitTrack(0).synth.track.name);
		assertNoProgress();
	}

	/** A button or check box that says what it does, on the screen. */
	static void assertWorded(View view) {
		assertTrue(String.valueOf(view), ((TextView) view).getText().toString().trim().length() > 1);
		StartTest.reach(view);
	}

	@Test
	public void theMixExportsTrackChoiceAndOptionsSayWhatTheyDo() throws Exception {
		GstomperMainLandscape main = StartTest.startApp();
		kitTrack(0).synth.cells[0][0].active = true;
		// the import tab's Export tracks as audio: the tracks, Select none and all, More options
		clickInMenu(main, 3, ViewIds.resetButton, false);
		AlertDialog tracks = opened();
		CheckBox first = tracks.findViewById(ViewIds.kitTrackCheck1);
		for (int id : new int[] { ViewIds.selectNoneButton, ViewIds.selectAllButton, ViewIds.showOptionsButton }) {
			assertWorded(tracks.findViewById(id));
			StartTest.click(tracks.findViewById(id));
			assertEquals(id != ViewIds.selectNoneButton, first.isChecked());
		}
		switchesBothWays(tracks.findViewById(ViewIds.multiFileRadio));
		press(tracks, DialogInterface.BUTTON_POSITIVE);
		// the passes: the tail, fewer and more repeats
		AlertDialog passes = opened();
		assertWorded(passes.findViewById(ViewIds.tailCheck));
		TextView count = passes.findViewById(ViewIds.repeatCountText);
		assertWorded(passes.findViewById(ViewIds.repeatUpButton));
		StartTest.click(passes.findViewById(ViewIds.repeatUpButton));
		assertEquals("2", count.getText().toString());
		assertWorded(passes.findViewById(ViewIds.repeatDownButton));
		StartTest.click(passes.findViewById(ViewIds.repeatDownButton));
		assertEquals("1", count.getText().toString());
		press(passes, DialogInterface.BUTTON_POSITIVE);
		assertWorded(opened().findViewById(ViewIds.stereoCheck));
	}
}
