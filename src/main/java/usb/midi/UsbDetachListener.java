package usb.midi;

/**
 * Told when a USB MIDI device is removed, before it is released.
 */
public interface UsbDetachListener {
	void onDetach(UsbMidiHolder holder);
}
