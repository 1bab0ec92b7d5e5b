package app.sequencer;

/**
 * Static helpers that move a computed beat pattern into a band layout and back.
 */
public final class EqualizerHelper extends MeterCalculator {

    /**
     * The denominator is set before the numerator and scale. setDenominator skips an unchanged
     * value.
     */
    public static void applyState(int bars, int beats, BandLayout el, boolean fullBar) {
        BeatPattern c = computeBeatPattern(bars, beats, fullBar);
        el.setDenominator(c.subdivision);
        el.numerator = c.beats;
        el.setScale(c.beatUnit);
    }

    public static MeterInfo toSnapshot(BandLayout el, boolean convertEnabled) {
        // The scale is passed before the denominator.
        return computeMeter(el.numerator, el.scale, el.denominator, convertEnabled);
    }
}
