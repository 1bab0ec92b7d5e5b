package app.sequencer2;

import app.ui2.TooltipValueControl;

public final class PairUtils {

    /**
     * Releases the control at the given index of each array whose flag is set
     * and which is not null.
     */
    public static void releasePair(TooltipValueControl[] drumSliders, boolean synthTrackActive, int synthTrackIndex,
                            TooltipValueControl[] synthSliders, boolean drumTrackActive, int drumTrackIndex) {
        // Each flag guards the array passed before it, and each index is used with that same
        // array; the index must lie within that array.
        if (synthTrackActive && drumSliders != null) {
            drumSliders[synthTrackIndex].release();
        }
        if (drumTrackActive && synthSliders != null) {
            synthSliders[drumTrackIndex].release();
        }
    }
}
