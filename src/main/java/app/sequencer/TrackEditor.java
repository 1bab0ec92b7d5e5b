/*
 * Extends Sequencer with an editor that keeps two byte parameter arrays (baseline and extra), an
 * interval ordering, an envelope map, a title and author, and two lists of Frame blocks, and keeps
 * them in step with the SynthAudioSource held in state. notifyChanged and pushToPlayer write the
 * arrays into the player, while prepareBuffers and pullFromPlayer read them back. refreshTracks
 * wraps notifyChanged and compares player values from before and after, so it can reset coarse
 * phases or refresh the player. backup keeps references to the current arrays, lists and strings,
 * and flushTracks either restores them through restoreBackup or clears the blocks and rereads the
 * player. The grid methods walk cells[row][col] of RecentBuffer to shift, rotate, mirror,
 * randomize, select and count entries, treating keys, tags, stamps, weights and selected as
 * parallel arrays valid below each cell's count.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.collections.IntIntIntMap;
import app.collections.IntIntMap;
import app.collections.ObjectList;
import java.util.NoSuchElementException;

/**
 * Every cast of state in this class is to SynthAudioSource, so any other source makes the first
 * such call fail with ClassCastException.
 */
public abstract class TrackEditor extends Sequencer {
    /**
     * Holds two lists of Frame blocks, built by initLists; the index arguments of createEntry,
     * hasEntries, deleteEntry and resetSlot pick one of them, so only 0 and 1 are valid.
     */
    public ObjectList<Frame>[] blockLists;
    /**
     * The snapshot fields from here down to backupBlockLists are filled by backup and read by
     * restoreBackup. They hold references, not copies, so later in-place edits to baseline or
     * extra also show up in the snapshot.
     */
    String savedTitle;
    String savedAuthor;
    /**
     * A non-null backupBytesB is the only thing restoreBackup checks to decide that a snapshot
     * exists.
     */
    byte[] backupBytesB;
    byte[] backupBytesC;
    int[] backupOrdering;
    IntIntMap backupEnvelope;
    ObjectList<Frame>[] backupBlockLists;
    /**
     * Sent to the player through setIntervals by notifyChanged; refreshTracks restores the default
     * intervals when this is null.
     */
    public int[] ordering = null;
    /**
     * Assigned to player.modMatrix by notifyChanged, and taken back from it by prepareBuffers.
     */
    public IntIntMap envelope = null;
    public String title = null;
    public String author = null;
    /**
     * Set by stopAll and cleared by the next clearTracks, so the coarse phases are reset once for
     * each stop.
     */
    public boolean pendingReset = false;
    /**
     * Set by onReset and consumed by onStopped, which then refreshes the player once.
     */
    public boolean pendingRedraw = false;

    public TrackEditor(int rows, int cols, int cap, AudioSourceBase source, CellBuffer[] parts)
    {
        // The fixed 62 and 66 equal the highest index plus one that createBaseData and
        // createExtraData write. Those arrays are sized by cellWidth and cellStride.
        super(rows, cols, 62, 66, cap, source, parts);
        ordering = SynthAudioSource.DEFAULT_INTERVALS;
        envelope = SynthAudioSource.defaultModMatrix();
         this.title = null;
          this.author = null;

        // Builds both block lists when blockLists is null, or empties the existing ones.
        initLists();
    }

    public static ObjectList<Frame> newBlockList()
    {
        return new ObjectList<Frame>(Frame.class, 10);
    }

    /**
     * Calls clearFrame on every item below size and leaves the list unchanged. Unlike releaseList
     * it skips no null entries, so each slot below size must hold a Frame.
     */
    private void resetList(final ObjectList<Frame> list)
    {
        final Frame[] items = list.items;
        for (int i = 0, count = list.size; i < count; i++)
        {
            items[i].clearFrame();
        }
    }

    /**
     * Detaches every non-null item below size, but leaves the items in the list and does not clear
     * them.
     */
    private void releaseList(final ObjectList<Frame> list)
    {
        final Frame[] items = list.items;
        for (int i = 0, count = list.size; i < count; i++)
        {
            final Frame entry = items[i];
            if (entry != null)
            {
                entry.detach();
            }
        }
    }

    /**
     * A null array returns at once; each list inside it must be non-null, because releaseList
     * reads its items.
     */
    private void releaseAllLists(final ObjectList<Frame>[] lists)
    {
        if (lists == null)
        {
            return;
        }
        for (final ObjectList<Frame> list : lists)
        {
            releaseList(list);
        }
    }

    /**
     * Detaches the frames in blockLists[index], and does nothing while blockLists is null.
     */
    private void releaseSlot(final ObjectList<Frame>[] lists, final int index)
    {
        if (blockLists == null)
        {
            return;
        }
        releaseList(blockLists[index]);
    }

    /**
     * Removes every entry, or only the selected ones, then calls flushBank once. Passes repeat
     * until one finds nothing to remove, so the result does not depend on how removeAt reorders
     * the entries that remain.
     */
    private static void removeItems(final RecentBuffer cells, final boolean onlySelected) {
        while (true)
        {
            boolean removedAny = false;
            for (int i = 0; i < cells.count; i++) {

                if (!onlySelected || cells.selected[i]==true)
                {
                    cells.removeAt(i);
                    removedAny = true;
                }
            }
            if (!removedAny)
            {
                break;
            }
        }
        cells.flushBank();
    }

    /**
     * Runs removeItems on the first count buffers of a single row.
     */
    private static void removeItemsInRows(final RecentBuffer[] rowCells, final int count, final boolean onlySelected) {
        for (int i = 0; i < count; i++)
        {
            removeItems(rowCells[i], onlySelected);
        }
    }

    /**
     * Each pass moves the first matching entry into to, with both addEntry flags true, removes it
     * from from, and breaks to rescan from index 0. Entries are therefore handled in their order
     * in from, and the loop ends when a pass finds no match.
     */
    private static void moveItems(final RecentBuffer from, final RecentBuffer to, final boolean onlySelected) {
        while (true)
        {
            boolean movedAny = false;
            for (int i = 0; i < from.count; i++)
            {
                if (!onlySelected || from.selected[i])
                {
                    to.addEntry(from.keys[i], from.tags[i], from.stamps[i], from.weights[i], true, true);
                    from.removeAt(i);
                    movedAny = true;
                    break;
                }
            }
            if (!movedAny)
            {
                break;
            }
        }
        from.flushBank();
    }

    /**
     * The pendingReset flag set by stopAll is consumed here, so the coarse phases are reset once after a
     * stop.
     */
    @Override
    public void clearTracks()
    {
        super.clearTracks();
        if (this.pendingReset)
        {
            this.pendingReset = false;
            ((SynthAudioSource)this.state).resetCoarsePhases();
        }
    }

    /**
     * Adds delta to each of the first cellWidth baseline bytes, creating the array first if
     * needed. Slot 3 wraps to -1 once it goes above 2. Slots 28 and 29 use original minus delta
     * when the sum passes 63, other slots do so past 100, and both groups then clamp below at 0.
     * Example: slot 10 at 98 with delta 5 gives 103, so it becomes 93; slot 28 at 62 with delta 3
     * gives 65, so it becomes 59.
     */
    @Override
    public void setVelocity(final int delta)
    {
        if (this.baseline == null)
        {
            this.createBaseData();
        }
        for (int idx = 0; idx < this.cellWidth; ++idx)
        {
            final byte original = this.baseline[idx];
            // Byte arithmetic wraps, so in a default slot 120 plus 10 becomes -126; that is not
            // over 100 and is then clamped to 0.
            byte updated = (byte)(original + delta);
            switch (idx)
            {
            case 3:
                if (updated > 2)
                {
                    updated = -1;
                }
                break;
            case 28:
            case 29:
                if (updated > 63)
                {
                    updated = (byte)(original - delta);
                }
                if (updated < 0)
                {
                    updated = 0;
                }
                this.baseline[idx] = updated;
                break;
            default:
                if (updated > 100)
                {
                    updated = (byte)(original - delta);
                }
                if (updated < 0)
                {
                    updated = 0;
                }
                this.baseline[idx] = updated;
                break;
            }
            // This store is the only one for slot 3, whose case writes nothing itself; for the
            // other slots it rewrites the value already stored.
            this.baseline[idx] = updated;
        }
    }

    /**
     * After the base reflow, scales every key in the first newRows by newCols cells by factor =
     * oldTempo * newTempo / (oldSteps * newSteps), rounds it, and clamps it to 1..128. Example:
     * oldTempo 2, newTempo 1, oldSteps 4 and newSteps 2 give 0.25, so key 10 becomes (short)(2.5 +
     * 0.5) = 3, and key 1 gives 0, which is raised to 1.
     */
    @Override
    void reflow(final int oldRows, final int oldCols, final int oldSteps, final int newRows, final float oldTempo, final int newSteps, final int newCols, final float newTempo) {
        super.reflow(oldRows, oldCols, oldSteps, newRows, oldTempo, newSteps, newCols, newTempo);
        final float factor = oldTempo * newTempo * 1.0f / (oldSteps * newSteps);
        for (int row = 0; row < newRows; ++row)
        {
            for (int col = 0; col < newCols; ++col)
            {
                final RecentBuffer cell = this.cells[row][col];
                for (int i = 0, count = cell.count; i < count; ++i)
                {
                    // Adding 0.5 before the cast rounds a non-negative product to the nearest
                    // whole number instead of truncating it.
                    short updated = (short)(cell.keys[i] * factor + 0.5f);
                    if (updated > 128)
                    {
                        updated = 128;
                    }
                    else if (updated < 1)
                    {
                        updated = 1;
                    }
                    cell.keys[i] = updated;
                }
            }
        }
    }

    /**
     * Adds delta to each of the first cellStride extra bytes, creating the array first if needed.
     * Each case group wraps to its own floor once it passes its own ceiling. Example: slot 1 at 6
     * with delta 1 gives 7 and wraps to 0, slot 41 at 4 wraps to 1, and slot 33 at 6 wraps to -1.
     * Only the default group clamps below 0, so a negative delta can leave the other groups under
     * their floor.
     */
    @Override
    public void setOffset(final int delta)
    {
        if (this.extra == null)
        {
            this.createExtraData();
        }
        for (int idx = 0; idx < this.cellStride; ++idx)
        {
            final byte original = this.extra[idx];
            byte updated = (byte)(original + delta);
            switch (idx)
            {
            case 1:
            case 6:
            case 11:
                if (updated > 6)
                {
                    updated = 0;
                }
                break;
            case 2:
            case 5:
            case 7:
            case 10:
            case 12:
            case 15:
            case 18:
            case 22:
            case 24:
            case 27:
            case 30:
            case 34:
            case 36:
            case 37:
            case 39:
            case 42:
            case 44:
            case 45:
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 59:
            case 60:
            case 62:
                if (updated > 1) {
                    updated = 0;
                }
                break;
            case 3:
            case 8:
            case 13:
            case 16:
            case 17:
            case 20:
            case 21:
            case 25:
            case 32:
            case 38:
            case 43:
            case 46:
            case 47:
            case 57:
            case 61:
                if (updated > 2)
                {
                    updated = 0;
                }
                break;
            case 4:
            case 9:
            case 14:
            case 19:
            case 23:
            case 49:
                // these slots step from their current value, wrapping back to 1 past 16
                updated = (byte)(original + delta);
                if (updated > 16)
                {
                    updated = 1;
                }
                break;
            case 26:
            case 29:
                if (updated > 5)
                {
                    updated = 0;
                }
                break;
            case 28:
            case 31:
                if (updated > 4)
                {
                    updated = 0;
                }
                break;
            case 33:
                if (updated > 6)
                {
                    updated = -1;
                }
                break;
            case 35:
            case 58:
                if (updated > 8)
                {
                    updated = 0;
                }
                break;
            case 40:
                if (updated > 3)
                {
                    updated = 0;
                }
                break;
            case 41:
                if (updated > 4)
                {
                    updated = 1;
                }
                break;
            case 56:
            case 65:
                // Slots 56 and 65 are forced to 0 whatever delta is.
                updated = 0;
                break;
            // Same rule as the default slots of setVelocity: a sum over 100 is replaced by
            // original minus delta, then clamped at 0.
            default:
                if (updated > 100)
                {
                    updated = (byte)(original - delta);
                }
                if (updated < 0)
                {
                    updated = 0;
                }
                break;
            }
            this.extra[idx] = updated;
        }
    }

    /**
     * Calls commit on every Frame below size in both block lists; a null slot there would throw
     * NullPointerException.
     */
    public void commitBlocks()
    {
        for (final ObjectList<Frame> list : this.blockLists)
        {
            final Frame[] items = (Frame[]) list.items;
            for (int i = 0, count = list.size; i < count; i++)
            {
                items[i].commit();
            }
        }
    }

    /**
     * Builds a Frame tied to the player and to the list index, then appends it to
     * blockLists[index]. It leaves that list again only through deleteEntry or resetSlot.
     */
    public Frame createEntry(final int index)
    {
        final Frame entry = new Frame((SynthAudioSource) this.state, index);
        this.blockLists[index].add(entry);
        return entry;
    }

    /**
     * Writes only the linked subsets: extra slots listed in PARAM_INDEXES_2 as static params, and
     * baseline slots in PARAM_INDEXES as param values. Both arrays must be non-null; advance
     * creates them before calling this.
     */
    public void pushToPlayer()
    {
        final SynthAudioSource player = ((SynthAudioSource)this.state);
        for (final int key : SynthAudioSource.PARAM_INDEXES_2)
        {
            player.setStaticParam(key, this.extra[key]);
        }
        for (final int key : SynthAudioSource.PARAM_INDEXES)
        {
            player.setParamValue(key, this.baseline[key]);
        }
    }

    /**
     * prepareBuffers first rereads the player into the arrays, so the snapshot holds the player's
     * current values. The snapshot then shares those arrays and the blockLists array by reference.
     */
    protected void backup()
    {
        this.prepareBuffers();
        this.backupBytesB = this.baseline;
        this.backupBytesC = this.extra;
        this.backupOrdering = this.ordering;
        this.backupEnvelope = this.envelope;
        this.savedTitle = this.title;
        this.savedAuthor = this.author;
        this.backupBlockLists = this.blockLists;
    }

    /**
     * The reverse of pushToPlayer, over the same two index lists. A null array is skipped rather
     * than created, so nothing is read into it.
     */
    public void pullFromPlayer()
    {
        final SynthAudioSource player = ((SynthAudioSource)this.state);
        if (this.extra != null)
        {
            for (final int key : SynthAudioSource.PARAM_INDEXES_2)
            {
                this.extra[key] = player.getStaticValue(key);
            }
        }
        if (this.baseline != null)
        {
            for (final int idx : SynthAudioSource.PARAM_INDEXES)
            {
                this.baseline[idx] = player.getParamValue(idx);
            }
        }
    }

    /**
     * Applies adjustKeys(boost) to every cell in the top-left rows by cols area; setSecondLevel
     * and setThirdLevel do the same with adjustWeights and adjustStamps.
     */
    public void setFirstLevel(final int boost, final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                cells[row][col].adjustKeys(boost);
            }
        }
    }

    public void setSecondLevel(final int boost, final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                cells[row][col].adjustWeights(boost);
            }
        }
    }

    public void setThirdLevel(final int boost, final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                cells[row][col].adjustStamps(boost);
            }
        }
    }

    /**
     * Clears each frame in one block list without detaching it or removing it from the list.
     */
    void releaseBlock(final int index)
    {
        resetList(blockLists[index]);
    }

    /**
     * Records the player's static slots 39, 42, 5, 3, 10, 8, 15 and 13, its pitch rate and three
     * coarse ratios, then fills any missing editor state, commits blocks and pushes everything
     * through notifyChanged. The recorded values are then compared with the new ones to choose
     * which player resets to run.
     */
    @Override
    public void refreshTracks()
    {
        super.refreshTracks();
        final SynthAudioSource player = (SynthAudioSource)this.state;
        final boolean prevStateEnabled = player.getStaticValue(39) == 1;
        final boolean prevShiftEnabled = player.getStaticValue(42) == 1;
        final float prevTuning = player.getPitchRate();
        final boolean prevEdit0 = player.getStaticValue(5) == 1;
        final boolean prevEdit1 = player.getStaticValue(3) == 1;
        final float prevSpeed0 = player.getCoarseRatio(0);
        final boolean prevEdit2 = player.getStaticValue(10) == 1;
        final boolean prevEdit3 = player.getStaticValue(8) == 1;
        final float prevSpeed1 = player.getCoarseRatio(1);
        final boolean prevEdit4 = player.getStaticValue(15) == 1;
        final boolean prevEdit5 = player.getStaticValue(13) == 1;
        final float prevSpeed2 = player.getCoarseRatio(2);

        // notifyChanged indexes extra and baseline directly. Both arrays, plus ordering
        // and envelope, must exist before it runs.
        if (this.baseline == null)
        {
            this.createBaseData();
        }
        if (this.extra == null)
        {
            this.createExtraData();
        }
        if (this.ordering == null)
        {
            this.ordering = SynthAudioSource.DEFAULT_INTERVALS;
        }
        if (this.envelope == null)
        {
            this.envelope = SynthAudioSource.defaultModMatrix();
        }
        // Frames are committed before the parameter push, so the push follows any block changes.
        this.commitBlocks();

        // extra[39] is read before notifyChanged and the other extra slots after it; this matters
        // only where notifyChanged rewrites extra from the player (slot 0, or PARAM_INDEXES_2 when
        // baseline[1] is -2).
        final boolean nextStateEnabled = this.extra[39] == 1;
        notifyChanged();
        final boolean nextShiftEnabled = this.extra[42] == 1;
        // Pitch rate and coarse ratios are read from the player after the push, so any effect the
        // new parameters have on them is counted.
        final float nextTuning = player.getPitchRate();
        final boolean nextEdit0 = this.extra[5] == 1;
        final boolean nextEdit1 = this.extra[3] == 1;
        final float nextSpeed0 = player.getCoarseRatio(0);
        final boolean nextEdit2 = this.extra[10] == 1;
        final boolean nextEdit3 = this.extra[8] == 1;
        final float nextSpeed1 = player.getCoarseRatio(1);
        final boolean nextEdit4 = this.extra[15] == 1;
        final boolean nextEdit5 = this.extra[13] == 1;
        final float nextSpeed2 = player.getCoarseRatio(2);

        // Refreshes only when slot 39 ends as 1 and it was not 1 before, or the pitch rate
        // changed, or the slot 42 flag changed. Example: 39 stays 1 while 42 goes from 0 to 1, so
        // refreshIfActive runs; if 39 ends as 0, no refresh happens.
        if (nextStateEnabled && ((nextTuning != prevTuning || nextShiftEnabled != prevShiftEnabled) || !prevStateEnabled))
        {
            player.refreshIfActive();
        }
        // Each of the three groups has its own pair of flags (5/3, 10/8, 15/13) and its own coarse
        // ratio. A change in any of them resets that group's phase only.
        if (nextEdit0 != prevEdit0 || nextEdit1 != prevEdit1 || nextSpeed0 != prevSpeed0)
        {
            player.resetCoarsePhase(0);
        }
        if (nextEdit2 != prevEdit2 || nextEdit3 != prevEdit3 || nextSpeed1 != prevSpeed1)
        {
            player.resetCoarsePhase(1);
        }
        if (nextEdit4 != prevEdit4 || nextEdit5 != prevEdit5 || nextSpeed2 != prevSpeed2)
        {
            player.resetCoarsePhase(2);
        }
    }

    @Override
    public void advance()
    {
        // After the base advance, both arrays are made non-null, because pushToPlayer indexes them
        // directly.
        super.advance();
        final SynthAudioSource player = (SynthAudioSource)this.state;
        if (this.baseline == null)
        {
            this.createBaseData();
        }
        if (this.extra == null)
        {
            this.createExtraData();
        }
        this.pushToPlayer();
    }

    /**
     * Drops every snapshot reference. With releaseBlocks true, the saved lists' frames are
     * detached first. restoreBackup passes false because it has just taken those lists over as
     * blockLists.
     */
    public void clearBackup(final boolean releaseBlocks)
    {
        this.backupBytesB = null;
        this.backupBytesC = null;
        this.backupOrdering = null;
        this.backupEnvelope = null;
        this.savedTitle = null;
        this.savedAuthor = null;
        if (releaseBlocks)
        {
            releaseAllLists(this.backupBlockLists);
        }
        this.backupBlockLists = null;
    }

    /**
     * reset takes back the pool's spent events before allocating. An empty pool, or one that throws
     * NoSuchElementException, yields null, so callers must handle null. On success, end is zeroed.
     */
    public CellState newNote(final byte value, final boolean reset)
    {
        if (reset)
        {
            this.attributes.endBatch();
        }
        CellState note = null;
        try
        {
            note = this.allocNote(value);
        }
        catch (NoSuchElementException ignored)
        {
        }
        if (note != null)
        {
            note.end = 0;
        }
        return note;
    }

    /**
     * Like newNote, but built through allocNoteWithExtra, which also returns null while muted.
     */
    public CellState newNoteWithExtra(final byte note, final byte octave, final boolean flush)
    {
        if (flush)
        {
            this.attributes.endBatch();
        }
        CellState created = null;
        try
        {
            created = this.allocNoteWithExtra(note, octave);
        }
        catch (NoSuchElementException ignored)
        {
        }
        if (created != null)
        {
            created.end = 0;
        }
        return created;
    }

    /**
     * Takes a CellState from the attributes pool and marks it kind 2, with level set to note and
     * index to state.mode. It returns null when the pool gives none.
     */
    protected CellState allocNote(final byte note)
    {
        final CellState created = this.attributes.obtain();
        if (created == null)
        {
            return null;
        }
        created.kind = 2;
        created.level = note;
        created.index = this.state.mode;
        return created;
    }

    /**
     * Returns null before touching the pool when muted. Otherwise it marks the CellState kind 1,
     * with octave stored in mode.
     */
    protected CellState allocNoteWithExtra(final byte note, final byte octave)
    {
        if (this.muted)
        {
            return null;
        }
        final CellState created = this.attributes.obtain();
        if (created == null)
        {
            return null;
        }
        created.kind = 1;
        created.level = note;
        created.mode = octave;
        created.index = this.state.mode;
        return created;
    }

    /**
     * A null or empty title shows as a dash.
     */
    public String displayTitle()
    {
        return (this.title != null && this.title.length() > 0) ? this.title : "-";
    }

    @Override
    public void flushTracks()
    {
        // After the base flush, a stored snapshot is restored. With none, every frame is cleared
        // and the arrays are reread from the player.
        super.flushTracks();
        if (!this.restoreBackup())
        {
            this.onFinish();
            this.prepareBuffers();
        }
    }

    /**
     * Returns the tag of entry 0 in the leftmost non-empty cell of row. It returns -128 when row
     * is past rows - 1 or no cell in the row has entries.
     */
    public byte firstNoteAt(final int row, final int rows, final int cols)
    {
        if (row > rows - 1)
        {
            return -128;
        }
        final RecentBuffer[][] cells = this.cells;
        for (int col = 0; col < cols; ++col){
            final RecentBuffer cell = cells[row][col];
            if (cell.count > 0)
            {
                return cell.tags[0];
            }}
        return -128;
    }

    /**
     * Clears every frame in both lists but leaves them attached and listed.
     */
    @Override
    public void onFinish()
    {
        for (final ObjectList<Frame> list : this.blockLists)
        {
            this.resetList(list);
        }
    }

    /**
     * Stops at the first cell in the area that reports a selected entry.
     */
    public boolean anyItemSet(final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            if (cells[row][col].anySelected())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every selected entry in the area. k advances only past kept entries, so slot k is
     * checked again after each removal.
     */
    @Override
    public void setFlag(final int rows, final int cols, final boolean flag)
    {
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; col++)
            {
                final RecentBuffer cell = this.cells[row][col];
                int k = 0;
                while (k < cell.count)
                {
                    if (cell.selected[k])
                    {
                        cell.removeAt(k);
                    }
                    else
                    {
                        ++k;
                    }
                }
            }
        }
    }

    /**
     * index must be 0 or 1, the two lists that initLists builds.
     */
    public boolean hasEntries(final int index)
    {
        return this.blockLists[index].size > 0;
    }

    /**
     * Calls clearAll on each RecentBuffer in the area.
     */
    @Override
    public void setLevelAt(final int rows, final int cols)
    {
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                this.cells[row][col].clearAll();
            }
        }
    }

    /**
     * When the lists already exist, only their contents are dropped, and the frames are neither
     * cleared nor detached.
     */
    void initLists()
    {
        if (this.blockLists == null)
        {
            this.blockLists = new ObjectList[2];
            this.blockLists[0] = newBlockList();
            this.blockLists[1] = newBlockList();
        }
        else
        {
            for (final ObjectList<Frame> list : this.blockLists)
            {
                list.clear();
            }
        }
    }

    @Override
    public String defaultName()
    {
        // While muted, returns the fixed label, padded with thin spaces, instead of the title.
        if (this.muted)
        {
            return "[\u2009MIDI\u2009]";
        }
        return (this.title != null && this.title.length() > 0) ? this.title : "-";
    }

    /**
     * Sums countSelected over the area, so it counts selected entries, not all of them.
     */
    public int countItems(final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        int total = 0;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                total += cells[row][col].countSelected();
            }
        }
        return total;
    }

    /**
     * Refills all rows, or only row when single is true, across cols columns. Each cell is cleared
     * and then, with even odds, gets one entry of values 1..4, (octave + 1) * 12 + 0..11, 60..120
     * and 0. Example: octave 3 gives second values from 48 to 59.
     */
    public void randomizeRows(final int rows, final int cols, final int octave, final boolean single,final int row,boolean[] mask)
    {
        final int startRow = single ? row : 0;
        final int endRow = single ? (row + 1) : rows;
        for (int i = startRow; i < endRow; ++i){
        for (int j = 0; j < cols; ++j)
        {
            final RecentBuffer cell = this.cells[i][j];
            cell.clearEntries();
            if (Layer.random.nextBoolean())
            {
                cell.add((short)(Layer.random.nextInt(4) + 1), (byte)((octave + 1) * 12 + Layer.random.nextInt(12)), (byte)(Layer.random.nextInt(61) + 60), (byte)0);
            }
        }}
        // Only single mode calls mixInto afterwards, with -1 and the caller's mask.
        if (single)
        {mixInto(row,rows,-1,mask);
        }
    }

    /**
     * Multiplies each of the first size values in the player's eventQueue by newTempo, then
     * divides by oldTempo, so integer division truncates only once. Example: 100 going from 120 to
     * 90 gives 100 * 90 / 120 = 75. An oldTempo of 0 throws ArithmeticException.
     */
    void rescaleTiming(final int oldTempo, final int newTempo)
    {
        final IntIntIntMap events = ((SynthAudioSource)this.state).eventQueue;
        for (int i = 0; i < events.size; ++i)
        {
            final int[] items = events.values;
            items[i] = items[i] * newTempo / oldTempo;
        }
    }

    @Override
    public void notifyChanged()
    {
        // Each branch writes static params first, then modMatrix, then param values, then
        // intervals, and resolves the -2 markers before the arrays they sit in are pushed.
        final SynthAudioSource player = ((SynthAudioSource) this.state);
        // With sEnabled, only the linked keys are pushed. Otherwise every slot below cellStride
        // and cellWidth is pushed. Both arrays must be non-null here.
        if (AudioSourceBase.sEnabled)
        {
            // -2 in extra[0] or baseline[3] means the player's current value is taken
            // instead of pushing one.
            if (this.extra[0] == -2)
            {
                this.extra[0] = player.getStaticValue(0);
            }
            // PARAM_EXCLUSIONS_B and EXCLUDED_PARAMS are the same lists that prepareBuffers reads
            // back in this mode.
            for (final int idx : SynthAudioSource.PARAM_EXCLUSIONS_B)
            {
                player.setStaticParam(idx, this.extra[idx]);
            }
            if (this.baseline[3] == -2)
            {
                this.baseline[3] = player.getParamValue(3);
            }
            player.modMatrix = this.envelope;
            for (final int idx : SynthAudioSource.EXCLUDED_PARAMS)
            {
                player.setParamValue(idx, this.baseline[idx]);
            }
            player.setIntervals(this.ordering);
        }
        else
        {
            if (this.extra[0] == -2)
            {
                this.extra[0] = player.getStaticValue(0);
            }
            // -2 in baseline[1] first pulls every PARAM_INDEXES_2 and PARAM_INDEXES slot from the player,
            // so the push below writes those values back unchanged.
            final boolean pullFromDevice = this.baseline[1] == -2;
            if (pullFromDevice)
            {
                for (final int idx : SynthAudioSource.PARAM_INDEXES_2)
                {
                    this.extra[idx] = player.getStaticValue(idx);
                }
            }
            for (int idx = 0; idx < this.cellStride; ++idx)
            {
                player.setStaticParam(idx, this.extra[idx]);
            }
            if (this.baseline[3] == -2)
            {
                this.baseline[3] = player.getParamValue(3);
            }
            if (pullFromDevice)
            {
                for (final int idx : SynthAudioSource.PARAM_INDEXES)
                {
                    this.baseline[idx] = player.getParamValue(idx);
                }
            }
            player.modMatrix = this.envelope;
            for (int idx = 0; idx < this.cellWidth; ++idx)
            {
                player.setParamValue(idx, this.baseline[idx]);
            }
            player.setIntervals(this.ordering);
        }
    }

    /**
     * Returns true at the first cell in the area with any entry, whether selected or not.
     */
    @Override
    public boolean getFlag(final int rows, final int cols)
    {
        final RecentBuffer[][] cells = this.cells;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                if (cells[row][col].count > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detaches the frames of one list but keeps them in it; resetSlot pairs this with releaseBlock
     * and clear.
     */
    void releaseIndex(final int index)
    {
        this.releaseSlot(this.blockLists, index);
    }

    /**
     * Mirrors each affected tag inside the current range, using t = max - t + min with max the
     * highest and min the lowest affected tag. Example: tags 60, 62 and 67 become 67, 65 and 60.
     * Nothing changes when max equals min, which includes the case where no entry matches and both
     * are -128.
     */
    @Override
    public void setFlagAt(final int rows, final int cols, final boolean onlySelected)
    {
        final byte max = TrackEditor.this.readLevel(rows, cols, onlySelected);
        final byte min = TrackEditor.this.peekLevel(rows, cols, onlySelected);
        if (max == min)
        {
            return;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {


                RecentBuffer cell = this.cells[row][col];
                int cellCount = cell.count;
                byte[] tags = cell.tags;
                boolean[] selected = cell.selected;
                for (int i = 0; i < cellCount; ++i) {
                    if (!onlySelected || selected[i]) {
                        tags[i] = (byte) ((byte) (max - tags[i] + min));
                    }
                }
            }
        }
    }

    /**
     * Returns the highest tag among the matching entries. -128 serves as the empty result, and
     * while best holds it any value replaces it.
     */
    @Override
    public byte readLevel(final int rows, final int cols, final boolean onlySelected)
    {
        byte best = -128;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                final RecentBuffer cell = this.cells[row][col];
                for (int k = 0; k < cell.count; ++k)
                {
                    if (onlySelected && !cell.selected[k])
                    {
                        continue;
                    }
                    final byte value = cell.tags[k];
                    if (best == -128 || value > best)
                    {
                        best = value;
                    }
                }
            }
        }
        return best;
    }

    @Override
    public void prepareBuffers()
    {
        final SynthAudioSource player = ((SynthAudioSource)this.state);
        if (AudioSourceBase.sEnabled)
        {
            if (this.extra != null)
            {
                for (final int idx : SynthAudioSource.PARAM_EXCLUSIONS_B)
                {
                    this.extra[idx] = player.getStaticValue(idx);
                }
            }
            this.envelope = player.modMatrix;
            if (this.baseline != null)
            {
                for (final int idx : SynthAudioSource.EXCLUDED_PARAMS)
                {
                    this.baseline[idx] = player.getParamValue(idx);
                }
            }
            this.ordering = player.intervals;
        }
        else
        {
            if (this.extra != null)
            {
                for (int idx = 0; idx < this.cellStride; ++idx)
                {
                    this.extra[idx] = player.getStaticValue(idx);
                }
            }
            this.envelope = player.modMatrix;
            if (this.baseline != null)
            {
                for (int idx = 0; idx < this.cellWidth; ++idx)
                {
                    this.baseline[idx] = player.getParamValue(idx);
                }
            }
            this.ordering = player.intervals;
        }
    }

    /**
     * The mirror of readLevel: returns the lowest matching tag, or -128 when none match.
     */
    @Override
    public byte peekLevel(final int rows, final int cols, final boolean onlySelected)
    {
        byte best = -128;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                final RecentBuffer cell = this.cells[row][col];
                for (int k = 0; k < cell.count; ++k)
                {
                    if (onlySelected && !cell.selected[k])
                    {
                        continue;
                    }
                    final byte value = cell.tags[k];
                    if (best == -128 || value < best)
                    {
                        best = value;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Clears, detaches and then removes one frame; entryIndex must be below the list's size.
     */
    public void deleteEntry(final int index, final int entryIndex)
    {
        final Frame entry = this.blockLists[index].items[entryIndex];
        entry.clearFrame();
        entry.detach();
        this.blockLists[index].removeAt(entryIndex);
    }

    public void clearRows(final int rows, final int cols)
    {
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                // Only clears selection; no entry is removed.
                this.cells[row][col].deselectAll();
            }
        }
    }

    /**
     * Clears each frame, detaches the non-null ones, then empties the list: the same steps as
     * deleteEntry, applied to the whole list.
     */
    public void resetSlot(final int index)
    {
        this.releaseBlock(index);
        this.releaseIndex(index);
        this.blockLists[index].clear();
    }

    /**
     * Puts every saved reference back and returns true, or returns false with nothing changed when
     * no snapshot exists. onFinish and clearAll still act on the current blockLists here, so the
     * discarded frames are cleared and detached before the saved lists replace them.
     */
    protected boolean restoreBackup()
    {
        if (this.backupBytesB != null)
        {
            this.baseline = this.backupBytesB;
            this.extra = this.backupBytesC;
            this.ordering = this.backupOrdering;
            this.envelope = this.backupEnvelope;
            this.title = this.savedTitle;
            this.author = this.savedAuthor;
            this.onFinish();
            this.clearAll();
            this.blockLists = this.backupBlockLists;
            this.clearBackup(false);
            return true;
        }
        return false;
    }

    /**
     * Moves each stamp in the area by a random shift in -amount..amount and clamps the result to
     * 1..127. At 127 with an upward shift, or at 1 with a downward one, the shift is reversed and
     * halved instead. Example: amount 4, stamp 127 and shift 3 give -1, since Java truncates -3 /
     * 2, so the stamp becomes 126. A negative amount makes nextInt throw IllegalArgumentException.
     * Returns whether any cell had entries.
     */
    @Override
    public boolean isSet(final int rows, final int cols, final int amount)
    {
        final RecentBuffer[][] cells = this.cells;
        boolean populated = false;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                final RecentBuffer cell = cells[row][col];
                final byte[] stamps = cell.stamps;
                final int count = cell.count;
                if (count > 0)
                {
                    populated = true;
                }
                for (int i = 0; i < count; ++i)
                {
                    final byte value = stamps[i];
                    int shift = Layer.random.nextInt(amount * 2 + 1);
                    shift -= amount;
                    if ((value == 127 && shift > 0) || (value == 1 && shift < 0))
                    {
                        shift = -shift / 2;
                    }
                    int next = value + shift;
                    if (next > 127)
                    {
                        next = 127;
                    }
                    if (next < 1)
                    {
                        next = 1;
                    }
                    stamps[i] = (byte)next;
                }
            }
        }
        return populated;
    }

    @Override
    public void clearAll()
    {
        // Detaches the frames in the current lists without clearing them or removing them from the
        // lists.
        releaseAllLists(this.blockLists);
    }

    // Walks backwards from the given cell, wrapping to the last row, until a note with the key is found
    // or the start cell is reached again.
    public int searchAround(final byte key, final int startRow, final int startCol, final int rows, final int cols)
    {
        // first lets the start cell be scanned once when the search begins; meeting it a second
        // time ends the search with -1.
        boolean first = true;
        final RecentBuffer[][] cells = this.cells;
        int row = startRow;
        int offset = 0;
        while (true)
        {
            if (row < 0)
            {
                row = rows - 1;
            }
            int fromCol = startCol;
            if (row != startRow || !first)
            {
                fromCol = cols - 1;
            }
            // offset counts cells visited, starting at 0 for the start cell. A found entry is
            // toggled only when its key is greater than that distance; otherwise the search ends
            // with -1.
            for (int i = fromCol; i >= 0; --i, ++offset)
            {
                if (row == startRow && i == startCol)
                {
                    if (!first)
                    {
                        return -1;
                    }
                    first = false;
                }
                final int index = cells[row][i].lastIndexOfKey(key);
                if (index != -1)
                {
                    if (cells[row][i].keys[index] > offset)
                    {
                        // Returns 1 or 0 according to the result of toggleSelected.
                        return cells[row][i].toggleSelected(index) ? 1 : 0;
                    }
                    return -1;
                }
            }
            --row;
        }
    }

    @Override
    public void setTempo(final float tempo)
    {
        // After the base tempo changes, modulation follows it, the arpeggio restarts and all
        // coarse phases are reset.
        super.setTempo(tempo);
        final SynthAudioSource player = ((SynthAudioSource) this.state);
        player.setModulation(tempo);
        player.resetArpeggio(true);
        player.resetCoarsePhases();
    }

    /**
     * Reverses the cell order of the area in place by swapping pairs from both ends, so cell (r,
     * c) trades contents with (rows - 1 - r, cols - 1 - c). On the middle row of an odd row count,
     * the col < row test stops at the centre so each pair is swapped once. Example: with 3 by 3,
     * the middle row swaps columns 0 and 2 and leaves column 1 alone.
     */
    @Override
    public void writeFlags(final int rows, final int cols, final boolean onlySelected)
    {
        int rowTop = rows - 1;
        for (int rowBottom = 0; rowBottom <= rowTop; ++rowBottom, --rowTop)
        {
            int row = cols - 1;
            for (int col = 0; col < cols && (rowTop != rowBottom || col < row); ++col, --row)
            {
                final RecentBuffer[][] cells = this.cells;
                final RecentBuffer topCell = cells[rowBottom][col];
                final RecentBuffer bottomCell = cells[rowTop][row];

                int topCount = topCell.count;
                short[] tempKeys = topCell.keys;
                byte[] tempTags = topCell.tags;
                byte[] tempStamps = topCell.stamps;
                byte[] tempWeights = topCell.weights;
                boolean[] tempSelected = topCell.selected;

                // Only counts and array references are swapped, so no entry data is copied.
                topCell.count = bottomCell.count;
                bottomCell.count = topCount;

                topCell.keys = bottomCell.keys;
                bottomCell.keys = tempKeys;

                topCell.tags = bottomCell.tags;
                bottomCell.tags = tempTags;

                topCell.stamps = bottomCell.stamps;
                bottomCell.stamps = tempStamps;

                topCell.weights = bottomCell.weights;
                bottomCell.weights = tempWeights;

                topCell.selected = bottomCell.selected;
                bottomCell.selected = tempSelected;
            }
        }
    }

    @Override
    public void onReset()
    {
        // Consumed by onStopped.
        this.pendingRedraw = true;
    }

    @Override
    public void stopAll()
    {
        super.stopAll();
        // Consumed by the next clearTracks.
        this.pendingReset = true;
    }

    /**
     * Subtracts delta from each matching tag; the compound assignment casts back to byte, so -128
     * minus 1 wraps to 127.
     */
    @Override
    public void writeLevel(final int rows, final int cols, final boolean onlySelected, final int delta)
    {
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                final RecentBuffer cell = this.cells[row][col];
                for (int k = 0; k < cell.count; ++k)
                {
                    if (!onlySelected || cell.selected[k])
                    {
                        final byte[] tags = cell.tags;
                        tags[k] -= delta;
                    }
                }
            }
        }
    }

    /**
     * Rotates matching entries one cell backward in row-major order. The first cell's entries are
     * copied aside and removed, every later cell moves its entries into the cell before it (the
     * last cell of the row above for column 0), and the copy goes to the last cell. Example with 2
     * by 2 and all entries: A B / C D becomes B C / D A.
     */
    @Override
    public void writeDirty(final int rows, final int cols, final boolean lockState, final boolean onlySelected)
    {
        RecentBuffer moved = null;
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                // moved is null only for the first cell visited, so only that cell is copied
                // aside.
                if (moved == null)
                {
                    moved = this.cells[row][col].copy();
                    removeItems(this.cells[row][col], onlySelected);
                }
                else if (col > 0)
                {
                    moveItems(this.cells[row][col], this.cells[row][col - 1], onlySelected);
                }
                else
                {
                    moveItems(this.cells[row][col], this.cells[row - 1][cols - 1], onlySelected);
                }
            }
        }
        moveItems(moved, this.cells[rows - 1][cols - 1], onlySelected);
    }

    /**
     * Shifts matching entries up one row, column by column. The top row is copied aside and
     * emptied, and its entries end up in the bottom row.
     */
    @Override
    public void writeMuted(final int rows, final int cols, final boolean lockState, final boolean onlySelected)
    {
        RecentBuffer[] pending = null;
        for (int row = 0; row < rows; ++row)
        {
            if (pending == null)
            {
                pending = Sequencer.copyTracks(this.cells[row], cols);
                removeItemsInRows(this.cells[row], cols, onlySelected);
            }
            else
            {
                for (int col = 0; col < cols; ++col)
                {
                    moveItems(this.cells[row][col], this.cells[row - 1][col], onlySelected);
                }
            }
        }
        for (int col = 0; col < cols; ++col)
        {
            moveItems(pending[col], this.cells[rows - 1][col], onlySelected);
        }
    }

    /**
     * Shifts matching entries down one row. The bottom row is copied aside first, and its entries
     * end up in row 0.
     */
    @Override
    public void writeSolo(final int rows, final int cols, final boolean lockState, final boolean onlySelected)
    {
        RecentBuffer[] pending = null;
        for (int row = rows - 1; row >= 0; --row)
        {
            if (pending == null)
            {
                pending = Sequencer.copyTracks(this.cells[row], cols);
                removeItemsInRows(this.cells[row], cols, onlySelected);
            }
            else
            {
                for (int col = 0; col < cols; ++col)
                {
                    moveItems(this.cells[row][col], this.cells[row + 1][col], onlySelected);
                }
            }
        }
        for (int col = 0; col < cols; ++col)
        {
            moveItems(pending[col], this.cells[0][col], onlySelected);
        }
    }

    /**
     * Rotates matching entries one cell forward in row-major order. The last cell is copied aside,
     * each earlier cell moves into the next one (the first cell of the row below for the last
     * column), and the copy goes to cell 0,0.
     */
    @Override
    public void writeLocked(final int rows, final int cols, final boolean lockState, final boolean onlySelected)
    {
        RecentBuffer moved = null;
        for (int row = rows - 1; row >= 0; --row)
        {
            for (int col = cols - 1; col >= 0; --col)
            {
                if (moved == null)
                {
                    moved = this.cells[row][col].copy();
                    removeItems(this.cells[row][col], onlySelected);
                }
                else if (col < cols - 1)
                {
                    moveItems(this.cells[row][col], this.cells[row][col + 1], onlySelected);
                }
                else
                {
                    moveItems(this.cells[row][col], this.cells[row + 1][0], onlySelected);
                }
            }
        }
        moveItems(moved, this.cells[0][0], onlySelected);
    }

    /**
     * The opposite of writeLevel: adds delta to each matching tag, with the same byte wrap.
     */
    @Override
    public void writeStep(final int rows, final int cols, final boolean onlySelected, final int delta)
    {
        for (int row = 0; row < rows; ++row)
        {
            for (int col = 0; col < cols; ++col)
            {
                final RecentBuffer cell = this.cells[row][col];
                for (int k = 0; k < cell.count; ++k)
                {
                    if (!onlySelected || cell.selected[k])
                    {
                        cell.tags[k] += delta;
                    }
                }
            }
        }
    }

    /**
     * Writes every index from 0 to 61, so cellWidth must be at least 62. Slot 3 starts at -1, the
     * bottom of its range in setVelocity.
     */
    @Override
    public void createBaseData()
    {
        this.baseline = new byte[this.cellWidth];
        // Each index is written exactly once, so the order of these stores does not change the
        // result.
        this.baseline[1] = 85;
        this.baseline[2] = 0;
        this.baseline[3] = -1;
        this.baseline[4] = 51;
        this.baseline[5] = 0;
        this.baseline[6] = 51;
        this.baseline[7] = 0;
        this.baseline[8] = 51;
        this.baseline[9] = 0;
        this.baseline[10] = 0;
        this.baseline[11] = 55;
        this.baseline[12] = 0;
        this.baseline[13] = 0;
        this.baseline[14] = 55;
        this.baseline[15] = 0;
        this.baseline[38] = 0;
        this.baseline[39] = 55;
        this.baseline[40] = 0;
        this.baseline[16] = 0;
        this.baseline[17] = 55;
        this.baseline[18] = 100;
        this.baseline[19] = 20;
        this.baseline[20] = 85;
        this.baseline[21] = 0;
        this.baseline[22] = 55;
        this.baseline[23] = 100;
        this.baseline[24] = 20;
        this.baseline[25] = 0;
        this.baseline[26] = 0;
        this.baseline[27] = 0;
        this.baseline[28] = 0;
        this.baseline[29] = 0;
        this.baseline[30] = -100;
        this.baseline[31] = 0;
        this.baseline[32] = 50;
        this.baseline[33] = 25;
        this.baseline[34] = 50;
        this.baseline[35] = 30;
        this.baseline[36] = 40;
        this.baseline[37] = 50;
        this.baseline[41] = 0;
        this.baseline[42] = 0;
        this.baseline[43] = 0;
        this.baseline[44] = 0;
        this.baseline[45] = 50;
        this.baseline[46] = 0;
        this.baseline[47] = 0;
        this.baseline[48] = 100;
        this.baseline[49] = 0;
        this.baseline[50] = 0;
        this.baseline[51] = 0;
        this.baseline[52] = 30;
        this.baseline[0] = 100;
        this.baseline[53] = 0;
        this.baseline[54] = 55;
        this.baseline[55] = 100;
        this.baseline[56] = 20;
        this.baseline[57] = 0;
        this.baseline[58] = 50;
        this.baseline[59] = 25;
        this.baseline[60] = 0;
        this.baseline[61] = 0;
    }

    /**
     * true calls releaseVoices and false calls stopVoices, both with true.
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        final SynthAudioSource player = ((SynthAudioSource)this.state);
        if (enabled)
        {
            player.releaseVoices(true);
        }
        else
        {
            player.stopVoices(true);
        }
    }

    /**
     * Writes every index from 0 to 65, so cellStride must be at least 66. Slots 33 and 57 start at
     * -1.
     */
    @Override
    public void createExtraData()
    {
        this.extra = new byte[this.cellStride];
        // Each index from 0 to 65 is written exactly once, so the order of these stores does not
        // matter.
        this.extra[0] = 0;
        this.extra[1] = 0;
        this.extra[2] = 0;
        this.extra[3] = 0;
        this.extra[4] = 5;
        this.extra[5] = 0;
        this.extra[6] = 0;
        this.extra[7] = 0;
        this.extra[8] = 0;
        this.extra[9] = 6;
        this.extra[10] = 0;
        this.extra[11] = 0;
        this.extra[12] = 0;
        this.extra[13] = 0;
        this.extra[14] = 4;
        this.extra[15] = 0;
        this.extra[16] = 0;
        this.extra[17] = 0;
        this.extra[18] = 0;
        this.extra[19] = 5;
        this.extra[20] = 0;
        this.extra[21] = 0;
        this.extra[22] = 0;
        this.extra[23] = 6;
        this.extra[46] = 0;
        this.extra[47] = 0;
        this.extra[48] = 0;
        this.extra[49] = 1;
        this.extra[24] = 0;
        this.extra[25] = 0;
        this.extra[26] = 0;
        this.extra[27] = 0;
        this.extra[28] = 0;
        this.extra[29] = 0;
        this.extra[30] = 0;
        this.extra[31] = 0;
        this.extra[32] = 0;
        this.extra[33] = -1;
        this.extra[34] = 0;
        this.extra[35] = 0;
        this.extra[36] = 0;
        this.extra[37] = 0;
        this.extra[50] = 0;
        this.extra[38] = 0;
        this.extra[39] = 0;
        this.extra[40] = 0;
        this.extra[41] = 1;
        this.extra[42] = 0;
        this.extra[43] = 0;
        this.extra[44] = 0;
        this.extra[45] = 0;
        this.extra[51] = 0;
        this.extra[52] = 0;
        this.extra[53] = 0;
        this.extra[54] = 0;
        this.extra[55] = 0;
        this.extra[65] = 0;
        this.extra[56] = 0;
        this.extra[57] = -1;
        this.extra[58] = 0;
        this.extra[59] = 0;
        this.extra[60] = 0;
        this.extra[61] = 0;
        this.extra[62] = 0;
        this.extra[63] = 0;
        this.extra[64] = 0;
    }

    @Override
    public void onStopped()
    {
        // Refreshes at most once for each onReset, because the flag is cleared first.
        if (this.pendingRedraw)
        {
            this.pendingRedraw = false;
            ((SynthAudioSource)this.state).refreshIfActive();
        }
    }
}
