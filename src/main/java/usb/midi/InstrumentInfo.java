package usb.midi;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import events.PanelListener;
import midi.MidiInputSource;

/**
 * Reads USB MIDI event packets (4 bytes: cable and code index, then the MIDI message) from a bulk
 * IN endpoint on its own thread and hands the messages to the listener. The cable number is the
 * port. System exclusive and common messages are dropped.
 */
final class InstrumentInfo implements MidiInputSource {
	private final UsbDeviceConnection connection;
	private final UsbInterface intf;
	private final UsbRequest request = new UsbRequest();
	private final PanelListener listener;
	private volatile boolean stopped = false;

	InstrumentInfo(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint endpoint, PanelListener listener) {
		this.connection = connection;
		this.intf = intf;
		this.listener = listener;
		connection.claimInterface(intf, true);
		request.initialize(connection, endpoint);
		final ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = buffer.array();
				// Unused packets of a transfer are zero, which no code index below handles.
				while (!stopped) {
					buffer.clear();
					java.util.Arrays.fill(data, (byte) 0);
					if (!request.queue(buffer, data.length)) {
						break;
					}
					if (stopped) {
						request.cancel();
						break;
					}
					if (InstrumentInfo.this.connection.requestWait() != request || stopped) {
						continue;
					}
					for (int i = 0; i + 3 < data.length; i += 4) {
						dispatch(data[i], data[i + 1] & 0xff, data[i + 2] & 0xff, data[i + 3] & 0xff);
					}
				}
				request.close();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	void dispatch(byte header, int status, int data1, int data2) {
		int port = (header >> 4) & 15;
		int codeIndex = header & 15;
		byte channel = (byte) (status & 15);
		if (codeIndex == 15) {
			// Clock, start, continue and stop only, as from a MidiPortReceiver.
			if (status == 248 || status == 250 || status == 251 || status == 252) {
				listener.onSystemRealtime(this, port, status);
			}
			return;
		}
		if (codeIndex < 8) {
			return;
		}
		switch (status & 0xf0) {
			case 0x80:
				listener.onNoteOff(this, port, channel, data1, data2);
				break;
			case 0x90:
				if (data2 == 0)
					listener.onNoteOff(this, port, channel, data1, data2);
				else
					listener.onNoteOn(this, port, channel, data1, data2);
				break;
			case 0xa0:
				listener.onPolyPressure(this, port, channel, data1, data2);
				break;
			case 0xb0:
				listener.onControlChange(this, port, channel, data1, data2);
				break;
			case 0xc0:
				listener.onProgramChange(this, port, channel, data1);
				break;
			case 0xd0:
				listener.onChannelPressure(this, port, channel, data1);
				break;
			case 0xe0:
				listener.onPitchBend(this, port, channel, data1 | data2 << 7);
				break;
		}
	}

	// Stops the reader: the pending transfer is cancelled, so the reader wakes and ends.
	void release() {
		stopped = true;
		request.cancel();
		connection.releaseInterface(intf);
	}
}
