package app.effects0;

/**
 * Compressor/Limiter II: detects the mean square level and bends into the ratio over a 6 dB soft
 * knee.
 */
public class Effect1 extends Effect0 {

    public Effect1() {
        this.label = "Compressor/Limiter II";
        this.rms = true;
        this.kneeDb = 6.0f;
    }
}
