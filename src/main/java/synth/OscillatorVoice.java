/*
 * Supplies what all oscillator voices share: static band-limited wave tables, one per octave, and
 * a per-sample phase-step calculation that subclasses call from renderVoice. The first reset on
 * any instance fills the three static table sets from the encoder's output rate, and every voice
 * afterwards reads those same tables. computePhaseStep mixes two modulation inputs, each fed by a
 * flagged group of sources and squared into a gain. It then shapes the mix according to the
 * inherited stage and scales it by outputLevel over the output rate. setPitch records a start
 * phase, while setHardSync and markDirty raise flags for the subclasses to act on.
 */
package synth;

import app.curve.Curve;
import app.curve.CurveTables;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;
import sampler.PitchUtil;

public abstract class OscillatorVoice extends Oscillator {
    /**
     * One table per octave index; tableMaxIndex is the highest valid index into the table arrays.
     */
    protected static final int tableCount = PitchUtil.NOTE_OCTAVE_COUNT;
    protected static final int tableMaxIndex = tableCount - 1;
    /**
     * Static and shared by every instance; each slot stays null until the first reset on any voice
     * fills it.
     */
    protected static final float[][] waveTablesA = new float[tableCount][];
    protected static final float[][] waveTablesB = new float[tableCount][];
    protected static final float[][] waveTablesC = new float[tableCount][];
    /**
     * Window curves turned into arrays once, when the class is loaded.
     */
    protected static final float[] windowA = CurveTables.windowA.toArray();
    protected static final float[] windowB = CurveTables.windowB.toArray();
    /**
     * Base hard-sync factor read by computePhaseStep: with input B off it is used as is, otherwise
     * it is divided by 19 * gainB + 1.
     */
    private static float fadeRate = 32.0f;
    /**
     * Static guard: only the first reset builds the tables, so a later reset at a different output
     * rate keeps the tables built for the first rate.
     */
    private static boolean tablesReady = false;
    protected boolean hardSync;
    protected float startPhase;
    protected float endPhase;
    /**
     * Raised by reset and markDirty.
     */
    protected boolean dirty3;
    protected int blockSize = 0;
    protected float blockSizeFloat = 0.0f;
    protected float pitchRatio = 1.0f;
    protected float ampRatio = 1.0f;
    /**
     * Last squared levels of inputs A and B, reused by computePhaseStep when it is called without
     * updateEnvelope.
     */
    float envLevelA = 0.0f;
    float envLevelB = 0.0f;
    /**
     * Start phase set by setPitch as loopTime times 4096.
     */
    float initialPhase = 0.0f;

    public OscillatorVoice(boolean enableStereo) {
        super(enableStereo);
    }

    @Override
    public void reset(AudioEncoder encoder, Source[] sources, Modulation[] modStates, WaveformSelector waveSelector) {
        super.reset(encoder, sources, modStates, waveSelector);
        // Both fields hold the encoder's output rate. computePhaseStep divides by the float copy.
        this.blockSizeFloat = this.blockSize = encoder.getOutputRate();
        // The shared band-limited tables are built once, on the first reset.
        if (!tablesReady) {
            tablesReady = true;
            // Integer halving, then widening to float: 48000 gives 24000, the Nyquist limit each
            // octave's harmonic count is measured against.
            float halfRate = (this.blockSize / 2);

            for (int i = 0; i < tableCount; ++i) {
                // Harmonics that fit below half the rate for this octave's base note: at 48000, a
                // 20 Hz note gives 24000 / 20 = 1200, which is past 1000, so the fixed high tables
                // are used instead of building new ones.
                int harmonicCount = (int) (halfRate / PitchUtil.octaveNoteToFrequency(i, 0));
                if (harmonicCount > 1000) {
                    waveTablesA[i] = CurveTables.tableHighA.toArray();
                    waveTablesB[i] = CurveTables.tableHighB.toArray();
                    waveTablesC[i] = CurveTables.tableHighC.toArray();
                } else {
                    Curve tableA = CurveTables.tableA(harmonicCount);
                    tableA.prepare();
                    waveTablesA[i] = tableA.toArray();
                    Curve tableB = CurveTables.tableB(harmonicCount);
                    tableB.prepare();
                    waveTablesB[i] = tableB.toArray();
                    Curve tableC = CurveTables.tableC(harmonicCount);
                    tableC.prepare();
                    waveTablesC[i] = tableC.toArray();
                }
            }
        }

        // A reset voice starts with hard sync off and dirty3 raised.
        this.hardSync = false;
        this.dirty3 = true;
    }

    public abstract void renderVoice(float[] out, float[] auxIn, float auxLevel, float auxDepth, float[] mainIn, float mainLevel, float mainDepth, int nFrames);

    @Override
    public void setPitch(float dualPitch, float loopTime) {
        super.setPitch(dualPitch, loopTime);
        // updateDetune passes loopTime values from 0 to 0.75, so 0.5 gives 2048 and 0.3333 about
        // 1365.
        initialPhase = loopTime * 4096.0f;
    }

    // Returns the per-sample phase increment, scaled by the modulation of the two inputs.
    protected final float computePhaseStep(int index, boolean updateEnvelope, Source[] sources, Modulation[] modStates, boolean pitchA, float[] tableA, float blendA, float levelA, boolean pitchB, float[] tableB, float blendB, float levelB) {
        float output;
        float gainB;
        // With neither input pitched, output stays 1 and only the rate scaling below applies.
        if (pitchA || pitchB) {
            output = 1.0f;
            float gainA = 0.0f;
            gainB = 0.0f;
            int stageValue = this.stage;
            float scaleA;
            float waveA;
            float waveHalfA;
            float scaleHalfA;
            if (pitchA) {
                waveA = tableA[index];
                if (updateEnvelope) {
                    // Every source whose state is enabled adds its sample at index times its gain.
                    // Looping sources are first mapped from -1..1 to 0..1, so a sample of -1 adds
                    // 0. The sum is capped at 1 from above only.
                    for (int i = 0; i < sources.length; ++i) {
                        if (modStates[i].enabled) {
                            Source source = sources[i];
                            levelA += (source.looping ? source.buffer[index] * 0.5f + 0.5f : source.buffer[index]) * source.gain;
                            if (levelA > 1.0f) {
                                levelA = 1.0f;
                            }
                        }
                    }

                    // Squaring curves the response and keeps the gain non-negative: a level of 0.5
                    // gives 0.25. The result is cached for calls that skip the envelope update.
                    gainA = levelA * levelA;
                    envLevelA = gainA;
                } else {
                    gainA = envLevelA;
                }

                // scaleA keeps the wave's sign, and waveHalfA is the same wave moved into 0..1
                // before the gain is applied. Stages 3 and 4 take a depth of 8000 / blendA instead
                // of 12 * blendA.
                scaleA = waveA * gainA;
                waveHalfA = (waveA * 0.5f + 0.5f) * gainA;
                if (stageValue != 3 && stageValue != 4) {
                    scaleHalfA = 12.0f * blendA;
                } else {
                    scaleHalfA = 8000.0f / blendA;
                }
            } else {
                waveHalfA = 0.0f;
                scaleHalfA = 1.0f;
                scaleA = 0.0f;
                gainA = 0.0f;
            }

            float scaleB;
            float waveHalfB;
            float waveB;
            float scaleHalfB;
            if (pitchB) {
                waveB = tableB[index];
                if (updateEnvelope) {
                    for (int i = 0; i < sources.length; ++i) {
                        // Input B is fed by sources whose state is scaled rather than enabled;
                        // VoiceManager.holdVoice and releaseVoice set that flag.
                        if (modStates[i].scaled) {
                            Source source = sources[i];
                            levelB += (source.looping ? source.buffer[index] * 0.5f + 0.5f : source.buffer[index]) * source.gain;
                            if (levelB > 1.0f) {
                                levelB = 1.0f;
                            }
                        }
                    }

                    gainB = levelB * levelB;
                    envLevelB = gainB;
                } else {
                    gainB = envLevelB;
                }

                scaleB = waveB * gainB;
                waveHalfB = (waveB * 0.5f + 0.5f) * gainB;
                if (stageValue != 3 && stageValue != 4) {
                    scaleHalfB = 12.0f * blendB;
                } else {
                    scaleHalfB = 8000.0f / blendB;
                }
            } else {
                waveHalfB = 0.0f;
                scaleHalfB = 1.0f;
                scaleB = 0.0f;
                gainB = 0.0f;
            }

            float combined;
            float combinedHalf;
            // Only inputs with positive gain enter the sum; with both gains at zero the modulation
            // is 0.
            if (gainA > 0.0f && gainB > 0.0f) {
                combined = scaleA * scaleHalfA + scaleB * scaleHalfB;
                combinedHalf = waveHalfA * scaleHalfA + waveHalfB * scaleHalfB;
            } else if (gainA > 0.0f) {
                combined = scaleA * scaleHalfA;
                combinedHalf = waveHalfA * scaleHalfA;
            } else if (gainB > 0.0f) {
                combined = scaleB * scaleHalfB;
                combinedHalf = waveHalfB * scaleHalfB;
            } else {
                combinedHalf = 0.0f;
                combined = 0.0f;
            }

            // Stage 0 is linear: a combined value of 0.5 gives 1.5.
            if (stageValue == 0) {
                output = combined + 1.0f;
            } else if (stageValue != 1 && stageValue != 2) {
                // Stages outside 0 to 4 ignore the modulation.
                if (stageValue != 3 && stageValue != 4) {
                    output = 1.0f;
                } else {
                    // Stages 3 and 4 add the modulation to outputLevel and take the magnitude, so
                    // the rate can pass through zero and back: outputLevel 100 with combined -300
                    // gives |-200| / 100 = 2. Stage 3 uses the 0..1 form.
                    float amount = (stageValue == 3 ? combinedHalf : combined) + this.outputLevel;
                    if (amount < 0.0f) {
                        amount = -amount;
                    }

                    output = 1.0f / this.outputLevel * amount;
                }
            } else {
                // In stages 1 and 2 outputLevel cancels out and the curve is asymmetric: combined
                // 1 gives 2, while combined -1 gives 1 / 2. Stage 1 uses the 0..1 form.
                float level = this.outputLevel;
                if (stageValue == 1) {
                    combined = combinedHalf;
                }

                output = 1.0f / level * (combined < 0.0f ? level / (-combined + 1.0f) : level * (combined + 1.0f));
            }
        } else {
            output = 1.0f;
            gainB = 0.0f;
        }

        // Equals 4096 * outputLevel / rate, so outputLevel 440 at 48000 gives about 37.5. It is
        // stored in ampRatio even when hard sync replaces it below.
        float ratio = (4096.0f / (this.blockSizeFloat / this.outputLevel));
        this.ampRatio = ratio;
        if (this.hardSync) {
            // Hard sync multiplies the step by gainSquared * g + 1, where g is fadeRate, or
            // fadeRate / (19 * gainB + 1) when input B is on. With gainB 1, g is 1.6, so
            // gainSquared 0.5 scales the step by 1.8.
            gainB = pitchB ? fadeRate / (gainB * 19.0f + 1.0f) : fadeRate;
            output = output * (4096.0f / (this.blockSizeFloat / (this.outputLevel * (this.gainSquared * gainB + 1.0f))));
        } else {
            output *= ratio;
        }

        return output;
    }

    public void markDirty() {
        this.dirty3 = true;
    }

    public void setHardSync(boolean state) {
        this.hardSync = state;
        // Raises the inherited dirty flag, not dirty3.
        this.dirty = true;
    }
}
