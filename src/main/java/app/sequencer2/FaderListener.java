/*
 * Receives a fader's start of movement and then each new progress value.
 */
package app.sequencer2;

/**
 * Fader callbacks.
 */
public interface FaderListener {
    void onStart();

    void onValueChanged(int progress);
}
