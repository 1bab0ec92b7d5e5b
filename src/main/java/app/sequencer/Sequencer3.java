package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.PolyphonicSource;
import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.midi.ConfigSource;
import app.midi.NoteKey;
import app.pool.ParamPool;
import audio.engine.EventCursor;
import sampler.AudioEncoder;
import sampler.SampleBuffer;

import java.util.Arrays;

/**
 * The song's transport: tempo, time signature, playhead and the track flags. Its one hi-res
 * parameter, 0, is the tempo in tenths of a BPM, which the master {@link PatternGrid2} steps
 * write and read back; it holds no byte or extra parameters.
 */
public class Sequencer3 extends AudioSourceBase implements CellListener, ValueListener {

    /** Events that the master pattern grid queues for this transport. */
    public ParamPool<CellState> attributePool = new ParamPool<CellState>(32, CellState.class);

    /** The index that the queued events of this transport carry: its place in the secondary engine. */
    public int trackIndex;

    public boolean initialized;

    public boolean muteFlag;
    public boolean soloFlag;
    public boolean lockFlag;
    public boolean monitored;

    public double startOffset;
    public double targetPosition;

    /** The project's name and file, as it was last saved or loaded. */
    public String origName;
    public String origPath;

    /** Song mode: the tracks record their pattern changes into, and play them from, their timelines. */
    public boolean automationEnabled;
    /** The armed state every track takes when it starts; armed tracks record pattern changes. */
    public boolean armDefault;
    /** Holds back the tracks' drift correction against the playhead. */
    public boolean holdSync;
    /** Recorded pattern changes snap to the next bar instead of the next whole beat. */
    public static boolean quantizeExact;
    /** The drum and synth channels whose events also go to the selected-track MIDI port, -1 for none. */
    public int selectedBank = -1;
    public int selectedSynthBank = -1;
    /** A scene copied (or, when active, moved) from its menu: overrideIndex is its pattern, -1 for none. */
    public boolean overrideActive;
    public int overrideIndex = -1;
    /** Idle tracks are flagged to start, rather than switched off, when a pattern is chosen. */
    public boolean pendingToggle;
    /** Mute, solo, arm and monitor flags of the drum slots, by slot. */
    public boolean[] mutes = new boolean[EmulatorCore.pageSize];
    public boolean[] solos = new boolean[EmulatorCore.pageSize];
    public boolean[] arms = new boolean[EmulatorCore.pageSize];
    public boolean[] monitors = new boolean[EmulatorCore.pageSize];
    /** Set while the song is rendered into a file. */
    protected boolean exporting;
    /** The MIDI outputs that the tracks' events go to. */
    protected final ObjectList<ConfigSource> midiOutputs = new ObjectList<ConfigSource>(ConfigSource.class, 4);

    private double bpm = EmulatorCore.gain;
    private int division = 1;
    private int beatCount = 4;
    private double playheadTime;
    private boolean fastOn;

    public Sequencer3() {
        allocate(32);
    }

    /** The master track adds the transport to the secondary engine, which numbers it. */
    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        trackIndex = mode;
    }

    /** Takes the queued tempo changes; the transport itself sounds nothing. */
    @Override
    public boolean render(float[][] buffers, int samples, long frame) {
        dispatchEvents();
        for (float[] buffer : buffers) {
            Arrays.fill(buffer, 0, samples, 0.0f);
        }
        return false;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setHiresParam(int paramId, short value) {
        setShortParam(paramId, value);
    }

    @Override
    public byte getParamValue(int paramId) {
        return getParam(paramId);
    }

    @Override
    public byte getStaticValue(int paramId) {
        return getExtra(paramId);
    }

    @Override
    public void setParamValue(int paramId, byte value) {
        setExtraParam(paramId, value);
    }

    @Override
    public void setStaticParam(int paramId, byte value) {
        setExtraParam(paramId, value);
    }

    public double getBpm() {
        return bpm;
    }

    /** The tracks play at the song's tempo; a change keeps each one at its place in the bar. */
    public void setBpmValue(double value) {
        bpm = value;
        EmulatorCore.setPeriodFromRate((float) value);
        for (Sequencer2 track : tracks) {
            track.setSpeed((float) value, true);
        }
    }

    public void setTimeSignature(int division, int beatCount) {
        this.division = division;
        this.beatCount = beatCount;
    }

    public int getDivision() {
        return division;
    }

    public int getBeatCount() {
        return beatCount;
    }

    public void seekTo(double time) {
        playheadTime = time;
    }

    /**
     * The song clock moved on from before to after, in beats; the editor calls it once per rendered
     * slice. In song mode each track plays the pattern changes of its timeline that lie in between.
     * On each beat passed, the playing tracks are pulled to the clock, and a start queued by
     * beginPlayback(false) begins there.
     */
    protected void tickClock(double before, double after) {
        boolean onBeat = Math.floor(after) > Math.floor(before);
        for (Sequencer2 track : tracks) {
            if (automationEnabled) {
                fireTimeline(track, before + EVENT_LEAD, after + EVENT_LEAD);
            }
            if (onBeat && (track.running || track.startQueued)) {
                track.syncToClock(before, after, true);
            }
        }
    }

    /**
     * How far, in beats, a clip's start or end may lie ahead of the clock and fire at once: the
     * slice that ends on it, rounded to whole frames, may stop a fraction of a frame short of it,
     * and the next slice must not render the track on past it.
     */
    protected static final double EVENT_LEAD = 0.001;

    /** The nanoseconds to the next clip start or end of song mode that is still to fire, or to the loop end. */
    protected long nanosToNextEvent() {
        double next = targetPosition > playheadTime + EVENT_LEAD ? targetPosition : Double.MAX_VALUE;
        for (Sequencer2 track : tracks) {
            EventTimeline timeline = track.timeline;
            EventTimeline.TimelineOps.normalize(timeline);
            for (int i = 0; i < timeline.size(); i++) {
                double time = timeline.get(i).beatTime;
                if (time > playheadTime + EVENT_LEAD && time < next) {
                    next = time;
                }
            }
        }
        return next == Double.MAX_VALUE ? Long.MAX_VALUE : (long) ((next - playheadTime) * 60000000000.0 / bpm);
    }

    /** Each event time in (before, after] is fired once: fireAt acts on the first event there. */
    private static void fireTimeline(Sequencer2 track, double before, double after) {
        EventTimeline timeline = track.timeline;
        EventTimeline.TimelineOps.normalize(timeline);
        double fired = before;
        for (int i = 0; i < timeline.size(); i++) {
            double time = timeline.get(i).beatTime;
            if (time > fired && time <= after) {
                timeline.fireAt(track, time);
                fired = time;
            }
        }
    }

    public double getPlayheadTime() {
        return playheadTime;
    }

    public void setFlag(boolean fastOn) {
        this.fastOn = fastOn;
    }

    public boolean isFastOn() {
        return fastOn;
    }

    /** The length of one bar in beats, the ratio beatCount/division: 4.0 for 4/1, 0.25 for 1/4. */
    public double getRate() {
        return (double) getBeatCount() / getDivision();
    }

    /** A song length rounded up to whole bars, as the loop end takes it. */
    public double getFormattedRate(double length) {
        return quantizeTo(length);
    }

    /** The next bar line at or after time. */
    public double quantizeTo(double time) {
        double bar = getRate();
        return Math.ceil(time / bar) * bar;
    }

    /**
     * Drops the rounding noise below a millionth of a beat, so that a time on a beat is not
     * rounded up to the next one. Example: 3.0000000004 gives 3.0.
     */
    public static double roundToInt(double time) {
        return Math.rint(time * 1000000.0) / 1000000.0;
    }

    /** The playhead, in the beats that the track timelines use. */
    public double getPlayheadSeconds() {
        return getPlayheadTime();
    }

    /** The playhead moved on to the next bar line. */
    public double getQuantizedTime() {
        return quantizeTo(roundToInt(getPlayheadSeconds()));
    }

    /** The tempo within the tempo slider's range of 20 to 999 BPM. */
    public float getClampedVolume() {
        return (float) Math.max(20.0, Math.min(999.0, bpm));
    }

    public boolean isExporting() {
        return exporting;
    }

    /** Asks the screens to redraw; the editor overrides it. */
    public void markRedraw() {
    }

    /** A track started (on) or ended a note of its channel as it plays; the keyboards show it. */
    @Override
    public void onCellChanged(int track, byte note, boolean on, boolean unused) {
        markRedraw();
    }

    /**
     * Sends one track event to the MIDI outputs, on the target port and channel and, when valid,
     * on the fallback too. type 0 and 2 are notes (param the note, value the velocity, 0 for off),
     * 1 a synth note off (velocity 0), 4 program changes, 3 controller changes and 5 pitch bends
     * (param the 14-bit value).
     */
    public void drawFrame(NoteKey target, NoteKey fallback, int type, int param, int value) {
        sendEvent(midiOutputs, target, type, param, value);
        sendEvent(midiOutputs, fallback, type, param, value);
    }

    public static void sendEvent(ObjectList<ConfigSource> midiOutputs, NoteKey key, int type, int param, int value) {
        if (key == null || !key.isValid()) {
            return;
        }
        // A route holds its channel in tick and its out cable in note.
        int port = key.getNote();
        int channel = key.tick;
        ConfigSource[] outputs = midiOutputs.items;
        for (int i = 0; i < midiOutputs.size; i++) {
            ConfigSource out = outputs[i];
            switch (type) {
                case 0:
                case 1:
                case 2:
                    if (value > 0) {
                        out.noteOn(port, channel, param, value);
                    } else {
                        out.noteOff(port, channel, param, 0);
                    }
                    break;
                case 4:
                    out.programChange(port, channel, param);
                    break;
                case 3:
                    out.controlChange(port, channel, param, value);
                    break;
                case 5:
                    out.pitchBend(port, channel, param);
                    break;
            }
        }
    }

    /** Clock (101), start (102) and stop (103) go out as MIDI realtime bytes on the global route's out cable. */
    public void sendControl(int type) {
        NoteKey key = EmulatorCore.mixChannel;
        if (!key.isValid()) {
            return;
        }
        int status = (type == 102) ? 0xFA : ((type == 103) ? 0xFC : 0xF8);
        ConfigSource[] outputs = midiOutputs.items;
        for (int i = 0; i < midiOutputs.size; i++) {
            outputs[i].sendByte(key.getNote(), status);
        }
    }

    /** The MIDI clock while the song plays, as PatternPlayer.startWorker runs it: 24 ticks a beat. */
    private EmulatorCore.FrameTimer clockTimer;

    /**
     * Play (start) and stop send MIDI start or stop through the master track, and play starts the
     * clock, each as the settings' MIDI tab asks.
     */
    protected synchronized void sendTransport(boolean start) {
        if (clockTimer != null) {
            clockTimer.running = false;
            clockTimer = null;
        }
        if (!initialized) {
            return;
        }
        if (!start) {
            masterTrack.emitStopControl();
            return;
        }
        masterTrack.emitStartControl();
        if (EmulatorCore.timerActive && (EmulatorCore.controlD & 0x10) == 0x10) {
            masterTrack.emitTickControl(-1, -1);
            clockTimer = new EmulatorCore.FrameTimer(System.nanoTime()) {
                @Override
                public void onFrame() {
                    masterTrack.emitTickControl(-1, -1);
                }
            };
            clockTimer.setPriority(Thread.MAX_PRIORITY);
            clockTimer.start();
        }
    }

    public short getShortParam(int paramId) {
        if (paramId != 0) {
            throw new RuntimeException("ERROR: The hiresParameter: " + paramId + " is not supported for the transport!");
        }
        return FixedPoint.floatToShort((float) bpm);
    }

    public void setShortParam(int paramId, short value) {
        if (paramId != 0) {
            throw new RuntimeException("ERROR: The hiresParameter: " + paramId + " is not supported for the transport!");
        }
        setBpmValue(FixedPoint.shortToFloat(value));
    }

    public byte getParam(int paramId) {
        throw new RuntimeException("ERROR: The parameter: " + paramId + " is not supported for the transport!");
    }

    public void setByteParam(int paramId, byte value) {
        throw new RuntimeException("ERROR: The parameter: " + paramId + " is not supported for the transport!");
    }

    public byte getExtra(int paramId) {
        throw new RuntimeException("ERROR: The static parameter: " + paramId + " is not supported for the transport!");
    }

    public void setExtraParam(int paramId, byte value) {
        throw new RuntimeException("ERROR: The static parameter: " + paramId + " is not supported for the transport!");
    }

    // ---- the metronome ----

    /** The metronome: the grid's cells click through the grid channel while the song records. */
    public TrackGrid metronome;
    /** The beat that clicked last, -1 when none has since the song started. */
    protected long clickedBeat = -1;

    /**
     * Builds the metronome as PatternPlayer builds its grid: a grid channel of two voices in the
     * engine and a grid of 8 by 16 steps, an accent on every fourth (clickMetronome plays the first
     * two, the accent and a plain click). Its sound is a short fading tone, which the accent plays
     * an octave up.
     */
    protected void buildMetronome(AudioEncoder encoder) {
        PolyphonicSource gridChannel = new PolyphonicSource();
        gridChannel.initFromConfig(2, 5, encoder);
        PlaybackSessionBase.secondaryEngine.addEffect(gridChannel);
        metronome = new TrackGrid(8, 16, gridChannel);
        int rate = encoder.getOutputRate();
        short[] tone = new short[rate / 20];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (32000.0 * (tone.length - i) / tone.length * Math.sin(2.0 * Math.PI * 880.0 * i / rate));
        }
        metronome.handle = new SampleBuffer(tone);
        metronome.refresh();
        metronome.fillScaled(1);
    }

    /**
     * Clicks when the playhead is on a beat (within a frame) that has not clicked yet: beat n plays
     * the grid's step n. Gives the nanoseconds to the next beat.
     */
    protected long clickMetronome(EventCursor cursor, int sampleRate) {
        double perFrame = getBpm() / 60.0 / sampleRate;
        double time = getPlayheadTime();
        long beat = (long) Math.ceil(time - perFrame);
        if (beat - time <= perFrame) {
            if (beat != clickedBeat) {
                // The grid's first step is its accent, its second a plain click: the accent falls
                // on the first beat of each bar, of getRate beats.
                long bar = Math.max(1L, Math.round(getRate()));
                metronome.sendCellEvents(cursor, 0, beat % bar == 0 ? 0 : 1, true);
                clickedBeat = beat;
            }
            beat++;
        }
        return (long) ((beat - time) * 60000000000.0 / getBpm());
    }

    // ---- the tracks (this part needs Sequencer2 in the build) ----

    // Tracks, by sequencer type: 0 instrument, 1 audio, 2 aux, 3 extra, 4 master.
    public Sequencer2[] instrumentTracks;
    public Sequencer2[] audioTracks;
    public Sequencer2 auxTrack;
    public Sequencer2 controlTrack;
    public Sequencer2 masterTrack;
    /** Every track above, in type order. */
    public Sequencer2[] tracks = new Sequencer2[0];

    /** Fills tracks once the five kinds are built. */
    protected void collectTracks() {
        Sequencer2[] all = new Sequencer2[instrumentTracks.length + audioTracks.length + 3];
        System.arraycopy(instrumentTracks, 0, all, 0, instrumentTracks.length);
        System.arraycopy(audioTracks, 0, all, instrumentTracks.length, audioTracks.length);
        all[all.length - 3] = auxTrack;
        all[all.length - 2] = controlTrack;
        all[all.length - 1] = masterTrack;
        tracks = all;
    }

    // New, empty patterns for a track, as a load or a paste fills them. A pattern made with
    // kept false only reads past data that is not kept; it is made the same way. A file may hold
    // more tracks than this song (a smaller track count in the settings): the patterns of those
    // surplus tracks, which the reader drops, are made on the last track.

    public GridView getSnapshotTrack(boolean kept) {
        return (GridView) masterTrack.createPattern();
    }

    public SynthTrack getInstrumentTrack(int index, boolean kept) {
        return (SynthTrack) instrumentTracks[Math.min(index, instrumentTracks.length - 1)].createPattern();
    }

    public ChannelView2 getAudioTrack(int index, boolean kept) {
        return (ChannelView2) audioTracks[Math.min(index, audioTracks.length - 1)].createPattern();
    }

    public MultiTrack getControlSnapshot(boolean kept) {
        return (MultiTrack) auxTrack.createPattern();
    }

    public MultiChannelView getAuxTrack(boolean kept) {
        return (MultiChannelView) controlTrack.createPattern();
    }

    /** A muted track is silent, and while any track is soloed only the soloed ones play. */
    public boolean isTrackAudible(Sequencer2 track) {
        if (track.muted) {
            return false;
        }
        if (track.bypassed) {
            return true;
        }
        for (Sequencer2 other : tracks) {
            if (other.bypassed) {
                return false;
            }
        }
        return true;
    }

    public void setInstrumentFlag(int index, boolean solo) {
        instrumentTracks[index].bypassed = solo;
    }

    public void setAudioSelected(int index, boolean solo) {
        audioTracks[index].bypassed = solo;
    }

    /** Every track stops; the playhead goes back to the start unless keepPosition is set. */
    public void stopPlayback(boolean keepPosition, boolean keepRecording, boolean keepArmed) {
        for (Sequencer2 track : tracks) {
            track.switchOff(false);
        }
        if (!keepPosition) {
            seekTo(0.0);
        }
    }

    /** A pattern being replaced stops the song first. */
    public void stopPreview(boolean keepPosition, boolean all) {
        stopPlayback(keepPosition, true, true);
    }

    /** The song stops before a loaded one replaces its patterns. */
    public void startRecording(int unused) {
        stopPlayback(false, false, false);
    }

    /** Queued pattern switches and the paste selection of every track go. */
    public void clearCueFlags() {
        for (Sequencer2 track : tracks) {
            track.clearQueue();
        }
    }

    public void clearSelection() {
        for (Sequencer2 track : tracks) {
            track.selected = false;
        }
    }

    /** The edits of each track's current pattern are written into it before a save. */
    public void flipAllTracks() {
        for (Sequencer2 track : tracks) {
            if (track.currentPattern != null) {
                track.currentPattern.commit();
                track.stopCurrent();
            }
        }
    }

    /** The last pattern change on any timeline, in beats. */
    public double getMaxTrackLength() {
        double length = 0.0;
        for (Sequencer2 track : tracks) {
            length = Math.max(length, track.timeline.lastBeat());
        }
        return length;
    }

    /** Every track goes to pattern index, at its next pattern end while it plays. */
    public void setTrackCount(int index, boolean emit) {
        for (Sequencer2 track : tracks) {
            track.switchTo(index, false, emit);
        }
    }

    /** The copied scene goes into pattern index of every track, and the copy mode ends. */
    public void applyEachIndex(int index) {
        for (Sequencer2 track : tracks) {
            track.pasteInto(index);
        }
        overrideIndex = -1;
        markModified();
    }

    /** The moved scene trades places with pattern index of every track, and moves on from there. */
    public void setInstrumentPosition(int index) {
        for (Sequencer2 track : tracks) {
            track.swapPatterns(index);
            track.pendingIndex = index;
        }
        overrideIndex = index;
        markModified();
    }

    /** The song changed since it was saved; the editor counts the changes. */
    public void markModified() {
    }

    /** Stops what each track has queued and writes its current pattern out. */
    public void flushTracks() {
        for (Sequencer2 track : tracks) {
            track.clearQueue();
            if (track.currentPattern != null) {
                track.currentPattern.flush();
            }
        }
    }

    /** The patterns of every track give up their buffers, as the session ends. */
    public void flushTrackCaches() {
        for (Sequencer2 track : tracks) {
            BandLayout[] patterns = track.getPatterns();
            if (patterns != null) {
                for (BandLayout pattern : patterns) {
                    if (pattern != null) {
                        pattern.release();
                    }
                }
            }
        }
    }

    /** Some track plays, so the output has something to record. */
    public boolean anyTrackDirty() {
        for (Sequencer2 track : tracks) {
            if (track.running) {
                return true;
            }
        }
        return false;
    }

    /** Some track waits for its queued start; recording holds until it plays. */
    public boolean anyTrackBusy() {
        for (Sequencer2 track : tracks) {
            if (track.startQueued) {
                return true;
            }
        }
        return false;
    }

    /** The selected track shows its playing step. */
    public boolean isStepHighlightEnabled(Sequencer2 track) {
        return track.selected;
    }

    // What the tracks report; the screens redraw.

    public void onTrackRemoved(Sequencer2 track) {
        markRedraw();
    }

    public void onBankChanged(Sequencer2 track, int bank) {
        markRedraw();
    }

    public void onStepChanged(Sequencer2 track, int previous, int step) {
    }

    public void onStepHighlight(Sequencer2 track, boolean on) {
        markRedraw();
    }

    /** A pattern change was recorded into the track's timeline. */
    public void onAutomationRecorded(Sequencer2 track, BeatEvent.BeatEventPair change) {
        markRedraw();
    }

    public void onTrackToggled(Sequencer2 track) {
        markRedraw();
    }

    public void onSustainReleased(Sequencer2 track) {
        markRedraw();
    }

    public void onDrumNoteRecorded(int channel, byte note, byte velocity, boolean first, boolean second) {
        markRedraw();
    }

    public void onSynthNoteRecorded(int channel, byte note, byte velocity, boolean notify) {
        markRedraw();
    }

    /**
     * A drum track made a note. Where that track is in a group (mute, solo, arm or monitor slot
     * flags), the other tracks of the group start again; the group's own flag lets the track
     * itself restart too.
     */
    @Override
    public void onValue(int track) {
        notifyOthers(track, mutes, muteFlag);
        notifyOthers(track, solos, soloFlag);
        notifyOthers(track, arms, lockFlag);
        notifyOthers(track, monitors, monitored);
    }

    private void notifyOthers(int track, boolean[] group, boolean same) {
        if (track < 0 || track >= group.length || !group[track]) {
            return;
        }
        for (int t = 0; t < group.length && t < instrumentTracks.length; t++) {
            if ((same || t != track) && group[t] && instrumentTracks[t].currentPattern != null) {
                instrumentTracks[t].currentPattern.setEnabled(true);
            }
        }
    }
}
