/*
 * Drives one instrument's oscillator voices from control values. Each setting goes either to the
 * VoiceSet outputs, when the alternate engine is on, or to the row of voices chosen by mode. The
 * constructor builds six rows, each with its own voice class and as many voices as the unison
 * maximum, plus one VoiceSet per unison voice. Each setter stores its value before forwarding it,
 * and setMode and setEngine replay every stored value so the newly chosen target matches.
 * initialize must run before rendering or the voice-state methods, because it creates the shared
 * Modulation states and resets every voice.
 */
package synth;

import app.collections.ObjectList;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class VoiceManager {
    /**
     * Filter modes handed to the noise filter, indexed by cutoffIndex; filterNames holds the label
     * for the same index.
     */
    private static final int[] cutoffTable = {1, 3, 2};
    private static final String[] filterNames = {"LP", "BP", "HP"};

    /**
     * 3 / 126, about 0.0238, so a knob span of 126 steps covers the three filter slots.
     */
    private static final float cutoffScale = cutoffTable.length / 126.0f;
    private static final int cutoffTableLength = cutoffTable.length;

    /**
     * Row of voiceGroups in use, 0 to 5; code here casts row 4 to NoiseSynthVoice and row 5 to
     * PairedSynthVoice.
     */
    private int mode = 0;
    private int unisonVoices = 1;
    /**
     * Derived filter slot; cutoffKnob holds the last setCutoffIndex argument and panValue the last
     * setCutoffKnob argument.
     */
    private int cutoffIndex;
    private int cutoffKnob;
    private int unisonSpread;
    private int resonance;
    private int panValue;

    public float frequency = 440.0f;
    /**
     * One VoiceSet per unison voice, used in place of the oscillator rows while alternateEngine is
     * set.
     */
    public VoiceSet[] outputs;

    private final OscillatorVoice[][] voiceGroups;
    private final int maxVoices;
    private boolean alternateEngine = false;
    private boolean unisonEnabled = false;
    private float detuneAmount = 0.0f;
    /**
     * Turns pitch into frequency using the bias, index, time offset and mode given by the setters
     * below.
     */
    private FastMath tuning = new FastMath();
    private float pitch = 440.0f;
    private float modulation = 0.0f;
    private boolean holdPedal = false;
    private boolean glide = false;
    private float gain = 0.0f;
    private boolean stereoEnabled;
    private OscillatorVoice[] activeVoices;
    /**
     * Null until initialize runs; the same Modulation objects are handed to every voice and every
     * VoiceSet.
     */
    private Oscillator.Modulation[] voiceStates;

    public VoiceManager(boolean enableStereo, int maxUnisonVoices) {
        // maxUnisonVoices must be one of the counts that updateDetune handles.
        if (maxUnisonVoices == 1 || maxUnisonVoices == 2 || maxUnisonVoices == 3 || maxUnisonVoices == 5) {
            if (maxUnisonVoices <= 5) {
                this.maxVoices = maxUnisonVoices;
                this.stereoEnabled = enableStereo;
                // Row order fixes the mode numbers: 0 BlendedWavetableOscillator, 1
                // WavetableOscillator, 2 ClampedOscillator, 3 InterpolatingOscillator, 4
                // NoiseSynthVoice, 5 PairedSynthVoice. Only rows 4 and 5 take the stereo flag.
                OscillatorVoice[][] voices = new OscillatorVoice[][]{
                        new OscillatorVoice[maxUnisonVoices],
                        new OscillatorVoice[maxUnisonVoices],
                        new OscillatorVoice[maxUnisonVoices],
                        new OscillatorVoice[maxUnisonVoices],
                        new OscillatorVoice[maxUnisonVoices],
                        new OscillatorVoice[maxUnisonVoices]};
                VoiceSet[] sets = new VoiceSet[maxUnisonVoices];
                for (int i = 0; i < maxUnisonVoices; ++i) {
                    voices[0][i] = new BlendedWavetableOscillator();
                    voices[1][i] = new WavetableOscillator();
                    voices[2][i] = new ClampedOscillator();
                    voices[3][i] = new InterpolatingOscillator();
                    voices[4][i] = new NoiseSynthVoice(enableStereo);
                    voices[5][i] = new PairedSynthVoice(enableStereo);
                    sets[i] = new VoiceSet();
                }
                this.voiceGroups = voices;
                // Mode 0 is active until setMode runs.
                this.activeVoices = this.voiceGroups[this.mode];
                this.outputs = sets;

            } else {
                throw new RuntimeException("ERROR: maxUnisonVoices cannot be higher than 5");
            }
        } else {
            throw new RuntimeException("ERROR: maxUnisonVoices must be one of the following: 1, 2, 3, 5");
        }
    }

    public void setUnisonVoices(int unisonVoices) {
        // Counts above the maximum are cut to it, with no lower bound. A count outside 1, 2, 3 and
        // 5, such as 4 with a maximum of 5, matches no case in updateDetune and leaves the detune
        // as it was.
        if (unisonVoices > maxVoices) {
            unisonVoices = maxVoices;
        }

        int previousVoices = this.unisonVoices;
        this.unisonVoices = unisonVoices;

        // Only a real change re-detunes and re-sends the pitch; oscillator voices are marked dirty
        // only while unison is on.
        if (unisonVoices != previousVoices) {
            updateDetune(true);
            if (unisonEnabled && !alternateEngine) {
                for (OscillatorVoice voice : activeVoices) {
                    voice.markDirty();
                }
            }

        }
    }

    public void setGlide(boolean glide) {
        this.glide = glide;
        // The same flag means hold on VoiceSets and filter enable on oscillator voices.
        if (alternateEngine) {
            for (VoiceSet set : outputs) {
                set.setHold(glide);
            }
        } else {
            for (OscillatorVoice voice : activeVoices) {
                voice.setFilterEnabled(glide);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        this.activeVoices = voiceGroups[mode];
        // Paired voices keep their own spread, so entering mode 5 pushes the stored spread to them
        // before the replay.
        if (mode == 5 && !alternateEngine) {
            for (OscillatorVoice voice : activeVoices) {
                ((PairedSynthVoice) voice).setSpread(unisonSpread);
            }
        }
        // Replays every stored setting into the newly active row, with setGain last. panValue and
        // cutoffKnob go back to the setters that stored them, in that order.
        updateVoices();
        updateDetune(false);
        setPitch(pitch);
        setModulation(modulation);
        setHoldPedal(holdPedal);
        setGlide(glide);
        setResonance(resonance);
        if (stereoEnabled) {
            setCutoffKnob(panValue);
            setCutoffIndex(cutoffKnob);
        }
        setGain(gain);
    }

    public void restartUnison() {
        // Acts only while the first VoiceSet is releasing; it then sends noteOff to that set and,
        // with unison on, to the other sounding sets.
        if (alternateEngine && outputs[0].isReleasing()) {
            outputs[0].noteOff();
            if (unisonEnabled) {
                for (int voice = 1; voice < unisonVoices; ++voice) {
                    outputs[voice].noteOff();
                }
            }

        }
    }

    public void resetOverride(int voiceIndex) {
        // -1 clears this state's override index; updateVoices then refreshes the states of rows 4
        // and 5.
        this.voiceStates[voiceIndex].index = -1;
        updateVoices();
    }

    public void releaseVoice(int voiceIndex) {
        // scaled is the flag computePhaseStep checks to route a source into input B.
        this.voiceStates[voiceIndex].scaled = false;
        updateVoices();
    }

    public void setVoiceOverride(int voiceIndex, int value) {
        this.voiceStates[voiceIndex].index = value;
        updateVoices();
    }

    public void holdVoice(int voiceIndex) {
        this.voiceStates[voiceIndex].scaled = true;
        updateVoices();
    }

    void updateVoices() {
        if (!alternateEngine) {
            // The row of the mode is read, not activeVoices: setMode, on another thread, sets the
            // mode before the row, and the old row does not hold these voices.
            if (mode == 5) {
                // Only rows 5 and 4 have per-voice states to refresh; other rows and the alternate
                // engine skip this.
                for (OscillatorVoice voice : voiceGroups[5]) {
                    ((PairedSynthVoice) voice).updateStates();
                }
            } else if (mode == 4) {
                for (OscillatorVoice voice : voiceGroups[4]) {
                    ((NoiseSynthVoice) voice).updateStates();
                }
            }
        }
    }

    public void render(float[][] output, int numSamples) {
        // Voice 0 always renders; the others render only with unison on, each into its own row, so
        // output needs unisonVoices rows.
        activeVoices[0].renderVoice(output[0], null, 0.0f, 1.0f, null, 0.0f, 1.0f, numSamples);
        if (unisonEnabled) {
            for (int voice = 1; voice < unisonVoices; ++voice) {
                activeVoices[voice].renderVoice(output[voice], null, 0.0f, 1.0f, null, 0.0f, 1.0f, numSamples);
            }
        }

    }

    public boolean processBlock(float[][][] output, float[][][] modOutput, float startPhase, float endPhase, float[][][] modData, float modStart, float modEnd, int numSamples) {
        if (alternateEngine) {
            // The alternate path returns false if any rendered set returns false, while the
            // oscillator path always returns true. Only the first channel of each voice's modData
            // entry is passed on.
            boolean rendered = outputs[0].render(output[0], modData != null ? modData[0][0] : null, modStart, modEnd, numSamples);
            if (unisonEnabled) {
                for (int voice = 1; voice < unisonVoices; ++voice) {
                    if (!outputs[voice].render(output[voice], modData != null ? modData[voice][0] : null, modStart, modEnd, numSamples)) {
                        rendered = false;
                    }
                }
            }
            return rendered;
        } else {
            // Each oscillator voice writes only the first channel of its output and modOutput
            // entries; a null modOutput or modData passes null through.
            activeVoices[0].renderVoice(output[0][0], modOutput != null ? modOutput[0][0] : null, startPhase, endPhase, modData != null ? modData[0][0] : null, modStart, modEnd, numSamples);
            if (unisonEnabled) {
                for (int voice = 1; voice < unisonVoices; ++voice) {
                    activeVoices[voice].renderVoice(output[voice][0], modOutput != null ? modOutput[voice][0] : null, startPhase, endPhase, modData != null ? modData[voice][0] : null, modStart, modEnd, numSamples);
                }
            }
            return true;
        }
    }

    public float getFrequency() {
        // Reads outputLevel from the first set's primary voice, or from the first voice of the
        // active row.
        return alternateEngine ? this.outputs[0].primaryVoice.outputLevel : this.activeVoices[0].outputLevel;
    }

    public int getVoiceIndex() {
        return alternateEngine ? this.outputs[0].currentPosition() : this.activeVoices[0].nextStage();
    }

    public int getEnvelopeState() {
        return this.tuning.nextMode();
    }

    public int getNextMode() {
        int nextMode = this.mode + 1;
        // Wraps after the last row, so mode 5 gives 0.
        return nextMode > 5 ? 0 : nextMode;
    }

    public String getFilterName() {
        if (alternateEngine) {
            return this.tuning.describe();
        } else {
            if (mode == 5) {
                return ((PairedSynthVoice) activeVoices[0]).envelopeLow.describe();
            } else if (mode == 4 && stereoEnabled && !holdPedal && tuning.mode == 2) {
                return ((NoiseSynthVoice) activeVoices[0]).noiseFilter.formatFrequency(frequency);
            } else {
                return tuning.describe();
            }
        }
    }

    public String getSecondaryName() {
        if (alternateEngine) {
            return this.tuning.formatOffset();
        } else {
            if (mode == 5) {
                return ((PairedSynthVoice) activeVoices[0]).envelopeHigh.describe();
            } else if (mode == 4 && stereoEnabled && !holdPedal) {
                return filterNames[cutoffIndex];
            } else {
                return tuning.formatOffset();
            }
        }
    }

    public void initialize(AudioEncoder encoder, ObjectList<VoiceSettings> settings, Source[] sources, WaveformSelector wavetable) {
        // One Modulation per source, so sources and states share indices.
        int voiceCount = sources.length;
        Oscillator.Modulation[] voiceMods = new Oscillator.Modulation[voiceCount];

        for (int i = 0; i < voiceCount; ++i) {
            voiceMods[i] = new Oscillator.Modulation();
        }

        this.voiceStates = voiceMods;
        OscillatorVoice[][] voices = voiceGroups;
        // Resets all six rows, not only the active one; the first of these resets also builds
        // OscillatorVoice's shared tables at this encoder's rate.
        for (OscillatorVoice[] voiceList : voices) {
            for (OscillatorVoice voice : voiceList) {
                voice.reset(encoder, sources, voiceMods, wavetable);
            }
        }

        VoiceSet[] sets = outputs;
        for (VoiceSet set : sets) {
            set.initialize(encoder, settings, sources, voiceMods, wavetable);
        }

        // Zeroes spread, knob, index and gain through their setters, which forward each value to
        // the active target.
        setUnisonSpread(0);
        setCutoffKnob(0);
        setCutoffIndex(0);
        setGain(0.0f);
    }

    public boolean isActive() {
        return alternateEngine && outputs[0].isHeld();
    }

    // Gives each unison voice its detune and offset for the current voice count.
    void updateDetune(boolean updatePitch) {
        if (unisonEnabled) {
            if (alternateEngine) {
                // The first argument scales with detuneAmount and is symmetric around 0: with
                // three sets and detuneAmount 1 it is 0, -0.8 and 0.8. The second argument is a
                // fixed value per set.
                switch (unisonVoices) {
                    case 1:
                        outputs[0].setStereoGain(0.0f, 0.0f);
                        break;
                    case 2:
                        outputs[0].setStereoGain(-0.6f * detuneAmount, 0.0f);
                        outputs[1].setStereoGain(0.6f * detuneAmount, 0.5f);
                        break;
                    case 3:
                        outputs[0].setStereoGain(0.0f, 0.0f);
                        outputs[1].setStereoGain(-0.8f * detuneAmount, 0.3333f);
                        outputs[2].setStereoGain(0.8f * detuneAmount, 0.6667f);
                        break;
                    case 5:
                        outputs[0].setStereoGain(0.0f, 0.0f);
                        outputs[1].setStereoGain(0.5f * detuneAmount, 0.5f);
                        outputs[2].setStereoGain(-1.0f * detuneAmount, 0.3333f);
                        outputs[3].setStereoGain(-0.5f * detuneAmount, 0.1667f);
                        outputs[4].setStereoGain(1.0f * detuneAmount, 0.6667f);
                        break;
                    default:
                        break;
                }
            } else {
                // Oscillator voices get the same detunes plus a start position, which setPitch
                // turns into initialPhase; 0.3333 gives about 1365.
                switch (unisonVoices) {
                    case 1:
                        activeVoices[0].setPitch(0.0f, 0.0f);
                        break;
                    case 2:
                        activeVoices[0].setPitch(-0.6f * detuneAmount, 0.0f);
                        activeVoices[1].setPitch(0.6f * detuneAmount, 0.5f);
                        break;
                    case 3:
                        // Rows 2, 3 and 5 put both outer voices at 0.5 instead of a third and two
                        // thirds.
                        if (mode != 2 && mode != 3 && mode != 5) {
                            activeVoices[0].setPitch(0.0f, 0.0f);
                            activeVoices[1].setPitch(-0.8f * detuneAmount, 0.3333f);
                            activeVoices[2].setPitch(0.8f * detuneAmount, 0.6667f);
                        } else {
                            activeVoices[0].setPitch(0.0f, 0.0f);
                            activeVoices[1].setPitch(-0.8f * detuneAmount, 0.5f);
                            activeVoices[2].setPitch(0.8f * detuneAmount, 0.5f);
                        }
                    // Case 3 falls through to this break; case 5 comes last and needs none.
                    default:
                        break;
                    case 5:
                        // With five voices, rows 2, 3 and 5 alternate 0.25 and 0.75 instead of
                        // steps of a sixth.
                        if (mode != 2 && mode != 3 && mode != 5) {
                            activeVoices[0].setPitch(0.0f, 0.0f);
                            activeVoices[1].setPitch(0.5f * detuneAmount, 0.5f);
                            activeVoices[2].setPitch(-1.0f * detuneAmount, 0.3333f);
                            activeVoices[3].setPitch(-0.5f * detuneAmount, 0.1667f);
                            activeVoices[4].setPitch(1.0f * detuneAmount, 0.6667f);
                        } else {
                            activeVoices[0].setPitch(0.0f, 0.0f);
                            activeVoices[1].setPitch(0.5f * detuneAmount, 0.25f);
                            activeVoices[2].setPitch(-1.0f * detuneAmount, 0.75f);
                            activeVoices[3].setPitch(-0.5f * detuneAmount, 0.25f);
                            activeVoices[4].setPitch(1.0f * detuneAmount, 0.75f);
                        }
                }
            }
        } else if (alternateEngine) {
            // With unison off, every set and every voice of the row returns to zero detune, not
            // only the first unisonVoices.
            for (VoiceSet set : outputs) {
                set.setStereoGain(0.0f, 0.0f);
            }
        } else {
            for (OscillatorVoice voice : activeVoices) {
                voice.setPitch(0.0f, 0.0f);
            }
        }
        // setMode and setEngine pass false because they call setPitch themselves straight
        // afterwards.
        if (updatePitch) {
            setPitch(pitch);
        }
    }

    public final void setDelay(int sampleCount) {
        // Alternate sets get a noteOn with the sample count; oscillator voices are only marked
        // dirty.
        if (alternateEngine) {
            for (VoiceSet set : outputs) {
                set.noteOn(sampleCount);
            }
        } else {
            for (OscillatorVoice voice : activeVoices) {
                voice.markDirty();
            }
        }
    }

    public void setResonance(int resonance) {
        this.resonance = resonance;
        if (alternateEngine) {
            for (VoiceSet set : outputs) {
                set.setModulation(resonance);
            }
        } else {
            for (OscillatorVoice voice : activeVoices) {
                voice.setStage(resonance);
            }
        }
    }

    public void setEngine(boolean useAlternative) {
        // Switching engine replays every stored setting, as setMode does, so the newly chosen
        // outputs start in the same state.
        this.alternateEngine = useAlternative;
        updateVoices();
        updateDetune(false);
        setPitch(pitch);
        setModulation(modulation);
        setHoldPedal(holdPedal);
        setGlide(glide);
        setResonance(resonance);
        if (stereoEnabled) {
            setCutoffKnob(panValue);
            setCutoffIndex(cutoffKnob);
        }
        setGain(gain);
    }

    public void setGain(float value) {
        gain = value;
        // In oscillator mode 5 the value is a bend on each paired voice; otherwise it biases the
        // tuning and the frequency is recomputed.
        if (mode == 5 && !alternateEngine) {
            for (OscillatorVoice voice : activeVoices) {
                ((PairedSynthVoice) voice).setBend(value);
            }
        } else {
            tuning.setBias(value);
            setPitch(pitch);
        }
    }

    public void setPitch(float value) {
        this.pitch = value;
        // frequency is computed in every mode, but in oscillator mode 5 the paired voices get the
        // raw value while other rows get the computed frequency.
        this.frequency = tuning.compute(value);

        if (alternateEngine) {
            for (VoiceSet set : outputs) {
                set.setPitch(frequency);
            }
        } else {
            if (mode == 5) {
                for (OscillatorVoice voice : activeVoices) {
                    ((PairedSynthVoice) voice).setLevel(value);
                }
            } else {
                for (OscillatorVoice voice : activeVoices) {
                    voice.setLevel(frequency);
                }
            }
        }
    }

    public void setModulation(float amount) {
        this.modulation = amount;

        if (alternateEngine) {
            for (VoiceSet set : outputs) {
                set.setVolume(amount);
            }
        } else {
            for (OscillatorVoice voice : activeVoices) {
                voice.setGain(amount);
            }
        }
    }

    public void setHoldPedal(boolean state) {
        this.holdPedal = state;
        if (!alternateEngine) {
            for (OscillatorVoice voice : activeVoices) {
                voice.setHardSync(state);
            }

            // setCutoffIndex drives the noise filter only with the pedal up, so in mode 4 both
            // cutoff settings are replayed whenever the pedal changes.
            if (mode == 4 && stereoEnabled) {
                setCutoffKnob(panValue);
                setCutoffIndex(cutoffKnob);
            }
        }
    }

    public void setCutoffKnob(int index) {
        panValue = index;
        if (mode == 5 && !alternateEngine) {
            for (OscillatorVoice voice : activeVoices) {
                ((PairedSynthVoice) voice).setCoarse(index);
            }
        } else {
            tuning.setIndex(index);
            setPitch(pitch);
        }
    }

    public void setCutoffIndex(int index) {
        this.cutoffKnob = index;
        if (alternateEngine) {
            // Multiplying by 0.007936508 divides by 126, so an index of 63 gives an offset of
            // about 0.5.
            tuning.setTimeOffset(index * 0.007936508f);
            setPitch(pitch);
        } else {
            if (mode == 5) {
                for (OscillatorVoice voice : activeVoices) {
                    ((PairedSynthVoice) voice).setFine(index);
                }
            } else if (mode == 4 && stereoEnabled && !holdPedal) {
                // Map the knob range onto the filter table.
                int newFilter = (int) ((index + 63) * cutoffScale);
                // Computes (index + 63) * 3 / 126: index -63 gives slot 0, index 0 gives 1.5,
                // which truncates to 1, and index 63 gives about 3, which this cap keeps at slot
                // 2.
                if (newFilter >= cutoffTableLength) {
                    newFilter = cutoffTableLength - 1;
                }

                this.cutoffIndex = newFilter;

                // cutoffTable turns the slot into the mode number the noise filter receives.
                for (OscillatorVoice voice : activeVoices) {
                    ((NoiseSynthVoice) voice).noiseFilter.setMode(cutoffTable[newFilter]);
                }
            } else {
                tuning.setTimeOffset(index * 0.007936508f);
                setPitch(pitch);
            }
        }
    }

    public void setUnisonSpread(int amount) {
        this.unisonSpread = amount;
        // Spread also sets the tuning mode, which getFilterName checks for mode 2.
        tuning.setMode(amount);
        if (mode == 5 && !alternateEngine) {
            for (OscillatorVoice voice : activeVoices) {
                ((PairedSynthVoice) voice).setSpread(amount);
            }
        }
        setPitch(pitch);
    }

    public void setUnison(boolean enabled) {
        // Re-detunes only when the flag flips; that re-sends the pitch and marks oscillator voices
        // dirty.
        boolean changed = unisonEnabled != enabled;
        unisonEnabled = enabled;
        if (changed) {
            updateDetune(true);
            if (!alternateEngine) {
                for (OscillatorVoice voice : activeVoices) {
                    voice.markDirty();
                }
            }

        }
    }

    public void setDetuneAmount(float value) {
        this.detuneAmount = value;
        // Any detune change re-applies the whole unison layout and then the pitch.
        updateDetune(true);
    }
}
