/*
 * Oscillator that reads a 1024-entry table at the truncated phase, without interpolation, writing
 * one sample per BLOCK_SIZE frames and advancing the phase by one block's worth at each step.
 * Pitch modulation and pending start phases from ToneGenerator are picked up at the block where
 * the increment is rebuilt. With sustain set it plays one cycle, then outputs -1 (1 when inverted)
 * until a new start phase clears done.
 */
package audio.filter;

class WavetableGenerator extends ToneGenerator {

    private static final int BLOCK_SIZE = Source.SAMPLE_RATE_BITS;

    final float[] table;

    public WavetableGenerator(float[] table) {
        // The phase wraps at 1024, so a table of any other length is rejected.
        if (table.length != 1024) {
            throw new RuntimeException(
                    "ERROR: Incorrect wavetable length " + table.length + ", should be 1024");
        }
        this.table = table;
    }

    @Override
    public void generate(float[] buffer, int length) {
        Source[] sources = this.sources;
        int[] modes = this.modes;
        boolean enabled = this.enabled;
        boolean sustain = this.sustain;
        boolean reset = this.done;
        boolean dirty = this.dirty;
        float pos = this.phase;

        float inc = this.phaseIncrement;

        float[] f = this.table;

        int i = 0;
        int index;

        int stride = BLOCK_SIZE;

        for (;;) {
            // a finished one-shot cycle outputs -1
            float sample = -1f;
            if (!sustain || !reset) {
                if (sources != null && updatePitch(i, sources, modes) || dirty) {
                    // inc is 1024 × baseFrequency / pitch; 2 Hz at 48000 Hz gives about 0.0427 per
                    // frame.
                    inc = 1024 / (this.pitch / this.baseFrequency);

                    float pendingPhase = this.pendingPhase;
                    if (pendingPhase >= 0) {
                        this.pendingPhase = -1;
                        pos = pendingPhase;
                        reset = false;
                    }
                    dirty = false;
                }

                // A pending phase of 1024 or more is folded back by masking, so 1030 reads entry
                // 6.
                index = (int) pos;
                if (index >= 1024) {
                    index &= (1024 - 1);
                }

                sample = f[index];
            }

            if (enabled) {
                sample = -sample;
            }

            buffer[i] = sample;
            int span = i + stride;

            if (span >= length) break;

            // Each step covers a whole block; a wrap in sustain mode marks the cycle done.
            pos = pos + inc * stride;
            if (pos >= 1024) {
                pos -= 1024;
                if (sustain) {
                    reset = true;
                }
            }

            i = span;
        }

        // Advances by the frames left after the last written sample, so the next call continues
        // where this buffer ends.
        float value = pos + (length - i) * inc;

        if (value >= 1024) {
            value -= 1024;
            if (sustain) {
                reset = true;
            }
        }

        this.phase = value;
        this.phaseIncrement = inc;
        this.done = reset;
        this.dirty = dirty;
    }

}
