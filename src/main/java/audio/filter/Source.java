/*
 * Base for the modulation sources, each rendering into buffer, which init sizes to one encoder
 * frame. Consumers read buffer together with looping, which marks values to be mapped from [-1, 1]
 * to [0, 1], and with gain or baseGain as the modulation depth.
 */
package audio.filter;

import app.core.PlaybackSession;
import sampler.AudioEncoder;

public abstract class Source {
    /**
     * Block stride shared by the envelopes and generators.
     */
    public final static int SAMPLE_RATE_BITS = PlaybackSession.bufferSize;
    public final static int MASK = SAMPLE_RATE_BITS - 1;

    public float[] buffer;
    public boolean looping;
    protected float baseGain;
    public float gain;

    public boolean enabled = false;

    protected void init(AudioEncoder encoder, boolean looping) {
        this.looping = looping;
        this.buffer = new float[encoder.getFrameSize()];
        this.gain = 1f;
    }

    public abstract void render(int length);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void reset();

    /**
     * Sets both values; WaveformSelector later overwrites gain with its modulated amplitude, while
     * baseGain keeps this value.
     */
    public void setGain(float volume) {
        gain =
        baseGain = volume;
    }
}
