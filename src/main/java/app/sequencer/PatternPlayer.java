/*
 * Drives a step sequencer's playback clock from the audio side. Each getCursor call advances a
 * nanosecond position through slots (bars) and rows (steps), and when a row boundary falls in the
 * block it renders the playing TrackSet's rows into the shared renderBuffer. Row lengths come from
 * recomputeStep as straight (rowSpans) and swung (rowCounts) tables. Slot ends are where chained
 * takes and queued pattern switches are applied through activateSettings and switchSettings, and
 * outgoing messages pass through sendOrQueue, which can hold them until updatePlayback reaches
 * their step. initialize must run before anything else, because it builds the buffers, the pattern
 * array and the take list that the other methods read.
 */
package app.sequencer;

import sampler.AudioEncoder;
import app.audio.AudioSourceBase;
import audio.EffectA;
import sampler.AudioWriter;
import sampler.AudioSource2;
import sampler.Voice;
import sampler.EfxProvider;
import sampler.EncoderSettings;
import java.util.ArrayDeque;
import app.collections.ObjectList;
import android.util.SparseArray;
import audio.dsp.StereoBalance;
import app.effects.EffectBase;
import audio.engine.CursorProvider;
import audio.engine.EventCursor;
import audio.engine.ParamListener;
import audio.engine.ParameterHolder;
import fileio.ExportOptions;
import app.fileio.FlagSet;
import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import filters.FilterStage;
import app.core.PlaybackSessionBase;
import app.core.PlaybackSession;
import app.midi.ChannelMap;
import app.midi.MidiFactory;
import app.midi.MidiParamTables;
import app.midi.MidiTrack;
import app.midi.NoteKey;
import app.midi.NoteState;
import app.midi.Tempo;
import app.midi.TimeSignature;
import app.sound.EventTrack;
import app.sound.MidiEvent;
import app.sound.ShortMessage;
import app.audio.PolyphonicSource;
import app.audio.SynthAudioSource;
import app.audio.SynthSource;
import app.pool.ParamPool;
import plugin.Annotation;
import plugin.PluginFactory;
import app.util.DialogController;
import app.util.FileUtils;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.audio.util.PercussionNames;
import app.ui.StatusListener;
import audio.meter.AudioFileIo;
import audio.meter.AudioFormat2;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

/**
 * The static fields are shared by every instance: bufferNanos, renderBuffer, pendingEvents and
 * positionResult are reused on each getCursor call, and the mode flags steer template loading,
 * default patterns and MIDI import.
 */
public class PatternPlayer extends ParameterHolder implements CursorProvider, Envelope, ParamListener, CellListener
{
    protected static final Random random;
    /**
     * Closeness threshold in nanoseconds: a slot or row end nearer than this is treated as reached
     * in the current call. It starts at 50000 and initialize replaces it from
     * EmulatorCore.computeDelay for the output rate; being static, the last initialized player
     * sets it for all.
     */
    private static int bufferNanos;
    /**
     * Single cursor that getCursor fills and returns every time; its queue collects rendered cell
     * states and drained pendingEvents, and initialize sizes its items array.
     */
    private static final EventCursor renderBuffer;
    /**
     * Live note and parameter states created by setCell, sendEventWithCC and writeRowAt; getCursor
     * moves them into renderBuffer's queue and empties this list.
     */
    private static final ObjectList<CellState> pendingEvents;
    
    /**
     * settingsPath and createDefaultSettings read chorusMode and lockMode directly, while
     * importTrack writes synth notes only under anyChorusMode and audio-track notes only under
     * anyLockMode, both of which also turn on with exclusiveMode.
     */
    public static boolean chorusMode;
    public static boolean lockMode;
    public static boolean exclusiveMode;
    /**
     * With autoLoad set, createSettings loads the template whenever needsLoad is set, which it is
     * at class load and after markNeedsLoad.
     */
    public static boolean autoLoad;
    
    /**
     * Template returned by loadCachedSettings and cloned for each new pattern; null means
     * createDefaultSettings is used instead.
     */
    private static TrackSet cachedSettings;
    private static boolean needsLoad;
    /**
     * Reused out-parameter of advanceAndSync: count is the number of frames before the next event
     * (0 when a row boundary is due now) and timestamp the nanoseconds those frames cover.
     */
    private static final Checkpoint positionResult;
    
    /**
     * NoteKey.sentinel, passed as the second output for rows that are neither the primary drum row
     * nor the selected synth track.
     */
    static final NoteKey defaultSource;
    
    /**
     * When true the current slot repeats: at its end computeNextDelay steps slotIndex back so the
     * increment lands on the same slot, and tempoRatio counts one slot instead of all of them.
     */
    protected boolean wrapped;
    /**
     * Retrigger state: while nextPending is set, targetPosition keeps advancing with real time
     * from where the retrigger began, so playback can rejoin it when the slot ends; computeRate
     * and adjustPosition read it instead of position meanwhile.
     */
    protected boolean nextPending;
    /**
     * Grid source built in initialize; while enabled its cell events are sent on boundaries where
     * both rows start together.
     */
    protected TrackGrid engine;
    protected long targetPosition;
    /**
     * The TrackSet being played, normally settingsArray[activeIndex]. In scratch mode
     * renderListener writes clones of it into the array, so the two objects differ and
     * isSettingsActive compares indexes instead.
     */
    protected TrackSet settings;
    /**
     * Set by bumpLength and cleared by decrementLength; while set, setPrimaryRow moves the raised
     * lengthIndex and the enabled flag along with the primary row.
     */
    protected boolean frozen;
    /**
     * Pool of EventSlot objects for held outgoing messages, sized in initialize to twice the
     * render queue; stopPlayback recycles all of them on a timer.
     */
    private ParamPool<EventSlot> positionPool;
    /**
     * One TrackSet per pattern slot, EmulatorCore.threshold entries, filled in initialize and
     * replaced through setSettingsAt, replaceSettings and importTrack.
     */
    protected TrackSet[] settingsArray;
    /**
     * Index of the playing pattern slot, or -1; replaceSettings and setSettingsAt set -1 so the
     * following selectTrack reloads even the same index.
     */
    protected int activeIndex;
    /**
     * One flag per audio track, passed to renderTracks; bumpRow and bumpLength set them,
     * clearEntry and decrementLength clear them.
     */
    protected boolean[] enabledFlags;
    /**
     * Audio track whose messages also go to EmulatorCore.lengthChannel; other audio tracks use
     * defaultSource as second output.
     */
    protected int primaryRow;
    /**
     * MIDI track whose messages also go to EmulatorCore.sweepChannel; other MIDI tracks use
     * defaultSource as second output.
     */
    protected int selectedTrack;
    /**
     * Set by recomputeStep when the scale changes during playback; getCursor then rescales MIDI
     * track timing from lastStep to the new scale at the next rendered boundary and clears it.
     */
    boolean scaleChanged;
    /**
     * Take list (song chain): each PlaybackState names a pattern index and whether the switch to
     * it is immediate and keeps the slot position.
     */
    public EntryList takes;
    /**
     * Position in takes of the take being played, -1 when there is none.
     */
    protected int takeIndex;
    /**
     * Tempo offset inputs: updateSpeedFromTempo sets tempoOffset to depthScale * depthFactor +
     * volumeFactor * 15, where depthScale and volumeFactor are the public values over 100 and
     * depthFactor derives from resonanceValue.
     */
    private float depthScale;
    /**
     * Take index shown to the user; setQueuedIndex keeps it inside the list with one wrap and
     * holds it back while displayLocked.
     */
    protected int queuedIndex;
    public int depthValue;
    private float depthFactor;
    /**
     * Playback position in nanoseconds from the start of slot 0; slot s starts at s * slotNanos
     * and the pattern repeats after getSlotCount() slots.
     */
    private long position;
    public int resonanceValue;
    private float volumeFactor;
    public int volumeValue;
    private AudioEncoder audioConfig;
    /**
     * Copied from the encoder in initialize. bufferDuration is one frame block in nanoseconds; for
     * example 1024 frames at 44100 Hz give 1024 * 1e9 / 44100 = 23219954 ns, and advanceAndSync
     * caps each delay at that.
     */
    private int sampleRate;
    private int configFrames;
    private long bufferDuration;
    /**
     * Length of one slot in nanoseconds, set by recomputeStep from the effective tempo; stepFrames
     * and halfStepMillis hold one step of it in frames and half a step in milliseconds.
     */
    private long slotNanos;
    private int stepFrames;
    protected long halfStepMillis;
    /**
     * Live-write CellBuffers: one per synth, drum, send and master row plus a pair per synth and
     * drum row, and one each for the engine and grid; resetBuffers calls fill on all of them.
     */
    CellBuffer[] synthBuffers;
    CellBuffer[][] synthPanBuffers;
    /**
     * Looping-run state read at pattern ends: while looping outside pendingMode, the first end
     * only clears playing, later ends count runCounter down and playback stops once it reaches 0.
     */
    public boolean playing;
    CellBuffer[] drumBuffers;
    int runCounter;
    CellBuffer[][] drumPanBuffers;
    public boolean looping;
    CellBuffer[] sendBuffers;
    /**
     * running means the clock advances; enabled makes updatePlayback transfer live writes into
     * cells as rows pass; paused is set by stopPlayback and read by startPlayback to decide
     * between resuming and a clean start.
     */
    public boolean running;
    CellBuffer[] masterBuffers;
    public boolean enabled;
    CellBuffer engineBuffer;
    public boolean paused;
    CellBuffer gridBuffer;
    /**
     * While reversed and running, getSpeed reads speed instead of the pattern's gain; updateSpeed
     * copies the active tempo into it.
     */
    public boolean reversed;
    private float speed;
    /**
     * Beats covered by the played range: total steps divided by steps per beat (scale); see
     * updateRatioAndFlags.
     */
    protected double tempoRatio;
    /**
     * Slot being played. rowA is the row under the swung lengths (rowCounts) and rowB the row
     * under the straight ones (rowSpans).
     */
    protected int slotIndex;
    protected int rowA;
    public boolean useTargetSpeed;
    protected int rowB;
    private float targetSpeed;
    /**
     * Which boundary computeNextDelay reached: 0 the swung row only, 1 the straight row only, 2
     * both; getCursor renders accordingly.
     */
    private int phaseMode;
    /**
     * Display values: slotCount is the shown slot, slotCountPending and frac the shown row and its
     * fraction. While displayLocked is set, setSlotIndex, setQueuedIndex and setFrac drop updates
     * until one of them receives the value already shown.
     */
    protected int slotCount;
    protected int slotCountPending;
    protected float frac;
    protected boolean displayLocked;
    /**
     * Last rows seen by updatePlayback, used to detect row changes for transferCell and for
     * releasing held messages.
     */
    private int rowAOffset;
    /**
     * pendingRetrigger starts the retrigger loop in computeNextDelay; pendingRecord is turned into
     * pendingRetrigger at the next slot end.
     */
    protected boolean pendingRetrigger;
    private int rowBOffset;
    protected boolean pendingRecord;
    /**
     * Changed through their setters, which do nothing when the state is unchanged, set the
     * matching global audio switches and can send the new state as a mixer message.
     */
    protected boolean phaseInverted = false;
    protected boolean lowPower = false;
    protected boolean channelsBypassed = false;
    protected boolean scratchMode = false;
    protected boolean queueMode = false;
    /**
     * Name and data of the imported source; importTrack sets sourceName in exclusive mode and
     * resetAll clears both.
     */
    public String sourceName = "";
    public String sourceData = null;
    /**
     * pendingMode plays the take list; with enabled and appendTakes also set, each pattern end
     * appends the playing pattern as a new take instead of moving along the list.
     */
    protected boolean pendingMode = false;
    public boolean appendTakes = false;
    /**
     * Set at the end of initialize; before that, switchSettings does not rescale the position.
     */
    public boolean initialized = false;
    /**
     * Pattern passes counted by updateRunCounter; requestReset zeroes it at once when stopped, or
     * through countReset at the next pattern end while running.
     */
    int runCount = 0;
    private boolean countReset = false;
    /**
     * Per-step lengths over one swing period: rowCounts swung, rowSpans straight. spanAt reads
     * them modulo the period, so row indexes past it repeat the same lengths.
     */
    private long[] rowCounts = new long[12];
    private long[] rowSpans = new long[12];
    /**
     * Correction from adjustPosition: spanCarry2 is added once to an advance, the sign of
     * spanRemainder picks which advance takes it, phaseShift moves slotIndex by whole slots, and
     * spanCarry sums corrections until it passes 10 ms and requestSeek is called.
     */
    long spanCarry = 0L;
    long spanCarry2 = 0L;
    long spanRemainder = 0L;
    int phaseShift = 0;
    /**
     * Set by startPlayback when a start under useTargetSpeed has to wait instead of running now.
     */
    protected boolean pendingBlock = false;
    /**
     * pendingRatio and pendingRatio2 are raised when tempoRatio changes or a start needs it
     * announced; pendingRatio is not raised under useTargetSpeed.
     */
    protected boolean pendingRatio = false;
    protected boolean pendingRatio2 = false;
    /**
     * Retrigger length in steps (divisor) and beat divisor for onBeat (altDivisor), each derived
     * by computeDivisor from a percent target and the scale.
     */
    protected int divisor = 1;
    protected int targetDivisor = 50;
    protected int altDivisor = 1;
    protected int altTarget = 50;
    /**
     * Shift to apply before the next getCursor advance: positive moves forward through advanceBy,
     * negative back through rewind, and both reset it to 0.
     */
    private long scheduledOffset = 0L;
    /**
     * Level 0 to 2 for the primary row's flag: raised by bumpLength and bumpRow, lowered by
     * decrementLength and clearEntry, which clear the flag on reaching 0.
     */
    protected int lengthIndex = 0;
    /**
     * Held live synth notes keyed by note byte, each with the cell where it started: writeEvent
     * adds them, pruneEvents ages and drops them, restoreEvent writes them into their cell.
     */
    private SparseArray<QueuedEvent> eventQueue = new SparseArray<QueuedEvent>(20);
    /**
     * Nanoseconds that the last near-boundary snap jumped ahead; advanceAndSync subtracts it from
     * the following post-render advance.
     */
    long boundaryOffset = 0L;
    /**
     * Set by requestSeek; the next slot end stops the tracks and clears it, and finishSeek clears
     * it too.
     */
    private boolean seekPending = false;
    /**
     * Recording being written; saveRecording and saveRecordingAlt finish it and clearRecording
     * drops it.
     */
    AudioWriter.ExportSettings recording = null;
    int selectedSlot = 0;
    /**
     * Scale that MIDI track timing currently matches; recomputeStep sets it when stopped and
     * getCursor after a rescale.
     */
    int lastStep = 0;
    /**
     * Tempo added to getSpeed by getEffectiveSpeed, set by updateSpeedFromTempo and reset by
     * resetDefaults.
     */
    float tempoOffset = 0.0f;
    /**
     * Set by markTakeWaiting when the take list or row flags change outside scratch mode;
     * clearWaiting resets it.
     */
    protected boolean waitingTake = false;
    /**
     * Pattern switches waiting behind currentTake in queueMode; activateSettings takes the next
     * one while running.
     */
    protected ArrayDeque<PlaybackState> takeQueue = new ArrayDeque<PlaybackState>(32);
    /**
     * The pending switch: takeActive tells whether currentTake holds a pattern to change to at the
     * next slot end, or at the next slot boundary when its immediate flag is set.
     */
    protected PlaybackState currentTake = new PlaybackState();
    protected boolean takeActive = false;
    // Stores a copy of the playing settings back into the active slot.
    final TimerCallback renderListener = new TimerCallback() {
        @Override
        public void onTimer() {
            try {
                final PatternPlayer player = PatternPlayer.this;
                final int index = player.activeIndex;
                // -1 means no slot owns the playing settings, so there is nothing to store back.
                if (index == -1) {
                    return;
                }
                player.settingsArray[index] = PopupController.cloneSong(player.settings);
            }
            catch (final Exception ex) {}
        }
    };
    public boolean canSkipFlag = false;
    public int lastSlot = -1;
    public FlagSet filter = null;
    public int[] tuning = null;
    protected boolean frozenFlag = false;
    protected TrackSet stagedSettings = null;
    protected int stagedIndex = -1;
    protected Terrain stagedRow = null;
    protected int stagedTrack = -1;
    protected boolean stagedFlag = false;
    protected boolean stagedFlag2 = false;
    protected boolean stagedFlag3 = false;
    protected boolean stagedFlag4 = false;
    protected boolean stagedFlag5 = false;
    protected int[] stagedPattern = null;
    protected boolean altFlag = false;
    protected TrackSet altSettings = null;
    protected int altIndex = -1;
    protected TileLayer altRow = null;
    protected int altTrack = -1;
    protected boolean altFlag2 = false;
    protected boolean altFlag3 = false;
    protected boolean altFlag4 = false;
    protected boolean altFlag5 = false;
    protected int[] altPattern = null;
    public int seekIndex = -1;
    public int seekTrack = -1;
    public int seekRow = -1;
    public ExportOptions midiOut = null;
    /**
     * Frame timer thread started by startWorker; stopWorkerThread stops it by clearing its running
     * flag.
     */
    EmulatorCore.FrameTimer workerThread = null;
    /**
     * Messages held until a given step: recordEvents for swung rows (primary true), recordEvents2
     * for straight rows and status events. Each keeps the order sent, and updatePlayback releases
     * from the front.
     */
    private ArrayDeque<EventSlot> recordEvents = new ArrayDeque<EventSlot>(512);
    private ArrayDeque<EventSlot> recordEvents2 = new ArrayDeque<EventSlot>(512);
    
    /**
     * Copies the active tempo into speed, the value getSpeed returns while reversed and running.
     */
    private void updateSpeed() {
        this.speed = this.useTargetSpeed ? this.targetSpeed : this.settings.gain;
    }
    
    /**
     * Retrigger length in steps, from the targetDivisor percent and the current scale.
     */
    private void updateDivisor() {
        this.divisor = computeDivisor(this.targetDivisor, this.getScale());
    }
    
    /**
     * Start offset of row count within a slot, the sum of the first count row lengths. spanAt
     * wraps the index, so count may exceed the array; with straight rows of 1.25e8 ns, count 3
     * gives 3.75e8.
     */
    private long sumSpans(final int count, final long[] spans) {
        long total = 0L;
        for (int i = 0; i < count; ++i) {
            total += this.spanAt(i, spans);
        }
        return total;
    }
    
    private void resetRunCount() {
        this.runCount = 0;
    }
    
    /**
     * True when importTrack may write audio tracks: lockMode or exclusiveMode.
     */
    static boolean anyLockMode() {
        return PatternPlayer.exclusiveMode || PatternPlayer.lockMode;
    }
    
    static boolean isExclusive() {
        return PatternPlayer.exclusiveMode;
    }
    
    /**
     * True when importTrack may write MIDI tracks: chorusMode or exclusiveMode.
     */
    static boolean anyChorusMode() {
        return PatternPlayer.exclusiveMode || PatternPlayer.chorusMode;
    }
    
    /**
     * Ages each held note by one row and drops any held past 128 rows. The index only advances
     * when nothing was removed, because removeAt shifts later entries down. getCursor calls this
     * on straight-row renders while enabled.
     */
    private void pruneEvents() {
        int i = 0;
        try {
            while (i < this.eventQueue.size()) {
                if (++this.eventQueue.valueAt(i).length > 128) {
                    this.eventQueue.removeAt(i);
                    continue;
                }
                ++i;
            }
        }
        catch (final ClassCastException ex) {}
    }
    
    /**
     * Moves position forward by nanos, crossing at most one slot boundary; past the last slot it
     * wraps to slot 0 keeping only the overflow. Example: slotNanos 2e9, 2 slots, slot 1 at 3.5e9,
     * nanos 1e9: offset 2.5e9 exceeds 2e9, so slot becomes 0 and position 0.5e9.
     */
    private void advanceBy(final long nanos) {
        int slot = this.slotIndex;
        final long stepNanos = this.slotNanos;
        long pos = this.position + nanos;
        final long offset = pos - slot * stepNanos;
        if (offset > stepNanos) {
            final long overflow = offset - stepNanos;
            final int slots = this.settings.position;
            if (++slot >= slots) {
                slot -= slots;
                pos = overflow;
            }
        }
        this.slotIndex = slot;
        this.position = pos;
        this.scheduledOffset = 0L;
    }
    
    /**
     * Makes the next createSettings call with autoLoad reload the template.
     */
    public static void markNeedsLoad() {
        PatternPlayer.needsLoad = true;
    }
    
    /**
     * Pushes the new effective tempo into every control, aux, audio and MIDI track, then scales
     * position by oldRate / newRate so it stays on the same beat, recomputes step lengths,
     * publishes the tempo and requests a seek. Example: 120 to 240 bpm turns position 1e9 into
     * 5e8.
     */
    private void applyRate(final float newRate, final float oldRate) {
        for (final Equalizer2Band eq : this.settings.controlTracks) {
            eq.setOffset(newRate);
        }
        for (final Equalizer2Band eq : this.settings.auxTracks) {
            eq.setOffset(newRate);
        }
        for (final Terrain track : this.settings.audioTracks) {
            track.setTempo(newRate);
        }
        for (final TileLayer track2 : this.settings.midiTracks) {
            track2.setTempo(newRate);
        }
        // rescalePosition multiplies by its first argument over its second, so passing oldRate
        // first shrinks position when the tempo rises.
        this.rescalePosition(oldRate, newRate);
        this.recomputeStep();
        this.publishSpeed();
        this.requestSeek();
    }
    
    /**
     * Smallest multiplier from 1 to 3 that makes scale * 4 / step a whole number (within 0.001),
     * or 0 when none does. Example: scale 4 with step 2 gives 8, so 1; step 3 gives 16/3, which
     * needs 3.
     */
    private static int stepDivisorOf(final int step, final int scale) {
        final float target = scale * 4.0f / step;
        for (int div = 1; div <= 3; ++div) {
            final float ratio = div * target;
            if (ratio - (int)ratio < 0.001) {
                return div;
            }
        }
        return 0;
    }
    
    /**
     * Maps position to what the display shows (slot, row and fractional row), then carries live
     * writes into cells and releases held messages when rows change. It uses position minus
     * startTime(), so the shown place trails the render position; a result at or before 0 is moved
     * forward by one whole pattern.
     */
    private void updatePlayback() {
        final int prevSlot = this.slotCount;
        final TrackSet cfg = this.settings;
        long targetTime = this.position - this.startTime();
        if (targetTime <= 0L) {
            targetTime += this.slotNanos * cfg.position;
        }
        int newSlot = 0;
        // Counts whole slots before targetTime; with slotNanos 2e9 and targetTime 4.5e9, newSlot
        // ends at 2.
        for (int i = 0; targetTime > (i + 1) * this.slotNanos; ++i) {
            newSlot = i + 1;
        }
        // While wrapped or retriggering, the shown slot only changes to a value equal to
        // slotIndex.
        if (prevSlot != newSlot) {
            if (!this.wrapped && !this.nextPending) {
                this.setSlotIndex(newSlot);
            }
            else if (newSlot == this.slotIndex) {
                this.setSlotIndex(newSlot);
            }
        }
        final long slotRemainder = targetTime - this.slotNanos * newSlot;
        // The fraction uses straight rows; a value at or past endTick is wrapped back once.
        float position = this.interpolateIndex(slotRemainder, this.rowSpans);
        final int maxRows = cfg.endTick;
        if (position < 0.0f) {
            position = 0.0f;
        }
        else if (position >= maxRows) {
            position -= maxRows;
        }
        this.setFrac(position);
        // Swung row under the display time, used for transferCell and recordEvents; altRow below
        // is the straight row used for recordEvents2.
        int row = this.findIndex(slotRemainder, this.rowCounts);
        if (row < 0) {
            row = 0;
        }
        else if (row >= maxRows) {
            row -= maxRows;
        }
        boolean rowChanged = false;
        if (row != this.rowAOffset) {
            this.rowAOffset = row;
            rowChanged = true;
        }
        int altRow = this.findIndex(slotRemainder, this.rowSpans);
        if (altRow < 0) {
            altRow = 0;
        }
        else if (altRow >= maxRows) {
            altRow -= maxRows;
        }
        boolean altChanged = false;
        if (altRow != this.rowBOffset) {
            this.rowBOffset = altRow;
            altChanged = true;
        }
        // In take mode, reaching slot 0 row 0 resets the shown take to the one playing.
        if (this.pendingMode && newSlot == 0 && altRow == 0) {
            this.setQueuedIndex(this.takeIndex);
        }
        // On a new swung row, values left in each layer's CellBuffer are written into that layer's
        // cell for the shown slot and row; a track's steps take part only when their synthParams
        // has an effect.
        if (rowChanged && this.enabled) {
            for (final Terrain layer : cfg.audioTracks) {
                transferCell(layer, newSlot, row);
                for (final ParamPatch lp : layer.steps) {
                    if (lp.synthParams.hasEffect()) {
                        transferCell(lp, newSlot, row);
                    }
                }
            }
            for (final TileLayer layer2 : cfg.midiTracks) {
                transferCell(layer2, newSlot, row);
                for (final ParamPatch lp : layer2.steps) {
                    if (lp.synthParams.hasEffect()) {
                        transferCell(lp, newSlot, row);
                    }
                }
            }
            for (final Equalizer2Band eq : cfg.controlTracks) {
                transferCell(eq, newSlot, row);
            }
            for (final Equalizer2Band eq : cfg.auxTracks) {
                transferCell(eq, newSlot, row);
            }
            transferCell(cfg.masterTrack, newSlot, row);
            transferCell(cfg.masterControl, newSlot, row);
        }
        // Held messages are only released while EmulatorCore.timerActive is set.
        if (!EmulatorCore.timerActive) {
            return;
        }
        // Each queue is released from its front while the entry's step (trackIndex) equals the
        // current row and stops at the first that does not; released entries go back to
        // positionPool after emitEvent. When both rows changed, the swung queue is handled first.
        if (rowChanged && altChanged && !this.displayLocked && this.running) {
            final ArrayDeque<EventSlot> queue = this.recordEvents;
            while (queue.size() > 0) {
                final EventSlot entry = queue.peekFirst();
                if (entry.trackIndex != row) {
                    break;
                }
                queue.removeFirst();
                this.emitEvent(entry.noteOn, entry.noteOff, entry.velocity, entry.length, entry.channel);
                entry.recycle();
            }
            final ArrayDeque<EventSlot> queue2 = this.recordEvents2;
            while (queue2.size() > 0) {
                final EventSlot entry = queue2.peekFirst();
                if (entry.trackIndex != altRow) {
                    return;
                }
                queue2.removeFirst();
                this.emitEvent(entry.noteOn, entry.noteOff, entry.velocity, entry.length, entry.channel);
                entry.recycle();
            }
        }
        else if (rowChanged && !this.displayLocked && this.running) {
            final ArrayDeque<EventSlot> queue = this.recordEvents;
            while (queue.size() > 0) {
                final EventSlot entry = queue.peekFirst();
                if (entry.trackIndex != row) {
                    return;
                }
                queue.removeFirst();
                this.emitEvent(entry.noteOn, entry.noteOff, entry.velocity, entry.length, entry.channel);
                entry.recycle();
            }
        }
        else if (altChanged && !this.displayLocked && this.running) {
            final ArrayDeque<EventSlot> queue2 = this.recordEvents2;
            while (queue2.size() > 0) {
                final EventSlot entry = queue2.peekFirst();
                if (entry.trackIndex != altRow) {
                    return;
                }
                queue2.removeFirst();
                this.emitEvent(entry.noteOn, entry.noteOff, entry.velocity, entry.length, entry.channel);
                entry.recycle();
            }
        }
    }
    
    /**
     * Swung length of one step from a two-step span and a percent: a gated step followed by an
     * ungated one gets (100 - percent)% of the span, the reverse gets percent%, and equal gates
     * split it evenly. With percent 50 every case gives spanA / 2, which is no swing.
     */
    private long computeOffset(final boolean currentFlag, final boolean nextFlag, final long spanA, final int percent) {
        if (currentFlag && !nextFlag) {
            return spanA - percent * spanA / 100L;
        }
        if (!currentFlag && nextFlag) {
            return spanA * percent / 100L;
        }
        return spanA / 2L;
    }
    
    /**
     * Loads the template for new patterns, trying the primary path and then the alternate one.
     * Title, artist, album and genre are cleared so copies do not carry the file's
     * identity. Any failure leaves no template. needsLoad is cleared in every case, so
     * markNeedsLoad is needed before it tries again.
     */
    private static void loadCachedSettings() {
        TrackSet result = null;
        try {
            final String defaultPath = settingsPath(false);
            if (new File(defaultPath).exists()) {
                final TrackSet loaded = SampleFileHelper.loadSoundSet(defaultPath, null);
                loaded.artist = null;
                loaded.title = null;
                loaded.album = null;
                loaded.genre = null;
                result = loaded;
            }
            else {
                final String fallbackPath = settingsPath(true);
                if (new File(fallbackPath).exists()) {
                    final TrackSet loaded = SampleFileHelper.loadSoundSet(fallbackPath, null);
                    loaded.artist = null;
                    loaded.title = null;
                    loaded.album = null;
                    loaded.genre = null;
                    result = loaded;
                }
            }
        }
        catch (final Exception ex) {}
        PatternPlayer.cachedSettings = result;
        PatternPlayer.needsLoad = false;
    }
    
    /**
     * Builds a pattern from scratch: 16 steps, scale 4, seekTo(1), swing percent 50 in cursor, the
     * global tempo and every odd step gated. Track data is created for all audio and MIDI tracks
     * and their steps, and the control and aux effect slots get effects looked up by name, with
     * chorusMode choosing the first one.
     */
    public static TrackSet createDefaultSettings() {
        final TrackSet result = new TrackSet(EmulatorCore.pageSize, EmulatorCore.lineCount, 8, 16);
        result.title = "";
        result.artist = null;
        result.endTick = 16;
        result.scale = 4;
        result.gain = EmulatorCore.gain;
        result.seekTo(1);
        result.cursor = 50;
        // flags are the gates that recomputeStep passes to computeOffset: step 0 off, step 1 on,
        // step 2 off and so on.
        for (int i = 0, size = result.flags.length; i < size; ++i) {
            result.flags[i] = (i % 2 != 0);
        }
        final Annotation kit = PluginFactory.createDefault();
        for (final Terrain track : result.audioTracks) {
            track.setTrackSimple(kit);
        }
        for (final Terrain row : result.audioTracks) {
            row.createBaseData();
            row.createExtraData();
            for (final ParamPatch poly : row.steps) {
                poly.createBaseData();
                poly.createExtraData();
            }
        }
        for (final TileLayer row2 : result.midiTracks) {
            row2.createBaseData();
            row2.createExtraData();
            for (final ParamPatch poly2 : row2.steps) {
                poly2.createBaseData();
                poly2.createExtraData();
            }
        }
        result.masterControl.createBaseData();
        result.masterControl.createExtraData();
        final boolean chorus = PatternPlayer.chorusMode;
        if (chorus) {
            result.masterControl.baseline[0] = 1;
        }
        // Control slot 0 gets the chorus effect in chorus mode and distortion otherwise.
        if (chorus) {
            final ParamPatch slot = result.controlTracks[0];
            slot.programIndex = slot.synthParams.indexOfEffect("Chorus/Flanger");
            result.controlTracks[0].setBaseParams(17, 16, false, 23, 0);
            result.controlTracks[0].setAuxParams(false, false, false, 0);
        }
        else {
            final ParamPatch slot = result.controlTracks[0];
            slot.programIndex = slot.synthParams.indexOfEffect("Distortion");
            result.controlTracks[0].setBaseParams(100, 15, false, 50, 50);
            result.controlTracks[0].setAuxParams(false, false, false, 0);
        }
        final ParamPatch delay = result.controlTracks[1];
        delay.programIndex = delay.synthParams.indexOfEffect("Single X-Delay");
        result.controlTracks[1].setBaseParams(85, 30, false, 50, 80);
        result.controlTracks[1].setAuxParams(true, false, false, 3);
        final ParamPatch lowPass = result.controlTracks[2];
        lowPass.programIndex = lowPass.synthParams.indexOfEffect("LP Filter 12dB");
        result.controlTracks[2].setBaseParams(32, 40, false, 18, 75);
        result.controlTracks[2].setAuxParams(true, false, false, 0);
        final ParamPatch equalizer = result.auxTracks[0];
        equalizer.programIndex = equalizer.synthParams.indexOfEffect("Equalizer (2-Band)");
        result.auxTracks[0].setBaseParams(50, 50, true, 0, 100);
        result.auxTracks[0].createExtraData();
        final ParamPatch enhancer = result.auxTracks[1];
        enhancer.programIndex = enhancer.synthParams.indexOfEffect("Stereo Enhancer");
        result.auxTracks[1].setBaseParams(17, 85, true, 0, 56);
        result.auxTracks[1].createExtraData();
        result.masterTrack.createBaseData();
        result.masterTrack.createExtraData();
        return result;
    }
    
    /**
     * Number of takes reported to callers, one more than the number of pattern slots.
     */
    public static int maxTakes() {
        return EmulatorCore.threshold + 1;
    }
    
    /**
     * The frame count the last getCursor call handed to the encoder.
     */
    public static int readFrame() {
        return PatternPlayer.renderBuffer.index;
    }
    
    /**
     * Picks a length in steps: counts the steps from scale down to 2 whose stepDivisorOf is 1 or
     * 3, takes percent of that count rounded, then walks down from scale until that many matching
     * steps are passed, stopping at 1. Example: scale 4 has 3 matches (4, 3, 2); percent 50 gives
     * (int)(1.5 + 0.5) = 2, so the walk ends at 2. Percent 0 returns scale.
     */
    private static int computeDivisor(final int percent, final int scale) {
        int count = 0;
        for (int step = scale; step > 1; --step) {
            final int divisor = stepDivisorOf(step, scale);
            if (divisor == 1 || divisor == 3) {
                ++count;
            }
        }
        final int limit = (int)((float)count * percent / 100.0f + 0.5f);
        int result = scale;
        for (int found = 0; found < limit; ++found) {
            int divisor = stepDivisorOf(--result, scale);
            while (divisor != 1 && divisor != 3) {
                divisor = stepDivisorOf(--result, scale);
                if (result == 1) {
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Zeroes runCount now when stopped; while running it is deferred through countReset to the
     * next pattern end, where updateRunCounter applies it.
     */
    private void requestReset() {
        if (this.running) {
            this.countReset = true;
        }
        else {
            this.runCount = 0;
        }
    }
    
    /**
     * Moves position back by nanos, crossing at most one slot boundary; before slot 0 it wraps to
     * the last slot. Example: slotNanos 2e9, 2 slots, slot 0 at 3e8, nanos 5e8: offset -2e8, so
     * slot becomes 1 and position -2e8 + 4e9 = 3.8e9.
     */
    private void rewind(final long nanos) {
        int slot = this.slotIndex;
        final long stepNanos = this.slotNanos;
        long pos = this.position - nanos;
        final long offset = pos - slot * stepNanos;
        if (offset < 0L) {
            final int slots = this.settings.position;
            if (--slot < 0) {
                slot += slots;
                pos = offset + stepNanos * slots;
            }
        }
        this.slotIndex = slot;
        this.position = pos;
        this.scheduledOffset = 0L;
    }
    
    /**
     * Flushes one layer's live-write buffer into the cell at targetCell, targetRow, each parameter
     * on its own, with -128 as empty. A deferred value in values is written; failing that, a
     * marker in extraValues (the value already went into a cell) is just cleared; failing that, a
     * value saved from a following cell in flags is written back. Each source is reset to -128
     * once used, so a buffered value is applied at most once.
     */
    static void transferCell(final Layer inst, final int targetCell, final int targetRow) {
        final CellBuffer buffer = inst.painter;
        final byte[] primary = buffer.values;
        final byte[] fallback1 = buffer.extraValues;
        final byte[] fallback2 = buffer.flags;
        for (int i = 0, size = primary.length; i < size; ++i) {
            final byte val = primary[i];
            if (val != -128) {
                inst.cells[targetCell][targetRow].slots[i] = val;
                primary[i] = -128;
            }
            else if (fallback1[i] != -128) {
                fallback1[i] = -128;
            }
            else {
                final byte val2 = fallback2[i];
                if (val2 != -128) {
                    inst.cells[targetCell][targetRow].slots[i] = val2;
                    fallback2[i] = -128;
                }
            }
        }
    }
    
    /**
     * Returns the nanoseconds left until the next row boundary, the nearer of the swung and
     * straight rows. With processEvents, a boundary nearer than bufferNanos counts as reached:
     * slot ends switch patterns and takes here, rowA and rowB move on, phaseMode records which
     * rows start, and 0 is returned. A fixed 100000 ns is returned when a looping run ends, after
     * clearing looping. Without processEvents no slot or row is advanced.
     */
    private long computeNextDelay(final boolean processEvents) {
        final long slotLength = this.slotNanos;
        long slotEnd = (this.slotIndex + 1) * slotLength;
        retrigger: {
            // A retrigger pins the boundary to multiples of divisor steps from the slot start; on
            // its first pass targetPosition starts at position and then keeps running forward.
            if (this.pendingRetrigger) {
                if (!this.nextPending) {
                    this.targetPosition = this.position;
                    this.nextPending = true;
                }
                if (processEvents) {
                    final long resumeAt = this.targetPosition;
                    // When the slot end is within one block plus bufferNanos of targetPosition,
                    // the retrigger ends and position rejoins targetPosition.
                    if (slotEnd - resumeAt < this.bufferDuration + PatternPlayer.bufferNanos) {
                        this.position = resumeAt;
                        this.clearPendingFlags();
                        break retrigger;
                    }
                }
                // Example: slotLength 2e9, divisor 2 and 16 steps give 2.5e8; at position 6.1e8 in
                // slot 0 the next retrigger point is 7.5e8, used when it is not past the slot end.
                final long retriggerLength = slotLength * this.divisor / this.getStepCount();
                long next = this.slotNanos * this.slotIndex;
                do {
                    next += retriggerLength;
                } while (this.position > next);
                if (next <= slotEnd) {
                    slotEnd = next;
                }
            }
        }
        if (processEvents) {
            final long current = this.position;
            // Slot end reached. boundaryOffset keeps the nanoseconds that the snap to the next
            // slot start skips.
            if (slotEnd - current < PatternPlayer.bufferNanos) {
                this.boundaryOffset = slotEnd - current;
                if (this.pendingRecord) {
                    this.markRetrigger();
                }
                if (this.seekPending) {
                    this.seekPending = false;
                    this.settings.stopTracks();
                }
                // Retriggering or wrapped: slotIndex is stepped back so the increment below
                // returns to the same slot; for a retrigger, targetPosition also moves on by the
                // time left in the slot.
                if (this.nextPending) {
                    this.targetPosition += slotEnd - this.position;
                    this.clearPendingEvents(0);
                    --this.slotIndex;
                }
                else if (this.wrapped) {
                    this.clearPendingEvents(0);
                    --this.slotIndex;
                }
                int targetSlot = this.slotIndex + 1;
                final int slots = this.getSlotCount();
                int nextTake = -1;
                PlaybackState take = null;
                // Pattern end. A queued switch (takeActive) is applied; otherwise, in order, take
                // recording appends the playing pattern and restarts, plain mode restarts the same
                // pattern, and take mode moves to the next take or back to the first.
                if (targetSlot == slots) {
                    this.clearPendingEvents(0);
                    switchPattern: {
                        boolean keepPosition;
                        // A queued switch activates its pattern, and its keepPosition option
                        // decides the start slot below.
                        if (this.takeActive) {
                            final PlaybackState queued = this.currentTake;
                            final boolean immediate = queued.immediate;
                            keepPosition = queued.keepPosition;
                            final int pattern = queued.index;
                            // With pendingMode, enabled and appendTakes, the newly active pattern
                            // is also appended to the take list.
                            this.activateSettings(pattern, 0, 0);
                            this.sendSelectEvent(pattern, 0, 0);
                            if (this.pendingMode && this.enabled && this.appendTakes) {
                                this.queueTake(immediate, keepPosition);
                            }
                        }
                        else {
                            // Recording takes: the playing pattern is appended and restarts from
                            // position 0.
                            if (this.enabled && this.appendTakes && this.pendingMode) {
                                this.queueTake(false, false);
                                this.position = 0L;
                                targetSlot = 0;
                                break switchPattern;
                            }
                            // Outside take mode the same pattern restarts at slot 0.
                            if (!this.pendingMode) {
                                this.position = 0L;
                                targetSlot = 0;
                                break switchPattern;
                            }
                            final int candidate = this.takeIndex + 1;
                            final EntryList list = this.takes;
                            final int count = list.size;
                            final PlaybackState entry = (candidate < count) ? list.items[candidate] : null;
                            // No next take: a looping run ends here; otherwise playback returns to
                            // the first take, if there is one.
                            if (entry == null) {
                                if (this.looping) {
                                    this.looping = false;
                                    return 100000L;
                                }
                                if (count > 0) {
                                    take = list.items[0];
                                    nextTake = 0;
                                }
                            }
                            else {
                                nextTake = candidate;
                                take = entry;
                            }
                            // An empty take list keeps activeIndex, and takeIndex becomes -1.
                            final int pattern = (take != null) ? take.index : this.activeIndex;
                            keepPosition = (take != null) ? take.keepPosition : false;
                            this.takeIndex = nextTake;
                            this.activateSettings(pattern, 0, 0);
                            this.sendSelectEvent(pattern, 0, 0);
                        }
                        // keepPosition continues at targetSlot if the new pattern has that many
                        // slots, else playback restarts at slot 0. At a pattern end targetSlot
                        // equals the old slot count, so leaving a 2-slot pattern for a 4-slot one
                        // continues at slot 2.
                        if (keepPosition && targetSlot < this.settings.position) {
                            this.position = this.slotNanos * targetSlot;
                        }
                        else {
                            this.position = 0L;
                            targetSlot = 0;
                        }
                    }
                    this.updateRunCounter();
                    // A looping run outside pendingMode: the first end only clears playing and
                    // finishes any seek; each later end counts runCounter down and stops at 0.
                    if (this.looping && !this.pendingMode) {
                        if (this.playing) {
                            this.playing = false;
                            this.finishSeek();
                            this.resetRunCount();
                        }
                        else if (--this.runCounter <= 0) {
                            this.looping = false;
                            return 100000L;
                        }
                    }
                }
                else {
                    // Mid-pattern slot change: an immediate queued switch or an immediate next
                    // take is applied now; otherwise position is snapped to the exact start of the
                    // next slot.
                    advance: {
                        if (this.takeActive) {
                            final PlaybackState queued = this.currentTake;
                            final boolean immediate = queued.immediate;
                            // Only immediate switches are applied before the pattern ends.
                            if (immediate) {
                                final boolean keepPosition = queued.keepPosition;
                                final int pattern = queued.index;
                                this.activateSettings(pattern, keepPosition ? targetSlot : 0, 0);
                                this.sendSelectEvent(pattern, keepPosition ? targetSlot : 0, 0);
                                if (this.pendingMode && this.enabled && this.appendTakes) {
                                    this.queueTake(immediate, keepPosition);
                                }
                                if (keepPosition && targetSlot < this.settings.position) {
                                    this.position = this.slotNanos * targetSlot;
                                }
                                else {
                                    this.position = 0L;
                                    targetSlot = 0;
                                }
                                this.updateRunCounter();
                                break advance;
                            }
                        }
                        if (this.pendingMode) {
                            final int candidate = this.takeIndex + 1;
                            final EntryList list = this.takes;
                            final int count = list.size;
                            final PlaybackState entry = (candidate < count) ? list.items[candidate] : null;
                            boolean wrappedAround;
                            if (entry == null) {
                                if (count > 0) {
                                    take = list.items[0];
                                    nextTake = 0;
                                }
                                wrappedAround = true;
                            }
                            else {
                                nextTake = candidate;
                                take = entry;
                                wrappedAround = false;
                            }
                            if (take != null && take.immediate) {
                                final int pattern = take.index;
                                final boolean keepPosition = take.keepPosition;
                                // Wrapping past the last take ends a looping run instead of
                                // switching.
                                if (wrappedAround && this.looping) {
                                    this.looping = false;
                                    return 100000L;
                                }
                                this.takeIndex = nextTake;
                                this.activateSettings(pattern, keepPosition ? targetSlot : 0, 0);
                                this.sendSelectEvent(pattern, keepPosition ? targetSlot : 0, 0);
                                if (keepPosition && targetSlot < this.settings.position) {
                                    this.position = this.slotNanos * targetSlot;
                                }
                                else {
                                    this.position = 0L;
                                    targetSlot = 0;
                                }
                                this.updateRunCounter();
                            }
                            else {
                                // A next take that is not immediate waits for the pattern end;
                                // position just snaps to the next slot start.
                                this.position = this.slotNanos * targetSlot;
                            }
                        }
                        else {
                            this.position = this.slotNanos * targetSlot;
                        }
                    }
                }
                this.slotIndex = targetSlot;
            }
        }
        // Offsets into the current swung and straight rows; diffA and diffB are moved up by whole
        // slot lengths while negative.
        final long slotOffset = this.position - this.slotNanos * this.slotIndex;
        int rowAIdx = this.findIndex(slotOffset, this.rowCounts);
        long diffA;
        for (diffA = slotOffset - this.sumSpans(rowAIdx, this.rowCounts); diffA < 0L; diffA += this.slotNanos) {}
        int rowBIdx = this.findIndex(slotOffset, this.rowSpans);
        long diffB;
        for (diffB = slotOffset - this.sumSpans(rowBIdx, this.rowSpans); diffB < 0L; diffB += this.slotNanos) {}
        final long spanA = this.spanAt(rowAIdx, this.rowCounts);
        final long spanB = this.spanAt(rowBIdx, this.rowSpans);
        // A row end within bufferNanos counts as reached: the row index moves on, its offset
        // becomes 0, and boundaryOffset keeps the skipped time.
        if (processEvents) {
            final long remainA = spanA - diffA;
            final int threshold = PatternPlayer.bufferNanos;
            if (remainA < threshold) {
                this.boundaryOffset = remainA;
                ++rowAIdx;
                diffA = 0L;
            }
            final long remainB = spanB - diffB;
            if (remainB < threshold) {
                this.boundaryOffset = remainB;
                ++rowBIdx;
                diffB = 0L;
            }
        }
        if (this.rowA != rowAIdx) {
            this.rowA = rowAIdx;
        }
        if (this.rowB != rowBIdx) {
            this.rowB = rowBIdx;
        }
        if (processEvents) {
            // phaseMode 2 when both rows start here, 0 for the swung row alone, 1 for the straight
            // row alone.
            if (diffA == 0L && diffB == 0L) {
                this.phaseMode = 2;
                return 0L;
            }
            if (diffA == 0L) {
                this.phaseMode = 0;
                return 0L;
            }
            if (diffB == 0L) {
                this.phaseMode = 1;
                return 0L;
            }
        }
        this.updatePlayback();
        final long remainA2 = spanA - diffA;
        final long remainB2 = spanB - diffB;
        return (remainA2 >= remainB2) ? remainB2 : remainA2;
    }
    
    /**
     * Advances position toward the next boundary and reports the frames to render in result. A
     * zero delay on the processing call snaps position onto the exact start of rowA (mode 0) or
     * rowB (modes 1 and 2) and reports 0 frames, which makes getCursor render. Otherwise the
     * delay, capped at one block, is turned into whole frames and back, so position moves by
     * exactly what those frames cover.
     */
    private void advanceAndSync(final boolean processEvents, final Checkpoint result) {
        long delay = this.computeNextDelay(processEvents);
        final long limit = this.bufferDuration;
        if (delay > limit) {
            delay = limit;
        }
        if (delay == 0L && processEvents) {
            final int mode = this.phaseMode;
            if (mode != 0) {
                if (mode == 1 || mode == 2) {
                    this.position = this.sumSpans(this.rowB, this.rowSpans) + this.slotIndex * this.slotNanos;
                }
            }
            else {
                this.position = this.sumSpans(this.rowA, this.rowCounts) + this.slotIndex * this.slotNanos;
            }
            result.count = 0;
            result.timestamp = 0L;
            return;
        }
        // Example at 44100 Hz: a delay of 5e6 ns is 220 frames (220.5 truncated), and 220 frames
        // are 4988662 ns, so position gains 4988662 ns.
        final int rate = this.sampleRate;
        final int frames = (int)(delay * rate / 1000000000L);
        long delta = frames * 1000000000L / rate;
        if (processEvents) {
            // A negative correction from adjustPosition is applied on the processing call and a
            // positive one on the post-render call; either way it is added once, the whole-slot
            // shift is applied with one wrap, and spanCarry is checked.
            if (this.spanRemainder < 0L) {
                delta += this.spanCarry2;
                this.spanCarry2 = 0L;
                this.spanRemainder = 0L;
                final int shift = this.phaseShift;
                if (shift != 0) {
                    int adjusted = this.slotIndex + shift;
                    final int slots = this.getSlotCount();
                    if (adjusted >= slots) {
                        adjusted -= slots;
                    }
                    else if (adjusted < 0) {
                        adjusted += slots;
                    }
                    this.slotIndex = adjusted;
                    this.phaseShift = 0;
                }
                final long carry = this.spanCarry;
                // Once the summed correction passes 10 ms (1e7 ns) either way, the sum restarts
                // and a seek is requested.
                if (((carry < 0L) ? (-carry) : carry) > 10000000L) {
                    this.spanCarry = 0L;
                    this.requestSeek();
                }
            }
        }
        else {
            // The snap before rendering already moved position forward by boundaryOffset, so this
            // advance is shortened by it.
            delta -= this.boundaryOffset;
            if (this.spanRemainder > 0L) {
                delta += this.spanCarry2;
                this.spanCarry2 = 0L;
                this.spanRemainder = 0L;
                final int shift = this.phaseShift;
                if (shift != 0) {
                    int adjusted = this.slotIndex + shift;
                    final int slots = this.getSlotCount();
                    if (adjusted >= slots) {
                        adjusted -= slots;
                    }
                    else if (adjusted < 0) {
                        adjusted += slots;
                    }
                    this.slotIndex = adjusted;
                    this.phaseShift = 0;
                }
                final long carry = this.spanCarry;
                if (((carry < 0L) ? (-carry) : carry) > 10000000L) {
                    this.spanCarry = 0L;
                    this.requestSeek();
                }
            }
        }
        // targetPosition moves with position so a retrigger can rejoin real time later.
        this.position += delta;
        if (this.nextPending) {
            this.targetPosition += delta;
        }
        result.count = frames;
        result.timestamp = delta;
    }
    
    /**
     * Counts pattern ends; a pending countReset zeroes it instead, and it restarts at 0 on
     * reaching Integer.MAX_VALUE.
     */
    private void updateRunCounter() {
        if (this.countReset) {
            this.countReset = false;
            this.runCount = 0;
        }
        else if (++this.runCount == Integer.MAX_VALUE) {
            this.runCount = 0;
        }
    }
    
    /**
     * Path of the template for new patterns in the folder picked by the mode, with lockMode taking
     * precedence over chorusMode; useAlt selects the alternate extension that loadCachedSettings
     * falls back to.
     */
    public static String settingsPath(final boolean useAlt) {
        final int folder = PatternPlayer.lockMode ? 7 : (PatternPlayer.chorusMode ? 6 : 0);
        return SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(folder), "-init-") + SampleFileHelper.getFolderExtension(folder, useAlt);
    }
    
    /**
     * Derives all timing from tempo, scale (steps per beat) and step count: slotNanos = 6e10 / bpm
     * / scale * steps. At 120 bpm, scale 4 and 16 steps that is 5e8 / 4 * 16 = 2e9 ns; one step is
     * 1.25e8 ns, halfStepMillis 62 and stepFrames at 44100 Hz 5512.
     */
    private void recomputeStep() {
        final int oldStep = this.lastStep;
        final int newStep = this.getScale();
        // A scale change during playback stays pending in scaleChanged, with lastStep kept at the
        // old scale until getCursor rescales MIDI track timing.
        if (this.running && oldStep > 0 && oldStep != newStep) {
            this.scaleChanged = true;
        }
        else if (oldStep != newStep) {
            this.lastStep = newStep;
        }
        this.slotNanos = (long)(6.0E10f / this.getEffectiveSpeed() / newStep * this.getStepCount());
        final int len = this.getCursorValue();
        final long stepLength = this.slotNanos / this.getStepCount();
        this.halfStepMillis = stepLength / 2000000L;
        this.stepFrames = (int)(this.sampleRate * stepLength / 1000000000L);
        final long spanNanos = stepLength * 2L;
        final boolean[] gates = this.getFlags();
        final int stepLimit = EmulatorCore.normalizeSize(newStep);
        // rowCounts holds the swung row lengths and rowSpans the straight ones, one per step of
        // the swing period. Both arrays have 12 entries, so EmulatorCore.normalizeSize must not return
        // more than 12. Example at 1.25e8 ns per step, swing 75 and the default gates (odd steps
        // on): step 0 gets 2.5e8 * 75 / 100 = 1.875e8, and step 1 gets 2.5e8 - 1.875e8 = 6.25e7.
        // Each pair still adds up to two steps.
        for (int s = 0; s < stepLimit; ++s) {
            final int nextStepIdx = (s + 1 == stepLimit) ? 0 : (s + 1);
            this.rowCounts[s] = this.computeOffset(gates[s], gates[nextStepIdx], spanNanos, len);
            this.rowSpans[s] = stepLength;
        }
    }
    
    /**
     * Example: depthScale 0.5, depthFactor 15 and volumeFactor 0.2 give an offset of 7.5 + 3 =
     * 10.5 bpm. applyRate only runs if the clamped effective tempo actually changes.
     */
    private void updateSpeedFromTempo() {
        final float oldSpeed = this.getEffectiveSpeed();
        this.tempoOffset = this.depthScale * this.depthFactor + this.volumeFactor * 15.0f;
        final float newSpeed = this.getEffectiveSpeed();
        if (oldSpeed != newSpeed) {
            this.applyRate(newSpeed, oldSpeed);
        }
    }
    
    /**
     * Index of the row that contains nanos, found by adding row lengths from 0. With straight rows
     * of 1.25e8 ns, 3e8 falls in row 2, because the running sum first exceeds it at 3.75e8.
     */
    private int findIndex(final long nanos, final long[] spans) {
        long offset = 0L;
        int i = 0;
        while (true) {
            offset += this.spanAt(i, spans);
            if (offset > nanos) {
                return i;
            }
            ++i;
        }
    }
    
    /**
     * Multiplies position by the first argument over the second; callers pass the old tempo first.
     */
    private void rescalePosition(final float newRate, final float oldRate) {
        this.position = (long)((double)this.position * newRate / oldRate);
    }
    
    /**
     * Row index plus fraction for nanos; with rows of 1.25e8 ns, 3e8 gives 2 + 5e7 / 1.25e8 = 2.4.
     */
    private float interpolateIndex(final long nanos, final long[] spans) {
        long offset = 0L;
        int i = 0;
        while (true) {
            final long spanI = this.spanAt(i, spans);
            final long end = offset + spanI;
            if (end > nanos) {
                return i + (float)((double)(nanos - offset) / spanI);
            }
            ++i;
            offset = end;
        }
    }
    
    /**
     * Beat divisor for onBeat, from the altTarget percent and the current scale.
     */
    private void updateAltDivisor() {
        this.altDivisor = computeDivisor(this.altTarget, this.getScale());
    }
    
    /**
     * endTick is the step count per slot, held to 1..16 by setStepCount.
     */
    public int getStepCount() {
        return this.settings.endTick;
    }
    
    protected void sendRowEvent(final int cmd, final int track, final int parameter2) {
        this.writeNote(cmd, track, parameter2, -1, -1, false);
    }
    
    /**
     * In TrackSet, position is the slot count, held to 1..8 by setSlotCount; it is not a playback
     * position.
     */
    public int getSlotCount() {
        return this.settings.position;
    }
    
    protected void updateRatio() {
        this.updateRatioAndFlags(false);
    }
    
    /**
     * Synth note message to track cmd's pulse channel, sent only when timerActive and bit 0x10 of
     * controlC are set; the selected track also uses sweepChannel as second output.
     */
    protected void writeNote(final int cmd, final int track, final int parameter2, final int mode, final int extra, final boolean queue) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 0x10) {
            this.sendOrQueue(EmulatorCore.pulseChannels[cmd], (cmd == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 0, track, parameter2, mode, extra, queue);
        }
    }
    
    /**
     * With current set, a playing pattern is returned as the live settings rather than the array
     * entry, which in scratch mode is only a copy.
     */
    public TrackSet getSettingsAt(final int index, final boolean current) {
        if (current && this.isSettingsActive(index)) {
            return this.settings;
        }
        return this.settingsArray[index];
    }
    
    /**
     * tempoRatio is the played length in beats: steps over scale, times the slot count unless
     * wrapped. Example: 2 slots of 16 steps at scale 4 give 8, wrapped gives 4. A change raises
     * pendingRatio2 and, unless useTargetSpeed, pendingRatio; sendEvent raises pendingRatio even
     * without a change.
     */
    protected void updateRatioAndFlags(final boolean sendEvent) {
        final int stepCount = this.getStepCount();
        final int scale = this.getScale();
        final double count = this.wrapped ? stepCount : (this.getSlotCount() * stepCount);
        final double oldValue = this.tempoRatio;
        if ((this.tempoRatio = count / scale) != oldValue) {
            if (!this.useTargetSpeed) {
                this.pendingRatio = true;
            }
            this.pendingRatio2 = true;
        }
        else if (sendEvent && !this.useTargetSpeed) {
            this.pendingRatio = true;
        }
    }
    
    public void setSpeedFromValue(final float value) {
        this.setSpeedInternal(value, true, true);
    }
    
    public int getCursorValue() {
        return this.settings.cursor;
    }
    
    public void setSpeedNoSync(final float bpm, final boolean adjustPosition) {
        this.setSpeedInternal(bpm, true, adjustPosition);
    }
    
    protected boolean[] getFlags() {
        return this.settings.flags;
    }
    
    /**
     * Resets the tracks of every stored pattern and of the playing one, which may be a copy
     * outside the array, then detaches the grid's node.
     */
    public void resetSettings() {
        for (final TrackSet track : this.settingsArray) {
            if (track != null) {
                track.resetTracks();
            }
        }
        final TrackSet current = this.settings;
        if (current != null) {
            current.resetTracks();
        }
        final TrackGrid grid = this.engine;
        if (grid != null) {
            grid.detachNode();
        }
    }
    
    /**
     * Clamps to 20..999 bpm and stores it where getSpeed reads it: targetSpeed under
     * useTargetSpeed (and speed as well when reversed and running), speed when reversed and
     * running, otherwise the pattern's gain. With rescale, applyRate moves position and step
     * lengths to the new effective tempo.
     */
    public void setSpeedInternal(float bpm, final boolean rescale, final boolean adjustPosition) {
        if (bpm > 999.0f) {
            bpm = 999.0f;
        }
        else if (bpm < 20.0f) {
            bpm = 20.0f;
        }
        if (this.getSpeed() != bpm) {
            // oldEval is taken before storing, since getEffectiveSpeed reads the value being
            // replaced.
            final float oldEval = this.getEffectiveSpeed();
            if (this.useTargetSpeed) {
                this.targetSpeed = bpm;
                if (this.reversed && this.running) {
                    this.speed = bpm;
                }
            }
            else if (this.reversed && this.running) {
                this.speed = bpm;
            }
            else {
                this.settings.gain = bpm;
            }
            if (rescale) {
                this.applyRate(this.getEffectiveSpeed(), oldEval);
            }
            this.takes.markDirty();
        }
    }
    
    /**
     * Only parameter 1, a fixed-point tempo, is accepted; it is ignored while the tempo is held by
     * useTargetSpeed or by reversed playback.
     */
    @Override
    public void setHiresParam(final int paramIndex, final short value) {
        if (paramIndex != 1) {
            throw new RuntimeException("ERROR: The hiresParameter: " + paramIndex + " is not supported for this parameter holder!");
        }
        if (!this.useTargetSpeed && (!this.reversed || !this.running)) {
            this.setSpeedFromValue(FixedPoint.shortToFloat(value));
        }
    }
    
    /**
     * The encoder's start and frame reports (ParamListener). The clock is kept by getCursor, so
     * neither changes anything here.
     */
    @Override
    public void reset() {
    }
    
    @Override
    public void setValue(final int frames) {
    }
    
    /**
     * The selected synth track reports each note it starts (on) or ends while it plays; a screen
     * that shows the playing keys overrides this.
     */
    @Override
    public void onCellChanged(final int track, final byte note, final boolean on, final boolean unused) {
    }
    
    /**
     * value is a percent: 20 becomes volumeFactor 0.2, worth 3 bpm of offset. With recalcSpeed the
     * call is ignored under useTargetSpeed.
     */
    public void setVolumeValue(final int value, final boolean recalcSpeed) {
        if (recalcSpeed && this.useTargetSpeed) {
            return;
        }
        this.volumeValue = value;
        this.volumeFactor = value / 100.0f;
        if (recalcSpeed) {
            this.updateSpeedFromTempo();
        }
    }
    
    @Override
    public void setParamValue(final int paramIndex, final byte value) {
        this.settings.setParameter(paramIndex, value);
    }
    
    /**
     * Row length at idx, wrapping every normalizeSize(scale) rows so the swing period repeats
     * across the slot.
     */
    protected long spanAt(final int idx, final long[] spans) {
        return spans[idx % EmulatorCore.normalizeSize(this.getScale())];
    }
    
    /**
     * Reports the beat count (tempoRatio) and the current beat position from computeRate.
     */
    protected void notifyRate() {
        this.onRateChanged(this.tempoRatio, this.computeRate());
    }
    
    public void setDepthValue(final int value, final boolean recalcSpeed) {
        this.depthValue = value;
        this.depthScale = value / 100.0f;
        if (recalcSpeed) {
            this.updateSpeedFromTempo();
        }
    }
    
    /**
     * Row length in frames, truncated; 1.875e8 ns at 44100 Hz is 8268 frames.
     */
    protected int spanFrames(final int idx, final long[] spans) {
        return (int)(this.spanAt(idx, spans) * this.sampleRate / 1000000000L);
    }
    
    /**
     * depthFactor is value * 0.26 + 2 passed through FixedPoint.roundTripTenths: 0 gives 2, 50
     * gives 15, 100 gives 28. A nonzero depthScale is rescaled so depthScale * depthFactor stays
     * the same, clamped to -1..1. Example: depthScale 0.5 at factor 15 moved to 28 becomes 0.2678,
     * and depthValue 26.
     */
    public void setResonanceValue(final int value, final boolean recalcSpeed) {
        this.resonanceValue = value;
        final float oldFactor = this.depthFactor;
        final float newFactor = this.depthFactor = FixedPoint.roundTripTenths(value * 26.0f / 100.0f + 2.0f);
        final float scale = this.depthScale;
        if (scale != 0.0f) {
            float calcVol = oldFactor * scale / newFactor;
            if (calcVol > 1.0f) {
                calcVol = 1.0f;
            }
            else if (calcVol < -1.0f) {
                calcVol = -1.0f;
            }
            this.depthScale = calcVol;
            this.depthValue = (int)(calcVol * 100.0f);
        }
        if (recalcSpeed) {
            this.updateSpeedFromTempo();
        }
    }
    
    /**
     * Calls fill on every live-write CellBuffer; stopPlayback and toggleEnabled do this together
     * with clearEvents while enabled is on.
     */
    void resetBuffers() {
        final CellBuffer[] synthRows = this.synthBuffers;
        final int synthCount = synthRows.length;
        final CellBuffer[][] synthPans = this.synthPanBuffers;
        for (int i = 0; i < synthCount; ++i) {
            synthRows[i].fill();
            for (int side = 0; side < 2; ++side) {
                synthPans[i][side].fill();
            }
        }
        final CellBuffer[] drumRows = this.drumBuffers;
        final CellBuffer[][] drumPans = this.drumPanBuffers;
        final int drumCount = drumRows.length;
        for (int j = 0; j < drumCount; ++j) {
            drumRows[j].fill();
            for (int side = 0; side < 2; ++side) {
                drumPans[j][side].fill();
            }
        }
        for (final CellBuffer send : this.sendBuffers) {
            send.fill();
        }
        for (final CellBuffer master : this.masterBuffers) {
            master.fill();
        }
        this.engineBuffer.fill();
        this.gridBuffer.fill();
    }
    
    protected void setQueueMode(final boolean newState, final boolean sendEvent) {
        if (newState != this.queueMode) {
            this.queueMode = newState;
            if (sendEvent) {
                this.sendEventSimple(88, (byte)(newState ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    /**
     * Detaches the output stream from the recording settings and forgets them; both save methods
     * call this in their finally blocks.
     */
    void clearRecording() {
        final AudioWriter.ExportSettings rec = this.recording;
        if (rec != null) {
            rec.output = null;
            this.recording = null;
        }
    }
    
    /**
     * Makes settings the playing pattern and rebuilds timing around it. The previous pattern keeps
     * its data (flushAll) if it is still in settingsArray; one no longer stored, such as a scratch
     * copy or a replaced pattern, has its MIDI flushed and its tracks reset.
     */
    protected void switchSettings(final TrackSet settings, final int minRow, final int maxRow) {
        final TrackSet previous = this.settings;
        if (settings == previous) {
            return;
        }
        this.requestReset();
        if (previous != null) {
            boolean stored = false;
            for (final TrackSet song : this.settingsArray) {
                if (song == previous) {
                    previous.flushAll();
                    stored = true;
                    break;
                }
            }
            if (!stored) {
                previous.flushMidi();
                previous.resetTracks();
            }
        }
        // The old effective tempo has to be read before settings changes; -1 skips the rescale
        // during initialize.
        float oldEval;
        if (this.initialized) {
            oldEval = this.getEffectiveSpeed();
        }
        else {
            oldEval = -1.0f;
        }
        // Held messages refer to step numbers, so they are shifted by the change in step count:
        // going from 16 to 12 steps moves an entry for step 14 to step 10.
        if (this.running && EmulatorCore.timerActive) {
            final int diff = settings.endTick - this.settings.endTick;
            if (diff != 0) {
                final Iterator<EventSlot> iterator = this.recordEvents.iterator();
                while (iterator.hasNext()) {
                    iterator.next().trackIndex += diff;
                }
                final Iterator<EventSlot> iterator2 = this.recordEvents2.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().trackIndex += diff;
                }
            }
        }
        // The order below matters: tempo goes into the tracks, position is rescaled, then step
        // lengths, tempoRatio, the published tempo, the grid and both divisors are rebuilt, all
        // reading the new settings.
        this.settings = settings;
        final float newEval = this.getEffectiveSpeed();
        settings.applySpeed(newEval, minRow, maxRow, EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10);
        if (oldEval != -1.0f && oldEval != newEval) {
            this.rescalePosition(oldEval, newEval);
        }
        this.recomputeStep();
        this.updateRatioAndFlags(true);
        this.publishSpeed();
        this.engine.fillScaled(this.getScale());
        this.updateAltDivisor();
        this.updateDivisor();
    }
    
    /**
     * Neutral tempo offsets: depth 0, volume 0 and resonance 50 (depthFactor 15), without
     * recomputing the tempo.
     */
    protected void resetDefaults() {
        this.setDepthValue(0, false);
        this.setVolumeValue(0, false);
        this.setResonanceValue(50, false);
        this.tempoOffset = 0.0f;
    }
    
    /**
     * Jumps to another slot keeping the offset inside the slot; -1 wraps to the last slot and one
     * past the end to 0. Example: slotNanos 2e9, slot 1 at 2.3e9 to slot 3 gives 2.3e9 - 2e9 + 6e9
     * = 6.3e9. While running, the display is left to updatePlayback.
     */
    protected void seekSlot(int targetSlot) {
        final int limit = this.settings.position;
        if (targetSlot < 0) {
            targetSlot = limit - 1;
        }
        else if (targetSlot >= limit) {
            targetSlot = 0;
        }
        final int current = this.slotIndex;
        if (targetSlot != current) {
            final long stepNanos = this.slotNanos;
            this.position = this.position - current * stepNanos + stepNanos * targetSlot;
            this.slotIndex = targetSlot;
            if (!this.running) {
                this.setSlotIndex(targetSlot);
            }
        }
    }
    
    /**
     * Ends a pending seek and reapplies the effective tempo to the tracks.
     */
    public void finishSeek() {
        this.seekPending = false;
        this.settings.setSpeed(this.getEffectiveSpeed());
    }
    
    /**
     * Wraps index once into the take list (-1 to the last entry), copies the take's switch options
     * into currentTake and selects its pattern. With an empty list -1 stays -1 and nothing is
     * selected.
     */
    protected void setTakeIndex(int index) {
        if (index < 0) {
            index += this.takes.size;
        }
        else {
            final int count = this.takes.size;
            if (index > count - 1) {
                index -= count;
            }
        }
        this.takeIndex = index;
        if (index >= 0) {
            final PlaybackState entry = this.takes.items[index];
            final PlaybackState current = this.currentTake;
            current.immediate = entry.immediate;
            current.keepPosition = entry.keepPosition;
            this.selectTrack(entry.index, true);
        }
        this.setQueuedIndex(index);
    }
    
    /**
     * Freezes the primary row's flag on and raises lengthIndex to at most 2; while running and
     * enabled the take list is marked waiting.
     */
    protected void bumpLength() {
        if (++this.lengthIndex > 2) {
            this.lengthIndex = 2;
        }
        final boolean[] flags = this.enabledFlags;
        final int row = this.primaryRow;
        this.frozen = true;
        flags[row] = true;
        if (this.running && this.enabled) {
            this.markTakeWaiting();
        }
    }
    
    /**
     * Imports a standard MIDI file into consecutive pattern slots starting at 0, splitting it into
     * as many patterns as needed, up to EmulatorCore.threshold. Returns the highest number of synth
     * notes that landed on the same cell.
     */
    public int importTrack(final MidiTrack data, final boolean fineTiming, final boolean longPatterns, final int startSlot) {
        if (isExclusive()) {
            this.sourceName = data.name;
        }
        final int trkCount = data.eventCount;
        final EventTrack[] tracks = data.tracks;
        final Tempo meter = MidiFactory.timing(data.sequence);
        float tempo = -1.0f;
        // Tempo comes from the first track that has one, clamped to 20..999; with none, 120 is
        // used.
        for (int trkIdx = 0; trkIdx < trkCount; ++trkIdx) {
            final float found = MidiFactory.findTempo(tracks[trkIdx]);
            if (found > 0.0f) {
                tempo = found;
                if (tempo > 999.0f) {
                    tempo = 999.0f;
                }
                else if (tempo < 20.0f) {
                    tempo = 20.0f;
                }
                break;
            }
        }
        if (tempo == -1.0f) {
            tempo = 120.0f;
        }
        TimeSignature timeSig = null;
        for (int trkIdx = 0; trkIdx < trkCount; ++trkIdx) {
            timeSig = MidiFactory.findTimeSignature(tracks[trkIdx]);
            if (timeSig != null) {
                break;
            }
        }
        if (timeSig == null) {
            timeSig = TimeSignature.DEFAULT;
        }
        // fine grid: off-grid notes are kept instead of restarting the pattern
        boolean splitPattern = false;
        int splitCount = 0;
        long targetLength = 0L;
        int totalCount = 0;
        // Each pass builds one pattern from the next window of the file, starting at targetLength.
        // A pass that meets an off-grid note or two notes on one audio-track cell is thrown away
        // and redone with splitPattern set, which allows up to 8 slots and overwrites occupied
        // cells.
        while (true) {
            int maxSlots = 8;
            if (!longPatterns && !splitPattern) {
                maxSlots = 4;
            }
            final TrackSet snapshot = this.createSettings(true);
            snapshot.title = data.name + "-" + PercussionNames.formatTwoDigitNumber(splitCount);
            PresetHelper.applyState(timeSig.numerator, timeSig.getDenominator(), snapshot, splitPattern);
            snapshot.gain = FixedPoint.roundTripTenths(tempo);
            if (anyLockMode() && data.hasSustain() && data.selection != null) {
                final FlagSet options = new FlagSet(false);
                options.includePatterns = true;
                options.includeSounds = true;
                options.includeSettings = true;
                options.normalize();
                PopupController.copySong(data.selection, snapshot, options, null);
            }
            // Times in nanoseconds: slotLength is steps * 6e10 / tempo / scale and beatLength one
            // beat (scale steps). At 120 bpm, scale 4 and 16 steps, slotLength is 2e9 and
            // beatLength 5e8.
            final int scale = snapshot.scale;
            final int steps = snapshot.endTick;
            final long slotLength = (long)(steps * (6.0E10f / tempo / scale));
            final long stepCount = steps;
            final long beatLength = scale * slotLength / stepCount;
            int slots = snapshot.position;
            long patternLength = slots * slotLength;
            // startSlot skips that many pattern lengths of the file, for the first pattern only.
            if (startSlot != 0 && splitCount == 0 && !splitPattern && targetLength == 0L) {
                targetLength = startSlot * patternLength;
            }
            long edgePosition = targetLength + patternLength;
            final SparseArray<Integer> columnGroups = new SparseArray<Integer>();
            final NoteState[] states = data.noteStates;
            int written = 0;
            boolean boundsOverrun = false;
            boolean retry = false;
            // Per MIDI file track, its NoteState tells whether it is percussion and which audio
            // track (pitch) or MIDI track (velocity) receives it; tracks with no allowed
            // destination are skipped.
            for (int trackNo = 0; trackNo < trkCount; ++trackNo) {
                final EventTrack evtBin = data.tracks[trackNo];
                final NoteState active = states[trackNo];
                final boolean isPercussion = active.marked;
                final int drumTrack = active.pitch;
                final int synthTrack = active.velocity;
                final boolean toDrums = anyLockMode() && (isPercussion || drumTrack >= 0);
                final boolean toSynth = anyChorusMode() && synthTrack >= 0;
                if (!toDrums && !toSynth) {
                    continue;
                }
                ChannelMap percussionBank = null;
                if (isPercussion) {
                    percussionBank = MidiParamTables.drumParamMap;
                }
                // Only note-on events are read; each looks up its own note-off later.
                for (int i = 0, count = evtBin.size(); i < count; ++i) {
                    final MidiEvent entry = evtBin.get(i);
                    if (!MidiFactory.isNoteOn(entry)) {
                        continue;
                    }
                    final ShortMessage src = (ShortMessage)entry.getMessage();
                    // Tick to nanoseconds is tick * beatLength / ticksFor(tempo); notes before the
                    // window belong to earlier patterns.
                    final long eventPos = entry.tick() * beatLength / meter.ticksFor(tempo);
                    if (eventPos < targetLength) {
                        continue;
                    }
                    // A note past the window doubles the slot count once if slots is at most half
                    // of maxSlots; if it still does not fit, this track stops and the note is left
                    // for a later pattern.
                    if (eventPos >= edgePosition) {
                        if (slots <= maxSlots / 2) {
                            snapshot.seekTo(slots * 2);
                            slots = snapshot.position;
                            patternLength = slotLength * slots;
                            edgePosition = targetLength + patternLength;
                        }
                        if (eventPos >= edgePosition) {
                            boundsOverrun = true;
                            break;
                        }
                    }
                    final long offset = eventPos - targetLength;
                    long slotStart = 0L;
                    int targetRow = 0;
                    // Slot of the note, found by subtracting slot lengths, at most the last slot.
                    while (targetRow < slots - 1) {
                        final long nextStart = slotStart + slotLength;
                        if (offset < nextStart) {
                            break;
                        }
                        ++targetRow;
                        slotStart = nextStart;
                    }
                    // Fine timing keeps a 1/32-step offset in micro; at 5.99 steps micro rounds to
                    // 32, which becomes step 6 with micro 0. Otherwise a fraction from 0.25 up to
                    // 0.75 forces the split-grid retry, and the step is rounded.
                    final double stepPosition = (double)steps * (offset - slotStart) / slotLength;
                    int targetStep;
                    int micro;
                    if (fineTiming) {
                        targetStep = (int)stepPosition;
                        micro = (int)((stepPosition - targetStep) * 32.0 + 0.5);
                        if (micro >= 32) {
                            ++targetStep;
                            micro = 0;
                        }
                    }
                    else {
                        final double remainder = stepPosition - (int)stepPosition;
                        if (!splitPattern && remainder >= 0.25 && remainder < 0.75) {
                            retry = true;
                            break;
                        }
                        targetStep = (int)(stepPosition + 0.5);
                        micro = 0;
                    }
                    // A note rounded onto the end of the slot moves to step 0 of the next slot,
                    // growing the pattern when needed.
                    if (targetStep == steps) {
                        if (++targetRow >= slots) {
                            if (slots > maxSlots / 2) {
                                boundsOverrun = true;
                                break;
                            }
                            snapshot.seekTo(slots * 2);
                            slots = snapshot.position;
                            patternLength = slotLength * slots;
                            edgePosition = targetLength + patternLength;
                        }
                        targetStep = 0;
                    }
                    final int note = src.getData1();
                    final int velocity = src.getData2();
                    // Without audio-track routing, the note goes to the MIDI track when that is
                    // allowed.
                    if (!toDrums) {
                        if (toSynth) {
                            final TileLayer layer = snapshot.midiTracks[synthTrack];
                            // A pending preset is copied into the MIDI track, keeping its own
                            // baseline[3] and extra[0] bytes.
                            if (active.pending) {
                                final SfzState preset = data.playback;
                                if (preset != null) {
                                    final byte keptParam = layer.baseline[3];
                                    final byte keptSecondary = layer.extra[0];
                                    PopupController.copySynth(preset.synth, layer, -1, true, true, false, false);
                                    layer.baseline[3] = keptParam;
                                    layer.extra[0] = keptSecondary;
                                }
                            }
                            final RecentBuffer slot = layer.cells[targetRow][targetStep];
                            final MidiEvent noteOff = MidiFactory.findNoteOff(evtBin, i + 1, note);
                            int length;
                            // Length in steps rounded from the note-off time, or 1 without a
                            // note-off; a note-off 1.5 steps later gives 2.
                            if (noteOff != null) {
                                length = (int)((double)(noteOff.tick() * beatLength / meter.ticksFor(tempo) - eventPos) / (slotLength / stepCount) + 0.5);
                            }
                            else {
                                length = 1;
                            }
                            slot.add((short)length, (byte)(note & 0xFF), (byte)(velocity & 0xFF), (byte)(micro & 0xFF));
                            // Decimal key of 1 followed by split, track, row and step as two
                            // digits each; the leading 1 keeps leading zeros. Pattern 0, track 3,
                            // row 1, step 12 gives 100030112. totalCount keeps the largest number
                            // of notes on one key.
                            final StringBuffer bin = new StringBuffer();
                            bin.append(1);
                            if (splitCount < 10) {
                                bin.append('0');
                            }
                            bin.append(splitCount);
                            if (synthTrack < 10) {
                                bin.append('0');
                            }
                            bin.append(synthTrack);
                            if (targetRow < 10) {
                                bin.append('0');
                            }
                            bin.append(targetRow);
                            if (targetStep < 10) {
                                bin.append('0');
                            }
                            final int binKey = Integer.parseInt(bin.append(targetStep).toString());
                            final int stacked = columnGroups.get(binKey, 0) + 1;
                            columnGroups.put(binKey, stacked);
                            if (stacked > totalCount) {
                                totalCount = stacked;
                            }
                            ++written;
                        }
                        continue;
                    }
                    int mapped;
                    if (isPercussion) {
                        // Percussion notes map to drum tracks through drumParamMap. Notes with no
                        // track, or with a track beyond drumTrackCount, are dropped.
                        mapped = percussionBank.getNote(note);
                        if (mapped < 0) {
                            continue;
                        }
                        if (mapped > EmulatorCore.pageSize - 1) {
                            continue;
                        }
                    }
                    else {
                        mapped = drumTrack;
                    }
                    // Audio-track cell: velocity and micro go into mode and scoreBase, and for a
                    // non-percussion track the note goes into slots[14]. An occupied cell forces
                    // the retry unless already splitting.
                    final RecentBuffer slot2 = snapshot.audioTracks[mapped].cells[targetRow][targetStep];
                    if (!slot2.active || splitPattern) {
                        slot2.active = true;
                        slot2.mode = (byte)(velocity & 0xFF);
                        slot2.scoreBase = (byte)(micro & 0xFF);
                        if (!isPercussion) {
                            slot2.slots[14] = (byte)(note & 0xFF);
                        }
                        ++written;
                        continue;
                    }
                    retry = true;
                    break;
                }
                if (retry) {
                    break;
                }
            }
            // The retry keeps splitCount and targetLength, so the same window is rebuilt with the
            // finer settings.
            if (retry) {
                snapshot.resetTracks();
                splitPattern = true;
                continue;
            }
            // No notes written and no overrun ends the import; otherwise the pattern is stored in
            // slot splitCount, a take is added in exclusive mode and the window moves on.
            if (written == 0 && !boundsOverrun) {
                snapshot.resetTracks();
            }
            else {
                this.replaceSettings(snapshot, splitCount);
                if (isExclusive()) {
                    final PlaybackState entry2 = new PlaybackState();
                    entry2.index = splitCount;
                    entry2.immediate = false;
                    entry2.keepPosition = false;
                    this.takes.add(entry2);
                }
                ++splitCount;
                targetLength += patternLength;
                // The import stops after EmulatorCore.threshold patterns even if notes remain.
                if (splitCount < EmulatorCore.threshold) {
                    splitPattern = false;
                    continue;
                }
            }
            // In exclusive mode a take list with a single entry is emptied again.
            if (isExclusive()) {
                final EntryList list = this.takes;
                if (list.size == 1) {
                    list.clear();
                }
            }
            return totalCount;
        }
    }
    
    /**
     * Drops any correction from adjustPosition that has not been applied yet.
     */
    protected void resetCounters() {
        this.spanCarry = 0L;
        this.spanCarry2 = 0L;
        this.spanRemainder = 0L;
        this.phaseShift = 0;
    }
    
    /**
     * Clamps to an existing audio track. When frozen, the freeze moves: lengthIndex and the flag
     * are lowered on the old row and raised on the new one.
     */
    protected void setPrimaryRow(int row) {
        final int oldRow = this.primaryRow;
        final int maxRow = EmulatorCore.pageSize - 1;
        if (row < 0) {
            row = 0;
        }
        else if (row > maxRow) {
            row = maxRow;
        }
        if (this.frozen) {
            this.decrementLength();
            this.primaryRow = row;
            this.bumpLength();
        }
        else {
            this.primaryRow = row;
        }
        // With controlA bit 0x10 set and a valid lengthChannel, the new primary row is refreshed
        // through refreshRegion.
        if (row != oldRow && EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10 && EmulatorCore.lengthChannel.isValid()) {
            this.settings.audioTracks[row].refreshRegion(-1, -1, row);
        }
    }
    
    /**
     * Raises lengthIndex for the primary row, capped at 2, or at 1 while not frozen, and turns the
     * row's flag on; other rows only get the flag.
     */
    protected void bumpRow(final int idx) {
        if (idx == this.primaryRow && ++this.lengthIndex > 2) {
            this.lengthIndex = 2;
        }
        if (!this.frozen && this.lengthIndex > 1) {
            this.lengthIndex = 1;
        }
        this.enabledFlags[idx] = true;
        if (this.running && this.enabled) {
            this.markTakeWaiting();
        }
    }
    
    public void clearWaiting() {
        this.waitingTake = false;
    }
    
    protected void setAltTarget(final int value) {
        this.altTarget = value;
        this.updateAltDivisor();
    }
    
    /**
     * Only while running; the next slot end turns it into a retrigger.
     */
    protected void markPendingRecord() {
        if (this.running) {
            this.pendingRecord = true;
        }
    }
    
    /**
     * Returns playback to slot 0 row 0 and clears corrections, retrigger and display state;
     * keepOffset in take mode also selects the first take.
     */
    public void resetPlayback(final boolean keepOffset) {
        this.position = 0L;
        this.boundaryOffset = 0L;
        this.resetCounters();
        this.clearPendingRecord();
        this.clearPendingFlags();
        this.slotIndex = 0;
        this.setSlotIndex(0);
        this.rowA = 0;
        this.rowB = 0;
        this.setFrac(0.0f);
        this.rowAOffset = 0;
        this.rowBOffset = 0;
        if (keepOffset && this.pendingMode) {
            this.selectFirstTake(true);
        }
    }
    
    protected void markRetrigger() {
        if (this.running) {
            this.pendingRetrigger = true;
        }
    }
    
    void initTake(final PlaybackState state, final int settingsIndex) {
        state.index = settingsIndex;
        state.immediate = false;
        state.keepPosition = false;
    }
    
    /**
     * Empties the take list, marks it waiting, and resets takeIndex and the shown take to -1.
     */
    public void clearTakesAndReset() {
        this.takes.clear();
        this.markTakeWaiting();
        this.selectFirstTake(false);
    }
    
    /**
     * While displayLocked, the update is dropped, and the lock is released once the value equals
     * the slot already shown.
     */
    protected void setSlotIndex(final int value) {
        if (this.displayLocked) {
            if (value == this.slotCount) {
                this.displayLocked = false;
            }
            return;
        }
        this.slotCount = value;
    }
    
    /**
     * A refused add leaves waitingTake unchanged.
     */
    public boolean addTake(final PlaybackState state) {
        if (!this.takes.add(state)) {
            return false;
        }
        this.markTakeWaiting();
        return true;
    }
    
    /**
     * Builds the audio graph and timing from the encoder settings and fills every pattern slot.
     * takes, settingsArray, the buffers and positionPool are created here, so it has to run before
     * the other methods.
     */
    public void initialize(final AudioEncoder config) {
        super.allocate(5);
        this.audioConfig = config;
        // bufferNanos is static, so this sets it for every player.
        PatternPlayer.bufferNanos = EmulatorCore.computeDelay(this.sampleRate = config.getOutputRate());
        this.bufferDuration = (this.configFrames = config.getFrameSize()) * 1000000000L / this.sampleRate;
        final int width = EmulatorCore.pageSize;
        final int height = EmulatorCore.lineCount;
        final int voiceCount = EmulatorCore.columnCount;
        this.enabledFlags = new boolean[width];
        this.drumBuffers = new CellBuffer[width];
        this.drumPanBuffers = new CellBuffer[width][2];
        // Each audio track gets a source with two EfxProvider voices registered as observers, one
        // channel when EmulatorCore.dirty is set and two otherwise, plus its CellBuffers.
        for (int track = 0; track < width; ++track) {
            final SynthSource drumChannel = new SynthSource();
            final EfxProvider[] drumVoices = new EfxProvider[2];
            for (int panPair = 0; panPair < 2; ++panPair) {
                final EfxProvider panner = new EfxProvider();
                panner.initialize(config, false, 2);
                drumVoices[panPair] = panner;
                PlaybackSessionBase.secondaryEngine.registerObserver(panner);
                this.drumPanBuffers[track][panPair] = new CellBuffer(5);
            }
            drumChannel.voices = drumVoices;
            final int channels = EmulatorCore.dirty ? 1 : 2;
            drumChannel.initFromConfig(channels, 37, config);
            PlaybackSessionBase.secondaryEngine.addEffect(drumChannel);
            this.enabledFlags[track] = false;
            this.drumBuffers[track] = new CellBuffer(33);
        }
        // A synth source has voiceCount * 2 + 62 + voiceCount * 2 parameters; the render queue
        // counts 14 more per synth row below.
        final int voiceParams = voiceCount * 2;
        int synthParams = voiceParams + 62 + voiceParams;
        this.synthBuffers = new CellBuffer[height];
        this.synthPanBuffers = new CellBuffer[height][2];
        for (int i = 0; i < height; ++i) {
            final SynthAudioSource synthChannel = new SynthAudioSource();
            final EfxProvider[] synthVoices = new EfxProvider[2];
            for (int panPair2 = 0; panPair2 < 2; ++panPair2) {
                final EfxProvider panner2 = new EfxProvider();
                panner2.initialize(config, false, 2);
                synthVoices[panPair2] = panner2;
                PlaybackSessionBase.secondaryEngine.registerObserver(panner2);
                this.synthPanBuffers[i][panPair2] = new CellBuffer(5);
            }
            synthChannel.voices = synthVoices;
            synthChannel.initFromConfig(voiceCount, synthParams, config);
            PlaybackSessionBase.secondaryEngine.addEffect(synthChannel);
            this.synthBuffers[i] = new CellBuffer(62);
        }
        this.sendBuffers = new CellBuffer[3];
        for (int auxRow = 0; auxRow < 3; ++auxRow) {
            final EfxProvider sendVoice = new EfxProvider();
            sendVoice.initialize(config, true, 0);
            PlaybackSessionBase.secondaryEngine.addPrimarySource(sendVoice);
            this.sendBuffers[auxRow] = new CellBuffer(5);
        }
        this.masterBuffers = new CellBuffer[2];
        for (int auxRow2 = 0; auxRow2 < 2; ++auxRow2) {
            final EfxProvider masterVoice = new EfxProvider();
            masterVoice.initialize(config, false, 1);
            PlaybackSessionBase.secondaryEngine.addSecondarySource(masterVoice);
            this.masterBuffers[auxRow2] = new CellBuffer(5);
        }
        this.engineBuffer = new CellBuffer(12);
        final EncoderSettings audioEngine = PlaybackSessionBase.secondaryEngine;
        audioEngine.registerObserver(audioEngine);
        this.gridBuffer = new CellBuffer(3);
        PlaybackSessionBase.secondaryEngine.addPendingObserver(this);
        // The grid source is built, registered as an effect and handed to a new TrackGrid with the
        // default plugin.
        final PolyphonicSource gridChannel = new PolyphonicSource();
        gridChannel.initFromConfig(2, 5, config);
        PlaybackSessionBase.secondaryEngine.addEffect(gridChannel);
        int limit = 16;
        (this.engine = new TrackGrid(8, 16, gridChannel)).attachNode(PluginFactory.createDefault());
        this.engine.refresh();
        synthParams += 14;
        // Render queue size is 51 per audio track, synthParams per synth row and 59 more; with 16
        // audio tracks, 8 synth rows and 4 voices (synthParams 92) it is 816 + 736 + 59 = 1611.
        // positionPool holds twice that.
        final int cellBufferTotal = width * 51 + height * synthParams + 59;
        PatternPlayer.renderBuffer.queue.items = new CellState[cellBufferTotal];
        this.positionPool = new ParamPool<EventSlot>(cellBufferTotal * 2, EventSlot.class);
        // Blocks, polling every 200 ms, until SynthAudioSource has no pending loads.
        while (!SynthAudioSource.activeThreads.isEmpty()) {
            BackgroundTasks.sleep(200L);
        }
        // Every slot gets a fresh pattern and slot 0 is played first.
        final int settingsCount = EmulatorCore.threshold;
        this.settingsArray = new TrackSet[settingsCount];
        this.activeIndex = 0;
        for (int s = 0; s < settingsCount; ++s) {
            this.settingsArray[s] = this.newSettings();
        }
        this.switchSettings(this.settingsArray[this.activeIndex], 0, 0);
        // cycles through the slots once so that their resources get loaded
        if (settingsCount > 1) {
            if (16 > settingsCount) {
                limit = settingsCount;
            }
            // Up to 16 slots get track modes 1..limit and are each played six times over, then
            // replaced by fresh patterns, the active one having its MIDI flushed first. Slots past
            // 16 keep their first patterns.
            for (int s2 = 0; s2 < limit; ++s2) {
                this.settingsArray[s2].setTrackMode(s2 + 1);
            }
            for (int n = 0; n < 6; ++n) {
                for (int m = 0; m < limit; ++m) {
                    this.switchSettings(this.settingsArray[m], 0, 0);
                }
            }
            for (int m = 0; m < limit; ++m) {
                final TrackSet track2 = this.settingsArray[m];
                if (m == this.activeIndex) {
                    track2.flushMidi();
                }
                track2.resetTracks();
                this.settingsArray[m] = this.newSettings();
            }
            this.switchSettings(this.settingsArray[this.activeIndex], 0, 0);
        }
        else if (settingsCount == 1) {
            // With a single slot, sixteen fresh patterns in modes 1 to 16 are played in turn
            // before a final fresh one.
            for (int m = 0; m < 16; ++m) {
                this.settingsArray[0] = this.newSettings();
                this.settingsArray[0].setTrackMode(m + 1);
                this.switchSettings(this.settingsArray[0], 0, 0);
            }
            this.settingsArray[0] = this.newSettings();
            this.switchSettings(this.settingsArray[0], 0, 0);
        }
        // The take list is created only here, after the patterns; initialized is set last so the
        // switchSettings calls above do not rescale the position.
        this.finishSeek();
        this.takes = new EntryList();
        this.clearTakesAndReset();
        this.resetPlayback(true);
        this.resetDefaults();
        this.setAltTarget(50);
        this.setTargetDivisor(50);
        this.clearWaiting();
        this.initialized = true;
    }
    
    /**
     * Starts the take list at its first entry, or -1 when it is empty; queueForTrain also selects
     * that take's pattern.
     */
    public void selectFirstTake(final boolean queueForTrain) {
        int source;
        if (this.takes.size > 0) {
            this.takeIndex = 0;
            this.setQueuedIndex(0);
            source = this.takes.items[this.takeIndex].index;
        }
        else {
            this.takeIndex = -1;
            this.setQueuedIndex(-1);
            source = -1;
        }
        if (queueForTrain && source != -1) {
            this.selectTrack(source, true);
        }
    }
    
    /**
     * Wraps the index once into the take list before showing it; the lock works as in
     * setSlotIndex.
     */
    protected void setQueuedIndex(int index) {
        if (this.displayLocked) {
            if (index == this.queuedIndex) {
                this.displayLocked = false;
            }
            return;
        }
        if (index < 0) {
            index += this.takes.size;
        }
        else {
            final int count = this.takes.size;
            if (index > count - 1) {
                index -= count;
            }
        }
        this.queuedIndex = index;
    }
    
    /**
     * In scratch mode settings is not the array entry, so indexes are compared, and activeIndex -1
     * then counts every slot as active.
     */
    boolean isSettingsActive(final int index) {
        if (this.scratchMode) {
            return index == this.activeIndex || this.activeIndex == -1;
        }
        return this.settingsArray[index] == this.settings;
    }
    
    /**
     * Prepares the tracks now; the next slot end stops them unless finishSeek clears the request
     * first.
     */
    protected void requestSeek() {
        this.settings.prepareTracks();
        this.seekPending = true;
    }
    
    /**
     * The lock is released when the whole row equals the one shown.
     */
    protected void setFrac(final float value) {
        final int base = (int)value;
        if (this.displayLocked) {
            if (base == this.slotCountPending) {
                this.displayLocked = false;
            }
            return;
        }
        this.slotCountPending = base;
        this.frac = value;
    }
    
    protected boolean anyFlagSet() {
        for (final boolean flag : this.enabledFlags) {
            if (flag) {
                return true;
            }
        }
        return false;
    }
    
    public void selectTrack(final int index, final boolean notify) {
        this.setTake(index, false, notify);
    }
    
    protected void setWrapped(final boolean enabled) {
        this.wrapped = enabled;
        this.updateRatio();
    }
    
    /**
     * Idle means stopped, no start waiting on the target tempo, and either not paused or paused at
     * position 0.
     */
    protected boolean isIdle() {
        return !this.running && !this.pendingBlock && (!this.paused || this.position == 0L);
    }
    
    /**
     * Requests a switch to a pattern. While running it waits for the next slot end: in queueMode
     * with a switch pending, it is added behind the others, or the last queued one is reset or
     * cycled through toggleTake when it names the same pattern; without queueMode the single
     * pending switch is replaced, and naming the playing pattern cancels it. Stopped, the pattern
     * is activated at once.
     */
    public void setTake(final int settingsIndex, final boolean toggle, final boolean notify) {
        if (this.running) {
            if (this.queueMode && this.takeActive) {
                // Nothing queued yet, so currentTake is the switch compared and changed.
                if (this.takeQueue.size() == 0) {
                    final PlaybackState state = this.currentTake;
                    final int current = state.index;
                    if (settingsIndex == current && toggle) {
                        this.toggleTake(state);
                    }
                    else if (settingsIndex == current) {
                        this.initTake(state, settingsIndex);
                    }
                    else {
                        final PlaybackState state2 = new PlaybackState();
                        this.initTake(state2, settingsIndex);
                        this.takeQueue.addLast(state2);
                    }
                }
                else {
                    // Otherwise the last queued switch is compared.
                    final PlaybackState state = this.takeQueue.peekLast();
                    final int current = state.index;
                    if (settingsIndex == current && toggle) {
                        this.toggleTake(state);
                    }
                    else if (settingsIndex == current) {
                        this.initTake(state, settingsIndex);
                    }
                    else {
                        final PlaybackState state2 = new PlaybackState();
                        this.initTake(state2, settingsIndex);
                        this.takeQueue.addLast(state2);
                    }
                }
            }
            else {
                // The same pattern with toggle only cycles the options.
                if (this.takeActive) {
                    final PlaybackState state = this.currentTake;
                    if (settingsIndex == state.index && toggle) {
                        this.toggleTake(state);
                        return;
                    }
                }
                this.currentTake.index = settingsIndex;
                this.takeActive = (settingsIndex != this.activeIndex);
                // toggle also drops queued switches and resets the options of the pending one.
                if (toggle) {
                    this.takeQueue.clear();
                    final PlaybackState state = this.currentTake;
                    state.immediate = false;
                    state.keepPosition = false;
                }
            }
        }
        else if (settingsIndex != this.activeIndex) {
            this.activateSettings(settingsIndex, 0, 0);
            if (notify) {
                this.sendSelectEvent(settingsIndex, 0, 0);
            }
        }
    }
    
    /**
     * Sets the shared AudioSource2.enabled switch, then refreshes the aux data or reapplies the
     * tempo to the tracks.
     */
    protected void setPhaseInverted(final boolean enabled, final boolean sendEvent) {
        if (enabled != this.phaseInverted) {
            this.phaseInverted = enabled;
            AudioSource2.enabled = enabled;
            if (enabled) {
                this.settings.refreshAux();
            }
            else {
                this.settings.applyTempo(-1, -1, EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10);
            }
            if (sendEvent) {
                this.sendEventSimple(51, (byte)(enabled ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    /**
     * Current beat position in the played range, tempoRatio times the played fraction. Example: 2
     * slots of 2e9 ns, tempoRatio 8 and position 1e9 give 8 * 1e9 / 4e9 = 2 beats. Wrapped uses
     * the offset inside the current slot; a retrigger uses targetPosition.
     */
    protected double computeRate() {
        long span = this.slotNanos;
        long pos;
        if (this.nextPending) {
            pos = this.targetPosition;
        }
        else {
            pos = this.position;
        }
        if (this.wrapped) {
            pos -= this.slotIndex * span;
        }
        else {
            span *= (long)this.getSlotCount();
        }
        if (pos == 0L) {
            return 0.0;
        }
        return this.tempoRatio * pos / span;
    }
    
    public boolean hasEngine() {
        final TrackGrid grid = this.engine;
        return grid != null && grid.enabled;
    }
    
    /**
     * Switches to a pattern slot. While running, the next queued switch, if any, becomes the
     * pending one; otherwise the pending switch is cleared. Stopped, resetEngine runs afterwards,
     * and because takeActive is already false it does not switch again.
     */
    protected void activateSettings(final int settingsIndex, final int cameraX, final int cameraY) {
        if (this.running && this.takeQueue.size() > 0) {
            this.currentTake = this.takeQueue.removeFirst();
        }
        else {
            this.takeActive = false;
            final PlaybackState state = this.currentTake;
            state.immediate = false;
            state.keepPosition = false;
        }
        this.activeIndex = settingsIndex;
        this.switchSettings(this.settingsArray[settingsIndex], cameraX, cameraY);
        if (this.scratchMode) {
            // In scratch mode the new pattern is copied back into its slot through renderListener.
            this.scheduleRender();
        }
        if (!this.running) {
            this.resetEngine(false, this.looping, true);
        }
    }
    
    /**
     * Sets the shared AudioSourceBase.sEnabled switch, then refreshes or flushes the tracks.
     */
    protected void setChannelsBypassed(final boolean enabled, final boolean sendEvent) {
        if (enabled != this.channelsBypassed) {
            this.channelsBypassed = enabled;
            AudioSourceBase.sEnabled = enabled;
            if (enabled) {
                this.settings.refreshTracks();
            }
            else {
                this.settings.flushTracks();
            }
            if (sendEvent) {
                this.sendEventSimple(97, (byte)(enabled ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    /**
     * Publishes getSpeed, not the effective tempo with offsets.
     */
    void publishSpeed() {
        EmulatorCore.setPeriodFromRate(this.getSpeed());
    }
    
    public boolean isChannelsBypassed() {
        return this.channelsBypassed;
    }
    
    /**
     * Like the other parameter message helpers, sends only when timerActive and the 0x10 bit of
     * controlA are set, maps the parameter to a controller, and skips it when either lookup gives
     * -1; the primary row also uses lengthChannel.
     */
    protected void setChannelParam(final int row, final int paramId, final byte value, final int layer, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getInsFx1ParamId(paramId, layer);
            if (key != -1) {
                final int cc = MidiParamTables.sampleParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueMapped(key, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Sets five global processing switches together.
     */
    protected void setLowPower(final boolean enabled, final boolean sendEvent) {
        if (enabled != this.lowPower) {
            this.lowPower = enabled;
            StereoBalance.mono = enabled;
            EffectA.singleMode = enabled;
            FilterStage.lowQuality = enabled;
            Voice.skipPitchModulation = enabled;
            EffectBase.bypass = enabled;
            if (sendEvent) {
                this.sendEventSimple(98, (byte)(enabled ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    public boolean isWaitingTake() {
        return this.waitingTake;
    }
    
    protected void setChannelStaticParam(final int row, final int paramId, final byte value, final int effect, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getInsFx1ControlId(paramId, effect);
            if (key != -1) {
                final int cc = MidiParamTables.sampleParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueMapped(key, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Clamps to 1..16 steps and rebuilds timing only when the count changes.
     */
    public void setStepCount(int value) {
        if (value > 16) {
            value = 16;
        }
        else if (value < 1) {
            value = 1;
        }
        if (this.getStepCount() != value) {
            this.settings.endTick = value;
            this.recomputeStep();
            this.updateRatio();
            this.takes.markDirty();
        }
    }
    
    /**
     * Each disabled audio track with a nonzero cursor is zeroed and the change sent for the given
     * step.
     */
    protected void clearPendingEvents(final int step) {
        final Terrain[] tracks = this.settings.audioTracks;
        for (int i = 0, count = tracks.length; i < count; ++i) {
            final Terrain track = tracks[i];
            if (!track.enabled && track.cursor != 0) {
                track.cursor = 0;
                this.sendDrumParam(i, 13, (byte)0, -1, step, false);
            }
        }
    }
    
    public boolean canSwitch() {
        return !this.running && this.paused;
    }
    
    protected void sendDrumParam(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int cc = MidiParamTables.sampleParamMap.getChannel(paramId);
            if (cc != -1) {
                this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueMapped(paramId, value), slot, step, primary);
            }
        }
    }
    
    /**
     * Clamps to 1..8 slots, resizes the pattern data through seekAll, and moves playback to slot 0
     * when it is past the new end: running only resets slotIndex, stopped resets playback fully.
     */
    public void setSlotCount(int value) {
        if (value > 8) {
            value = 8;
        }
        else if (value < 1) {
            value = 1;
        }
        final int oldValue = this.getSlotCount();
        if (oldValue != value) {
            this.settings.seekAll(oldValue, value);
            this.recomputeStep();
            this.updateRatio();
            this.takes.markDirty();
            if (this.slotIndex > value - 1) {
                if (this.running) {
                    this.slotIndex = 0;
                    this.setSlotIndex(0);
                }
                else {
                    this.resetPlayback(false);
                }
            }
        }
    }
    
    /**
     * Clears the take list and source, then replaces every slot with a new pattern, calling
     * onStart once before and once per slot.
     */
    public void resetAll(final StatusListener progressListener) {
        this.clearTakesAndReset();
        this.sourceName = "";
        this.sourceData = null;
        if (progressListener != null) {
            progressListener.onStart();
        }
        final int takeCount = EmulatorCore.threshold;
        for (int s = 0; s < takeCount; ++s) {
            this.setSettingsAt(this.newSettings(), s);
            if (progressListener != null) {
                progressListener.onStart();
            }
        }
        System.gc();
        System.gc();
    }
    
    /**
     * True while the encoder's elapsedSeconds is at most 60; writeCell and writeEvent then also
     * apply the change at once.
     */
    protected boolean isLowBuffer() {
        return this.audioConfig.elapsedSeconds <= 60;
    }
    
    protected void writeEvent(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.mapIndexToParamCc(paramId);
            if (key != -1) {
                final int cc = MidiParamTables.sampleParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueMapped(key, value), slot, step, primary);
                }
            }
        }
    }
    
    public void markTakeWaiting() {
        if (this.scratchMode) {
            return;
        }
        this.waitingTake = true;
    }
    
    protected void clearEvents() {
        this.eventQueue.clear();
    }
    
    public boolean isPendingMode() {
        return this.pendingMode;
    }
    
    protected void writeRow(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.mapIndexToModCc(paramId);
            if (key != -1) {
                final int cc = MidiParamTables.sampleParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueMapped(key, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Enabling starts storing the playing settings back through renderListener; disabling reloads
     * the array entry when it differs.
     */
    public void setScratchMode(final boolean enabled, final boolean sendEvent) {
        if (enabled != this.scratchMode) {
            this.scratchMode = enabled;
            if (enabled) {
                this.scheduleRender();
            }
            else {
                this.restoreSettings();
            }
            if (sendEvent) {
                this.sendEventSimple(94, (byte)(enabled ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    protected void resetPosition() {
        this.position = this.startTime();
    }
    
    /**
     * Clears the timer's running flag and forgets it; synchronized with startWorker.
     */
    public synchronized void stopWorkerThread() {
        final EmulatorCore.FrameTimer timer = this.workerThread;
        if (timer != null) {
            timer.running = false;
            this.workerThread = null;
        }
    }
    
    protected void sendRowEventSimple(final int cmd, final int track, final int parameter2) {
        this.writeSlot(cmd, track, parameter2, -1, -1, false);
    }
    
    /**
     * Stores settings in a slot, leaving scratch mode first. If the slot is playing, activeIndex
     * becomes -1 so selectTrack reloads it, and once switched the old pattern, no longer in the
     * array, is reset by switchSettings; otherwise the old pattern's tracks are reset here.
     */
    public void replaceSettings(final TrackSet settings, final int index) {
        final TrackSet oldSettings = this.settingsArray[index];
        if (this.scratchMode) {
            this.setScratchMode(false, true);
        }
        this.settingsArray[index] = settings;
        if (this.activeIndex == index) {
            this.activeIndex = -1;
            this.selectTrack(index, false);
        }
        else {
            oldSettings.resetTracks();
        }
        this.takes.markDirty();
    }
    
    /**
     * Cycles a switch's options: not immediate to immediate, immediate to immediate keeping
     * position, and that back to neither.
     */
    protected void toggleTake(final PlaybackState state) {
        final boolean immediate = state.immediate;
        if (immediate && state.keepPosition) {
            state.immediate = false;
            state.keepPosition = false;
        }
        else if (immediate && !state.keepPosition) {
            state.immediate = true;
            state.keepPosition = true;
        }
        else {
            state.immediate = true;
            state.keepPosition = false;
        }
    }
    
    /**
     * Audio-track note message; with a valid mixChannel it is also sent there under the note that
     * triggerParamMap maps from the row.
     */
    protected void writeSlot(final int row, final int note, final int velocity, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 0x10) {
            this.sendOrQueue(EmulatorCore.waveChannels[row], (row == this.primaryRow) ? EmulatorCore.lengthChannel : PatternPlayer.defaultSource, 2, note, velocity, slot, step, primary);
            if (EmulatorCore.mixChannel.isValid()) {
                final int drumNote = MidiParamTables.identityIndex(row);
                final int mapped = MidiParamTables.triggerParamMap.getChannel(drumNote);
                if (mapped != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 2, mapped, velocity, slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Behaves exactly as replaceSettings.
     */
    public void setSettingsAt(final TrackSet settings, final int index) {
        final TrackSet oldSettings = this.settingsArray[index];
        if (this.scratchMode) {
            this.setScratchMode(false, true);
        }
        this.settingsArray[index] = settings;
        if (this.activeIndex == index) {
            this.activeIndex = -1;
            this.selectTrack(index, false);
        }
        else {
            oldSettings.resetTracks();
        }
        this.takes.markDirty();
    }
    
    /**
     * Hands renderListener to a RepeatTimer with 0, which stores the playing settings back into
     * their slot.
     */
    protected void scheduleRender() {
        new RepeatTimer(0, this.renderListener);
    }
    
    protected void setCellParamAlt(final int id, final byte value, final int effect, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getSumFxParamId(id, effect);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * Clamps the swing percent to 50..75; computeOffset reads it, so 50 is straight and 75 the
     * strongest swing.
     */
    public void setGateLength(int value) {
        if (value > 75) {
            value = 75;
        }
        else if (value < 50) {
            value = 50;
        }
        if (this.getCursorValue() != value) {
            this.settings.cursor = value;
            this.recomputeStep();
        }
    }
    
    public TrackSet newSettings() {
        return this.createSettings(false);
    }
    
    /**
     * A pending switch after activeIndex was set to -1 reports the pattern it will switch to.
     */
    public int getActiveIndex() {
        if (this.takeActive && this.activeIndex == -1) {
            return this.currentTake.index;
        }
        return this.activeIndex;
    }
    
    protected void setCellStaticParamAlt(final int id, final byte value, final int filter, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getSumFxControlId(id, filter);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * skipCached, used by importTrack, returns the built-in default; otherwise the template is
     * loaded when needed and cloned, falling back to the default.
     */
    public TrackSet createSettings(final boolean skipCached) {
        if (!skipCached && PatternPlayer.autoLoad && PatternPlayer.needsLoad) {
            loadCachedSettings();
        }
        if (!skipCached) {
            final TrackSet cached = PatternPlayer.cachedSettings;
            if (cached != null) {
                return PopupController.cloneSong(cached);
            }
        }
        return createDefaultSettings();
    }
    
    /**
     * Stops and rewinds: clears the start and ratio flags, rewinds position, unwraps and clears
     * audio-track cursors. A pending switch is applied now; otherwise a run count reset is
     * requested, queued switches are dropped and the first frame is rendered. Reversed mode
     * recaptures the tempo.
     */
    protected void resetEngine(final boolean keepOffset, final boolean stopOnFinish, final boolean fullReset) {
        if (fullReset) {
            this.enabled = false;
        }
        this.paused = false;
        this.pendingBlock = false;
        this.pendingRatio = false;
        this.resetPlayback(keepOffset);
        this.setWrapped(false);
        this.clearPendingEvents(0);
        if (this.takeActive) {
            final int takeIdx = this.currentTake.index;
            this.activateSettings(takeIdx, 0, 0);
            this.sendSelectEvent(takeIdx, 0, 0);
        }
        else {
            this.requestReset();
            this.takeQueue.clear();
            this.settings.renderFrame(this.slotIndex, this.rowB);
        }
        if (this.reversed) {
            this.updateSpeed();
        }
    }
    
    /**
     * Mixer message by command number, sent only when timerActive and controlA's 0x10 bit are set
     * and the command maps to a controller.
     */
    protected void sendEventSimple(final int cmd, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int cc = MidiParamTables.mixerParamMap.getChannel(cmd);
            if (cc != -1) {
                this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(cmd, value), slot, step, primary);
            }
        }
    }
    
    /**
     * Changing take mode first stops: a paused player is reset and an enabled running one turns
     * enabled off. Turning it on selects the current take's pattern, queued while running.
     */
    protected void setPendingMode(final boolean enabled, final boolean sendEvent) {
        if (enabled != this.pendingMode) {
            if (this.canSwitch()) {
                this.resetEngine(false, this.looping, true);
            }
            else if (this.enabled) {
                this.toggleEnabled();
            }
            this.pendingMode = enabled;
            if (enabled) {
                final int index = this.takeIndex;
                int track;
                if (index != -1) {
                    track = this.takes.items[index].index;
                }
                else {
                    track = -1;
                }
                if (track != -1) {
                    if (this.running) {
                        this.selectTrack(track, true);
                    }
                    else {
                        this.activateSettings(track, 0, 0);
                        this.sendSelectEvent(track, 0, 0);
                    }
                }
            }
            if (sendEvent) {
                this.sendEventSimple(89, (byte)(enabled ? 1 : 0), -1, -1, false);
            }
        }
    }
    
    /**
     * Lowers lengthIndex and unfreezes; at 0 the primary row's flag is cleared.
     */
    protected void decrementLength() {
        if (--this.lengthIndex <= 0) {
            this.lengthIndex = 0;
            this.enabledFlags[this.primaryRow] = false;
        }
        this.frozen = false;
    }
    
    /**
     * Pattern-select message: as a type 4 message when controlB's bit is set, and as a mixer
     * controller when controlA's bit is set.
     */
    protected void sendSelectEvent(final int track, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlB & 0x10) == 0x10) {
            this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 4, track, -1, slot, step, false);
        }
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int cc = MidiParamTables.mixerParamMap.getChannel(93);
            if (cc != -1) {
                this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, track, slot, step, false);
            }
        }
    }
    
    protected void setTargetDivisor(final int value) {
        this.targetDivisor = value;
        this.updateDivisor();
    }
    
    /**
     * The primary row's flag clears only when lengthIndex falls to 0; any other row clears at
     * once.
     */
    protected void clearEntry(final int idx) {
        if (idx == this.primaryRow) {
            if (--this.lengthIndex <= 0) {
                this.lengthIndex = 0;
                this.enabledFlags[idx] = false;
            }
        }
        else {
            this.enabledFlags[idx] = false;
        }
    }
    
    /**
     * Stops the clock but keeps position for resuming, shows the real position, and on a
     * RepeatTimer(25) empties both held-message queues, releases tracks and recycles every pooled
     * slot.
     */
    public void stopPlayback(final boolean sendEvent) {
        this.running = false;
        this.paused = true;
        if (sendEvent) {
            this.sendStartEvent();
        }
        if (this.enabled) {
            this.clearEvents();
            this.resetBuffers();
        }
        this.setSlotIndex(this.slotIndex);
        this.setFrac(this.rowB);
        this.rowAOffset = this.rowA;
        this.rowBOffset = this.rowB;
        new RepeatTimer(25, new TimerCallback() {
            @Override
            public void onTimer() {
                PatternPlayer.this.recordEvents.clear();
                PatternPlayer.this.recordEvents2.clear();
                PatternPlayer.this.settings.releaseTracks();
                PatternPlayer.this.settings.clearSelections();
                final Iterator it = PatternPlayer.this.positionPool.iterator();
                while (it.hasNext()) {
                    ((EventSlot)it.next()).recycle();
                }
            }
        });
        // In take mode the shown take returns to the one playing.
        if (this.pendingMode) {
            this.setQueuedIndex(this.takeIndex);
        }
        System.gc();
        // A looping run ends with the stop.
        if (this.looping) {
            this.looping = false;
            this.playing = false;
        }
    }
    
    protected void writeParam(final int id, final byte value, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.zeroIndexOrNone(id);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * Turning on freezes the current tempo in targetSpeed; turning off stores it back as the
     * normal tempo without rescaling position.
     */
    public void setUseTargetSpeed(final boolean enable) {
        if (enable != this.useTargetSpeed) {
            if (enable) {
                this.targetSpeed = this.getSpeed();
                this.useTargetSpeed = true;
            }
            else {
                this.useTargetSpeed = false;
                this.setSpeedInternal(this.targetSpeed, false, false);
            }
        }
    }
    
    protected void clearPendingRecord() {
        this.pendingRecord = false;
    }
    
    protected void applyParam(final int id, final byte value, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.zeroIndexOrNoneAlt(id);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    protected void clearPendingFlags() {
        this.pendingRetrigger = false;
        this.nextPending = false;
    }
    
    /**
     * Starting while running posts stopPlayback instead. Otherwise a player paused at slot 0 row 0
     * starts clean, any other pause needs a seek, and a fresh start selects the current take in
     * take mode.
     */
    public void startPlayback(final boolean resetPosition, final boolean forceStart, final boolean groupPlay) {
        this.resetCounters();
        if (this.running) {
            BackgroundTasks.post(new Runnable() {
                @Override
                public void run() {
                    PatternPlayer.this.stopPlayback(resetPosition);
                }
            });
        }
        else {
            if (this.paused) {
                if (this.slotIndex == 0 && this.rowB == 0) {
                    this.finishSeek();
                    // Starting from the very beginning while recording takes appends the playing
                    // pattern first.
                    if (this.pendingMode && this.enabled && this.appendTakes) {
                        this.queueTake(false, false);
                    }
                }
                else {
                    this.requestSeek();
                }
            }
            else {
                this.finishSeek();
                if (this.pendingMode) {
                    final int index = this.takeIndex;
                    if (index != -1) {
                        this.selectTrack(this.takes.items[index].index, true);
                    }
                }
            }
            if (this.reversed && !this.paused) {
                this.updateSpeed();
            }
            final boolean wasPaused = this.paused;
            final boolean useTarget = this.useTargetSpeed;
            // Under useTargetSpeed a start without forceStart waits in pendingBlock, unless it
            // resumes from a pause away from position 0.
            if (useTarget) {
                if (forceStart) {
                    this.pendingBlock = false;
                }
                else if (!wasPaused || this.position == 0L) {
                    this.pendingBlock = true;
                    this.pendingRatio = true;
                    return;
                }
            }
            // displayLocked holds the shown position until updatePlayback reaches it.
            this.displayLocked = true;
            this.running = true;
            this.paused = false;
            if (!useTarget) {
                this.pendingRatio = true;
            }
            // Resuming mid-slot sends the stop status instead of the position; otherwise the slot
            // and straight row are sent.
            if (resetPosition) {
                if (wasPaused) {
                    final long pos = this.position;
                    if (pos != 0L && pos % this.slotNanos != 0L) {
                        this.sendStopEvent();
                        return;
                    }
                }
                this.sendPosition(this.slotIndex, this.rowB);
            }
        }
    }
    
    protected void sendStopEvent() {
        if (EmulatorCore.timerActive && (EmulatorCore.controlE & 0x10) == 0x10) {
            this.emitStatus(103);
        }
    }
    
    public void switchState(final boolean resetPlay, final boolean stopPlay, final boolean groupPlay) {
        this.switchStateFull(resetPlay, stopPlay, groupPlay, true);
    }
    
    /**
     * Stops or resets the player and rewinds. When stopped and not discarding state, tracks are
     * released on a timer after currentTime() + 10. The tempo is reapplied when the effective
     * value changed, e.g. when reversed playback stops reading its own speed.
     */
    public void switchStateFull(final boolean discardState, final boolean sendStop, final boolean resetAutomation, final boolean fullReset) {
        final float oldSpeedEval = this.getEffectiveSpeed();
        boolean keepOffset;
        if (this.running) {
            this.stopPlayback(sendStop);
            keepOffset = false;
        }
        else {
            if (!discardState) {
                new RepeatTimer((int)this.currentTime() + 10, new TimerCallback() {
                    @Override
                    public void onTimer() {
                        PatternPlayer.this.settings.releaseTracks();
                        PatternPlayer.this.settings.clearSelections();
                    }
                });
            }
            keepOffset = true;
        }
        this.resetEngine(keepOffset, discardState, fullReset);
        final float newSpeedEval = this.getEffectiveSpeed();
        if (oldSpeedEval != newSpeedEval) {
            this.applyRate(newSpeedEval, oldSpeedEval);
        }
    }
    
    /**
     * Starts a live note on a MIDI track; its state reaches the renderer through pendingEvents on
     * the next getCursor, and queue also sends the writeNoteOff message for it.
     */
    public void setCell(final int row, final byte value, final boolean queue) {
        final CellState event = this.settings.midiTracks[row].newNote(value, !this.running);
        if (event != null) {
            PatternPlayer.pendingEvents.add(event);
        }
        if (queue) {
            this.sendDefault(row, value);
        }
    }
    
    /**
     * Running: flips enabled, dropping held notes and live writes when turning it off. Stopped:
     * turning it on also sets paused.
     */
    public void toggleEnabled() {
        if (this.running) {
            if (this.enabled) {
                this.clearEvents();
                this.resetBuffers();
            }
            this.enabled ^= true;
        }
        else if (!this.enabled) {
            this.enabled = true;
            this.paused = true;
        }
        else {
            this.enabled = false;
        }
    }
    
    /**
     * While running with EmulatorCore.interpolate and a step given, the event is held in a pooled
     * EventSlot until updatePlayback reaches that step. primary picks the swung queue; otherwise
     * the straight queue is used. Anything else is sent at once.
     */
    protected void sendOrQueue(final NoteKey output, final NoteKey altOutput, final int type, final int data1, final int data2, final int slot, final int step, final boolean primary) {
        // Only a message with a step, in interpolate mode and while running, is held.
        if (step >= 0 && EmulatorCore.interpolate && this.running) {
            // EventSlot fields are reused as named: stepIndex keeps the slot, trackIndex the step
            // that updatePlayback compares with the row, velocity the message type, length and
            // channel the two data values; emitEvent gets them back in that order.
            final EventSlot pending = this.positionPool.obtain();
            pending.stepIndex = slot;
            pending.trackIndex = step;
            pending.noteOn = output;
            pending.noteOff = altOutput;
            pending.velocity = type;
            pending.length = data1;
            pending.channel = data2;
            if (primary) {
                this.recordEvents.addLast(pending);
            }
            else {
                this.recordEvents2.addLast(pending);
            }
        }
        else {
            this.emitEvent(output, altOutput, type, data1, data2);
        }
    }
    
    /**
     * Stops the primary engine's writer and turns the temporary tmp.rec beside the output into the
     * final file: postProcess 0 and 1 convert with the peak levels, other values copy. With
     * nothing written only the stream is closed. The temporary file is then deleted; failures
     * close whatever is open and are rethrown wrapped, and the recording is cleared in every case.
     */
    public void saveRecording(final StatusListener listener) {
        final AudioWriter recorder = PlaybackSessionBase.primaryEngine.sink;
        final AudioWriter.ExportSettings rec = this.recording;
        if (rec == null) {
            recorder.stop();
            throw new RuntimeException("ERROR: Unable to save instant recording");
        }
        final String inPath = rec.details + "/tmp.rec";
        final String outPath = rec.details + "/" + rec.label + SampleFileHelper.getFolderExtension(8);
        DataOutputStream recordStream = null;
        DataInputStream instream = null;
        DataOutputStream outstream = null;
        try {
            try {
                recordStream = rec.output;
                recorder.stop();
                if (rec.getWrittenBytes() != 0) {
                    recorder.flush(recordStream);
                    recordStream.close();
                    instream = new DataInputStream(FileUtils.openInputStream(inPath));
                    final AudioFormat2 format = new AudioFormat2(rec.sampleRate, rec.channels, rec.bitDepth, false, instream.available(), false, rec.ieeeFloat);
                    outstream = DialogController.openDataOutput(outPath, false);
                    switch (rec.postProcess) {
                        case 0: {
                            AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, true, listener);
                            break;
                        }
                        case 1: {
                            AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, false, listener);
                            break;
                        }
                        default: {
                            AudioFileIo.copy(instream, outstream, format, listener);
                            break;
                        }
                    }
                    try {
                        instream.close();
                    }
                    catch (final IOException ex) {}
                    try {
                        outstream.close();
                    }
                    catch (final IOException ex2) {}
                }
                else {
                    recordStream.close();
                }
                new File(inPath).delete();
            }
            catch (final Exception ex3) {
                try {
                    if (recordStream != null) {
                        recordStream.close();
                    }
                    if (instream != null) {
                        instream.close();
                    }
                    if (outstream != null) {
                        outstream.close();
                    }
                }
                catch (final IOException ex4) {}
                throw new RuntimeException(ex3);
            }
        }
        finally {
            this.clearRecording();
        }
    }
    
    /**
     * Live note with a second byte on a MIDI track; persist also sends it as a row event.
     */
    public void sendEventWithCC(final int row, final byte paramId, final byte value2, final boolean persist) {
        final CellState event = this.settings.midiTracks[row].newNoteWithExtra(paramId, value2, !this.running);
        if (event != null) {
            PatternPlayer.pendingEvents.add(event);
        }
        if (persist) {
            this.sendRowEvent(row, paramId, value2);
        }
    }
    
    /**
     * Live audio-track hit at the nearest shown row (frac rounded), with value1 as the note unless
     * it is -128. Rounding onto endTick moves to step 0 of the next slot, wrapping the pattern, or
     * of the same slot when wrapped.
     */
    protected void writeCell(final int row, final byte value1, final byte value2, final boolean flag, final boolean direct) {
        int finalSlot = this.slotCount;
        final TrackSet cfg = this.settings;
        final Layer grid = cfg.audioTracks[row];
        int localRow = (int)(this.frac + 0.5f);
        final int rowCount = cfg.endTick;
        if (localRow < 0) {
            localRow = rowCount - 1;
            if (!this.wrapped && --finalSlot < 0) {
                finalSlot = cfg.position - 1;
            }
        }
        else if (localRow == rowCount) {
            if (!this.wrapped) {
                ++finalSlot;
                if (finalSlot == cfg.position) {
                    finalSlot = 0;
                }
            }
            localRow = 0;
        }
        final RecentBuffer cell = grid.cells[finalSlot][localRow];
        cell.active = true;
        cell.paused = false;
        cell.setMode(value2);
        if (value1 != -128) {
            cell.slots[14] = value1;
        }
        // While isLowBuffer holds, the hit is also applied at once through setCellValue.
        if (this.isLowBuffer()) {
            this.setCellValue(row, value1, value2, flag, direct);
        }
    }
    
    /**
     * Posts switchState to the background task queue.
     */
    public void runLater(final boolean stopPlay, final boolean groupPlay) {
        BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
                PatternPlayer.this.switchState(false, stopPlay, groupPlay);
            }
        });
    }
    
    public TrackSet[] getSettingsArray() {
        return this.settingsArray;
    }
    
    /**
     * step -1 means the last step of the previous slot, wrapping to the last slot; the cell is
     * then marked active.
     */
    protected void clearCell(final int row, int slot, int step) {
        if (step < 0) {
            step = this.getStepCount() - 1;
            if (--slot < 0) {
                slot = this.getSlotCount() - 1;
            }
        }
        this.settings.audioTracks[row].cells[slot][step].active = true;
    }
    
    /**
     * Status version of sendOrQueue; when held, it goes on recordEvents2 with the code in
     * velocity.
     */
    protected void sendQueued(final int statusCode, final int slot, final int step) {
        if (step >= 0 && EmulatorCore.interpolate && this.running) {
            final EventSlot pending = this.positionPool.obtain();
            pending.stepIndex = slot;
            pending.trackIndex = step;
            pending.velocity = statusCode;
            this.recordEvents2.addLast(pending);
        }
        else {
            this.emitStatus(statusCode);
        }
    }
    
    /**
     * Same as saveRecording but for the current engine's writer, and a failure also resets the
     * player through switchState before the streams are closed.
     */
    public void saveRecordingAlt(final StatusListener caller) {
        final AudioWriter recorder = PlaybackSession.currentEngine.writer;
        final AudioWriter.ExportSettings rec = this.recording;
        if (rec == null) {
            recorder.stop();
            throw new RuntimeException("ERROR: Unable to save instant recording");
        }
        final String inPath = rec.details + "/tmp.rec";
        final String outPath = rec.details + "/" + rec.label + SampleFileHelper.getFolderExtension(8);
        DataOutputStream recordStream = null;
        DataInputStream instream = null;
        DataOutputStream outstream = null;
        try {
            try {
                recordStream = rec.output;
                recorder.stop();
                if (rec.getWrittenBytes() != 0) {
                    recorder.flush(recordStream);
                    recordStream.close();
                    instream = new DataInputStream(FileUtils.openInputStream(inPath));
                    final AudioFormat2 format = new AudioFormat2(rec.sampleRate, rec.channels, rec.bitDepth, false, instream.available(), false, rec.ieeeFloat);
                    outstream = DialogController.openDataOutput(outPath, false);
                    switch (rec.postProcess) {
                        case 0: {
                            AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, true, caller);
                            break;
                        }
                        case 1: {
                            AudioFileIo.convert(instream, outstream, format, recorder.peakLevels, false, caller);
                            break;
                        }
                        default: {
                            AudioFileIo.copy(instream, outstream, format, caller);
                            break;
                        }
                    }
                    try {
                        instream.close();
                    }
                    catch (final IOException ex) {}
                    try {
                        outstream.close();
                    }
                    catch (final IOException ex2) {}
                }
                else {
                    recordStream.close();
                }
                new File(inPath).delete();
            }
            catch (final Exception ex3) {
                this.switchState(true, false, false);
                try {
                    if (recordStream != null) {
                        recordStream.close();
                    }
                    if (instream != null) {
                        instream.close();
                    }
                    if (outstream != null) {
                        outstream.close();
                    }
                }
                catch (final IOException ex4) {}
                throw new RuntimeException(ex3);
            }
        }
        finally {
            this.clearRecording();
        }
    }
    
    public AudioWriter.ExportSettings getRecording() {
        return this.recording;
    }
    
    /**
     * Writes a 16-bit value at the shown row: flag rounds down from a quarter row back, otherwise
     * to the nearest row, so frac 3.6 gives row 3 with flag and 4 without.
     */
    protected void writeCellValue(final Layer grid, final int row, final short value, final boolean flag) {
        int finalSlot = this.slotCount;
        final TrackSet cfg = this.settings;
        final float val = this.frac;
        int localRow = (int)(flag ? (val - 0.25f) : (val + 0.5f));
        final int rowCount = cfg.endTick;
        if (localRow < 0) {
            localRow = rowCount - 1;
            if (!this.wrapped && --finalSlot < 0) {
                finalSlot = cfg.position - 1;
            }
        }
        else if (localRow == rowCount) {
            if (!this.wrapped) {
                ++finalSlot;
                if (finalSlot == cfg.position) {
                    localRow = 0;
                    finalSlot = 0;
                }
                else {
                    localRow = 0;
                }
            }
            else {
                localRow = 0;
            }
        }
        grid.cells[finalSlot][localRow].writeShort(row, value);
    }
    
    protected void sendPosition(final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlE & 0x10) == 0x10) {
            this.sendQueued(101, slot, step);
        }
    }
    
    /**
     * Computes a correction that brings position to an outside beat position speedRatio, for
     * advanceAndSync to apply. The target is the range length times speedRatio over tempoRatio;
     * the difference is folded by one range when beyond the range less one step, then split into
     * whole slots (phaseShift) and the rest. Example: 2 slots of 2e9, tempoRatio 8, speedRatio 3
     * give 1.5e9; at 1.4e9 the correction is +1e8, applied on the post-render pass.
     */
    protected void adjustPosition(final double speedRatio) {
        final long spanNanos = this.slotNanos;
        final long stepNanos = spanNanos / this.getStepCount();
        long current;
        if (this.nextPending) {
            current = this.targetPosition;
        }
        else {
            current = this.position;
        }
        long expandedCount;
        if (this.wrapped) {
            current -= this.slotIndex * spanNanos;
            expandedCount = spanNanos;
        }
        else {
            expandedCount = this.getSlotCount() * spanNanos;
        }
        long remaining = (long)(expandedCount * speedRatio / this.tempoRatio) - current;
        final long wrapWindow = expandedCount - stepNanos;
        if (remaining > wrapWindow) {
            remaining -= expandedCount;
        }
        else if (remaining < -wrapWindow) {
            remaining += expandedCount;
        }
        long factor;
        if (remaining > spanNanos) {
            factor = remaining / spanNanos;
        }
        else if (remaining < -spanNanos) {
            factor = remaining / spanNanos;
        }
        else {
            factor = 0L;
        }
        long inSlot;
        if (factor == 0L) {
            inSlot = remaining;
        }
        else {
            inSlot = remaining - spanNanos * factor;
        }
        long steps;
        if (inSlot > stepNanos) {
            steps = inSlot / stepNanos;
        }
        else if (inSlot < -stepNanos) {
            steps = inSlot / stepNanos;
        }
        else {
            steps = 0L;
        }
        final long inStep = (steps != 0L) ? (inSlot - steps * stepNanos) : inSlot;
        this.spanCarry += remaining;
        this.spanCarry2 = remaining;
        this.spanRemainder = inStep;
        this.phaseShift = (int)factor;
    }
    
    /**
     * scale is steps per beat: recomputeStep divides the beat length 6e10 / bpm by it.
     */
    public int getScale() {
        return this.settings.scale;
    }
    
    /**
     * Automation write at a given step, where -1 means the last step of the previous slot. With
     * multi, when findPreviousShort returns -32640, every cell of that row is first filled with
     * readShort(row); mask mode then propagates the value.
     */
    protected void writeStepCell(final Layer grid, final int row, final short value, int slotIndex, int stepIndex, final boolean multi) {
        if (stepIndex < 0) {
            stepIndex = this.getStepCount() - 1;
            if (--slotIndex < 0) {
                slotIndex = this.getSlotCount() - 1;
            }
        }
        if (multi) {
            final TrackSet cfg = this.settings;
            final int slotSize = cfg.position;
            final int stepSize = cfg.endTick;
            if (grid.findPreviousShort(row, slotIndex, stepIndex, slotSize, stepSize) == -32640) {
                grid.ensureAllocated();
                final short defaultVal = grid.readShort(row);
                for (int si = 0; si < slotSize; ++si) {
                    for (int sei = 0; sei < stepSize; ++sei) {
                        grid.cells[si][sei].writeShort(row, defaultVal);
                    }
                }
            }
        }
        grid.cells[slotIndex][stepIndex].writeShort(row, value);
        if (EmulatorCore.maskEnabled) {
            grid.propagateShort(slotIndex, this.settings.position, stepIndex, row, EmulatorCore.maskMode);
        }
    }
    
    protected void sendStartEvent() {
        if (EmulatorCore.timerActive && (EmulatorCore.controlE & 0x10) == 0x10) {
            this.emitStatus(102);
        }
    }
    
    /**
     * Tempo as stored, without offsets: targetSpeed under useTargetSpeed, speed while reversed and
     * running, otherwise the pattern's gain.
     */
    public float getSpeed() {
        if (this.useTargetSpeed) {
            return this.targetSpeed;
        }
        if (this.reversed && this.running) {
            return this.speed;
        }
        return this.settings.gain;
    }
    
    /**
     * Live byte write at the shown row: flag rounds down from a quarter row back, otherwise to the
     * nearest row. Without flag, frac 3.6 rounds to 4, past the playing row 3, so it is deferred;
     * frac 3.3 gives 3 and is written now.
     */
    protected void writeByteCell(final Layer grid, final int row, final byte value, final boolean flag) {
        int finalSlot = this.slotCount;
        final TrackSet cfg = this.settings;
        final float val = this.frac;
        int localRow = (int)(flag ? (val - 0.25f) : (0.5f + val));
        int nextSlot = 0;
        boolean deferred;
        // If rounding lands on the row after the one playing, the render cannot pick the value up
        // yet. It is parked in buffer.values so transferCell writes it when that row starts, and
        // the cell itself is set to -128 below.
        if (localRow > (int)val) {
            final CellBuffer buffer = grid.painter;
            buffer.values[row] = value;
            buffer.extraValues[row] = -128;
            deferred = true;
        }
        else {
            deferred = false;
        }
        final int rowCount = cfg.endTick;
        // Wrapping matches writeCellValue: before row 0 to the last row of the previous slot, at
        // endTick to row 0 of the next slot, or of the same slot when wrapped.
        if (localRow < 0) {
            localRow = rowCount - 1;
            if (!this.wrapped && --finalSlot < 0) {
                finalSlot = cfg.position - 1;
            }
        }
        else if (localRow == rowCount) {
            if (!this.wrapped) {
                ++finalSlot;
                if (finalSlot == cfg.position) {
                    localRow = 0;
                    finalSlot = 0;
                }
                else {
                    localRow = 0;
                }
            }
            else {
                localRow = 0;
            }
        }
        try {
            if (deferred) {
                grid.cells[finalSlot][localRow].slots[row] = -128;
            }
            else {
                grid.cells[finalSlot][localRow].slots[row] = value;
                final CellBuffer buffer = grid.painter;
                buffer.extraValues[row] = value;
                buffer.values[row] = -128;
            }
            // The value in the following cell is saved into buffer.flags and that cell is cleared
            // to -128, so automation already there does not override the live change; transferCell
            // writes it back later. A value that is already saved is only replaced when the
            // following cell holds a value of its own.
            int nextLocal = localRow + 1;
            if (nextLocal == rowCount) {
                if (!this.wrapped) {
                    ++finalSlot;
                    if (finalSlot != cfg.position) {
                        nextSlot = finalSlot;
                    }
                }
                else {
                    nextSlot = finalSlot;
                }
                nextLocal = 0;
            }
            else {
                nextSlot = finalSlot;
            }
            final byte[] next = grid.painter.flags;
            if (next[row] == -128 || grid.cells[nextSlot][nextLocal].slots[row] != -128) {
                next[row] = grid.cells[nextSlot][nextLocal].slots[row];
            }
            grid.cells[nextSlot][nextLocal].slots[row] = -128;
        }
        catch (final NullPointerException ex) {}
    }
    
    protected void setCellParam(final int id, final byte value, final int effect, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getFxParamId(id, effect);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * Encoder elapsedSeconds plus EmulatorCore.speed; switchStateFull uses it as a timer delay.
     */
    protected long currentTime() {
        return this.audioConfig.elapsedSeconds + EmulatorCore.speed;
    }
    
    public void toggleIfRunning() {
        if (this.enabled && this.running) {
            this.toggleEnabled();
        }
    }
    
    protected void setCellStaticParam(final int id, final byte value, final int send, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getFxControlId(id, send);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * value1 other than -128 sets parameter 14 of the audio track's state, the index importTrack
     * and writeCell use for the note; unless direct, the hit is also issued through writeRowAt.
     */
    public void setCellValue(final int row, final byte value1, final byte value2, final boolean flag, final boolean direct) {
        if (value1 != -128) {
            if (row >= EmulatorCore.pageSize) {
                return;
            }
            this.settings.audioTracks[row].state.setParamValue(14, value1);
        }
        if (!direct) {
            this.writeRowAt(row, value2, flag);
        }
    }
    
    /**
     * Encoder duration plus one EmulatorCore frame, subtracted from position by updatePlayback and
     * added by resetPosition.
     */
    protected long startTime() {
        return this.audioConfig.durationNanos + EmulatorCore.frameNanos;
    }
    
    /**
     * Inserts a take for the playing pattern right after the current one and makes it current; if
     * insertAt refuses, toggleEnabled is called instead. A new first entry (index 0) also calls
     * onTakeSwitch.
     */
    protected void queueTake(final boolean immediate, final boolean keepPosition) {
        final int current = this.takeIndex;
        final int next = current + 1;
        if (!this.takes.insertAt(next)) {
            this.toggleEnabled();
        }
        else {
            final PlaybackState entry = this.takes.items[next];
            entry.index = this.activeIndex;
            entry.immediate = immediate;
            entry.keepPosition = keepPosition;
            if (next == 0) {
                this.onTakeSwitch();
            }
            this.takeIndex = next;
            this.markTakeWaiting();
        }
    }
    
    protected void writeStaticParam(final int id, final byte value, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.returnNoIndex(id);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * Live hit on an audio track: its event goes to pendingEvents for the next getCursor, and
     * queue also sends a note with the track's parameter 14 as note number.
     */
    public void writeRowAt(final int position, final byte value, final boolean queue) {
        if (position >= EmulatorCore.pageSize) {
            return;
        }
        final CellState seqEvent = this.settings.audioTracks[position].acquireEvent(!this.running, this.stepFrames, position, value);
        if (seqEvent != null) {
            PatternPlayer.pendingEvents.add(seqEvent);
        }
        if (queue) {
            this.sendRowEventSimple(position, ((SynthSource)this.settings.audioTracks[position].state).getParamValue(14), value);
        }
    }
    
    public TrackSet getSettings() {
        return this.settings;
    }
    
    /**
     * Byte version of writeStepCell: with multi, when findPreviousByte returns -128, the row is
     * first filled everywhere with its baseline value.
     */
    protected void writeCellFlag(final Layer grid, final int row, final byte value, int slotIndex, int stepIndex, final boolean multi) {
        if (stepIndex < 0) {
            stepIndex = this.getStepCount() - 1;
            if (--slotIndex < 0) {
                slotIndex = this.getSlotCount() - 1;
            }
        }
        if (multi) {
            final TrackSet cfg = this.settings;
            final int slotSize = cfg.position;
            final int stepSize = cfg.endTick;
            if (grid.findPreviousByte(row, slotIndex, stepIndex, slotSize, stepSize) == -128) {
                grid.ensureAllocated();
                final byte defaultVal = grid.baseline[row];
                for (int si = 0; si < slotSize; ++si) {
                    for (int sei = 0; sei < stepSize; ++sei) {
                        grid.cells[si][sei].slots[row] = defaultVal;
                    }
                }
            }
        }
        grid.cells[slotIndex][stepIndex].slots[row] = value;
        if (EmulatorCore.maskEnabled) {
            grid.propagateByte(slotIndex, this.settings.position, stepIndex, row, EmulatorCore.maskMode);
        }
    }
    
    protected void applyExtra(final int id, final byte value, final int slot, final int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.returnNoIndexAlt(id);
            if (key != -1) {
                final int cc = MidiParamTables.mixerParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.mixChannel, PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValue(key, value), slot, step, false);
                }
            }
        }
    }
    
    /**
     * Starts one frame timer at the highest thread priority that emits status 100 at once and on
     * each frame, only when timerActive and controlD's bit are set and no timer is alive.
     */
    public synchronized void startWorker() {
        if (EmulatorCore.timerActive && (EmulatorCore.controlD & 0x10) == 0x10) {
            final Thread thread = this.workerThread;
            if (thread == null || !thread.isAlive()) {
                this.emitStatus(100);
                final EmulatorCore.FrameTimer timer = new EmulatorCore.FrameTimer(System.nanoTime()) {
                    @Override
                    public void onFrame() {
                        PatternPlayer.this.emitStatus(100);
                    }
                };
                timer.setPriority(10);
                timer.start();
                this.workerThread = timer;
            }
        }
    }
    
    public TileLayer getSelectedTrack() {
        return this.settings.midiTracks[this.selectedTrack];
    }
    
    /**
     * Ends a held note: the entry keyed by the note byte is removed and written into the cell
     * where it started, with its counted length but at least 1.
     */
    protected void restoreEvent(final int key, final byte eventType, final boolean sourceChanged) {
        final int eventIndex = this.eventQueue.indexOfKey(eventType);
        if (eventIndex >= 0) {
            final QueuedEvent evt = this.eventQueue.valueAt(eventIndex);
            this.eventQueue.removeAt(eventIndex);
            final RecentBuffer sourceSlot = evt.cell;
            final short length = evt.length;
            sourceSlot.add((length < 1) ? 1 : length, eventType, evt.velocity, (byte)0);
        }
    }
    
    protected void setChannelParamAlt(final int row, final int paramId, final byte value, final int osc, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getInsFx2ParamId(paramId, osc);
            if (key != -1) {
                final int cc = MidiParamTables.synthParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueAlt(key, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Reloads the slot's stored pattern when the playing settings are a different object, by
     * clearing activeIndex so selectTrack switches.
     */
    protected void restoreSettings() {
        try {
            final int si = this.activeIndex;
            if (si == -1) {
                return;
            }
            if (this.settings != this.settingsArray[si]) {
                this.activeIndex = -1;
                this.selectTrack(si, true);
            }
        }
        catch (final Exception ex) {}
    }
    
    /**
     * While running, applies any scheduled shift, then advanceAndSync(true) either reports frames
     * to the next boundary or 0 for a boundary now; on 0 the due rows are rendered into the shared
     * cursor and advanceAndSync(false) measures the frames after it. Stopped, a full block is
     * reported. Live events from pendingEvents are appended in both cases.
     */
    @Override
    public EventCursor getCursor() {
        final EventCursor results = PatternPlayer.renderBuffer;
        if (this.running) {
            final Checkpoint checkpoint = PatternPlayer.positionResult;
            final long offset = this.scheduledOffset;
            if (offset != 0L) {
                if (offset > 0L) {
                    this.advanceBy(offset);
                }
                else {
                    this.rewind(-offset);
                }
            }
            this.advanceAndSync(true, checkpoint);
            // A boundary is due now: the pool is compacted while timerActive, then rows are
            // rendered.
            if (checkpoint.count == 0) {
                if (EmulatorCore.timerActive) {
                    this.positionPool.compact();
                }
                // atEnd when the slot repeats or is the last slot.
                final boolean atEnd = this.wrapped || this.slotIndex == this.settings.position - 1;
                // A pending scale change is applied to MIDI track timing before any row renders.
                if (this.scaleChanged) {
                    final int prev = this.lastStep;
                    final int cur = this.getScale();
                    final TileLayer[] layers = this.settings.midiTracks;
                    for (int i = 0, count = EmulatorCore.lineCount; i < count; ++i) {
                        layers[i].rescaleTiming(prev, cur);
                    }
                    this.lastStep = cur;
                    this.scaleChanged = false;
                }
                // Mode 0 renders the swung row, 1 the straight row, 2 both plus grid events.
                // onBeat tests the pattern-wide step against altDivisor: row 4 in slot 1 of 16
                // steps is step 20, on the beat for altDivisor 2 or 4.
                final int mode = this.phaseMode;
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode == 2) {
                            final boolean onBeat = (this.rowB + this.slotIndex * this.getStepCount()) % this.altDivisor == 0;
                            this.settings.renderTracks(results, this.slotIndex, this.rowA, atEnd, true, this.stepFrames, this.spanFrames(this.rowA, this.rowCounts), this.enabledFlags, onBeat);
                            this.settings.renderTracks(results, this.slotIndex, this.rowB, atEnd, false, this.stepFrames, this.spanFrames(this.rowB, this.rowSpans), this.enabledFlags, onBeat);
                            final TrackGrid grid = this.engine;
                            if (grid.enabled) {
                                grid.sendCellEvents(results, this.slotIndex, this.rowB, true);
                            }
                            if (this.enabled) {
                                this.pruneEvents();
                            }
                        }
                    }
                    else {
                        final boolean onBeat = (this.rowB + this.slotIndex * this.getStepCount()) % this.altDivisor == 0;
                        this.settings.renderTracks(results, this.slotIndex, this.rowB, atEnd, false, this.stepFrames, this.spanFrames(this.rowB, this.rowSpans), this.enabledFlags, onBeat);
                        if (this.enabled) {
                            this.pruneEvents();
                        }
                    }
                }
                else {
                    final boolean onBeat = (this.rowA + this.slotIndex * this.getStepCount()) % this.altDivisor == 0;
                    this.settings.renderTracks(results, this.slotIndex, this.rowA, atEnd, true, this.stepFrames, this.spanFrames(this.rowA, this.rowCounts), this.enabledFlags, onBeat);
                }
                // Second pass from the boundary measures the frames to render after it.
                this.advanceAndSync(false, checkpoint);
            }
            final int frames = checkpoint.count;
            // Negative frame counts are reported as 0.
            results.index = (frames < 0) ? 0 : frames;
            results.timestamp = checkpoint.timestamp;
        }
        else {
            results.index = this.configFrames;
            results.timestamp = this.bufferDuration;
        }
        final ObjectList<CellState> pending = PatternPlayer.pendingEvents;
        final int cellCount = pending.size;
        if (cellCount > 0) {
            final CellState[] raw = (CellState[])pending.items;
            // Slots are nulled and size zeroed so the list is reused without keeping old states.
            for (int i = 0; i < cellCount; ++i) {
                final CellState cellState = raw[i];
                if (cellState != null) {
                    results.queue.add(cellState);
                }
                raw[i] = null;
            }
            PatternPlayer.pendingEvents.size = 0;
        }
        return results;
    }
    
    public int getSelectedIndex() {
        return this.selectedTrack;
    }
    
    /**
     * Holds a live synth note in eventQueue at the nearest shown row. Its length starts at 0 when
     * the note rounded forward (fraction at least 0.5) and at 1 otherwise; pruneEvents adds one
     * per row and restoreEvent writes it. Example: frac 5.7 goes to row 6 with 0, 5.2 to row 5
     * with 1. A second note with the same byte replaces the held one.
     */
    protected void writeEvent(final int row, final byte paramId, final byte value2, final boolean track) {
        int finalSlot = this.slotCount;
        final TrackSet settings = this.settings;
        final Layer grid = settings.midiTracks[row];
        final float localRow = this.frac;
        final float fractional = localRow - (int)localRow;
        int localRow2 = (int)(localRow + 0.5f);
        final int rowCount = settings.endTick;
        if (localRow2 < 0) {
            localRow2 = rowCount - 1;
            if (!this.wrapped && --finalSlot < 0) {
                finalSlot = settings.position - 1;
            }
        }
        else if (localRow2 == rowCount) {
            if (!this.wrapped) {
                ++finalSlot;
                if (finalSlot == settings.position) {
                    finalSlot = 0;
                }
            }
            localRow2 = 0;
        }
        try {
            if (fractional >= 0.5f) {
                this.eventQueue.put(paramId, new QueuedEvent(grid.cells[finalSlot][localRow2], value2, (short)0));
            }
            else {
                this.eventQueue.put(paramId, new QueuedEvent(grid.cells[finalSlot][localRow2], value2, (short)1));
            }
            if (this.isLowBuffer()) {
                this.sendEventWithCC(row, paramId, value2, track);
            }
        }
        catch (final IndexOutOfBoundsException ex) {}
    }
    
    protected void setChannelStaticParamAlt(final int row, final int paramId, final byte value, final int lfo, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.getInsFx2ControlId(paramId, lfo);
            if (key != -1) {
                final int cc = MidiParamTables.synthParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueAlt(key, value), slot, step, primary);
                }
            }
        }
    }
    
    public Terrain getPrimaryRow() {
        return this.settings.audioTracks[this.primaryRow];
    }
    
    /**
     * Stopped and paused with enabled set starts playback; otherwise flips enabled.
     */
    public void toggleEnabledIf(final boolean groupPlay) {
        if (this.enabled && !this.running && this.paused) {
            this.startPlayback(groupPlay, false, true);
        }
        else {
            this.toggleEnabled();
        }
    }
    
    /**
     * Pitch bend goes out as type 5 with the value encoded over -100..100; other parameters go out
     * as controllers.
     */
    protected void sendSynthParam(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            // -999 marks the pitch bend parameter
            if (paramId == -999) {
                this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 5, MidiParamTables.encodeShortRange((short)value, -100, 100), -1, slot, step, primary);
            }
            else {
                final int cc = MidiParamTables.synthParamMap.getChannel(paramId);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueAlt(paramId, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Refreshes the playing pattern only when it is one of the stored slots.
     */
    public void refreshCurrent() {
        for (final TrackSet s : this.settingsArray) {
            if (s == this.settings) {
                s.refreshAll();
            }
        }
    }
    
    protected void writeParamFlagged(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.mapIndexToCc(paramId);
            if (key != -1) {
                if (key == -999) {
                    this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 5, MidiParamTables.encodeShortRange((short)value, -100, 100), -1, slot, step, primary);
                }
                else {
                    final int cc = MidiParamTables.synthParamMap.getChannel(key);
                    if (cc != -1) {
                        this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueAlt(key, value), slot, step, primary);
                    }
                }
            }
        }
    }
    
    /**
     * Tempo plus offsets, clamped to 20..999; 995 + 10.5 gives 999.
     */
    public float getEffectiveSpeed() {
        float evaluatedSpeed = this.getSpeed() + this.tempoOffset;
        if (evaluatedSpeed > 999.0f) {
            evaluatedSpeed = 999.0f;
        }
        else if (evaluatedSpeed < 20.0f) {
            evaluatedSpeed = 20.0f;
        }
        return evaluatedSpeed;
    }
    
    protected void writeStatic(final int row, final int paramId, final byte value, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 0x10) {
            final int key = MidiParamTables.mapIndexToSwitchCc(paramId);
            if (key != -1) {
                final int cc = MidiParamTables.synthParamMap.getChannel(key);
                if (cc != -1) {
                    this.sendOrQueue(EmulatorCore.pulseChannels[row], (row == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 3, cc, MidiParamTables.encodeMidiValueAlt(key, value), slot, step, primary);
                }
            }
        }
    }
    
    /**
     * Sends a type 1 message with data 0 for that note on the synth track.
     */
    protected void sendDefault(final int cmd, final int track) {
        this.writeNoteOff(cmd, track, -1, -1, false);
    }
    
    protected void writeNoteOff(final int cmd, final int track, final int slot, final int step, final boolean primary) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 0x10) {
            this.sendOrQueue(EmulatorCore.pulseChannels[cmd], (cmd == this.selectedTrack) ? EmulatorCore.sweepChannel : PatternPlayer.defaultSource, 1, track, 0, slot, step, primary);
        }
    }
    
    protected void onRateChanged(final double playPositionRate, final double playCursorRate) {
        throw null;
    }
    
    protected void onTakeSwitch() {
        throw null;
    }
    
    protected void emitEvent(final NoteKey output, final NoteKey altOutput, final int type, final int data1, final int data2) {
        throw null;
    }
    
    protected void emitStatus(final int statusCode) {
        throw null;
    }
    
    @Override
    public void setParameter(final int id, final byte value, final boolean scaled, final boolean recalculate) {
        throw null;
    }
    
    static {
        // Initial shared state: bufferNanos until initialize sets it, an empty render queue that
        // initialize sizes, and needsLoad true so the first createSettings tries the template.
        random = new Random();
        PatternPlayer.bufferNanos = 50000;
        renderBuffer = new EventCursor(new ObjectList<CellState>(CellState.class, 0));
        pendingEvents = new ObjectList<CellState>(CellState.class, 1700);
        PatternPlayer.chorusMode = false;
        PatternPlayer.lockMode = false;
        PatternPlayer.exclusiveMode = false;
        PatternPlayer.autoLoad = true;
        PatternPlayer.cachedSettings = null;
        PatternPlayer.needsLoad = true;
        positionResult = new Checkpoint();
        defaultSource = NoteKey.sentinel;
    }
    
    /**
     * A held live note: the cell it started in, its length in rows and its velocity.
     */
    private static class QueuedEvent
    {
        RecentBuffer cell;
        short length;
        byte velocity;
        
        public QueuedEvent(final RecentBuffer cell, final byte velocity, final short length) {
            this.cell = cell;
            this.length = length;
            this.velocity = velocity;
        }
    }
}
