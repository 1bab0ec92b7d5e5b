package events;

import app.midi.ConfigSource;

/**
 * Told when a MIDI device is attached or detached, with the output that sends to it.
 */
public interface ChangeListener {
    void onDeviceAttached(ConfigSource receiver);

    void onDeviceDetached(ConfigSource receiver);
}
