/*
 * Holds an equalizer track's pattern cells and channel views and turns them into messages through
 * a Sequencer2 for its selected index. drawAll sends a full snapshot. drawBandEvents plays one
 * step, counting down held entries in the source's event queue and adding new ones.
 * applyBandLevels folds the latest slot values into the state. loadState and load bring in another
 * editor's data, with a one-time backup that refreshIfChanged can restore, and a CellListener is
 * told whenever a queued entry is added or expires.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.collections.IntIntIntMap;
import app.collections.ObjectList;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import sampler.EfxProvider;

public class EqualizerPanel extends TrackEditor {

    private Sequencer2 settings;
    private CellListener sink;

    /** Solo state kept in the project file. */
    public boolean solo;

    public EqualizerPanel(int cols, int rows, AudioSourceBase param_values, CellBuffer[] metricsRenderer, Sequencer2 sequencer, CellListener sequencer3) {
        super(cols, rows, EmulatorCore.columnCount, param_values, metricsRenderer);

        // The Sequencer2 is both the message target and each channel's renderer, while sequencer3
        // only receives cell change notices.
        settings = sequencer;
        sink = sequencer3;

        int n = steps.length;
        for (int i = 0; i < n; i++) {
            // Every channel is cast to ChannelView, which relies on createTrack returning that
            // type.
            ChannelView view = (ChannelView) steps[i];
            view.renderer = sequencer;
        }
    }

    @Override
    protected ParamPatch createTrack(int noteBar, int noteSize, int selectedKnob, int value, EfxProvider metricsRenderer) {
        // Every step is built as a ChannelView, which the casts in drawAll, drawBandEvents and
        // applyBandLevels also depend on.
        return new ChannelView(noteBar, noteSize, 2, value, metricsRenderer, null);
    }

    public void refreshIfChanged() {
        // Redraws only when the backup was restored.
        boolean applied = restoreBackup();
        if (applied) {
            refreshTracks();
            refresh();
        }
    }

    public void refresh() {
        drawAll(-1, -1);
    }

    void drawAll(int selectedLeft, int FX) {
        ParameterHolder src = state;
        Sequencer2 seq2 = settings;
        int pi = seq2.selectedIndex;

        int n = cellWidth;
        for (int i = 0; i < n; i++) {
            byte val = src.getParamValue(i);
            seq2.emitSynthSingleParam(pi, i, val, selectedLeft, FX, true);
            // Slots 1 and 2 are also sent as a global message to the virtual track id that
            // getVirtualTrackId gives for the slot and selected index.
            if (i == 1 || i == 2) {
                int fxId = MidiParamTables.getVirtualTrackId(i, pi);
                seq2.emitGlobalDirect(fxId, val, selectedLeft, FX, true);
            }
        }

        n = cellStride;
        for (int i = 0; i < n; i++) {
            seq2.emitSynthExtraParam(pi, i, src.getStaticValue(i), selectedLeft, FX, true);
        }
        // Running, muted and bypassed flags go out as direct values, 1 when set and 0 otherwise.
        seq2.emitSynthDirect(pi, 90, running ? (byte) 1 : 0, selectedLeft, FX, true);
        seq2.emitSynthDirect(pi, 92, settings.muted ? (byte) 1 : 0, selectedLeft, FX, true);
        seq2.emitSynthDirect(pi, 91, settings.bypassed ? (byte) 1 : 0, selectedLeft, FX, true);

        n = steps.length;
        for (int i = 0; i < n; i++) {
            ChannelView channel = (ChannelView) steps[i];
            channel.drawNotes(selectedLeft, FX, i);
        }
    }

    /**
     * Plays one step. With recycle it begins a batch and ages queued entries first, and with
     * sender it adds the step's new values. It then sends the step's slot values and lets each
     * channel draw its cells, unless sEnabled limits the pass to PARAM_INDEXES.
     */
    void drawBandEvents(EventCursor eventCursor, int noteBar, int subDiv, boolean sender, boolean recycle, int FXSlot, boolean interrupted) {
        if (recycle)
            attributes.beginBatch();
        else
            attributes.endBatch();

        if (noteBar < 0 || noteBar >= cells.length || cells[noteBar] == null || subDiv < 0 || subDiv >= cells[noteBar].length
                || cells[noteBar][subDiv] == null)
            return;

        RecentBuffer targetNote = cells[noteBar][subDiv];
        Sequencer2 seq2 = settings;
        int pi = seq2.selectedIndex;
        IntIntIntMap table = ((SynthAudioSource) state).eventQueue;
        byte val;

        if (recycle) {
            for (int i = 0; i < table.size; i++) {

                // Each entry is decremented once per call and expires at zero or below: a count of
                // 1 expires on this call, a count of 3 on the third. The while re-tests index i
                // after removeAt, decrementing whatever entry then sits there.
                while (i < table.size && --table.values[i] <= 0) {

                    val = (byte) table.keys[i];

                    CellState cell = allocNote(val);

                    seq2.emitProgramChangeAt(pi, val, noteBar, subDiv, interrupted);
                    if (cell != null) {
                        // The expiring entry's third value sets the event length through
                        // computeSwingFrames.
                        cell.end = computeSwingFrames((byte) table.values2[i], FXSlot);
                        eventCursor.queue.add(cell);

                    }

                    table.removeAt(i);
                    sink.onCellChanged(pi, val, false, false);
                }
            }

        }

        if (sender) {
            int n = targetNote.count;
            if (n > 0) {

                short[] list2 = targetNote.keys;
                byte[] list1 = targetNote.tags;
                byte[] earlyList1 = targetNote.stamps;
                byte[] list = targetNote.weights;

                // New values are emitted only when the step has stamps. Each is sent and queued
                // with a length from its weight, then registered in the table by tag so later
                // recycle passes count it down, and reported to the sink as added.
                if (earlyList1 != null) {
                    for (int i = 0; i < n; i++) {

                        CellState cell = allocNoteWithExtra(list1[i], earlyList1[i]);

                        seq2.emitSynthValueAt(pi, list1[i], earlyList1[i], noteBar, subDiv, interrupted);
                        if (cell != null) {
                            cell.end = computeSwingFrames(list[i], FXSlot);
                            eventCursor.queue.add(cell);

                        }
                        table.put(list1[i], list2[i], list[i]);
                        sink.onCellChanged(pi, list1[i], true, false);

                    }
                }

            }
        }

        // With sEnabled only the slots in PARAM_INDEXES are sent, with no global copies and no
        // channel cells, and the method returns early.
        if (AudioSourceBase.sEnabled) {
            for (int i : SynthAudioSource.PARAM_INDEXES) {
                val = targetNote.slots[i];
                if (val != -128) {
                    seq2.emitSynthSingleParam(pi, i, val, noteBar, subDiv, interrupted);
                    CellState cell = attributes.obtain();
                    if (cell != null) {
                        cell.kind = 3;
                        cell.start = i;
                        cell.level = val;
                        cell.index = state.mode;
                        eventCursor.queue.add(cell);

                    }
                }
            }

            return;

        }

        int n = targetNote.slots.length;
        for (int i = 0; i < n; i++) {
            val = targetNote.slots[i];
            if (val != -128) {
                seq2.emitSynthSingleParam(pi, i, val, noteBar, subDiv, interrupted);
                if (i == 1 || i == 2) {
                    int fxId = MidiParamTables.getVirtualTrackId(i, pi);
                    seq2.emitGlobalDirect(fxId, val, noteBar, subDiv, interrupted);
                }
                CellState cell = attributes.obtain();
                if (cell != null) {
                    cell.kind = 3;
                    cell.start = i;
                    cell.level = val;
                    cell.index = state.mode;
                    eventCursor.queue.add(cell);

                }
            }
        }

        n = steps.length;
        for (int i = 0; i < n; i++) {
            ChannelView view = (ChannelView) steps[i];
            view.drawCells(eventCursor, noteBar, subDiv, recycle, i, interrupted);
        }
    }

    /**
     * Restores default base and extra data; msg also pushes the result to the tracks and the
     * synth.
     */
    public void resetAll(boolean msg) {
        createBaseData();
        createExtraData();
        if (msg) {
            refreshTracks();
            refresh();
        }
    }

    /**
     * A null source resets to defaults. Otherwise arrays are shared from map, with defaults for
     * missing ones, while block entries are recreated and copied one by one. pageLoad clears all
     * lists before rebuilding; otherwise blockLists is only dropped before initLists.
     */
    public void loadState(TrackEditor map, boolean overwriteBands, boolean pageLoad) {
        if (map == null) {
            resetAll(overwriteBands);
            onFinish();

            if (pageLoad)
                clearAll();
            else
                blockLists = null;

            initLists();
            return;
        }

        if (map.baseline != null)
            this.baseline = map.baseline;
        else
            createBaseData();
        if (map.extra != null)
            this.extra = map.extra;
        else
            createExtraData();
        if (map.ordering != null)
            this.ordering = map.ordering;
        else
            this.ordering = SynthAudioSource.DEFAULT_INTERVALS;
        if (map.envelope != null)
            this.envelope =  map.envelope ;
        else
            this.envelope = SynthAudioSource.defaultModMatrix();
        this.title = map.title;
        this.author = map.author;

        onFinish();

        if (pageLoad)
            clearAll();
        else
            blockLists = null;

        initLists();

        // map.blockLists must be set and hold Frame items; each copy is a new entry made by
        // createEntry for the same list index.
        int n = map.blockLists.length;
        for (int i = 0; i < n; i++) {

            ObjectList listA = map.blockLists[i];
            Frame[] itemsA = (Frame[]) listA.items;
            int sizeA = listA.size;

            for (int j = 0; j < sizeA; j++) {
                Frame boundA = itemsA[j];
                Frame boundB = createEntry(i);
                boundB.setValue(boundA.currentValue);
                boundB.copyFrom(boundA);
            }
        }

        if (overwriteBands) {
            refreshTracks();
            refresh();
        }
    }

    /**
     * Only the first load takes a backup and passes pageLoad false; later loads pass true, so
     * lists are cleared before being rebuilt.
     */
    public void load(TrackEditor map) {
        boolean backup = false;
        if (backupBytesB == null) {
            backup();
            backup = true;
        }

        loadState(map, true, !backup);
    }

    /**
     * For each slot, findPreviousByte gives the value to hold at this step. Found values go into
     * state and out to the synth as not interrupted, then each channel applies its own cell.
     */
    void applyBandLevels(int noteBar, int noteSize, int selectedKnob, int FX) {
        byte val;
        Sequencer2 seq2 = settings;
        int pi = seq2.selectedIndex;

        int n = cells[noteBar][noteSize].slots.length;
        for (int i = 0; i < n; i++) {
            val = findPreviousByte(i, noteBar, noteSize, selectedKnob, FX);
            if (val != -128) {
                state.setParamValue(i, val);
                seq2.emitSynthSingleParam(pi, i, val, noteBar, noteSize, false);
                if (i == 1 || i == 2) {
                    int fxId = MidiParamTables.getVirtualTrackId(i, pi);
                    seq2.emitGlobalDirect(fxId, val, noteBar, noteSize, false);
                }
            }
        }

        n = steps.length;
        for (int i = 0; i < n; i++) {
            ChannelView view = (ChannelView) steps[i];
            view.applyCell(noteBar, noteSize, selectedKnob, FX, i);
        }
    }

}
