/*
 * Sends the parameter values of one effect, held by an EfxProvider, to the shared Sequencer2 along
 * three paths. drawNotes writes the provider's live values and effect type. drawCells writes the
 * bytes stored in one cell of cells and queues a CellState for each one on an EventCursor.
 * applyCell takes each slot's value from findPreviousByte, stores it in the provider and writes
 * it. Every path first checks hasEffect, then picks the Sequencer2 method group from hostType and,
 * for hostType 2, from hostIndex; copyFrom, initFrom and reload swap in byte buffers and, when
 * alreadyRunning, call applyToSynth then drawAll.
 */
package app.sequencer;

import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import sampler.EfxProvider;

/**
 * A {@link ParamPatch} that writes the parameters of one effect to the
 * shared {@link Sequencer2}.
 *
 * <p>{@code hostType} and {@code hostIndex} choose which group of
 * {@link Sequencer2} methods and which {@link MidiParamTables} type table
 * receive the values.</p>
 */
public class ChannelView extends ParamPatch {

    /** The Sequencer2 that receives this effect's parameters. */
    protected Sequencer2 renderer;

    /**
     * renderer is set only after the ParamPatch constructor returns, so it is still null during
     * any call that constructor makes.
     */
    public ChannelView(int width, int height, int notes, EfxProvider synthParams,
                        Sequencer2 renderer) {
        super(width, height, notes, synthParams);
        this.renderer = renderer;
    }

    /**
     * Same as the other constructor, with layer also passed on to ParamPatch.
     */
    public ChannelView(int width, int height, int notes, int layer,
                        EfxProvider synthParams, Sequencer2 renderer) {
        super(width, height, notes, layer, synthParams);
        this.renderer = renderer;
    }

    /** Recreate the byte buffers and fill them from the saved copies. */
    private void reload(boolean alreadyRunning, int scale) {
        // The saved copies must hold at least cellWidth and cellStride entries, or the copy throws
        // ArrayIndexOutOfBoundsException.
        createBaseData();
        createExtraData();
        for (int i = 0; i < cellWidth; i++) baseline[i] = savedBaseParams[i];
        for (int i = 0; i < cellStride; i++) extra[i] = savedAuxParams[i];
        // Without alreadyRunning the buffers are only refilled and nothing reaches the Sequencer2.
        if (alreadyRunning) {
            applyToSynth();
            drawAll(scale);
        }
    }

    /** Re-apply and redraw this effect when {@link #restoreSaved()} returns true. */
    public void refreshIfVisible(int scale) {
        // A false result from restoreSaved leaves the Sequencer2 untouched.
        if (restoreSaved()) {
            applyToSynth();
            drawAll(scale);
        }
    }

    /**
     * Write all of this effect's parameters to the {@link Sequencer2},
     * without writing any cell.
     */
    public void drawAll(int scale) {
        // The two -1 arguments sit where drawCells passes colIndex and divisionSize to the same
        // emit methods.
        drawNotes(-1, -1, scale);
    }

    /**
     * Write the current parameter values and the effect type to the
     * {@link Sequencer2}, without writing any cell.
     */
    void drawNotes(int instdev, int noteId, int scale) {
        EfxProvider addon = synthParams;
        // With no effect loaded nothing is written, not even the type id.
        if (!addon.hasEffect()) return;

        Sequencer2 renderer = this.renderer;
        // hostType 0 uses the pair methods, 1 the range methods and 2 the drum or synth methods;
        // any other value writes nothing.
        switch (hostType) {
            case 0:
                // First come cellWidth live values from getParamValue, then cellStride static
                // values from getStaticValue through the alt method, then the effect type.
                for (int i = 0; i < cellWidth; i++)
                    renderer.emitGlobalPairParam(i, addon.getParamValue(i), scale, instdev, noteId);
                for (int i = 0; i < cellStride; i++)
                    renderer.emitGlobalAltPairParam(i, addon.getStaticValue(i), scale, instdev, noteId);
                // scale indexes the type-id table: with scale 2 the id comes from fxTypeIds[2],
                // and the value is getCurrentIndex cut to a byte, so an index of 300 is sent as
                // 44.
                renderer.emitGlobalDirect(MidiParamTables.fxTypeIds[scale], (byte) addon.getCurrentIndex(), instdev, noteId, true);
                break;
            case 1:
                for (int i = 0; i < cellWidth; i++)
                    renderer.emitGlobalRangeParam(i, addon.getParamValue(i), scale, instdev, noteId);
                for (int i = 0; i < cellStride; i++)
                    renderer.emitGlobalAltRangeParam(i, addon.getStaticValue(i), scale, instdev, noteId);
                renderer.emitGlobalDirect(MidiParamTables.sumFxTypeIds[scale], (byte) addon.getCurrentIndex(), instdev, noteId, true);
                break;
            case 2:
                // selectedIndex is read once, so every write in this call uses the same
                // selectedIndex.
                int selectedIndex = renderer.selectedIndex;
                // hostIndex 0 writes through the drum methods with insFx1TypeIds and 1 through the
                // synth methods with insFx2TypeIds; other values write nothing.
                switch (hostIndex) {
                    case 0:
                        for (int i = 0; i < cellWidth; i++)
                            renderer.emitDrumParam(selectedIndex, i, addon.getParamValue(i), scale, instdev, noteId, true);
                        for (int i = 0; i < cellStride; i++)
                            renderer.emitDrumAltParam(selectedIndex, i, addon.getStaticValue(i), scale, instdev, noteId, true);
                        renderer.emitDrumDirect(selectedIndex, MidiParamTables.insFx1TypeIds[scale], (byte) addon.getCurrentIndex(), instdev, noteId, true);
                        break;
                    case 1:
                        for (int i = 0; i < cellWidth; i++)
                            renderer.emitSynthParam(selectedIndex, i, addon.getParamValue(i), scale, instdev, noteId, true);
                        for (int i = 0; i < cellStride; i++)
                            renderer.emitSynthAltParam(selectedIndex, i, addon.getStaticValue(i), scale, instdev, noteId, true);
                        renderer.emitSynthDirect(selectedIndex, MidiParamTables.insFx2TypeIds[scale], (byte) addon.getCurrentIndex(), instdev, noteId, true);
                        break;
                }
                break;
        }
    }

    /**
     * Write the stored values of one cell to the {@link Sequencer2} and
     * queue a {@link CellState} for each of them on the cursor.
     * Slots holding -128 are empty and skipped.
     */
    void drawCells(EventCursor cursor, int colIndex, int divisionSize, boolean restoreWithLevel,
                    int scale, boolean alt) {
        RecentBuffer buf;
        // The batch mode of attributes is set before any early return, so it changes even when the
        // cell turns out to be empty or out of range.
        if (restoreWithLevel) attributes.beginBatch();
        else attributes.endBatch();
        EfxProvider addon = synthParams;
        if (!addon.hasEffect()) return;
        // Bad coordinates or a missing buffer end the call quietly instead of throwing.
        if (colIndex < 0 || colIndex >= cells.length) return;
        RecentBuffer[] rowBufs = cells[colIndex];
        if (rowBufs == null || divisionSize < 0 || divisionSize >= rowBufs.length) return;
        buf = rowBufs[divisionSize];
        if (buf == null) return;

        Sequencer2 renderer = this.renderer;
        switch (hostType) {
            case 0:
                // The slot count comes from the buffer itself; only the main parameter method is
                // used here, never the alt ones, and the type id is not written.
                for (int i = 0, n = buf.slots.length; i < n; i++) {
                    byte v = buf.slots[i];
                    if (v == -128) continue;
                    // colIndex and divisionSize take the place of the instdev and noteId used by
                    // drawNotes.
                    renderer.emitGlobalPairParam(i, v, scale, colIndex, divisionSize);
                    // If obtain returns null, the value is still written but no CellState is
                    // queued for it.
                    CellState cell = attributes.obtain();
                    if (cell != null) {
                        // Example: slot 4 holding 20 queues kind 3, start 4, level 20 and index
                        // addon.mode.
                        cell.kind = 3;
                        cell.start = i;
                        cell.level = v;
                        cell.index = addon.mode;
                        cursor.queue.add(cell);
                    }
                }
                break;
            case 1:
                for (int i = 0, n = buf.slots.length; i < n; i++) {
                    byte v = buf.slots[i];
                    if (v == -128) continue;
                    renderer.emitGlobalRangeParam(i, v, scale, colIndex, divisionSize);
                    CellState cell = attributes.obtain();
                    if (cell != null) {
                        cell.kind = 3;
                        cell.start = i;
                        cell.level = v;
                        cell.index = addon.mode;
                        cursor.queue.add(cell);
                    }
                }
                break;
            case 2:
                int selectedIndex = renderer.selectedIndex;
                switch (hostIndex) {
                    case 0:
                        for (int i = 0, n = buf.slots.length; i < n; i++) {
                            byte v = buf.slots[i];
                            if (v == -128) continue;
                            // Unlike drawNotes, which always passes true, this path takes the alt
                            // flag from the caller.
                            renderer.emitDrumParam(selectedIndex, i, v, scale, colIndex, divisionSize, alt);
                            CellState cell = attributes.obtain();
                            if (cell != null) {
                                cell.kind = 3;
                                cell.start = i;
                                cell.level = v;
                                cell.index = addon.mode;
                                cursor.queue.add(cell);
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0, n = buf.slots.length; i < n; i++) {
                            byte v = buf.slots[i];
                            if (v == -128) continue;
                            renderer.emitSynthParam(selectedIndex, i, v, scale, colIndex, divisionSize, alt);
                            CellState cell = attributes.obtain();
                            if (cell != null) {
                                cell.kind = 3;
                                cell.start = i;
                                cell.level = v;
                                cell.index = addon.mode;
                                cursor.queue.add(cell);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /** Take over the byte buffers of another patch, or reload the saved ones when it is null. */
    public void copyFrom(ParamPatch other, boolean alreadyRunning, int scale) {
        // A null source falls back to the saved copies, which reload requires to exist.
        if (other == null) {
            reload(alreadyRunning, scale);
            return;
        }
        // The arrays are assigned by reference, so both patches then share them and see each
        // other's writes; a missing array is created fresh instead.
        if (other.baseline != null) baseline = other.baseline;
        else createBaseData();
        if (other.extra != null) extra = other.extra;
        else createExtraData();
        // programIndex is copied even when the buffers were recreated.
        programIndex = other.programIndex;
        if (alreadyRunning) {
            applyToSynth();
            drawAll(scale);
        }
    }

    public void initFrom(ParamPatch other, int scale) {
        // saveState runs only when no saved copy exists yet, so the first saved state is kept
        // across later calls.
        if (savedBaseParams == null) saveState();
        // This is always treated as running, so the result is applied and written at once.
        copyFrom(other, true, scale);
    }

    /**
     * Set the effect's values from one cell and write them to the
     * {@link Sequencer2}. Values of -128 are skipped.
     */
    void applyCell(int colIndex, int divisionSize, int scale, int denominator, int note) {
        if (!synthParams.hasEffect()) return;
        // Unlike drawCells, nothing is range-checked here: colIndex and divisionSize must address
        // an existing buffer. The slot count comes from that buffer, not from cellWidth.
        int slots = cells[colIndex][divisionSize].slots.length;
        byte v;

        Sequencer2 renderer = this.renderer;
        switch (hostType) {
            case 0:
                for (int i = 0; i < slots; i++) {
                    // findPreviousByte picks the value for slot i from this cell using scale and
                    // denominator; a -128 result leaves both the provider and the Sequencer2
                    // untouched for that slot.
                    v = findPreviousByte(i, colIndex, divisionSize, scale, denominator);
                    if (v != -128) {
                        // The provider is updated before the write, so a later drawNotes sends the
                        // same value.
                        synthParams.setParamValue(i, v);
                        // note fills the position that drawCells and drawNotes fill with scale,
                        // and neither alt values nor the type id are written here.
                        renderer.emitGlobalPairParam(i, v, note, colIndex, divisionSize);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < slots; i++) {
                    v = findPreviousByte(i, colIndex, divisionSize, scale, denominator);
                    if (v != -128) {
                        synthParams.setParamValue(i, v);
                        renderer.emitGlobalRangeParam(i, v, note, colIndex, divisionSize);
                    }
                }
                break;
            case 2:
                int selectedIndex = renderer.selectedIndex;
                switch (hostIndex) {
                    case 0:
                        for (int i = 0; i < slots; i++) {
                            v = findPreviousByte(i, colIndex, divisionSize, scale, denominator);
                            if (v != -128) {
                                synthParams.setParamValue(i, v);
                                // The alt flag is fixed to false on this path.
                                renderer.emitDrumParam(selectedIndex, i, v, note, colIndex, divisionSize, false);
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < slots; i++) {
                            v = findPreviousByte(i, colIndex, divisionSize, scale, denominator);
                            if (v != -128) {
                                synthParams.setParamValue(i, v);
                                renderer.emitSynthParam(selectedIndex, i, v, note, colIndex, divisionSize, false);
                            }
                        }
                        break;
                }
                break;
        }
    }
}
