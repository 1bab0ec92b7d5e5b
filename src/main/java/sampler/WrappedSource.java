/*
 * Exposes a Sequencer3 as an AudioSource2: hasInput is true when any track is dirty, isPaused when
 * any is busy; setSource must come first.
 */
package sampler;

import app.sequencer.Sequencer3;

public class WrappedSource extends AudioSource2 {
    private Sequencer3 source;

    @Override
    public boolean hasInput() {
        return source.anyTrackDirty();
    }

    @Override
    public boolean isPaused() {
        return source.anyTrackBusy();
    }

    public final void setSource(Sequencer3 source) {
        this.source = source;
    }
}
