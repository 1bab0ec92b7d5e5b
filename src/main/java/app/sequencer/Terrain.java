/*
 * Turns the tiles of a pattern grid into writes on the shared tertiary playback window and into
 * events on an EventCursor queue. applyTile is the main path: it writes each filled slot of one
 * tile (-128 marks an empty slot) and queues a kind-3 event for it. When chSep is set, it then
 * decides whether the tile fires and queues a note event built by newEvent. refreshRegion pushes
 * the whole current state, and updateTile pushes values resolved through findPreviousByte. Slot 15
 * is kept in savedParam rather than in state, and newEvent reads it. previousActive and
 * lastRandomFlag carry their values from one applyTile call to the next.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthSource;
import app.core.TertiaryPlaybackSession;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import java.util.NoSuchElementException;
import sampler.EfxProvider;

/**
 * Pattern grid whose tiles drive {@link Equalizer2Band} tracks and write their
 * parameter values to the playback window.
 */
public class Terrain extends PatternGrid {

    /**
     * cachedStateA and cachedStateB are only read in refreshRegion, where A goes out as drum
     * parameter 29 and B as 28.
     */
    public boolean cachedStateA = false;
    public boolean cachedStateB = false;
    /**
     * Holds the flag last given to setTileProperties. On the random-flip path a true value forces
     * the next flag to false, so two flips in a row cannot both set it true.
     */
    boolean lastRandomFlag = false;


    /**
     * Holds the result of the last fire decision; conditions 1 and 2 in applyTile read it on the
     * following pass.
     */
    boolean previousActive = false;

    /** Set by TrackSet.configureFirst; renderTracks plays the track on the pass whose primerDamage matches. */
    public boolean primed = false;

    public Terrain(int ph, int pw, AudioSourceBase sec, CellBuffer[] ch) {
        super(ph, pw, sec, ch);
    }


    /**
     * onValue(w) runs before the mute check, so it happens even when no event is returned. Returns
     * null when muted or when the pool has no free event. applyTile passes cursor and z here as h
     * and w.
     */
    private CellState newEvent(int h, int w, byte flagged) {

        TertiaryPlaybackSession.tertiaryWindow.settings.onValue(w);

        if (muted) {
            return null;
        }


        CellState ev = attributes.obtain();
        if (ev == null)
            return null;

        ev.kind = 0;
        ev.index = state.mode;
        ev.mode = flagged;

        // savedParam picks a divisor of h and a level. For example, savedParam 2 with h = 20 gives
        // start 5 and level 3. Case 3 divides by 3 but sets level 2, so the level does not simply
        // follow the divisor. Values outside 0 to 7 leave start and level untouched by this
        // method.
        switch (savedParam) {
            case 0:
                ev.start = -1;
                ev.level = -1;
                break;
            case 1:
                ev.start = h / 2;
                ev.level = 1;
                break;
            case 2:
                ev.start = h / 4;
                ev.level = 3;
                break;
            case 3:
                ev.start = h / 3;
                ev.level = 2;
                break;
            case 4:
                ev.start = h / 5;
                ev.level = 4;
                break;
            case 5:
                ev.start = h / 6;
                ev.level = 5;
                break;
            case 6:
                ev.start = h / 7;
                ev.level = 6;
                break;
            case 7:
                ev.start = h / 8;
                ev.level = 7;
                break;
        }

        return ev;
    }

    /**
     * The d argument is ignored; every band track is built with 2 in that position.
     */
    @Override
    protected ParamPatch createTrack(int i, int z, int d, int bodyLen, EfxProvider complex) {
        return new Equalizer2Band(i, z, 2, bodyLen, complex);
    }

    public void refresh(int z) {
        refreshRegion(-1, -1, z);
    }

    /**
     * Writes every parameter except slot 14, sending slot 15 from savedParam because slot 15 is
     * never stored in state. Slots 2 and 27 are also sent by their MIDI track id. Then it writes
     * the static values as rows, the five flags as drum parameters and each band's drawing, all
     * with here set to true.
     */
    void refreshRegion(int h, int w, int z) {

        ParameterHolder kVals = this.state;
        PatternPlayer player = TertiaryPlaybackSession.tertiaryWindow;
        int size, i;

        for (i = 0, size = cellWidth; i < size; i++) {
            // Slot 14 is never written through writeEvent; its value reaches the window only
            // through writeSlot in setTileProperties.
            if (i == 14) {
                continue;
            } else if (i == 15) {
                player.writeEvent(z, i, savedParam, h, w, true);
            } else {
                byte val = kVals.getParamValue(i);
                player.writeEvent(z, i, val, h, w, true);
                if (i == 2 || i == 27) {
                    int symbol = MidiParamTables.getTrackId(i, z);
                    player.sendEventSimple(symbol, val, h, w, true);
                }
            }
        }

        for (i = 0, size = cellStride; i < size; i++) {
            byte bv = kVals.getStaticValue(i);
            player.writeRow(z, i, bv, h, w, true);
        }

        // cursor is cast to byte, so a value above 127 wraps to a negative one.
        player.sendDrumParam(z, 13, (byte) cursor, h, w, true);
        player.sendDrumParam(z, 14, (byte) (enabled ? 1 : 0), h, w, true);
        player.sendDrumParam(z, 27, (byte) (running ? 1 : 0), h, w, true);
        player.sendDrumParam(z, 29, (byte) (cachedStateA ? 1 : 0), h, w, true);
        player.sendDrumParam(z, 28, (byte) (cachedStateB ? 1 : 0), h, w, true);
        for (int j=0, len= steps.length; j< len; j++) {
            ((Equalizer2Band) steps[j]).drawBand(h, w,j,z);
        }
    }


    /**
     * Unlike applyTile, this ends the batch when newB is true. A NoSuchElementException from
     * newEvent is swallowed and yields null; a returned event always has end 0.
     */
    public CellState acquireEvent(boolean newB, int h, int w, byte bh) {

        if (newB) {
            attributes.endBatch();
        }

        CellState ev = null;

        try {
            ev = newEvent(h, w, bh);
        } catch (NoSuchElementException nsee) {
        }

        if (ev != null) {
            ev.end = 0;
        }

        return ev;
    }

    /**
     * Returns at once if cells[h][w] does not exist, but only after the batch has been begun or
     * ended. When sEnabled is off, each band track adds its own events after the tile's slots and
     * note have been handled.
     */
    void applyTile(EventCursor pe, int h, int w, boolean turnOn,
                   boolean chSep, boolean newB, int cursor,
                   int d1, boolean nuance, int z, boolean here) {

        if (newB) {
            attributes.beginBatch();
        } else {
            attributes.endBatch();
        }

        if (h < 0 || h >= cells.length) return;
        RecentBuffer[] sr = cells[h];
        if (sr == null || w < 0 || w >= sr.length) return;
        RecentBuffer cs = sr[w];
        if (cs == null)
            return;

        PatternPlayer player = TertiaryPlaybackSession.tertiaryWindow;

        // mB takes the tile's slot 0 value and mA its slot 14 value; each stays -128 if that slot
        // is empty. setTileProperties falls back to state parameter 14 when mA is -128.
        byte mA = -128;
        byte mB = -128;

        // With sEnabled, only the indices in SynthSource.mapA are visited, slots 2 and 27 are not
        // sent by MIDI track id, and the band pass at the end is skipped.
        if (AudioSourceBase.sEnabled) {
            for (int i : SynthSource.mapA) {
                byte cid = cs.slots[i];
                if (cid != -128) {
                    // Slot 15 is stored before anything below runs, so newEvent later in this same
                    // call already uses the new value. The continue means no kind-3 event is
                    // queued for slot 15.
                    if (i == 15) {
                        savedParam = cid;
                        player.writeEvent(z, i, cid, h, w, here);
                        continue;
                    }

                    switch (i) {
                        case 0: player.writeEvent(z, i, cid, h, w, here);
                            mB = cid; break;
                        case 14: mA = cid; break;
                        default: player.writeEvent(z, i, cid, h, w, here);
                            break;
                    }

                    // One kind-3 event per filled slot: start is the slot index and level is the
                    // value. If the pool is empty, the event is dropped and the writes above still
                    // stand.
                    CellState ev = attributes.obtain();
                    if (ev != null) {
                        ev.kind = 3;
                        ev.start = i;
                        ev.level = cid;
                        ev.index = state.mode;
                        pe.queue.add(ev);
                    }

                }
            }
        } else {
            for (int i = 0, len = cs.slots.length; i < len; i++) {
                byte cid = cs.slots[i];
                if (cid != -128) {
                    if (i == 15) {
                        savedParam = cid;
                        player.writeEvent(z, i, cid, h, w, here);
                        continue;
                    }

                    switch (i) {
                        case 0: player.writeEvent(z, i, cid, h, w, here);
                            mB = cid; break;
                        case 2:
                        case 27: player.writeEvent(z, i, cid, h, w, here);
                            int symbol = MidiParamTables.getTrackId(i, z);
                            player.sendEventSimple(symbol, cid, h, w, here);
                            break;
                        case 14:
                            mA = cid;
                            break;
                        default: player.writeEvent(z, i, cid, h, w, here);
                            break;
                    }

                    CellState ev = attributes.obtain();
                    if (ev != null) {
                        ev.kind = 3;
                        ev.start = i;
                        ev.level = cid;
                        ev.index = state.mode;
                        pe.queue.add(ev);
                    }
                }
            }
        }

        boolean active;

        // A note event can only come from here, so with chSep false the tile produces slot events
        // alone.
        if (chSep) {
            // The nuance path always fires. It passes 127 as the track mask and takes the flag
            // from cs.paused. Its event ends at 0, with no swing, and previousActive is left
            // unchanged.
            if (nuance) {
                CellState ev = newEvent(cursor, z, (byte) 127);
                setTileProperties(mA, cs.paused, mB, (byte) 127, z, h, w, here);
                active = cs.paused;
                lastRandomFlag = active;
                if (ev != null) {
                    ev.flagged = active;
                    ev.end = 0;
                    pe.queue.add(ev);
                }
            } else {

                boolean mod;
                // This reads the field this.cursor, not the cursor parameter; a random flip is
                // possible only when both it and turnOn allow it.
                if (this.cursor > 0 && turnOn) {
                    mod = Layer.random.nextBoolean();
                } else {
                    mod = false;
                }

                // An active tile with no flip goes on to its condition. An inactive tile with a
                // flip always fires. An active tile that is flipped, or an inactive one that is
                // not, does nothing.
                if (cs.active ^ mod) {

                    // Without a random flip, the tile's condition decides whether it fires on this pass.
                    boolean fire;
                    if (!mod) {
                        int count = player.runCount;
                        // Conditions 5 to 23 fire with a 5% higher chance per step above 4, so
                        // case 9 is 25%. Conditions 24 to 58 fire on one remainder of runCount
                        // modulo 2 to 8; case 26 fires on passes 0, 3 and 6. Condition 0 and
                        // anything above 58 always fire. A negative runCount leaves a negative
                        // remainder, so only the zero-remainder cases can match.
                        switch (cs.scoreExtra) {
                            case 1: fire = previousActive; break;
                            case 2: fire = !previousActive; break;
                            case 3: fire = count == 0; break;
                            case 4: fire = count > 0; break;
                            case 5: fire = Layer.random.nextFloat() < 0.05F; break;
                            case 6: fire = Layer.random.nextFloat() < 0.1F; break;
                            case 7: fire = Layer.random.nextFloat() < 0.15F; break;
                            case 8: fire = Layer.random.nextFloat() < 0.2F; break;
                            case 9: fire = Layer.random.nextFloat() < 0.25F; break;
                            case 10: fire = Layer.random.nextFloat() < 0.3F; break;
                            case 11: fire = Layer.random.nextFloat() < 0.35F; break;
                            case 12: fire = Layer.random.nextFloat() < 0.4F; break;
                            case 13: fire = Layer.random.nextFloat() < 0.45F; break;
                            case 14: fire = Layer.random.nextFloat() < 0.5F; break;
                            case 15: fire = Layer.random.nextFloat() < 0.55F; break;
                            case 16: fire = Layer.random.nextFloat() < 0.6F; break;
                            case 17: fire = Layer.random.nextFloat() < 0.65F; break;
                            case 18: fire = Layer.random.nextFloat() < 0.7F; break;
                            case 19: fire = Layer.random.nextFloat() < 0.75F; break;
                            case 20: fire = Layer.random.nextFloat() < 0.8F; break;
                            case 21: fire = Layer.random.nextFloat() < 0.85F; break;
                            case 22: fire = Layer.random.nextFloat() < 0.9F; break;
                            case 23: fire = Layer.random.nextFloat() < 0.95F; break;
                            case 24: fire = count % 2 == 0; break;
                            case 25: fire = count % 2 == 1; break;
                            case 26: fire = count % 3 == 0; break;
                            case 27: fire = count % 3 == 1; break;
                            case 28: fire = count % 3 == 2; break;
                            case 29: fire = count % 4 == 0; break;
                            case 30: fire = count % 4 == 1; break;
                            case 31: fire = count % 4 == 2; break;
                            case 32: fire = count % 4 == 3; break;
                            case 33: fire = count % 5 == 0; break;
                            case 34: fire = count % 5 == 1; break;
                            case 35: fire = count % 5 == 2; break;
                            case 36: fire = count % 5 == 3; break;
                            case 37: fire = count % 5 == 4; break;
                            case 38: fire = count % 6 == 0; break;
                            case 39: fire = count % 6 == 1; break;
                            case 40: fire = count % 6 == 2; break;
                            case 41: fire = count % 6 == 3; break;
                            case 42: fire = count % 6 == 4; break;
                            case 43: fire = count % 6 == 5; break;
                            case 44: fire = count % 7 == 0; break;
                            case 45: fire = count % 7 == 1; break;
                            case 46: fire = count % 7 == 2; break;
                            case 47: fire = count % 7 == 3; break;
                            case 48: fire = count % 7 == 4; break;
                            case 49: fire = count % 7 == 5; break;
                            case 50: fire = count % 7 == 6; break;
                            case 51: fire = count % 8 == 0; break;
                            case 52: fire = count % 8 == 1; break;
                            case 53: fire = count % 8 == 2; break;
                            case 54: fire = count % 8 == 3; break;
                            case 55: fire = count % 8 == 4; break;
                            case 56: fire = count % 8 == 5; break;
                            case 57: fire = count % 8 == 6; break;
                            case 58: fire = count % 8 == 7; break;
                            default: fire = true; break;
                        }
                    } else {
                        fire = mod;
                    }

                    // previousActive changes only on passes that reach this point, so skipped
                    // tiles leave it as it was.
                    previousActive = fire;

                    if (fire) {

                        CellState ev = newEvent(cursor, z, cs.mode);

                        boolean active2;

                        // On a random flip, a true lastRandomFlag turns into false; otherwise a
                        // coin toss decides. For example, flips on two passes give false then
                        // true, or true then false, but never true then true.
                        if (mod) {
                            active = lastRandomFlag;
                            if(active) {
                                active2 = !active;
                                lastRandomFlag = active2;
                            }
                            else {
                                active2 = Layer.random.nextBoolean();
                                lastRandomFlag = active2;
                            }
                        }
                        else {
                            active2 = cs.paused;
                            lastRandomFlag = active2;
                        }

                        setTileProperties(mA, active2, mB, cs.mode, z, h, w, here);

                        if (ev != null) {
                            ev.flagged = active2;
                            // The note length comes from the tile's scoreBase and d1 through
                            // computeSwingFrames.
                            ev.end = computeSwingFrames(cs.scoreBase, d1);
                            pe.queue.add(ev);
                        }
                    }
                }
            }
        }

        if (!AudioSourceBase.sEnabled) {
            for (int j=0, len= steps.length; j< len; j++) {
                ((Equalizer2Band) steps[j]).fillEvents(pe, h, w, newB, j, z, here);
            }
        }
    }

/** Fully resets this pattern to blank and optionally refreshes tracks and display. */
public void resetAll(boolean newB, int z) {

    // newB only decides whether tracks and the window are refreshed; the data is rebuilt in any
    // case.
    createBaseData();
    createExtraData();

    if (newB) {
        refreshTracks();
        refresh(z);
    }
}

/** Initializes grid from an existing pattern, sharing arrays where possible. */
public void copyFrom(PatternGrid g, boolean newB, int z) {

    if (g == null) {
        resetAll(newB, z);
        return;
    }

    // The arrays are assigned by reference, so later edits through either grid show in both.
    byte[] data = g.baseline;
    if (data != null) {
        baseline = data;
    } else {
        createBaseData();
    }

    data = g.extra;
    if (data != null) {
        extra = data;
    } else {
        createExtraData();
    }

    if (newB) {
        refreshTracks();
        refresh(z);
    }
}

/**
 * There is no bounds check, so cells[h][w] must exist. Values of -128 from findPreviousByte are skipped.
 */
void updateTile(int h, int w, int amount, int z1, int mode) {

    // The loop bound comes from this tile's slot count, while the values come from
    // findPreviousByte with amount and z1.
    RecentBuffer cs = cells[h][w];

    int v2;

    for (int i = 0, j = cs.slots.length; i < j; i++) {

        v2 = findPreviousByte(i, h, w, amount, z1);

        if (v2 == -128) continue;

        // Slot 15 goes to savedParam and slot 14 goes into state; neither is written with
        // writeEvent.
        if (i == 15) {
            savedParam = (byte) v2;
        } else {
            state.setParamValue(i, (byte) v2);
        }

        if (i == 14) continue;

        TertiaryPlaybackSession.tertiaryWindow.writeEvent(mode, i, (byte) v2, h, w, false);

        if(i == 2 || i == 27) {
            int symbol = MidiParamTables.getTrackId(i, mode);
            TertiaryPlaybackSession.tertiaryWindow.sendEventSimple(symbol, (byte) v2, h, w, false);
        }
       }

       // Each band resolves and writes its own values for the same tile after the grid slots are
       // done.
       for (int j = 0, len = steps.length; j< len; j++) {
          ((Equalizer2Band) steps[j]).updateBands(h,w,amount,z1,j,mode);
       }
      }


    /**
     * Callers pass the tile's slot 0 value as mode and cs.mode, or 127, as trackMask. score is the
     * integer average of trackMask and toMidiValue; for example, trackMask 127 and ml 1 give 128 /
     * 2 = 64.
     */
    void setTileProperties(byte level, boolean flag, byte mode, byte trackMask, int instance, int h, int w, boolean here) {
        byte val = level==-128 ? state.getParamValue(14) : level;
        int ml = toMidiValue(flag, mode);
        byte score = (byte) ((trackMask + ml) / 2);
        TertiaryPlaybackSession.tertiaryWindow.writeSlot(instance, val, score, h, w, here);
    }
}
