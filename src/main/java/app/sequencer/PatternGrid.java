/*
 * Keeps a grid of RecentBuffer cells plus two byte arrays, baseline and extra, that mirror a
 * SynthSource's parameters and static parameters. notifyChanged and pushToEngine write the arrays
 * into the engine, and prepareBuffers and pullFromEngine read them back, so edits made through the
 * engine survive a rebuild. Track changes go through SamplePool: prepareTrack loads a sample into
 * the engine and records it as pending, and commitPendingTrack adopts it as the current track.
 * Grid edits mostly act on slot 14 of each cell, where -128 marks an empty cell. Rotations move
 * cell contents one position at a time through prepareCell and copyCell.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthSource;
import app.ui.StatusListener;
import plugin.Annotation;
import sampler.SampleBuffer;
import sampler.SampleHolder;
import sampler.SamplePool;

public abstract class PatternGrid extends Sequencer implements SampleHolder {

    /**
     * Current track; getSampleInfo returns it, and defaultName reads its name unless the grid is
     * muted, so it must be non-null in that case.
     */
    public Annotation track;
    /**
     * Set by prepareTrack, and cleared by applyPendingTrack, commitPendingTrack and refreshTracks;
     * null means no load is waiting.
     */
    private Annotation pendingTrack;
    /**
     * Sample loaded for track; refreshTracks hands it to the synth, and clearAll drops it after
     * releasing it from the pool.
     */
    public SampleBuffer trackState;
    /**
     * reset() sets this back to 0.
     */
    public int cursor = 0;
    public boolean enabled = true;
    /**
     * Holds baseline[15] in place of engine parameter 15: notifyChanged stores the value here
     * instead of sending it, and prepareBuffers copies it back into baseline[15].
     */
    public byte savedParam = 0;
    /**
     * Raised by stopAll and lowered by clearTracks, which restarts the synth filter once per
     * raise.
     */
    public boolean dirty = false;
    /**
     * Set by refreshTracks and cleared by flushTracks; onSampleLoaded only re-runs refreshTracks
     * while it is set.
     */
    public boolean needsRefresh = false;

    /**
     * Many methods cast state to SynthSource, so any other AudioSourceBase passed here fails with
     * a ClassCastException on the first such call.
     */
    public PatternGrid(int rows, int cols, AudioSourceBase state, CellBuffer[] steps) {
        super(rows, cols, 33, 14, state, steps);
    }

    /**
     * Resets one cell without taking content from another; the rotations use it on the cell whose
     * copy later goes into the vacated end. With clearDirty true, a clean cell is left untouched.
     */
    private static void prepareCell(RecentBuffer cell, boolean snapshot, boolean clearDirty) {
        if (clearDirty && !cell.dirty) {
            return;
        }
        cell.restoreSlot14();
        cell.dirty = false;
        if (snapshot) {
            cell.restoreSnapshot();
        }
    }

    private static void prepareCells(RecentBuffer[] cells, int count, boolean snapshot, boolean clearDirty) {
        for (int i = 0; i < count; i++) {
            prepareCell(cells[i], snapshot, clearDirty);
        }
    }

    /**
     * Moves slot 14 and the dirty flag from src to dst. dst saves its own slot first, then src
     * calls restoreSlot14 and loses its dirty mark. With snapshot true, active, paused, mode,
     * scoreBase and scoreExtra move as well, after dst.saveState and before src.restoreSnapshot.
     * With clearDirty true, a clean src moves nothing, so both positions keep their content.
     */
    private static void copyCell(RecentBuffer src, RecentBuffer dst, boolean snapshot, boolean clearDirty) {
        if (clearDirty && !src.dirty) {
            return;
        }
        dst.saveSlot14();
        dst.slots[14] = src.slots[14];
        src.restoreSlot14();
        dst.dirty = src.dirty;
        src.dirty = false;

        if (snapshot) {
            dst.saveState();
            dst.active = src.active;
            dst.paused = src.paused;
            dst.mode = src.mode;
            dst.scoreBase = src.scoreBase;
            dst.scoreExtra = src.scoreExtra;
            src.restoreSnapshot();
        }
    }

    @Override
    public void clearTracks() {
        // Restarts the filter only when stopAll has run since the last clear, then lowers the flag
        // so a second clear does nothing.
        super.clearTracks();
        if (dirty) {
            dirty = false;
            ((SynthSource) state).restartFilter();
        }
    }

    @Override
    public void setVelocity(int octave) {
        int b;
        // Creates the defaults on first use, so the loop below never reads a null array.
        if (baseline == null) {
            createBaseData();
        }

        for (int i = 0; i < cellWidth; i++) {
            // The sum is cast to byte first, so totals above 127 wrap negative before the range
            // checks. For example, 100 + 30 gives -126, which skips the >100 test and is then
            // clamped to 0.
            b = (byte) (baseline[i] + octave);
            switch (i) {
                case 6:
                case 8:
                case 13:
                    // Indices 6, 8 and 13 cycle through 0..1, so adding 1 to a value of 1 gives 2,
                    // which returns to 0.
                    if (b > 1) {
                        b = 0;
                    }
                    baseline[i] = (byte) b;
                    break;
                case 9:
                    // Index 9 cycles from -1 to 2: a stored 2 plus 1 gives 3, which wraps to -1,
                    // the default set by createBaseData.
                    if (b > 2) {
                        b = -1;
                    }
                    baseline[i] = (byte) b;
                    break;
                case 10:
                    if (b > 8) {
                        b = 0;
                    }
                    baseline[i] = (byte) b;
                    break;
                case 15:
                case 28:
                    if (b > 7) {
                        b = 0;
                    }
                    baseline[i] = (byte) b;
                    break;
                case 7:
                    if (b > 7) {
                        b = 0;
                    }
                    baseline[i] = (byte) b;
                    break;
                default:
                    // Other indices do not wrap. A sum past 100 steps the other way instead: 98
                    // plus 5 is 103, so the result is 98 - 5 = 93. Negative results are clamped to
                    // 0.
                    if (b > 100) {
                        b = (byte) (baseline[i] - octave);
                    }
                    if (b < 0) {
                        b = 0;
                    }
                    baseline[i] = (byte) b;
                    break;
            }
        }
    }

    @Override
    public void setOffset(int mod) {
        int b;
        // Same lazy creation as setVelocity, so extra exists before the loop reads it.
        if (extra == null) {
            createExtraData();
        }
        for (int i = 0; i < cellStride; i++) {
            b = (byte) (extra[i] + mod);
            switch (i) {
                case 13:
                    // Index 13 is forced to 0 whatever mod is.
                    b = 0;
                    extra[i] = 0;
                    break;
                case 9:
                    if (b > 6) {
                        b = 0;
                    }
                    extra[i] = (byte) b;
                    break;
                case 10:
                    if (b > 2) {
                        b = 0;
                    }
                    extra[i] = (byte) b;
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                    // These eleven indices cycle through 0..1, so an offset of 1 flips each
                    // between 0 and 1.
                    if (b > 1) {
                        b = 0;
                    }
                    extra[i] = (byte) b;
                    break;
                default:
                    // Indices at 14 and above, when cellStride reaches them, use the
                    // step-back-and-clamp rule of setVelocity: 99 plus 4 is 103, giving 99 - 4 =
                    // 95.
                    if (b > 100) {
                        b = (byte) (extra[i] - mod);
                    }
                    if (b < 0) {
                        b = 0;
                    }
                    extra[i] = (byte) b;
                    break;
            }
        }
    }

    int toMidiValue(boolean isOn, byte level) {
        // -128 here means no level of its own, so the engine's parameter 0 decides the on/off test
        // and volumeLin gives the scale.
        if (level == -128) {
            level = state.getParamValue(0);
            // A level whose sign matches isOn gives full 127: non-negative with on, or negative
            // with off.
            if ((level >= 0 && isOn) || (level < 0 && !isOn)) {
                return 127;
            }
            // Scales a 0..1 volume to 0..127 and rounds to nearest. For example, 0.5 gives 63.5 +
            // 0.5, which truncates to 64.
            return (int) ((((SynthSource) state).volumeLin * 127.0f) + 0.5f);
        }
        if ((level >= 0 && isOn) || (level < 0 && !isOn)) {
            return 127;
        }
        // Otherwise the level code itself is turned into a volume by the synth and scaled the same
        // way.
        return (int) ((((SynthSource) state).volumeFromCode(level) * 127.0f) + 0.5f);
    }

    public void pushToEngine() {
        // Sends only the indices listed in paramIdsA and mapB, which are not the mapA and
        // paramIdsB lists that notifyChanged uses. Both arrays must exist; advance creates them
        // first.
        SynthSource synth = (SynthSource) state;
        for (int p : SynthSource.paramIdsA) {
            synth.setParamValue(p, baseline[p]);
        }
        for (int p : SynthSource.mapB) {
            synth.setStaticParam(p, extra[p]);
        }
    }

    @Override
    public void reset() {
        // After the superclass reset, the cursor and enabled flag return to their starting values.
        super.reset();
        cursor = 0;
        enabled = true;
    }

    /**
     * Reverse of pushToEngine over the same index lists. An array still null is skipped instead of
     * being created.
     */
    public void pullFromEngine() {
        int i;
        if (baseline != null) {
            for (i = 0; i < SynthSource.paramIdsA.length; i++) {
                baseline[SynthSource.paramIdsA[i]] = state.getParamValue(SynthSource.paramIdsA[i]);
            }
        }
        if (extra != null) {
            for (i = 0; i < SynthSource.mapB.length; i++) {
                extra[SynthSource.mapB[i]] = state.getStaticValue(SynthSource.mapB[i]);
            }
        }
    }

    public void applyPendingTrack() {
        if (pendingTrack == null) {
            return;
        }
        // Captures the engine's current values into the arrays, because notifyChanged below writes
        // them back after the sample swap.
        prepareBuffers();
        SamplePool.restoreRetained();
        SampleBuffer sample;
        // Reloads the committed track, not the pending one. A full load is used when there is no
        // track or the paths differ; otherwise the internal loader runs with its own flag set.
        if (pendingTrack == null || track == null || !pendingTrack.path.equals(track.path)) {
            sample = SamplePool.loadSample(this, track, false, (StatusListener) null);
        } else {
            sample = SamplePool.loadSampleInternal(this, track, false, false, true, null);
        }
        ((SynthSource) state).state2.sample = sample;
        notifyChanged();
        // Cleared last, so the preview is dropped and commitPendingTrack will later do nothing.
        pendingTrack = null;
    }

    public void commitPendingTrack() {
        if (pendingTrack == null) {
            return;
        }
        // The pending track becomes current, and the sample prepareTrack already placed in the
        // engine becomes trackState without a second load.
        track = pendingTrack;
        pendingTrack = null;
        trackState = ((SynthSource) state).state2.sample;
        // Whether the retained pool is cleared or restored depends on whether the pool already
        // reports the new path as loaded.
        if (SamplePool.isLoaded(track.path)) {
            SamplePool.clearRetained();
        } else {
            SamplePool.restoreRetained();
        }
    }

    public byte firstCellValue(int rows, int cols, int cols2) {
        // Rows past the limit yield -128, the empty marker. For example, rows = 3 and cols = 3
        // returns at once.
        if (rows > cols - 1) {
            return -128;
        }
        byte levels[];
        RecentBuffer[][] cells = this.cells;
        // Scans the first cols2 cells of the row in order and returns the first slot 14 value that
        // is not -128.
        for (int i = 0; i < cols2; i++) {
            levels = cells[rows][i].slots;
            if (levels[14] != -128) {
                return levels[14];
            }
        }
        return -128;
    }

    public boolean anyCellActive(int startRow, int endRow) {
        RecentBuffer[][] cells = this.cells;
        // Scans the top-left startRow by endRow block and reports true on the first cell whose
        // isDirty() is true.
        for (int i = 0; i < startRow; i++) {
            for (int i2 = 0; i2 < endRow; i2++) {
                if (cells[i][i2].isDirty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resetPreservingFields() {
        // Must run before the reads below so the kept values are the engine's current ones. Both
        // arrays must already exist, since prepareBuffers skips null arrays and the next line
        // would then throw.
        prepareBuffers();
        byte b = baseline[0];
        byte b2 = baseline[9];
        byte b3 = baseline[15];
        byte b4 = extra[7];
        // createBaseData replaces the array, so the values kept at indices 0, 9, 15 and extra 7
        // had to be read into locals first.
        createBaseData();
        // Indices 1 and 27 become 100 instead of the 85 that createBaseData gives them.
        baseline[1] = 100;
        baseline[27] = 100;
        baseline[0] = b;
        baseline[9] = b2;
        baseline[15] = b3;
        createExtraData();
        extra[7] = b4;
    }

    public void resetDefaults() {
        // Unlike resetPreservingFields, this neither reads from the engine nor keeps any value;
        // index 0 becomes 0 instead of the default 10.
        createBaseData();
        baseline[1] = 100;
        baseline[27] = 100;
        baseline[0] = 0;
        createExtraData();
    }

    public void loadTrack(Annotation track, StatusListener status) {
        // Syncs this grid's arrays and each step's arrays from the engine before the sample
        // changes, so current edits are not lost.
        prepareBuffers();
        for (ParamPatch cellBuffer : steps) {
            cellBuffer.prepareBuffers();
        }
        trackState = SamplePool.loadSample(this, track, false, status);
        this.track = track;
        // Pushes the new sample and arrays to the synth and marks needsRefresh.
        refreshTracks();
    }

    @Override
    public void refreshTracks() {
        super.refreshTracks();
        SynthSource synth = (SynthSource) state;
        // Static values 8 and 10 and the pitch are captured before the environment changes, so the
        // comparison after the change can decide whether the filter must restart.
        boolean wasNoteOff = synth.getStaticValue(8) == 1;
        boolean wasOneShot = synth.getStaticValue(10) == 1;
        float prevLevel = synth.getCurrentPitch();
        if (baseline == null) {
            createBaseData();
        }
        if (extra == null) {
            createExtraData();
        }
        // With EmulatorCore enabled, the synth swaps in trackState; otherwise it sets trackState
        // as its environment.
        if (EmulatorCore.enabled) {
            synth.swapStates(trackState);
        } else {
            synth.setEnvironment(trackState);
        }
        notifyChanged();
        // The note-off test now reads extra[8], which notifyChanged has just written out as static
        // parameter 8 whenever index 8 is among those it sends.
        boolean isNoteOff = extra[8] == 1;
        boolean isOneShot = synth.getStaticValue(10) == 1;
        float currentLevel = synth.getCurrentPitch();
        if (isNoteOff != wasNoteOff || isOneShot != wasOneShot || currentLevel != prevLevel) {
            synth.restartFilter();
        }
        // Any pending preview is dropped. needsRefresh lets a later onSampleLoaded call this
        // method again.
        pendingTrack = null;
        needsRefresh = true;
    }

    public void prepareTrack(Annotation track, StatusListener status) {
        // Syncs the arrays from the engine first, because notifyChanged after the load pushes them
        // back.
        prepareBuffers();
        ((SynthSource) state).state2.sample = SamplePool.loadSampleWithRetry(this, track, false, true, status);
        notifyChanged();
        // track and trackState stay as they were until commitPendingTrack adopts this one.
        pendingTrack = track;
    }

    @Override
    public void advance() {
        // After the superclass step, the arrays are created if missing and sent to the engine on
        // every advance.
        super.advance();
        SynthSource synth = (SynthSource) state;
        if (baseline == null) {
            createBaseData();
        }
        if (extra == null) {
            createExtraData();
        }
        pushToEngine();
    }

    public int countActiveCells(int rows, int cols) {
        RecentBuffer[][] cells = this.cells;
        int count = 0;
        // Counts cells whose isDirty() is true within the first rows by cols block; an empty block
        // gives 0.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cells[i][j].isDirty()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void setTrackSimple(Annotation track) {
        // Unlike loadTrack, this neither syncs buffers nor refreshes the synth; it only records
        // the loaded sample and its track.
        trackState = SamplePool.loadSample(this, track, false, (StatusListener) null);
        this.track = track;
    }

    public void setTrackFlagged(Annotation track, StatusListener status) {
        // Same as setTrackSimple except that the third argument to loadSample is true and a status
        // listener is passed.
        trackState = SamplePool.loadSample(this, track, true, status);
        this.track = track;
    }

    public void randomizeCells(int rows, int cols, int pool, boolean col, boolean row, boolean spreadOctaves, int startRow, boolean[] tilePool) {
        int maxRows, rowStart;
        // With spreadOctaves, only row startRow is filled, and mixInto then spreads it over the
        // grid. Otherwise rows 0 to rows - 1 are filled.
        if (spreadOctaves) {
            maxRows = 1;
            rowStart = startRow;
        } else {
            maxRows = rows;
            rowStart = 0;
        }
        int activeStreak = 0;
        int pausedStreak = 0;
        for (int i = rowStart; i < rowStart + maxRows; i++) {
            for (int j = 0; j < cols; j++) {
                if (row) {
                    // random note within the octave selected by pool
                    byte val = (byte) (((pool + 1) * 12) + Layer.random.nextInt(12));
                    cells[i][j].slots[14] = val;
                }
                // Without col, only the levels change and the active, paused and mode state is
                // left alone.
                if (!col) {
                    continue;
                }
                // With activeStreak at 0, a false flip raises it to 1, so the loop test fails and
                // the flag stays false. The streak then returns to 0.
                boolean isActive = Layer.random.nextBoolean();
                if (!isActive) {
                    activeStreak++;
                }
                while (!isActive && activeStreak < 1) {
                    isActive = Layer.random.nextBoolean();
                    if (!isActive) {
                        activeStreak++;
                    }
                }
                if (!isActive) {
                    activeStreak = 0;
                }
                cells[i][j].active = isActive;
                // Every cell visited here has its mode reset, whether or not it ends up active.
                cells[i][j].resetMode();
                if (isActive) {
                    // re-roll until the run of paused cells reaches two
                    boolean isPaused = Layer.random.nextBoolean();
                    if (isPaused) {
                        // Starting from 0, a true flip makes the streak 1 and forces a re-roll. A
                        // second true makes it 2, stops the loop, marks the cell paused and resets
                        // the streak. A false flip instead leaves the streak at 1, so the next
                        // active cell is paused on its first true flip.
                        pausedStreak++;
                    }
                    while (isPaused && pausedStreak < 2) {
                        isPaused = Layer.random.nextBoolean();
                        if (isPaused) {
                            pausedStreak++;
                        }
                    }
                    if (isPaused) {
                        pausedStreak = 0;
                    }
                    cells[i][j].paused = isPaused;
                } else {
                    // Inactive cells are never left paused.
                    cells[i][j].paused = false;
                }
            }
        }
        if (spreadOctaves) {
            mixInto(startRow, rows, -1, tilePool);
        }
    }

    @Override
    public void flushTracks() {
        super.flushTracks();
        // Takes whatever sample the engine holds as trackState, including one loaded by
        // prepareTrack, then syncs the arrays and clears needsRefresh.
        trackState = ((SynthSource) state).state2.sample;
        prepareBuffers();
        needsRefresh = false;
    }

    public void setLevelAt(int row, int c) {
        int i, i2;
        // Calls clearAll on every cell in the first row by c block.
        for (i = 0; i < row; i++) {
            for (i2 = 0; i2 < c; i2++) {
                cells[i][i2].clearAll();
            }
        }
    }

    /**
     * Only dirty cells holding a level are cleared.
     */
    @Override
    public void setFlag(int startRow, int endRow, boolean add) {
        // The add flag is passed unchanged to clearSlot for each qualifying cell in the startRow
        // by endRow block.
        for (int i = 0; i < startRow; i++) {
            for (int i2 = 0; i2 < endRow; i2++) {
                RecentBuffer celll = cells[i][i2];
                if (celll.slots[14] != -128 && celll.dirty) {
                    celll.clearSlot(14, add);
                }
            }
        }
    }

    public int matchCell(byte value, int start, int row, int col, int cols) {
        // The cell is picked by start and row. It returns -1 when slot 14 differs from value;
        // otherwise it returns 1 or 0 from the result of toggleDirty.
        RecentBuffer cell = cells[start][row];
        if (cell.slots[14] == value) {
            return cell.toggleDirty() ? 1 : 0;
        }
        return -1;
    }

    @Override
    public void clearRows(int rows, int cols) {
        RecentBuffer[][] cells = this.cells;
        // Calls clearDirty on each cell of the rows by cols block.
        for (int i = 0; i < rows; i++) {
            for (int i2 = 0; i2 < cols; i2++) {
                cells[i][i2].clearDirty();
            }
        }
    }

    @Override
    public String defaultName() {
        if (muted) {
            // While muted, a fixed label is shown and track is not read.
            return "[\u2009MIDI\u2009]";
        }
        return track.name;
    }

    @Override
    public Annotation getSampleInfo() {
        return track;
    }

    @Override
    public void onSampleLoaded(SampleBuffer state, Annotation sample) {
        // Always records the sample and track; the synth is updated only if a refresh is still
        // outstanding.
        trackState = state;
        track = sample;
        if (needsRefresh) {
            refreshTracks();
        }
    }

    @Override
    public void notifyChanged() {
        int i, code;
        // When sEnabled is set, only indices listed in mapA and paramIdsB are sent. Otherwise
        // every index up to cellWidth and cellStride is sent. In both cases index 15 of baseline
        // goes to savedParam instead of the engine.
        if (AudioSourceBase.sEnabled) {
            for (int p : SynthSource.mapA) {
                if (p == 15) {
                    savedParam = baseline[p];
                } else {
                    state.setParamValue(p, baseline[p]);
                }
            }
            for (int p : SynthSource.paramIdsB) {
                state.setStaticParam(p, extra[p]);
            }
        } else {
            for (i = 0; i < cellWidth; i++) {
                if (i == 15) {
                    savedParam = baseline[i];
                } else {
                    state.setParamValue(i, baseline[i]);
                }
            }
            for (code = 0; code < cellStride; code++) {
                state.setStaticParam(code, extra[code]);
            }
        }
    }

    @Override
    public boolean getFlag(int startRow, int endRow) {
        RecentBuffer[][] cells = this.cells;
        // Returns true on the first active cell in the block, false if none or if the block is
        // empty.
        for (int i = 0; i < startRow; i++) {
            for (int i2 = 0; i2 < endRow; i2++) {
                if (cells[i][i2].active) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setFlagAt(int start, int row, boolean startRow) {
        // readLevel gives the highest level and peekLevel the lowest, despite the local names.
        // Equal values mean there is nothing to flip.
        byte newFloor = readLevel(start, row, startRow);
        byte newCeiling = peekLevel(start, row, startRow);
        if (newFloor == newCeiling) {
            return;
        }
        // mirror each level between the highest and the lowest one
        for (int i = 0; i < start; i++) {
            for (int i2 = 0; i2 < row; i2++) {
                RecentBuffer c = cells[i][i2];
                byte[] cellLevels = c.slots;
                byte level = cellLevels[14];
                if (level != -128) {
                    if (!startRow || c.dirty) {
                        // Maps each level to max + min - level. With levels 60, 64 and 67, the
                        // value 60 becomes 67, 64 becomes 63, and 67 becomes 60. When startRow is
                        // true, only dirty cells change.
                        cellLevels[14] = (byte) ((newFloor - level) + newCeiling);
                    }
                }
            }
        }
    }

    @Override
    public byte readLevel(int end, int start, boolean row) {
        // -128 doubles as not found yet: the first cell considered sets count even if its own slot
        // is empty, and later cells replace it only with a larger non-empty value.
        byte count = -128;
        for (int h = 0; h < end; h++) {
            for (int i = 0; i < start; i++) {
                RecentBuffer cell = cells[h][i];
                if (!row || cell.dirty) {
                    byte[] levels = cell.slots;
                    if (count == -128 || (levels[14] != -128 && levels[14] > count)) {
                        count = levels[14];
                    }
                }
            }
        }
        // With no level found, this falls back to the engine's parameter 14, whose baseline
        // default is 60.
        if (count == -128) {
            count = this.state.getParamValue(14);
        }
        return count;
    }

    @Override
    public void prepareBuffers() {
        int i;
        // Mirror of notifyChanged. With sEnabled set, it reads only the listed indices and
        // returns; otherwise it reads every index. baseline[15] is always restored from
        // savedParam, and null arrays are left null.
        if (AudioSourceBase.sEnabled) {
            if (this.baseline != null) {
                for (int p : SynthSource.mapA) {
                    if (p == 15) {
                        this.baseline[p] = this.savedParam;
                    } else {
                        this.baseline[p] = this.state.getParamValue(p);
                    }
                }
            }
            if (this.extra != null) {
                for (int p : SynthSource.paramIdsB) {
                    this.extra[p] = this.state.getStaticValue(p);
                }
            }
            return;
        }
        if (this.baseline != null) {
            for (i = 0; i < this.cellWidth; i++) {
                if (i == 15) {
                    this.baseline[i] = this.savedParam;
                } else {
                    this.baseline[i] = this.state.getParamValue(i);
                }
            }
        }
        if (this.extra != null) {
            for (int code = 0; code < this.cellStride; code++) {
                this.extra[code] = this.state.getStaticValue(code);
            }
        }
    }

    @Override
    public byte peekLevel(int end, int startCol, boolean stepVal) {
        // Same scan as readLevel but keeps the smallest non-empty level, with the same fallback to
        // engine parameter 14.
        byte count = -128;
        for (int row = 0; row < end; row++) {
            for (int col = 0; col < startCol; col++) {
                RecentBuffer cell = this.cells[row][col];
                if (!stepVal || cell.dirty) {
                    byte val = cell.slots[14];
                    if (count == -128 || (val != -128 && val < count)) {
                        count = val;
                    }
                }
            }
        }
        byte defLevel = count;
        if (count == -128) {
            defLevel = this.state.getParamValue(14);
        }
        return defLevel;
    }

    @Override
    public boolean isSet(int panel, int selectedRow, int minWidth) {
        boolean p = false;
        for (int i = 0; i < panel; i++) {
            for (int i2 = 0; i2 < selectedRow; i2++) {
                RecentBuffer c = cells[i][i2];
                if (c.active) {
                    byte pan = c.mode;
                    // Random.nextInt needs a positive bound, so minWidth below 0 throws
                    // IllegalArgumentException; minWidth 0 always gives 0.
                    int variance = Layer.random.nextInt((minWidth * 2) + 1) - minWidth;
                    // At an edge, a variance that points outward is flipped and halved. For
                    // example, mode 127 with variance 3 becomes -3 / 2 = -1, giving 126.
                    if ((pan == 127 && variance > 0) || (pan == 1 && variance < 0)) {
                        variance = (-variance) / 2;
                    }
                    int next = pan + variance;
                    // The result is clamped to 1..127; the method returns true if any active cell
                    // was visited.
                    if (next > 127) {
                        pan = Byte.MAX_VALUE;
                    } else if (next < 1) {
                        pan = (byte) 1;
                    } else {
                        pan = (byte) next;
                    }
                    c.mode = pan;
                    p = true;
                }
            }
        }
        return p;
    }

    @Override
    public void clearAll() {
        // The sample goes back to the pool, but track itself stays set.
        SamplePool.releaseSample(this);
        trackState = null;
    }

    @Override
    public void setTempo(float tempo) {
        super.setTempo(tempo);
        SynthSource synth = (SynthSource) state;
        // The new tempo goes to the synth's modulation and the filter restarts, after the
        // superclass has applied it.
        synth.setModulation(tempo);
        synth.restartFilter();
    }

    @Override
    public void writeFlags(int end, int start, boolean second) {
        // Reverses the first end by start cells in row-major order by swapping each cell with its
        // mirror, with i and last closing in from both ends. In a 2 by 3 block, (0,0) pairs with
        // (1,2), (0,1) with (1,1), and (0,2) with (1,0).
        int last = end - 1;
        for (int i = 0; i <= last; i++) {
            int j = start - 1;
            int k = 0;
            while (k < start) {
                int lval = last;
                // On the middle row of an odd end, swaps stop once k reaches j, so the centre cell
                // stays and no pair is swapped twice.
                if (!(lval == i && k >= j)) {
                    RecentBuffer rval;
                    RecentBuffer c = cells[i][k];
                    rval = cells[last][j];
                    byte[] clevels = c.slots;
                    byte[] rlevels = rval.slots;
                    byte origScore = clevels[14];
                    boolean origActive = c.active;
                    boolean origPaused = c.paused;
                    byte origMode = c.mode;
                    byte origBase = c.scoreBase;
                    byte origExtra = c.scoreExtra;
                    // Slot 14 is always exchanged. With second true, the active, paused, mode and
                    // score fields follow; dirty flags never move here.
                    clevels[14] = rlevels[14];
                    rlevels[14] = origScore;
                    if (second) {
                        c.active = rval.active;
                        c.paused = rval.paused;
                        c.mode = rval.mode;
                        c.scoreBase = rval.scoreBase;
                        c.scoreExtra = rval.scoreExtra;
                        rval.active = origActive;
                        rval.paused = origPaused;
                        rval.mode = origMode;
                        rval.scoreBase = origBase;
                        rval.scoreExtra = origExtra;
                    }
                    j--;
                }
                k++;
            }
            last--;
        }
    }

    @Override
    public void stopAll() {
        super.stopAll();
        // Marks that the next clearTracks must restart the filter.
        dirty = true;
    }

    @Override
    public void writeLevel(int rows, int cols, boolean isDirty, int value) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                RecentBuffer cell = cells[row][col];
                byte code = cell.slots[14];
                // Non-empty levels are lowered by value, and only in dirty cells when isDirty is
                // true. The byte cast wraps, so 60 with value 12 gives 48, but a result below -128
                // wraps around.
                if (code != -128 && (!isDirty || cell.dirty)) {
                    cell.slots[14] = (byte) (code - value);
                }
            }
        }
        byte current = state.getParamValue(14);
        // The engine's parameter 14 is lowered only while it is above 12.
        if (current > 12) {
            state.setParamValue(14, (byte) (current - value));
        }
    }

    @Override
    public void writeDirty(int end, int start, boolean startRow, boolean addDirty) {
        // Rotates the end by start block one step toward the front in row-major order. Cell (0,0)
        // is copied aside first, each later cell moves into its predecessor, with the start of a
        // row going to the end of the row above, and the saved copy lands in the last cell. end
        // and start must both be at least 1.
        RecentBuffer wrap = null;
        for (int i = 0; i < end; i++) {
            for (int j = 0; j < start; j++) {
                if (wrap == null) {
                    wrap = cells[i][j].copy();
                    prepareCell(cells[i][j], startRow, addDirty);
                } else if (j > 0) {
                    copyCell(cells[i][j], cells[i][j - 1], startRow, addDirty);
                } else {
                    copyCell(cells[i][j], cells[i - 1][start - 1], startRow, addDirty);
                }
            }
        }
        copyCell(wrap, cells[end - 1][start - 1], startRow, addDirty);
    }

    @Override
    public void writeMuted(int rows, int cols, boolean isDirty, boolean prepare) {
        // Moves each row up by one across the first cols columns. Row 0 is copied aside first and
        // ends up in row rows - 1.
        RecentBuffer[] wrap = null;
        int i = 0;
        for (int row = 0; row < rows; row++) {
            if (wrap == null) {
                wrap = Sequencer.copyTracks(cells[row], cols);
                prepareCells(cells[row], cols, isDirty, prepare);
            } else {
                for (int col = 0; col < cols; col++) {
                    copyCell(cells[row][col], cells[row - 1][col], isDirty, prepare);
                }
            }
        }
        while (i < cols) {
            copyCell(wrap[i], cells[rows - 1][i], isDirty, prepare);
            i++;
        }
    }

    @Override
    public void writeSolo(int rows, int cols, boolean isDirty, boolean prepare) {
        // Same as writeMuted in the other direction: each row moves down by one, and the last
        // row's copy wraps to row 0.
        RecentBuffer[] wrap = null;
        int col;
        for (int row = rows - 1; row >= 0; row--) {
            if (wrap == null) {
                wrap = Sequencer.copyTracks(cells[row], cols);
                prepareCells(cells[row], cols, isDirty, prepare);
            } else {
                for (col = 0; col < cols; col++) {
                    copyCell(cells[row][col], cells[row + 1][col], isDirty, prepare);
                }
            }
        }
        for (col = 0; col < cols; col++) {
            copyCell(wrap[col], cells[0][col], isDirty, prepare);
        }
    }

    @Override
    public void writeLocked(int rows, int cols, boolean isDirty, boolean prepare) {
        // Rotates the block one step toward the end in row-major order, walking backwards from the
        // last cell. The last cell's copy finally lands in (0,0).
        RecentBuffer wrap = null;
        for (int row = rows - 1; row >= 0; row--) {
            int col = cols - 1;
            for (int col2 = cols - 1; col2 >= 0; col2--) {
                if (wrap == null) {
                    wrap = cells[row][col2].copy();
                    prepareCell(cells[row][col2], isDirty, prepare);
                } else if (col2 < col) {
                    copyCell(cells[row][col2], cells[row][col2 + 1], isDirty, prepare);
                } else {
                    // The last column of a row moves to column 0 of the next row down.
                    copyCell(cells[row][col2], cells[row + 1][0], isDirty, prepare);
                }
            }
        }
        copyCell(wrap, cells[0][0], isDirty, prepare);
    }

    @Override
    public void writeStep(int rows, int cols, boolean isDirty, int value) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                RecentBuffer cell = cells[row][col];
                byte code = cell.slots[14];
                // Mirror of writeLevel: non-empty levels are raised by value, with the same dirty
                // filter and byte wrap.
                if (code != -128 && (!isDirty || cell.dirty)) {
                    cell.slots[14] = (byte) (code + value);
                }
            }
        }
        byte current = state.getParamValue(14);
        // The engine's parameter 14 is raised only while it is below 108.
        if (current < 108) {
            state.setParamValue(14, (byte) (current + value));
        }
    }

    /**
     * cellWidth must exceed 32, and the array is replaced, not refilled.
     */
    @Override
    public void createBaseData() {
        // New Java arrays start at zero, so only the nonzero entries take effect: indices 0, 1, 4,
        // 11, 12, 14, 16, 20, 23, 27, 29 and 30, plus index 9 at -1.
        this.baseline = new byte[this.cellWidth];
        this.baseline[0] = 10;
        this.baseline[4] = 100;
        this.baseline[3] = 0;
        this.baseline[1] = 85;
        this.baseline[31] = 0;
        this.baseline[27] = 85;
        this.baseline[5] = 0;
        this.baseline[32] = 0;
        this.baseline[2] = 0;
        this.baseline[6] = 0;
        this.baseline[7] = 0;
        this.baseline[8] = 0;
        this.baseline[16] = 50;
        this.baseline[9] = -1;
        this.baseline[10] = 0;
        this.baseline[11] = 50;
        this.baseline[12] = 25;
        this.baseline[13] = 0;
        this.baseline[14] = 60;
        this.baseline[15] = 0;
        this.baseline[17] = 0;
        this.baseline[18] = 0;
        this.baseline[19] = 0;
        this.baseline[20] = 50;
        this.baseline[21] = 0;
        this.baseline[22] = 0;
        this.baseline[23] = 100;
        this.baseline[24] = 0;
        this.baseline[25] = 0;
        this.baseline[26] = 0;
        this.baseline[28] = 0;
        this.baseline[29] = 30;
        this.baseline[30] = 50;
    }

    @Override
    public void setEnabled(boolean b) {
        ((SynthSource) this.state).finishFade();
    }

    /**
     * cellStride must exceed 13.
     */
    @Override
    public void createExtraData() {
        // Every explicit value is zero, which matches Java's default, so the new array is all
        // zeros; indices up to 13 are written.
        this.extra = new byte[this.cellStride];
        this.extra[0] = 0;
        this.extra[1] = 0;
        this.extra[7] = 0;
        this.extra[12] = 0;
        this.extra[2] = 0;
        this.extra[3] = 0;
        this.extra[4] = 0;
        this.extra[5] = 0;
        this.extra[6] = 0;
        this.extra[13] = 0;
        this.extra[9] = 0;
        this.extra[8] = 0;
        this.extra[10] = 0;
        this.extra[11] = 0;
    }

}
