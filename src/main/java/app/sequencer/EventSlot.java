/*
 * A poolable note-event record in which -1 and null mean unset; the constructor and recycle both
 * go through reset.
 */
package app.sequencer;

import app.midi.NoteKey;
import app.pool.Resettable;

public class EventSlot extends Resettable {
    public int channel;
    public int length;
    public NoteKey noteOff;
    public NoteKey noteOn;
    public int stepIndex;
    public int trackIndex;
    public int velocity;

    public EventSlot() {
        reset();
    }

    @Override
    public void reset() {
        this.trackIndex = -1;
        this.stepIndex = -1;
        this.noteOn = null;
        this.noteOff = null;
        this.velocity = -1;
        this.length = -1;
        this.channel = -1;
    }

    /**
     * Reports data only once velocity has been set to something other than -1.
     */
    @Override
    public boolean hasMoreData() {
        return this.velocity != -1;
    }

    @Override
    public void recycle() {
        reset();
    }
}
