/*
 * Low-frequency modulation source that owns one generator per entry of WAVEFORM_NAMES and renders
 * only the active one into buffer. configure gives all generators the same sources and mode
 * arrays, so setSourceMode and clearSourceMode reach every generator. Mode 0 sources bend pitch
 * inside the generators, and mode 1 sources scale this source's gain through mixSources.
 * selectWaveform hands phase, rate, inversion and the sustain flag over to the newly active
 * generator, because the other setters act only on the active generator.
 */
package audio.filter;

import java.util.Arrays;

import sampler.AudioEncoder;
import wavetable.Waveform;

public class WaveformSelector extends Source {

    /**
     * Labels in the same order as generators; index selects from both.
     */
    protected final static String[] WAVEFORM_NAMES = {
            "Triangle", "Saw", "Pulse", "Random",
            "Random Smooth", "Triple Peak", "Sine",
    };

    public int waveform;

    /**
     * True only when setWaveform receives 2; it puts the active generator into one-shot mode.
     */
    public boolean sustain;

    // Modulation sources and their modes (-1 = off, 0 = pitch, 1 = amplitude)
    private Source[] sources;
    private int[] sourceModes;

    /**
     * Index 3 steps between random values, and index 4 interpolates them.
     */
    protected final ToneGenerator[] generators = {
            new WavetableGenerator(Waveform.TRIANGLE.getTable()),
            new WavetableGenerator(Waveform.SAW.getTable()),
            new WavetableGenerator(Waveform.PULSE.getTable()),
            new NoiseGenerator(false),
            new NoiseGenerator(true),
            new WavetableGenerator(Waveform.TRIPLE_PEAK.getTable()),
            new WavetableGenerator(Waveform.SINE.getTable()),
    };

    /**
     * Position in generators of the active generator.
     */
    public int index = 0;
    private ToneGenerator activeGenerator = generators[0];
    /**
     * Frequency last passed to setRate; it is handed to a generator when that generator becomes
     * active.
     */
    public float rate = 1.0f;

    @Override
    public void render(int frames) {
        // Amplitude is modulated once per render call, from sample 0 of each source buffer.
        if (sources != null) {
            mixSources(0, sources, sourceModes);
        }

        activeGenerator.generate(buffer, frames);
    }

    @Override
    public void setEnabled(boolean mode) {
        // Only the active generator receives the inversion flag; selectWaveform copies it to the
        // next one.
        ToneGenerator current = activeGenerator;
        current.enabled = mode;

        this.enabled = mode;
    }

    @Override
    public void reset() {
        // Phase 0 is applied at the active generator's next generate call.
        activeGenerator.setFrequencyStart(0);
    }

    public void setSourceMode(int sourceIndex, int mode) {
        // sourceModes exists only after configure has run with non-null sources.
        sourceModes[sourceIndex] = mode;
    }

    /**
     * Starts from this source's own baseGain; each amplitude-mode source with non-zero baseGain
     * adds its buffer value (mapped to [0, 1] if looping) times that gain, clamped to [0, 1] after
     * each source. With a base of 0.8 and one looping source with baseGain 0.5 at -0.6, the sum is
     * 0.8 + 0.2 × 0.5 = 0.9.
     */
    protected final void mixSources(int index, Source[] sources, int[] modes) {
        float baseAmplitude = this.baseGain;

        int size = sources.length;
        for (int i = 0; i < size; i++) {
            Source source = sources[i];

            float gain = source.baseGain;

            if (gain != 0.0f) {
                int mode = modes[i];

                if (mode == 1) {
                    float scale = source.looping ?
                            (source.buffer[index] * 0.5f + 0.5f) : source.buffer[index];

                    baseAmplitude += scale * gain;

                    // Clamp amplitude to valid range
                    if (baseAmplitude > 1.0f) {
                        baseAmplitude = 1.0f;
                    } else if (baseAmplitude < 0.0f) {
                        baseAmplitude = 0.0f;
                    }
                }
            }
        }

        // Update current amplitude if changed
        if (baseAmplitude != this.gain) {
            this.gain = baseAmplitude;
        }
    }

    /**
     * Returns the index after the current one without storing it, wrapping after the last of the
     * seven generators.
     */
    public int nextWaveform() {
        int next = index + 1;
        return next > 6 ? 0 : next;
    }

    public float getPhase() {
        ToneGenerator current = activeGenerator;
        return current.phase;
    }

    public void configure(AudioEncoder encoder, Source[] sources) {
        // modes stays null when there are no sources, and the generators then skip pitch
        // modulation.
        int[] modes = null;

        if (sources != null) {
            modes = new int[sources.length];
            Arrays.fill(modes, -1);
            this.sourceModes = modes;
        }

        this.sources = sources;

        // Looping true makes consumers map this output from [-1, 1] to [0, 1].
        super.init(encoder, true);

        ToneGenerator[] gens = generators;
        for (ToneGenerator gen : gens) {
            gen.configure(encoder, sources, modes);
        }
    }

    public void setWaveform(int value) {
        waveform = value;
        // waveform is separate from index; only the value 2 turns on one-shot mode.
        sustain = value == 2;
        activeGenerator.sustain = sustain;
    }

    public void setRate(float value) {
        this.rate = value;
        // Only the active generator gets the new frequency; the others receive rate when they are
        // selected.
        activeGenerator.setFrequency(value);
    }

    public void selectWaveform(int type) {
        ToneGenerator current = activeGenerator;

        // The outgoing phase is queued in the new generator, so switching waveforms keeps the
        // position in the cycle.
        float currentVolume = current.phase;

        this.index = type;

        activeGenerator =
                current = generators[type];
        current.setFrequencyAndPhase(rate, currentVolume);
        current.enabled = enabled;

        // Reapplies the stored waveform value so the new generator gets the same sustain flag.
        setWaveform(waveform);
    }

    public void setPhase(float position) {
        // Negative positions are ignored.
        activeGenerator.setFrequencyStart(position);
    }

    public void resetPhase() {
        // Sets the phase at once and also queues it for the next generate call.
        activeGenerator.setStart(0.0f);
    }

    public void clearSourceMode(int sourceIndex) {
        sourceModes[sourceIndex] = -1;
    }

}
