package usb.midi;

import android.hardware.usb.UsbDevice;

/**
 * Told by UsbDeviceMonitor when an attached USB device is unplugged.
 */
interface DetachListener {
	void onDeviceDetached(UsbDevice device);
}
