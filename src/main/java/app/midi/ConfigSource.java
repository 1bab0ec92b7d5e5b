package app.midi;

/**
 * A MIDI output: sends channel messages to a device. Channels are 0..15, pitch bend is 14-bit.
 */
public abstract class ConfigSource {
    // MIDI in/out as chosen in the settings, set before the device managers start.
    public static boolean enabled = false;
    // Run the output threads at audio priority.
    public static boolean raisePriority = false;

    public abstract void noteOn (int port, int channel, int note, int velocity);

    public abstract void noteOff (int port, int channel, int note, int velocity);

    // Sends a note on now and its note off after duration milliseconds.
    public abstract void noteOnForDuration (int port, int channel, int note, int velocity, long duration);

    public abstract void programChange (int port, int channel, int program);

    public abstract void pitchBend (int port, int channel, int value);

    public abstract void controlChange (int port, int channel, int c, int v);

    // Sends one raw byte, such as a clock or transport message.
    public abstract void sendByte (int port, int b);
}
