package com.jalvilix.gstomperproducerdemo;

import static com.jalvilix.gstomperproducerdemo.StartTest.click;
import static com.jalvilix.gstomperproducerdemo.StartTest.controlBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.midi.IMidiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.audio.AudioSourceBase;
import app.collections.ObjectList;
import app.core.SecondaryPlaybackSession;
import app.device.MidiDeviceManager;
import app.display.Prefs;
import app.fileio.PatchData;
import app.fileio.SampleFileHelper;
import app.midi.MidiParamTables;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.RecentBuffer;
import app.sequencer.SynthTrack;
import app.sequencer2.MidiSetup;
import app.sequencer2.PatternEditor;
import sampler.AudioWriter;
import usb.midi.UsbMidiManager;
import usb.midi.UsbMidiManagerTest;

/**
 * The MIDI jobs, on a device with MIDI and Bluetooth LE and a USB keyboard plugged in at the
 * start: routes, learn, clock and transport out, the MIDI settings file and the Bluetooth search,
 * each from the settings' MIDI tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class MidiJobsTest {

	GstomperMainLandscape main;
	PatternEditor song;
	/** The app's connection to the keyboard. */
	UsbDeviceConnection keys;
	Dialog settings;
	PatchData before = EmulatorCore.saveState();

	@Before
	public void plugInAKeyboardAndStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager device = app.getPackageManager();
		shadowOf(device).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf(device).setSystemFeature(PackageManager.FEATURE_MIDI, true);
		// the MIDI service, which lists no device of its own
		ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class));
		shadowOf(device).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(UsbMidiManagerTest.keyboard(), true);
		main = StartTest.startApp();
		song = (PatternEditor) SecondaryPlaybackSession.secondaryWindow;
		// The user lets the app use the keyboard.
		Intent granted = new Intent("com.jalvilix.usbmidi.USB_PERMISSION_GRANTED_ACTION")
				.setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		for (int i = 0; i < 100 && !shadowOf(app).hasReceiverForIntent(granted); i++) {
			Thread.sleep(50);
		}
		app.sendBroadcast(granted);
		StartTest.idle(500);
		// The app opens the keyboard on a background task, and then sends to it.
		waitFor(() -> ((ObjectList<?>) ReflectionHelpers.getField(song, "midiOutputs")).size > 0);
		keys = ReflectionHelpers.getField(UsbMidiManager.getDevice(0), "connection");
	}

	@After
	public void unplug() throws Exception {
		if (settings != null) {
			settings.dismiss();
		}
		// as the app's exit does
		MidiSetup.enableMidi(main, main);
		EmulatorCore.loadState(before, true, true, true);
		LifecycleJobsTest.forgetPages();
	}

	/** The settings dialog from the control bar, on its MIDI tab. */
	void openMidiTab() throws InterruptedException {
		click(controlBar(main, ViewIds.settingsButton));
		settings = ShadowDialog.getLatestDialog();
		SettingsJobsTest.tapTab(settings, main.getString(StringIds.Hf));
		StartTest.idle(500);
	}

	void closeSettings() throws InterruptedException {
		settings.dismiss();
		StartTest.idle(500);
	}

	/** Waits up to five seconds for the app to answer what the keyboard sent or a background task. */
	static void waitFor(BooleanSupplier answered) throws InterruptedException {
		for (int i = 0; i < 250 && !answered.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The keyboard sends a message of three bytes (a note on, a controller) on cable 0. */
	void send(int status, int data1, int data2) {
		byte[] transfer = new byte[64];
		transfer[0] = (byte) (status >> 4);
		transfer[1] = (byte) status;
		transfer[2] = (byte) data1;
		transfer[3] = (byte) data2;
		shadowOf(keys).writeIncomingData(transfer);
		try {
			// the transfer completes at once, as a device's does: the app's reader is woken
			Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(UsbMidiManager.getDevice(0), "instrument"), "request");
			((OutputStream) ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The realtime bytes (clock, start, stop) that reached the keyboard on cable 0. */
	List<Integer> realtimeOut() throws IOException {
		return sentOut(0x0F);
	}

	/** The status bytes of the messages of a kind (9 note on, 15 realtime) that reached the keyboard on cable 0. */
	List<Integer> sentOut(int kind) throws IOException {
		List<Integer> sent = new ArrayList<>();
		InputStream out = shadowOf(keys).getOutgoingDataStream();
		byte[] packet = new byte[4];
		while (out.available() >= 4 && out.read(packet) == 4) {
			if (packet[0] == kind) {
				sent.add(packet[1] & 0xff);
			}
		}
		return sent;
	}

	/** Taps row of the list dialog that shows. */
	static void tapRow(int row) throws InterruptedException {
		ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
		((ListView) custom.getChildAt(0)).performItemClick(null, row, 0);
		StartTest.idle(500);
	}

	/**
	 * Sets a route with the dialog that the MIDI tab's button opens, directly or from row of its
	 * track list: channel (0 to 15), picked or learned from a note that the keyboard plays on it,
	 * and, unless -1, the out cable.
	 */
	void route(int button, int row, int channel, boolean learn, int outCable) throws InterruptedException {
		click(settings.findViewById(button));
		Dialog list = ShadowDialog.getLatestDialog();
		if (row >= 0) {
			tapRow(row);
		}
		AlertDialog route = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner channels = route.findViewById(ViewIds.lr);
		if (learn) {
			click(route.findViewById(ViewIds.t4));
			send(0x90 | channel, 60, 100);
			waitFor(() -> channels.getSelectedItemPosition() == channel + 2);
		} else {
			channels.setSelection(channel + 2);
		}
		if (outCable >= 0) {
			((Spinner) route.findViewById(ViewIds.Br)).setSelection(outCable + 2);
		}
		StartTest.idle(100);
		click(route.getButton(DialogInterface.BUTTON_POSITIVE));
		if (row >= 0) {
			list.cancel();
			StartTest.idle(500);
		}
	}

	/** The steps set in the pattern of drum track track. */
	int hits(int track) {
		int hits = 0;
		for (RecentBuffer[] bank : ((SynthTrack) song.instrumentTracks[track].currentPattern).synth.cells) {
			for (int i = 0; bank != null && i < bank.length; i++) {
				hits += bank[i].active ? 1 : 0;
			}
		}
		return hits;
	}

	/**
	 * Each channel's notes play, and here record into, the drum track that its route names: one
	 * route picked in its dialog, one learned there from the keyboard.
	 */
	@Test
	public void notesPlayTheTrackThatTheirChannelIsRoutedTo() throws Exception {
		openMidiTab();
		route(ViewIds.B1, 4, 2, false, -1);
		route(ViewIds.B1, 7, 5, true, -1);
		closeSettings();
		int three = hits(3), six = hits(6), selected = hits(0);
		click(controlBar(main, ViewIds.recButton));
		send(0x92, 60, 100);
		waitFor(() -> hits(3) > three);
		assertEquals(three + 1, hits(3));
		assertEquals(six, hits(6));
		send(0x95, 60, 100);
		waitFor(() -> hits(6) > six);
		assertEquals(six + 1, hits(6));
		assertEquals("the selected track takes no routed note", selected, hits(0));
	}

	/** Learn in a controller mapping's dialog takes the controller that the keyboard moves next. */
	@Test
	public void learnAssignsTheControllerThatTheKeyboardMoves() throws Exception {
		openMidiTab();
		click(settings.findViewById(ViewIds.V3));
		tapRow(0);
		AlertDialog mapping = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Learn", ((android.widget.TextView) mapping.findViewById(ViewIds.t4)).getText().toString());
		click(mapping.findViewById(ViewIds.t4));
		send(0xB0, 21, 64);
		Spinner controller = mapping.findViewById(ViewIds.kr);
		waitFor(() -> controller.getSelectedItemPosition() == 22);
		assertEquals("the learned controller shows", 22, controller.getSelectedItemPosition());
		click(mapping.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(21, MidiParamTables.mixerParamMap.getChannel(MidiParamTables.mixerParamMap.getOrder()[0]));
		assertEquals(MidiParamTables.mixerParamMap.serialize(), Prefs.getDefaultPrefs(main).getString("globalMidiCcMappings", ""));
	}

	/**
	 * A controller on the first drum track's route sets the parameter that the drum track list
	 * maps it to, a default one (71, the level) and a learned one (21, the sample's start), each
	 * shown on the step page's sound panel and heard in the song.
	 */
	@Test
	public void controllersSetTheParameterOfTheRoutedTrack() throws Exception {
		openMidiTab();
		route(ViewIds.B1, 1, 0, false, -1);
		click(settings.findViewById(ViewIds.A1));
		Dialog list = ShadowDialog.getLatestDialog();
		tapRow(4);
		AlertDialog mapping = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Select the controller for Sample - Start", shadowOf(mapping).getTitle().toString());
		click(mapping.findViewById(ViewIds.t4));
		send(0xB0, 21, 64);
		Spinner controller = mapping.findViewById(ViewIds.kr);
		waitFor(() -> controller.getSelectedItemPosition() == 22);
		click(mapping.getButton(DialogInterface.BUTTON_POSITIVE));
		list.cancel();
		closeSettings();
		StartTest.open(main, ScreenManager.screenV);
		click(song.blinkers[0].toggleButton);
		AudioSourceBase sound = ((SynthTrack) song.instrumentTracks[0].currentPattern).synth.state;
		int loud = MixerJobsTest.peak(MixerJobsTest.render(song));

		send(0xB0, 71, 32);
		waitFor(() -> sound.getParamValue(1) == 25);
		StartTest.idle(500);
		assertEquals("Level 25", ((TextView) StartTest.page(main, ViewIds.mainValueText)).getText().toString());
		int quiet = MixerJobsTest.peak(MixerJobsTest.render(song));
		assertTrue(loud + " -> " + quiet, quiet < loud / 2);
		send(0xB0, 21, 127);
		waitFor(() -> sound.getParamValue(3) == 100);
		StartTest.idle(500);
		assertEquals(100, ((VerticalSeekBar) StartTest.page(main, ViewIds.seekBarTwo)).getProgress());
		int late = MixerJobsTest.peak(MixerJobsTest.render(song));
		assertTrue(quiet + " -> " + late, late < quiet / 2);
	}

	/** Pitch bend on the first synth track's route bends the track's notes, heard in the song. */
	@Test
	public void pitchBendBendsTheRoutedSynthTrack() throws Exception {
		openMidiTab();
		route(ViewIds.ac, 1, 1, false, -1);
		closeSettings();
		StartTest.open(main, ScreenManager.screenZ);
		for (int step = 0; step < 16; step += 4) {
			click(((ViewGroup) StartTest.page(main, ViewIds.noteRow5)).getChildAt(step + 1));
		}
		byte[] straight = renderSynth();
		send(0xE1, 0x7F, 0x7F);
		AudioSourceBase voice = ((ChannelView2) song.audioTracks[0].currentPattern).panel.state;
		waitFor(() -> voice.getParamValue(41) == 100);
		assertEquals(100, voice.getParamValue(41));
		assertFalse(Arrays.equals(straight, renderSynth()));
	}

	/** The song rendered with the first synth track alone, as the export renders it. */
	byte[] renderSynth() throws Exception {
		AudioWriter.ExportSettings export = EmulatorCore.createSettings(2);
		export.label = "synth";
		export.details = Files.createTempDirectory("synth").toString();
		song.prepareAudioExport();
		song.exportSelection(export, false, false, new int[0], new int[] {0}, true, 1);
		return Files.readAllBytes(new File(export.details, "synth.wav").toPath());
	}

	/**
	 * The drum track controller list's Reset clears its controllers and Load defaults brings them
	 * back, each confirmed, the list still showing the parameters and their controllers.
	 */
	@Test
	public void resetAndLoadDefaultsKeepTheControllerList() throws Exception {
		openMidiTab();
		click(settings.findViewById(ViewIds.A1));
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.custom)).getChildAt(0);
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			click(list.getButton(button));
			click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
			View level = rows.getAdapter().getView(1, null, rows);
			assertEquals("Sample - Level", ((TextView) level.findViewById(ViewIds.Es)).getText().toString());
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "None" : "CC 071", ((TextView) level.findViewById(ViewIds.Fs)).getText().toString());
		}
	}

	/** Play and Stop send MIDI start, clock and stop on the global route once the MIDI tab says so. */
	@Test
	public void playAndStopSendStartClockAndStopWhenTheSettingsSaySo() throws Exception {
		openMidiTab();
		route(ViewIds.W3, -1, 9, false, 0);
		closeSettings();
		click(controlBar(main, ViewIds.playButton));
		click(controlBar(main, ViewIds.stopButton));
		assertEquals("clock and start/stop are off", List.of(), realtimeOut());

		openMidiTab();
		choose(settings.findViewById(ViewIds.ur), "Send");
		choose(settings.findViewById(ViewIds.zr), "Send");
		closeSettings();
		click(controlBar(main, ViewIds.playButton));
		// about ten ticks at the song's 128 BPM
		Thread.sleep(200);
		click(controlBar(main, ViewIds.stopButton));
		List<Integer> sent = realtimeOut();
		assertEquals("start first", 0xFA, (int) sent.get(0));
		assertTrue("the clock runs", sent.lastIndexOf(0xF8) > 3);
		assertTrue(sent.contains(0xFC));
		Thread.sleep(200);
		assertEquals("the clock stops", List.of(), realtimeOut());
	}

	/** The Notes option of the MIDI tab sends the drum tracks' notes on their routes, and Off keeps them in. */
	@Test
	public void notesGoOutWhenTheNotesOptionSends() throws Exception {
		ExportJobsTest.kitTrack(0).synth.cells[0][0].active = true;
		for (String notes : new String[] { "Off", "Send" }) {
			openMidiTab();
			route(ViewIds.B1, 1, 2, false, 0);
			choose(settings.findViewById(ViewIds.xr), notes);
			closeSettings();
			// what went out before is dropped
			sentOut(9);
			click(controlBar(main, ViewIds.playButton));
			List<Integer> sent = new ArrayList<>();
			for (int i = 0; i < 20 && !sent.contains(0x92); i++) {
				Thread.sleep(100);
				sent.addAll(sentOut(9));
			}
			click(controlBar(main, ViewIds.stopButton));
			assertEquals(notes, notes.equals("Send"), sent.contains(0x92));
		}
	}

	/**
	 * Start and stop from the keyboard start and stop the song only while the Start/stop option
	 * receives, and its clock (24 a beat) sets the tempo while the Clock option receives.
	 */
	@Test
	public void startStopAndClockAreTakenWhenTheOptionsReceive() throws Exception {
		for (String startStop : new String[] { "Send", "Receive" }) {
			openMidiTab();
			choose(settings.findViewById(ViewIds.zr), startStop);
			choose(settings.findViewById(ViewIds.ur), "Receive");
			closeSettings();
			send(0xFA, 0, 0);
			waitFor(() -> song.sessionActive);
			assertEquals(startStop, startStop.equals("Receive"), song.sessionActive);
		}
		// a beat of 24 clocks, about 25 ms apart: about 100 BPM
		long first = System.nanoTime(), last = first;
		for (int i = 0; i <= 24; i++) {
			last = System.nanoTime();
			send(0xF8, 0, 0);
			Thread.sleep(25);
		}
		double bpm = 60e9 / (last - first);
		waitFor(() -> Math.abs(song.getBpm() - bpm) < bpm / 10);
		assertEquals(bpm, song.getBpm(), bpm / 10);
		send(0xFC, 0, 0);
		waitFor(() -> !song.sessionActive);
		assertEquals(false, song.sessionActive);
	}

	/** Picks the spinner's entry that reads item, as the user reads it. */
	static void choose(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no entry " + item);
	}

	/** A .gmst file saved with one MIDI set-up brings it back when it is loaded after a change. */
	@Test
	public void savedMidiSettingsLoadBack() throws Exception {
		openMidiTab();
		Spinner clock = settings.findViewById(ViewIds.ur);
		clock.setSelection(1);
		StartTest.idle(100);
		MenuJobsTest.shownBefore = ShadowDialog.getShownDialogs().size();
		click(settings.findViewById(ViewIds.xa));
		MenuJobsTest.saveAs("Setup");
		File file = new File(SampleFileHelper.getFolderPath(18), "Setup.gmst");
		waitFor(() -> file.length() > 0);

		clock.setSelection(0);
		StartTest.idle(100);
		assertEquals(0, EmulatorCore.controlD);
		MenuJobsTest.shownBefore = ShadowDialog.getShownDialogs().size();
		click(settings.findViewById(ViewIds.j5));
		MenuJobsTest.load("Setup");
		waitFor(() -> clock.getSelectedItemPosition() == 1);
		assertEquals(16, EmulatorCore.controlD);
		assertEquals(16, Prefs.getDefaultPrefs(main).getInt("midiClockData", 0));
	}

	/** The MIDI tab's search button, with Bluetooth on and its permissions granted, scans for devices. */
	@Test
	public void theBluetoothSearchScans() throws Exception {
		openMidiTab();
		click(settings.findViewById(ViewIds.I0));
		assertEquals(View.VISIBLE, settings.findViewById(ViewIds.dm).getVisibility());
		// the scanner that the MIDI device manager made at its first start in this process
		BluetoothAdapter adapter = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(MidiDeviceManager.class, "scanController"), "bluetoothAdapter");
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
	}
}
