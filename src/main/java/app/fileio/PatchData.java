package app.fileio;

import app.midi.ChannelMap;
import app.midi.NoteKey;

/**
 * Plain field holder with no methods or checks. The byte fields use Java's signed range, -128 to
 * 127.
 */
public class PatchData {
    public int startIndex;
    public int startOffset;
    public NoteKey[] trackKeys;
    public NoteKey masterKey;
    public NoteKey[] voiceKeys;
    public NoteKey sceneKey;
    public NoteKey fxKey;
    public byte inputChannel;
    public byte outputChannel;
    public byte programNumber;
    public byte bankMsb;
    public byte bankLsb;
    public boolean clockSend;
    public boolean clockReceive;
    public boolean midiThru;
    public int count;
    public ChannelMap trackMap;
    public ChannelMap voiceMap;
    public ChannelMap sceneMap;
    public ChannelMap fxMap;
}
