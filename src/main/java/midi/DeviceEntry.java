package midi;

/**
 * An opened MIDI device as the device lists show it.
 */
public interface DeviceEntry {
    String getName();

    // True when the device sends MIDI to us through at least one opened port.
    boolean hasOutputPorts();

    // True when we can send MIDI to the device.
    boolean hasReceiver();
}
