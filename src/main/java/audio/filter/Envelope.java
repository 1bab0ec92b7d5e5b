/*
 * Produces a block-rate envelope level in buffer, moving through attack (stage 0), decay (1),
 * sustain (2), release (3) and an ended stage (-1). render advances the level in steps of
 * BLOCK_SIZE frames. Whenever the dirty flag is set, render calls advanceStage, which caches the
 * current stage's length, start level, end level and curve shape in the stage fields. nextStage
 * only changes the stage number, and the cache is rebuilt on the next block. The setters convert
 * milliseconds into sample counts with sampleRate, so they give zero lengths until configure has
 * set the rate; configure then reapplies the defaults through resetParams.
 */
package audio.filter;

import app.audio.util.FastMath;
import sampler.AudioEncoder;

public class Envelope extends Source {

    /**
     * Shared with FastMath; render interpolates between entries idx and idx + 1 for idx below
     * 1000, so it reads up to index 1000.
     */
    static final float[] CURVE_TABLE;
    /**
     * One level is computed and written per BLOCK_SIZE frames; render does not write the buffer
     * entries between those indexes.
     */
    private static final int BLOCK_SIZE = SAMPLE_RATE_BITS;

    static {
        final var temp = FastMath.LIGHTNESS_GAIN_TABLE_NORMALIZED;
        CURVE_TABLE = temp;
    }

    private boolean extended;    // Allows the third attack curve
    /**
     * Last level reached by render; it carries into the next render call and is the starting level
     * of a freshly entered release.
     */
    protected float level;
    /**
     * Set true by reset and cleared when advanceStage enters the ended stage; while it is false,
     * render computes level 0 and stops advancing position.
     */
    public boolean active = false;
    /**
     * When true, the next block of render rebuilds the stage cache through advanceStage before
     * advancing.
     */
    protected boolean dirty = false;
    /**
     * Frames elapsed in the current stage, counted in whole blocks.
     */
    protected int position = 0;
    /**
     * -1 ended, 0 attack, 1 decay, 2 sustain, 3 release; any other value makes advanceStage cache
     * a zero-length stage with level 0.
     */
    protected int stage;

    // Cache for current stage parameters
    protected int stageLength = 0;
    protected float stageStart = 0f;
    protected float stageEnd = 0f;
    /**
     * Curve used by render: 0 linear, 1 quadratic, 2 curve table, 3 held at the start level.
     */
    protected int stageShape = 0;
    /**
     * User curve choice from 0 to 2; it is mapped to a stage shape only for the attack.
     */
    protected int curve = 0;

    // Parameters (times in milliseconds)
    private float attackMs, decayMs, holdMs, release;
    /**
     * Stage lengths in samples; holdSamples is the release length, and endSamples (two encoder
     * frames) is the length cached for the ended stage.
     */
    protected int attackSamples, decaySamples, holdSamples, endSamples;
    private int sampleRate;
    /**
     * Square of the value passed to setRelease; decay ends on it and sustain holds it, so 0.3
     * gives 0.09.
     */
    private float releaseLevel;

    /**
     * Defaults to the extended form, which allows curve index 2.
     */
    public Envelope() {
        this(true);
    }

    public Envelope(boolean extended) {
        this.extended = extended;
    }

    @Override
    public void render(int frames) {
        // enabled makes the output 1 minus the level instead of the level itself.
        boolean direction = this.enabled;

        final float[] output = this.buffer;
        final float[] table = CURVE_TABLE;

        // Fields are copied into locals for the loop and written back at the end; advanceStage
        // updates the fields, which are reloaded after it runs.
        int elapsed = position;
        int length = stageLength;
        // A zero-length stage gives an infinite reciprocal here, but t is only computed after
        // elapsed has been found below length.
        float invFrames = 1.0f / length;

        float start = stageStart;
        float end = stageEnd;
        float delta = end - start;

        float currentLevel = level;
        int curveType = stageShape;
        boolean active = this.active;
        boolean dirt = dirty;
        int block = BLOCK_SIZE;

        for (int i = 0; i < frames; i += block) {
            if (dirt) {
                // Passing elapsed lets advanceStage keep the same fraction of progress when only
                // parameters changed; after a stage change, elapsed is already 0.
                elapsed = advanceStage(currentLevel, elapsed);
                length = stageLength;
                start = stageStart;
                end = stageEnd;
                curveType = stageShape;
                active = this.active;
                dirt = false;
                invFrames = 1.0f / length;
                delta = end - start;
            }

            if (active) {
                // Time moves one block at a time, and the level is evaluated at the end of each
                // block.
                elapsed += block;

                // Reaching the stage length snaps the level to the stage end; building the next
                // stage is deferred to the following block through the dirty flag.
                if (elapsed >= length) {
                    nextStage();
                    elapsed = 0;
                    currentLevel = end;
                    dirt = true;
                } else if (start != end) {
                    // t stays below 1 because elapsed is below length; elapsed 300 of 1200 gives
                    // 0.25.
                    final float t = elapsed * invFrames;

                    switch (curveType) {
                        case 0: // Linear
                            currentLevel = start + t * delta;
                            break;
                        case 1: // Quadratic
                            currentLevel = start + delta * (t * t);
                            break;
                        case 2: // Curve table, interpolated
                            // The table position runs from 1000 at the stage start down toward 0
                            // at its end; t of 0.25 gives x of 750.
                            float x = 1000.0f * (1.0f - t);
                            int idx = (int) x;
                            if (idx < 1000) {
                                // Linear interpolation between neighbouring entries: x of 750.4
                                // mixes 0.6 of table[750] with 0.4 of table[751].
                                float index = x - idx;
                                float scale = 1.0f - index;
                                float tableVal = scale * table[idx] + index * table[idx + 1];
                                // The table value scales the remaining distance to the end level,
                                // so a table value of 1 gives the start level and 0 gives the end
                                // level.
                                currentLevel = end - tableVal * delta;
                            } else {
                                // idx reaches 1000 only when t is 0, or so small that 1 - t rounds
                                // to 1, and then the last entry is read without a neighbour.
                                currentLevel = end - table[idx] * delta;
                            }
                            break;
                        case 3: // Held at the start level
                            currentLevel = start;
                            break;
                    }
                } else {
                    currentLevel = start;
                }
            } else {
                // In the ended stage the level is 0 and position stays where it is.
                currentLevel = 0.0f;
            }

            // Inverted output when enabled
            output[i] = direction ? 1.0f - currentLevel : currentLevel;
        }

        // State persists across calls, so the next render continues mid-stage.
        position = elapsed;
        level = currentLevel;
        dirty = dirt;
    }

    @Override
    public void reset() {
        // Only reset sets active back to true; the attack starts from position 0 on the next
        // block.
        active = true;
        stage = 0;
        position = 0;
        dirty = true;
    }

    /**
     * Sets up the length, levels and shape of the current stage.
     * @param current current level, the start of the release stage
     * @param position position within the previous stage
     * @return position rescaled to the new stage
     */
    protected int advanceStage(float current, int position) {
        int targetLength;
        float start;
        float end;
        int shape;

        // Each case picks the length, start, end and shape for the current stage; cases with
        // zero-length stages move stage on and fall into the next case, so one call can skip
        // several stages.
        switch (stage) {
            // Ended: render stops advancing because active becomes false.
            case -1:
                targetLength = endSamples;
                active = false;
                start = 0f;
                end = 0f;
                shape = 0;
                break;
            case 0: // Attack
                if (attackSamples > 0) {
                    // A non-zero position means the attack was already running when its length
                    // changed; scaling by the old stageLength keeps the same fraction, so 2400 of
                    // 4800 becomes 4800 of 9600.
                    if (position != 0) {
                        position = (int) ((float) position / stageLength * attackSamples);
                    }
                    start = 0f;
                    // 0: linear, 1: quadratic, 2: step
                    end = 1f;
                    targetLength = attackSamples;

                    // Curve 2 maps to shape 3, which holds 0 until the attack length is reached
                    // and then jumps to 1.
                    switch (curve) {
                        case 1: shape = 1; break;
                        case 2: shape = 3; break;
                        default: shape = 0; break;
                    }
                    break;
                } else {
                    stage = 1;
                    // fall through
                }
            case 1: // Decay
                // Decay runs from full level down to the sustain level along the curve table.
                if ((targetLength = decaySamples) > 0) {
                    if (position != 0) {
                        position = (int) ((float) position / stageLength * targetLength);
                    }
                    start = 1f;
                    end = releaseLevel;
                    shape = 2;
                    break;
                } else {
                    // With no decay time, the sustain stage is set up directly and holds the
                    // sustain level for Integer.MAX_VALUE frames.
                    stage = 2;
                    targetLength = Integer.MAX_VALUE;
                    start = releaseLevel;
                    end = releaseLevel;
                    shape = 0;
                    break;
                }

            case 2: // Sustain
                // Sustain does not end through elapsed in practice; trigger or stop moves it on.
                targetLength = Integer.MAX_VALUE;
                start = releaseLevel;
                end = releaseLevel;
                shape = 0;
                break;
            case 3: // Release
                // The release length comes from holdSamples.
                if ((targetLength = holdSamples) > 0 ) {
                    // When rescaling mid-release, the cached stage start is kept so the release
                    // does not restart from the current level; on a fresh entry, position is 0 and
                    // start is the level passed in.
                    if (position != 0) {
                        current = stageStart;
                        position = (int) ((float) position / stageLength * targetLength);
                    }
                    start = current;
                    end = 0f;
                    shape = 2;
                    break;
                } else {
                    // No release time ends the envelope at once.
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

        // The cache is written only here; render reads it after this call returns.
        stageLength = targetLength;
        stageStart = start;
        stageEnd = end;
        stageShape = shape;

        return position;
    }

    /**
     * Returns the curve index after the current one without storing it; the highest index is 2 in
     * the extended form and 1 otherwise, after which it wraps to 0.
     */
    public int nextCurve() {
        int next = curve + 1;
        return next > (extended ? 2 : 1) ? 0 : next;
    }

    public void configure(AudioEncoder encoder) {
        super.init(encoder, false);
        // The ended stage lasts two encoder frames.
        this.endSamples = encoder.getFrameSize() * 2;
        this.sampleRate = encoder.getOutputRate();
        // Runs after sampleRate is set, so the default times convert to real sample counts.
        resetParams();
    }

    protected void nextStage() {
        // Release is followed by the ended stage and every other stage moves to the next number;
        // the stage cache is rebuilt only when render next sees dirty.
        stage = stage == 3 ? -1 : stage + 1;
    }

    public void trigger() {
        // Starts the release from position 0, so advanceStage uses the last rendered level as its
        // start; active is not changed here.
        this.stage = 3;
        this.position = 0;
        this.dirty = true;
    }

    public void resetParams() {
        // Defaults: linear attack of 100 ms, decay of 200 ms, sustain level 0.09, release of 500
        // ms and output that is not inverted.
        curve = 0;
        enabled = false;
        setAttack(100);
        setDecay(200);
        setRelease(0.3f);
        setHold(500);
    }

    public void setAttack(float attack) {
        this.attackMs = attack;
        // Converts milliseconds to samples, truncated: 100 ms at 48000 Hz gives 4800, and the
        // result is 0 before configure sets the rate.
        this.attackSamples = (int)(attack * sampleRate / 1000.0f);
        dirty = true;
    }

    public void setCurve(int curve) {
        // Takes effect at the next attack setup, because only the attack case reads curve.
        this.curve = curve;
        dirty = true;
    }

    public void setDecay(float decay) {
        this.decayMs = decay;
        this.decaySamples = (int)(decay * sampleRate / 1000.0f);
        dirty = true;
    }

    public void setHold(float hold) {
        this.holdMs = hold;
        this.holdSamples = (int)(hold * sampleRate / 1000.0f);
        dirty = true;
    }

    public void setRelease(float release) {
        this.release = release;
        this.releaseLevel = release * release;
        dirty = true;
    }

    public void stop() {
        stage = -1;
        position = 0;
        dirty = true;
        // Running advanceStage here makes active false at once rather than on the next render
        // block.
        advanceStage(0, 0); // Initialize inactive state
    }

}
