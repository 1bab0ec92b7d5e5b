package app.sequencer2;

import android.content.res.Resources;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import fileio.ProjectState;
import overlay.OverlayBinding;
import app.audio.util.DeviceSupport;
import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.midi.MidiFactory;
import app.midi.MidiParamTables;
import app.midi.MidiTrack;
import app.midi.NoteState;
import app.midi.Tempo;
import app.midi.TimeSignature;
import app.sequencer.EqualizerHelper;
import app.sequencer.EventTimeline;
import app.sequencer.RecentBuffer;
import app.sequencer.PatternGrid;
import app.sequencer.Sequencer;
import app.sound.EventTrack;
import app.sound.MidiSequence;
import app.midi.ChannelMap;
import app.sound.MidiEvent;
import app.sound.ShortMessage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.fileio.SampleFileHelper;
import app.util.DialogController;
import audio.dsp.PeakDetector;
import audio.dsp.StereoReverbCore;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import sampler.AudioSource2;
import sampler.EncoderSettings;
import sampler.SamplePool;
import app.display.Prefs;
import app.fileio.FlagSet;
import app.sequencer.BandLayout;
import app.sequencer.PopupController;
import app.ui.StatusListener;
import app.ui2.ButtonPanel;
import app.ui2.FaderControl;
import app.ui2.ParameterPanel;
import app.ui2.ProgressPanel;
import app.ui2.ProjectLabelView;
import app.ui2.TransportButtons;
import sampler.AudioWriter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.gstompercommon.ScreenManager;
import com.jalvilix.gstompercommon.StringIds;

import app.audio.util.PercussionNames;
import app.channel.EventButton;
import app.collections.ObjectList;
import app.effects.EffectBase;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.midi.ConfigSource;
import app.sequencer.CellState;
import app.sequencer.EmulatorCore;
import app.sequencer.Layer;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.Frame;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.ParamPatch;
import app.sequencer.SequencerTrack;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.ui.ConfirmCallback;
import app.ui2.IndexLabel;
import app.ui2.KeyboardRowPanel;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.Releasable;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.xypad.XyPad;
import app.ui2.SeekBarLabel;
import app.ui2.ArrangerPanel;
import app.ui2.ArrangerTrackRow;
import app.ui2.BackgroundStatePanel;
import app.ui2.ButtonStyleUpdater;
import app.ui2.CheckboxGroup;
import app.ui2.CounterPanel;
import app.ui2.KnobPanel;
import app.ui2.KnobTogglePanel;
import app.ui2.LabelButtonControl;
import app.ui2.MeterPanel;
import app.ui2.ModeButtonGroup;
import app.ui2.ModeTogglePanel;
import app.ui2.MultiStateButtonGroup;
import app.ui2.ParamControl;
import app.ui2.ParamLabelPanel;
import app.ui2.ProgressStrip;
import app.ui2.SectionPanel;
import app.ui2.SeekBarPanel;
import app.ui2.SlotPanel;
import app.ui2.SliderButton;
import app.ui2.SliderTogglePanel;
import app.ui2.ToggleHolder;
import app.ui2.TooltipValueControl;
import app.ui2.PaddedButtonCell;
import ui2.ControlsHolder;
import app.fileio.PatternSaveOptions;
import app.ui2.InfoPanel;
import app.ui2.PaddingButtonControl;
import app.ui2.ValueLabelButton;
import app.ui2.TriStateButtonControl;
import app.ui2.TwoToggleStatePanel;
import app.ui2.ValueButtonController;
import com.jalvilix.android.common.seekbar.VerticalWheel;
import widget.WheelListener;
import app.ui2.VisualizerPanel;
import app.ui2.XyPadPanel;
import app.ui2.ToggleView;
import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import audio.engine.ParamListener;
import audio.engine.ParameterHolder;
import events.ChangeListener;
import events.PanelListener;
import midi.MidiInputSource;
import model.Channel;
import sampler.AudioEncoder;
import sampler.AudioSource;
import sampler.EfxProvider;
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

    public boolean locked;
    public boolean interactionLocked;
    public boolean editMode3;
    public boolean recording;
    public boolean recordArmed;
    public boolean realtime;
    public boolean needsRefresh;
    public boolean sessionActive;
    public boolean stopSuppressed;
    public boolean promoRequired = true;
    /** Set while the app leaves for one of its own screens, so playback goes on. */
    public boolean pendingNavigation;
    private boolean dirty;
    private boolean modified;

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
        sampleRate = encoder.getOutputRate();
        bufferFrames = encoder.getFrameSize();
        instrumentTracks = createTracks(EmulatorCore.pageSize, 0);
        audioTracks = createTracks(EmulatorCore.lineCount, 1);
        auxTrack = createTrack(2, 0);
        controlTrack = createTrack(3, 0);
        masterTrack = createTrack(4, 0);
        collectTracks();
        buildMetronome(encoder);
        setBpmValue(getBpm());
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
        lastSaved = current;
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
        // The paged bank stays one that the track has.
        if (bankIndex3 >= track.getBankCount()) {
            bankIndex3 = 0;
        }
        needsRefresh = true;
    }

    public Sequencer2 getTrack(int type, int index) {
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

    /** A scene copied or moved from its menu waits for the pattern it goes to. */
    public boolean hasOverrides() {
        return overrideIndex != -1;
    }

    public void clearOverrides() {
        overrideActive = false;
        overrideIndex = -1;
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
        current++;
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
        lastSaved = current;
        showProjectName();
    }

    /** The song stops before a load replaces its tracks. */
    public void prepareForLoad() {
        if (sessionActive) {
            stopPlayback(false, false, false);
        }
    }

    /**
     * A loaded project or autosave shows on the open screens, the mixer strips too, and the song
     * page's lanes its clips only, with none selected.
     */
    public void onProjectLoaded() {
        commitLoadedState();
        clearCursor();
        clearOverrides();
        rebuildPages();
        showProjectName();
        LinkedModeState.deselectAll();
        final ArrangerPanel panel = arrangerPanel;
        if (panel != null) {
            panel.contentView.post(new Runnable() {
                @Override
                public void run() {
                    if (arrangerPanel == panel) {
                        for (ArrangerTrackRow lane : panel.lanes) {
                            lane.clearClips();
                        }
                        bindScrollControls(panel);
                    }
                }
            });
        }
    }

    /** The light (demo) version note is shown while the promotion applies. */
    public boolean isPlaybackActive() {
        return promoRequired;
    }

    // ---- transport ----

    public void startPlayback(boolean fromStart, boolean record, boolean all) {
        if (sessionActive && all && !automationEnabled) {
            // Play during playback stops the running tracks (beginPlayback toggles them): the
            // transport stops with them, and the next Play starts them again.
            stopPlayback(false, false, false);
            return;
        }
        if (fromStart) {
            seekTo(0.0);
        }
        recording = record;
        clickedBeat = -1;
        sessionActive = true;
        needsRefresh = true;
        forEachTrack(true, all);
        sendTransport(true);
        startTimerThread();
        showTransport();
    }

    public void stopPlayback(boolean keepPosition, boolean keepRecording, boolean keepArmed) {
        sessionActive = false;
        needsRefresh = true;
        if (!keepRecording) {
            recording = false;
        }
        if (!keepArmed) {
            recordArmed = false;
        }
        // The tracks stop first, so that song mode records the last pattern up to the playhead.
        forEachTrack(false, keepPosition);
        sendTransport(false);
        if (!keepPosition) {
            seekTo(0.0);
        }
        if (ledToggles == null) {
            stopPlayTimer();
        }
        showPosition();
        updateArrangerPosition();
        showTransport();
        showOutputLevel();
    }

    /** Play lights while the song plays, REC while it records. */
    private void showTransport() {
        ParameterPanel panel = parameterPanel;
        if (panel != null) {
            panel.setActiveState(sessionActive);
            panel.setSecondaryState(sessionActive && recording);
        }
    }

    /**
     * The control bar's level bar shows the output's peak (0 to 128); it drops to 0 on stop. The
     * display timer's thread and Stop both call it: the lock keeps a tick that began before Stop
     * from drawing its levels over Stop's rest.
     */
    private synchronized void showOutputLevel() {
        ProgressPanel level = progressPanel;
        if (level != null && PlaybackSessionBase.secondaryEngine instanceof AudioSource2) {
            PeakDetector out = ((AudioSource2) PlaybackSessionBase.secondaryEngine).mainBus;
            level.progressBar.setProgress(sessionActive ? Math.min(128, (int) (Math.max(out.peakLeft, out.peakRight) * 128f)) : 0);
        }
        showMeters();
    }

    /**
     * The effect rack's meters show the output while it plays: the band levels of its left and
     * right channel on the two rows of bars, its stereo signal on the scope and its balance on
     * the balance bar (100 the middle); they rest, dark, when it stops.
     */
    private void showMeters() {
        MeterPanel meters = meterRow;
        if (meters == null || !(PlaybackSessionBase.secondaryEngine instanceof AudioSource2)) {
            return;
        }
        AudioSource2 out = (AudioSource2) PlaybackSessionBase.secondaryEngine;
        StereoReverbCore bands = out.effectsChain;
        if (!sessionActive) {
            bands.clearCaches(16);
            meters.phaseScope.setChannelData(null, true);
        } else if (bands.isReady()) {
            meters.phaseScope.setChannelData(bands.releaseFrame(), true);
            bands.updateStates(16);
        }
        VerticalProgressBar[][] rows = { meters.leftMeters, meters.rightMeters };
        for (int channel = 0; channel < rows.length; channel++) {
            float[] levels = bands.getCache(channel, 16);
            for (int i = 0; i < levels.length; i++) {
                rows[channel][i].setProgress((int) FastMath.lightnessToLuminance(levels[i] * 100f));
            }
        }
        float sum = out.mainBus.peakLeft + out.mainBus.peakRight;
        meters.balanceBar.setProgress(!sessionActive ? 0 : sum > 0f ? (int) (100f + 100f * (out.mainBus.peakRight - out.mainBus.peakLeft) / sum) : 100);
    }

    /** The stop button: every track stops, and the song rewinds when rewind is set. */
    public void stopAsync(boolean rewind, boolean all) {
        stopPlayback(!rewind, false, false);
    }

    /** The record button (recButton): pauses the song where it is, or plays on from there recording. */
    public void resumeOrToggle(boolean all) {
        if (sessionActive) {
            stopPlayback(true, true, true);
        } else {
            startPlayback(false, true, all);
        }
    }

    /** The tempo may be reset, unless a recording runs. */
    public boolean canRecord() {
        return !recording;
    }

    /**
     * Starts every track, or only the selected one unless all; song mode starts what each timeline
     * holds at the playhead. Stops every track: a pause (all) keeps each where it is, a stop
     * rewinds it.
     */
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
                        if (automationEnabled) {
                            track.timeline.fireOrRelease(track, getPlayheadTime());
                        } else {
                            track.beginPlayback(true);
                        }
                    }
                } else if (all) {
                    track.switchOff(false);
                } else {
                    track.halt(false);
                }
            }
        }
    }

    /** The tempo as the tempo dialog shows it. */
    public float getVolume() {
        return (float) getBpm();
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
     * Sets a parameter of the selected synth track's voice, as the wheels do, and sends it to
     * MIDI out for the selected step. delay -999 means now.
     */
    public void applyPatternStep(int index, int param, byte value, boolean fill, int delay) {
        Sequencer2 track = sequencer;
        if (track == null) {
            return;
        }
        ((ChannelView2) track.currentPattern).panel.state.setParamValue(param, value);
        track.emitSynthDirect(index, param, value, delay == -999 ? -1 : delay, selectedIndex2, fill);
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
     * Wires the two wheel rows: the first wheel of each writes parameter 41 (pitch bend) of the
     * selected step, the second 60 (modulation wheel) and the third 61, as the synth list names them.
     */
    public void setStripPair(KeyboardRowPanel trigger, KeyboardRowPanel wheels) {
        barSlider = trigger;
        boundPanel = wheels;
        bindKeys(trigger);
        bindKeys(wheels);
        if (trigger.wheelOne != null) {
            trigger.wheelOne.setOnWheelChangeListener(new ModWheelListener(this, trigger.wheelOne));
        }
        if (wheels.wheelOne != null) {
            wheels.wheelOne.setOnWheelChangeListener(new SecondWheelListener(this, wheels.wheelOne));
            wheels.wheelTwo.setOnWheelChangeListener(paramWheel(60));
            wheels.wheelThree.setOnWheelChangeListener(paramWheel(61));
            bindChordRecord(wheels);
        }
    }

    /** The selected synth track's voice, whose chord memory the keyboard records; null for other tracks. */
    private SynthAudioSource chordVoice() {
        Sequencer2 track = sequencer;
        return track != null && track.sequencerType == 1 ? (SynthAudioSource) ((ChannelView2) track.currentPattern).panel.state : null;
    }

    /**
     * The row's chord buttons record the synth track's chord memory, which each key then plays:
     * Chord, held, takes the keys that sound when it is let go; Chord+, on, takes the keys played
     * one by one, until there are as many as voices or it is turned off.
     */
    private void bindChordRecord(final KeyboardRowPanel row) {
        row.primaryToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynthAudioSource voice = chordVoice();
                if (voice != null) {
                    voice.startRecording(false);
                    row.setPrimaryOn(true);
                }
            }
        });
        row.primaryToggleButton.setOnReleaseListener(new Releasable.ReleaseListener() {
            @Override
            public void onRelease(View v) {
                SynthAudioSource voice = chordVoice();
                if (voice != null && voice.isRecording()) {
                    voice.resetBuffers();
                }
                row.setPrimaryOn(false);
            }
        });
        row.secondaryToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynthAudioSource voice = chordVoice();
                if (voice != null && row.secondaryToggle.isChecked()) {
                    voice.startRecording(true);
                } else if (voice != null && voice.isRecording()) {
                    voice.resetBuffers();
                }
                row.secondaryToggle.setChecked(voice != null && voice.isRecording());
            }
        });
    }

    /** A wheel that writes param of the selected synth track and, unlike the pitch bend wheel, stays where it is left. */
    private WheelListener paramWheel(final int param) {
        return new WheelListener() {
            @Override
            public void onWheelPressed(VerticalWheel wheel) {
            }

            @Override
            public void onWheelChanged(VerticalWheel wheel, int progress, boolean fromUser) {
                Sequencer2 track = sequencer;
                if (fromUser && track != null && track.sequencerType == 1) {
                    applyPatternStep(track.selectedIndex, param, (byte) progress, false, -999);
                    wheel.setValueText(String.valueOf(progress));
                }
            }

            @Override
            public void onWheelReleased(VerticalWheel wheel) {
            }
        };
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
     * Moves the step LED and bar number with the selected track, and redraws the bound views
     * when the app is in front.
     */
    public void tickDisplays() {
        if (!hintsEnabled) {
            return;
        }
        showPosition();
        showOverlay();
        if (sessionActive) {
            updateArrangerPosition();
        }
        redrawViews();
        showOutputLevel();
    }

    /** A pattern screen is in front: its views redraw on the display timer. */
    public void bindDataSources(ToggleView[] toggles, IndexLabel label) {
        ledToggles = toggles;
        ledLabel = label;
        ledStep = -1;
        ledBank = -1;
        needsRefresh = true;
        startTimerThread();
    }

    /**
     * One LED is lit, the current step of the selected track while playing and the LED bar
     * follows playback; none when stopped.
     */
    private void showPosition() {
        Sequencer2 track = sequencer;
        ToggleView[] leds = ledToggles;
        if (track == null || leds == null) {
            return;
        }
        int step = (sessionActive && MidiSetup.clockEnabled) ? track.currentPos % leds.length : -1;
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
        if (hintsEnabled) {
            redrawViews();
            showLevels();
        }
    }

    /** Each mixer strip's VU meter shows its track's output peaks, left and right, 0..100. */
    private void showLevels() {
        KnobPanel[] strips = mixerViews;
        if (strips == null) {
            return;
        }
        for (KnobPanel strip : strips) {
            Sequencer2 track = stripTrack(strip);
            if (track != null) {
                PeakDetector peaks = trackSource(track).getRenderInfo();
                strip.meter.setProgress(Math.min(100, (int) (peaks.peakLeft * 100f)));
                strip.meter.setSecondaryProgress(Math.min(100, (int) (peaks.peakRight * 100f)));
            }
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
        showSelection();
    }

    /**
     * The toolbar's copy button is enabled while clips are selected; quantize, edit and save as,
     * whose dialogs select, re-read and play the clips, while the song holds clips; quantize's art
     * shows the selection mode (off, on, alt) while enabled.
     */
    private void showSelection() {
        if (buttonGroup != null) {
            buttonGroup.setLastEnabled(LinkedModeState.hasChannels());
            boolean clips = getMaxTrackLength() > 0.0;
            buttonGroup.setStateEnabled(clips);
            buttonGroup.setStateIndex(LinkedModeState.getMode());
            buttonGroup.setEnableButton(clips);
            buttonGroup.setAuxEnabled(clips);
        }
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

    /** The clips changed: the arranger's lanes reach past the song's new end. */
    public void refreshLoader() {
        needsRefresh = true;
        if (arrangerPanel != null) {
            arrangerPanel.setVerticalZoom(getMaxTrackLength());
        }
    }

    // ---- audio ----

    /**
     * Renders the next slice of every track. The slice ends at the earliest step boundary within
     * one buffer; when stopped it is one whole buffer of silence.
     */
    @Override
    public EventCursor getCursor() {
        synchronized (renderLock) {
            return renderSlice();
        }
    }

    private EventCursor renderSlice() {
        EventCursor cursor = renderCursor;
        long bufferNanos = bufferFrames * 1000000000L / sampleRate;
        if (sessionActive && initialized && automationEnabled) {
            // In song mode a slice ends where a clip starts or ends, which fires before the next.
            bufferNanos = Math.min(bufferNanos, nanosToNextEvent());
        }
        long end = bufferNanos;
        slicePlaying = sessionActive && initialized;
        if (slicePlaying) {
            for (int type = 0; type <= 4; type++) {
                int count = (type == 0) ? instrumentTracks.length : ((type == 1) ? audioTracks.length : 1);
                for (int i = 0; i < count; i++) {
                    end = Math.min(end, getTrack(type, i).render(cursor, 0L, bufferNanos));
                }
            }
            // The metronome clicks on the beats while the song records, when its toggle is on.
            if (recording && hasEngine()) {
                end = Math.min(end, clickMetronome(cursor, sampleRate));
            }
        }
        // The voices of live notes start with this slice, playing or not.
        for (int i = 0; i < liveNotes.size; i++) {
            cursor.queue.add(liveNotes.items[i]);
        }
        liveNotes.clear();
        // Rounded, so that a whole buffer of nanoseconds gives back the whole buffer of frames.
        cursor.index = (int) ((end * sampleRate + 500000000L) / 1000000000L);
        cursor.timestamp = end;
        return cursor;
    }

    /**
     * Whether the slice that the output reports next was rendered playing: a slice rendered before
     * Play or REC, which landed while the output played it, does not move the playhead on (its
     * first beat would pass unplayed).
     */
    private volatile boolean slicePlaying;

    /** The encoder reports the frames it has played; the playhead moves on in beats. */
    @Override
    public void setValue(int frames) {
        if (sessionActive && slicePlaying) {
            double before = getPlayheadTime();
            seekTo(before + frames * getBpm() / 60.0 / sampleRate);
            if (targetPosition > startOffset && before < targetPosition && getPlayheadTime() + EVENT_LEAD >= targetPosition) {
                // The song loops within its range: at its end it plays on from its start.
                seekTo(startOffset);
                if (automationEnabled) {
                    forEachTrack(true, true);
                }
                return;
            }
            tickClock(before, getPlayheadTime());
        }
    }

    @Override
    public void reset() {
        seekTo(0.0);
        renderCursor.queue.clear();
    }

    // ---- MIDI in ----

    /**
     * Live notes play in each drum and synth track whose route (the settings' MIDI tab), or the
     * selected track's route, takes their in cable (the port) and channel, and record into it
     * while recording. While the settings screen learns a sound trigger, the note goes to its
     * handler instead: what the note, arg1 the in cable and arg2 the channel.
     */
    @Override
    public void onNoteOn(MidiInputSource source, int port, byte channel, int note, int velocity) {
        if (velocity > 0 && learn(callbackHandler, note, port, channel)) {
            return;
        }
        routeNote(port, channel, note, velocity);
    }

    @Override
    public void onNoteOff(MidiInputSource source, int port, byte channel, int note, int velocity) {
        routeNote(port, channel, note, 0);
    }

    /** Velocity 0 stops the note. */
    private void routeNote(int port, int channel, int note, int velocity) {
        if (!initialized) {
            return;
        }
        for (int type = 0; type <= 1; type++) {
            Sequencer2[] routed = (type == 0) ? instrumentTracks : audioTracks;
            for (int i = 0; i < routed.length; i++) {
                if (type == 0 ? EmulatorCore.isWaveChannelSet(i, getSelectedBank2(), port, channel)
                        : EmulatorCore.isChannelSet(i, getSelectedBank(), port, channel)) {
                    if (velocity == 0) {
                        stopNote(routed[i], (byte) note);
                    } else {
                        playNote(routed[i], (byte) note, (byte) velocity);
                    }
                }
            }
        }
    }

    @Override
    public void onPolyPressure(MidiInputSource source, int port, byte channel, int note, int pressure) {
    }

    /** A learned route or controller ends the learning: both learn handlers go. */
    private boolean learn(Handler handler, int what, int port, int channel) {
        if (handler == null) {
            return false;
        }
        clearHandlers();
        handler.sendMessage(handler.obtainMessage(what, port, channel));
        return true;
    }

    /**
     * While the settings screen learns a controller, the controller goes to its handler. Else a
     * controller on a drum or synth track's route (or the selected track's) sets the parameter
     * that the drum or synth track list maps it to, and one on the global route the track volume
     * or panorama that the mixer list maps it to, decoded as MIDI out encodes them.
     */
    @Override
    public void onControlChange(MidiInputSource source, int port, byte channel, int controller, int value) {
        if (learn(uiHandler, controller, port, channel) || !initialized) {
            return;
        }
        int mixed = EmulatorCore.mixChannel.matchesPosition(port, channel) ? MidiParamTables.mixerParamMap.getNote(controller) : -1;
        for (int type = 0; type <= 1; type++) {
            boolean drum = type == 0;
            Sequencer2[] routed = drum ? instrumentTracks : audioTracks;
            for (int i = 0; i < routed.length; i++) {
                // the mixer list: the track's volume and panorama
                for (int p : drum ? new int[] {27, 2} : new int[] {1, 2}) {
                    if (mixed != -1 && mixed == (drum ? MidiParamTables.getTrackId(p, i) : MidiParamTables.getVirtualTrackId(p, i))) {
                        setTrackParam(routed[i], p, false, MidiParamTables.decodeMidiValue(mixed, value));
                    }
                }
                boolean onRoute = drum ? EmulatorCore.isWaveChannelSet(i, getSelectedBank2(), port, channel)
                        : EmulatorCore.isChannelSet(i, getSelectedBank(), port, channel);
                int id = onRoute ? (drum ? MidiParamTables.sampleParamMap : MidiParamTables.synthParamMap).getNote(controller) : -1;
                if (id == -1) {
                    continue;
                }
                byte decoded = drum ? MidiParamTables.decodeMidiValueMapped(id, value) : MidiParamTables.decodeMidiValueAlt(id, value);
                // the track list, by the parameter indexes as the tracks send them out (TrackEngine, EqualizerPanel)
                for (int p = 0; p <= 65; p++) {
                    if (id == (drum ? MidiParamTables.mapIndexToParamCc(p) : MidiParamTables.mapIndexToCc(p))) {
                        setTrackParam(routed[i], p, false, decoded);
                    } else if (id == (drum ? MidiParamTables.mapIndexToModCc(p) : MidiParamTables.mapIndexToSwitchCc(p))) {
                        setTrackParam(routed[i], p, true, decoded);
                    }
                }
            }
        }
    }

    /** Sets param (a static param if so) of track's engine state, heard from now on and shown on its controls. */
    private void setTrackParam(Sequencer2 track, int param, boolean isStatic, byte value) {
        if (isStatic) {
            trackSource(track).setStaticParam(param, value);
        } else {
            trackSource(track).setParamValue(param, value);
        }
        track.markChanged();
        markModified();
        rebuildPages();
        showSound();
    }

    @Override
    public void onProgramChange(MidiInputSource source, int port, byte channel, int program) {
        Sequencer2 track = sequencer;
        if (track != null) {
            track.switchTo(program, false, true);
        }
    }

    @Override
    public void onChannelPressure(MidiInputSource source, int port, byte channel, int pressure) {
    }

    /** Pitch bend bends each synth track on its route (-100 to 100), as the keyboard page's first wheel does. */
    @Override
    public void onPitchBend(MidiInputSource source, int port, byte channel, int value) {
        for (int i = 0; initialized && i < audioTracks.length; i++) {
            if (EmulatorCore.isChannelSet(i, getSelectedBank(), port, channel)) {
                setTrackParam(audioTracks[i], 41, false, (byte) MidiParamTables.decodeClampedShort(value, -100, 100));
            }
        }
    }

    @Override
    public void onRegisteredParameter(MidiInputSource source, int port, byte channel, int parameter, int value) {
    }

    @Override
    public void onNonRegisteredParameter(MidiInputSource source, int port, byte channel, int parameter, int value) {
    }

    /**
     * MIDI start (0xFA), continue (0xFB) and stop (0xFC) drive the transport while the settings'
     * Start/stop option receives (bit 0x01 of controlE); the clock (0xF8) sets the tempo while the
     * Clock option receives (bit 0x01 of controlD).
     */
    @Override
    public void onSystemRealtime(MidiInputSource source, int port, int status) {
        if (status == 0xF8) {
            if ((EmulatorCore.controlD & 0x01) != 0) {
                followClock();
            }
            return;
        }
        if (status >= 0xFA && status <= 0xFC) {
            clockCount = 0;
        }
        if ((EmulatorCore.controlE & 0x01) == 0) {
            return;
        }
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

    /** The clocks received since clockBeatStart, the time of the first clock of the beat. */
    private int clockCount;
    private long clockBeatStart;

    /** Each 24 clocks received make a beat, whose length gives the tempo, in tenths of a BPM. */
    private void followClock() {
        long now = System.nanoTime();
        if (clockCount == 0) {
            clockBeatStart = now;
        } else if (clockCount == 24) {
            setBpmValue(Math.max(20.0, Math.min(999.0, Math.round(600e9 / (now - clockBeatStart)) / 10.0)));
            clockBeatStart = now;
            clockCount = 0;
        }
        clockCount++;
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

    // ---- H1: members that BaseEditorActivity, the start and the session call ----

    /** The screen mode that ButtonScreen builds for: the kind of the selected track when it was last updated. */
    private int screenMode;
    /** The capture that the record button started, null when none runs. */
    private AudioWriter.ExportSettings capturePlan;
    private StatusListener progressListener;
    /** The views that the control panel, the transport, the arranger and the fader screen bound. */
    private ParameterPanel parameterPanel;
    private ProjectLabelView projectLabel;
    private ProgressPanel progressPanel;
    private TransportButtons transportView;
    private ArrangerPanel arrangerPanel;
    /** The arranger's horizontal zoom, kept while its page is closed. */
    private float arrangerZoom = 4.0f;
    private FaderControl faderControl;
    /** The overlay toggle of the control panel: whether a live export's overlay shows its time. */
    public boolean inReady = true;
    /** Step previews of the sample browser. */
    public boolean previewEnabled;
    public boolean editEnabled = true;
    /** Counts of the song's changes and of the change count at the last save (see ProjectState.hasChanged). */
    public int lastSaved;
    public int current;
    /** The preset slot saved last, and the sample slot loaded last. */
    public int currentPreset = -1;
    public int lastLoaded = -1;
    /** The clear buttons of the drum and synth routes of the settings screen. */
    public ButtonPanel[] drumSlots = new ButtonPanel[EmulatorCore.pageSize];
    public ButtonPanel[] synthSlots = new ButtonPanel[EmulatorCore.lineCount];

    /**
     * "name T03" for instrument track 3, "name VT02" for audio track 2, the name alone for the single
     * tracks; without a name (an unsaved song) the track's label alone.
     */
    public static String resolveName(String name, Sequencer2 track) {
        String prefix = (name == null) ? "" : name + " ";
        switch (track.sequencerType) {
            case 0:
                return prefix + PercussionNames.formatTrackLabel(track.selectedIndex);
            case 1:
                return prefix + PercussionNames.formatVtLabel(track.selectedIndex);
            default:
                return name;
        }
    }

    // ---- song mode and flags ----

    /** A tapped pattern takes the scene copied or moved from its menu. */
    public boolean isAutoMode() {
        return hasOverrides();
    }

    /** The song is being rendered into a file. */
    public boolean isExportMode() {
        return exporting;
    }

    /** A long press on a pattern button selects it, as in song mode, where the press is not needed for editing. */
    public boolean isLongPressSelect() {
        return automationEnabled;
    }

    /** The compact layout without the sample section, while the song is rendered. */
    public boolean isCompactMode() {
        return exporting;
    }

    public boolean anyTrackSoloed() {
        for (Sequencer2 track : tracks) {
            if (track.bypassed) {
                return true;
            }
        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        interactionLocked = !enabled;
    }

    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /** The loop toggle: the song loops from its start offset to its loop end. */
    public void setLoopFlag(boolean loop) {
        setFlag(loop);
        markModified();
    }

    public boolean hasEngine() {
        return isFastOn();
    }

    public void setOverlayVisible(boolean visible) {
        inReady = visible;
        needsRefresh = true;
    }

    /** The arranger's grid lines, kept in the preferences. */
    public void setShowGridLines(boolean show, Context context) {
        LinkedModeState.linked = show;
        Prefs.Reader.Writer writer = Prefs.getDefaultPrefs(context).edit();
        writer.putBoolean("showArrangerGridLines", show);
        writer.apply();
        needsRefresh = true;
    }

    public void setCurrentPreset(int index) {
        currentPreset = index;
    }

    // ---- counts for the progress bars ----

    public int getTrackCount() {
        return tracks.length;
    }

    /** One step per pattern of every track, as a project save reports them. */
    public int getTrackCountTimesLength() {
        return tracks.length * EmulatorCore.threshold;
    }

    /** The steps that SynthState.apply reports: one per pattern and one per track header. */
    public int getLoadSteps() {
        return tracks.length * (EmulatorCore.threshold + 1) + 1;
    }

    /** The steps that SynthState.applyAt reports: one per track. */
    public int getSceneLoadSteps() {
        return tracks.length;
    }

    public int getReloadStepCount() {
        return instrumentTracks.length + audioTracks.length;
    }

    /** The pattern that a scene load or import goes into: the selected track's pattern, -1 for none. */
    public int getSelectedScene() {
        return (sequencer != null) ? sequencer.getCurrentPattern() : -1;
    }

    public int getSharedIndex() {
        return getSelectedScene();
    }

    public void setProgressListener(StatusListener listener) {
        progressListener = listener;
    }

    // ---- loads, saves and resets ----

    /** A pattern switched while paused is written back before an import replaces it. */
    public void flushIfPaused() {
        if (!sessionActive) {
            flushTracks();
        }
    }

    public void clearTracksTask() {
        progressListener = null;
        clearCursor();
        needsRefresh = true;
    }

    /** Every track loads its selected pattern again, from its start, after a load. */
    public void reloadAll() {
        for (Sequencer2 track : tracks) {
            int index = track.getCurrentPattern();
            if (index >= 0) {
                track.jumpTo(index, true);
            }
        }
        onProjectLoaded();
    }

    /** The selected track loads its pattern again. */
    public void reloadPattern() {
        if (sequencer != null && sequencer.getCurrentPattern() >= 0) {
            sequencer.jumpTo(sequencer.getCurrentPattern(), true);
        }
        needsRefresh = true;
    }

    public void onSceneLoaded() {
        markModified();
        clearCursor();
    }

    /** The selected track's current pattern is emptied. */
    public void resetPattern() {
        if (sequencer != null && sequencer.getCurrentPattern() >= 0) {
            sequencer.clearPattern(sequencer.getCurrentPattern());
            markModified();
        }
    }

    /** The selected step is cleared before an import writes the tracks again. */
    public void clearSteps() {
        selectedIndex2 = -1;
    }

    public void resetMixer() {
        selectedIndex2 = -1;
        needsRefresh = true;
    }

    /** The engines drop their voices before the samples are reloaded. */
    public void resetSamples() {
        if (PlaybackSession.currentEngine != null) {
            PlaybackSession.currentEngine.reset();
        }
    }

    /**
     * Each instrument and audio track loads its sample again from its file (a forced load, which
     * the pool hands on to the other holders of the file), one step each.
     */
    public void reloadSamples(StatusListener listener) {
        for (int i = 0; i < instrumentTracks.length + audioTracks.length; i++) {
            if (i < instrumentTracks.length) {
                TrackEngine engine = ((SynthTrack) instrumentTracks[i].currentPattern).synth;
                engine.prepareBuffers();
                engine.setTrackFlagged(engine.track, null);
                engine.refreshTracks();
            } else {
                for (ObjectList<Frame> zones : ((ChannelView2) audioTracks[i - instrumentTracks.length].currentPattern).panel.blockLists) {
                    for (int j = 0; j < zones.size; j++) {
                        Frame zone = zones.items[j];
                        if (zone.currentValue != null) {
                            zone.onSampleLoaded(SamplePool.loadSample(zone, zone.currentValue, true, null), zone.currentValue);
                        }
                    }
                }
            }
            if (listener != null) {
                listener.onStart();
            }
        }
        needsRefresh = true;
    }

    /** Reports the load steps to listener and to the progress listener of the running load. */
    public void loadSteps(StatusListener listener) {
        StatusListener other = progressListener;
        if (listener != null) {
            listener.onStart();
        }
        if (other != null && other != listener) {
            other.onStart();
        }
    }

    // ---- MIDI file import ----

    /**
     * Imports a standard MIDI file into the patterns of the instrument (drum) and audio (synth)
     * tracks, pattern after pattern from pattern 0, skipping startSlot pattern lengths of the file.
     * Each MIDI track goes where its NoteState sends it: a marked track to the drum track of each
     * note (drumParamMap), a pitch to that drum track, a velocity to that synth track. A pattern
     * holds 4 bars of 16 steps, 8 with longPatterns. Without fineTiming a note snaps to the
     * nearest step; with it the rest is kept in 32ths of a step. Returns the most synth notes
     * that landed on one step.
     */
    public int loadPattern(MidiTrack data, boolean fineTiming, boolean longPatterns, int startSlot) {
        int trackCount = data.eventCount;
        Tempo meter = MidiFactory.timing(data.sequence);
        float tempo = 120.0f;
        for (int t = 0; t < trackCount; t++) {
            float found = MidiFactory.findTempo(data.tracks[t]);
            if (found > 0.0f) {
                tempo = Math.max(20.0f, Math.min(999.0f, found));
                break;
            }
        }
        TimeSignature signature = TimeSignature.DEFAULT;
        for (int t = 0; t < trackCount; t++) {
            TimeSignature found = MidiFactory.findTimeSignature(data.tracks[t]);
            if (found != null) {
                signature = found;
                break;
            }
        }
        setBpmValue(tempo);
        // A meter of n/d is a bar of n * 4 / d beats, kept in lowest terms: 4/4 gives 4/1, 6/8 gives 3/1.
        int beats = signature.numerator * 4;
        int division = signature.getDenominator();
        while (division > 1 && beats % 2 == 0) {
            beats /= 2;
            division /= 2;
        }
        setTimeSignature(division, beats);
        boolean drums = DeviceSupport.isModeZeroTwoOrThree();
        boolean synths = DeviceSupport.isModeZeroOneOrThree();
        int bars = longPatterns ? 8 : 4;
        int patternSteps = bars * 16;
        double stepTicks = meter.ticksFor(tempo) / 4.0;
        BandLayout[][] drumPatterns = new BandLayout[EmulatorCore.threshold][];
        BandLayout[][] synthPatterns = new BandLayout[EmulatorCore.threshold][];
        int[] usedBars = new int[EmulatorCore.threshold];
        int most = 0;
        for (int t = 0; t < trackCount; t++) {
            EventTrack events = data.tracks[t];
            NoteState route = data.noteStates[t];
            boolean toDrums = drums && (route.marked || route.pitch >= 0);
            boolean toSynth = synths && route.velocity >= 0;
            if (!toDrums && !toSynth) {
                continue;
            }
            for (int i = 0, count = events.size(); i < count; i++) {
                MidiEvent event = events.get(i);
                if (!MidiFactory.isNoteOn(event)) {
                    continue;
                }
                ShortMessage message = (ShortMessage) event.getMessage();
                double position = event.tick() / stepTicks - (double) startSlot * patternSteps;
                int step = fineTiming ? (int) position : (int) (position + 0.5);
                int micro = fineTiming ? (int) ((position - step) * 32.0 + 0.5) : 0;
                if (micro >= 32) {
                    step++;
                    micro = 0;
                }
                int index = (position < 0.0) ? -1 : step / patternSteps;
                if (index < 0 || index >= EmulatorCore.threshold) {
                    continue;
                }
                int bar = (step % patternSteps) / 16;
                step %= 16;
                usedBars[index] = Math.max(usedBars[index], bar + 1);
                int note = message.getData1();
                byte velocity = (byte) message.getData2();
                if (toDrums) {
                    int target = route.marked ? MidiParamTables.drumParamMap.getNote(note) : route.pitch;
                    if (target < 0 || target >= instrumentTracks.length) {
                        continue;
                    }
                    if (drumPatterns[index] == null) {
                        drumPatterns[index] = new BandLayout[instrumentTracks.length];
                    }
                    if (drumPatterns[index][target] == null) {
                        drumPatterns[index][target] = instrumentTracks[target].createPattern();
                        drumPatterns[index][target].setScale(bars);
                    }
                    RecentBuffer cell = ((SynthTrack) drumPatterns[index][target]).synth.cells[bar][step];
                    cell.active = true;
                    cell.paused = false;
                    cell.setMode(velocity);
                    cell.scoreBase = (byte) micro;
                    if (!route.marked) {
                        cell.slots[14] = (byte) note;
                    }
                } else if (route.velocity < audioTracks.length) {
                    if (synthPatterns[index] == null) {
                        synthPatterns[index] = new BandLayout[audioTracks.length];
                    }
                    if (synthPatterns[index][route.velocity] == null) {
                        synthPatterns[index][route.velocity] = audioTracks[route.velocity].createPattern();
                        synthPatterns[index][route.velocity].setScale(bars);
                    }
                    MidiEvent off = MidiFactory.findNoteOff(events, i + 1, note);
                    int length = (off == null) ? 1 : Math.max(1, (int) ((off.tick() - event.tick()) / stepTicks + 0.5));
                    RecentBuffer cell = ((ChannelView2) synthPatterns[index][route.velocity]).panel.cells[bar][step];
                    cell.add((short) length, (byte) note, velocity, (byte) micro);
                    most = Math.max(most, cell.count);
                }
            }
        }
        // Every track gets each imported pattern, empty where the file had nothing for it; each
        // keeps the sound and settings that it had there.
        for (int index = 0; index < EmulatorCore.threshold; index++) {
            if (usedBars[index] == 0) {
                continue;
            }
            installImported(instrumentTracks, drumPatterns[index], index, usedBars[index]);
            installImported(audioTracks, synthPatterns[index], index, usedBars[index]);
            // Auto-assigned percussion plays on the kit that the import loaded (the GM kit).
            if (drums && data.hasSustain() && data.selection != null) {
                FlagSet kit = new FlagSet(false);
                kit.includeSounds = true;
                kit.includeSettings = true;
                app.fileio.StateApplier.apply(data.selection, kit, index, this);
            }
        }
        markModified();
        return most;
    }

    private static void installImported(Sequencer2[] kind, BandLayout[] imported, int index, int bars) {
        FlagSet keep = new FlagSet(false);
        keep.includeSounds = true;
        keep.includeSettings = true;
        keep.normalize();
        // the steps, their bars and their count are the file's
        keep.flagS = false;
        for (int t = 0; t < kind.length; t++) {
            BandLayout pattern = (imported != null && imported[t] != null) ? imported[t] : kind[t].createPattern();
            PopupController.copyPatternInto(kind[t].getPatternAt(index, true), pattern, keep, null);
            pattern.setScale(bars);
            kind[t].installPattern(pattern, index);
        }
    }

    // ---- the export screens ----

    /** The pattern each track had before an export looked through the patterns. */
    private int[] savedIndices;
    /** The live export's status text. */
    private OverlayBinding overlay;

    public void saveTrackIndices() {
        savedIndices = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            savedIndices[i] = tracks[i].getCurrentPattern();
        }
    }

    public void restoreIndices() {
        if (savedIndices == null) {
            return;
        }
        for (int i = 0; i < tracks.length; i++) {
            if (savedIndices[i] >= 0) {
                tracks[i].switchTo(savedIndices[i], false, false);
            }
        }
        savedIndices = null;
    }

    /** Every track goes to pattern, without a MIDI program change. */
    public void selectAll(int pattern) {
        for (Sequencer2 track : tracks) {
            track.switchTo(pattern, false, false);
        }
    }

    /** The current pattern of an instrument or audio track is switched on (SequencerTrack.isActive). */
    public boolean isTrackActive(Sequencer2 track) {
        return (track.currentPattern instanceof SequencerTrack) && ((SequencerTrack) track.currentPattern).isActive();
    }

    public boolean isTrackSoloed(Sequencer2 track) {
        return track.bypassed;
    }

    /** Some instrument or audio track plays in the current patterns. */
    public boolean hasSoloedTrack() {
        for (Sequencer2 track : tracks) {
            if (isTrackActive(track)) {
                return true;
            }
        }
        return false;
    }

    public int[] getSelectedKitTracks() {
        return activeIndices(instrumentTracks);
    }

    public int[] getSelectedSynthTracks() {
        return activeIndices(audioTracks);
    }

    private int[] activeIndices(Sequencer2[] kind) {
        int count = 0;
        for (Sequencer2 track : kind) {
            if (isTrackActive(track)) {
                count++;
            }
        }
        int[] indices = new int[count];
        count = 0;
        for (int i = 0; i < kind.length; i++) {
            if (isTrackActive(kind[i])) {
                indices[count++] = i;
            }
        }
        return indices;
    }

    /** The one exported track, drum tracks first then synth tracks after them, -1 for a mix. */
    public int getNameIndex(int[] kitTracks, int[] synthTracks) {
        if (kitTracks.length + synthTracks.length != 1) {
            return -1;
        }
        return (kitTracks.length == 1) ? kitTracks[0] : instrumentTracks.length + synthTracks[0];
    }

    /** "-07" for index 6 of up to 99, "-007" beyond; nothing for -1. */
    public static String formatIndexSuffix(int index, int count) {
        if (index < 0) {
            return "";
        }
        String number = Integer.toString(index + 1);
        int digits = Math.max(2, Integer.toString(count).length());
        StringBuilder suffix = new StringBuilder("-");
        for (int i = number.length(); i < digits; i++) {
            suffix.append('0');
        }
        return suffix.append(number).toString();
    }

    public boolean hasUnsavedChanges() {
        return ProjectState.hasChanged(lastSaved, current);
    }

    /** Takes the finished live export's plan; null when none ran. */
    public AudioWriter.ExportSettings takeInstantRecording() {
        AudioWriter.ExportSettings plan = capturePlan;
        capturePlan = null;
        return plan;
    }

    public void setOverlay(OverlayBinding binding) {
        overlay = binding;
    }

    public void clearOverlay() {
        overlay = null;
    }

    /** The overlay shows how long the running capture is, as m:ss. */
    private void showOverlay() {
        final OverlayBinding binding = overlay;
        final AudioWriter.ExportSettings plan = capturePlan;
        if (binding == null || binding.textView == null || plan == null) {
            return;
        }
        long seconds = plan.getDurationMillis() / 1000L;
        final String text = (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
        binding.textView.post(new Runnable() {
            @Override
            public void run() {
                binding.textView.setText(text);
                binding.textView.setVisibility(inReady ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setTrackIndex(int index, int type) {
        selectTrack(index, type);
    }

    public void showTrackPage(int index, int page) {
        selectTrack(index, 0);
    }

    public void resetPlaybackState() {
        stopPlayback(false, false, false);
    }

    public void updateState(boolean all, boolean tracks, boolean mixer) {
        needsRefresh = true;
    }

    public void refreshSampleView() {
        needsRefresh = true;
    }

    public void refreshWaveform() {
        needsRefresh = true;
    }

    public void refreshTrackLabels() {
        needsRefresh = true;
    }

    public void refreshMixer() {
        needsRefresh = true;
    }

    public void refreshSequencer(boolean all, int type) {
        needsRefresh = true;
    }

    public void refreshPatternView(int type) {
        needsRefresh = true;
    }

    public void refreshStepView(int type) {
        needsRefresh = true;
    }

    public void refreshMainView() {
        needsRefresh = true;
    }

    public void refreshKitPanel() {
        needsRefresh = true;
    }

    public void refreshKitEffects() {
        needsRefresh = true;
    }

    public void refreshKitMixer() {
        needsRefresh = true;
    }

    public void refreshKitSettings() {
        needsRefresh = true;
    }

    public void refreshSharedPanel() {
        needsRefresh = true;
    }

    public void refreshSharedEffects() {
        needsRefresh = true;
    }

    public void refreshSynthPanel() {
        needsRefresh = true;
    }

    public void refreshSynthEffects() {
        needsRefresh = true;
    }

    public void refreshSynthMixer() {
        needsRefresh = true;
    }

    public void refreshSynthSettings() {
        needsRefresh = true;
    }

    // ---- capture ----

    /** Starts a capture into plan's stream: of the microphone while the record dialog holds it open, else of the output. */
    public void loadCaptured(AudioWriter.ExportSettings plan) {
        capturePlan = plan;
        if (plan.output == null) {
            openCapture(plan);
        }
        AudioWriter recorder = captureWriter();
        if (recorder != null && plan.output != null) {
            recorder.start(plan);
        }
    }

    /** The writer a capture goes through: the open microphone's, else the output's. */
    private static AudioWriter captureWriter() {
        AudioSource mic = PlaybackSession.currentEngine;
        if (mic != null && mic.isOpen()) {
            return mic.writer;
        }
        AudioEncoder output = PlaybackSessionBase.primaryEngine;
        return (output != null) ? output.sink : null;
    }

    /** Ends the running capture: the writer stops and the sample file <details>/<label> is written. */
    public void createPresetSample(StatusListener listener) throws IOException {
        AudioWriter.ExportSettings plan = capturePlan;
        AudioWriter recorder = captureWriter();
        if (plan == null || recorder == null) {
            return;
        }
        recorder.stop();
        if (plan.output != null) {
            writeWave(recorder, plan, SampleFileHelper.joinPath(plan.details, plan.label) + SampleFileHelper.getFolderExtension(8), listener);
        }
        if (listener != null) {
            listener.onStart();
        }
    }

    /** The capture has been saved or dropped. */
    public void onLoadFinished() {
        capturePlan = null;
        needsRefresh = true;
    }

    public AudioWriter.ExportSettings getCapturePlan() {
        return capturePlan;
    }

    /** The running capture, null once it has ended. */
    public AudioWriter.ExportSettings getInstantRecording() {
        AudioWriter recorder = captureWriter();
        return (recorder != null && recorder.isRunning()) ? capturePlan : null;
    }

    public AudioEncoder getActiveEngine() {
        return encoder;
    }

    // ---- tracks and selection ----

    public Sequencer2 getActiveSequencer() {
        return sequencer;
    }

    /** The track after the selected one, in type order, back to the first after the last. */
    public Sequencer2 getNextTrack() {
        if (tracks.length == 0) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == sequencer) {
                index = i;
            }
        }
        return tracks[(index + 1) % tracks.length];
    }

    public void setSelectedTrack(Sequencer2 track) {
        if (track == null) {
            return;
        }
        int index = (track.sequencerType == 0) ? indexOf(instrumentTracks, track)
                : ((track.sequencerType == 1) ? indexOf(audioTracks, track) : 0);
        selectTrack(index, track.sequencerType);
        altA = indexOf(tracks, track);
    }

    /** The pattern button of track type index: the track's row is chosen for the pattern switch that follows. */
    public void dispatchSwitch(int index, int type) {
        selectTrack(index, type);
    }

    public void syncTrackRoute(int index, int type, boolean emit) {
        if (type == 0) {
            selectedSynthBank = index;
        } else {
            selectedBank = index;
        }
    }

    public void applyTrackEnable(boolean emit) {
        needsRefresh = true;
    }

    public void sendSysex(boolean emit) {
        needsRefresh = true;
    }

    public void updateSlotLeds(boolean emit) {
        needsRefresh = true;
    }

    /** Every track jumps to pattern index now, dropping what it had queued. */
    public void setIndexAll(int index, boolean force) {
        for (Sequencer2 track : tracks) {
            track.clearQueue();
            track.jumpTo(index, force);
        }
        needsRefresh = true;
    }

    /** The pattern switches that the tracks queued for their next pattern end are dropped. */
    public void cancelPatternSelect() {
        for (Sequencer2 track : tracks) {
            track.clearQueue();
        }
        queuedIndex = -1;
    }

    /** The song in the editor; null before the tracks are built. */
    public Sequencer3 getSong() {
        return initialized ? this : null;
    }

    /** The copied pattern replaces pattern target of the track. */
    public void pasteTrack(int index, int type, int target) {
        Sequencer2 track = getTrack(type, index);
        Sequencer2 source = getTrack(cursorY, cursorX);
        if (track == null || source == null) {
            return;
        }
        if (source == track) {
            if (track.pendingIndex != recordIndex) {
                track.beginCopy(recordIndex, null, null);
            }
            track.pasteInto(target);
        } else {
            BandLayout copy = PopupController.copyPattern(track.getPattern(target));
            PopupController.copyPatternInto(source.getPattern(recordIndex), copy, new FlagSet(true), null);
            track.replaceAndCollect(copy, target);
            track.markChanged();
        }
        clearCursor();
        markModified();
    }

    /** The copied pattern and pattern target of the track trade places. */
    public void swapTracks(int index, int type, int target) {
        Sequencer2 track = getTrack(type, index);
        Sequencer2 source = getTrack(cursorY, cursorX);
        if (track == null || source == null) {
            return;
        }
        if (source == track) {
            track.beginMove(recordIndex, null);
            track.swapPatterns(target);
        } else {
            FlagSet all = new FlagSet(true);
            BandLayout toTarget = PopupController.copyPattern(track.getPattern(target));
            PopupController.copyPatternInto(source.getPattern(recordIndex), toTarget, all, null);
            BandLayout toSource = PopupController.copyPattern(source.getPattern(recordIndex));
            PopupController.copyPatternInto(track.getPattern(target), toSource, all, null);
            track.replaceAndCollect(toTarget, target);
            source.replaceAndCollect(toSource, recordIndex);
            track.markChanged();
            source.markChanged();
        }
        clearCursor();
        markModified();
    }

    // ---- the pattern copy dialogs ----
    // (index, type) names a track, pattern one of its patterns. A copy is started on its track
    // (Sequencer2.beginCopy) and the copy cursor points at it until it goes to its targets.

    /** Selects the track and hands it back. */
    public Sequencer2 selectPattern(int index, int type) {
        selectTrack(index, type);
        return getTrack(type, index);
    }

    /** A new copy replaces one not yet pasted; a pattern switched while paused is written back first. */
    public void beginCopy() {
        flushIfPaused();
        clearCursor();
    }

    /** Pattern of the track is the copy source, its tracks remapped by order when given. */
    public void copyPatternWithIndices(int index, int type, int pattern, FlagSet flags, int[] order) {
        getTrack(type, index).beginCopy(pattern, flags, order);
        cursorX = index;
        cursorY = type;
        recordIndex = pattern;
        pendingLoad = false;
    }

    /** The copy goes into the targets of its track, every pattern when targets is null. */
    public void runCopy(int[] targets, ConfirmCallback done) {
        Sequencer2 source = getTrack(cursorY, cursorX);
        if (source == null) {
            return;
        }
        source.reorderPatterns(targets, done);
        clearCursor();
        markModified();
    }

    /** The pattern is copied into every pattern of its track. */
    public void copyPatternSimple(int index, int type, int pattern, FlagSet flags) {
        copyPatternWithIndices(index, type, pattern, flags, null);
        runCopy(null, null);
    }

    /** The pattern overwrites the same pattern of every other track of its kind. */
    public void copyPatternFlagged(int index, int type, int pattern, FlagSet flags) {
        Sequencer2 source = getTrack(type, index);
        Sequencer2[] kind = (type == 0) ? instrumentTracks : ((type == 1) ? audioTracks : new Sequencer2[0]);
        for (Sequencer2 track : kind) {
            if (track != source) {
                BandLayout copy = PopupController.copyPattern(track.getPattern(pattern));
                PopupController.copyPatternInto(source.getPattern(pattern), copy, flags, null);
                track.replaceAndCollect(copy, pattern);
                track.markChanged();
            }
        }
        markModified();
    }

    /** A copy waits for its destination. */
    public boolean isBusy() {
        return hasCursor();
    }

    public void clearSlot(int index, int type, int pattern) {
        getTrack(type, index).clearPattern(pattern);
        markModified();
    }

    public void refreshView(int index, int type) {
        needsRefresh = true;
    }

    // A scene is one pattern index over every track.

    /** Scene pattern of every track is copied, for the destination chosen next. */
    public void selectOverride(int pattern, FlagSet flags) {
        for (Sequencer2 track : tracks) {
            track.beginCopy(pattern, flags, null);
        }
        overrideIndex = pattern;
        overrideActive = false;
    }

    /** Scene pattern of every track is moved to the destination chosen next. */
    public void overrideTrack(int pattern, FlagSet flags) {
        for (Sequencer2 track : tracks) {
            track.beginMove(pattern, flags);
        }
        overrideIndex = pattern;
        overrideActive = true;
    }

    /** Scene pattern goes into every other scene. */
    public void applyToAll(int pattern, FlagSet flags) {
        for (Sequencer2 track : tracks) {
            track.beginCopy(pattern, flags, null);
            track.reorderPatterns(null, null);
        }
        markModified();
    }

    /** The scene: pattern of every track goes into all its other patterns, every part. */
    public void applyEach(int pattern) {
        applyToAll(pattern, null);
    }

    /** The copy menu closes: the screens leave their copy state. */
    public void toggleMode() {
        clearCursor();
        needsRefresh = true;
    }

    public void applyTrackChange(int index, int type) {
        needsRefresh = true;
    }

    public void applyTrackState(boolean refresh, int type) {
        needsRefresh = true;
    }

    // ---- live notes of the sound test ----

    /** A key of audio track index goes down, as on its keyboard. */
    public void setStepLevel(int index, byte note, byte velocity, boolean live) {
        playNote(audioTracks[index], note, velocity);
    }

    /** The key goes up again. */
    public void onStepOn(int index, byte note, boolean live, boolean release) {
        stopNote(audioTracks[index], note);
    }

    /** The pad whose sample was browsed or loaded becomes the selected track. */
    public void updateInstrument(int index, byte velocity, boolean live) {
        selectTrack(index, 0);
        onDrumNoteRecorded(index, (byte) -128, velocity, live, false);
    }

    public void setLastLoaded(int slot) {
        lastLoaded = slot;
    }

    /** A loaded sample set is part of the song. */
    public void finishSampleSet() {
        markModified();
        needsRefresh = true;
    }

    // ---- bound views ----

    public void attachRenderer(ParameterPanel panel) {
        parameterPanel = panel;
        showTransport();
    }

    /** Shows the project's name and the realtime toggle on the control panel. */
    public void attachStatusViews(ProjectLabelView label, ProgressPanel progress) {
        projectLabel = label;
        progressPanel = progress;
        showProjectName();
        label.setToggle(realtime);
        showTempoFigure();
    }

    /** The control bar's label: the project's name as it was last saved, loaded or restored. */
    private void showProjectName() {
        if (projectLabel != null) {
            projectLabel.setProjectName(origName);
        }
    }

    /** Each tempo change shows on the control bar's screen. */
    @Override
    public void setBpmValue(double value) {
        super.setBpmValue(value);
        showTempoFigure();
    }

    /** The control bar's number: the tempo, as "120.5 BPM". */
    private void showTempoFigure() {
        final ProjectLabelView label = projectLabel;
        if (label != null) {
            final String figure = label.numberText.getResources().getString(StringIds.strBpmFormat,
                    NumberFormats.formatDecimalOptionalPad((float) getBpm(), false));
            label.numberText.post(new Runnable() {
                public void run() {
                    label.numberText.setText(figure);
                }
            });
        }
    }

    /** The transport row's state for the page that shows (see TransportButtons.setState), -1 none. */
    private int pagerState = -1;

    /**
     * A page shows: the control bar's label leads to the mixer (toMixer) or to the song, and the
     * transport row marks the pager button of the page.
     */
    public void showPage(int page, boolean toMixer) {
        if (projectLabel != null) {
            projectLabel.setActionState(toMixer, false);
        }
        pagerState = page == ScreenManager.screenV || page == ScreenManager.screenY ? 0
                : page == ScreenManager.screenX || page == ScreenManager.screenA ? 1
                : page == ScreenManager.screenW || page == ScreenManager.screenZ ? 2 : page == ScreenManager.screenU ? 3 : -1;
        if (transportView != null) {
            bindPadView(transportView);
        }
    }

    /** The transport row; its pager buttons are there only for instrument and audio tracks. */
    public void bindPadView(TransportButtons buttons) {
        transportView = buttons;
        if (buttons.prevButton != null) {
            buttons.setState(pagerState);
        }
        // the row under the track pages: Play sound, Solo and Mute of the selected track
        if (buttons.pressButton != null) {
            bindPlaySound(buttons.pressButton, -1, -1);
            bindFlagToggle(buttons.firstToggle, -1, -1, true);
            bindFlagToggle(buttons.secondToggle, -1, -1, false);
        }
    }

    /** A new bar: the arranger's grid, and so the clips that lane taps make, follow it at once. */
    @Override
    public void setTimeSignature(int division, int beatCount) {
        super.setTimeSignature(division, beatCount);
        showGrid();
        if (arrangerPanel != null) {
            arrangerPanel.redrawScale();
        }
    }

    /** The arranger's grid follows the bar and its beats, and its info box shows both. */
    private void showGrid() {
        LinkedModeState.setGridUnit(getRate());
        LinkedModeState.setStepUnit(1.0 / getDivision());
        if (arrangerPanel != null) {
            arrangerPanel.setQuantizeText(getRate(), 1.0 / getDivision());
        }
    }

    /**
     * The arranger hands over its finished panel: the grid follows the bar and its beats, taps and
     * drags on the lanes go to the panel's touch handler, and each lane shows its track's clips,
     * mute and solo. The zoom buttons halve or double the scale.
     */
    public void bindScrollControls(final ArrangerPanel panel) {
        arrangerPanel = panel;
        showGrid();
        panel.setPixelRatio(1.0f);
        panel.setVerticalZoom(getMaxTrackLength());
        panel.setHorizontalZoom(arrangerZoom);
        panel.setDragMode(1);
        updateMarkers(false);
        panel.zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrangerZoom = Math.min(16.0f, arrangerZoom * 2);
                panel.setHorizontalZoom(arrangerZoom);
            }
        });
        panel.zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrangerZoom = Math.max(1.0f, arrangerZoom / 2);
                panel.setHorizontalZoom(arrangerZoom);
            }
        });
        for (final ArrangerTrackRow lane : panel.lanes) {
            final Sequencer2 track = lane.arrangerState;
            EventTimeline timeline = track.timeline;
            EventTimeline.TimelineOps.normalize(timeline);
            // Each on event and the off that shares its label become one clip.
            for (int i = 0; i < timeline.size(); i++) {
                for (int j = i + 1; timeline.get(i).cmd == 1 && j < timeline.size(); j++) {
                    if (timeline.get(j).cmd == 0 && timeline.get(j).label.equals(timeline.get(i).label)) {
                        lane.addClip(timeline.get(i), timeline.get(j));
                        break;
                    }
                }
            }
            lane.setMuted(track.muted);
            lane.setSoloed(track.bypassed);
            lane.muteToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLaneFlag(track, false);
                    lane.setMuted(track.muted);
                }
            });
            lane.soloToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLaneFlag(track, true);
                    lane.setSoloed(track.bypassed);
                }
            });
        }
        showSelection();
    }

    /** A lane's, a dialog's or the transport row's mute or solo button flips its track's flag as the mixer strip's buttons do. */
    private void toggleLaneFlag(Sequencer2 track, boolean solo) {
        int index = track.selectedIndex;
        if (track.sequencerType == 0) {
            if (solo) {
                setTrackVisible(index, 28);
            } else {
                toggleSlotTrack(index, 29);
            }
        } else if (solo) {
            toggleSolo(index, 91);
        } else {
            toggleTrackMute(index, 92);
        }
    }

    public void attachFaderControl(FaderControl control) {
        faderControl = control;
    }

    public void clearPlayback() {
        parameterPanel = null;
    }

    public void release2() {
        projectLabel = null;
        progressPanel = null;
    }

    public void clearClock() {
        transportView = null;
    }

    public void release() {
        arrangerPanel = null;
    }

    public void releaseAll() {
        clearHandlers();
    }

    public void clearCaches3() {
        ledToggles = null;
        ledLabel = null;
        if (!sessionActive) {
            stopPlayTimer();
        }
    }

    public int getScreenMode() {
        return screenMode;
    }

    public void updateScreenMode() {
        screenMode = Math.max(0, selectedTrackType);
    }

    // ---- arranger ----

    /** Some instrument or audio track has an active pattern at position. */
    public boolean hasPlayableTrack(int position) {
        for (Sequencer2 track : tracks) {
            if ((track.sequencerType == 0 || track.sequencerType == 1) && isAudioPlayable(track, position)) {
                return true;
            }
        }
        return false;
    }

    /** Pattern position of an instrument or audio track is active. */
    public boolean isAudioPlayable(Sequencer2 track, int position) {
        return ((SequencerTrack) track.getPattern(position)).isActive();
    }

    public boolean isAudioMuted(Sequencer2 track, int position) {
        return track.muted;
    }

    /** The clips changed: the song loop end follows the longest track. */
    public void sendSyncState() {
        double length = getMaxTrackLength();
        if (length > 0.0) {
            targetPosition = getFormattedRate(length);
            updateMarkers(false);
        }
    }

    /** Patterns past EmulatorCore.threshold are not part of this version. */
    public void showTrackCount(Context context) {
        showLimitNotice(context);
    }

    public void showLimitNotice(Context context) {
        Toast.makeText(context, context.getResources().getString(StringIds.demoMessage), Toast.LENGTH_LONG).show();
    }

    // ---- the settings screen's hooks ----

    public void resetLoopState() {
        needsRefresh = true;
    }

    public void pushTimeToTimers() {
        tickDisplays();
    }

    public void refreshStepButtons() {
        ledStep = -1;
        needsRefresh = true;
    }

    public void resetDragState() {
        needsRefresh = true;
    }

    public void resetGlobal() {
        selectedBank = -1;
        selectedSynthBank = -1;
    }

    // The screens redraw what changed on the next display tick.

    public void refresh() {
        needsRefresh = true;
    }

    public void refreshSteps() {
        needsRefresh = true;
    }

    public void refreshStepView() {
        needsRefresh = true;
    }

    public void refreshStepLabels() {
        needsRefresh = true;
    }

    public void refreshMeters() {
        needsRefresh = true;
    }

    public void refreshStrips() {
        needsRefresh = true;
    }

    public void refreshSliderRanges() {
        needsRefresh = true;
    }

    public void refreshTracks(boolean all, int type) {
        needsRefresh = true;
    }

    public void refreshSlots(int type) {
        needsRefresh = true;
    }

    public void refreshSynthPanels(int index) {
        needsRefresh = true;
    }

    public void refreshIndicator() {
        needsRefresh = true;
    }

    public void refreshAftertouch() {
        needsRefresh = true;
    }

    public void refreshSamples() {
        needsRefresh = true;
    }

    public void refreshChannels() {
        needsRefresh = true;
    }

    public void updateSampleViews() {
        needsRefresh = true;
    }

    /** The session ends: timers stop and the screens' handlers go. */
    public void releaseSession() {
        stopPlayTimer();
        stopScheduledTask();
        clearHandlers();
    }

    // ---- H2: members that the mixer, pattern and dialog screens call ----
    // Mixer and pattern screen views bound while their page or dialog is open. Modes of the effect
    // slots: 0 instrument track, 1 audio track, 2 send effects (controlTrack), 3 aux effects
    // (auxTrack).

    /** The MIDI sync mode chosen on the mixer screen, 0 to 4. */
    public int editMode2;
    /** The pad grid's display mode: 1 mute, 2 on, 3 solo. */
    public int displayMode = 1;
    /** The pattern that the mask dialogs apply to. */
    public int patternIndex;
    /** Long-pressed group toggles of the track dialog: mute, solo, arm and monitor group. */
    public boolean sharedFlag;
    public boolean lockedFlag;
    public boolean loopFlag;
    public boolean monitorFlag;
    /** Per mode, track and slot: the slot panel shows its second page. */
    public boolean[][][] enabledFlags = new boolean[4][Math.max(EmulatorCore.pageSize, EmulatorCore.lineCount)][4];
    /** The slot menu row of mode 0, while that menu is open. */
    public ToggleHolder boundRow;

    private final ToggleHolder[] slotRows = new ToggleHolder[4];
    private final XyPadPanel[][] slotPanels = new XyPadPanel[4][];
    private final Object[] paramRows = new Object[4];
    private final Object[] paramPanels = new Object[4];
    private final Object[] controlHolders = new Object[4];
    private Handler pageHandler;
    private KnobPanel[] mixerViews;
    private Handler panelHandler;
    private KnobTogglePanel knobRow;
    private TwoToggleStatePanel toggleRow;
    private ParamLabelPanel labelRow;
    private ParamControl valueRow;
    private MeterPanel meterRow;
    private ModeTogglePanel modePanel;
    /** The step slots of the mixer screen, while it is open. */
    public SliderButton[] blinkers;
    private TooltipValueControl[] trackButtons;
    private SectionPanel sectionPanel;
    private CounterPanel sectionCounter;
    private ButtonStyleUpdater styleUpdater;
    private CheckboxGroup controls;
    private SlotPanel[] gridRows;
    private BackgroundStatePanel editPanel;
    private ValueButtonController[] gridTrackViews;
    private LabelButtonControl transportButtons;
    private CounterPanel barCounter;
    private CounterPanel beatCounter;
    private TriStateButtonControl displayModel;
    private MultiStateButtonGroup buttonGroup;

    /**
     * The effect slots of a track: type 0 and 1 the insert effects of instrument or audio track
     * index, 2 the send channels and 3 the aux effects. Null when there is no such track.
     */
    public ParamPatch[] getTrackNotes(int index, int type) {
        switch (type) {
            case 0:
            case 1: {
                Sequencer2 track = getTrack(type, index);
                return track == null ? null : ((SequencerTrack) track.currentPattern).sequence.steps;
            }
            case 2:
                return controlTrack == null ? null : ((MultiChannelView) controlTrack.currentPattern).channels;
            case 3:
                return auxTrack == null ? null : ((MultiTrack) auxTrack.currentPattern).tracks;
            default:
                return null;
        }
    }

    /** Chooses effect program of an instrument track's insert slot and sends its type id. */
    public void sendNote(int index, ParamPatch slot, byte program, int typeId) {
        selectEffect(slot, program);
        instrumentTracks[index].emitDrumGlobalParam(index, typeId, program, -1, -1, false);
        updateTrackEffects(index, 0);
    }

    /** The same for an audio track's insert slot. */
    public void applyControlValue(int index, ParamPatch slot, byte program, int typeId) {
        selectEffect(slot, program);
        audioTracks[index].emitSynthSingleParam(index, typeId, program, -1, -1, false);
        updateTrackEffects(index, 1);
    }

    /** Chooses the program of send effect slot. */
    public void applySendValue(int slot, byte program, int typeId) {
        selectEffect(getTrackNotes(0, 2)[slot], program);
        controlTrack.emitGlobalParam(typeId, program, -1, -1);
        markModified();
    }

    /** Chooses the program of aux effect slot. */
    public void applyTrackValue(int slot, byte program, int typeId) {
        selectEffect(getTrackNotes(0, 3)[slot], program);
        auxTrack.emitGlobalParam(typeId, program, -1, -1);
        markModified();
    }

    /** The chosen effect takes the slot's values, which its sliders show, as when its pattern starts. */
    private static void selectEffect(ParamPatch slot, byte program) {
        slot.programIndex = program;
        slot.synthParams.selectEffect(program);
        if (slot.baseline == null) {
            slot.createBaseData();
        }
        if (slot.extra == null) {
            slot.createExtraData();
        }
        slot.notifyChanged();
    }

    /** The insert effects of a track changed: the track renders them from the next step. */
    public void updateTrackEffects(int index, int type) {
        Sequencer2 track = getTrack(type, index);
        if (track != null) {
            track.markChanged();
        }
        markModified();
    }

    /** The send effects changed. */
    public void sendCurrentState() {
        controlTrack.markChanged();
        markModified();
    }

    public void refreshKeyboardPanel() {
        auxTrack.markChanged();
        needsRefresh = true;
    }

    /**
     * Shows an effect slot: its effect's name and control labels, whether it has a second
     * page, and its static switches: tempo sync (0), stereo (1), the on switch of an effect that
     * has one (2), the waveform of its modulation (3) and its inversion (4).
     */
    public void fillDisplayRow(XyPadPanel panel, EfxProvider efx, boolean secondPage, boolean mirror) {
        EffectBase effect = efx.hasEffect() ? efx.getCurrentEffect() : null;
        if (effect == null) {
            panel.setState(efx.getEffectName(efx.getCurrentIndex()), null, null, null, null, false, false, false, false, 0, false, 0, secondPage, false);
            return;
        }
        // The sliders show the labels of the page they set, the pad's second thumb the other's.
        String[] labels = { effect.primaryShortLabel, effect.secondaryShortLabel, effect.tertiaryShortLabel, effect.quaternaryShortLabel };
        int first = secondPage ? 2 : 0;
        panel.setState(effect.getDisplayName(), labels[first], labels[first + 1], labels[2 - first], labels[3 - first],
                effect.hasDefaultValue, effect.useTable, effect.isStereo, effect.hasGain, effect.mode, effect.enabled, efx.getStaticValue(3), secondPage, effect.hasGain);
        panel.setToggleA(efx.getStaticValue(4) == 1);
    }

    // ---- bound views ----

    /** The slot menu of a mode opens: its panels show the selected track's effect slots. */
    public void bindRow(ToggleHolder row, XyPadPanel[] panels, int mode) {
        slotRows[mode] = row;
        slotPanels[mode] = panels;
        if (mode == 0) {
            boundRow = row;
        }
        // a track's slot menu has a play row: Play and Solo
        if (row.pressButton != null) {
            bindPlaySound(row.pressButton, mode, panels[0].selectedIndex);
            bindFlagToggle(row.toggle, mode, panels[0].selectedIndex, true);
        }
        for (int i = 0; i < panels.length; i++) {
            bindEffectControls(panels[i], mode, i);
        }
        refreshSlotPanels(mode);
    }

    /**
     * The sliders and the pad of slot's panel set its effect's values: the left slider and the
     * pad's vertical axis the first (0), the right slider and the horizontal axis the second (1),
     * or on the second page, which the Secondary button shows and Primary leaves, the third (3)
     * and fourth (4). The power toggle switches the effect on and off (2 pauses it).
     */
    private void bindEffectControls(final XyPadPanel panel, final int mode, final int slot) {
        final int track = mode < 2 ? panel.selectedIndex : 0;
        ParamPatch[] slots = getTrackNotes(track, mode);
        if (slots == null || slot >= slots.length) {
            return;
        }
        final ParamPatch effect = slots[slot];
        final boolean[] secondPage = enabledFlags[mode][Math.max(track, 0)];
        showPage(panel, effect, secondPage[slot]);
        VerticalSeekBar.OnSeekBarChangeListener sliders = new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    setEffectValue(effect, mode, track, (bar == panel.sliderX ? 0 : 1) + (secondPage[slot] ? 3 : 0), progress);
                }
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar bar) {}
            @Override
            public void onStopTrackingTouch(VerticalSeekBar bar) {}
        };
        panel.sliderX.setOnSeekBarChangeListener(sliders);
        panel.sliderY.setOnSeekBarChangeListener(sliders);
        panel.xyPad.setOnXyPadChangeListener(new XyPad.OnXyPadChangeListener() {
            @Override
            public void onPositionChanged(XyPad pad, int x, int y, boolean fromUser) {
                if (fromUser) {
                    int first = secondPage[slot] ? 3 : 0;
                    setEffectValue(effect, mode, track, first, y);
                    setEffectValue(effect, mode, track, first + 1, x);
                    panel.sliderX.setProgress(y);
                    panel.sliderY.setProgress(x);
                }
            }
            @Override
            public void onTouchStarted(XyPad pad) {}
            @Override
            public void onTouchEnded(XyPad pad) {}
        });
        panel.setToggleChecked(effect.baseline[2] == 0);
        panel.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEffectValue(effect, mode, track, 2, panel.toggleButton.isChecked() ? 0 : 1);
                panel.setToggleChecked(effect.baseline[2] == 0);
            }
        });
        View.OnClickListener pages = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondPage[slot] = v == panel.secondaryButtonB;
                showPage(panel, effect, secondPage[slot]);
                refreshSlotPanels(mode);
            }
        };
        panel.secondaryButton.setOnClickListener(pages);
        panel.secondaryButtonB.setOnClickListener(pages);
        // The switches below the pages set the effect's statics 0 to 4 (see fillDisplayRow); the
        // waveform button steps through the seven waveforms.
        final View[] switches = { panel.toggleB, panel.toggleC, panel.toggleD, panel.stepButton, panel.toggleA };
        for (int i = 0; i < switches.length; i++) {
            final int param = i;
            switches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EfxProvider efx = effect.synthParams;
                    int value = param == 3 ? (efx.getStaticValue(3) + 1) % 7 : ((CompoundButton) v).isChecked() ? 1 : 0;
                    efx.setStaticParam(param, (byte) value);
                    if (effect.extra == null) {
                        effect.createExtraData();
                    }
                    effect.extra[param] = efx.getStaticValue(param);
                    getTrack(mode < 2 ? mode : 5 - mode, track).markChanged();
                    markModified();
                    refreshSlotPanels(mode);
                }
            });
        }
    }

    /** The panel's buttons, sliders and pad show the first page of the effect's values or the second. */
    private static void showPage(XyPadPanel panel, ParamPatch effect, boolean second) {
        int first = second ? 3 : 0;
        panel.setSecondaryIndex(second ? 1 : 0);
        panel.setViewFlipped(second);
        panel.sliderX.setProgress(effect.baseline[first]);
        panel.sliderY.setProgress(effect.baseline[first + 1]);
        panel.xyPad.setProgressXY(effect.baseline[first + 1], effect.baseline[first]);
        panel.xyPad.setSecondaryProgressXY(effect.baseline[4 - first], effect.baseline[3 - first]);
    }

    /** The value goes to the effect and to the slot's values, which the pattern restores when it starts. */
    private void setEffectValue(ParamPatch effect, int mode, int track, int param, int value) {
        effect.synthParams.setParamValue(param, (byte) value);
        effect.baseline[param] = (byte) value;
        // Modes 2 and 3 are the send and aux effects of the control and aux tracks (types 3 and 2).
        getTrack(mode < 2 ? mode : 5 - mode, track).markChanged();
        markModified();
    }

    private void refreshSlotPanels(int mode) {
        XyPadPanel[] panels = slotPanels[mode];
        if (panels == null) {
            return;
        }
        for (int i = 0; i < panels.length; i++) {
            XyPadPanel panel = panels[i];
            int track = mode < 2 ? panel.selectedIndex : 0;
            ParamPatch[] slots = getTrackNotes(track, mode);
            if (slots != null && i < slots.length) {
                fillDisplayRow(panel, slots[i].synthParams, enabledFlags[mode][Math.max(track, 0)][i], false);
            }
        }
    }

    /** The slot menu of a mode closed. */
    public void clearSlotEntry(int mode) {
        slotRows[mode] = null;
        slotPanels[mode] = null;
        if (mode == 0) {
            boundRow = null;
        }
    }

    /**
     * The parameter dialog of track mode 0 or 1, or of the master (2), opens. Its three sections
     * are the bands of the EQ: their sliders set the Freq, Q and Gain params that
     * DialogPage.createLabels names, from 17, 42 or 2 on, and their power toggles the bands' on
     * switches, static params from 51 (mode 1) or 2 on. The panel's slider sets the volume as the
     * strip's fader does, and its mute and solo toggles act as the strip's.
     */
    public void bindRows(SeekBarPanel[] sections, SliderTogglePanel panel, int mode) {
        paramRows[mode] = sections;
        paramPanels[mode] = panel;
        final int index = panel.selectedIndex;
        final boolean instrument = mode == 0;
        Sequencer2 track = getTrack(mode == 2 ? 3 : mode, index);
        ParameterHolder source = mode == 2 ? PlaybackSessionBase.secondaryEngine : trackSource(track);
        int param = instrument ? 17 : mode == 1 ? 42 : 2;
        int band = mode == 1 ? 51 : 2;
        // the low and high bands' shelf/peak switches follow the three on switches
        bindShapeButton(sections[0], source, track, band + 3);
        bindShapeButton(sections[2], source, track, band + 4);
        for (SeekBarPanel section : sections) {
            // each slider's caption above it names what it sets and shows its value
            bindParamSlider(section.levelSlider, section.titleView, StringIds.eqFreqValue, source, track, param++, 0);
            bindParamSlider(section.panSlider, section.valueView, StringIds.eqQValue, source, track, param++, 0);
            bindParamSlider(section.depthSlider, section.unitView, StringIds.eqGainValue, source, track, param++, 100);
            bindPowerToggle(section, source, track, band++);
        }
        bindParamSlider(panel.levelSlider, null, 0, source, track, instrument ? 27 : 1, 0);
        if (mode < 2) {
            bindFlagToggle(panel.muteToggle, mode, index, false);
            bindFlagToggle(panel.powerToggle, mode, index, true);
            bindPlaySound(panel.pressButton, mode, index);
        }
    }

    /** A section's power toggle switches its band, static param of source, on and off and shows it. */
    private void bindPowerToggle(final SeekBarPanel section, final ParameterHolder source, final Sequencer2 track, final int param) {
        section.setToggleChecked(source.getStaticValue(param) == 1);
        section.powerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source.setStaticParam(param, (byte) (section.powerToggle.isChecked() ? 1 : 0));
                section.setToggleChecked(source.getStaticValue(param) == 1);
                track.markChanged();
                markModified();
            }
        });
    }

    /**
     * A band's shelf/peak button switches its shape, static param of source (0 a shelf, 1 a
     * peak), and shows it; a shelf has no Q, so the band's Q slider is off while it is one.
     */
    private void bindShapeButton(final SeekBarPanel section, final ParameterHolder source, final Sequencer2 track, final int param) {
        showShape(section, source.getStaticValue(param));
        section.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source.setStaticParam(param, (byte) (1 - source.getStaticValue(param)));
                showShape(section, source.getStaticValue(param));
                track.markChanged();
                markModified();
            }
        });
    }

    private static void showShape(SeekBarPanel section, int shape) {
        section.setMode(shape);
        section.setPanEnabled(shape == 1);
    }

    /**
     * A dialog's slider shows and sets param of source, the engine part of track; offset is the
     * slider's place of the value 0 (100 for the gains, which run -100..100). A caption, if any,
     * shows the value in its format.
     */
    private void bindParamSlider(VerticalSeekBar slider, final TextView caption, final int format, final ParameterHolder source, final Sequencer2 track, final int param, final int offset) {
        if (offset != 0) {
            slider.setMax(100 + offset);
        }
        slider.setProgress(source.getParamValue(param) + offset);
        showParam(caption, format, source.getParamValue(param));
        slider.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    source.setParamValue(param, (byte) (progress - offset));
                    showParam(caption, format, source.getParamValue(param));
                    track.markChanged();
                    markModified();
                    showTrackFlags();
                }
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar bar) {}
            @Override
            public void onStopTrackingTouch(VerticalSeekBar bar) {}
        });
    }

    private static void showParam(TextView caption, int format, int value) {
        if (caption != null) {
            caption.setText(caption.getResources().getString(format, value));
        }
    }

    /** The parameter dialog of the send effects opens. */
    public void bindRows(ToggleHolder sections, XyPadPanel panel, int mode) {
        paramRows[mode] = sections;
        paramPanels[mode] = panel;
    }

    /** A parameter dialog closed. */
    public void clearSlot(int mode) {
        paramRows[mode] = null;
        paramPanels[mode] = null;
    }

    /** A control dialog opens; a track's has Play and Solo. */
    public void bindControlHolder(VisualizerPanel holder, int mode) {
        controlHolders[mode] = holder;
        if (holder.pressButton != null) {
            bindPlaySound(holder.pressButton, mode, holder.selected);
            bindFlagToggle(holder.toggleButton, mode, holder.selected, true);
        }
    }

    public void bindPadRow(ToggleHolder holder, int mode) {
        controlHolders[mode] = holder;
    }

    /** A control dialog closed. */
    public void clearPendingTask(int mode) {
        controlHolders[mode] = null;
    }

    /**
     * The mixer strips; handler rebuilds them when the tracks change. A strip's mute and solo
     * buttons flip its track's flags as the track dialog's do; its fader and knob set the track's
     * volume and panorama.
     */
    public void bindTrackViews(KnobPanel[] views, Handler handler) {
        mixerViews = views;
        pageHandler = handler;
        for (final KnobPanel strip : views) {
            if (strip == null || !(strip.isSelectedModeValid() || strip.isSelectedIndexValid())) {
                continue;
            }
            final boolean instrument = strip.isSelectedModeValid();
            final int index = instrument ? strip.selectedMode : strip.selectedIndex;
            Sequencer2 track = instrument ? instrumentTracks[index] : audioTracks[index];
            bindFlagToggle(strip.firstToggle, instrument ? 0 : 1, index, false);
            bindFlagToggle(strip.secondToggle, instrument ? 0 : 1, index, true);
            bindPlaySound(strip.pressButton, instrument ? 0 : 1, index);
            bindPages(strip, strip.listener, track.getCurrentPattern() / 16);
            // The fader sets the track's volume (param 27 of an instrument track's source, 1 of
            // an audio track's, 0..100) and the knob its panorama (param 2, -100..100).
            final int volumeParam = instrument ? 27 : 1;
            strip.slider.setProgress(trackSource(track).getParamValue(volumeParam));
            strip.knob.setMax(200);
            strip.knob.setProgress(trackSource(track).getParamValue(2) + 100);
            strip.slider.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setMixValue(instrument, index, volumeParam, progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(VerticalSeekBar bar) {}
                @Override
                public void onStopTrackingTouch(VerticalSeekBar bar) {}
            });
            strip.knob.setOnRotaryKnobChangeListener(new RotaryKnob.OnRotaryKnobChangeListener() {
                @Override
                public void onProgressChanged(RotaryKnob knob, int progress, boolean fromUser) {
                    if (fromUser) {
                        setMixValue(instrument, index, 2, progress - 100);
                    }
                }
                @Override
                public void onStartTrackingTouch(RotaryKnob knob) {}
                @Override
                public void onStopTrackingTouch(RotaryKnob knob) {}
            });
            // The mode button sends the track to none (-1) or one of the three aux effects in
            // turn: param 9 of an instrument track's source, 3 of an audio track's, which the
            // engine routes into that aux effect.
            final int sendParam = instrument ? 9 : 3;
            strip.setModeValue(trackSource(track).getParamValue(sendParam));
            strip.modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sequencer2 track = instrument ? instrumentTracks[index] : audioTracks[index];
                    int send = (trackSource(track).getParamValue(sendParam) + 2) % 4 - 1;
                    setMixValue(instrument, index, sendParam, send);
                    strip.setModeValue(send);
                }
            });
        }
        // The VU meters follow the tracks while the setting's "VU meters" option is on.
        if (MidiSetup.controlEnabled) {
            startEditTimer();
        }
    }

    /** The source of a track's current pattern, which the engine renders with its mix values. */
    private static AudioSourceBase trackSource(Sequencer2 track) {
        return track.currentPattern instanceof SynthTrack ? ((SynthTrack) track.currentPattern).synth.state
                : ((ChannelView2) track.currentPattern).panel.state;
    }

    private void setMixValue(boolean instrument, int index, int param, int value) {
        Sequencer2 track = instrument ? instrumentTracks[index] : audioTracks[index];
        trackSource(track).setParamValue(param, (byte) value);
        track.markChanged();
        markModified();
    }

    /**
     * The option buttons of a strip or rack row show its first eight pattern slots or its last
     * eight (the row's modes 0 and 1), and the bank buttons pick the bank whose patterns the
     * slots play, bank first.
     */
    private static void bindPages(final ProgressStrip strip, final ModeButtonGroup group, int bank) {
        if (strip != null) {
            strip.primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    strip.setMode(0);
                }
            });
            strip.secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    strip.setMode(1);
                }
            });
        }
        final CustomButton[] banks = { group.buttonOne, group.buttonTwo, group.buttonThree, group.buttonFour };
        for (int b = 0; b < banks.length; b++) {
            final int index = b;
            banks[b].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    group.setStateDelayed(index);
                }
            });
        }
        group.setStateDelayed(bank);
    }

    /**
     * The effect rack's rows; handler rebuilds them when the tracks change. The rows of the send
     * effects, aux effects and master tracks show their first page of slots, the snapshot row
     * its scenes; the send effects row's EQ and Effects buttons show as buttons.
     */
    public void bindPanels(KnobTogglePanel knobs, TwoToggleStatePanel toggles, ParamLabelPanel labels, ParamControl values, MeterPanel meters, Handler handler) {
        knobRow = knobs;
        toggleRow = toggles;
        labelRow = labels;
        valueRow = values;
        meterRow = meters;
        panelHandler = handler;
        if (knobs == null) {
            return;
        }
        ProgressStrip[] rows = { knobs, toggles, labels };
        Sequencer2[] tracks = { controlTrack, auxTrack, masterTrack };
        for (int i = 0; i < rows.length; i++) {
            bindPages(rows[i], rows[i].listener, tracks[i].getCurrentPattern() / 16);
            rows[i].setMode(0);
        }
        bindPages(null, values.modeGroup, 0);
        knobs.setFirstOn(false);
        knobs.setSecondOn(false);
    }

    public void releaseViews2() {
        knobRow = null;
        toggleRow = null;
        labelRow = null;
        valueRow = null;
        meterRow = null;
        panelHandler = null;
    }

    /** The open mixer or pattern page redraws its tracks. */
    private void rebuildPages() {
        needsRefresh = true;
        if (pageHandler != null) {
            pageHandler.sendEmptyMessage(0);
        }
        if (panelHandler != null) {
            panelHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The step page's sound panel: the selected drum track's sound, as its parameter list names
     * it. The sliders set base values of the track's engine state (a static value id, its lowest
     * and highest value, the name the value text shows), the toggles its on/off values and
     * statics, the three-word toggles the Amp, Filter and Pitch bits (1, 2, 4) of the mod
     * envelope's and the LFO's targets, the filter type toggles the filter's type (off when the
     * lit one is tapped), the pad the filter's cutoff and resonance, the envelope
     * button the mod envelope's type (linear or exponential), the wave button steps the LFO's
     * seven waves, the cycle button the track's fill-in mode (held: its fill-in hold) and the
     * eight roll buttons set the track's roll.
     */
    public void bindModePanel(ModeTogglePanel panel) {
        modePanel = panel;
        soundSliders = new VerticalSeekBar[] { panel.mainSeekBar, panel.seekBarTwo, panel.seekBarThree, panel.seekBarFour,
                panel.seekBarFive, panel.gainSeekBar, panel.voiceFilterSeekBar, panel.toneSeekBar,
                panel.voiceAmountSeekBar, panel.durationSeekBar, panel.voicePadSeekBar };
        soundTexts = new DynamicTextView[] { panel.mainValueText, panel.valueTextTwo, panel.valueTextThree, panel.valueTextFour,
                panel.valueTextFive, panel.gainValueText, panel.voiceFilterText, panel.toneValueText,
                panel.voiceAmountText, panel.durationValueText, panel.voicePadText };
        soundToggles = new CustomToggleButton[] { panel.bankToggle, panel.invertToggle, panel.toneToggle, panel.lfoRateToggle,
                panel.panInvertToggle, panel.autoPanToggle, panel.retoneToggle, panel.panToggle,
                panel.voiceThumpToggle, panel.voiceSawToggle, panel.voiceGapToggle,
                panel.voicePitchToggle, panel.voiceTailToggle, panel.voiceRateToggle };
        rollButtons = new CustomButton[] { panel.maxVoicesButton, panel.hybridVoicesButton, panel.stopVelocityButton,
                panel.stopNoteButton, panel.monoSharpButton, panel.stopGhostButton, panel.stopTrackButton,
                panel.stopAllButton };
        for (int i = 0; i < soundSliders.length; i++) {
            bindSoundSlider(soundSliders[i], SOUND_VALUES[i]);
        }
        for (int i = 0; i < soundToggles.length; i++) {
            bindSoundToggle(soundToggles[i], SOUND_TOGGLES[i]);
        }
        panel.lfoWaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParameterHolder source = selectedSound();
                if (source != null) {
                    source.setStaticParam(9, (byte) ((source.getStaticValue(9) + 1) % 7));
                    soundChanged();
                }
            }
        });
        // the pad moves the filter's cutoff (across) and resonance (up), 0..100, as their sliders do
        panel.xyPad.setOnXyPadChangeListener(new XyPad.OnXyPadChangeListener() {
            @Override
            public void onPositionChanged(XyPad pad, int x, int y, boolean fromUser) {
                ParameterHolder source = selectedSound();
                if (fromUser && source != null) {
                    source.setParamValue(11, (byte) x);
                    source.setParamValue(12, (byte) y);
                    soundChanged();
                }
            }
            @Override
            public void onTouchStarted(XyPad pad) {}
            @Override
            public void onTouchEnded(XyPad pad) {}
        });
        // each filter type toggle sets the filter's type (static value 10); the lit one turns the filter off (0)
        CustomToggleButton[] filterToggles = { panel.lowToggle, panel.midToggle, panel.highToggle,
                panel.lowAltToggle, panel.midAltToggle, panel.highAltToggle };
        for (int i = 0; i < filterToggles.length; i++) {
            final byte type = FILTER_TYPES[i];
            filterToggles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParameterHolder source = selectedSound();
                    if (source != null) {
                        source.setParamValue(10, (byte) (source.getParamValue(10) == type ? 0 : type));
                        soundChanged();
                    }
                }
            });
        }
        panel.modBypassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParameterHolder source = selectedSound();
                if (source != null) {
                    source.setParamValue(8, (byte) (1 - source.getParamValue(8)));
                    soundChanged();
                }
            }
        });
        // the track's fill-in mode (0 to 2) and, held, its fill-in hold
        panel.cycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSound() != null) {
                    PatternGrid grid = ((SynthTrack) sequencer.currentPattern).synth;
                    grid.cursor = (grid.cursor + 1) % 3;
                    soundChanged();
                }
            }
        });
        panel.cycleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedSound() != null) {
                    PatternGrid grid = ((SynthTrack) sequencer.currentPattern).synth;
                    grid.enabled = !grid.enabled;
                    soundChanged();
                }
                return true;
            }
        });
        for (int i = 0; i < rollButtons.length; i++) {
            final byte roll = (byte) i;
            rollButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedSound() != null) {
                        ((SynthTrack) sequencer.currentPattern).synth.savedParam = roll;
                        soundChanged();
                    }
                }
            });
        }
        showSound();
    }

    private VerticalSeekBar[] soundSliders;
    private DynamicTextView[] soundTexts;
    private CustomToggleButton[] soundToggles;
    private CustomButton[] rollButtons;
    /** The sound panel's sliders in order: static value id, lowest and highest value. */
    private static final int[][] SOUND_VALUES = { {1, 0, 100}, {3, 0, 100}, {4, 0, 100}, {5, -120, 120},
            {32, -120, 120}, {0, -100, 100}, {11, 0, 100}, {12, 0, 100}, {16, 0, 100}, {29, 0, 100}, {30, 0, 100} };
    private static final String[] SOUND_NAMES = { "Level", "Start", "Length", "Pitch", "Speed", "Accent",
            "Cutoff", "Resonance", "Env depth", "LFO rate", "LFO depth" };
    /**
     * The sound panel's toggles in order: the static value or static param they switch on and
     * off (sample reverse 6, mod envelope reverse 13; statics: normalize 0, LFO sync 8, LFO invert
     * 11, roll accent 7, LFO key sync 10, pitch/speed independent 12) and the bit they set of
     * the mod envelope's target (7) or the LFO's (28).
     */
    private static final int[][] SOUND_TOGGLES = { {6, 0}, {13, 0}, {-1, 0}, {-1, 8}, {-1, 11}, {-1, 7}, {-1, 10}, {-1, 12},
            {7, 1}, {7, 2}, {7, 4}, {28, 1}, {28, 2}, {28, 4} };

    /**
     * The filter type (static value 10, SynthSource.setChannelCode) of the filter type toggles:
     * low, mid and high pick low-pass (1), band-pass (3) and high-pass (2) at 12 dB; the alt
     * row's the 24 dB low-pass (5), the notch (4) and the 24 dB high-pass (6).
     */
    private static final byte[] FILTER_TYPES = { 1, 3, 2, 5, 4, 6 };
    /** The bits of ModeTogglePanel.setMode and setAltMode that light the low, mid and high toggle. */
    private static final byte[] FILTER_BITS = { 1, 4, 2 };

    /** The engine state of the selected drum track, null when another kind of track is selected. */
    private ParameterHolder selectedSound() {
        Sequencer2 track = sequencer;
        return track != null && track.sequencerType == 0 ? trackSource(track) : null;
    }

    private void soundChanged() {
        sequencer.markChanged();
        markModified();
        showSound();
    }

    private void bindSoundSlider(VerticalSeekBar slider, final int[] value) {
        slider.setMax(value[2] - value[1]);
        slider.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                ParameterHolder source = selectedSound();
                if (fromUser && source != null) {
                    source.setParamValue(value[0], (byte) (progress + value[1]));
                    soundChanged();
                }
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar bar) {}
            @Override
            public void onStopTrackingTouch(VerticalSeekBar bar) {}
        });
    }

    /** A toggle of the sound panel: a static param ({-1, param}), a static value ({param, 0}) or a target bit. */
    private void bindSoundToggle(final CustomToggleButton toggle, final int[] param) {
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParameterHolder source = selectedSound();
                if (source == null) {
                    return;
                }
                boolean on = toggle.isChecked();
                if (param[0] < 0) {
                    source.setStaticParam(param[1], (byte) (on ? 1 : 0));
                } else if (param[1] == 0) {
                    source.setParamValue(param[0], (byte) (on ? 1 : 0));
                } else {
                    int target = source.getParamValue(param[0]);
                    source.setParamValue(param[0], (byte) (on ? target | param[1] : target & ~param[1]));
                }
                soundChanged();
            }
        });
    }

    /** Whether a sound panel toggle's value is on. */
    private static boolean soundToggleOn(ParameterHolder source, int[] param) {
        if (param[0] < 0) {
            return source.getStaticValue(param[1]) == 1;
        }
        int value = source.getParamValue(param[0]);
        return param[1] == 0 ? value == 1 : (value & param[1]) != 0;
    }

    /** The sound panel shows the selected drum track's values and its sample's name. */
    private void showSound() {
        final ModeTogglePanel panel = modePanel;
        final ParameterHolder source = selectedSound();
        if (panel == null || source == null) {
            return;
        }
        final PatternGrid grid = ((SynthTrack) sequencer.currentPattern).synth;
        panel.mainSeekBar.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < soundSliders.length; i++) {
                    int value = source.getParamValue(SOUND_VALUES[i][0]);
                    soundSliders[i].setProgress(value - SOUND_VALUES[i][1]);
                    soundTexts[i].setText(SOUND_NAMES[i] + " " + value);
                }
                for (int i = 0; i < soundToggles.length; i++) {
                    soundToggles[i].setChecked(soundToggleOn(source, SOUND_TOGGLES[i]));
                }
                Drawable[] waves = { panel.triangleBackground, panel.sawBackground, panel.pulseBackground,
                        panel.randomBackground, panel.randomSmoothBackground, panel.triplePeakBackground, panel.sineBackground };
                panel.lfoWaveButton.setBackground(waves[Math.max(0, Math.min(6, source.getStaticValue(9)))]);
                Drawable[] on = { panel.maxVoicesOnBackground, panel.hybridVoicesOnBackground, panel.stopVelocityOnBackground,
                        panel.stopNoteOnBackground, panel.monoSharpOnBackground, panel.stopGhostOnBackground,
                        panel.stopTrackOnBackground, panel.stopAllOnBackground };
                Drawable[] off = { panel.maxVoicesOffBackground, panel.hybridVoicesOffBackground, panel.stopVelocityOffBackground,
                        panel.stopNoteOffBackground, panel.monoSharpOffBackground, panel.stopGhostOffBackground,
                        panel.stopTrackOffBackground, panel.stopAllOffBackground };
                for (int i = 0; i < rollButtons.length; i++) {
                    rollButtons[i].setBackground(grid.savedParam == i ? on[i] : off[i]);
                }
                panel.modBypassButton.setBackground(source.getParamValue(8) == 1
                        ? panel.envelopeExponentialBackground : panel.envelopeLinearBackground);
                String[] fills = { panel.cycleFirstText, panel.cycleSecondText, panel.cycleThirdText };
                panel.cycleButton.setText(fills[grid.cursor % 3]);
                panel.cycleButton.setBackground(grid.enabled ? (grid.cursor > 0 ? panel.cycleOnSelectedBackground : panel.cycleOffSelectedBackground)
                        : (grid.cursor > 0 ? panel.cycleOnBackground : panel.cycleOffBackground));
                panel.xyPad.setProgressXY(source.getParamValue(11), source.getParamValue(12));
                int type = source.getParamValue(10);
                byte upper = 0, lower = 0;
                for (int i = 0; i < FILTER_BITS.length; i++) {
                    upper |= type == FILTER_TYPES[i] ? FILTER_BITS[i] : 0;
                    lower |= type == FILTER_TYPES[i + 3] ? FILTER_BITS[i] : 0;
                }
                panel.setMode(upper);
                panel.setAltMode(lower);
                panel.swapLabel.setText(grid.defaultName());
                panel.detailView.setText(grid.getSampleInfo() == null ? null : grid.getSampleInfo().path);
            }
        });
    }

    /**
     * The step buttons: a tap sets or clears that step of the selected instrument track; their
     * sliders set a set step's value that the section panel's mode picks (setStepValue).
     */
    public void bindPadViews(SliderButton[] pads) {
        blinkers = pads;
        for (int i = 0; i < pads.length; i++) {
            final int step = i;
            pads[i].toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleStep(step);
                }
            });
            // SliderButton shows the values on a 0..256 scale
            pads[i].seekBar.setMax(256);
            pads[i].seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setStepValue(step, bar, progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(VerticalSeekBar bar) {}
                @Override
                public void onStopTrackingTouch(VerticalSeekBar bar) {}
            });
        }
        needsRefresh = true;
    }

    /**
     * A step slider moved to progress (0..256, as SliderButton shows the values): in mode 3 it
     * sets the step's velocity (mode, 1..127), in 4 its delay (scoreBase, 0..31 32nds of a step)
     * and in 5 its condition (scoreExtra, a label code), which the engine plays, and labels the
     * slider as the pattern row's LEDs do.
     */
    void setStepValue(int step, VerticalSeekBar bar, int progress) {
        Sequencer2 track = sequencer;
        if (track == null || track.sequencerType != 0 || isEditLocked()) {
            return;
        }
        RecentBuffer cell = ((SynthTrack) track.currentPattern).synth.cells[bankIndex3][step];
        switch (MidiSetup.retryCount) {
            case 3:
                cell.mode = (byte) ((progress * 126 + 128) / 256 + 1);
                bar.setLabel(String.valueOf(cell.mode));
                break;
            case 4:
                cell.scoreBase = (byte) ((progress * 31 + 128) / 256);
                bar.setLabel(String.valueOf(cell.scoreBase));
                break;
            case 5:
                cell.scoreExtra = (byte) Sequencer.getLabelCode((progress * 58 + 128) / 256);
                bar.setLabel(Sequencer.getLabel(cell.scoreExtra));
                break;
            default:
                return;
        }
        markModified();
    }

    /**
     * The section panel's third, fourth and fifth mode toggles turn the step sliders to the
     * steps' velocity, delay and condition (MidiSetup.retryCount 3 to 5); a second tap turns them
     * off.
     */
    private void bindSectionMode(final SectionPanel panel, final CustomToggleButton toggle, final int mode) {
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MidiSetup.retryCount = toggle.isChecked() ? mode : 0;
                panel.setMode(MidiSetup.retryCount);
                needsRefresh = true;
                redrawViews();
            }
        });
    }

    /** The twelve track buttons of the mixer page; a tap selects the instrument track, whose button is highlighted. */
    public void bindTrackButtons(TooltipValueControl[] buttons) {
        trackButtons = buttons;
        int selected = getSelectedBank2() - pageOffset * 12;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setHighlighted(i == selected);
            final int index = pageOffset * 12 + i;
            buttons[i].button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTrack(index, 0);
                    redrawViews();
                }
            });
        }
    }

    /** The counter's arrows shift the selected track's steps: the left arrow (incButton) back, the right forward. */
    public void bindSectionPanel(SectionPanel panel, CounterPanel counter) {
        sectionPanel = panel;
        sectionCounter = counter;
        bindSectionMode(panel, panel.modeThreeToggle, 3);
        bindSectionMode(panel, panel.modeFourToggle, 4);
        bindSectionMode(panel, panel.modeFiveToggle, 5);
        panel.setMode(MidiSetup.retryCount);
        bindArrows(counter, counter.incButton, counter.decButton, 0);
    }

    /**
     * A pair of arrows of a counter: kind 0 shifts the selected track's steps a step back or
     * forward, 1 rotates its banks up or down by one, 2 transposes its notes a semitone down or
     * up. The counter shows the moves since its last reset.
     */
    private void bindArrows(final CounterPanel counter, View back, View forward, final int kind) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNotes(counter, kind, false);
            }
        });
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNotes(counter, kind, true);
            }
        });
    }

    private void moveNotes(CounterPanel counter, int kind, boolean forward) {
        Sequencer2 track = sequencer;
        if (track == null || track.sequencerType > 1 || isEditLocked()) {
            return;
        }
        SequencerTrack pattern = (SequencerTrack) track.currentPattern;
        if (kind == 0 && forward) {
            pattern.applyFlags(true, false);
        } else if (kind == 0) {
            pattern.setAllFlags(true, false);
        } else if (kind == 1 && forward) {
            pattern.toggleFlags(true, false);
        } else if (kind == 1) {
            pattern.clearAllFlags(true, false);
        } else if (!(forward ? pattern.tryReduceLevel(false, 1) : pattern.tryAddLevel(false, 1))) {
            return;
        }
        if (forward) {
            counter.increment();
        } else {
            counter.decrement();
        }
        markModified();
        needsRefresh = true;
        redrawViews();
    }

    /** The sync mode button shows whether MIDI sync is on. */
    public void bindStyleUpdater(ButtonStyleUpdater updater) {
        styleUpdater = updater;
        showSyncMode();
    }

    private void showSyncMode() {
        if (styleUpdater != null) {
            if (editMode2 == 0) {
                styleUpdater.setPrimaryOff();
            } else {
                styleUpdater.setPrimaryOn();
            }
        }
    }

    /** The mixer screen closed. */
    public void clearState() {
        modePanel = null;
        blinkers = null;
        trackButtons = null;
        sectionPanel = null;
        sectionCounter = null;
        styleUpdater = null;
        controls = null;
    }

    public void bindControls(CheckboxGroup group) {
        controls = group;
    }

    public void releaseControls() {
        controls = null;
    }

    public void setSyncMode(int mode) {
        editMode2 = mode;
        showSyncMode();
        markModified();
    }

    /** The sync mode after the current one, 0 to 4 in turn. */
    public int nextStepCount() {
        return (editMode2 + 1) % 5;
    }

    // The pad grid page.

    public void bindRows(SlotPanel[] rows) {
        gridRows = rows;
        for (int r = 0; r < rows.length; r++) {
            for (int step = 0; step < rows[r].labelButtons.length; step++) {
                bindStepCell(rows[r].labelButtons[step].labelButton, (byte) ((keyOctave + 1) * 12 + r), step);
            }
            rows[r].setNumberedText(keyOctave + r / 12);
        }
    }

    public void unbindRows() {
        gridRows = null;
    }

    /** The bank LEDs; the paging arrows show the selected track's previous or next bank. */
    public void bindEditPanel(BackgroundStatePanel panel) {
        editPanel = panel;
        panel.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBank(bankIndex3 - 1);
            }
        });
        panel.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBank(bankIndex3 + 1);
            }
        });
    }

    private void showBank(int bank) {
        if (sequencer != null && bank >= 0 && bank < sequencer.getBankCount()) {
            bankIndex3 = bank;
            needsRefresh = true;
            redrawViews();
        }
    }

    /** The twelve audio track buttons; the selected track's is highlighted, a tap selects the track. */
    public void bindTrackViews(ValueButtonController[] views) {
        gridTrackViews = views;
        showTrackViews(views);
    }

    private void showTrackViews(ValueButtonController[] views) {
        int selected = getSelectedBank();
        for (int i = 0; i < views.length; i++) {
            views[i].setHighlight(i == selected);
            final int index = i;
            views[i].button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTrack(index, 1);
                    redrawViews();
                }
            });
        }
    }

    public void unbindTrackViews() {
        gridTrackViews = null;
    }

    /**
     * The board's left and right arrows shift the selected track's steps, its down and up arrows
     * transpose it, its scroll buttons show its rows an octave lower or higher.
     */
    public void bindTransportButtons(LabelButtonControl buttons, CounterPanel bars, CounterPanel beats) {
        transportButtons = buttons;
        barCounter = bars;
        beatCounter = beats;
        bindArrows(bars, bars.decButton, bars.incButton, 0);
        bindArrows(beats, beats.decButton, beats.incButton, 2);
        scrollRows(buttons.navButton1, -1);
        scrollRows(buttons.navButton2, 1);
    }

    /** A scroll button moves the board's rows by an octave, within octaves 0 to 8, and they show its notes. */
    private void scrollRows(View button, final int octaves) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyOctave = Math.max(0, Math.min(keyOctave + octaves, 8));
                bindRows(gridRows);
                needsRefresh = true;
                redrawViews();
            }
        });
    }

    /** The board's mode button shows the selected track's state: muted, soloed or on. */
    public void setDisplayModel(TriStateButtonControl model) {
        displayModel = model;
        Sequencer2 track = sequencer;
        if (track != null) {
            displayMode = track.muted ? 1 : track.bypassed ? 3 : 2;
        }
        showDisplayMode();
    }

    /** Mode 1 mutes the selected track, 3 solos it, 2 leaves it on (neither). */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        Sequencer2 track = sequencer;
        if (track != null && track.sequencerType <= 1) {
            if (track.muted != (mode == 1)) {
                toggleLaneFlag(track, false);
            }
            if (track.bypassed != (mode == 3)) {
                toggleLaneFlag(track, true);
            }
        }
        showDisplayMode();
        needsRefresh = true;
    }

    /** The display mode after the current one: 1, 2, 3 in turn. */
    public int nextMode() {
        return displayMode % 3 + 1;
    }

    private void showDisplayMode() {
        TriStateButtonControl model = displayModel;
        if (model == null) {
            return;
        }
        if (displayMode == 1) {
            model.showFirst();
        } else if (displayMode == 2) {
            model.showSecond();
        } else {
            model.showThird();
        }
    }

    /** The mixer or pad grid page closed. */
    public void unbindViews() {
        mixerViews = null;
        pageHandler = null;
        editPanel = null;
        transportButtons = null;
        barCounter = null;
        beatCounter = null;
        displayModel = null;
    }

    // ---- track dialogs ----

    /** Flips the mute (param 29), solo (28) or link (27) flag of instrument track index. */
    public void toggleSlotTrack(int index, int param) {
        Sequencer2 track = instrumentTracks[index];
        track.muted = !track.muted;
        sendTrackFlag(track, index, param, track.muted);
    }

    public void setTrackVisible(int index, int param) {
        Sequencer2 track = instrumentTracks[index];
        track.bypassed = !track.bypassed;
        sendTrackFlag(track, index, param, track.bypassed);
    }

    public void toggleSlotMute(int index, int param) {
        Sequencer2 track = instrumentTracks[index];
        TrackEngine engine = ((SynthTrack) track.currentPattern).synth;
        engine.running = !engine.running;
        sendTrackFlag(track, index, param, engine.running);
    }

    /** Flips the mute (param 92), solo (91) or link (90) flag of audio track index. */
    public void toggleTrackMute(int index, int param) {
        Sequencer2 track = audioTracks[index];
        track.muted = !track.muted;
        sendTrackFlag(track, index, param, track.muted);
    }

    public void toggleSolo(int index, int param) {
        Sequencer2 track = audioTracks[index];
        track.bypassed = !track.bypassed;
        sendTrackFlag(track, index, param, track.bypassed);
    }

    public void toggleMute(int index, int param) {
        Sequencer2 track = audioTracks[index];
        EqualizerPanel panel = ((ChannelView2) track.currentPattern).panel;
        panel.running = !panel.running;
        sendTrackFlag(track, index, param, panel.running);
    }

    private void sendTrackFlag(Sequencer2 track, int index, int param, boolean on) {
        byte value = (byte) (on ? 1 : 0);
        if (track.sequencerType == 0) {
            track.emitDrumDirect(index, param, value, -1, -1, false);
        } else {
            track.emitSynthDirect(index, param, value, -1, -1, false);
        }
        track.markChanged();
        markModified();
        showTrackFlags();
    }

    /** An instrument (type 0) or audio (1) track, or the selected track for type -1. */
    private Sequencer2 flagTrack(int type, int index) {
        return type < 0 ? sequencer : getTrack(type, index);
    }

    /**
     * A Solo or Mute toggle shows the track's flag and flips it, as the strip's buttons do; every
     * view of the flag then shows it.
     */
    private void bindFlagToggle(CompoundButton toggle, final int type, final int index, final boolean solo) {
        Sequencer2 shown = flagTrack(type, index);
        toggle.setChecked(shown != null && (solo ? shown.bypassed : shown.muted));
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 track = flagTrack(type, index);
                if (track != null && track.sequencerType < 2) {
                    toggleLaneFlag(track, solo);
                }
            }
        });
    }

    /**
     * A Play sound button sounds the track while it is held, as the pads and keys do: a drum at
     * its pitch, a synth its middle C.
     */
    private void bindPlaySound(ReleaseAwareButton button, final int type, final int index) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 track = flagTrack(type, index);
                if (track != null) {
                    playNote(track, (byte) (track.sequencerType == 0 ? -128 : 60), (byte) 127);
                }
            }
        });
        button.setOnReleaseListener(new Releasable.ReleaseListener() {
            @Override
            public void onRelease(View v) {
                Sequencer2 track = flagTrack(type, index);
                if (track != null) {
                    stopNote(track, (byte) 60);
                }
            }
        });
    }

    /** The track that a mixer strip shows: an instrument track, an audio track, or none. */
    private Sequencer2 stripTrack(KnobPanel strip) {
        if (strip == null) {
            return null;
        }
        if (strip.isSelectedModeValid()) {
            return instrumentTracks[strip.selectedMode];
        }
        return strip.isSelectedIndexValid() ? audioTracks[strip.selectedIndex] : null;
    }

    /** The mixer's strips show their tracks' mute and solo flags and volumes, wherever those were set. */
    private void showTrackFlags() {
        if (transportView != null && transportView.pressButton != null && sequencer != null) {
            transportView.setFirstToggle(sequencer.bypassed);
            transportView.setSecondToggle(sequencer.muted);
        }
        KnobPanel[] strips = mixerViews;
        if (strips == null) {
            return;
        }
        for (KnobPanel strip : strips) {
            Sequencer2 track = stripTrack(strip);
            if (track != null) {
                strip.setFirstChecked(track.muted);
                strip.setSecondChecked(track.bypassed);
                strip.slider.setProgress(trackSource(track).getParamValue(strip.isSelectedModeValid() ? 27 : 1));
            }
        }
    }

    /** An instrument track's settings or name changed. */
    public void onParamChanged(int index) {
        instrumentTracks[index].markChanged();
        markModified();
        rebuildPages();
    }

    public void onAudioParamChanged(int index) {
        audioTracks[index].markChanged();
        markModified();
        rebuildPages();
    }

    public void refreshAll(int index) {
        refreshTrack(index, 0);
        rebuildPages();
    }

    public void refreshAllRows(int index) {
        refreshTrack(index, 1);
        rebuildPages();
    }

    /** The open slot menus show the changed tracks. */
    public void refreshAll4() {
        for (int mode = 0; mode < 4; mode++) {
            refreshSlotPanels(mode);
        }
    }

    /** A synth parameter was set from a dialog; redraw applies it to the open screens. */
    public void pushSettings(boolean redraw) {
        markModified();
        if (redraw) {
            rebuildPages();
        }
    }

    /** Parameter edits of a track's pattern. */
    public void notifyParamsChanged() {
        markModified();
        needsRefresh = true;
    }

    /**
     * Clears the parameters of every step of track's pattern (part 2 of each cell, the note kept);
     * option 1 clears the whole cells, steps and notes as well (part 0).
     */
    public void clearTrack(SynthTrack track, int option) {
        track.synth.refreshCells(option != 0 ? 0 : 2);
        notifyParamsChanged();
    }

    /** Moves the velocity of every note of channel's pattern by a random amount within ±range. */
    public void applyThreshold(ChannelView2 channel, int range) {
        channel.isStepSet(range);
        notifyParamsChanged();
    }

    /** Snapshot: the pattern each track plays now is stored in the current scene. */
    public void clearArpState() {
        int scene = getSelectedScene();
        if (scene < 0) {
            return;
        }
        for (Sequencer2 track : tracks) {
            int playing = track.getCurrentPattern();
            if (playing >= 0 && playing != scene) {
                track.beginCopy(playing, null, null);
                track.pasteInto(scene);
            }
        }
        markModified();
    }

    // ---- arranger dialogs ----

    /** The arranger toolbar; its toggle shows song mode. */
    public void setButtonGroup(MultiStateButtonGroup group) {
        buttonGroup = group;
        group.setToggleChecked(automationEnabled);
        showSelection();
    }

    /** Re-reads the arrangement of the selected track. */
    public void scheduleRefresh() {
        if (sequencer != null) {
            scheduleTask(sequencer);
        }
        needsRefresh = true;
    }

    /** No loop range. */
    public void resetRange() {
        startOffset = 0.0;
        targetPosition = 0.0;
    }

    public void onRangeChanged() {
        markModified();
        updateMarkers(true);
    }

    /** A selection edit of the arranger starts: the linked clips stay as they are until endEdit. */
    public void beginEdit() {
        LinkedModeState.clearSelection();
    }

    public void endEdit() {
        LinkedModeState.refreshAll();
        pushSettings();
    }

    /** Selects every arranger clip that lies within start and end. */
    public void applyRange(double start, double end) {
        ArrangerPanel panel = arrangerPanel;
        if (panel == null || panel.lanes == null) {
            return;
        }
        for (ArrangerTrackRow lane : panel.lanes) {
            selectClips(lane, start, end);
        }
    }

    /** Selects the clips of the selected track. */
    public void applyDefault() {
        ArrangerPanel panel = arrangerPanel;
        if (panel == null || panel.lanes == null) {
            return;
        }
        for (ArrangerTrackRow lane : panel.lanes) {
            if (lane.arrangerState == sequencer) {
                selectClips(lane, 0.0, Double.MAX_VALUE);
            }
        }
    }

    private static void selectClips(ArrangerTrackRow lane, double start, double end) {
        for (int i = 0; i < lane.clipLayer.getChildCount(); i++) {
            if (lane.clipLayer.getChildAt(i) instanceof EventButton) {
                EventButton clip = (EventButton) lane.clipLayer.getChildAt(i);
                if (clip.xRange.beatTime >= start && clip.yRange.beatTime <= end) {
                    clip.setEventSelectedExternal(true);
                }
            }
        }
    }

    /** The arranger takes up the link mode, snap and lengths of LinkedModeState. */
    public void applyLinkState() {
        LinkedModeState.refreshAll();
        needsRefresh = true;
    }

    /** Steps the arranger's snap: whole beats, grid, steps. */
    public void showLinkOptions(Context context) {
        LinkedModeState.snapMode = LinkedModeState.nextSnapMode();
        applyLinkState();
    }

    /** The arranger's playhead follows a seek, and the song as it plays. */
    public void updateArrangerPosition() {
        ArrangerPanel panel = arrangerPanel;
        if (panel != null && panel.arrangerContent != null) {
            panel.arrangerContent.postInvalidate();
            panel.markers.setMiddleBeatTime(getPlayheadTime());
        }
    }

    /** The markers show the loop range, from its start to its end, and the playhead. */
    public void updateMarkers(boolean all) {
        ArrangerPanel panel = arrangerPanel;
        if (panel != null && panel.markers != null) {
            panel.markers.setStartBeatTime(startOffset);
            panel.markers.setEndBeatTime(targetPosition);
            panel.markers.setMiddleBeatTime(getPlayheadTime());
        }
        if (all) {
            needsRefresh = true;
        }
    }

    /** Plays the song on from the playhead unless the editor is locked. */
    public void runIfAllowed(Context context) {
        if (!interactionLocked) {
            startPlayback(false, false, true);
        }
    }

    /** Plays the song from its start, or tells that it has no pattern changes to play. */
    public void startPlaybackOrWarn(Context context) {
        if (getMaxTrackLength() <= 0.0) {
            Toast.makeText(context, StringIds.noPatternsSelected, Toast.LENGTH_SHORT).show();
        } else {
            startPlayback(context);
        }
    }

    public void startPlayback(Context context) {
        startPlayback(true, false, true);
    }

    /** Asks, then pastes the copied clips at the playhead over what is there. */
    public void showOverwriteDialog(final Context context) {
        confirm(context, new Runnable() {
            @Override
            public void run() {
                LinkedModeState.copyLanesToSelection();
                seekTo(LinkedModeState.moveSelectionBy(getPlayheadTime()));
                onRangeChanged();
            }
        });
    }

    /**
     * Asks, then fills the loop range with copies of the selected clips, one after the other: the
     * copies take the place of what their lanes held there, the copied clips too.
     */
    public void showOverwriteAllDialog(final Context context) {
        confirm(context, new Runnable() {
            @Override
            public void run() {
                LinkedModeState.copyLanesToSelection();
                double span = LinkedModeState.selectionSpan();
                double end = startOffset;
                while (span > 0.0 && end + span <= targetPosition) {
                    end += span;
                }
                if (end > startOffset) {
                    LinkedModeState.linkSelectionLanesIn(startOffset, end);
                    LinkedModeState.applyLanesToViews();
                }
                for (double at = startOffset; at < end; at += span) {
                    LinkedModeState.moveSelectionBy(at);
                }
                onRangeChanged();
            }
        });
    }

    private static void confirm(Context context, final Runnable action) {
        new AlertDialog.Builder(context).setTitle(StringIds.copyConfirmTitle)
                .setMessage(context.getString(StringIds.copyConfirmMessage, LinkedModeState.getLaneLabels()))
                .setPositiveButton(StringIds.confirmYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                }).setNegativeButton(StringIds.confirmNo, null).show();
    }

    // ---- H11: export ----

    /**
     * Held while the song is rendered into a file: the output's own pulls of the render cursor wait
     * until the export is done, so that the tracks and the engine serve one reader at a time.
     */
    private final Object renderLock = new Object();
    /** The running instant export, which renderInstantExport turns into its file. */
    private AudioWriter.ExportSettings instantPlan;
    /** Files written (or, per pattern and destination, banks rendered) in the running export. */
    private volatile int exportProgress;
    private volatile int midiExportProgress;
    /** Nanoseconds of the song rendered into the current file. */
    private volatile long renderedNanos;

    /** The capture writes raw frames into tmp.rec in the target folder; renderInstantExport makes the file. */
    private void openCapture(AudioWriter.ExportSettings plan) {
        new File(plan.details).mkdirs();
        plan.output = DialogController.openDataOutput(SampleFileHelper.joinPath(plan.details, "tmp.rec"), false);
        instantPlan = plan;
    }

    /** Ends the instant export and writes its file, reporting each percent to listener. */
    public void renderInstantExport(StatusListener listener) {
        AudioWriter.ExportSettings plan = instantPlan;
        instantPlan = null;
        AudioWriter recorder = encoder.sink;
        recorder.stop();
        if (plan == null) {
            throw new RuntimeException("ERROR: Unable to save instant recording");
        }
        writeWave(recorder, plan, SampleFileHelper.joinPath(plan.details, plan.label) + SampleFileHelper.getFolderExtension(8), listener);
    }

    /**
     * Turns the raw frames of tmp.rec into the finished file at outPath, as PatternPlayer.saveRecording
     * does: post process 0 normalizes, 1 converts, any other copies. An empty recording only closes.
     */
    private static void writeWave(AudioWriter recorder, AudioWriter.ExportSettings rec, String outPath, StatusListener listener) {
        String inPath = SampleFileHelper.joinPath(rec.details, "tmp.rec");
        DataOutputStream recordStream = rec.output;
        DataInputStream instream = null;
        DataOutputStream outstream = null;
        try {
            if (rec.getWrittenBytes() != 0) {
                recorder.flush(recordStream);
                recordStream.close();
                instream = new DataInputStream(new FileInputStream(inPath));
                AudioFormat2 format = new AudioFormat2(rec.sampleRate, rec.channels, rec.bitDepth, false, instream.available(), false, rec.ieeeFloat);
                outstream = DialogController.openDataOutput(outPath, false);
                switch (rec.postProcess) {
                    case 0:
                        AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, true, listener);
                        break;
                    case 1:
                        AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, false, listener);
                        break;
                    default:
                        AudioFileIo.copy(instream, outstream, format, listener);
                        break;
                }
            } else {
                recordStream.close();
            }
            new File(inPath).delete();
        } catch (IOException e) {
            try {
                recordStream.close();
                if (instream != null) {
                    instream.close();
                }
                if (outstream != null) {
                    outstream.close();
                }
            } catch (IOException ignored) {
            }
            throw new RuntimeException(e);
        } finally {
            rec.output = null;
        }
    }

    /** Stops the song so that each export starts its tracks from the top. */
    public void prepareAudioExport() {
        haltTracks();
        exportProgress = 0;
        renderedNanos = 0L;
    }

    public void prepareMidiExport() {
        haltTracks();
        midiExportProgress = 0;
        renderedNanos = 0L;
    }

    /**
     * A stop at once, for the render that follows: switchOff's own clean-up comes 25 ms later on
     * the timer thread, where it would cut the voices of the render.
     */
    private void haltTracks() {
        sessionActive = false;
        for (Sequencer2 track : tracks) {
            track.running = false;
        }
        seekTo(0.0);
    }

    public int getExportProgress() {
        return exportProgress;
    }

    public int getMidiExportProgress() {
        return midiExportProgress;
    }

    /** The banks of track that the current file holds so far. */
    public int getTrackExportProgress(Sequencer2 track) {
        return (int) (renderedNanos / bankNanos(track));
    }

    /** The banks of the longest current pattern that plays. */
    public int getPlayTicks() {
        Sequencer2 longest = mergeTracks(getSelectedKitTracks(), getSelectedSynthTracks());
        return longest.getBankCount();
    }

    /** One bank lets the sound ring out after a pattern that plays; a silent pattern has none. */
    public int getTailTicks() {
        return hasSoloedTrack() ? 1 : 0;
    }

    /** The banks of one pass of the playing patterns, the length of a track export file. */
    public int getLatencyTicks() {
        return getPlayTicks();
    }

    /** Of the given tracks (of every kit and synth track when none is given), the one whose pattern lasts longest. */
    public Sequencer2 mergeTracks(int[] kitTracks, int[] synthTracks) {
        Sequencer2 longest = null;
        boolean all = kitTracks.length + synthTracks.length == 0;
        for (int type = 0; type <= 1; type++) {
            Sequencer2[] kind = (type == 0) ? instrumentTracks : audioTracks;
            int count = all ? kind.length : ((type == 0) ? kitTracks.length : synthTracks.length);
            for (int i = 0; i < count; i++) {
                Sequencer2 track = all ? kind[i] : kind[(type == 0) ? kitTracks[i] : synthTracks[i]];
                if (longest == null || patternNanos(track) > patternNanos(longest)) {
                    longest = track;
                }
            }
        }
        return longest;
    }

    /** One bank of track: the step count at its steps per beat, at its tempo. */
    private static long bankNanos(Sequencer2 track) {
        return (long) (6E10F / track.getClampedSpeed() / track.getTempo() * track.getStepCount());
    }

    private static long patternNanos(Sequencer2 track) {
        return bankNanos(track) * track.getBankCount();
    }

    /**
     * The mix export (one file, or a file per track), a track bounce (a file per track, dry) and a
     * merged bounce (one file of the tracks, dry), each pass repeats times and the tail after it.
     */
    public void exportSelection(AudioWriter.ExportSettings settings, boolean perTrack, boolean recording,
            int[] kitTracks, int[] synthTracks, boolean withTail, int repeats) throws IOException {
        String base = SampleFileHelper.joinPath(settings.details, settings.label);
        if (perTrack) {
            renderEachTrack(settings, base, kitTracks, synthTracks, recording, repeats, withTail);
        } else if (recording) {
            renderSong(settings, base + EmulatorCore.formatTrackKey(kitTracks, synthTracks), kitTracks, synthTracks, true, repeats, withTail);
        } else {
            renderSong(settings, base, kitTracks, synthTracks, false, repeats, withTail);
        }
    }

    /** One file per track, named with the track's _T or _VT suffix; exportProgress counts them. */
    private void renderEachTrack(AudioWriter.ExportSettings settings, String base, int[] kitTracks, int[] synthTracks,
            boolean dry, int repeats, boolean withTail) throws IOException {
        for (int kit : kitTracks) {
            renderSong(settings, base + EmulatorCore.formatTrackIndex(kit), new int[] {kit}, new int[0], dry, repeats, withTail);
            exportProgress++;
        }
        for (int synth : synthTracks) {
            renderSong(settings, base + EmulatorCore.formatVtIndex(synth), new int[0], new int[] {synth}, dry, repeats, withTail);
            exportProgress++;
        }
    }

    /** The track sample export: kit track index alone, dry, one pass and its tail. */
    public void exportSlot(AudioWriter.ExportSettings settings, int index) throws IOException {
        renderSong(settings, SampleFileHelper.joinPath(settings.details, settings.label), new int[] {index}, new int[0], true, 1, true);
    }

    /**
     * Each pattern in turn, in a file named with the pattern's suffix: the mix of the tracks that
     * play in it, or a file per such track. exportProgress counts the patterns, or per track the
     * banks rendered, as the screen's progress bar expects.
     */
    public void exportLoop(AudioWriter.ExportSettings settings, boolean perTrack, int[] patterns, boolean withTail, int repeats) throws IOException {
        saveTrackIndices();
        int done = 0;
        for (int pattern : patterns) {
            selectAll(pattern);
            int[] kitTracks = getSelectedKitTracks();
            int[] synthTracks = getSelectedSynthTracks();
            String base = SampleFileHelper.joinPath(settings.details, settings.label + formatIndexSuffix(pattern, getTrackCount()));
            if (kitTracks.length + synthTracks.length > 0) {
                if (perTrack) {
                    int ticks = getPlayTicks() + getTailTicks();
                    renderEachTrack(settings, base, kitTracks, synthTracks, false, repeats, withTail);
                    done += ticks;
                } else {
                    renderSong(settings, base, kitTracks, synthTracks, false, repeats, withTail);
                    done++;
                }
            }
            exportProgress = done;
        }
        restoreIndices();
    }

    /** The track export: one pass of the selected tracks' patterns, in one file or a file per track. */
    public void exportSelected(AudioWriter.ExportSettings settings, boolean perTrack, int[] kitTracks, int[] synthTracks) throws IOException {
        String base = SampleFileHelper.joinPath(settings.details, settings.label);
        if (!perTrack) {
            renderSong(settings, base, kitTracks, synthTracks, false, 1, false);
            midiExportProgress = getLatencyTicks();
            return;
        }
        int length = getLatencyTicks();
        int files = 0;
        for (int type = 0; type <= 1; type++) {
            int[] indices = (type == 0) ? kitTracks : synthTracks;
            for (int index : indices) {
                int[] kit = (type == 0) ? new int[] {index} : new int[0];
                int[] synth = (type == 1) ? new int[] {index} : new int[0];
                renderSong(settings, base + ((type == 0) ? EmulatorCore.formatTrackIndex(index) : EmulatorCore.formatVtIndex(index)),
                        kit, synth, false, 1, false);
                midiExportProgress = ++files * length;
            }
        }
    }

    /** The MIDI export of the selected tracks' patterns, played repeats times, into folder/fileName.mid. */
    public void exportRange(String fileName, String folder, int repeats, int mapping, int[] kitTracks, int[] synthTracks,
            int resolution, int options) {
        writeMidi(SampleFileHelper.joinPath(folder, fileName), repeats, mapping, kitTracks, synthTracks, resolution);
    }

    /** Each pattern in its own MIDI file of the tracks that play in it, named with the pattern's suffix. */
    public void exportBatch(String fileName, String folder, int[] patterns, int repeats, int mapping, int resolution, int options) {
        saveTrackIndices();
        for (int i = 0; i < patterns.length; i++) {
            selectAll(patterns[i]);
            writeMidi(SampleFileHelper.joinPath(folder, fileName + formatIndexSuffix(patterns[i], getTrackCount())), repeats, mapping,
                    getSelectedKitTracks(), getSelectedSynthTracks(), resolution);
            exportProgress = i + 1;
        }
        restoreIndices();
    }

    /**
     * Writes the current patterns of the given tracks as a type 1 MIDI file: a tempo track, then a
     * track per kit track on channel 10 (notes by the drum map, or the trigger map for mapping 1,
     * unless a step holds its own note) and a track per synth track on its own channel. Each track
     * loops its pattern over repeats passes of the longest one; a step is resolution / steps per beat ticks.
     */
    private void writeMidi(String path, int repeats, int mapping, int[] kitTracks, int[] synthTracks, int resolution) {
        int ppq = (resolution > 0) ? resolution : 96;
        MidiSequence sequence = MidiFactory.createTempo(0.0f, ppq);
        EventTrack tempoTrack = sequence.createTrack();
        tempoTrack.add(MidiFactory.createTrackName(origName));
        tempoTrack.add(MidiFactory.createSetTempo((float) getBpm(), 0L));
        // A bar of beatCount/division beats is the meter beatCount/(division * 4): 4/1 gives 4/4.
        tempoTrack.add(MidiFactory.createTimeSignature(new TimeSignature(getBeatCount(), getDivision() * 4), 0L));
        Sequencer2 longest = mergeTracks(kitTracks, synthTracks);
        long end = patternTicks(longest, ppq) * Math.max(1, repeats);
        ChannelMap map = (mapping == 1) ? MidiParamTables.triggerParamMap : MidiParamTables.drumParamMap;
        for (int kit : kitTracks) {
            Sequencer2 track = instrumentTracks[kit];
            EventTrack events = sequence.createTrack();
            events.add(MidiFactory.createTrackName(resolveName(origName, track)));
            writeNotes(events, track, ((SynthTrack) track.currentPattern).synth.cells, 9, true, map.getChannel(kit), ppq, end);
        }
        for (int synth : synthTracks) {
            Sequencer2 track = audioTracks[synth];
            EventTrack events = sequence.createTrack();
            events.add(MidiFactory.createTrackName(resolveName(origName, track)));
            writeNotes(events, track, ((ChannelView2) track.currentPattern).panel.cells, (synth < 9) ? synth : synth + 1, false, -1, ppq, end);
        }
        tempoTrack.add(MidiFactory.createEndOfTrack(end));
        MidiFactory.saveToFile(sequence, path + SampleFileHelper.getFolderExtension(14));
    }

    private static long patternTicks(Sequencer2 track, int ppq) {
        return (long) track.getBankCount() * track.getStepCount() * ppq / track.getTempo();
    }

    /**
     * The notes of cells[bank][step] from tick 0 to end, the pattern looped: a drum step (its own
     * note, else drumNote) is a hit of half a step, a synth step holds its chord entries for their lengths.
     */
    private static void writeNotes(EventTrack events, Sequencer2 track, RecentBuffer[][] cells, int channel, boolean drums,
            int drumNote, int ppq, long end) {
        int steps = track.getStepCount();
        double stepTicks = (double) ppq / track.getTempo();
        long length = patternTicks(track, ppq);
        for (long start = 0L; length > 0L && start < end; start += length) {
            for (int bank = 0; bank < track.getBankCount(); bank++) {
                for (int step = 0; step < steps; step++) {
                    RecentBuffer cell = cells[bank][step];
                    double at = start + (bank * steps + step) * stepTicks;
                    if (drums) {
                        int note = (cell.slots[14] != (byte) -128) ? cell.slots[14] : drumNote;
                        long tick = (long) (at + cell.scoreBase * stepTicks / 32.0);
                        if (cell.active && !cell.paused && note >= 0 && tick < end) {
                            events.add(MidiFactory.createNoteOn(channel, note, cell.mode, tick));
                            events.add(MidiFactory.createNoteOff(channel, note, tick + Math.max(1L, (long) (stepTicks / 2.0))));
                        }
                        continue;
                    }
                    for (int i = 0; i < cell.count; i++) {
                        long tick = (long) (at + cell.weights[i] * stepTicks / 32.0);
                        if (tick < end) {
                            events.add(MidiFactory.createNoteOn(channel, cell.tags[i], cell.stamps[i], tick));
                            events.add(MidiFactory.createNoteOff(channel, cell.tags[i], tick + Math.max(1L, (long) (cell.keys[i] * stepTicks))));
                        }
                    }
                }
            }
        }
    }

    /** The engine's sources of the tracks, in the order initialize adds them: kit tracks, then synth tracks. */
    private int[] engineIndices(int[] kitTracks, int[] synthTracks) {
        int[] indices = new int[kitTracks.length + synthTracks.length];
        for (int i = 0; i < kitTracks.length; i++) {
            indices[i] = kitTracks[i];
        }
        for (int i = 0; i < synthTracks.length; i++) {
            indices[kitTracks.length + i] = instrumentTracks.length + synthTracks[i];
        }
        Arrays.sort(indices);
        return indices;
    }

    /**
     * Renders the given tracks offline through the output's own encoder into path.wav: every track
     * plays from the top for passes times the longest selected pattern, then, with the tail, the
     * engine plays on until the sound has died away. dry leaves out the master effects (a bounce).
     */
    private void renderSong(AudioWriter.ExportSettings settings, String path, int[] kitTracks, int[] synthTracks,
            boolean dry, int passes, boolean withTail) throws IOException {
        long pass = patternNanos(mergeTracks(kitTracks, synthTracks));
        long end = pass * passes;
        EncoderSettings engine = PlaybackSessionBase.secondaryEngine;
        AudioWriter sink = encoder.sink;
        new File(settings.details).mkdirs();
        DataOutputStream raw = DialogController.openDataOutput(SampleFileHelper.joinPath(settings.details, "tmp.rec"), false);
        settings.output = raw;
        // The output plays silence until the export is done (markFinished), and a block that it
        // has begun ends first: it renders holding the encoder, so the engine serves the export alone.
        encoder.markFinished();
        synchronized (encoder) {
            synchronized (renderLock) {
                try {
                    exporting = true;
                    sink.prepareExport(settings);
                    engine.setSelectedIndices(engineIndices(kitTracks, synthTracks));
                    engine.setStereo(dry);
                    renderedNanos = 0L;
                    seekTo(0.0);
                    for (Sequencer2 track : tracks) {
                        track.running = false;
                        track.reset();
                        track.currentPattern.setEnabled(true);
                        track.beginPlayback(true);
                    }
                    sessionActive = true;
                    int idle = 0;
                    // The tracks take a bank end closer than 50 microseconds as reached; so does the export.
                    while (end - renderedNanos >= 50000L && idle < 1000) {
                        encoder.writeFrame(raw);
                        idle = (renderCursor.timestamp > 0L) ? 0 : idle + 1;
                        renderedNanos += renderCursor.timestamp;
                    }
                    renderedNanos = end;
                    sessionActive = false;
                    // The song stops as Stop stops it (switchOff): the synth tracks release their notes.
                    for (Sequencer2 track : tracks) {
                        if (track.sequencerType == 1) {
                            track.currentPattern.setEnabled(false);
                        }
                    }
                    if (withTail) {
                        encoder.encodeLoop(new TailSource(engine), raw);
                        renderedNanos = end + pass;
                    }
                } finally {
                    // The tracks stop at once, as in haltTracks: a later clean-up would cut the
                    // next file's voices.
                    sessionActive = false;
                    for (Sequencer2 track : tracks) {
                        track.running = false;
                    }
                    exporting = false;
                    engine.setSelectedIndices(null);
                    engine.setStereo(false);
                    seekTo(0.0);
                    encoder.resetFinished();
                }
            }
        }
        writeWave(sink, settings, path + SampleFileHelper.getFolderExtension(8), null);
    }

    /**
     * The engine after the song has stopped, for AudioEncoder.encodeLoop: each block renders whatever
     * still sounds, and its own meter tells when that has died away.
     */
    private class TailSource extends AudioSourceBase {
        private final EncoderSettings engine;
        private final PeakDetector meter = new PeakDetector(encoder);

        TailSource(EncoderSettings engine) {
            this.engine = engine;
        }

        @Override
        public boolean render(float[][] buffers, int samples, long frame) {
            EventCursor cursor = getCursor();
            engine.setCellStates(cursor.queue);
            engine.setFrameTime(samples, frame);
            meter.updatePeaks(buffers, samples);
            return false;
        }

        @Override
        public boolean hasPlayingVoice() {
            return true;
        }

        @Override
        public PeakDetector getRenderInfo() {
            return meter;
        }

        @Override
        public void stop() {
        }

        @Override
        public void setParamValue(int paramId, byte value) {
        }
    }

    // ---- H9: view state of the config, control and channel mixer screens ----

    /** The config page's header choice (move menu A, 0 to 4) and its rate choice (menu B, 1 to 3). */
    public int altB;
    public int bankIndex = 1;
    /** The control page's zoom mode, 1 to 3. */
    public int modeIndex = 1;
    /** The channel mixer page's view mode, 0 to 4. */
    public int bankIndex2;
    private ButtonStyleUpdater headerRow;
    private TriStateButtonControl sourceList;
    private InfoPanel infoPanel;
    private ValueButtonController[] slotButtons;
    private PaddingButtonControl paddingControl;
    private TriStateButtonControl zoomControl;
    private ButtonStyleUpdater viewModeRow;
    private ValueLabelButton resolutionButton;
    private TooltipValueControl[] channelPads;

    public void selectAltB(int index) {
        altB = index;
        showHeader();
        needsRefresh = true;
    }

    /** The header choice after the current one, 0 to 4 in turn. */
    public int nextPattern() {
        return (altB + 1) % 5;
    }

    public void bindHeader(ButtonStyleUpdater updater) {
        headerRow = updater;
        showHeader();
    }

    private void showHeader() {
        if (headerRow != null) {
            if (altB == 0) {
                headerRow.setPrimaryOff();
            } else {
                headerRow.setPrimaryOn();
            }
        }
    }

    public void selectBank(int index) {
        bankIndex = index;
        showTriState(sourceList, bankIndex);
        needsRefresh = true;
    }

    /** The rate choice after the current one: 1, 2, 3 in turn. */
    public int nextRate() {
        return bankIndex % 3 + 1;
    }

    public void setSourceList(TriStateButtonControl control) {
        sourceList = control;
        showTriState(sourceList, bankIndex);
    }

    private static void showTriState(TriStateButtonControl control, int value) {
        if (control == null) {
            return;
        }
        if (value == 1) {
            control.showFirst();
        } else if (value == 2) {
            control.showSecond();
        } else {
            control.showThird();
        }
    }

    /** The selected track's time signature changed: the song is modified and the pages redraw. */
    public void updateMode(boolean redraw) {
        markModified();
        if (redraw) {
            rebuildPages();
        }
    }

    /** The steps per beat of the config page's option buttons, in the order of applyMode's slots. */
    private static final int[] STEPS_PER_BEAT = { 4, 8, 16, 3, 6, 12, 2, 5, 10, 7, 11, 9 };

    /**
     * The config page's panel: its step buttons shorten or lengthen the selected track's pattern
     * by a step, the second arrows take a bank away or add one, the option buttons set the steps
     * per beat, the toggles swing the steps of a beat and the toggle arrows set the swing amount.
     */
    public void bindControls(InfoPanel panel) {
        infoPanel = panel;
        panel.setLabelsActive(false);
        CustomButton[] options = { panel.slotButton1, panel.slotButton2, panel.slotButton3, panel.slotButton4,
                panel.slotButton5, panel.slotButton6, panel.slotButton7, panel.slotButton8, panel.slotButton9,
                panel.slotButton10, panel.slotButton11, panel.slotButton12 };
        for (int i = 0; i < options.length; i++) {
            final int slot = i;
            options[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sequencer != null) {
                        sequencer.setTempo(STEPS_PER_BEAT[slot], false);
                        updateMode(true);
                    }
                }
            });
            panel.toggleRows[i].toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] swung = sequencer != null ? sequencer.getMask() : null;
                    if (swung != null) {
                        sequencer.setMask(!swung[slot], slot);
                        updateMode(true);
                    }
                }
            });
        }
        bindConfigArrows(panel.modeButton1, panel.modeButton2, 1);
        bindConfigArrows(panel.confirmButton, panel.resetButton, 2);
        bindConfigArrows(panel.modeButton3, panel.modeButton4, 0);
    }

    /** A pair of the config page's arrows: the down one takes one step (0), swing (1) or bank (2) from the selected track, the up one adds it. */
    private void bindConfigArrows(View down, View up, final int what) {
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTo(what, -1);
            }
        });
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTo(what, 1);
            }
        });
    }

    private void addTo(int what, int delta) {
        if (sequencer != null) {
            if (what == 0) {
                sequencer.setStepCount(sequencer.getStepCount() + delta);
            } else if (what == 1) {
                sequencer.setDensity(sequencer.getDensity() + delta);
            } else {
                sequencer.setBankCount(sequencer.getBankCount() + delta);
            }
            updateMode(true);
        }
    }

    /** The config page closed: its views go. */
    public void clearBindings() {
        sourceList = null;
        infoPanel = null;
    }

    /** The header row goes, and with it the handler that posts refreshes back to the page. */
    public void clearCallbacks() {
        headerRow = null;
    }

    /** -1 while a copy waits to be pasted, which a new copy would replace; 0 otherwise. */
    public int getStorageState() {
        return hasCursor() ? -1 : 0;
    }

    public void setZoom(int mode) {
        modeIndex = mode;
        showTriState(zoomControl, modeIndex);
        needsRefresh = true;
    }

    /** The zoom mode after the current one: 1, 2, 3 in turn. */
    public int nextOctaveValue() {
        return modeIndex % 3 + 1;
    }

    public void setDataSource(PaddingButtonControl padding, TriStateButtonControl master) {
        paddingControl = padding;
        zoomControl = master;
        showTriState(zoomControl, modeIndex);
    }

    /** The keyboard page's track strips, as the audio track buttons. */
    public void setSlotButtons(ValueButtonController[] controllers) {
        slotButtons = controllers;
        showTrackViews(controllers);
    }

    /** The control page closed. */
    public void clearCaches2() {
        slotButtons = null;
        paddingControl = null;
        zoomControl = null;
    }

    public void setViewMode2(int index) {
        bankIndex2 = index;
        showViewMode();
        needsRefresh = true;
    }

    /** The view mode after the current one, 0 to 4 in turn. */
    public int nextBankIndex() {
        return (bankIndex2 + 1) % 5;
    }

    /**
     * The view mode button, and the buttons that set how many channels a page holds (24, 6, 12
     * in turn, kept in the preferences) and which page of them shows; the updater's handler
     * rebuilds the pads.
     */
    public void bindZoomControls(final ButtonStyleUpdater updater, final ValueLabelButton resolution) {
        viewModeRow = updater;
        resolutionButton = resolution;
        showViewMode();
        resolution.setValue(MidiSetup.resolution);
        resolution.valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MidiSetup.resolution = (MidiSetup.resolution == 24) ? 6 : MidiSetup.resolution * 2;
                pageOffset = 0;
                Prefs.Reader.Writer writer = Prefs.getDefaultPrefs(v.getContext()).edit();
                writer.putInt("dpadTrackPadZoom", MidiSetup.resolution);
                writer.apply();
                resolution.setValue(MidiSetup.resolution);
                updater.handler.sendEmptyMessage(0);
            }
        });
        resolution.stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOffset = ((pageOffset + 1) * MidiSetup.resolution < EmulatorCore.pageSize) ? pageOffset + 1 : 0;
                updater.handler.sendEmptyMessage(0);
            }
        });
    }

    private void showViewMode() {
        if (viewModeRow != null) {
            if (bankIndex2 == 0) {
                viewModeRow.setPrimaryOff();
            } else {
                viewModeRow.setPrimaryOn();
            }
        }
    }

    /** The channel buttons of the channel mixer's current page. */
    public void bindPadRow(TooltipValueControl[] pads) {
        channelPads = pads;
        for (int i = 0; i < pads.length; i++) {
            final int channel = pageOffset * pads.length + i;
            if (pads[i] != null && channel < instrumentTracks.length) {
                pads[i].button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playNote(instrumentTracks[channel], (byte) -128, (byte) 127);
                    }
                });
            }
        }
    }

    /** The channel mixer page closed. */
    public void clearCaches() {
        viewModeRow = null;
        resolutionButton = null;
        channelPads = null;
    }

    /**
     * The config page's copy: the pattern settings (step count, banks, resolution, swing and rows)
     * of pattern go to the same pattern of the other tracks of the kind, with the parts chosen in
     * options: modes are a drum pattern's mode flags, levels the volumes and pans, notes and steps
     * the cells.
     */
    public void copyPatternSettings(int index, int type, int pattern, PatternSaveOptions options) {
        FlagSet flags = new FlagSet(false);
        flags.flagS = true;
        flags.flag3 = options.copyModes;
        flags.flag4 = flags.flag5 = flags.flag7 = flags.flag8 = options.copyLevels;
        flags.flagL = flags.flagN = flags.flagO = options.copyNotes;
        flags.flagK = flags.flagM = flags.flagP = options.copySteps;
        copyPatternFlagged(index, type, pattern, flags);
    }

    // The note grid page.

    /** Position in tracks of the selected track, which the note grid's track menu shows as current. */
    public int altA;
    private PaddedButtonCell[] noteRows;
    private ButtonStyleUpdater muteSoloRow;
    private ControlsHolder stepRow;
    private CounterPanel sectionCount;
    private CounterPanel barCount;

    /** The track menu's entry index: the track at that position in tracks. */
    public void setSelectedTrack(int index) {
        if (index >= 0 && index < tracks.length) {
            setSelectedTrack(tracks[index]);
        }
    }

    /** The thirteen pitch rows, then the trigger and accent rows. */
    public void bindButtons(PaddedButtonCell[] rows) {
        noteRows = rows;
        for (int r = 0; r < 13; r++) {
            for (int step = 0; step < rows[r].cells.length; step++) {
                bindStepCell(rows[r].cells[step].label, (byte) ((keyOctave + 1) * 12 + r), step);
            }
        }
        // The natural-note rows' labels name their note with its octave (C3 .. C4); the sharp
        // rows have none.
        for (int r = 0; r < 13; r++) {
            rows[r].setIndexedText(keyOctave + r / 12);
        }
        for (int step = 0; step < rows[13].cells.length; step++) {
            bindFlagCell(rows[13].cells[step].label, step, false);
            bindFlagCell(rows[14].cells[step].label, step, true);
        }
        needsRefresh = true;
    }

    /** A step cell of the trigger or accent row: a tap sets or clears the step or its accent. */
    private void bindFlagCell(View cell, final int step, final boolean accent) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStep(step, accent);
            }
        });
    }

    /** The note grid's state button shows the selected track's state; its Mute/Solo/On button mutes it, solos it, then sets it on. */
    public void bindMuteSoloControls(ButtonStyleUpdater holder) {
        muteSoloRow = holder;
        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sequencer2 track = sequencer;
                if (track != null) {
                    setDisplayMode(track.muted ? 3 : track.bypassed ? 2 : 1);
                    redrawViews();
                }
            }
        });
    }

    /** The section arrows shift the selected track's steps, the bar arrows rotate its banks. */
    public void bindStepRow(ControlsHolder top, CounterPanel sections, CounterPanel bars) {
        stepRow = top;
        sectionCount = sections;
        barCount = bars;
        bindArrows(sections, sections.decButton, sections.incButton, 0);
        bindArrows(bars, bars.decButton, bars.incButton, 1);
    }

    /** The note grid page closed: its rows and counters go. */
    public void cancelPending() {
        noteRows = null;
        muteSoloRow = null;
        stepRow = null;
        sectionCount = null;
        barCount = null;
    }
    // ---- H13: the bound views redraw from the song ----

    /** The playing bank and step that the views show (bank * 256 + step), -1 when stopped. */
    private int shownPosition = -1;

    /** Sets or clears step of the selected instrument track's shown bank. */
    public void toggleStep(int step) {
        toggleStep(step, false);
    }

    /** Sets or clears step of the selected instrument track's shown bank, or its accent. */
    void toggleStep(int step, boolean accent) {
        Sequencer2 track = sequencer;
        if (track == null || track.sequencerType != 0 || isEditLocked()) {
            return;
        }
        RecentBuffer cell = ((SynthTrack) track.currentPattern).synth.cells[bankIndex3][step];
        if (accent) {
            cell.paused = !cell.paused;
        } else {
            cell.active = !cell.active;
        }
        markModified();
        needsRefresh = true;
        redrawViews();
    }

    /**
     * Redraws the bound views when an edit asked for it or the playing step moved: the step
     * buttons show the set steps of the selected instrument track's shown bank and its playing
     * step, masked past the track's step count; the bank LEDs the shown bank, the playing bank
     * and the banks that edits clone to; the info panel the selected track's time signature;
     * the slot menus their effects, the track buttons the selected track and the mute/solo button its state.
     */
    void redrawViews() {
        Sequencer2 track = sequencer;
        int position = (track != null && sessionActive) ? (track.currentBank << 8) + track.currentPos : -1;
        if (!needsRefresh && position == shownPosition) {
            return;
        }
        if (needsRefresh) {
            showSound();
        }
        needsRefresh = false;
        shownPosition = position;
        boolean drum = track != null && track.sequencerType == 0;
        int playing = (drum && position >= 0 && track.currentBank == bankIndex3) ? track.currentPos : -1;
        SliderButton[] steps = blinkers;
        if (steps != null) {
            RecentBuffer[] cells = drum ? ((SynthTrack) track.currentPattern).synth.cells[bankIndex3] : null;
            for (int i = 0; i < steps.length; i++) {
                boolean valid = cells != null && i < cells.length;
                steps[i].setEnabledState(valid);
                steps[i].setHighlighted(valid && i < track.getStepCount());
                steps[i].applyState(valid && cells[i].active, false, false, i == playing);
                boolean editing = valid && cells[i].active && MidiSetup.retryCount >= 3 && MidiSetup.retryCount <= 5;
                steps[i].setSeekEnabled(editing);
                if (editing) {
                    switch (MidiSetup.retryCount) {
                        case 3: steps[i].setOffsetProgress(cells[i].mode); break;
                        case 4: steps[i].setPanProgress(cells[i].scoreBase); break;
                        default: steps[i].setVolumeProgress(cells[i].scoreExtra); break;
                    }
                }
            }
        }
        BackgroundStatePanel banks = editPanel;
        if (banks != null) {
            EmulatorCore.updateMask(bankIndex3);
            banks.setSelectedKey(bankIndex3);
            banks.setStep(position >= 0 ? track.currentBank : -1, false, EmulatorCore.mask);
            banks.setChecked(EmulatorCore.maskEnabled);
        }
        final InfoPanel info = infoPanel;
        if (info != null && track != null) {
            info.setInfo(EqualizerHelper.toSnapshot(track.currentPattern, true));
            // the swing amount (none for a track without swing), steps, banks and steps per beat
            boolean[] swung = track.getMask();
            info.setValues(swung != null ? track.getDensity() : -1, track.getStepCount(), track.getBankCount(),
                    track.getTempo(), "");
            for (int i = 0; i < info.toggleRows.length; i++) {
                info.toggleRows[i].setEnabledState(swung != null && i < EmulatorCore.normalizeSize(track.getTempo()));
                info.toggleRows[i].setChecked(swung != null && swung[i]);
            }
        }
        RecentBuffer[] notes = shownCells(track);
        PaddedButtonCell[] grid = noteRows;
        for (int r = 0; grid != null && notes != null && r < grid.length; r++) {
            for (int i = 0; i < grid[r].cells.length; i++) {
                RecentBuffer cell = notes[i];
                grid[r].cells[i].setEnabledState(i < track.getStepCount());
                grid[r].cells[i].setStateWithText(r < 13 ? holdsNote(cell, drum, (byte) ((keyOctave + 1) * 12 + r))
                        : drum && (r == 13 ? cell.active : cell.paused), null, false);
            }
        }
        SlotPanel[] board = gridRows;
        for (int r = 0; board != null && notes != null && r < board.length; r++) {
            for (int i = 0; i < board[r].labelButtons.length; i++) {
                board[r].labelButtons[i].setButtonEnabled(i < track.getStepCount());
                board[r].labelButtons[i].setLabel(holdsNote(notes[i], drum, (byte) ((keyOctave + 1) * 12 + r)), null, false);
            }
        }
        refreshAll4();
        if (trackButtons != null) {
            bindTrackButtons(trackButtons);
        }
        if (gridTrackViews != null) {
            showTrackViews(gridTrackViews);
        }
        if (slotButtons != null) {
            showTrackViews(slotButtons);
        }
        if (displayModel != null) {
            setDisplayModel(displayModel);
        }
        ButtonStyleUpdater stateButton = muteSoloRow;
        if (stateButton != null && track != null) {
            if (track.muted) {
                stateButton.setPrimaryOn();
            } else if (track.bypassed) {
                stateButton.setPrimaryAlt();
            } else {
                stateButton.setPrimaryOff();
            }
        }
    }

    // ---- J5: live notes of the pads, keys and test notes ----

    /** Voice events of live notes, handed to the engine with the next rendered slice. */
    private final ObjectList<CellState> liveNotes = new ObjectList<CellState>(CellState.class, 64);
    /** The keyboard rows' octave: key 0 is C of it. */
    private int keyOctave = 3;

    private void sound(CellState event) {
        if (event != null) {
            synchronized (renderLock) {
                liveNotes.add(event);
            }
        }
    }

    /**
     * A live note of track (note -128 keeps a drum's pitch): while recording it is written into
     * the pattern, which sounds it at once on a low-latency output; otherwise it only sounds.
     */
    public void playNote(Sequencer2 track, byte note, byte velocity) {
        if (track.sequencerType == 0) {
            if (recording) {
                track.recordDrumNote(note, velocity, true, false);
            } else {
                onDrumNoteRecorded(track.selectedIndex, note, velocity, true, false);
            }
        } else if (track.sequencerType == 1) {
            if (recording) {
                track.recordSynthNote(note, velocity, true);
            } else {
                onSynthNoteRecorded(track.selectedIndex, note, velocity, true);
            }
        }
    }

    /** The live note is released: a recorded synth note gets its length, its voice stops. */
    public void stopNote(Sequencer2 track, byte note) {
        if (track.sequencerType == 1) {
            track.releaseNote(note, false);
            sound(((ChannelView2) track.currentPattern).panel.newNote(note, !track.running));
        }
    }

    /** The drum channel sounds its sample, at its pitch note unless note is -128. */
    @Override
    public void onDrumNoteRecorded(int channel, byte note, byte velocity, boolean first, boolean second) {
        super.onDrumNoteRecorded(channel, note, velocity, first, second);
        TrackEngine drum = ((SynthTrack) instrumentTracks[channel].currentPattern).synth;
        if (note != -128) {
            drum.state.setParamValue(14, note);
        }
        if (!second) {
            sound(drum.triggerNote(!instrumentTracks[channel].running, 0, velocity));
        }
    }

    /** The synth channel starts a voice for note. */
    @Override
    public void onSynthNoteRecorded(int channel, byte note, byte velocity, boolean notify) {
        super.onSynthNoteRecorded(channel, note, velocity, notify);
        sound(((ChannelView2) audioTracks[channel].currentPattern).panel.newNoteWithExtra(note, velocity, !audioTracks[channel].running));
    }

    /** A step cell of a note grid row: a tap sets or clears the row's note at the step. */
    private void bindStepCell(View cell, final byte note, final int step) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNote(note, step);
            }
        });
    }

    /**
     * Sets or clears note at step of the selected track's shown bank: a synth track's step holds
     * notes of the defaults' length and velocity, a drum track's step sounds one note, as
     * recording writes it.
     */
    public void toggleNote(byte note, int step) {
        Sequencer2 track = sequencer;
        RecentBuffer[] cells = shownCells(track);
        if (cells == null || isEditLocked()) {
            return;
        }
        RecentBuffer cell = cells[step];
        boolean drum = track.sequencerType == 0;
        if (drum) {
            cell.active = !holdsNote(cell, true, note);
            cell.slots[14] = note;
        } else if (holdsNote(cell, false, note)) {
            cell.removeKey(note);
        } else {
            cell.add(MidiSetup.portCount, note, MidiSetup.tickOffset, (byte) 0);
        }
        markModified();
        needsRefresh = true;
        redrawViews();
    }

    /** The cells of the shown bank of a drum or synth track; null for other tracks. */
    private RecentBuffer[] shownCells(Sequencer2 track) {
        if (track == null || track.sequencerType > 1) {
            return null;
        }
        return track.sequencerType == 0 ? ((SynthTrack) track.currentPattern).synth.cells[bankIndex3]
                : ((ChannelView2) track.currentPattern).panel.cells[bankIndex3];
    }

    private static boolean holdsNote(RecentBuffer cell, boolean drum, byte note) {
        return drum ? cell.active && cell.slots[14] == note : cell.indexOfKey(note) >= 0;
    }

    /**
     * The keys of a keyboard row play the selected track: a press starts the note, the release
     * ends it. The row's arrows shift its keys an octave up or down, within octaves 0 to 8.
     */
    private void bindKeys(final KeyboardRowPanel row) {
        final int[] octave = { keyOctave };
        final byte[] held = new byte[row.keys.length];
        row.setOctave(keyOctave);
        row.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                octave[0] = Math.min(octave[0] + 1, 8);
                row.setOctave(octave[0]);
            }
        });
        row.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                octave[0] = Math.max(octave[0] - 1, 0);
                row.setOctave(octave[0]);
            }
        });
        for (int i = 0; i < row.keys.length; i++) {
            final int key = i;
            row.keys[i].button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    held[key] = (byte) ((octave[0] + 1) * 12 + key);
                    if (sequencer != null) {
                        playNote(sequencer, held[key], (byte) 127);
                    }
                }
            });
            row.keys[i].button.setOnReleaseListener(new Releasable.ReleaseListener() {
                @Override
                public void onRelease(View v) {
                    if (sequencer != null) {
                        stopNote(sequencer, held[key]);
                    }
                    // Chord+ turns off once its chord is full.
                    if (boundPanel != null && boundPanel.secondaryToggle != null && boundPanel.secondaryToggle.isChecked()) {
                        SynthAudioSource voice = chordVoice();
                        boundPanel.secondaryToggle.setChecked(voice != null && voice.isRecording());
                    }
                }
            });
        }
    }
}
