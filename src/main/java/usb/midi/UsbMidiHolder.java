package usb.midi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import midi.DeviceEntry;

/**
 * An opened USB MIDI device: its connection, the input that forwards what the device plays and
 * the output that sends to it. Either side may be missing.
 */
public final class UsbMidiHolder implements DeviceEntry {
	UsbDevice device;
	UsbDeviceConnection connection;
	InstrumentInfo instrument;
	UsbMidiOutput bank;
	String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasOutputPorts() {
		return instrument != null;
	}

	@Override
	public boolean hasReceiver() {
		return bank != null;
	}

	// The output that sends MIDI to the device, or null.
	public UsbMidiOutput getReceiver() {
		return bank;
	}

	/**
	 * Stops the input, releases both sides and closes the connection, whether the device was
	 * unplugged (true) or the manager shuts down (false).
	 */
	void release(boolean detached) {
		if (instrument != null) {
			instrument.release();
			instrument = null;
		}
		if (bank != null) {
			bank.release();
			bank = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
