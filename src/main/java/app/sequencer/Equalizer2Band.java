/*
 * Drives a two-band equalizer effect patch: it restores band settings, pushes them to the tertiary
 * playback window, and writes stored step values out during playback. hostType picks the route:
 * cell parameters, their Alt forms, or, for type 2, a channel route chosen by hostIndex. drawBand,
 * fillEvents and updateBands all branch on it the same way. copyFrom and loadFrom take in another
 * patch's arrays or fall back to resetBands. drawBand sends a full snapshot, fillEvents sends one
 * step and queues matching CellState events, and updateBands folds the latest value of each slot
 * into synthParams before sending it; slots holding -128 count as empty.
 */
package app.sequencer;

import app.core.TertiaryPlaybackSession;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import sampler.EfxProvider;

public class Equalizer2Band extends ParamPatch {

    public Equalizer2Band(int hosttype, int hostIndex, int currentIndex, int controlVal, EfxProvider efxSource) {
        super(hosttype, hostIndex, currentIndex, controlVal, efxSource);
    }

    @Override
    public void createBaseData() {
        super.createBaseData();

        // Base defaults come first; slot 2 then becomes 1 for hostType 1 and 0 for any other type.
        baseline[2] = (byte) (hostType == 1 ? 1 : 0);
    }

    public Equalizer2Band(int hosttype, int hostIndex, int currentIndex, EfxProvider efxSource) {
        super(hosttype, hostIndex, currentIndex, efxSource);
    }

    private void resetBands(boolean sync, int channelTotal, int setRange) {
        // Restores band data (the 2-band preset in mode 1, saved values otherwise), then applies it if requested.
        if (hostType == 1) {
            // For hostType 1 the program is found by effect name and base parameters are set
            // afresh, instead of restoring the saved arrays.
            programIndex = synthParams.indexOfEffect("Equalizer (2-Band)");
            setBaseParams(50, 50, true, 0, 100);
            createExtraData();
        } else {
            // Defaults are created first so the arrays exist before the saved values are copied
            // over them.
            createBaseData();
            createExtraData();
            // The saved arrays must already be filled and hold at least cellWidth and cellStride
            // entries. loadFrom calls saveState before the first copy.
            for (int i = 0; i < cellWidth; i++)
                baseline[i] = savedBaseParams[i];
            for (int i = 0; i < cellStride; i++)
                extra[i] = savedAuxParams[i];
        }

        // Only with sync are values pushed to the synth and redrawn; otherwise the restored data
        // stays local to this patch.
        if (sync) {
            applyToSynth();
            redraw(channelTotal, setRange);
        }
    }

    public void redraw(int channelTotal, int setRange) {
        // Redraw all parameters with no grid position.
        drawBand(-1, -1, channelTotal, setRange);
    }

    /**
     * Sends each of the cellWidth parameter values and cellStride static values for the current
     * effect, then the effect type taken from a table indexed by channelTotal. Nothing is sent
     * when there is no effect, or when hostType (or, for type 2, hostIndex) matches no case.
     */
    void drawBand(int selectedIndex, int currentIndex, int channelTotal, int setRange) {
        if (!synthParams.hasEffect())
            return;

        PatternPlayer sequencer = TertiaryPlaybackSession.tertiaryWindow;

        int i;
        switch (hostType) {
            case 0:
                for (i = 0; i < cellWidth; i++) {
                    sequencer.setCellParam(i, synthParams.getParamValue(i), channelTotal, selectedIndex, currentIndex);
                }
                for (i = 0; i < cellStride; i++) {
                    sequencer.setCellStaticParam(i, synthParams.getStaticValue(i), channelTotal, selectedIndex, currentIndex);
                }
                sequencer.sendEventSimple(MidiParamTables.fxTypeIds[channelTotal], (byte) synthParams.getCurrentIndex(), selectedIndex,
                        currentIndex, true);
                break;
            case 1:
                for (i = 0; i < cellWidth; i++) {
                    sequencer.setCellParamAlt(i, synthParams.getParamValue(i), channelTotal, selectedIndex, currentIndex);
                }
                for (i = 0; i < cellStride; i++) {
                    sequencer.setCellStaticParamAlt(i, synthParams.getStaticValue(i), channelTotal, selectedIndex, currentIndex);
                }
                sequencer.sendEventSimple(MidiParamTables.sumFxTypeIds[channelTotal], (byte) synthParams.getCurrentIndex(),
                        selectedIndex, currentIndex, true);
                break;
            case 2:

                // Type 2 passes setRange first to each channel call and picks the table by
                // hostIndex: insFx1TypeIds through sendDrumParam for 0, insFx2TypeIds through
                // sendSynthParam for 1.
                switch (hostIndex) {
                    case 0:
                        for (i = 0; i < cellWidth; i++) {
                            sequencer.setChannelParam(setRange, i, synthParams.getParamValue(i), channelTotal, selectedIndex,
                                    currentIndex, true);
                        }
                        for (i = 0; i < cellStride; i++) {
                            sequencer.setChannelStaticParam(setRange, i, synthParams.getStaticValue(i), channelTotal,
                                    selectedIndex, currentIndex, true);
                        }
                        sequencer.sendDrumParam(setRange, MidiParamTables.insFx1TypeIds[channelTotal],
                                (byte) synthParams.getCurrentIndex(), selectedIndex, currentIndex, true);
                        break;
                    case 1:
                        for (i = 0; i < cellWidth; i++) {
                            sequencer.setChannelParamAlt(setRange, i, synthParams.getParamValue(i), channelTotal, selectedIndex,
                                    currentIndex, true);
                        }
                        for (i = 0; i < cellStride; i++) {
                            sequencer.setChannelStaticParamAlt(setRange, i, synthParams.getStaticValue(i), channelTotal,
                                    selectedIndex, currentIndex, true);
                        }
                        sequencer.sendSynthParam(setRange, MidiParamTables.insFx2TypeIds[channelTotal],
                                (byte) synthParams.getCurrentIndex(), selectedIndex, currentIndex, true);
                        break;
                }
                break;
        }
    }

    /**
     * Writes the values stored at one step to the playback window and queues a matching event for
     * each. The batch is begun or ended before any early return, so the attribute pool's batch
     * state follows repaint even when nothing is written.
     */
    void fillEvents(EventCursor eventCursor, int noteBar, int noteSize, boolean repaint, int FXCurrentIndex, int channelTotal,
                    boolean recycle) {
        if (repaint)
            attributes.beginBatch();
        else
            attributes.endBatch();
        if (!synthParams.hasEffect())
            return;

        // An out-of-range or missing step cell ends the call quietly instead of throwing.
        if (noteBar < 0 || noteBar >= cells.length || cells[noteBar] == null || noteSize < 0 || noteSize >= cells[noteBar].length
                || cells[noteBar][noteSize] == null)
            return;

        RecentBuffer targetNote = cells[noteBar][noteSize];
        byte val;
        CellState cell;
        switch (hostType) {
            case 0:
                for (int i = 0; i < targetNote.slots.length; i++) {

                    val = targetNote.slots[i];
                    // For example slots {-128, 40} send only slot 1 with value 40. If the pool
                    // hands out no CellState, the value is still sent but no event is queued.
                    if (val != -128) {
                        TertiaryPlaybackSession.tertiaryWindow.setCellParam(i, val, FXCurrentIndex, noteBar, noteSize);
                        cell = attributes.obtain();
                        if (cell != null) {
                            // Kind 3 events carry the slot index in start, the value in level and
                            // the current synth mode in index.
                            cell.kind = 3;
                            cell.start = i;
                            cell.level = val;
                            cell.index = synthParams.mode;
                            eventCursor.queue.add(cell);

                        }

                    }
                }
                break;
            case 1:
                for (int i = 0; i < targetNote.slots.length; i++) {
                    byte val1 = targetNote.slots[i];
                    if (val1 != -128) {
                        TertiaryPlaybackSession.tertiaryWindow.setCellParamAlt(i, val1, FXCurrentIndex, noteBar, noteSize);
                        cell = attributes.obtain();
                        if (cell != null) {
                            cell.kind = 3;
                            cell.start = i;
                            cell.level = val1;
                            cell.index = synthParams.mode;
                            eventCursor.queue.add(cell);

                        }

                    }
                }

                break;

            case 2:

                switch (hostIndex) {
                    case 0:
                        for (int i = 0; i < targetNote.slots.length; i++) {
                            val = targetNote.slots[i];
                            if (val != -128) {
                                // Channel routes pass channelTotal first and forward recycle,
                                // which the cell routes do not take.
                                TertiaryPlaybackSession.tertiaryWindow.setChannelParam(channelTotal, i, val, FXCurrentIndex,
                                        noteBar, noteSize, recycle);
                                cell = attributes.obtain();
                                if (cell != null) {
                                    cell.kind = 3;
                                    cell.start = i;
                                    cell.level = val;
                                    cell.index = synthParams.mode;
                                    eventCursor.queue.add(cell);

                                }

                            }
                        }
                        break;

                    case 1:
                        for (int i = 0; i < targetNote.slots.length; i++) {
                            byte val1 = targetNote.slots[i];
                            if (val1 != -128) {
                                TertiaryPlaybackSession.tertiaryWindow.setChannelParamAlt(channelTotal, i, val1, FXCurrentIndex,
                                        noteBar, noteSize, recycle);
                                cell = attributes.obtain();
                                if (cell != null) {
                                    cell.kind = 3;
                                    cell.start = i;
                                    cell.level = val1;
                                    cell.index = synthParams.mode;
                                    eventCursor.queue.add(cell);

                                }

                            }
                        }

                        break;
                }

                break;
        }
    }

    public void copyFrom(ParamPatch equalizerParams, boolean sync, int channelTotal, int setRange) {
        // Import equalizer band settings from another patch; applies immediately if requested.
        if (equalizerParams == null) {
            resetBands(sync, channelTotal, setRange);
            return;
        }

        // The other patch's arrays are assigned, not copied, so later edits through either patch
        // show in both; a missing array gets fresh defaults instead.
        if (equalizerParams.baseline != null)
            this.baseline = equalizerParams.baseline;
        else
            createBaseData();
        if (equalizerParams.extra != null)
            this.extra = equalizerParams.extra;
        else
            createExtraData();

        this.programIndex = equalizerParams.programIndex;

        if (sync) {
            applyToSynth();
            redraw(channelTotal, setRange);
        }
    }

    /**
     * Saves the current state only on the first load, so the saved arrays keep the values from
     * before any import and resetBands can return to them. The import always syncs, with
     * currentIndex and controlVal passed on as channelTotal and setRange.
     */
    public void loadFrom(ParamPatch equalizerParams, int currentIndex, int controlVal) {
        if (savedBaseParams == null)
            this.saveState();
        copyFrom(equalizerParams, true, currentIndex, controlVal);
    }

    void updateBands(int noteBar, int noteSize, int selectedKnob, int channelTotal, int setRange, int FX) {
        // Sync live band values into the current mode's parameter snapshot.
        if (!synthParams.hasEffect())
            return;

        // noteBar and noteSize must index an existing cell, since the slot count is read from it
        // directly.
        int n = cells[noteBar][noteSize].slots.length;

        byte val;
        switch (hostType) {
            case 0:
                for (int i = 0; i < n; i++) {

                    // findPreviousByte supplies the value for slot i from the step and knob; -128
                    // leaves that slot unchanged in synthParams and unsent.
                    val = findPreviousByte(i, noteBar, noteSize, selectedKnob, channelTotal);
                    if (val != -128) {
                        synthParams.setParamValue(i, val);
                        TertiaryPlaybackSession.tertiaryWindow.setCellParam(i, val, setRange, noteBar, noteSize);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < n; i++) {
                    byte val1 = findPreviousByte(i, noteBar, noteSize, selectedKnob, channelTotal);
                    if (val1 != -128) {
                        synthParams.setParamValue(i, val1);
                        TertiaryPlaybackSession.tertiaryWindow.setCellParamAlt(i, val1, setRange, noteBar, noteSize);
                    }
                }
                break;

            case 2:

                switch (hostIndex) {
                    case 0:
                        for (int i = 0; i < n; i++) {
                            byte val1 = findPreviousByte(i, noteBar, noteSize, selectedKnob, channelTotal);
                            if (val1 != -128) {
                                synthParams.setParamValue(i, val1);
                                // Here FX picks the channel and setRange fills the third argument;
                                // recycle is passed as false on this path.
                                TertiaryPlaybackSession.tertiaryWindow.setChannelParam(FX, i, val1, setRange, noteBar,
                                        noteSize, false);
                            }
                        }

                        break;

                    case 1:
                        for (int i = 0; i < n; i++) {
                            byte val1 = findPreviousByte(i, noteBar, noteSize, selectedKnob, channelTotal);
                            if (val1 != -128) {
                                synthParams.setParamValue(i, val1);
                                TertiaryPlaybackSession.tertiaryWindow.setChannelParamAlt(FX, i, val1, setRange, noteBar,
                                        noteSize, false);
                            }
                        }

                        break;
                }

                break;
        }
    }

}
