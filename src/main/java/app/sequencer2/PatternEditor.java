package app.sequencer2;

import android.content.res.Resources;
import android.os.Handler;

import com.jalvilix.gstompercommon.StringIds;

import app.audio.util.PercussionNames;
import app.collections.ObjectList;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.midi.ConfigSource;
import app.sequencer.CellState;
import app.sequencer.EmulatorCore;
import app.sequencer.Layer;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.ui.ConfirmCallback;
import app.ui2.IndexLabel;
import app.ui2.KeyboardRowPanel;
import app.ui2.SeekBarLabel;
import app.ui2.ToggleView;
import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import audio.engine.ParamListener;
import events.ChangeListener;
import events.PanelListener;
import midi.Canvas2;
import model.Channel;
import sampler.AudioEncoder;
import sampler.AudioSource;
import timer.RepeatTimer;
import timer.TimerCallback;

/**
 * The editor's view of the song: which track and pattern are selected, the copy cursor, the edit
 * locks and the dirty flags, the timers that drive the screens, and the render cursor that the
 * audio encoder pulls. One instance lives in SecondaryPlaybackSession.secondaryWindow.
 */
public class PatternEditor extends Sequencer3 implements CursorProvider, ParamListener, PanelListener, ChangeListener, FaderListener {

    /** Off while the app is in the background; the display timers then skip their work. */
    static volatile boolean hintsEnabled = true;

    // Tracks, by sequencer type: 0 instrument, 1 audio, 2 aux, 3 extra, 4 master.
    public Sequencer2[] instrumentTracks;
    public Sequencer2[] audioTracks;
    public Sequencer2 auxTrack;
    public Sequencer2 controlTrack;
    public Sequencer2 masterTrack;

    /** The selected track, or null before the first selection. */
    public Sequencer2 sequencer;
    public int selectedTrackType = -1;
    /** The step selected for editing, -1 for none. */
    public int selectedIndex2 = -1;
    public int selectedPattern = -1;
    public int selectedSlot;
    public int currentSlot;
    public int currentLayer;
    public int activeIndex;
    /** The mixer screen's page: 0 instrument, 1 audio, 2 single tracks. */
    public int playState;
    public int groupIndex;
    public int pageOffset;
    public int bankIndex3;
    /** The pattern the global menu's range edits act on. */
    public int activePattern;
    /** The master parameter and value chosen last. */
    public int masterParam;
    public byte masterValue;
    /** A pattern switch waiting for the next bar, -1 for none. */
    public int queuedIndex = -1;

    // Copy cursor: the track (cursorX, of type cursorY) and pattern (recordIndex) copied last.
    // pendingLoad makes the next paste a swap.
    public int cursorX = -1;
    public int cursorY = -1;
    public int recordIndex = -1;
    public boolean pendingLoad;
    /** Set when a pattern was switched by hand while the song plays. */
    private boolean overridden;

    public boolean locked;
    public boolean interactionLocked;
    public boolean editMode3;
    public boolean recording;
    public boolean recordArmed;
    public boolean realtime;
    public boolean pendingToggle;
    public boolean needsRefresh;
    public boolean sessionActive;
    public boolean stopSuppressed;
    public boolean promoRequired = true;
    /** Set while the app leaves for one of its own screens, so playback goes on. */
    public boolean pendingNavigation;
    private boolean dirty;
    private boolean modified;

    public String origName;
    public String origPath;
    public String path;
    public String projectName;

    public KeyboardRowPanel barSlider;
    public KeyboardRowPanel boundPanel;
    /** The step LEDs and bar number of the screen in front. */
    private ToggleView[] ledToggles;
    private IndexLabel ledLabel;
    private int ledStep = -1;
    private int ledBank = -1;
    /** The open tempo dialog's label, kept in step with tempo changes. */
    private SeekBarLabel tempoLabel;

    AudioEncoder encoder;
    private int sampleRate = 44100;
    private int bufferFrames = 256;
    private final EventCursor renderCursor = new EventCursor(new ObjectList<CellState>(CellState.class, 256));
    private final ObjectList<ConfigSource> midiOutputs = new ObjectList<ConfigSource>(ConfigSource.class, 4);
    Handler uiHandler;
    Handler callbackHandler;
    private RepeatTimer playTimer;
    private RepeatTimer editTimer;
    private Channel currentChannel;

    /**
     * Type 0 gives "T01"-style and type 1 "VT01"-style names; the single tracks use their row
     * names.
     */
    public static String getValueLabel(int index, int type, Resources res) {
        switch (type) {
            case 0:
                return PercussionNames.formatTrackLabel(index);
            case 1:
                return PercussionNames.formatVtLabel(index);
            case 2:
                return res.getString(StringIds.strAuxTrack);
            case 3:
                return res.getString(StringIds.strExtraTrack);
            default:
                return res.getString(StringIds.strMasterTrack);
        }
    }

    /**
     * The track name and the pattern, for example "T03 / B-02" for pattern 17.
     */
    public static String formatValueLabel(int index, int type, int pattern, Resources res) {
        return getValueLabel(index, type, res) + " / " + PercussionNames.formatPatternLabel(pattern, 16);
    }

    public static void setHintsEnabled(boolean enabled) {
        hintsEnabled = enabled;
    }

    // ---- start ----

    /**
     * Binds the editor to the audio output and builds one track per slot: EmulatorCore.pageSize
     * instrument tracks, EmulatorCore.lineCount audio tracks and the three single tracks.
     */
    public void initialize(AudioEncoder encoder) {
        this.encoder = encoder;
        sampleRate = encoder.getSampleRate();
        bufferFrames = encoder.getBufferSize();
        instrumentTracks = createTracks(EmulatorCore.pageSize, 0);
        audioTracks = createTracks(EmulatorCore.lineCount, 1);
        auxTrack = createTrack(2, 0);
        controlTrack = createTrack(3, 0);
        masterTrack = createTrack(4, 0);
        initialized = true;
    }

    private Sequencer2[] createTracks(int count, int type) {
        Sequencer2[] tracks = new Sequencer2[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = createTrack(type, i);
        }
        return tracks;
    }

    private Sequencer2 createTrack(int type, int channel) {
        Sequencer2 track = new Sequencer2(this);
        track.configure(encoder, type, channel);
        track.initSequencer();
        return track;
    }

    /** The object the stored preferences are read into. */
    public Object getSettingsSnapshot() {
        return this;
    }

    /**
     * Back to an empty selection, no cursor, no locks and a clean song.
     */
    public void resetState() {
        sequencer = null;
        selectedTrackType = -1;
        selectedIndex2 = -1;
        selectedPattern = -1;
        queuedIndex = -1;
        clearCursor();
        locked = false;
        interactionLocked = false;
        editMode3 = false;
        dirty = false;
        modified = false;
    }

    public void finishInit() {
        if (sequencer == null && instrumentTracks != null && instrumentTracks.length > 0) {
            selectTrack(0, 0);
        }
    }

    /** A loaded project or preset is the saved state. */
    public void commitLoadedState() {
        dirty = false;
        modified = false;
    }

    public void refreshAfterLoad() {
        needsRefresh = true;
    }

    public void refreshAll() {
        needsRefresh = true;
    }

    public boolean hasPendingNavigation() {
        return pendingNavigation;
    }

    /** Finishes a running recording of the output into its file. */
    public void detachPanel(ConfirmCallback done) {
        AudioEncoder output = PlaybackSessionBase.primaryEngine;
        if (output != null && output.sink != null && output.sink.isRunning()) {
            output.sink.stop();
        }
        if (done != null) {
            done.onConfirm();
        }
    }

    /** Finishes a running sample capture into its file. */
    public void detachRecording(ConfirmCallback done) {
        AudioSource source = PlaybackSession.currentEngine;
        if (source != null && source.writer != null && source.writer.isRunning()) {
            source.writer.stop();
        }
        if (done != null) {
            done.onConfirm();
        }
    }

    // ---- selection ----

    /**
     * index is the track within its kind; the single tracks (types 2 to 4) ignore it.
     */
    public void selectTrack(int index, int type) {
        Sequencer2 track = getTrack(type, index);
        if (track == null) {
            return;
        }
        sequencer = track;
        selectedTrackType = type;
        selectedIndex2 = -1;
        needsRefresh = true;
    }

    Sequencer2 getTrack(int type, int index) {
        switch (type) {
            case 0:
                return (instrumentTracks != null && index >= 0 && index < instrumentTracks.length) ? instrumentTracks[index] : null;
            case 1:
                return (audioTracks != null && index >= 0 && index < audioTracks.length) ? audioTracks[index] : null;
            case 2:
                return auxTrack;
            case 3:
                return controlTrack;
            case 4:
                return masterTrack;
            default:
                return null;
        }
    }

    public Sequencer2 getSelectedTrack() {
        return sequencer;
    }

    public int getSelectedPattern() {
        return selectedPattern;
    }

    /** Index of the selected audio track, -1 when another kind is selected. */
    public int getSelectedBank() {
        return (sequencer != null && selectedTrackType == 1) ? indexOf(audioTracks, sequencer) : -1;
    }

    /** Index of the selected instrument track, -1 when another kind is selected. */
    public int getSelectedBank2() {
        return (sequencer != null && selectedTrackType == 0) ? indexOf(instrumentTracks, sequencer) : -1;
    }

    private static int indexOf(Sequencer2[] tracks, Sequencer2 track) {
        if (tracks != null) {
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] == track) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isSampleSelected() {
        return currentChannel != null;
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    // ---- copy cursor ----

    public boolean hasCursor() {
        return cursorX != -1;
    }

    public void clearCursor() {
        cursorX = -1;
        cursorY = -1;
        recordIndex = -1;
        pendingLoad = false;
    }

    /** A cursor of the same track kind waits to be pasted, and the song is stopped. */
    public boolean isPasteMode(int type) {
        return hasCursor() && cursorY == type && !sessionActive;
    }

    /** A cursor is set but cannot go here: the song plays, or it holds another track kind. */
    public boolean isPasteBlocked(int type) {
        return hasCursor() && (sessionActive || cursorY != type);
    }

    /** A paste overwrites the target pattern and asks first; a swap keeps both. */
    public boolean needsPasteConfirm(int type) {
        return isPasteMode(type) && !pendingLoad;
    }

    /** Patterns switched by hand while the song plays, which the song no longer controls. */
    public boolean hasOverrides() {
        return overridden;
    }

    public void clearOverrides() {
        overridden = false;
    }

    // ---- locks and flags ----

    /** Step edits are locked while recording into an armed track or in step edit mode 3. */
    public boolean isEditLocked() {
        return editMode3 || (recording && recordArmed);
    }

    public void markDirty() {
        dirty = true;
    }

    public void markModified() {
        modified = true;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isModified() {
        return modified;
    }

    public void onProjectSaved() {
        dirty = false;
        modified = false;
    }

    /** The song stops before a load replaces its tracks. */
    public void prepareForLoad() {
        if (sessionActive) {
            stopPlayback(false, false, false);
        }
    }

    public void onProjectLoaded() {
        commitLoadedState();
        clearCursor();
        clearOverrides();
        needsRefresh = true;
    }

    /** The light (demo) version note is shown while the promotion applies. */
    public boolean isPlaybackActive() {
        return promoRequired;
    }

    // ---- transport ----

    public void startPlayback(boolean fromStart, boolean record, boolean all) {
        if (fromStart) {
            seekTo(0.0);
        }
        recording = record;
        sessionActive = true;
        forEachTrack(true, all);
        startTimerThread();
    }

    public void stopPlayback(boolean keepPosition, boolean keepRecording, boolean keepArmed) {
        sessionActive = false;
        if (!keepRecording) {
            recording = false;
        }
        if (!keepArmed) {
            recordArmed = false;
        }
        if (!keepPosition) {
            seekTo(0.0);
        }
        forEachTrack(false, true);
        stopPlayTimer();
        showPosition();
    }

    /** The stop button: every track stops, and the song rewinds when rewind is set. */
    public void stopAsync(boolean rewind, boolean all) {
        stopPlayback(!rewind, false, false);
    }

    /** The pause button: pauses where the song is, or plays on from there. */
    public void resumeOrToggle(boolean all) {
        if (sessionActive) {
            stopPlayback(true, true, true);
        } else {
            startPlayback(false, false, all);
        }
    }

    /** The tempo may be reset, unless a recording runs. */
    public boolean canRecord() {
        return !recording;
    }

    private void forEachTrack(boolean start, boolean all) {
        if (!initialized) {
            return;
        }
        for (int type = 0; type <= 4; type++) {
            int count = (type == 0) ? instrumentTracks.length : ((type == 1) ? audioTracks.length : 1);
            for (int i = 0; i < count; i++) {
                Sequencer2 track = getTrack(type, i);
                if (start) {
                    if (all || track == sequencer) {
                        track.beginPlayback(true);
                    }
                } else {
                    track.switchOff(false);
                }
            }
        }
    }

    /** The tempo as the tempo dialog shows it. */
    public float getVolume() {
        return (float) getBpm();
    }

    /** Beats per bar over the beat division, 1.0 for 4/4. */
    public double getRate() {
        return (double) getBeatCount() / getDivision();
    }

    /** Sets the tempo from the tempo slider (0 to 9790), snapped to whole BPM. */
    public void setBpmPreset(int progress, boolean apply, boolean snapCoarse) {
        float bpm = MidiSetup.snapVolume(progress, snapCoarse ? 5 : 1);
        if (apply) {
            setBpmValue(bpm);
            markModified();
        }
    }

    /** Steps the tempo by delta, kept within the slider's range of 20 to 999 BPM. */
    public void adjustBpm(float delta) {
        double bpm = Math.round((getBpm() + delta) * 10.0) / 10.0;
        setBpmValue(Math.max(20.0, Math.min(999.0, bpm)));
        markModified();
        showTempo();
    }

    public void resetTempoDefault() {
        setBpmValue(EmulatorCore.gain);
        markModified();
        showTempo();
    }

    public void attachTempoLabel(SeekBarLabel label) {
        tempoLabel = label;
    }

    public void clearPendingDialog() {
        tempoLabel = null;
    }

    /** The slider moves to the new tempo; its listener then updates the text. */
    private void showTempo() {
        SeekBarLabel label = tempoLabel;
        if (label != null) {
            label.slider.setProgress(MidiSetup.volumeFromSlider(getVolume()));
            label.setLevel(getVolume());
        }
    }

    // ---- wheels and faders ----

    /**
     * Writes a parameter of the selected step, or of the live state when no step is selected.
     * delay -999 means now.
     */
    public void applyPatternStep(int index, int param, byte value, boolean fill, int delay) {
        Sequencer2 track = sequencer;
        if (track == null) {
            return;
        }
        track.emitDrumDirect(index, param, value, delay == -999 ? -1 : delay, selectedIndex2, fill);
        markDirty();
    }

    /** The wheel of the given row shows the value that applyPatternStep wrote. */
    public void updateProgress(KeyboardRowPanel panel) {
        if (panel.wheelOne != null) {
            panel.wheelOne.postInvalidate();
        }
    }

    /**
     * The automation value of param at the current step of track, read through layer.
     */
    public byte stepValueFor(int param, Layer layer, Sequencer2 track) {
        return track.readByte(param, layer, track.currentBank, track.currentPos);
    }

    /** The mixer faders follow the selected channel of the given kind (0 synth, 1 drum). */
    public void updateSliderPositions(int index, int type) {
        Sequencer2 track = getTrack(type, index);
        if (track != null && track != sequencer) {
            selectTrack(index, type);
        }
        needsRefresh = true;
    }

    /**
     * Wires the two wheel rows: the modulation wheel of each writes parameter 41 of the
     * selected step.
     */
    public void setStripPair(KeyboardRowPanel trigger, KeyboardRowPanel wheels) {
        barSlider = trigger;
        boundPanel = wheels;
        if (trigger.wheelOne != null) {
            trigger.wheelOne.setOnWheelChangeListener(new ModWheelListener(this, trigger.wheelOne));
        }
        if (wheels.wheelOne != null) {
            wheels.wheelOne.setOnWheelChangeListener(new SecondWheelListener(this, wheels.wheelOne));
        }
    }

    // ---- auto-clone bars (the edit panel's button and mode dialog) ----

    /** Switches auto-cloning of bars on or off. */
    @Override
    public void onStart() {
        EmulatorCore.toggleMask();
    }

    /** The clone mode chosen in the dialog, 0 to 3. */
    @Override
    public void onValueChanged(int mode) {
        EmulatorCore.maskMode = mode;
    }

    // ---- timers ----

    /** Redraws the screens every 40 ms while playing. */
    public void startTimerThread() {
        if (playTimer == null) {
            playTimer = new RepeatTimer(40, 1, new TimerCallback() {
                @Override
                public void onTimer() {
                    tickDisplays();
                }
            }, true);
        }
    }

    public void stopPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    /** Meters refresh every 100 ms while an editor shows them. */
    public void startEditTimer() {
        if (editTimer == null) {
            editTimer = new RepeatTimer(100, 1, new TimerCallback() {
                @Override
                public void onTimer() {
                    tickAnimations();
                }
            }, true);
        }
    }

    public void stopScheduledTask() {
        if (editTimer != null) {
            editTimer.cancel();
            editTimer = null;
        }
    }

    /**
     * Moves the step LED and bar number with the selected track, and asks the screen that
     * registered uiHandler to redraw, when the app is in front.
     */
    public void tickDisplays() {
        if (!hintsEnabled) {
            return;
        }
        showPosition();
        if (needsRefresh && uiHandler != null) {
            needsRefresh = false;
            uiHandler.sendEmptyMessage(0);
        }
    }

    public void bindDataSources(ToggleView[] toggles, IndexLabel label) {
        ledToggles = toggles;
        ledLabel = label;
        ledStep = -1;
        ledBank = -1;
    }

    /** One LED is lit, the current step of the selected track while playing; none when stopped. */
    private void showPosition() {
        Sequencer2 track = sequencer;
        ToggleView[] leds = ledToggles;
        if (track == null || leds == null) {
            return;
        }
        int step = sessionActive ? track.currentPos % leds.length : -1;
        if (step != ledStep) {
            if (ledStep >= 0) {
                leds[ledStep].setToggled(false);
            }
            if (step >= 0) {
                leds[step].setToggled(true);
            }
            ledStep = step;
        }
        if (ledLabel != null && track.currentBank != ledBank) {
            ledBank = track.currentBank;
            ledLabel.setIndex(ledBank);
        }
    }

    public void tickAnimations() {
        if (hintsEnabled && callbackHandler != null) {
            callbackHandler.sendEmptyMessage(0);
        }
    }

    public void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    public void clearHandlers() {
        uiHandler = null;
        callbackHandler = null;
    }

    public void markRedraw() {
        needsRefresh = true;
    }

    // The screens redraw what changed on the next display tick.

    public void refreshView() {
        needsRefresh = true;
    }

    public void refreshDisplay() {
        needsRefresh = true;
    }

    public void refreshAll2() {
        needsRefresh = true;
    }

    public void refreshPanels(int index) {
        needsRefresh = true;
    }

    public void refreshTrack(int index) {
        needsRefresh = true;
    }

    public void refreshTrack(int index, int type) {
        needsRefresh = true;
    }

    public void refreshVoiceSet(int type) {
        needsRefresh = true;
    }

    public void refreshMasterView() {
        needsRefresh = true;
    }

    public void updatePatternView(int index) {
        needsRefresh = true;
    }

    /** Chooses a master parameter and value; step -1 leaves no step selected. */
    public void selectMasterParameter(int param, byte value, int step) {
        masterParam = param;
        masterValue = value;
        selectedIndex2 = step;
    }

    // ---- arranger ----

    /** Arranger edits are part of the song. */
    public void pushSettings() {
        markModified();
        needsRefresh = true;
    }

    /** Re-reads the arrangement of every track after a multi-lane edit. */
    public void startTimer() {
        if (!initialized) {
            return;
        }
        for (Sequencer2 track : instrumentTracks) {
            scheduleTask(track);
        }
        for (Sequencer2 track : audioTracks) {
            scheduleTask(track);
        }
        scheduleTask(auxTrack);
        scheduleTask(controlTrack);
        scheduleTask(masterTrack);
    }

    /** Re-reads the arrangement of one track. */
    public void scheduleTask(Sequencer2 track) {
        track.timeline.markDirty();
    }

    public void refreshLoader() {
        needsRefresh = true;
    }

    // ---- audio ----

    /**
     * Renders the next slice of every track. The slice ends at the earliest step boundary within
     * one buffer; when stopped it is one whole buffer of silence.
     */
    @Override
    public EventCursor getCursor() {
        EventCursor cursor = renderCursor;
        long bufferNanos = bufferFrames * 1000000000L / sampleRate;
        long end = bufferNanos;
        if (sessionActive && initialized) {
            for (int type = 0; type <= 4; type++) {
                int count = (type == 0) ? instrumentTracks.length : ((type == 1) ? audioTracks.length : 1);
                for (int i = 0; i < count; i++) {
                    end = Math.min(end, getTrack(type, i).render(cursor, 0L, bufferNanos));
                }
            }
        }
        cursor.index = (int) (end * sampleRate / 1000000000L);
        cursor.timestamp = end;
        return cursor;
    }

    /** The encoder reports the frames it has played; the playhead moves on in beats. */
    @Override
    public void setValue(int frames) {
        if (sessionActive) {
            seekTo(getPlayheadTime() + frames * getBpm() / 60.0 / sampleRate);
        }
    }

    @Override
    public void reset() {
        seekTo(0.0);
        renderCursor.queue.clear();
    }

    // ---- MIDI in ----

    /** Live notes play and record into the selected track. */
    @Override
    public void onNoteOn(Canvas2 source, int port, byte channel, int note, int velocity) {
        Sequencer2 track = sequencer;
        if (track == null) {
            return;
        }
        if (velocity == 0) {
            track.releaseNote((byte) note, false);
        } else if (track.sequencerType == 0) {
            track.recordSynthNote((byte) note, (byte) velocity, true);
        } else {
            track.recordDrumNote((byte) note, (byte) velocity, true, false);
        }
    }

    @Override
    public void onNoteOff(Canvas2 source, int port, byte channel, int note, int velocity) {
        Sequencer2 track = sequencer;
        if (track != null) {
            track.releaseNote((byte) note, false);
        }
    }

    @Override
    public void onPolyPressure(Canvas2 source, int port, byte channel, int note, int pressure) {
    }

    @Override
    public void onControlChange(Canvas2 source, int port, byte channel, int controller, int value) {
        // Controller 1 is the modulation wheel, which edits parameter 41 like the on-screen wheel.
        if (controller == 1 && sequencer != null && sequencer.sequencerType == 1) {
            applyPatternStep(channel, 41, (byte) (value - 64), false, -999);
        }
    }

    @Override
    public void onProgramChange(Canvas2 source, int port, byte channel, int program) {
        Sequencer2 track = sequencer;
        if (track != null) {
            track.switchTo(program, false, true);
        }
    }

    @Override
    public void onChannelPressure(Canvas2 source, int port, byte channel, int pressure) {
    }

    @Override
    public void onPitchBend(Canvas2 source, int port, byte channel, int value) {
    }

    @Override
    public void onRegisteredParameter(Canvas2 source, int port, byte channel, int parameter, int value) {
    }

    @Override
    public void onNonRegisteredParameter(Canvas2 source, int port, byte channel, int parameter, int value) {
    }

    /** MIDI start (0xFA), continue (0xFB) and stop (0xFC) drive the transport. */
    @Override
    public void onSystemRealtime(Canvas2 source, int port, int status) {
        switch (status) {
            case 0xFA:
                startPlayback(true, false, true);
                break;
            case 0xFB:
                startPlayback(false, false, true);
                break;
            case 0xFC:
                stopPlayback(true, true, true);
                break;
        }
    }

    @Override
    public void onDeviceAttached(ConfigSource receiver) {
        midiOutputs.add(receiver);
    }

    @Override
    public void onDeviceDetached(ConfigSource receiver) {
        midiOutputs.remove(receiver);
    }
}
