package app.effects;

import audio.filter.Source;

/**
 * Auto Panner's rate and depth, applied to both channels alike: the gain dips by depth as the LFO
 * rises from -1 to 1.
 */
public class Tremolo extends AutoPanner {

    public Tremolo() {
        this.label = "Tremolo";
    }

    @Override
    public void applyEffect(float[][] data, float[][] o2, int length) {
        if (EffectBase.bypass) {
            return;
        }
        float depth = this.panDepth;
        float[] lfo = this.processor.buffer;
        float[] left = data[0];
        float[] right = data[1];
        int flags = Source.MASK;
        float gain = 1.0f;
        for (int i = 0; i < length; i++) {
            // The LFO writes one value per MASK + 1 samples; it is held in between.
            if ((i & flags) == 0) {
                gain = 1.0f - depth * (lfo[i] * 0.5f + 0.5f);
            }
            left[i] *= gain;
            right[i] *= gain;
        }
    }
}
