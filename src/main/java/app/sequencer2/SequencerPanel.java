package app.sequencer2;

import app.collections.ObjectList;
import app.midi.ConfigSource;
import app.midi.NoteKey;
import app.sequencer.EmulatorCore;
import app.sequencer.Layer;
import app.sequencer.PatternPlayer;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer3;
import app.sequencer.TileLayer;
import app.sequencer.TrackSet;
import app.ui.StatusListener;
import app.ui2.MemoryLabel;
import audio.engine.EventCursor;
import events.ChangeListener;
import sampler.AudioEncoder;
import sampler.AudioWriter;


/**
 * The engine of the pattern screens: one PatternPlayer with the editor's selection, flags and
 * locks on top. One instance lives in TertiaryPlaybackSession.tertiaryWindow.
 */
public class SequencerPanel extends PatternPlayer implements ChangeListener {

    /** Off while a long task runs, so the screens skip their animations. */
    public static volatile boolean animationsEnabled = true;
    /** True while an editor activity is in front. */
    static volatile boolean foreground;

    public boolean interactionLocked;
    /** The song editor's play position follows playback. */
    public boolean isAnimating;
    public boolean overdubEnabled;
    public boolean restoreRequested;
    public int currentSlot;
    /** The pattern waiting to be loaded into currentSlot, -1 for none. */
    public int pendingAction2 = -1;
    public String sourceName = "";
    public String sourceData;
    /** The mixer channel to redraw, -1 for none. */
    public volatile int changedChannel = -1;

    AudioEncoder encoder;
    /** The MIDI outputs that the player's events and clock go to. */
    final ObjectList<ConfigSource> midiOutputs = new ObjectList<ConfigSource>(ConfigSource.class, 4);

    public static void setGlobalMute(boolean inFront) {
        foreground = inFront;
    }

    public void bindEncoder(AudioEncoder encoder) {
        this.encoder = encoder;
    }

    /** The song of the current slot. */
    public TrackSet getTrackSet() {
        return getSettingsAt(currentSlot, true);
    }

    /** The pattern index, as the load dialogs show it. */
    public int getTrackIndex() {
        return currentSlot;
    }

    /** The selected synth track. */
    public int getParamIndex() {
        return getSelectedIndex();
    }

    /** Faders are locked while step editing waits for a pattern to load. */
    public boolean isLockedState() {
        return interactionLocked || pendingAction2 != -1;
    }

    /**
     * The automation value of param at the current step, read through layer.
     */
    public byte readByteParam(int param, Sequencer layer) {
        return ((Layer) layer).findPreviousByte(param, slotIndex, rowA, getScale(), getStepCount());
    }

    /** Marks the mixer channel whose level a linked fader changed; the mixer redraws it. */
    public void refreshChannel(int index) {
        changedChannel = index;
    }

    /** The instant recording overlay, which shows the recorded time and size. */
    private MemoryLabel owner;
    /** Set when the pattern screens must redraw what the engine changed. */
    public volatile boolean needsRedraw;

    /** The demo build: the light layout with its limits. */
    public boolean isLightLayout() {
        return MidiSetup.demoMode;
    }

    /** Playback stops and a waiting pattern load is dropped before a load replaces slots. */
    public void prepareForLoad() {
        if (running) {
            stopPlayback(true);
        }
        pendingAction2 = -1;
    }

    /** Copies a track's sound into the same track of slot. */
    public void assignTrack(TileLayer layer, int slot) {
        TileLayer target = getSettingsAt(slot, false).midiTracks[selectedTrack];
        if (target != layer) {
            target.copyFrom(layer, false, true, selectedTrack);
        }
    }

    /** Slot takes up its settings again, after an import wrote into them. */
    public void restoreSlot(int slot) {
        setSettingsAt(getSettingsAt(slot, false), slot);
    }

    /** Drops the pattern waiting to be loaded into the current slot. */
    public void stop() {
        pendingAction2 = -1;
        clearWaiting();
    }

    /** A loaded preset reaches the engine: the live set re-reads its settings. */
    public void applyRowParams(boolean send, int row) {
        refreshCurrent();
        updateRatioAndFlags(send);
        needsRedraw = true;
    }

    /** Re-sends the step length after a recording ended or failed. */
    public void updateMetronome() {
        updateRatioAndFlags(true);
    }

    /** Saves the finished instant recording (primary recorder), telling listener. */
    public void setStatusListener(StatusListener listener) {
        saveRecording(listener);
    }

    /** Saves the finished sample capture (host recorder), telling listener. */
    public void setSaveListener(StatusListener listener) {
        saveRecordingAlt(listener);
    }

    public void setOwner(MemoryLabel label) {
        owner = label;
    }

    public void clearOverlay() {
        owner = null;
    }

    /** Each rendered slice also updates the recording overlay. */
    @Override
    public EventCursor getCursor() {
        EventCursor cursor = super.getCursor();
        MemoryLabel label = owner;
        AudioWriter.ExportSettings recording = getRecording();
        if (label != null && recording != null) {
            label.setMemoryUsage(recording.getDurationMillis(), recording.getWrittenBytes());
        }
        return cursor;
    }

    /** MIDI goes out (EmulatorCore.timerActive) while an output is attached. */
    @Override
    public void onDeviceAttached(ConfigSource receiver) {
        midiOutputs.add(receiver);
        EmulatorCore.timerActive = true;
    }

    @Override
    public void onDeviceDetached(ConfigSource receiver) {
        midiOutputs.remove(receiver);
        EmulatorCore.timerActive = midiOutputs.size > 0;
    }

    /**
     * Sends a scheduled event to the MIDI outputs, as the song's tracks do. type 0 and 2 are the
     * synth and drum notes, 1 a synth note off (velocity 0), 3 a controller, 4 a program and 5 a
     * pitch bend.
     */
    @Override
    protected void emitEvent(NoteKey output, NoteKey altOutput, int type, int data1, int data2) {
        int kind = (type == 1) ? 0 : type;
        Sequencer3.sendEvent(midiOutputs, output, kind, data1, data2);
        Sequencer3.sendEvent(midiOutputs, altOutput, kind, data1, data2);
    }

    /** The clock (100), start (101), stop (102) and continue (103) go out as MIDI realtime bytes. */
    @Override
    protected void emitStatus(int statusCode) {
        NoteKey key = EmulatorCore.mixChannel;
        if (!key.isValid()) {
            return;
        }
        int status = (statusCode == 101) ? 0xFA : ((statusCode == 102) ? 0xFC : ((statusCode == 103) ? 0xFB : 0xF8));
        ConfigSource[] outputs = midiOutputs.items;
        for (int i = 0; i < midiOutputs.size; i++) {
            outputs[i].sendByte(key.tick, status);
        }
    }

    /** The loop length or the beat within it changed: the screens show the new rate. */
    @Override
    protected void onRateChanged(double playPositionRate, double playCursorRate) {
        needsRedraw = true;
    }

    /** The first take was queued: the screens show the take list. */
    @Override
    protected void onTakeSwitch() {
        needsRedraw = true;
    }

    /** A parameter of the song, as the engine's queued static events write it. */
    @Override
    public void setParameter(int id, byte value, boolean scaled, boolean recalculate) {
        setParamValue(id, value);
    }

    // The pattern screens redraw from the engine after these.

    public void onSelectionChanged(int slot) {
        needsRedraw = true;
    }

    public void selectStep(int slot) {
        needsRedraw = true;
    }

    public void refreshUi() {
        needsRedraw = true;
    }

    public void refreshView() {
        needsRedraw = true;
    }

    public void refreshAll2() {
        needsRedraw = true;
    }

    public void reloadAll() {
        needsRedraw = true;
    }

    public void refreshMixer() {
        changedChannel = -1;
        needsRedraw = true;
    }

    public void updateSlotInfo() {
        needsRedraw = true;
    }

    public void seekPage() {
        needsRedraw = true;
    }

    public void handleMenu() {
        needsRedraw = true;
    }

    // After a preset load into the live set, in this order; applyRowParams sends it to the engine.

    public void clearFrame() {
        needsRedraw = true;
    }

    public void updateHeaderRows() {
        needsRedraw = true;
    }

    public void onStopHook() {
        needsRedraw = true;
    }

    public void onSuspend() {
        needsRedraw = true;
    }

    public void resetViews() {
        needsRedraw = true;
    }

    public void onLayoutChange() {
        needsRedraw = true;
    }

    public void onStartHook() {
        needsRedraw = true;
    }

    public void refreshMeters() {
        needsRedraw = true;
    }

    public void refreshChannelViews() {
        needsRedraw = true;
    }

    public void prepareLayout() {
        needsRedraw = true;
    }

    public void applyMuteStates() {
        needsRedraw = true;
    }

    public void applyChannelStates() {
        needsRedraw = true;
    }

    public void onRedrawDone() {
        needsRedraw = true;
    }

    public void finishLayout() {
        needsRedraw = true;
    }

    public void refreshControls() {
        needsRedraw = true;
    }

    public void refreshRowLevels(int row) {
        needsRedraw = true;
    }

    public void refreshRowValues(int row) {
        needsRedraw = true;
    }
}
