package app.effects0;

/**
 * Compressor (simple): a fixed 10 ms attack; the third knob is make-up gain, 0..24 dB.
 */
public class Effect2 extends Effect0 {

    public Effect2() {
        this.label = "Compressor (simple)";
        this.tertiaryLabel = "Gain";
        this.tertiaryShortLabel = "Gain";
    }

    private static float makeupFor(int value) {
        return value * 24.0f / 100.0f;
    }

    @Override
    protected void applyTertiary(int value) {
        this.makeupDb = makeupFor(value);
    }

    @Override
    protected String formatTertiary(int value) {
        return formatDb(makeupFor(value));
    }
}
