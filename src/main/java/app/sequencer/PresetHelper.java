package app.sequencer;

/**
 * Static helper that moves a computed beat pattern into a track set.
 */
public final class PresetHelper extends MeterCalculator {

    public static void applyState(int bars, int beats, TrackSet lp, boolean fullBar) {
        // Width, end tick and seek are applied in that order.
        BeatPattern c = computeBeatPattern(bars, beats, fullBar);
        lp.setWidth(c.subdivision);
        lp.endTick = c.beats;
        lp.seekTo(c.beatUnit);
    }

}
