package events;

import app.device.MidiOutputDevice;

/**
 * Told when a MIDI device is attached or detached.
 */
public interface ChangeListener {
    void onDeviceAttached(MidiOutputDevice receiver);

    void onDeviceDetached(MidiOutputDevice receiver);
}
