/*
 * Gates a stereo signal. Detection reads the side-chain input when one is passed and the signal
 * itself otherwise, and the output is scaled by a gain that moves between a floor and 1.
 * applyEffect runs a per-sample state machine with three states: idle at the floor, open (ramping
 * up while the attack counts down) and releasing (ramping down to the floor). That state is stored
 * in fields between blocks. The attack and release steps depend on the sample rate and the floor,
 * so changing the floor recomputes both. attachTo sets the sample rate and the defaults and must
 * run first.
 */
package app.effects;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import audio.dsp.PeakDetector;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class GateEffect
        extends EffectBase {
    /**
     * Stays 0 until attachTo reads the output rate, so any sample count computed before that is 0.
     */
    private int sampleRate = 0;
    private float thresholdLevel = 1.0f;
    protected float attackMs = 50.0f;
    protected float releaseMs = 100.0f;
    private int attackCount = 0;
    /**
     * Counters drop by one per sample in applyEffect. The matching count fields hold the reload
     * value.
     */
    private float attackCounter = 0.0f;
    private float attackStep = 0.001f;
    private int releaseCount = 0;
    private float releaseCounter = 0.0f;
    private float releaseStep = 0.001f;
    private boolean gateOpen;
    private boolean releasing;
    /**
     * The gain applied to each sample, carried over between blocks.
     */
    private float currentGain = 0.0f;
    private float floorGain = 1.0f;
    private int thresholdSlot = -128;
    private int floorSlot = -128;
    private int attackSlot = -128;
    private int releaseSlot = -128;
    PeakDetector detector;
    float thresholdDb = 0.0f;

    public GateEffect() {
        this.label = "Gate";
        this.primaryLabel = "Thresh.";
        this.primaryShortLabel = "Thres";
        this.secondaryLabel = "Floor";
        this.secondaryShortLabel = "Floor";
        this.tertiaryLabel = "Attack";
        this.tertiaryShortLabel = "Attk";
        this.quaternaryLabel = "Release";
        this.quaternaryShortLabel = "Rel";
        this.hasToggle = true;
    }

    private static float lerpCurve(int value, float min, float max) {
        // Uses a cubic curve, so low settings give finer control: value 50 gives 0.125 of the
        // span.
        float fraction = value / 100.0f;
        return min + fraction * fraction * fraction * (max - min);
    }

    @Override
    public void onPrimaryChanged(int value) {
        if (value == attackSlot) {
            return;
        }
        attackSlot = value;
        this.setAttackMs(attackTime(value));
    }

    @Override
    public void onSecondaryChanged(int value) {
        if (value == releaseSlot) {
            return;
        }
        releaseSlot = value;
        this.setReleaseMs(releaseTime(value));
    }

    @Override
    public void onPrimaryReset() {
        this.thresholdSlot = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.floorSlot = -128;
    }

    @Override
    public void onPrimaryReset2() {
        this.attackSlot = -128;
    }

    @Override
    public void onSecondaryReset2() {
        this.releaseSlot = -128;
    }

    float attackTime(int n) {
        // Ranges from 1 to 200 ms. Value 50 gives 1 + 0.125 * 199 = 25.875 ms.
        return GateEffect.lerpCurve(n, 1.0f, 200.0f);
    }

    float thresholdDbFor(int n) {
        // Maps 0..100 onto -30..0 dB; 50 gives -15 dB.
        return (float) n * 30.0f / 100.0f + -30.0f;
    }

    float releaseTime(int n) {
        // Ranges from 1 to 500 ms. Value 50 gives 1 + 0.125 * 499 = 63.375 ms.
        return GateEffect.lerpCurve(n, 1.0f, 500.0f);
    }

    public void setAttackMs(float ms) {
        this.attackMs = ms;
        // The sample count is truncated. At 48000 Hz, 50 ms gives 2400 samples, and with a floor
        // of 0.2 the step is 0.8 / 2400, so the ramp spans the whole attack.
        int samples = (int) ((float) this.sampleRate * ms / 1000.0f);
        this.attackCount = samples;
        this.attackCounter = samples;
        this.attackStep = (1.0f - this.floorGain) / (float) samples;
    }

    public void setFloorGain(float gain) {
        this.floorGain = gain;
        // While the gate is idle the new floor applies at once. During attack or release the ramps
        // continue from the current gain.
        if (!this.gateOpen && !this.releasing) {
            this.currentGain = gain;
        }
        // Both steps depend on the floor, so both are recomputed. This also reloads both counters
        // to their full counts.
        this.setAttackMs(this.attackMs);
        this.setReleaseMs(this.releaseMs);
    }

    public void setReleaseMs(float ms) {
        this.releaseMs = ms;
        int samples = (int) ((float) this.sampleRate * ms / 1000.0f);
        this.releaseCount = samples;
        this.releaseCounter = samples;
        // The step is negative, so the release ramp runs from 1 down to the floor over the release
        // time.
        this.releaseStep = (this.floorGain - 1.0f) / (float) samples;
    }

    public void setThresholdLevel(float db) {
        this.thresholdLevel = FastMath.dbToAmplitude(db);
    }

    @Override
    public String formatValue(int value) {
        float db = -this.thresholdDbFor(value);
        // Rounds the magnitude half up to two decimals, then shows it as negative: value 33 gives
        // -20.1dB.
        return String.valueOf(-((float) ((int) (db * 100.0f + 0.5f)) / 100.0f)) + "dB";
    }

    @Override
    public int getPrimaryValue() {
        return this.thresholdSlot;
    }

    @Override
    public int getSecondaryValue() {
        return this.floorSlot;
    }

    @Override
    public String formatSecondary(int value) {
        float ms = this.attackTime(value);
        return NumberFormats.formatTimeMs(ms);
    }

    @Override
    public int getMaxValue() {
        return this.attackSlot;
    }

    @Override
    public String formatToggle(int value) {
        float ms = this.releaseTime(value);
        return NumberFormats.formatTimeMs(ms);
    }

    @Override
    public int getDefaultValue() {
        return this.releaseSlot;
    }

    @Override
    public void attachTo(AudioEncoder encoder, WaveformSelector output) {
        this.processor = output;
        this.sampleRate = encoder.getOutputRate();
        // Defaults are set once the sample rate is known. setFloorGain runs last, and with a floor
        // of 1 it leaves both steps at 0 and the idle gain at 1.
        this.detector = new PeakDetector(encoder, 4);
        this.setThresholdLevel(-16.0f);
        this.setAttackMs(50.0f);
        this.setReleaseMs(100.0f);
        this.setFloorGain(1.0f);
    }

    @Override
    public void applyEffect(float[][] output, float[][] audio, int length) {
        float leftChannel;
        float rightChannel;
        float threshold = this.thresholdLevel;
        float floor = this.floorGain;
        float level = this.currentGain;
        boolean open = this.gateOpen;
        boolean rel = this.releasing;

        // The side-chain input, when present, drives the detection
        boolean useAudio = audio != null;
        float[][] source = useAudio ? audio : output;
        this.detector.updatePeaks(source, length);
        // The block peak decides whether the gate may close when the attack ends. The per-sample
        // test below decides when it opens.
        float peak = this.detector.peakLeft > this.detector.peakRight ?
                this.detector.peakLeft : this.detector.peakRight;
        boolean overThreshold = peak >= threshold;

        float[] outLeft = output[0];
        float[] outRight = output[1];
        boolean detect = false;

        for (int i = 0; i < length; ++i) {
            if (useAudio) {
                leftChannel = audio[0][i];
                rightChannel = audio[1][i];
            } else {
                leftChannel = outLeft[i];
                rightChannel = outRight[i];
            }
            float outL = outLeft[i];
            float outR = outRight[i];

            // The per-sample detection level is the larger absolute value of the two detection
            // channels.
            if (leftChannel < 0.0f) {
                leftChannel = -leftChannel;
            }
            if (rightChannel < 0.0f) {
                rightChannel = -rightChannel;
            }
            if (!(leftChannel >= rightChannel)) {
                leftChannel = rightChannel;
            }

            // detect is never cleared within a block. Once any sample crosses the threshold, every
            // later sample in the block that finds the gate closed reopens it, including one that
            // has just closed it.
            if (leftChannel >= threshold) {
                detect = true;
            }

            if (open) {
                // With a floor of 1 the gain never ramps; it is only snapped when the state
                // changes.
                if (floor < 1.0f && level < 1.0f) {
                    level += this.attackStep;
                }

                this.attackCounter -= 1.0f;
                // When the attack runs out, the gate closes only if the block peak is below the
                // threshold. Otherwise it stays open and the counter keeps falling below zero.
                if (this.attackCounter <= 0.0f) {
                    if (!overThreshold) {
                        this.releaseCounter = this.releaseCount;
                        // Release starts from full gain with a full release count.
                        level = 1.0f;
                        open = false;
                        rel = true;
                    }
                }
            } else if (rel) {
                if (floor < 1.0f && level > floor) {
                    level += this.releaseStep;
                }

                this.releaseCounter -= 1.0f;
                if (this.releaseCounter <= 0.0f) {
                    // Snaps to the floor so no rounding is left over from the stepped ramp.
                    level = floor;
                    rel = false;
                }
            }

            // The gain is applied before the trigger check, so the sample that opens the gate
            // still gets the previous gain.
            outL *= level;
            outR *= level;

            if (detect && !open) {
                // Retriggering reloads the attack count and cancels any release in progress.
                this.attackCounter = this.attackCount;
                open = true;
                rel = false;
            }

            // Hard-clips each channel to -1..1.
            if (outL < -1.0f) {
                outL = -1.0f;
            } else if (outL > 1.0f) {
                outL = 1.0f;
            }
            if (outR < -1.0f) {
                outR = -1.0f;
            } else if (outR > 1.0f) {
                outR = 1.0f;
            }

            outLeft[i] = outL;
            outRight[i] = outR;
        }

        // Writes the state back into the fields so the next block continues the same ramp.
        this.currentGain = level;
        this.gateOpen = open;
        this.releasing = rel;
    }

    @Override
    public void resetState() {
        // Only the countdowns are reloaded. The gain and the open and releasing flags keep their
        // values.
        this.attackCounter = this.attackCount;
        this.releaseCounter = this.releaseCount;
    }

    @Override
    public void setValue(int value) {
        if (value == this.thresholdSlot) {
            return;
        }
        this.thresholdSlot = value;
        this.thresholdDb = this.thresholdDbFor(value);
        this.setThresholdLevel(this.thresholdDb);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.floorSlot) {
            return;
        }
        this.floorSlot = value;
        // lightnessToGain is divided by 100 to give the floor as a gain factor.
        this.setFloorGain(FastMath.lightnessToGain(value) / 100.0f);
    }
}
