/*
 * Drives one drum track of a step pattern. For each played step it reads the cell's stored
 * parameter bytes, forwards them to the sequencer's emit methods and queues them as parameter
 * events, then uses the cell's trigger condition to decide whether a note fires and queues that
 * note event. Events come from the shared attributes pool, and beginBatch or endBatch is set
 * before each step. pushAllParams resends the whole track state, and applyCellParams copies values
 * found by findPreviousByte into the live state. Each ChannelView step gets matching calls for its
 * own lane.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthSource;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import java.util.NoSuchElementException;
import sampler.EfxProvider;

public class TrackEngine extends PatternGrid {
    private Sequencer2 sequencer;
    private ValueListener listener;

    /**
     * gateOpen is the gate flag from the last fired note and is copied onto note events.
     * toggleState is the last trigger result, which conditions 1 and 2 read.
     */
    boolean gateOpen = false;
    boolean toggleState = false;

    /** Drum track settings kept in the project file: solo, choke group and polyphony. */
    public boolean solo;
    public byte chokeGroup;
    public boolean polyphonic;

    /**
     * Every entry of steps must be a ChannelView, because each one is cast and given the sequencer
     * as its renderer.
     */
    public TrackEngine(int numCells, int numLanes, AudioSourceBase audioSrc, CellBuffer[] ccData, Sequencer2 seqIns, ValueListener uiListener) {
        super(numCells, numLanes, audioSrc, ccData);
        this.sequencer = seqIns;
        this.listener = uiListener;
        for (int i = 0, len = steps.length; i < len; i++) {
            ((ChannelView) steps[i]).renderer = seqIns;
        }
    }

    /**
     * Returns null when the track is muted or the pool gives nothing, but the listener is told the
     * selected index in both cases. savedParam picks a divisor and level: savedParam 2 with seqPos
     * 16 gives start 4 and level 3. Values outside 0–7 leave start and level unset here.
     */
    private CellState createEvent(int seqPos, byte note) {
        listener.onValue(sequencer.selectedIndex);
        if (muted) {
            return null;
        }
        CellState event = attributes.obtain();
        if (event == null) {
            return null;
        }
        event.kind = 0;
        event.index = state.mode;
        event.mode = note;

        switch (savedParam) {
            case 0:
                event.start = -1;
                event.level = -1;
                break;
            case 1:
                event.start = seqPos / 2;
                event.level = 1;
                break;
            case 2:
                event.start = seqPos / 4;
                event.level = 3;
                break;
            case 3:
                event.start = seqPos / 3;
                event.level = 2;
                break;
            case 4:
                event.start = seqPos / 5;
                event.level = 4;
                break;
            case 5:
                event.start = seqPos / 6;
                event.level = 5;
                break;
            case 6:
                event.start = seqPos / 7;
                event.level = 6;
                break;
            case 7:
                event.start = seqPos / 8;
                event.level = 7;
                break;
        }
        return event;
    }

    /**
     * Always builds a ChannelView with kind 2, whatever trackKind is passed.
     */
    @Override
    protected ParamPatch createTrack(int trackIndex, int ownerIdx, int trackKind, int numParams, EfxProvider efx) {
        return new ChannelView(trackIndex, ownerIdx, 2, numParams, efx, null);
    }

    public void refreshAll() {
        pushAllParams(-1, -1);
    }

    /**
     * Resends the whole track state to the sequencer. Index 14 is skipped, index 15 sends
     * savedParam instead of the state's value, and indexes 2 and 27 also go through
     * emitGlobalDirect under the track id from MidiParamTables. The aux values follow, then the
     * cursor and the enabled, running, muted and bypassed flags, then each channel draws its
     * notes.
     */
    void pushAllParams(int barIdx, int trackIdx) {
        final ParameterHolder params = this.state;
        Sequencer2 ins = sequencer;
        int insId = ins.selectedIndex;
        int numParams = this.cellWidth;
        for (int p = 0; p < numParams; p++) {
            if (p == 14) continue;
            if (p != 15) {
                ins.emitDrumGlobalParam(insId, p, params.getParamValue(p), barIdx, trackIdx, true);
                if (p == 2 || p == 27) {
                    ins.emitGlobalDirect(MidiParamTables.getTrackId(p, insId), params.getParamValue(p), barIdx, trackIdx, true);
                }
            } else {
                ins.emitDrumGlobalParam(insId, p, savedParam, barIdx, trackIdx, true);
            }
        }
        int numAux = this.cellStride;
        for (int a = 0; a < numAux; a++) {
            ins.emitDrumExtraParam(insId, a, params.getStaticValue(a), barIdx, trackIdx, true);
        }
        // The cursor is narrowed to a byte, so only its low eight bits are sent.
        ins.emitDrumDirect(insId, 13, (byte) this.cursor, barIdx, trackIdx, true);

        ins.emitDrumDirect(insId, 14, (byte) (this.enabled ? 1 : 0), barIdx, trackIdx, true);
        ins.emitDrumDirect(insId, 27, (byte) (this.running ? 1 : 0), barIdx, trackIdx, true);
        ins.emitDrumDirect(insId, 29, (byte) (sequencer.muted ? 1 : 0), barIdx, trackIdx, true);
        ins.emitDrumDirect(insId, 28, (byte) (sequencer.bypassed ? 1 : 0), barIdx, trackIdx, true);

        for (int ch = 0, channelCount = steps.length; ch < channelCount; ch++) {
            ((ChannelView) steps[ch]).drawNotes(barIdx, trackIdx, ch);
        }
    }

    /**
     * A restart ends the batch first. A NoSuchElementException from createEvent yields null, just
     * as a muted track does, and notes triggered this way get end 0.
     */
    public CellState triggerNote(boolean mustRestart, int seqPos, byte note) {
        if (mustRestart) {
            attributes.endBatch();
        }

        CellState event = null;
        try {
            event = createEvent(seqPos, note);
        } catch (NoSuchElementException ignored) {
        }
        if (event != null) {
            event.end = 0;
        }
        return event;
    }

    /**
     * The batch mode is set before the bounds checks, so even an out-of-range bar or track changes
     * it. A missing row or slot then returns without queueing anything.
     */
    void applySlot(EventCursor sequence, int barIdx, int trackIdx, boolean mustRestart, boolean flagged, boolean forceQueue, int startTime, int endTime, boolean flag, boolean forceLink) {
        if (forceQueue) {
            attributes.beginBatch();
        } else {
            attributes.endBatch();
        }

        if (barIdx < 0 || barIdx >= cells.length) return;
        RecentBuffer[] laneArr = cells[barIdx];
        if (laneArr == null || trackIdx < 0 || trackIdx >= laneArr.length) return;
        RecentBuffer slot = laneArr[trackIdx];
        if (slot == null) return;

        Sequencer2 ins = sequencer;
        int insId = ins.selectedIndex;
        // -128 marks a value as unset, both in the cell's slots and in these two locals.
        byte pan = -128, vol = -128;
        // With sEnabled, only the indexes in SynthSource.mapA are read, and indexes 2 and 27 get
        // no emitGlobalDirect. Otherwise every slot index is read.
        if (AudioSourceBase.sEnabled) {
            for (int idx : SynthSource.mapA) {
                byte v = slot.slots[idx];
                if (v == -128) continue;
                // Index 15 updates savedParam, which createEvent reads for note timing, and queues
                // no event. Index 14 is held for sendVolumeEnvelope and not emitted, but is still
                // queued.
                if (idx == 15) {
                    savedParam = v;
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);
                    continue;
                } else if (idx == 14) {
                    vol = v;
                } else if (idx == 0) {
                    pan = v;
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);
                } else {
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);
                }

                // Each read value becomes a kind-3 event whose start is the slot index and whose
                // level is the value. The note-mode index comes from the state.
                CellState event = attributes.obtain();
                if (event != null) {
                    event.kind = 3;
                    event.start = idx;
                    event.level = v;
                    event.index = state.mode;
                    sequence.queue.add(event);
                }
            }
        } else {
            for (int idx = 0, cl = slot.slots.length; idx < cl; idx++) {
                byte v = slot.slots[idx];
                if (v == -128) continue;
                if (idx == 15) {
                    savedParam = v;
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);
                    continue;
                } else if (idx == 14) {
                    vol = v;
                } else if (idx == 0) {
                    pan = v;
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);
                } else {
                    ins.emitDrumGlobalParam(insId, idx, v, barIdx, trackIdx, forceLink);

                    if (idx == 2 || idx == 27) {
                        ins.emitGlobalDirect(MidiParamTables.getTrackId(idx, insId), v, barIdx, trackIdx, forceLink);
                    }
                }

                // Same queueing as the sEnabled branch; a pool that returns null drops the event
                // silently.
                CellState event = attributes.obtain();
                if (event != null) {
                    event.kind = 3;
                    event.start = idx;
                    event.level = v;
                    event.index = state.mode;
                    sequence.queue.add(event);
                }
            }
        }

        // flagged without flag takes the trigger-condition path. flagged with flag fires a note at
        // value 127 with no condition and no active check.
        if (flagged) {
            if (!flag) {
                boolean shouldResume = false;
                // A random resume is only possible past the first cursor position and on a
                // restart.
                if (this.cursor > 0 && mustRestart) {
                    shouldResume = Layer.random.nextBoolean();
                }
                // Proceeds when exactly one of slot.active and shouldResume holds. A forced resume
                // on an inactive slot fires outright, an active slot without a resume goes through
                // its condition, and both or neither skips the note.
                if (slot.active ^ shouldResume) {
                    boolean conditionMetOrForced = shouldResume;
                    if (!shouldResume) {
                        // Trigger conditions: alternate with the last result, first or later pass,
                        // probability in 5% steps, or pass count modulo 2 to 8
                        switch (slot.scoreExtra) {
                            case 1:
                                conditionMetOrForced = toggleState;
                                break;
                            case 2:
                                conditionMetOrForced = !toggleState;
                                break;
                            case 3:
                                conditionMetOrForced = (ins.stepCounter == 0);
                                break;
                            case 4:
                                conditionMetOrForced = (ins.stepCounter > 0);
                                break;
                            case 5:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.05f);
                                break;
                            case 6:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.1f);
                                break;
                            case 7:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.15f);
                                break;
                            case 8:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.2f);
                                break;
                            case 9:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.25f);
                                break;
                            case 10:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.3f);
                                break;
                            case 11:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.35f);
                                break;
                            case 12:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.4f);
                                break;
                            case 13:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.45f);
                                break;
                            case 14:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.5f);
                                break;
                            case 15:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.55f);
                                break;
                            case 16:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.6f);
                                break;
                            case 17:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.65f);
                                break;
                            case 18:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.7f);
                                break;
                            case 19:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.75f);
                                break;
                            case 20:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.8f);
                                break;
                            case 21:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.85f);
                                break;
                            case 22:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.9f);
                                break;
                            case 23:
                                conditionMetOrForced = (Layer.random.nextFloat() < 0.95f);
                                break;
                            case 24:
                                conditionMetOrForced = (ins.stepCounter % 2 == 0);
                                break;
                            case 25:
                                conditionMetOrForced = (ins.stepCounter % 2 == 1);
                                break;
                            // Case 26 with stepCounter 6 gives 6 % 3 == 0, so the note fires; with
                            // stepCounter 7 it does not.
                            case 26:
                                conditionMetOrForced = (ins.stepCounter % 3 == 0);
                                break;
                            case 27:
                                conditionMetOrForced = (ins.stepCounter % 3 == 1);
                                break;
                            case 28:
                                conditionMetOrForced = (ins.stepCounter % 3 == 2);
                                break;
                            case 29:
                                conditionMetOrForced = (ins.stepCounter % 4 == 0);
                                break;
                            case 30:
                                conditionMetOrForced = (ins.stepCounter % 4 == 1);
                                break;
                            case 31:
                                conditionMetOrForced = (ins.stepCounter % 4 == 2);
                                break;
                            case 32:
                                conditionMetOrForced = (ins.stepCounter % 4 == 3);
                                break;
                            case 33:
                                conditionMetOrForced = (ins.stepCounter % 5 == 0);
                                break;
                            case 34:
                                conditionMetOrForced = (ins.stepCounter % 5 == 1);
                                break;
                            case 35:
                                conditionMetOrForced = (ins.stepCounter % 5 == 2);
                                break;
                            case 36:
                                conditionMetOrForced = (ins.stepCounter % 5 == 3);
                                break;
                            case 37:
                                conditionMetOrForced = (ins.stepCounter % 5 == 4);
                                break;
                            case 38:
                                conditionMetOrForced = (ins.stepCounter % 6 == 0);
                                break;
                            case 39:
                                conditionMetOrForced = (ins.stepCounter % 6 == 1);
                                break;
                            case 40:
                                conditionMetOrForced = (ins.stepCounter % 6 == 2);
                                break;
                            case 41:
                                conditionMetOrForced = (ins.stepCounter % 6 == 3);
                                break;
                            case 42:
                                conditionMetOrForced = (ins.stepCounter % 6 == 4);
                                break;
                            case 43:
                                conditionMetOrForced = (ins.stepCounter % 6 == 5);
                                break;
                            case 44:
                                conditionMetOrForced = (ins.stepCounter % 7 == 0);
                                break;
                            case 45:
                                conditionMetOrForced = (ins.stepCounter % 7 == 1);
                                break;
                            case 46:
                                conditionMetOrForced = (ins.stepCounter % 7 == 2);
                                break;
                            case 47:
                                conditionMetOrForced = (ins.stepCounter % 7 == 3);
                                break;
                            case 48:
                                conditionMetOrForced = (ins.stepCounter % 7 == 4);
                                break;
                            case 49:
                                conditionMetOrForced = (ins.stepCounter % 7 == 5);
                                break;
                            case 50:
                                conditionMetOrForced = (ins.stepCounter % 7 == 6);
                                break;
                            case 51:
                                conditionMetOrForced = (ins.stepCounter % 8 == 0);
                                break;
                            case 52:
                                conditionMetOrForced = (ins.stepCounter % 8 == 1);
                                break;
                            case 53:
                                conditionMetOrForced = (ins.stepCounter % 8 == 2);
                                break;
                            case 54:
                                conditionMetOrForced = (ins.stepCounter % 8 == 3);
                                break;
                            case 55:
                                conditionMetOrForced = (ins.stepCounter % 8 == 4);
                                break;
                            case 56:
                                conditionMetOrForced = (ins.stepCounter % 8 == 5);
                                break;
                            case 57:
                                conditionMetOrForced = (ins.stepCounter % 8 == 6);
                                break;
                            case 58:
                                conditionMetOrForced = (ins.stepCounter % 8 == 7);
                                break;
                            // Condition 0 and any value above 58 always fire.
                            default:
                                conditionMetOrForced = true;
                                break;
                        }
                    }

                    // Stored even when false, so conditions 1 and 2 on later steps follow this
                    // result.
                    this.toggleState = conditionMetOrForced;
                    if (conditionMetOrForced) {
                        CellState event = createEvent(startTime, slot.mode);
                        // On a random resume an open gate closes and a closed one opens at random.
                        // On a normal trigger the gate follows slot.paused.
                        if (shouldResume) {
                            if (this.gateOpen) {
                                this.gateOpen = false;
                            } else {
                                this.gateOpen = Layer.random.nextBoolean();
                            }
                        } else {
                            this.gateOpen = slot.paused;
                        }
                        // Sent even when the pool gave no event, so the value still reaches the
                        // sequencer.
                        sendVolumeEnvelope(vol, this.gateOpen, pan, slot.mode, insId, barIdx, trackIdx, forceLink);
                        if (event != null) {
                            event.flagged = this.gateOpen;
                            // The note's end comes from computeSwingFrames, using the cell's
                            // scoreBase and endTime.
                            event.end = computeSwingFrames(slot.scoreBase, endTime);
                            sequence.queue.add(event);
                        }
                    }
                }
            } else {
                // The forced path gives no random gate; the gate comes straight from slot.paused.
                CellState event = createEvent(startTime, (byte) 127);
                this.gateOpen = slot.paused;
                sendVolumeEnvelope(vol, this.gateOpen, pan, (byte) 127, insId, barIdx, trackIdx, forceLink);
                if (event != null) {
                    event.flagged = this.gateOpen;
                    event.end = 0;
                    sequence.queue.add(event);
                }
            }
        }

        // Channel lanes are drawn only when sEnabled is off.
        if (!AudioSourceBase.sEnabled) {
            for (int ch = 0, cl = steps.length; ch < cl; ch++) {
                ((ChannelView) steps[ch]).drawCells(sequence, barIdx, trackIdx, forceQueue, ch, forceLink);
            }
        }
    }

    /**
     * Replaces both arrays with defaults. With redraw it also refreshes the tracks and resends
     * everything through refreshAll.
     */
    public void resetDefaults(boolean redraw) {
        createBaseData();
        createExtraData();
        if (redraw) {
            refreshTracks();
            refreshAll();
        }
    }

    /**
     * Takes the source's arrays by reference, so later in-place writes through either grid show in
     * both. A missing array falls back to defaults, and a null source resets everything.
     */
    public void loadFrom(PatternGrid source, boolean redraw) {
        if (source == null) {
            resetDefaults(redraw);
        } else {
            if (source.baseline != null) {
                baseline = source.baseline;
            } else {
                createBaseData();
            }

            if (source.extra != null) {
                extra = source.extra;
            } else {
                createExtraData();
            }

            if (redraw) {
                refreshTracks();
                refreshAll();
            }
        }
    }

    /**
     * Indexes cells[dstBar][dstTrack] with no bounds check, so both must be valid.
     */
    void applyCellParams(int dstBar, int dstTrack, int srcBar, int srcTrack) {
        Sequencer2 ins = sequencer;
        int insId = ins.selectedIndex;
        // Each set value from findPreviousByte goes into the live state, or into savedParam for
        // index 15. Every index except 14 is emitted with forceLink false, and indexes 2 and 27
        // are also sent directly.
        for (int idx = 0, cl = cells[dstBar][dstTrack].slots.length; idx < cl; idx++) {
            byte v = findPreviousByte(idx, dstBar, dstTrack, srcBar, srcTrack);
            if (v == -128) continue;

            if (idx == 15) {
                savedParam = v;
            } else {
                state.setParamValue(idx, v);
            }

            if (idx == 14) continue;
            ins.emitDrumGlobalParam(insId, idx, v, dstBar, dstTrack, false);
            if (idx == 2 || idx == 27) {
                ins.emitGlobalDirect(MidiParamTables.getTrackId(idx, insId), v, dstBar, dstTrack, false);
            }
        }
        for (int ch = 0, cc = steps.length; ch < cc; ch++) {
            ((ChannelView) steps[ch]).applyCell(dstBar, dstTrack, srcBar, srcTrack, ch);
        }
    }

    /**
     * The first argument falls back to state parameter 14 when unset. The emitted value is the
     * integer mean of velEnv and toMidiValue: 100 and 61 give 161 / 2 = 80.
     */
    void sendVolumeEnvelope(byte pan, boolean flagged, byte pitchAdj, byte velEnv, int insId, int dstBar, int dstTrack, boolean forceLink) {
        if (pan == -128) {
            pan = state.getParamValue(14);
        }
        int vol = velEnv + toMidiValue(flagged, pitchAdj);
        vol /= 2;
        sequencer.emitChannelValueAt(insId, pan, (byte) vol, dstBar, dstTrack, forceLink);
    }
}
