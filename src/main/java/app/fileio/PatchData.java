/*
 * Plain data holder: start values, note-key slots, byte and boolean settings, a count and four
 * ChannelMap references. It has no behavior, so callers read and write the fields directly.
 */
package app.fileio;

import app.midi.ChannelMap;
import app.midi.NoteKey;

public class PatchData {
    public int startA;
    public int startB;
    public NoteKey[] slotsC;
    public NoteKey slotD;
    public NoteKey[] slotsE;
    public NoteKey slotF;
    public NoteKey slotG;
    public byte byteH;
    public byte byteI;
    public byte byteJ;
    public byte byteK;
    public byte byteL;
    public boolean boolM;
    public boolean boolN;
    public boolean boolO;
    public int countP;
    public ChannelMap envQ;
    public ChannelMap envR;
    public ChannelMap envS;
    public ChannelMap envT;
}
