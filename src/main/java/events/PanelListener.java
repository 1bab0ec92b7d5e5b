package events;

import midi.Canvas2;

/**
 * Receives the MIDI messages decoded from a device port or USB endpoint. Channels are 0..15;
 * pitch bend and (N)RPN values are 14-bit.
 */
public interface PanelListener {
    void onNoteOn(Canvas2 source, int port, byte channel, int note, int velocity);

    void onNoteOff(Canvas2 source, int port, byte channel, int note, int velocity);

    void onPolyPressure(Canvas2 source, int port, byte channel, int note, int pressure);

    void onControlChange(Canvas2 source, int port, byte channel, int controller, int value);

    void onProgramChange(Canvas2 source, int port, byte channel, int program);

    void onChannelPressure(Canvas2 source, int port, byte channel, int pressure);

    void onPitchBend(Canvas2 source, int port, byte channel, int value);

    void onRegisteredParameter(Canvas2 source, int port, byte channel, int parameter, int value);

    void onNonRegisteredParameter(Canvas2 source, int port, byte channel, int parameter, int value);

    void onSystemRealtime(Canvas2 source, int port, int status);
}
