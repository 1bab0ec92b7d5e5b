package app.device;

import android.annotation.TargetApi;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;

import java.io.IOException;

import midi.DeviceEntry;

/**
 * Holds the data for a Java MidiDevice. The intent of this class is to abstract the details of
 * MIDI devices for use in a DeviceManager.
 */
@TargetApi(23)
public class MidiDeviceHolder implements DeviceEntry {

    // Device State
    MidiDevice device; // Java layer device object, hand it back to system to close.
    MidiDeviceInfo deviceInfo; // System MIDI device
    String name = null; // Display name of the device
    MidiPortReceiver[] outputPorts; // when we receive from a device. Messages plumbed into this object.
    MidiOutputDevice receiver; // when we send to a device. Messages plumbed into this object.

    @Override
    public String getName() { return name; }
    @Override
    public boolean hasOutputPorts() { return outputPorts != null && outputPorts.length > 0; }
    @Override
    public boolean hasReceiver() { return receiver != null; }

    public MidiOutputDevice getReceiver() {
        return receiver;
    }

    /**
     * Returns false after close(), because close() clears deviceInfo.
     */
    public boolean isBluetooth() {
        return (deviceInfo == null)
                ? false
                : deviceInfo.getType() == android.media.midi.MidiDeviceInfo.TYPE_BLUETOOTH;
    }

    /**
     * Close the connection
     */
    public void close() {
        // Closes the receivers on the device's output ports first, then the input side, then the
        // device. Fields are cleared as they close, so a second close() does nothing.
        if (outputPorts != null) {
            for (int ip = 0; ip < outputPorts.length; ip++) {
                outputPorts[ip].close();
                outputPorts[ip] = null;
            }
            outputPorts = null;
        }

        if (receiver != null) {
            receiver.close();
            receiver = null;
        }

        // Close the device itself
        if (device != null) {
            // A failing close is ignored, and the device is dropped anyway.
            try {
                device.close();
            } catch (IOException ignored) {
            }
            device = null;
        }

        deviceInfo = null;
        name = null;
    }
}
