package app.effects0;

/**
 * Limiter (simple): nothing passes the threshold; the second knob is make-up gain, 0..24 dB.
 */
public class Effect3 extends Effect0 {

    public Effect3() {
        this.label = "Limiter (simple)";
        this.secondaryLabel = "Gain";
        this.secondaryShortLabel = "Gain";
        this.ratio = Float.POSITIVE_INFINITY;
    }

    private static float makeupFor(int value) {
        return value * 24.0f / 100.0f;
    }

    @Override
    protected void applySecondary(int value) {
        this.makeupDb = makeupFor(value);
    }

    @Override
    public String formatAlternate(int value) {
        return formatDb(makeupFor(value));
    }
}
