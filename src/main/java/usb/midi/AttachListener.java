package usb.midi;

import android.hardware.usb.UsbDevice;

/**
 * Told by UsbDeviceMonitor when a USB device that matches the filters may be used.
 */
interface AttachListener {
	void onDeviceAttached(UsbDevice device);
}
