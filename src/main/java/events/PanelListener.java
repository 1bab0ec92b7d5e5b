package events;

import app.device.MidiPortReceiver;

/**
 * Receives the MIDI messages that a MidiPortReceiver decodes from its port. Channels are 0..15;
 * pitch bend and (N)RPN values are 14-bit.
 */
public interface PanelListener {
    void onNoteOn(MidiPortReceiver source, int port, byte channel, int note, int velocity);

    void onNoteOff(MidiPortReceiver source, int port, byte channel, int note, int velocity);

    void onPolyPressure(MidiPortReceiver source, int port, byte channel, int note, int pressure);

    void onControlChange(MidiPortReceiver source, int port, byte channel, int controller, int value);

    void onProgramChange(MidiPortReceiver source, int port, byte channel, int program);

    void onChannelPressure(MidiPortReceiver source, int port, byte channel, int pressure);

    void onPitchBend(MidiPortReceiver source, int port, byte channel, int value);

    void onRegisteredParameter(MidiPortReceiver source, int port, byte channel, int parameter, int value);

    void onNonRegisteredParameter(MidiPortReceiver source, int port, byte channel, int parameter, int value);

    void onSystemRealtime(MidiPortReceiver source, int port, int status);
}
