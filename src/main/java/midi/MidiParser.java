package midi;

/**
 * Parser state of one incoming MIDI byte stream. MidiPortReceiver keeps one per port and does the
 * parsing itself (running status, split messages, sysex).
 */
public final class MidiParser {
}
