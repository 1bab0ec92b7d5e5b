package events;

/**
 * Told of an error that a MIDI device manager caught while connecting a device.
 */
public interface ErrorListener {
    void onError(Exception e);
}
