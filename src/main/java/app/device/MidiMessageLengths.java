package app.device;

/**
 *  MIDI message length tables.
 */
public class MidiMessageLengths {
    static final public int[] channelMessageLengths =
        new int[] { 3, 3, 3, 3, 2, 2, 3 };

    /** Byte lengths of system common and system real-time
     *  messages.
     */
    static final public int[] systemMessageLengths =
        new int[] { 1, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * For 0xF0 and above the low nibble selects the length; for 0x80 to 0xEF it is the high nibble
     * minus 8. Example: 0xC5 gives index 4, length 2. Data bytes give 0.
     */
    public static int getMessageLength (int status) {
        if (status >= 0xf0)
            return systemMessageLengths [status & 0xf];
        if (status >= 0x80)
            return channelMessageLengths [(status >> 4) - 0x8];
        return 0;
    }

}
