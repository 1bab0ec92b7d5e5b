/*
 * Plugs a simulated class-compliant USB MIDI keyboard into Robolectric's UsbManager, starts
 * UsbMidiManager and sends the permission grant once its receiver is registered. The attach
 * listener keeps each holder and the thread it arrived on. Keys appends each incoming MIDI event
 * as text to heard, which the test polls because input arrives on another thread. Output is
 * checked by reading the bytes the receiver writes to the shadow connection, and input by writing
 * a transfer into it.
 */
package usb.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import events.ErrorListener;
import events.PanelListener;
import midi.MidiInputSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A class-compliant USB MIDI keyboard is plugged in and the user grants access: it is listed under
 * its product name, its keys reach the listener and notes sent to it leave as USB MIDI packets.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbMidiManagerTest {
	/**
	 * Action of the grant broadcast; the test sends it only after a receiver for it is registered.
	 */
	private static final String GRANTED = "com.jalvilix.usbmidi.USB_PERMISSION_GRANTED_ACTION";

	private final List<String> heard = new ArrayList<>();

	@After
	public void tearDown() {
		UsbMidiManager.shutdown(true);
	}

	/**
	 * 0x81 has the direction bit 0x80 set, so it is the IN endpoint, and 0x02 is OUT; both are
	 * bulk with 64-byte packets.
	 */
	public static UsbDevice keyboard() {
		// Audio control interface 0, MIDI streaming interface 1 with bulk OUT 0x02 and IN 0x81.
		UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_AUDIO, 1, 0);
		control.setEndpoints(new UsbEndpoint[0]);
		UsbInterface streaming = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_AUDIO, 3, 0);
		streaming.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		// Configuration 1 with attributes 0x80 and a max power value of 50.
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {control, streaming});
		// Vendor 0x1234, product 0x5678; the strings Maker and Keys are what the holder's name is
		// built from.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Keys",
			"1.0", new UsbConfiguration[] {configuration}, "1", false, false, true, false, false)
			.build(new IUsbSerialReader.Default());
	}

	@Test
	public void grantedKeyboardPlaysInAndOut() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UsbManager usbManager = activity.getSystemService(UsbManager.class);
		// true marks the device as already permitted in the shadow manager.
		shadowOf(usbManager).addOrUpdateUsbDevice(keyboard(), true);
		final List<UsbMidiHolder> attached = new ArrayList<>();
		final List<Thread> attachThreads = new ArrayList<>();
		UsbMidiManager.init(activity, activity, new Keys(), new ErrorListener() {
			public void onError(Exception e) {
			}
		}, new UsbAttachListener() {
			public void onAttach(UsbMidiHolder holder) {
				attachThreads.add(Thread.currentThread());
				attached.add(holder);
			}
		}, new UsbDetachListener() {
			public void onDetach(UsbMidiHolder holder) {
			}
		});

		// The monitor finds the device and asks for access; the system answers once the user
		// agrees.
		Intent granted = new Intent(GRANTED).setPackage(activity.getPackageName())
			.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		// Polls up to 100 times at 50 ms, about five seconds, because the receiver is not yet
		// registered when init returns.
		for (int wait = 0; wait < 100 && !shadowOf(activity.getApplication()).hasReceiverForIntent(granted); wait++)
			Thread.sleep(50);
		activity.sendBroadcast(granted);
		// Runs the main looper so the queued broadcast reaches the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		for (int wait = 0; wait < 100 && attached.isEmpty(); wait++)
			Thread.sleep(50);

		assertEquals(1, attached.size());
		// Probing the device and its pause don't hold up the main thread.
		assertNotSame(Looper.getMainLooper().getThread(), attachThreads.get(0));
		UsbMidiHolder keys = attached.get(0);
		assertEquals("Maker\u00A0Keys", keys.getName());
		assertTrue(keys.hasOutputPorts() && keys.hasReceiver());
		assertEquals(1, UsbMidiManager.getDeviceCount());

		// In the USB MIDI packet, byte 0 holds cable 0 and code index 9 (note-on), 0x92 is note-on
		// on channel 2, then note 60 and velocity 100.
		keys.getReceiver().noteOn(0, 2, 60, 100);
		byte[] packet = new byte[4];
		// Reads the four bytes the receiver sent to the OUT endpoint.
		shadowOf(keys.connection).readOutgoingData(packet);
		assertArrayEquals(new byte[] {0x09, (byte) 0x92, 60, 100}, packet);

		// One note-on packet at the front of a full 64-byte transfer; the zeroed packets after it
		// must yield no event, as the expected text shows.
		byte[] transfer = new byte[64];
		transfer[0] = 0x09;
		transfer[1] = (byte) 0x90;
		transfer[2] = 64;
		transfer[3] = 90;
		shadowOf(keys.connection).writeIncomingData(transfer);
		// Polls up to 100 times at 20 ms, about two seconds, for the input thread to deliver the
		// event.
		for (int wait = 0; wait < 100 && heard.isEmpty(); wait++)
			Thread.sleep(20);
		assertEquals("[on 0 0 64 90]", heard.toString());
	}

	/**
	 * Only note-on records its values, so the assertion shows both which event arrived and its
	 * port, channel, note and velocity.
	 */
	private final class Keys implements PanelListener {
		public void onNoteOn(MidiInputSource s, int port, byte ch, int note, int velocity) { heard.add("on " + port + " " + ch + " " + note + " " + velocity); }
		public void onNoteOff(MidiInputSource s, int port, byte ch, int note, int velocity) { heard.add("off"); }
		public void onPolyPressure(MidiInputSource s, int port, byte ch, int note, int pressure) { heard.add("poly"); }
		public void onControlChange(MidiInputSource s, int port, byte ch, int c, int v) { heard.add("cc"); }
		public void onProgramChange(MidiInputSource s, int port, byte ch, int program) { heard.add("program"); }
		public void onChannelPressure(MidiInputSource s, int port, byte ch, int pressure) { heard.add("pressure"); }
		public void onPitchBend(MidiInputSource s, int port, byte ch, int value) { heard.add("bend"); }
		public void onRegisteredParameter(MidiInputSource s, int port, byte ch, int p, int v) { heard.add("rpn"); }
		public void onNonRegisteredParameter(MidiInputSource s, int port, byte ch, int p, int v) { heard.add("nrpn"); }
		public void onSystemRealtime(MidiInputSource s, int port, int status) { heard.add("realtime"); }
	}
}
