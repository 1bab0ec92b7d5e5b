package midi;

/**
 * A source of incoming MIDI messages (a device port), handed to the listener with each message.
 */
public interface MidiInputSource {
}
