package events;

import midi.MidiInputSource;

/**
 * Receives the MIDI messages decoded from a device port or USB endpoint. Channels are 0..15;
 * pitch bend and (N)RPN values are 14-bit.
 */
public interface PanelListener {
    void onNoteOn(MidiInputSource source, int port, byte channel, int note, int velocity);

    void onNoteOff(MidiInputSource source, int port, byte channel, int note, int velocity);

    void onPolyPressure(MidiInputSource source, int port, byte channel, int note, int pressure);

    void onControlChange(MidiInputSource source, int port, byte channel, int controller, int value);

    void onProgramChange(MidiInputSource source, int port, byte channel, int program);

    void onChannelPressure(MidiInputSource source, int port, byte channel, int pressure);

    void onPitchBend(MidiInputSource source, int port, byte channel, int value);

    void onRegisteredParameter(MidiInputSource source, int port, byte channel, int parameter, int value);

    void onNonRegisteredParameter(MidiInputSource source, int port, byte channel, int parameter, int value);

    void onSystemRealtime(MidiInputSource source, int port, int status);
}
