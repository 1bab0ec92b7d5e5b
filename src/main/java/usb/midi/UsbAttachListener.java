package usb.midi;

/**
 * Told when a USB MIDI device has been opened and added to UsbMidiManager's list.
 */
public interface UsbAttachListener {
	void onAttach(UsbMidiHolder holder);
}
