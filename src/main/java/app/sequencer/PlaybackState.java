package app.sequencer;

/**
 * Starts with index -1, not paused and not looping; reset restores exactly these values.
 */
public class PlaybackState {
    public int index = -1;

    public boolean paused = false;

    public boolean looping = false;

    public void reset() {
        index = -1;
        paused = false;
        looping = false;
    }
}
