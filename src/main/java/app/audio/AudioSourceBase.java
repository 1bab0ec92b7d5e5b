/*
 * Abstract base for audio sources built on ParameterHolder, holding a voice array, an optional
 * reverb effect chain and a play state. The voice queries and reset walk the same voices array.
 * Subclasses supply render and stop and may replace reset.
 */
package app.audio;

import audio.dsp.PeakDetector;
import audio.engine.ParameterHolder;
import reverb.Reverb;
import sampler.AudioEncoder;
import sampler.EfxProvider;
import app.effects.EffectBase;

public abstract class AudioSourceBase extends ParameterHolder {
    /**
     * -1 is the idle value: getPlayState reports -1 while it holds, whatever dualMode is.
     */
    public byte state = -1;
    public EfxProvider voices[] = null;

    public Reverb effectChain;
    public boolean dualMode;
    public static boolean sEnabled;

    public void initFromConfig(int voiceCount, int sourceID,
            AudioEncoder audioOptions) {
        // Only sourceID is used here; voiceCount and the encoder options are left for subclasses.
        super.allocate(sourceID);
    }

    // Writes every index in [0, total) that is not listed in excluded into out.
    protected static void fillIndexesExcluding(int[] out, int[] excluded,
                                               int total) {
        // Example: total 5 with excluded {1, 3} writes 0, 2, 4 into out[0..2] and leaves later
        // slots untouched, so out needs room for every kept index; a duplicate or out-of-range
        // excluded value removes nothing extra.
        int index = 0;

        for (int i = 0; i < total; i++) {
            boolean skip = false;

            for (int ex : excluded) {
                if (i == ex) {
                    skip = true;
                    break;
                }
            }

            if (!skip) {
                out[index++] = i;
            }
        }
    }

    public abstract boolean render(float[][] input, int numSamples, long frame);
    public abstract void stop();

    public PeakDetector getRenderInfo() {
        throw new RuntimeException("This function is not available in " + getClass().getSimpleName());
    }

    public int getPlayState() {
        // Returns -1 when idle, otherwise 2 in dual mode and 1 otherwise.
        if (this.state == -1) {
            return -1;
        }
        return dualMode ? 2 : 1;
    }

    public boolean hasActiveVoice() {
        for (EfxProvider voice : this.voices) {
            if (voice.hasEffect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A voice counts only if it has an effect and is not paused, so this is stricter than
     * hasActiveVoice.
     */
    public boolean hasPlayingVoice() {
        for (EfxProvider voice : this.voices) {
            if (voice.hasEffect()) {
                if (!voice.paused) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both the effect chain and the voices array may be null here, so each is checked before its
     * state is cleared.
     */
    public void reset() {
        if (this.effectChain != null) {
            this.effectChain.reset();
        }
        if (this.voices != null) {
            for (EfxProvider voice : this.voices) {
                EffectBase effect = voice.getCurrentEffect();
                if (effect != null) {
                    effect.resetState();
                }
            }
        }
    }

    public void setModulation(float modulation) {
    }

    protected AudioSourceBase() {
        this.state = -1;
        this.voices = null;
    }

}
