/*
 * Exposes a PatternPlayer as an AudioSource2: hasInput reads its looping flag, isPaused its
 * playing flag; setState must come first.
 */
package sampler;

import app.sequencer.PatternPlayer;

public class FieldSource extends AudioSource2 {
    private PatternPlayer state;

    @Override
    public boolean hasInput() {
        return state.looping;
    }

    @Override
    public boolean isPaused() {
        return state.playing;
    }

    public final void setState(PatternPlayer state) {
        this.state = state;
    }
}
