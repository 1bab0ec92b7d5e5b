/*
 * Holds one effect slot's settings as two byte arrays, baseline with five base values and extra
 * with five aux values, plus a program index, and keeps them in step with an EfxProvider.
 * notifyChanged and applyToSynth push the arrays into the provider, and prepareBuffers and
 * captureLastValues pull the provider's values back. saveState and restoreSaved stash the arrays
 * and index and put them back later. syncProgram carries the last values across a change of
 * program, and the shift methods step every value by a delta with per-slot wrap or clamp rules.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import sampler.EfxProvider;

public abstract class ParamPatch extends Layer {
    protected boolean pendingUpdate = false;
    public final int hostType;
    public final int hostIndex;

    /**
     * -1 means no program is selected; shiftAuxParams wraps to it past the last instance, and
     * rearrangeExtra resets to it.
     */
    public int programIndex = -1;
    byte[] savedBaseParams;
    byte[] savedAuxParams;
    int savedIndex;
    public EfxProvider synthParams;

    /**
     * Scratch copies that captureLastValues fills from the provider and pushLastValues writes
     * back, so values survive a program switch in syncProgram.
     */
    private byte[] lastBaseValues;
    private byte[] lastAuxValues;

    public ParamPatch(int numCells, int numLanes, int kind, int sourceIndex, EfxProvider params) {
        super(numCells, numLanes, 5, 5);
        this.synthParams = params;
        if (this.synthParams != null) {
            this.attributes = this.synthParams.pool;
        }

        this.lastBaseValues = new byte[this.cellWidth];
        this.lastAuxValues = new byte[this.cellStride];

        // Host type 2 needs an explicit source index, so calling the four-argument constructor
        // with kind 2 throws here.
        if (!(kind == 2 && sourceIndex == -1)) {
            this.hostType = kind;
            this.hostIndex = sourceIndex;
        } else {
            throw new RuntimeException("ERROR: Unknown insEfxHostType!");
        }
    }

    public ParamPatch(int numCells, int numLanes, int kind, EfxProvider params) {
        this(numCells, numLanes, kind, -1, params);
    }

    @Override
    public void rearrangeExtra(int p, boolean shiftRight, boolean flag4, boolean flag5, int[] q) {
        super.rearrangeExtra(p, shiftRight, flag4, flag5, q);
        // Shifting right drops the program selection both here and on the provider.
        if (shiftRight) {
            this.programIndex = -1;
            syncProgram(-1);
        }
    }

    /**
     * Applies programIndex, baseline and extra to the provider, then resets the effect only when
     * needed. Skipped entirely for host type 2 while the static sEnabled flag is set.
     */
    public void applyToSynth() {
        if (AudioSourceBase.sEnabled && hostType == 2) {
            return;
        }
        // Snapshots the provider's offset flag, run-once flag and rate before selectEffect changes
        // them, for the comparison below.
        boolean hadEffect = this.synthParams.hasEffect();
        boolean shouldOffset = hadEffect && this.synthParams.getStaticValue(0) == 1;
        boolean shouldRandom = hadEffect && this.synthParams.getStaticValue(2) == 1;
        float prevVol = hadEffect ? this.synthParams.staticState.rate : 0f;

        // notifyChanged reads both arrays, so they must exist before it runs.
        if (baseline == null) createBaseData();
        if (extra == null) createExtraData();
        this.synthParams.selectEffect(this.programIndex);

        notifyChanged();

        // A reset needs an effect before the change and run-once on now, and then happens only if
        // the offset flag changed, run-once was off before, or the rate moved. For example,
        // run-once on both times with the same offset and rate keeps the running effect.
        if (hadEffect) {
            boolean isOffset = this.extra[0] == 1;
            boolean isRandom = this.extra[2] == 1;
            float vol = this.synthParams.staticState.rate;
            if (isRandom) {
                if (isOffset != shouldOffset || !shouldRandom || vol != prevVol) {
                    this.synthParams.resetEffect();
                }
            }
        }
    }

    public void setVolume(float volume) {
        this.synthParams.setLevel(volume);
    }

    public void pushLastValues() {
        for (int g = 0; g < cellWidth; g++) {
            this.synthParams.setParam(g, this.lastBaseValues[g]);
        }
        // Aux slots 0–2 are read back right after being set, so the provider's accepted value
        // replaces the cached one.
        for (int g = 0; g < cellStride; g++) {
            this.synthParams.setStaticParam(g, this.lastAuxValues[g]);
            if (g == 0 || g == 1 || g == 2) {
                this.lastAuxValues[g] = this.synthParams.getStaticValue(g);
            }
        }
    }

    /**
     * prepareBuffers first refreshes the arrays and index from the provider, so the saved state
     * matches what is playing. Only references are kept; setBaseParams and createBaseData replace
     * the arrays with new ones rather than writing into the saved ones.
     */
    protected void saveState() {
        prepareBuffers();
        this.savedBaseParams = this.baseline;
        this.savedAuxParams = this.extra;
        this.savedIndex = this.programIndex;
    }

    public void captureLastValues() {
        for (int g = 0; g < cellWidth; g++) {
            this.lastBaseValues[g] = this.synthParams.getParamValue(g);
        }
        for (int g = 0; g < cellStride; g++) {
            this.lastAuxValues[g] = this.synthParams.getStaticValue(g);
        }
    }

    /**
     * With nothing saved, the local state is resynced from the provider instead.
     */
    public void restoreOrReset() {
        if (!restoreSaved()) {
            prepareBuffers();
        }
    }

    public void clearSaved() {
        this.savedBaseParams = null;
        this.savedAuxParams = null;
        this.savedIndex = -1;
    }

    public void setBaseParams(int cutoff, int resonance, boolean volumeEnv, int pan, int routeLevel) {
        this.baseline = new byte[this.cellWidth];
        this.baseline[0] = (byte) cutoff;
        this.baseline[1] = (byte) resonance;
        this.baseline[2] = (byte) (volumeEnv ? 1 : 0);
        this.baseline[3] = (byte) pan;
        this.baseline[4] = (byte) routeLevel;
    }

    public void setAuxParams(boolean pitchSlip, boolean trigger, boolean runOnce, int decay) {
        this.extra = new byte[this.cellStride];
        this.extra[0] = (byte) (pitchSlip ? 1 : 0);
        this.extra[1] = (byte) (trigger ? 1 : 0);
        this.extra[2] = (byte) (runOnce ? 1 : 0);
        this.extra[3] = (byte) decay;
        this.extra[4] = 0;
    }

    /**
     * Reading values before selectEffect and writing them after starts the new program with the
     * old program's settings. With no effect active, the previously cached values are pushed
     * unchanged.
     */
    public void syncProgram(int id) {
        if (this.synthParams.hasEffect()) {
            captureLastValues();
        }
        this.synthParams.selectEffect(id);
        pushLastValues();
    }

    public void setOffset(float offset) {
        this.synthParams.level = offset;
        this.synthParams.resetEffect();
    }

    /**
     * Returns false when nothing is saved. On success the saved state is consumed, so a second
     * call returns false.
     */
    protected boolean restoreSaved() {
        if (this.savedBaseParams != null) {
            this.baseline = this.savedBaseParams;
            this.extra = this.savedAuxParams;
            this.programIndex = this.savedIndex;
            clearSaved();
            return true;
        }
        return false;
    }

    /**
     * markPending and flushPending defer a provider reset until flushPending runs, so several
     * marks collapse into one reset.
     */
    public void markPending() {
        this.pendingUpdate = true;
    }

    public void flushPending() {
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            this.synthParams.resetEffect();
        }
    }

    /**
     * Slot 2 is on/off and wraps to 0 above 1. The other slots stay in 0–100 by stepping back
     * instead of past the top: 100 with delta 1 gives 101, so the result is 99. A negative result
     * clamps, so 3 with delta -5 becomes 0.
     */
    public void shiftBaseParams(int delta) {
        if (baseline == null) createBaseData();
        for (int n = 0; n < this.cellWidth; n++) {
            byte value = (byte) (this.baseline[n] + delta);
            switch (n) {
                case 2:
                    if (value > 1) value = 0;
                    this.baseline[n] = value;
                    break;
                default:
                    if (value > 100) {
                        value = (byte) (this.baseline[n] - delta);
                    }
                    if (value < 0) value = 0;
                    this.baseline[n] = value;
                    break;
            }
        }
    }

    @Override
    public void notifyChanged() {
        for (int g = 0; g < this.cellWidth; g++) {
            this.synthParams.setParam(g, this.baseline[g]);
        }
        // As in pushLastValues, slots 0–2 of extra are overwritten with what the provider reports;
        // applyToSynth then reads extra[0] and extra[2].
        for (int g = 0; g < this.cellStride; g++) {
            this.synthParams.setStaticParam(g, this.extra[g]);
            if (g == 0 || g == 1 || g == 2) {
                this.extra[g] = this.synthParams.getStaticValue(g);
            }
        }
    }

    /**
     * Slots 0, 1, 2 and 4 wrap to 0 above 1, and slot 3 wraps to 0 above 6. programIndex moves by
     * the same delta and wraps to -1 past the last instance: with 4 instances, index 3 plus 1
     * gives -1.
     */
    public void shiftAuxParams(int delta) {
        if (this.extra == null) createExtraData();
        for (int n = 0; n < this.cellStride; n++) {
            byte value = (byte) (this.extra[n] + delta);
            switch (n) {
                case 0:
                case 1:
                case 2:
                case 4:
                    if (value > 1) value = 0;
                    this.extra[n] = value;
                    break;
                case 3:
                    if (value > 6) value = 0;
                    this.extra[n] = value;
                    break;
                default:
                    if (value > 100) {
                        value = (byte) (this.extra[n] - delta);
                    }
                    if (value < 0) value = 0;
                    this.extra[n] = value;
                    break;
            }
        }
        this.programIndex += delta;
        if (this.programIndex > (EfxProvider.getInstanceCount(this.hostType) - 1)) {
            this.programIndex = -1;
        }
    }

    /**
     * Copies the provider's current index and values into the local state; an array that is still
     * null stays null.
     */
    @Override
    public void prepareBuffers() {
        this.programIndex = this.synthParams.getCurrentIndex();
        if (this.baseline != null) {
            for (int n = 0; n < this.cellWidth; n++) {
                this.baseline[n] = this.synthParams.getParamValue(n);
            }
        }
        if (this.extra != null) {
            for (int n = 0; n < this.cellStride; n++) {
                this.extra[n] = this.synthParams.getStaticValue(n);
            }
        }
    }

    /**
     * Defaults are 50 for the four ranged values and 0 for the on/off slot 2.
     */
    @Override
    public void createBaseData() {
        this.baseline = new byte[this.cellWidth];
        this.baseline[0] = (byte) 50;
        this.baseline[1] = (byte) 50;
        this.baseline[2] = (byte) 0;
        this.baseline[3] = (byte) 50;
        this.baseline[4] = (byte) 50;
    }

    @Override
    public void createExtraData() {
        this.extra = new byte[this.cellStride];
        this.extra[0] = (byte) 0;
        this.extra[1] = (byte) 0;
        this.extra[2] = (byte) 0;
        this.extra[3] = (byte) 0;
        this.extra[4] = (byte) 0;
    }
}
