/*
 * Writes count values in [-1, 1) into buffer from one Random seeded with the clock; setListener
 * ignores its argument.
 */
package synth;

import java.util.Random;
import sampler.AudioEncoder;

public class NoiseFiller {
    private static final Random random = new Random(System.currentTimeMillis());

    public void fillRandom(float[] buffer, int count) {
        for (int i = 0; i < count; i++) {
            buffer[i] = (random.nextFloat() * 2f) - 1f;
        }
    }

    public void setListener(AudioEncoder listener) {
        // no-op
    }
}
