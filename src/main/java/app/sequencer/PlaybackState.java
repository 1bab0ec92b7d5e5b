package app.sequencer;

/**
 * Starts with index -1, not immediate and not keeping its position; reset restores exactly these values.
 */
public class PlaybackState {
    public int index = -1;

    public boolean immediate = false;

    public boolean keepPosition = false;

    public void reset() {
        index = -1;
        immediate = false;
        keepPosition = false;
    }
}
