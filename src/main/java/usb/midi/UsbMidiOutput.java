package usb.midi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;

import app.display.HandlerFactory;
import app.midi.ConfigSource;

/**
 * Sends MIDI to a USB device through a bulk OUT endpoint, one USB MIDI event packet per message.
 * The port is the cable number.
 */
public final class UsbMidiOutput extends ConfigSource {
	private final UsbDeviceConnection connection;
	private final UsbInterface intf;
	private final UsbEndpoint endpoint;
	private final byte[] packet = new byte[4];
	// Held notes end on the main thread; the device is opened on the loading queue, which has no looper.
	private final Handler handler = HandlerFactory.newHandler(Looper.getMainLooper(), null);

	UsbMidiOutput(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint endpoint) {
		this.connection = connection;
		this.intf = intf;
		this.endpoint = endpoint;
		connection.claimInterface(intf, true);
	}

	// The code index of a channel message is its status' high nibble.
	private synchronized void send(int port, int codeIndex, int status, int data1, int data2) {
		packet[0] = (byte) (((port & 15) << 4) | codeIndex);
		packet[1] = (byte) status;
		packet[2] = (byte) data1;
		packet[3] = (byte) data2;
		connection.bulkTransfer(endpoint, packet, 4, 100);
	}

	private void sendChannel(int port, int type, int channel, int data1, int data2) {
		send(port, type >> 4, type | (channel & 15), data1 & 0x7f, data2 & 0x7f);
	}

	@Override
	public void noteOn(int port, int channel, int note, int velocity) {
		sendChannel(port, 0x90, channel, note, velocity);
	}

	@Override
	public void noteOff(int port, int channel, int note, int velocity) {
		sendChannel(port, 0x80, channel, note, velocity);
	}

	@Override
	public void noteOnForDuration(final int port, final int channel, final int note, int velocity, long duration) {
		noteOn(port, channel, note, velocity);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				noteOff(port, channel, note, 0);
			}
		}, duration);
	}

	@Override
	public void programChange(int port, int channel, int program) {
		sendChannel(port, 0xc0, channel, program, 0);
	}

	@Override
	public void pitchBend(int port, int channel, int value) {
		sendChannel(port, 0xe0, channel, value, value >> 7);
	}

	@Override
	public void controlChange(int port, int channel, int c, int v) {
		sendChannel(port, 0xb0, channel, c, v);
	}

	@Override
	public void sendByte(int port, int b) {
		// A single byte travels with code index 15.
		send(port, 15, b, 0, 0);
	}

	void release() {
		handler.removeCallbacksAndMessages(null);
		connection.releaseInterface(intf);
	}
}
