/*
 * Holds a master track, audio and MIDI tracks, control and aux band tracks and a master control
 * grid. It builds them from the secondary engine's effects and sources and, when the tertiary
 * window exists, wires each one to its paint buffer. Most public methods apply one operation to
 * all of these collections: seeking, tempo and offset changes, buffer preparation, flushing and
 * per-tick rendering. Each track's open state lives in its own flag (cachedStateB for audio,
 * selected for MIDI), and openCount tallies those flags. isTrackOpen2 reads openCount to choose
 * between testing the open flags and testing the inverse of the selection flags. Loop mode is the
 * only value the byte parameter interface exposes, and it decides which control tracks are muted.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.audio.SynthSource;
import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import audio.engine.ByteParamSource;
import audio.engine.EventCursor;
import app.fileio.FlagSet2;
import sampler.AudioSource2;
import sampler.EfxProvider;
import sampler.EncoderSettings;

public class TrackSet implements ByteParamSource, ValueListener {
    /**
     * Kept at 3 or below by setLoopMode. Selects the muting pattern in updateControlModes and is
     * read and written as parameter 0.
     */
    public int loopMode;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public FlagSet2 settings;
    public boolean enabled;
    public float gain;
    /**
     * End of the playback window. renderTracks does nothing once playTick reaches it, and it is
     * passed to the tracks together with position.
     */
    public int endTick;
    /**
     * Tick unit for the dither threshold in renderTracks. Set only through setWidth.
     */
    public int scale;
    public int cursor;
    public boolean[] flags = new boolean[12];
    /**
     * Open audio tracks plus open MIDI tracks. The setters and releaseTracks keep it in step with
     * the per-track flags, and isTrackOpen2 only tests whether it is above zero.
     */
    private int openCount = 0;
    /**
     * Audio share of openCount, changed together with it. openCountSecond below is the MIDI share.
     */
    private int openCountFirst = 0;
    private int openCountSecond = 0;
    /**
     * Current row, starting at 1 and moved by seekTo. Level setting, playability checks and
     * rendering all read it.
     */
    public int position;
    public StateLayer masterTrack;
    public Terrain[] audioTracks;
    /**
     * Marks which audio tracks receive the value in setEnabled. midiSelection does the same for
     * MIDI tracks.
     */
    public boolean[] audioSelection;
    public boolean[] midiSelection;
    /**
     * Four groups of audio track indices used by onValue. A value on a member re-enables the
     * group's other members.
     */
    public boolean[] selectedA;
    public boolean[] selectedB;
    public boolean[] selectedC;
    public boolean[] selectedD;
    /**
     * When set, notifyOthers also re-enables the track that raised the value, not only its group
     * peers.
     */
    public boolean ignoreA;
    public boolean ignoreB;
    public boolean ignoreC;
    public boolean ignoreD;
    public TileLayer[] midiTracks;
    public Equalizer2Band[] controlTracks;
    public Equalizer2Band[] auxTracks;
    public EditablePatternGrid masterControl;

    /**
     * Every track is built with the same vmin..vmax range. Audio track t takes engine effect t,
     * and MIDI track t takes effect asize1 + t, so the engine must supply asize1 + asize2 effects.
     * For example, with 8 audio tracks, MIDI track 0 uses effect 8.
     */
    public TrackSet(int asize1, int asize2, int vmin, int vmax) {
        EncoderSettings engine = PlaybackSessionBase.secondaryEngine;

        position = 1;

        // The window may be null. Every painter and pan buffer assignment below is then skipped,
        // and the tracks get null pan buffers.
        PatternPlayer window = TertiaryPlaybackSession.tertiaryWindow;
        // The set itself is handed to the master track as its ValueListener and ByteParamSource.
        StateLayer master = new StateLayer(vmin, vmax, this);
        if (window != null) {
            master.painter = window.gridBuffer;
        }
        masterTrack = master;

        audioTracks = new Terrain[asize1];
        for (int t = 0; t < asize1; t++) {
            AudioSourceBase refT = engine.getEffect(t);
            Terrain at = new Terrain(vmin, vmax, refT, window != null ? window.drumPanBuffers[t] : null);
            if (window != null) {
                at.painter = window.drumBuffers[t];
            }
            audioTracks[t] = at;
        }
        audioSelection = new boolean[asize1];
        midiSelection = new boolean[asize2];
        selectedA = new boolean[asize1];
        selectedB = new boolean[asize1];
        selectedC = new boolean[asize1];
        selectedD = new boolean[asize1];
        ignoreA = false;
        ignoreB = false;
        ignoreC = false;
        ignoreD = false;
        midiTracks = new TileLayer[asize2];
        for (int t = 0; t < asize2; t++) {
            // Offset past the audio tracks so the two groups never share an engine effect index.
            AudioSourceBase refT = engine.getEffect(asize1 + t);
            TileLayer mt = new TileLayer(vmin, vmax, refT, window != null ? window.synthPanBuffers[t] : null);
            if (window != null) {
                mt.painter = window.synthBuffers[t];
            }
            midiTracks[t] = mt;
        }
        // getBitRate sizes the control tracks and getSampleRate sizes the aux tracks. Each index t
        // also selects the primary or secondary source passed to that band.
        int ctrackSize = engine.getBitRate();
        controlTracks = new Equalizer2Band[ctrackSize];
        for (int t = 0; t < ctrackSize; t++) {
            EfxProvider provT = engine.getPrimarySource(t);
            // The third argument is 0 for control tracks and 1 for the aux tracks built below.
            Equalizer2Band ct = new Equalizer2Band(vmin, vmax, 0, provT);
            if (window != null) {
                ct.painter = window.sendBuffers[t];
            }
            controlTracks[t] = ct;
        }

        int atrackSize = engine.getSampleRate();
        auxTracks = new Equalizer2Band[atrackSize];
        for (int t = 0; t < atrackSize; t++) {
            EfxProvider provT = engine.getSecondarySource(t);
            Equalizer2Band at = new Equalizer2Band(vmin, vmax, 1, provT);
            if (window != null) {
                at.painter = window.masterBuffers[t];
            }
            auxTracks[t] = at;
        }
        EditablePatternGrid mc = new EditablePatternGrid(vmin, vmax, true, engine);
        if (window != null) {
            mc.painter = window.engineBuffer;
        }
        masterControl = mc;
    }

    /**
     * Does nothing unless tindex is itself in the group. Otherwise it enables every group member,
     * skipping tindex unless same is true. For example, group {1,3} with tindex 1 and same false
     * enables only track 3. Each selection array must be at least as long as audioTracks.
     */
    private void notifyOthers(int tindex, boolean[] array, boolean same) {
        if (array[tindex]) {
            int len = audioTracks.length;
            for (int t = 0; t < len; t++) {
                if ((same || t != tindex) && array[t]) {
                    audioTracks[t].setEnabled(true);
                }
            }
        }
    }

    /**
     * Always seeks every track to maxPos. Only a forward move then replays each step crossed, from
     * minPos+1 through maxPos, as a dispatchChange with a fixed (m1, m2) pair; steps outside 2..8
     * dispatch nothing. For example, minPos 3 and maxPos 5 seeks to 5, then dispatches (1,3) for
     * step 4 and (0,4) for step 5. A backward move only seeks, and equal positions do nothing.
     */
    private void updateRange(int minPos, int maxPos, int trackIndex,
            int midiIndex, int eqIndex, boolean both,
            int buttonIndex, boolean move, boolean scroll,
            int scope) {
        if (maxPos < minPos) {
            seekTo(maxPos);
        } else if (maxPos > minPos) {
            seekTo(maxPos);
            for (int t2 = minPos + 1; t2 <= maxPos; t2++) {
                switch (t2) {
                case 2:
                    dispatchChange(0, 1, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 3:
                    dispatchChange(0, 2, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 4:
                    dispatchChange(1, 3, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 5:
                    dispatchChange(0, 4, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 6:
                    dispatchChange(1, 5, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 7:
                    dispatchChange(2, 6, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                case 8:
                    dispatchChange(3, 7, trackIndex, midiIndex, eqIndex, both, buttonIndex, move, scroll, scope);
                    break;
                }
            }
        }
    }

    /**
     * Picks one target from the first selector that is set, in this order: audio index, MIDI
     * index, control index, both, aux index, move, scroll. If no selector is set, every track and
     * the master control receive the row. Index selectors use -1 for unset.
     */
    private void dispatchChange(int m1, int m2, int trackIndex,
            int midiIndex, int eqIndex, boolean both,
            int buttonIndex, boolean move, boolean scroll,
            int scope) {
        if (trackIndex > -1) {
            audioTracks[trackIndex].mixRowInto(m1, m2, scope);
        } else if (midiIndex > -1) {
            midiTracks[midiIndex].mixRowInto(m1, m2, scope);
        } else if (eqIndex > -1) {
            controlTracks[eqIndex].mixRowInto(m1, m2, scope);
        } else if (both) {
            // The both case calls mixRowTo with scope fixed at 0, whatever scope the caller
            // passed.
            masterTrack.mixRowTo(m1, m2, 0);
        } else if (buttonIndex > -1) {
            auxTracks[buttonIndex].mixRowInto(m1, m2, scope);
        } else if (move) {
            masterControl.mixRowInto(m1, m2, scope);
        } else if (scroll) {
            // The scroll case and the fallback below both mix the master track, but only the
            // fallback continues to the other tracks.
            masterTrack.mixRowInto(m1, m2, scope);
        } else {
            masterTrack.mixRowInto(m1, m2, scope);
            for (Terrain t : audioTracks) {
                t.mixRowInto(m1, m2, scope);
            }
            for (TileLayer t : midiTracks) {
                t.mixRowInto(m1, m2, scope);
            }
            for (Equalizer2Band c : controlTracks) {
                c.mixRowInto(m1, m2, scope);
            }
            for (Equalizer2Band a : auxTracks) {
                a.mixRowInto(m1, m2, scope);
            }
            masterControl.mixRowInto(m1, m2, scope);
        }
    }

    /**
     * Returns whether the given track is open.
     *
     * @param track The track.
     * @return True if the track is open.
     */
    public boolean isTrackOpen2(Sequencer track) {
        // With any track open, a track counts as open when its open flag is set. With none open, a
        // track counts as open when it is not selected, so every unselected track counts.
        int events;
        if (openCount > 0) {
            events = 1;
        } else {
            events = 0;
        }
        boolean val = false;
        if (track instanceof PatternGrid) {
            Terrain mt = (Terrain) track;
            if ((events != 0 && mt.cachedStateB) || (events == 0 && !mt.cachedStateA)) {
                val = true;
            }
        } else if (track instanceof TrackEditor) {
            TileLayer mt = (TileLayer) track;
            if ((events != 0 && mt.selected) || (events == 0 && !mt.highlighted)) {
                val = true;
            }
        } else {
            // Any Sequencer outside these two types throws, so callers must pass only audio or
            // MIDI tracks.
            throw new RuntimeException("ERROR: Track is of wrong type in isTrackOpen()");
        }
        return val;
    }

    /**
     * Updates every track over the visible range using the current position and endTick. Aux
     * tracks and the master control are refreshed here only while AudioSource2.enabled is false.
     */
    void renderFrame(int beginVis, int endVis) {
        int position = this.position;
        int endTick = this.endTick;

        masterTrack.updateCells(beginVis, endVis, position, endTick);

        for (int t = 0, len = audioTracks.length; t < len; t++) {
            audioTracks[t].updateTile(beginVis, endVis,
                    position, endTick, t);
        }
        for (int t = 0, len = midiTracks.length; t < len; t++) {
            midiTracks[t].updateTiles(beginVis, endVis,
                    position, endTick, t);
        }

        for (int t = 0, len = controlTracks.length; t < len; t++) {
            controlTracks[t].updateBands(beginVis, endVis, position, endTick, t, -1);
        }

        if (!AudioSource2.enabled) {
            for (int t = 0, len = auxTracks.length; t < len; t++) {
                auxTracks[t].updateBands(beginVis, endVis, position, endTick, t, -1);
            }
            masterControl.sendRowEvents(beginVis, endVis, position, endTick);
        }
    }

    /**
     * Clears only the master, audio and MIDI tracks. Control tracks, aux tracks and the master
     * control keep their state.
     */
    public void resetTracks() {
        masterTrack.clearState();
        for (Terrain t : audioTracks) {
            t.clearAll();
        }
        for (TileLayer t : midiTracks) {
            t.clearAll();
        }
    }

    /**
     * Audio and MIDI tracks take the value as tempo, while control and aux tracks take it as an
     * offset. The master track and master control are not touched.
     */
    public void setSpeed(float val) {
        for (Terrain t : audioTracks) {
            t.setTempo(val);
        }
        for (TileLayer t : midiTracks) {
            t.setTempo(val);
        }

        for (Equalizer2Band c : controlTracks) {
            c.setOffset(val);
        }
        for (Equalizer2Band at : auxTracks) {
            at.setOffset(val);
        }
    }

    /**
     * MIDI tracks also advance after stopping. Control and aux tracks are only marked pending,
     * which stopTracks later flushes.
     */
    public void prepareTracks() {
        for (Terrain t : audioTracks) {
            t.stopAll();
        }
        for (TileLayer t : midiTracks) {
            t.stopAll();
            t.advance();
        }

        for (Equalizer2Band c : controlTracks) {
            c.markPending();
        }
        for (Equalizer2Band at : auxTracks) {
            at.markPending();
        }
    }

    /**
     * Writes byte values 0 through 126 in turn to the window parameter, so the last value written
     * is 126. A RuntimeException from any write ends the loop with no further effect. Does nothing
     * without a window.
     */
    public void clearParams(int param) {
        PatternPlayer win = TertiaryPlaybackSession.tertiaryWindow;
        if (win == null)
            return;

        try {
            for (int i = 0; i < 127; i++) {
                win.setParamValue(param, (byte) i);
            }
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Counters change only on an actual transition, so repeating a call with the same value leaves
     * openCount unchanged.
     */
    public void setTrackOpen(int trackNum, boolean val) {
        Terrain at = audioTracks[trackNum];
        if (val && !at.cachedStateB) {
            at.cachedStateB = true;
            openCount++;
            openCountFirst++;
        } else if (!val && at.cachedStateB) {
            at.cachedStateB = false;
            openCount--;
            openCountFirst--;
        }
    }

    /**
     * Values above 3 become 0. A negative value is stored as is, and updateControlModes then
     * leaves mute states as they were.
     */
    public void setLoopMode(int index) {
        loopMode = (index > 3) ? 0 : index;
        updateControlModes();
    }

    /**
     * Moves position and every track, including the master control, to the same row count.
     */
    public void seekTo(int itick) {
        position = itick;
        masterTrack.setRowCount(itick);

        for (Terrain t : audioTracks) {
            t.setRowCount(itick);
        }
        for (TileLayer t : midiTracks) {
            t.setRowCount(itick);
        }

        for (Equalizer2Band c : controlTracks) {
            c.setRowCount(itick);
        }
        for (Equalizer2Band at : auxTracks) {
            at.setRowCount(itick);
        }

        masterControl.setRowCount(itick);
    }

    /**
     * Acts only when the value changes. It copies the value into cachedStateA of selected audio
     * tracks and into highlighted of selected MIDI tracks; unselected tracks keep their flags.
     */
    public void setEnabled(boolean val) {
        if (val != (enabled)) {
            enabled = val;
            for (int t = 0, len = audioTracks.length; t < len; t++) {
                if (audioSelection[t]) {
                    Terrain at = audioTracks[t];
                    at.cachedStateA = enabled;
                }
            }
            for (int t = 0, len = midiTracks.length; t < len; t++) {
                if (midiSelection[t]) {
                    TileLayer mt = midiTracks[t];
                    mt.highlighted = enabled;
                }
            }
        }
    }

    /**
     * Only parameter 0 has an effect. Parameters 1 and 2 are accepted and ignored, and any other
     * number throws.
     */
    public void setParameter(int param, byte value) {
        switch (param) {
        case 0:
            setLoopMode((int) value);
            break;
        case 1:
        case 2:
            break;
        default:
            throw new RuntimeException("ERROR: The parameter: " + param
                    + " is not supported for this parameter holder!");
        }
    }

    @Override
    public byte getParamValue(int param) {
        switch (param) {
        case 0:
            return (byte) loopMode;
        case 1:
        case 2:
            // Parameters 1 and 2 always report Byte.MIN_VALUE (-128).
            return Byte.MIN_VALUE;
        default:
            throw new RuntimeException("ERROR: The parameter: " + param
                    + " is not supported for this parameter holder!");
        }
    }

    /**
     * No static parameters exist, so both static accessors throw for every index.
     */
    public void setStaticParameter(int param, byte value) {
        throw new RuntimeException("ERROR: The static parameter: " + param
                + " is not supported for this parameter holder!");
    }

    @Override
    public byte getStaticValue(int param) {
        throw new RuntimeException("ERROR: The static parameter: " + param
                + " is not supported for this parameter holder!");
    }

    /**
     * MIDI counterpart of setTrackOpen. It uses the selected flag and openCountSecond, and
     * counters change only on a transition.
     */
    public void setMidiTrackOpen(int trackNum, boolean val) {
        TileLayer mt = midiTracks[trackNum];
        if (val && !mt.selected) {
            mt.selected = true;
            openCount++;
            openCountSecond++;
        } else if (!val && mt.selected) {
            mt.selected = false;
            openCount--;
            openCountSecond--;
        }
    }

    public void playTrack(int trackNum) {
        audioTracks[trackNum].setEnabled(true);
    }

    public void playAllTracks() {
        for (int t = 0, len = audioTracks.length; t < len; t++) {
            playTrack(t);
        }
    }

    /**
     * Runs the clearParams sweep, using the track number as the parameter, before enabling the
     * track.
     */
    public void playMidiTrack(int trackNum) {
        clearParams(trackNum);
        midiTracks[trackNum].setEnabled(true);
    }

    public void playAllMidiTracks() {
        for (int t = 0, len = midiTracks.length; t < len; t++) {
            playMidiTrack(t);
        }
    }

    /**
     * MIDI tracks are also reset, and the pending state that prepareTracks marked on control and
     * aux tracks is flushed.
     */
    public void stopTracks() {
        for (Terrain t : audioTracks) {
            t.clearTracks();
        }
        for (TileLayer t : midiTracks) {
            t.clearTracks();
            t.onReset();
        }

        for (Equalizer2Band c : controlTracks) {
            c.flushPending();
        }
        for (Equalizer2Band at : auxTracks) {
            at.flushPending();
        }
    }

    /**
     * Clears the selection flag of every track, ignoring audioSelection and midiSelection. Open
     * flags and counters stay as they are.
     */
    public void clearSelections() {
        for (int t = 0, len = audioTracks.length; t < len; t++) {
            Terrain at = audioTracks[t];
            at.cachedStateA = false;
        }
        for (int t = 0, len = midiTracks.length; t < len; t++) {
            TileLayer mt = midiTracks[t];
            mt.highlighted = false;
        }
    }

    /**
     * Closes every open track and decrements the counters once for each, so openCount drops by
     * exactly the number of tracks that were open.
     */
    public void releaseTracks() {
        for (Terrain at : audioTracks) {
            if (at.cachedStateB) {
                at.cachedStateB = false;
                openCount--;
                openCountFirst--;
            }
        }
        for (TileLayer mt : midiTracks) {
            if (mt.selected) {
                mt.selected = false;
                openCount--;
                openCountSecond--;
            }
        }
    }

    public void setWidth(int val) {
        if (val != scale) {
            scale = val;
        }
    }

    /**
     * Targets a single audio track and keeps the caller's scope.
     */
    public void seekAudio(int minPos, int maxPos, int track, int scope) {
        updateRange(minPos, maxPos, track, -1, -1, false, -1, false, false, scope);
    }

    /**
     * Targets the master track through mixRowTo. The scope of 2 passed here is not used in that
     * branch.
     */
    public void seekBoth(int minPos, int maxPos) {
        updateRange(minPos, maxPos, -1, -1, -1, true, -1, false, false, 2);
    }

    /**
     * Here the index selects a control track.
     */
    public void seekByIndex(int minPos, int maxPos, int index) {
        updateRange(minPos, maxPos, -1, -1, index, false, -1, false, false, 2);
    }

    /**
     * No selector is set, so every track and the master control mix each crossed row, with scope
     * 0.
     */
    public void seekAll(int minPos, int maxPos) {
        updateRange(minPos, maxPos, -1, -1, -1, false, -1, false, false, 0);
    }

    /**
     * Sets the factor on every audio, MIDI and control track and their step patches, then
     * refreshes their synth state. Visible ranges are repainted only when the enabled argument,
     * which shadows the field, is true. Aux tracks get the factor while AudioSource2.enabled is
     * set; otherwise applyTempo gives them gain instead.
     */
    public void applySpeed(float factor, int beginVis, int endVis, boolean enabled) {
        masterTrack.ensureBuffers2();
        if (enabled) {
            masterTrack.paintState(beginVis, endVis);
        }
        for (int t = 0, size = audioTracks.length; t < size; t++) {
            Terrain at = audioTracks[t];
            // Audio state is cast to SynthSource and MIDI state to SynthAudioSource, so any other
            // state type throws ClassCastException.
            SynthSource ss = (SynthSource) at.state;
            ss.setModulation(factor);
            for (ParamPatch aux : at.steps) {
                aux.synthParams.level = factor;
            }
            at.refreshTracks();
            if (enabled) {
                at.refreshRegion(beginVis, endVis, t);
            }
        }

        for (int t = 0, size = midiTracks.length; t < size; t++) {
            TileLayer mt = midiTracks[t];
            SynthAudioSource as = (SynthAudioSource) mt.state;
            as.setModulation(factor);
            for (ParamPatch aux : mt.steps) {
                aux.synthParams.level = factor;
            }
            mt.refreshTracks();
            if (enabled) {
                mt.putTiles(beginVis, endVis, t);
            }
        }

        for (int t = 0, len = controlTracks.length; t < len; t++) {
            Equalizer2Band c = controlTracks[t];
            c.synthParams.level = factor;
            c.applyToSynth();
            if (enabled) {
                c.drawBand(beginVis, endVis, t, -1);
            }
        }

        // Reapplies loop-mode muting after applyToSynth has run on the control tracks.
        updateControlModes();
        if (AudioSource2.enabled) {
            for (int t = 0, len = auxTracks.length; t < len; t++) {
                Equalizer2Band at = auxTracks[t];
                at.synthParams.level = factor;
                at.ensureBuffers();
            }
            masterControl.prepare();
        } else {
            applyTempo(beginVis, endVis, enabled);
        }
    }

    /**
     * Sets every aux track level to the gain field, not to a tempo argument, then applies it to
     * the synth and redraws only when refresh is set. The master control is always prepared and is
     * notified over the range only on refresh.
     */
    void applyTempo(int start, int end, boolean refresh) {
        for (int t = 0, len = auxTracks.length; t < len; t++) {
            Equalizer2Band at = auxTracks[t];
            at.synthParams.level = gain;
            at.applyToSynth();
            if (refresh) {
                at.drawBand(start, end, t, -1);
            }
        }

        masterControl.prepare();
        if (refresh) {
            masterControl.notifyAllCells(start, end);
        }
    }

    /**
     * The move flag targets the master control.
     */
    public void seekVoice(int minPos, int maxPos) {
        updateRange(minPos, maxPos, -1, -1, -1, false, -1, true, false, 2);
    }

    public void flushTracks() {
        for (Terrain t : audioTracks) {
            t.advance();
        }
        for (TileLayer t : midiTracks) {
            t.advance();
        }
    }

    /**
     * Here the index selects an aux track.
     */
    public void seekWithPattern(int minPos, int maxPos, int index) {
        updateRange(minPos, maxPos, -1, -1, -1, false, index, false, false, 2);
    }

    /**
     * Loops over every control track except the last, which this method leaves alone. Mode 0
     * unmutes all, 1 mutes only index 0, 2 mutes only index 1, and 3 mutes all. For example, mode
     * 2 with four control tracks mutes track 1 and unmutes tracks 0 and 2.
     */
    public void updateControlModes() {
        for (int i = 0, len = controlTracks.length - 1; i < len; i++) {
            EfxProvider efx = controlTracks[i].synthParams;

            switch (loopMode) {
            case 0:
                efx.setMuted(false);
                break;

            case 1:
                efx.setMuted(i == 0);
                break;

            case 2:
                efx.setMuted(i == 1);
                break;

            case 3:
                efx.setMuted(true);
                break;

            default:
                break;
            }
        }
    }

    /**
     * The scroll flag targets the master track alone.
     */
    public void seekSecondary(int minPos, int maxPos) {
        updateRange(minPos, maxPos, -1, -1, -1, false, -1, false, true, 2);
    }

    /**
     * Prepares buffers for the master track, the audio and MIDI tracks with their step patches,
     * and the control tracks. It then handles the aux tracks and master control through
     * refreshAux.
     */
    public void refreshAll() {
        masterTrack.prepareBuffers();
        for (Terrain t : audioTracks) {
            t.prepareBuffers();
            for (ParamPatch aux : t.steps) {
                aux.prepareBuffers();
            }
        }
        for (TileLayer t : midiTracks) {
            t.prepareBuffers();
            for (ParamPatch aux : t.steps) {
                aux.prepareBuffers();
            }
        }

        for (Equalizer2Band c : controlTracks) {
            c.prepareBuffers();
        }

        refreshAux();
    }

    /**
     * Here the index selects a MIDI track, and the caller's scope is kept.
     */
    public void seekTrack(int minPos, int maxPos, int index, int scope) {
        updateRange(minPos, maxPos, -1, index, -1, false, -1, false, false, scope);
    }

    public void refreshAux() {
        for (Equalizer2Band at : auxTracks) {
            at.prepareBuffers();
        }
        masterControl.prepareBuffers();
    }

    /**
     * The same mode is applied as velocity and offset on each track and shifted into both
     * parameter sets of each step patch.
     */
    public void setTrackMode(int mode) {
        for (Terrain at : audioTracks) {
            at.setVelocity(mode);
            at.setOffset(mode);
            for (ParamPatch aux : at.steps) {
                aux.shiftBaseParams(mode);
                aux.shiftAuxParams(mode);
            }
        }

        for (TileLayer mt : midiTracks) {
            mt.setVelocity(mode);
            mt.setOffset(mode);
            for (ParamPatch aux : mt.steps) {
                aux.shiftBaseParams(mode);
                aux.shiftAuxParams(mode);
            }
        }
    }

    /**
     * Audio tracks pull from the engine and MIDI tracks from the player before their step patch
     * buffers are prepared.
     */
    public void refreshTracks() {
        for (Terrain at : audioTracks) {
            at.pullFromEngine();
            for (ParamPatch aux : at.steps) {
                aux.prepareBuffers();
            }
        }
        for (TileLayer mt : midiTracks) {
            mt.pullFromPlayer();
            for (ParamPatch aux : mt.steps) {
                aux.prepareBuffers();
            }
        }
    }

    /**
     * Rebuilds audio track 0, leaves it closed and unselected, then marks it primed so it renders
     * on the primerDamage pass of renderTracks. It closes the track through setTrackOpen to keep
     * the counters consistent. With no audio tracks it does nothing.
     */
    public void configureFirst() {
        if (audioTracks.length > 0) {
            Terrain at = audioTracks[0];
            at.refreshCells(0);
            at.createBaseData();
            at.createExtraData();
            if (at.cachedStateB) {
                setTrackOpen(0, false);
            }
            if (at.cachedStateA) {
                at.cachedStateA = false;
            }
            at.primed = true;
        }
    }

    /**
     * MIDI counterpart of configureFirst. It closes the track through setMidiTrackOpen so
     * openCount stays consistent.
     */
    public void configureFirstMidi() {
        if (midiTracks.length > 0) {
            TileLayer mt = midiTracks[0];
            mt.refreshCells(0);
            mt.createBaseData();
            mt.createExtraData();
            if (mt.selected) {
                setMidiTrackOpen(0, false);
            }
            if (mt.highlighted) {
                mt.highlighted = false;
            }
            mt.primed = true;
        }
    }

    /**
     * Mixes the event at the current position. trackIndex must be a valid audio index.
     */
    public void updateAudio(int eventX, int trackIndex, int offset,
            boolean[] segmentArr) {
        Terrain at = audioTracks[trackIndex];
        at.mixInto(eventX, position, offset, segmentArr);
    }

    public void updateMidi(int eventX, int trackIndex, int offset,
            boolean[] segmentArr) {
        TileLayer mt = midiTracks[trackIndex];
        mt.mixInto(eventX, position, offset, segmentArr);
    }

    /**
     * Checks all four groups in turn, so a track that belongs to several groups re-enables the
     * peers in each.
     */
    @Override
    public void onValue(int tindex) {
        notifyOthers(tindex, selectedA, ignoreA);
        notifyOthers(tindex, selectedB, ignoreB);
        notifyOthers(tindex, selectedC, ignoreC);
        notifyOthers(tindex, selectedD, ignoreD);
    }

    /**
     * Aux tracks and the master control are flushed only while AudioSource2.enabled is false, the
     * same condition renderFrame and renderTracks use.
     */
    public void flushAll() {
        masterTrack.restoreOrRefresh();
        for (Terrain at : audioTracks) {
            at.flushTracks();
        }
        for (TileLayer mt : midiTracks) {
            mt.flushTracks();
        }
        for (Equalizer2Band c : controlTracks) {
            c.restoreOrReset();
        }
        if (!AudioSource2.enabled) {
            flushAux();
        }
    }

    public void flushAux() {
        for (Equalizer2Band at : auxTracks) {
            at.restoreOrReset();
        }
        masterControl.refresh();
    }

    public void flushMidi() {
        for (TileLayer mt : midiTracks) {
            mt.flushTracks();
        }
    }

    /**
     * Sets the track level from the current position and endTick.
     */
    public void updateAudioTrack(int trackIndex) {
        Terrain at = audioTracks[trackIndex];
        at.setLevelAt(position, endTick);
    }

    public void updateMidiTrack(int trackIndex) {
        TileLayer mt = midiTracks[trackIndex];
        mt.setLevelAt(position, endTick);
    }

    /**
     * Emits one tick's events into rb. Only tracks whose primed flag equals primerDamage are
     * processed, so the true pass covers primed tracks and the false pass covers the rest. Master,
     * control, aux and master-control events are added only on the false pass.
     */
    void renderTracks(EventCursor rb, int playpos,
            int playTick, boolean odd, boolean primerDamage,
            int noteLength, int tempo,
            boolean[] segmentArr, boolean isLatent) {
        if (playTick >= endTick)
            return;

        Terrain[] at = audioTracks;
        for (int t = 0, size = at.length; t < size; t++) {
            Terrain at1 = at[t];
            if (primerDamage == at1.primed) {
                // Segment-marked tracks on a latent pass take this branch, and it also clears the
                // window cell, so the window must be non-null here.
                if (isLatent && segmentArr[t]) {
                    at1.applyTile(rb, playpos, playTick, false, true, true,
                            noteLength, tempo, true, t, primerDamage);
                    PatternPlayer win = TertiaryPlaybackSession.tertiaryWindow;
                    if (win.enabled && win.running) {
                        win.clearCell(t, playpos, playTick);
                    }
                } else if (isTrackOpen2(at1)) {
                    // Only near the end of the window, depending on the track's cursor mode
                    boolean dither;
                    if (odd) {
                        int cursor = at1.cursor;
                        switch (cursor) {
                        case 1:
                            // Cursor mode 1 dithers in the last 2*scale ticks and mode 2 in the
                            // last 4*scale. For example, endTick 100, scale 8 and cursor 2 dithers
                            // from tick 68.
                            dither = playTick >= endTick - (scale * 2);
                            break;
                        case 2:
                            dither = playTick >= endTick - (scale * 4);
                            break;
                        default:
                            dither = false;
                            break;
                        }
                    } else {
                        dither = false;
                    }
                    at1.applyTile(rb, playpos, playTick, dither, true, true,
                            noteLength, tempo, false, t, primerDamage);
                } else {
                    // Closed tracks render with the fifth argument false and dithering off.
                    at1.applyTile(rb, playpos, playTick, false, false, true,
                            noteLength, tempo, false, t, primerDamage);
                }
            }
        }

        TileLayer[] mts = midiTracks;
        for (int t = 0, size = mts.length; t < size; t++) {
            TileLayer mt = mts[t];
            // The window's selectedTrack decides which MIDI track gets the flash flag, so a window
            // must exist whenever MIDI tracks are present.
            PatternPlayer win = TertiaryPlaybackSession.tertiaryWindow;
            int trackFlash = win.selectedTrack;
            if (primerDamage == mt.primed) {
                if (isTrackOpen2(mt)) {
                    mt.createTiles(rb, playpos, playTick, true, true, tempo,
                            t == trackFlash, t, primerDamage);
                } else {
                    mt.createTiles(rb, playpos, playTick, false, true, tempo,
                            t == trackFlash, t, primerDamage);
                }
            }
        }

        if (!primerDamage) {
            masterTrack.paintRange(rb, playpos, playTick, true);
            Equalizer2Band[] cl = controlTracks;
            for (int t = 0, size = cl.length; t < size; t++) {
                cl[t].fillEvents(rb, playpos, playTick, true, t, -1, false);
            }
            if (!AudioSource2.enabled) {
                Equalizer2Band[] al = auxTracks;
                for (int t = 0, size = al.length; t < size; t++) {
                    al[t].fillEvents(rb, playpos, playTick, true, t, -1, false);
                }
                masterControl.sendCellEvents(rb, playpos, playTick, true);
            }
        }
    }

    /**
     * Counts audio tracks that are open according to isTrackOpen2 and also playable at the current
     * position and endTick.
     */
    public int countAudioOpen() {
        int val = 0;
        for (Terrain t : audioTracks) {
            if (isTrackOpen2(t) && isTrackPlayable(t)) {
                val++;
            }
        }
        return val;
    }

    /**
     * MIDI counterpart of countAudioOpen, using the same two tests.
     */
    public int countMidiOpen() {
        int val = 0;
        for (TileLayer t : midiTracks) {
            if (isTrackOpen2(t) && isTrackPlayable(t)) {
                val++;
            }
        }
        return val;
    }

    /**
     * Delegates to the track's flag lookup at the current position and endTick.
     */
    public boolean isTrackPlayable(Sequencer qt) {
        return qt.getFlag(position, endTick);
    }

    /**
     * Sets the flag with no transition check. Each call with true adds one to the counters even if
     * the track was already open, and false leaves the counters as they are.
     */
    public void setAudioOpen(int trackNum, boolean val) {
        Terrain at = audioTracks[trackNum];
        at.cachedStateB = val;
        if (val) {
            openCount++;
            openCountFirst++;
        }
    }

    /**
     * MIDI counterpart of setAudioOpen, with the same counter behaviour through openCountSecond.
     */
    public void setMidiOpen(int trackNum, boolean val) {
        TileLayer mt = midiTracks[trackNum];
        mt.selected = val;
        if (val) {
            openCount++;
            openCountSecond++;
        }
    }
}
