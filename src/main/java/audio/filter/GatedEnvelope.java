/*
 * Envelope variant whose behaviour depends on a mode: one shot runs attack then a decay to zero
 * and stops, looping repeats attack and decay, and sustained holds full level after the attack
 * while gateOn stays set. setMode turns the mode into the gateOn and retrigger flags, which
 * advanceStage and nextStage read at the next stage setup or transition; setMode does not mark the
 * envelope dirty. The base class sustain level and hold length play no part here. Decay and
 * release both end at 0 and both take their length from decaySamples, and the setHold and
 * setRelease overrides discard their input.
 */
package audio.filter;

import sampler.AudioEncoder;

public class GatedEnvelope extends Envelope {

    // Mode (0 = one shot, 1 = looping attack/decay, 2 = sustained while gated)
    private int mode;

    // Envelope state
    private boolean gateOn = false;
    /**
     * When set, a finished decay starts a new attack instead of ending.
     */
    private boolean retrigger = false;

    @Override
    protected int advanceStage(float current, int position) {
        int targetLength;
        float start;
        float end;
        int shape;

        // Same structure as the base class: zero-length stages move stage on and fall through, so
        // one call may pass through attack, decay, sustain and release setup.
        switch (stage) {
            case -1:
                targetLength = endSamples;
                active = false;
                start = 0f;
                end = 0f;
                shape = 0;
                break;

            case 0: // Attack
                if (attackSamples > 0) {
                    if (position != 0) {
                        position = (int) ((float) position / stageLength * attackSamples);
                    }
                    start = 0f;
                    end = 1f;
                    targetLength = attackSamples;
                    // Same curve mapping as the base attack: 1 is quadratic, 2 holds the start and
                    // jumps to 1 at the end, and the rest are linear.
                    shape = curve == 1 ? 1 : (curve == 2 ? 3 : 0);
                    break;
                } else {
                    stage = 1;
                    // fall through
                }
            case 1: // Decay
                // Without the gate, decay falls from 1 to 0; with no decay time the envelope ends.
                if (!gateOn) {
                    if ((targetLength = decaySamples) > 0) {
                        if (position != 0) {
                            position = (int) ((float) position / stageLength * targetLength);
                        }
                        start = 1f;
                        end = 0f;
                        shape = 2;
                        break;
                    }
                    stage = -1;
                    targetLength = endSamples;
                    active = false;
                    start = 0f;
                    end = 0f;
                    shape = 0;
                    break;
                } else {
                    // With the gate on, decay is skipped in favour of a sustain held at full
                    // level.
                    stage = 2;
                    // fall through
                }
            case 2: // Sustain
                // Sustain lasts only while gateOn is set; once it is cleared, setup moves on to
                // release.
                if (gateOn) {
                    start = 1f;
                    end = 1f;
                    targetLength = Integer.MAX_VALUE;
                    shape = 0;
                    break;
                } else {
                    stage = 3;
                    // fall through
                }
            case 3: // Release
                // Release reuses decaySamples as its length and starts from the current level or,
                // when rescaling, from the cached start.
                if ((targetLength = decaySamples) > 0 ) {
                    if (position != 0) {
                        current = stageStart;
                        position = (int) ((float) position / stageLength * targetLength);
                    }
                    start = current;
                    end = 0f;
                    shape = 2;
                    break;
                } else {
                    stage = -1;
                    targetLength = endSamples;
                    active = false;
                    start = 0f;
                    end = 0f;
                    shape = 0;
                    break;
                }
            default:
                targetLength = 0;
                start = 0f;
                end = 0f;
                shape = 0;
                break;
            }

        stageLength = targetLength;
        stageStart = start;
        stageEnd = end;
        stageShape = shape;
        return position;
    }

    @Override
    public void configure(AudioEncoder encoder) {
        // The base configure calls the overridden resetParams, which also clears gateOn; the times
        // are then set again to the same defaults.
        super.configure(encoder);
        setAttack(100.0f);
        setDecay(200.0f);
    }

    @Override
    protected void nextStage() {
        // Attack leads to sustain when gated and to decay otherwise; decay loops back to attack
        // when retrigger is set and ends otherwise; sustain stays put, release ends, and the ended
        // stage stays ended.
        switch (stage) {
            case 0:
                stage = gateOn ? 2 : 1;
                break;
            case 1:
                stage = retrigger ? 0 : -1;
                break;
            case 2:
                break;
            case 3:
                stage = -1;
                break;
        }
    }

    @Override
    public void resetParams() {
        // The base defaults call setHold and setRelease, which do nothing here; retrigger and mode
        // keep their values.
        super.resetParams();
        gateOn = false;
    }

    @Override
    public void setHold(float hold) {
        // No-op for gated variant
    }

    @Override
    public void setRelease(float ignored) {
        // No-op for gated variant
    }

    /**
     * Returns the mode after the current one, wrapping after 2, without storing it.
     */
    public int nextMode() {
        int next = mode + 1;
        return next > 2 ? 0 : next;
    }

    public void setMode(int mode) {
        this.mode = mode;

        // Mode values other than 0 to 2 are stored but leave both flags unchanged.
        switch (mode) {
            case 0: // One shot
                gateOn = false;
                retrigger = false;
                break;
            case 1: // Looping
                gateOn = false;
                retrigger = true;
                break;
            case 2: // Sustained
                gateOn = true;
                retrigger = false;
                break;
        }
    }
}
