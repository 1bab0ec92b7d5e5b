package app.fileio;

import app.sequencer.PatternPlayer;
import app.sequencer.PlaybackState;
import app.sequencer.EmulatorCore;
import app.sequencer.TrackSet;
import app.sequencer.EntryList;
import app.ui.StatusListener;

/**
 * Data holder for an arrangement: settings tracks, recorded states and file metadata,
 * with adapter methods moving state between memory and the player.
 */
public class Arrangement {
    /** Dirty flag. */
    public boolean dirty;
    /** File-level metadata. Null = absent. */
    public String title;
    public String comment;
    /** Settings tracks. */
    public TrackSet[] tracks;
    /** Recorded states, in order. May be null or empty. */
    public PlaybackState[] events;

    {
    	this.title = null;
    	this.comment = null;
    	this.dirty = false;
    }

    /**
     * Seed the player from this Arrangement. Every track is written; recorded states
     * are written only when their index is below {@link EmulatorCore#threshold}. The listener,
     * if any, is notified after each track and once after the states.
     */
    public void writeTo( PatternPlayer player, StatusListener listener ) {
        TrackSet[] source = tracks;
        // tracks must be non-null. Null elements, such as the empty slots left by initWithTrack,
        // are passed to writeTrack unchanged.
        int       bound  = source.length;
        for (int slot = 0; slot < bound; slot ++) {
            player.setSettingsAt( source[slot], slot );
            // onStart fires once per track and once more after the states. For example, 4 tracks
            // give 5 calls.
            if(listener != null) {
            	listener.onStart();
            }
        }
        PlaybackState[] pb = events;
        if (pb != null && pb.length != 0) {
        	player.clearTakesAndReset();
            for (PlaybackState pbe : pb) {
        		// States whose index is at or above EmulatorCore.threshold are dropped without notice.
        		if(pbe.index < EmulatorCore.threshold) {
        			player.addTake(pbe);
        		}
            }
        	player.selectFirstTake( player.isPendingMode() );
        } else {
        	player.clearTakesAndReset();
        }
        if(listener != null) {
        	listener.onStart();
        }
        // Title and comment are written last, after tracks and states.
        player.sourceName = title;
        player.sourceData = comment;
    }

    /**
     * Read the player's store into this Arrangement. The track array is shared by
     * reference; the recorded states are copied into a new array.
     */
    public void readFrom( PatternPlayer player ) {
    	player.refreshCurrent();
        this.tracks = player.getSettingsArray();
        EntryList master = player.takes;
        // Only the first master.size items are copied. The new array holds the same PlaybackState
        // objects, not copies of them.
        PlaybackState[] events = new PlaybackState[master.size];
        for(int i = 0; i < master.size; i++) {
        	events[i] = master.items[i];
        }
        this.events = events;
    }

    /**
     * Seed this {@code Arrangement} with a single track in slot 0.
     * The remaining slots are explicitly nulled; the span is exactly
     * {@link EmulatorCore#threshold}.
     */
    public void initWithTrack(TrackSet track) {
        // EmulatorCore.threshold must be at least 1, or the write to index 0 throws.
        this.tracks = new TrackSet[EmulatorCore.threshold];
        // A new Java array already holds nulls; this loop only makes that explicit.
        for (int i = 0; i < EmulatorCore.threshold; i++) {
            this.tracks[i] = null;
        }
        this.tracks[0] = track;
    }
}
