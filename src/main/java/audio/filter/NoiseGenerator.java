/*
 * Generates random values in [-1, 1), replacing the target each time the phase passes 1024, and
 * writes one output sample per BLOCK_SIZE frames. With sampleHold set, the output slides linearly
 * from the previous value toward the target across the phase; otherwise it steps. With sustain set
 * it runs a single cycle: after the first wrap, done is set and the output stays at the value
 * recorded in lastValue until a new start phase clears done.
 */
package audio.filter;

import java.util.Random;

class NoiseGenerator extends ToneGenerator {

    private static final int BLOCK_SIZE = Source.SAMPLE_RATE_BITS;
    /**
     * Seeded from the clock and shared by every noise generator instance.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * Value output while a finished one-shot cycle is held.
     */
    private float lastValue = 0;
    /**
     * Start of the interpolation toward heldValue.
     */
    private float nextValue = 0;
    /**
     * Current target, saved across calls.
     */
    private float heldValue = 0;
    private boolean sampleHold;

    public NoiseGenerator(boolean sampleHold) {
        this.sampleHold = sampleHold;
    }

    @Override
    public void generate(float[] buffer, int length) {
        Source[] sources = this.sources;
        int[] modes = this.modes;
        boolean enabled = this.enabled;
        boolean sustain = this.sustain;
        boolean reset = this.done;

        float last = this.lastValue;
        float next = this.nextValue;
        float held = this.heldValue;
        float target;

        boolean sampleHold = this.sampleHold;
        boolean dirty = this.dirty;
        float pos = this.phase;
        float inc = this.phaseIncrement;

        int i = 0;

        int stride = BLOCK_SIZE;
        int span;

        for (;;) {
            // The held value is output, and pitch changes and pending phases are ignored until
            // done is cleared.
            if (sustain && reset) {
                // a finished one-shot cycle holds the last value
                target = held;
                held = last;
            } else {
                // The increment is rebuilt when pitch modulation changed baseFrequency or a setter
                // marked the generator dirty: inc = 1024 × baseFrequency / pitch, so baseFrequency
                // 1 at a 48000 Hz rate gives about 0.0213 per frame, or one wrap per second.
                if (sources != null && updatePitch(i, sources, modes) || dirty) {
                    inc = 1024 / (this.pitch / this.baseFrequency);

                    float pendingPhase = this.pendingPhase;
                    // A pending start phase is applied once, which also resumes a finished
                    // one-shot cycle.
                    if (pendingPhase >= 0) {
                        this.pendingPhase = -1;
                        pos = pendingPhase;
                        reset = false;
                    }

                    // When the rebuilt state sits exactly at phase 0, a fresh interpolation start
                    // and target are drawn.
                    if (pos == 0f) {
                        next = RANDOM.nextFloat() * 2 - 1;
                        held = RANDOM.nextFloat() * 2 - 1;
                    }
                    dirty = false;
                }

                target = held;
                // At phase 512, the output lies halfway between next and the target.
                if (sampleHold) {
                    // interpolate from the previous value to the target
                    held = next + (held - next) * pos / 1024.0f;
                }
            }

            // enabled inverts the sign of the output.
            if (enabled) {
                held = -held;
            }
            buffer[i] = held;

            span = i + stride;

            if (span >= length) {
                break;
            }

            // One step advances the phase by a whole block of frames.
            pos = pos + inc * stride;
            // On a wrap, the old target becomes the interpolation start and a new random value
            // becomes the target; in sustain mode, the first wrap records the finished value and
            // sets done.
            if (pos >= 1024) {
                float value = RANDOM.nextFloat() * 2 - 1;
                pos -= 1024;
                if (sustain) {
                    if (!reset) {
                        lastValue = target;
                        last = target;
                    }
                    reset = true;
                }
                next = target;
                target = value;
            }

            i = span;
            held = target;
        }

        // The phase is advanced by the frames left after the last written sample, so the next call
        // continues from the end of this buffer.
        float end = pos + (length - i) * inc;
        if (end >= 1024) {
            float value = RANDOM.nextFloat() * 2 - 1;
            end -= 1024;
            if (sustain) {
                if (!reset) {
                    lastValue = target;
                }
                reset = true;
            }
            next = target;
            target = value;
        }

        this.nextValue = next;
        this.heldValue = target;
        this.phase = end;
        this.phaseIncrement = inc;
        this.done = reset;
        this.dirty = dirty;
    }
}
