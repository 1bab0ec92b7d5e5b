/*
 * Runs one track's step sequencer. It keeps a bank of patterns and turns a nanosecond playhead
 * into bank and step positions using two step-length tables: table A carries swing and table B is
 * straight. It also sends parameter changes to the output, either at once or queued against the
 * step they belong to. configure must run before initSequencer. After that, each render call
 * drives syncPlaybackToStream, which calls advanceClock, which calls updatePlayback; pattern
 * events are emitted whenever a step boundary is reached. Pattern switches queue through nextEvent
 * and pendingEvents and are applied at bank or loop boundaries, and syncToClock stores a drift
 * correction that the next render applies. Copy, move and paste state set by beginCopy or
 * beginMove is read by pasteInto, swapPatterns and reorderPatterns.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.SynthAudioSource;
import app.audio.SynthSource;
import java.util.ArrayDeque;
import app.collections.ObjectList;
import android.util.SparseArray;
import app.fileio.FlagSet;
import app.core.PlaybackSessionBase;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import plugin.Annotation;
import plugin.PluginFactory;
import app.pool.ParamPool;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.ui.ConfirmCallback;
import app.ui.StatusListener;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import java.util.Iterator;
import sampler.AudioEncoder;
import sampler.EfxProvider;
import sampler.EncoderSettings;

public class Sequencer2 {
    /**
     * Window in nanoseconds (50,000 ns is 50 µs) within which advanceClock treats a bank or step
     * boundary as already reached, so a slice shorter than this is not rendered on its own.
     */
    static int syncThreshold = 50000;
    /**
     * When true, syncToClock skips its whole-beat correction and uses the clock's beat position as
     * given.
     */
    public static boolean disableDrift;
    /**
     * One Checkpoint shared by every instance; render fills it in syncPlaybackToStream and reads
     * its frame count back within the same call.
     */
    private static final Checkpoint seekCursor = new Checkpoint();
    /**
     * Secondary target passed to emitNoteEvent when the channel being addressed is not the host's
     * selected one.
     */
    static final NoteKey fallbackSample = NoteKey.sentinel;
    /**
     * Playhead in nanoseconds from the start of bank 0. Each render adds the rendered time plus
     * any clock correction, and the position is set back to 0 or to a bank start when the loop
     * wraps.
     */
    private long position;
    private AudioEncoder settings;
    private int sampleRate;
    /**
     * Length of one whole bank in nanoseconds, set by recalcTiming; bank n starts at n * stepNs.
     */
    long stepNs;
    /**
     * Number of audio frames in one straight step; it is passed to emitEvents.
     */
    int batchSize;
    /**
     * Set by recalcTiming to the straight step length in nanoseconds divided by 2,000,000.
     */
    protected long tolerance;
    int channelCount;
    /**
     * Latch buffer created by configure with a size that depends on the type; it is handed to
     * every pattern from createPattern and refilled by clearLatches.
     */
    CellBuffer grid;
    /**
     * Per-voice latch buffers created by configure; types 0, 1 and 3 have two and type 2 has
     * three, each of size 5.
     */
    CellBuffer[] intermediateBuffers;
    ParameterHolder effectsPage;
    /**
     * Loop length in beats, equal to banks times steps divided by the denominator; for example 1
     * bank of 16 steps over 4 gives 4.0. syncToClock measures beats against this value.
     */
    protected double loopBeats;
    /**
     * When set at loop end, the step tables are refreshed and the counter is reset instead of
     * counting down resyncCounter.
     */
    public boolean resyncPending;
    /**
     * Number of loop ends still to pass before a pending stop fires in advanceClock.
     */
    int resyncCounter;
    /**
     * Armed stop request. At a loop end without automation, resyncCounter counts down and the
     * slice returns early once it reaches 0.
     */
    public boolean pendingStop;
    public boolean running;
    public boolean armed;
    public boolean restartPending;
    boolean tempoChanged;
    public boolean stopped;
    /**
     * Raw speed as stored; readers go through getClampedSpeed, which limits it to 20..999.
     */
    float speed;
    /**
     * Bank the clock is in. This can run ahead of currentBank, which is the displayed bank and is
     * only updated through setCurrentBank.
     */
    public int current;
    /**
     * Step index in table A (swing) found by the last advanceClock; it may be one past the last
     * step while a boundary is being snapped.
     */
    protected int pos0;
    /**
     * Step index in table B (straight), kept in the same way as pos0.
     */
    protected int pos1;
    /**
     * Records which table reached a step start in the last pre-render pass: 0 means A, 1 means B,
     * 2 means both. render uses it to choose which emitEvents calls to make.
     */
    private int syncPos;
    public int currentBank;
    /**
     * Whole displayed step, taken from table B by updateVoicePosition.
     */
    public int currentPos;
    /**
     * Fractional displayed step, such as 3.6 for 60% through step 3. The live recording and
     * writing methods round this value to choose a target cell.
     */
    public float fracPos;
    /**
     * Set by beginPlayback. While set, setCurrentBank and updateVoicePosition keep the displayed
     * bank and step fixed until the clock reaches the same values, and then clear it.
     */
    protected boolean isInSeekCycle;
    /**
     * Last table-A step index seen by updatePlayback, used to detect a step change.
     */
    private int lastPosA;
    /**
     * Pool of queued output events, sized to twice channelCount by configure.
     */
    private ParamPool<EventSlot> eventPool;
    /**
     * Last table-B step index seen by updatePlayback.
     */
    private int lastPosB;
    /**
     * Pattern being played and edited. It can be a copy that is no longer in patterns, and
     * setPattern tells the two cases apart.
     */
    public BandLayout currentPattern;
    protected BandLayout[] patterns;
    /**
     * Slot of the current pattern in patterns. The value -1 means the slot was just replaced and a
     * reselect is pending; getCurrentPattern then reports nextEvent's index.
     */
    public int patternIndex;
    public EventTimeline timeline;
    protected boolean paused = false;
    protected boolean queueMode = false;
    /**
     * Open automation entry whose start has been recorded; scheduleAutoChange closes it with an
     * end time or drops it.
     */
    BeatEvent.BeatEventPair pendingTrigger = null;
    private boolean initialized = false;
    public boolean started = false;
    /**
     * Number of loops passed, advanced by advanceCounter and wrapped to 0 when it reaches
     * Integer.MAX_VALUE.
     */
    int stepCounter = 0;
    private boolean counterResetPending = false;
    /**
     * Length in nanoseconds of each step in table A, with swing applied. stepLength reads it
     * modulo the normalized size, so only the leading entries are used.
     */
    long[] currentStepA = new long[12];
    long[] currentStepB = new long[12];
    /**
     * Cell events collected between renders. render moves them into the cursor queue and nulls
     * each slot.
     */
    final ObjectList<CellState> pendingEventBuffer = new ObjectList<>(CellState.class, 100);
    public boolean selected = false;
    public boolean highlighted = false;
    /** Mute and solo of the track. */
    public boolean muted = false;
    public boolean bypassed = false;
    boolean syncDisabled = false;
    /**
     * Sum of all clock offsets applied since the last reset. Once its magnitude passes 10 ms,
     * syncPlaybackToStream asks for a relayout and clears it.
     */
    long driftAccumulator = 0L;
    /**
     * Latest whole clock offset in nanoseconds; the pass that applies it adds it to the rendered
     * time.
     */
    long driftRemainder = 0L;
    /**
     * Sub-step residual of the latest offset. Its sign chooses which pass of syncPlaybackToStream
     * applies the correction.
     */
    long driftSample = 0L;
    /**
     * Whole banks to jump when the correction is applied; the jump wraps around the bank count.
     */
    int stepAdvance = 0;
    public int sequencerType = -1;
    AudioSourceBase sequencerSpec = null;
    public int selectedIndex = -1;
    /**
     * Recorded synth notes that have not been released yet, keyed by note number. Each entry ages
     * by one per emitted boundary while armed, and releaseNote writes it into its cell.
     */
    private SparseArray<QueuedNote> heldNotes = new SparseArray<>(20);
    /**
     * Remaining gap, in nanoseconds, that the last pre-render pass skipped when it snapped onto a
     * boundary; the post-render pass takes it off its slice.
     */
    long tickLength = 0L;
    /**
     * Asks for currentPattern.layout() at the next bank boundary in advanceClock; refreshSteps
     * clears it.
     */
    private boolean needsFlush = false;
    public boolean startQueued = false;
    boolean highlightActive = false;
    int lastSyncValue = 0;
    protected boolean ready = false;
    /**
     * Pattern switches queued behind nextEvent in queue mode. loadPattern takes the next one when
     * the current switch is applied.
     */
    public ArrayDeque<PlaybackState> pendingEvents = new ArrayDeque<>(32);
    /**
     * Next pattern switch. It only counts while hasNextEvent is set; immediate switches at the
     * next bank boundary instead of at loop end, and keepPosition keeps the bank.
     */
    public PlaybackState nextEvent = new PlaybackState();
    public boolean hasNextEvent = false;
    /**
     * Stores a fresh copy of currentPattern back into its slot. It does nothing while patternIndex
     * is -1, and any exception is swallowed. startPlayback runs it from a timer.
     */
    final TimerCallback restoreCurrentCallback = new TimerCallback() {
        @Override
        public void onTimer() {
            try {
                Sequencer2 sequencer = Sequencer2.this;
                int index = sequencer.patternIndex;
                if (index == -1) {
                    return;
                }
                sequencer.patterns[index] = PopupController.copyPattern(sequencer.currentPattern);
            } catch (Exception ignored) {}
        }
    };
    /**
     * Set by beginMove; pasteInto, swapPatterns and reorderPatterns do not read it.
     */
    public boolean restoreStep = false;
    /**
     * Source slot for the next paste, swap or reorder, or -1 when none is set. These methods index
     * patterns with it directly, so beginCopy or beginMove must run first.
     */
    public int pendingIndex = -1;
    public FlagSet pendingCtx = null;
    /**
     * Optional step remapping. When set, pasteInto and reorderPatterns copy the source through
     * copyPatternAt first.
     */
    public int[] pendingOrder = null;
    /**
     * Queued events sent with deferred=true, in insertion order; updatePlayback sends those whose
     * trackIndex equals the new table-A step.
     */
    private ArrayDeque<EventSlot> slots = new ArrayDeque<>(512);
    /**
     * Queued events sent with deferred=false, plus control events; updatePlayback matches them
     * against the new table-B step.
     */
    private ArrayDeque<EventSlot> slots2 = new ArrayDeque<>(512);
    final Sequencer3 core;

    public Sequencer2(Sequencer3 core) {
        this.core = core;
    }

    /**
     * Clears the copy and move state so that a later paste needs a new beginCopy or beginMove.
     */
    private void resetSeekCursor() {
        pendingIndex = -1;
        pendingCtx = null;
        restoreStep = false;
        pendingOrder = null;
    }

    private void resetStepCounter() {
        stepCounter = 0;
    }

    /**
     * While running, the counter reset is left to the next advanceCounter, which is called at a
     * loop boundary; when stopped, the counter is cleared at once.
     */
    private void scheduleDelayedStop() {
        if (running) {
            counterResetPending = true;
        } else {
            stepCounter = 0;
        }
    }

    /**
     * Ages every held synth note by one boundary and drops any whose length passes 128, so a note
     * that is never released is left unrecorded. Removal does not advance the index, because the
     * next entry moves into the freed slot.
     */
    private void flushInvalidVoices() {
        int index = 0;
        try {
            while (index < heldNotes.size()) {
                if (++heldNotes.valueAt(index).length > 128) {
                    heldNotes.removeAt(index);
                    continue;
                }
                index++;
            }
        } catch (ClassCastException ignored) {}
    }

    /**
     * Does nothing when index is already current, unless force is set. Otherwise it loads the
     * pattern, sends its flag event and puts the clock at the start of bank 0 with both tables on
     * step 0.
     */
    private void resetForSwitch(int index, boolean force) {
        if (force || index != getCurrentPattern()) {
            prepareSwitch(0);
            loadPattern(index, 0, 0);
            emitFlagEvent(index, 0, 0);
            position = 0L;
            current = 0;
            pos0 = 0;
            pos1 = 0;
            advanceCounter();
        }
    }

    /**
     * Sends the pattern index on the wave channel in two forms: as a type 4 event when bit 0x10 of
     * controlB is set, and as a value on the controller the sample map assigns to parameter 202
     * when bit 0x10 of controlA is set. Both only happen while timerActive is set.
     */
    private void bypassGainScaling(int channelIndex, int value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlB & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 4, value, -1, delay, step, false);
        }
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int controller = MidiParamTables.sampleParamMap.getChannel(202);
            if (controller != -1) {
                emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, value, delay, step, false);
            }
        }
    }

    /**
     * Works out one render slice. Both passes measure the time to the next boundary through
     * advanceClock; advance=true is the pre-render pass and may also move position onto a step
     * start. The slice length is always limited to the limit argument.
     */
    private void syncPlaybackToStream(boolean advance, Checkpoint slice, long target, long limit) {
        // The caller's target is replaced by the time to the next boundary, and the slice length
        // becomes the smaller of that time and limit.
        target = advanceClock(advance);
        if (target <= limit) {
            limit = target;
        }
        // A zero-length pre-render slice means a step start was reached. position is snapped
        // exactly to that start: bank start plus the summed lengths of earlier steps, from table A
        // for mode 0 and table B for modes 1 and 2. render then emits the events for this
        // boundary.
        if (limit == 0L && advance) {
            int mode = this.syncPos;
            if (mode != 0) {
                if (mode == 1 || mode == 2) {
                    position = sumSteps(pos1, currentStepB) + current * stepNs;
                }
            } else {
                position = sumSteps(this.pos0, currentStepA) + current * stepNs;
            }
            slice.count = 0;
            slice.timestamp = 0L;
            return;
        }
        int rate = sampleRate;
        // The frame count is truncated and the time is derived again from it, so position moves by
        // whole frames. At 48,000 Hz, a limit of 1,010,000 ns gives 48 frames and 1,000,000 ns.
        int frames = (int) (limit * rate / 1000000000L);
        long renderNanos = frames * 1000000000L / rate;
        if (advance) {
            // A pending clock correction with a negative residual is applied in the pre-render
            // pass, and a positive one in the post-render pass. A residual of exactly zero is
            // applied by neither, and the next syncToClock replaces it.
            if (driftSample < 0L) {
                // The whole offset is added to the time while the frame count stays the same, so
                // the playhead jumps without changing the audio output.
                renderNanos += driftRemainder;
                driftRemainder = 0L;
                driftSample = 0L;
                int advanceBy = stepAdvance;
                if (advanceBy != 0) {
                    // Wraps once around the bank count; for example, bank 3 plus 2 with 4 banks
                    // gives bank 1.
                    int targetBank = current + advanceBy;
                    int bankCount = getBankCount();
                    if (targetBank >= bankCount) {
                        targetBank -= bankCount;
                    } else if (targetBank < 0) {
                        targetBank += bankCount;
                    }
                    current = targetBank;
                    stepAdvance = 0;
                }
                long drift = driftAccumulator;
                // Drift above 10,000,000 ns (10 ms) since the last relayout clears the sum and
                // relays the pattern out.
                if ((drift < 0L ? -drift : drift) > 10000000L) {
                    driftAccumulator = 0L;
                    requestRelayout();
                }
            }
        } else {
            // The gap the pre-render pass skipped when it snapped onto the boundary is taken off
            // here.
            renderNanos -= tickLength;
            if (driftSample > 0L) {
                renderNanos += driftRemainder;
                driftRemainder = 0L;
                driftSample = 0L;
                int advanceBy = stepAdvance;
                if (advanceBy != 0) {
                    int targetBank = current + advanceBy;
                    int bankCount = getBankCount();
                    if (targetBank >= bankCount) {
                        targetBank -= bankCount;
                    } else if (targetBank < 0) {
                        targetBank += bankCount;
                    }
                    current = targetBank;
                    stepAdvance = 0;
                }
                long drift = driftAccumulator;
                if ((drift < 0L ? -drift : drift) > 10000000L) {
                    driftAccumulator = 0L;
                    requestRelayout();
                }
            }
        }
        // position includes any correction added above, while slice.count only covers the frames
        // actually produced.
        position += renderNanos;
        slice.count = frames;
        slice.timestamp = renderNanos;
    }

    private void advanceCounter() {
        if (counterResetPending) {
            counterResetPending = false;
            stepCounter = 0;
        } else if (++stepCounter == Integer.MAX_VALUE) {
            stepCounter = 0;
        }
    }

    public static int scriptCount() {
        return EmulatorCore.threshold + 1;
    }

    /**
     * Works out the displayed bank and step from position minus getOffset. It commits latched
     * parameter writes on a table-A step change while armed, and sends queued output events for
     * the step just reached.
     */
    private void updatePlayback() {
        int bank = this.currentBank;
        BandLayout pattern = this.currentPattern;
        long playPos = position - getOffset();
        // A position behind the offset is wrapped forward by one whole loop (bank length times
        // bank count).
        if (playPos <= 0L) {
            playPos += stepNs * pattern.scale;
        }
        int newBank = 0;
        // Finds the smallest bank whose end is at or past playPos, so a value exactly on a
        // boundary counts as the earlier bank. With stepNs of 2e9, a playPos of 3e9 gives bank 1.
        while (true) {
            int next = newBank + 1;
            if (playPos <= next * stepNs) {
                break;
            }
            newBank = next;
        }
        if (bank != newBank) {
            setCurrentBank(newBank);
        }
        long stepPos = playPos - stepNs * newBank;
        // The fractional step comes from the straight table. A value past the step count is
        // wrapped back once, and a negative value is clamped to 0.
        float fractional = findFractionalStep(stepPos, currentStepB);
        int steps = pattern.numerator;
        if (fractional < 0.0F) {
            fractional = 0.0F;
        } else {
            float limit = steps;
            if (fractional >= limit) {
                fractional -= limit;
            }
        }
        updateVoicePosition(fractional);
        // Index in the swing table. findStepIndex can return a value one step count too high, and
        // this is wrapped back once.
        int stepA = findStepIndex(stepPos, currentStepA);
        if (stepA < 0) {
            stepA = 0;
        } else if (stepA >= steps) {
            stepA -= steps;
        }
        boolean changedA;
        if (stepA != lastPosA) {
            lastPosA = stepA;
            changedA = true;
        } else {
            changedA = false;
        }
        int stepB = findStepIndex(stepPos, currentStepB);
        if (stepB < 0) {
            stepB = 0;
        } else if (stepB >= steps) {
            stepB -= steps;
        }
        boolean changedB;
        if (stepB != lastPosB) {
            lastPosB = stepB;
            changedB = true;
        } else {
            changedB = false;
        }
        // Each sequencer type keeps its latches on different layers. Type 0 and type 1 commit the
        // sequence and each step patch that has an effect, type 2 commits each track, type 3
        // commits the master and its channels, and type 4 commits the grid.
        if (changedA && this.armed) {
            int type = sequencerType;
            if (type == 0 || type == 1) {
                Sequencer sequence = ((SequencerTrack) pattern).sequence;
                transferPending(sequence, newBank, stepA);
                for (ParamPatch patch : sequence.steps) {
                    if (patch.synthParams.hasEffect()) {
                        transferPending(patch, newBank, stepA);
                    }
                }
            } else if (type == 2) {
                for (ChannelView track : ((MultiTrack) pattern).tracks) {
                    transferPending(track, newBank, stepA);
                }
            } else if (type == 3) {
                MultiChannelView view = (MultiChannelView) pattern;
                transferPending(view.master, newBank, stepA);
                for (ChannelView track : view.channels) {
                    transferPending(track, newBank, stepA);
                }
            } else if (type == 4) {
                transferPending(((GridView) pattern).grid, newBank, stepA);
            }
        }
        // Queued events only go out while running and outside a seek cycle. Each queue is drained
        // from its head while the slot's step matches the new step; the first slot for another
        // step stops the drain and stays queued. Only the queues whose step changed are drained.
        if (EmulatorCore.timerActive) {
            if (changedA && changedB && !isInSeekCycle && running) {
                Sequencer3 host = core;
                ArrayDeque<EventSlot> first = this.slots;
                while (first.size() > 0) {
                    EventSlot slot = first.peekFirst();
                    if (slot.trackIndex != stepA) {
                        break;
                    }
                    first.pollFirst();
                    host.drawFrame(slot.noteOn, slot.noteOff, slot.velocity, slot.length, slot.channel);
                    slot.reset();
                }
                ArrayDeque<EventSlot> second = this.slots2;
                while (second.size() > 0) {
                    EventSlot slot = second.peekFirst();
                    if (slot.trackIndex != stepB) {
                        return;
                    }
                    second.pollFirst();
                    host.drawFrame(slot.noteOn, slot.noteOff, slot.velocity, slot.length, slot.channel);
                    slot.reset();
                }
                return;
            }
            if (changedA && !isInSeekCycle && running) {
                ArrayDeque<EventSlot> first = this.slots;
                while (first.size() > 0) {
                    EventSlot slot = first.peekFirst();
                    if (slot.trackIndex != stepA) {
                        return;
                    }
                    first.pollFirst();
                    core.drawFrame(slot.noteOn, slot.noteOff, slot.velocity, slot.length, slot.channel);
                    slot.reset();
                }
                return;
            }
            if (changedB && !isInSeekCycle && running) {
                ArrayDeque<EventSlot> second = this.slots2;
                while (second.size() > 0) {
                    EventSlot slot = second.peekFirst();
                    if (slot.trackIndex != stepB) {
                        return;
                    }
                    second.pollFirst();
                    core.drawFrame(slot.noteOn, slot.noteOff, slot.velocity, slot.length, slot.channel);
                    slot.reset();
                }
            }
        }
    }

    // -128 marks an empty slot in the latch buffers and cells
    static void transferPending(Layer layer, int bank, int step) {
        // Commits one layer's latches into a cell, one parameter at a time, in order of priority.
        // A value waiting in values is written and cleared. If there is none, a mark in
        // extraValues, showing the value was already written, is just cleared. If there is none, a
        // value saved in flags from a blanked next cell is put back. writeByte fills these three
        // arrays.
        CellBuffer latch = layer.painter;
        byte[] values = latch.values;
        byte[] extraValues = latch.extraValues;
        byte[] flags = latch.flags;
        int length = values.length;
        for (int param = 0; param < length; param++) {
            byte value = values[param];
            if (value != -128) {
                layer.cells[bank][step].slots[param] = value;
                values[param] = -128;
            } else if (extraValues[param] != -128) {
                extraValues[param] = -128;
            } else {
                byte saved = flags[param];
                if (saved != -128) {
                    layer.cells[bank][step].slots[param] = saved;
                    flags[param] = -128;
                }
            }
        }
    }

    /**
     * Splits a pair of straight steps by the swing percentage according to the mask. With a pair
     * of 250 ms and swing 60, an off step before an on step gets 150 ms, an on step before an off
     * step gets 100 ms, and any other combination gets 125 ms.
     */
    private long stepFraction(boolean currentOn, boolean nextOn, long length, int swing) {
        if (currentOn && !nextOn) {
            return length - swing * length / 100L;
        }
        if (!currentOn && nextOn) {
            return length * swing / 100L;
        }
        return length / 2L;
    }

    /**
     * Recomputes the step tables and frame counts from the speed, denominator, step count and
     * swing. A denominator change while running is not taken over at once: tempoChanged is set,
     * and render adjusts type 1 timing at the next boundary.
     */
    private void recalcTiming() {
        int lastTempo = this.lastSyncValue;
        int tempo = getTempo();
        if (running && lastTempo > 0 && lastTempo != tempo) {
            tempoChanged = true;
        } else if (lastTempo != tempo) {
            this.lastSyncValue = tempo;
        }
        // Bank length is 6e10 / speed / denominator * steps. At speed 120, denominator 4 and 16
        // steps, that is 2e9 ns; each straight step is then 125,000,000 ns, and at 48,000 Hz
        // batchSize is 6000 frames.
        stepNs = (long) (6E10F / getClampedSpeed() / tempo * getStepCount());
        int swing = getDensity();
        long stepLen = stepNs / getStepCount();
        tolerance = stepLen / 2000000L;
        batchSize = (int) (sampleRate * stepLen / 1000000000L);
        long pairLen = stepLen * 2L;
        boolean[] mask = getMask();
        // Only the first size entries are filled; stepLength reads the tables modulo the same
        // size.
        int size = EmulatorCore.normalizeSize(tempo);
        for (int step = 0; step < size; step++) {
            if (mask == null) {
                currentStepA[step] = stepLen;
            } else {
                int next = step + 1;
                if (next == size) {
                    next = 0;
                }
                // The swing entry for each step looks at the mask of the step after it, wrapping
                // from the last step to step 0. With the default mask of odd steps on, each pair
                // sums to twice the straight length.
                currentStepA[step] = stepFraction(mask[step], mask[next], pairLen, swing);
            }
            currentStepB[step] = stepLen;
        }
    }

    /**
     * Keeps the playhead at the same musical point when the speed changes; going from 120 to 240
     * turns a position of 1e9 into 5e8.
     */
    private void rescalePosition(float oldSpeed, float newSpeed) {
        position = (long) ((double) position * oldSpeed / newSpeed);
    }

    /**
     * Same as bypassGainScaling, but uses the pulse channels, the synth bank selection and the
     * synth parameter map.
     */
    private void emitSynthPatternChange(int channelIndex, int value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlB & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 4, value, -1, delay, step, false);
        }
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int controller = MidiParamTables.synthParamMap.getChannel(202);
            if (controller != -1) {
                emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, value, delay, step, false);
            }
        }
    }

    /**
     * Returns the first step whose running end is past offset. With step lengths of 150 and 100
     * ms, an offset of 200 ms gives step 1. The index can go past the step count, because
     * stepLength wraps it.
     */
    private int findStepIndex(long offset, long[] steps) {
        int index = 0;
        long total = 0L;
        while (true) {
            total += stepLength(index, steps);
            if (total > offset) {
                return index;
            }
            index++;
        }
    }

    /**
     * Returns the step index plus the fraction already passed in that step. With step lengths of
     * 150 and 100 ms, an offset of 200 ms gives 1.5.
     */
    private float findFractionalStep(long offset, long[] steps) {
        int index = 0;
        long total = 0L;
        while (true) {
            long length = stepLength(index, steps);
            long end = total + length;
            if (end > offset) {
                return (float) index + (float) ((double) (offset - total) / length);
            }
            index++;
            total = end;
        }
    }

    /**
     * Reads the last short value in effect at this cell, searching back across the current
     * pattern's banks and steps.
     */
    public short readShort(int param, Layer layer, int bank, int step) {
        BandLayout pattern = this.currentPattern;
        return layer.findPreviousShort(param, bank, step, pattern.scale, pattern.numerator);
    }

    public void clearReady() {
        ready = false;
    }

    /**
     * Makes pattern current. The old pattern is reset if it is still stored in patterns; otherwise
     * it is a detached copy and is committed and flushed. After that the speed, timing, loop
     * length and host are updated.
     */
    protected void setPattern(BandLayout pattern, int ctrlA, int ctrlB) {
        BandLayout previous = this.currentPattern;
        if (pattern == previous) {
            return;
        }
        scheduleDelayedStop();
        if (previous != null) {
            BandLayout[] all = this.patterns;
            int length = all.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    previous.commit();
                    previous.flush();
                    break;
                }
                if (all[index] == previous) {
                    previous.reset();
                    break;
                }
                index++;
            }
        }
        float oldSpeed;
        // Before initSequencer finishes, -1 marks that there is no earlier speed to rescale from.
        if (started) {
            oldSpeed = getClampedSpeed();
        } else {
            oldSpeed = -1.0F;
        }
        if (running && EmulatorCore.timerActive) {
            // Queued events hold step indices, so they are shifted by the change in step count;
            // this keeps them matching the same steps in the new layout.
            int difference = pattern.numerator - this.currentPattern.numerator;
            if (difference != 0) {
                Iterator<EventSlot> iterator = slots.iterator();
                while (iterator.hasNext()) {
                    iterator.next().trackIndex += difference;
                }
                Iterator<EventSlot> iterator2 = slots2.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().trackIndex += difference;
                }
            }
        }
        this.currentPattern = pattern;
        float newSpeed = getClampedSpeed();
        pattern.setGain(newSpeed, ctrlA, ctrlB, EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16);
        if (oldSpeed != -1.0F && oldSpeed != newSpeed) {
            rescalePosition(oldSpeed, newSpeed);
        }
        recalcTiming();
        recalcLength();
        core.onTrackRemoved(this);
    }

    public byte readByte(int param, Layer layer, int bank, int step) {
        BandLayout pattern = this.currentPattern;
        return layer.findPreviousByte(param, bank, step, pattern.scale, pattern.numerator);
    }

    /**
     * Jumps the clock to another bank and keeps the offset within the bank. An index below 0 wraps
     * to the last bank and one past the end wraps to 0. With stepNs of 2e9, moving from bank 1 at
     * 2.5e9 to bank 3 gives 6.5e9.
     */
    public void seekToBank(int bank) {
        int banks = currentPattern.scale;
        if (bank < 0) {
            bank = banks - 1;
        } else if (bank >= banks) {
            bank = 0;
        }
        int previous = this.current;
        if (bank != previous) {
            long pos = position;
            long bankLength = stepNs;
            position = pos - previous * bankLength + bankLength * bank;
            this.current = bank;
            // While running, updatePlayback moves the displayed bank once the clock gets there;
            // when stopped, nothing else would move it.
            if (!running) {
                setCurrentBank(bank);
            }
        }
    }

    public int getStepCount() {
        return currentPattern.numerator;
    }

    /**
     * Puts the clock, drift state and displayed position back to the start of bank 0. It does not
     * change the pattern or the queued switches.
     */
    public void reset() {
        position = 0L;
        tickLength = 0L;
        resetDrift();
        current = 0;
        setCurrentBank(0);
        pos0 = 0;
        pos1 = 0;
        updateVoicePosition(0.0F);
        lastPosA = 0;
        lastPosB = 0;
    }

    /**
     * Updates the displayed bank and notifies the host when it changes. A change to bank 0 while
     * already on bank 0 also notifies, so reset reports itself. During a seek cycle the stored
     * bank stays the same, and the cycle ends once the requested bank equals it.
     */
    protected void setCurrentBank(int bank) {
        int previous = this.currentBank;
        if (isInSeekCycle) {
            if (bank == previous) {
                isInSeekCycle = false;
            }
        } else {
            this.currentBank = bank;
        }
        if (previous != this.currentBank || bank == 0 && previous == 0) {
            core.onBankChanged(this, bank);
        }
    }

    public int getBankCount() {
        return currentPattern.scale;
    }

    /**
     * Replaces the pattern in slot index with a new pattern that gets the source's contents
     * filtered by a normalized and sealed copy of flags; the caller's FlagSet is not changed.
     */
    public void replacePattern(int index, FlagSet flags) {
        BandLayout created = createPattern();
        BandLayout source = patterns[index];
        if (index == patternIndex) {
            currentPattern.invalidate();
        }
        FlagSet copy = flags.copy();
        copy.normalize();
        copy.seal();
        PopupController.copyPatternInto(source, created, copy, null);
        replaceAndCollect(created, index);
        markChanged();
    }

    /**
     * Sets the displayed step from a fractional table-B position, using the same seek-cycle rule
     * as setCurrentBank. For type 0 it also turns the step highlight on when a step with an active
     * cell is reached, and off once the step is half passed or playback has stopped.
     */
    protected void updateVoicePosition(float value) {
        int previousPos = this.currentPos;
        boolean seeking = isInSeekCycle;
        int whole = (int) value;
        if (seeking) {
            if (whole == previousPos) {
                isInSeekCycle = false;
            }
        } else {
            this.currentPos = whole;
            this.fracPos = value;
        }
        int newPos = this.currentPos;
        // Stays on the same step when the step did not change, or when a seek cycle is still
        // holding it.
        if (newPos == previousPos && (!seeking || isInSeekCycle)) {
            if (highlightActive && sequencerType == 0 && (!running || value - whole >= 0.5F)) {
                core.onStepHighlight(this, false);
                highlightActive = false;
            }
        } else {
            core.onStepChanged(this, previousPos, newPos);
            if (running && !highlightActive && sequencerType == 0 && core.isStepHighlightEnabled(this)) {
                RecentBuffer[] row = ((SynthTrack) currentPattern).synth.cells[currentBank];
                if (row != null && row[newPos].active) {
                    core.onStepHighlight(this, true);
                    highlightActive = true;
                }
            }
        }
    }

    public BandLayout getPattern(int index) {
        return getPatternAt(index, false);
    }

    /**
     * Installs a released copy of the stored pattern in the slot, so the slot's old pattern object
     * is not edited in place.
     */
    public void clearPattern(int index) {
        BandLayout copy = PopupController.copyPattern(getPattern(index));
        copy.release();
        replaceAndCollect(copy, index);
        markChanged();
    }

    /**
     * Limits the step count to 1..16, and only recomputes timing when the count actually changes.
     */
    public void setStepCount(int count) {
        if (count > 16) {
            count = 16;
        } else if (count < 1) {
            count = 1;
        }
        if (getStepCount() != count) {
            currentPattern.numerator = count;
            recalcTiming();
            recalcLength();
        }
    }

    /**
     * With preferCurrent, returns the live currentPattern when it stands for this slot, because it
     * may hold edits that are not in the stored copy.
     */
    public BandLayout getPatternAt(int index, boolean preferCurrent) {
        if (preferCurrent && patternMatchesCurrent(index)) {
            return currentPattern;
        }
        return patterns[index];
    }

    public void clearStopped() {
        stopped = false;
    }

    /**
     * Limits the bank count to 1..8 and resizes the pattern. If the clock is now past the last
     * bank, it goes back to bank 0; when running only the bank changes, and when stopped the whole
     * clock is reset.
     */
    public void setBankCount(int count) {
        if (count > 8) {
            count = 8;
        } else if (count < 1) {
            count = 1;
        }
        int previous = getBankCount();
        if (previous != count) {
            currentPattern.setRange(previous, count);
            recalcTiming();
            recalcLength();
            if (current > count - 1) {
                if (running) {
                    current = 0;
                    setCurrentBank(0);
                } else {
                    reset();
                }
            }
        }
    }

    /**
     * Swing percentage for types 0 and 1, kept in 50..75 by setDensity; other types have no swing
     * and report 0.
     */
    public int getDensity() {
        int type = sequencerType;
        if (type != 0 && type != 1) {
            return 0;
        }
        return ((SequencerTrack) currentPattern).count;
    }

    /**
     * Clears the pattern's state now and asks for a layout at the next bank boundary.
     */
    public void requestRelayout() {
        currentPattern.clearState();
        needsFlush = true;
    }

    /**
     * Flags unsaved changes; this is ignored while paused is set.
     */
    public void markChanged() {
        if (paused) {
            return;
        }
        ready = true;
    }

    /**
     * Per-step swing mask for types 0 and 1. null means no swing, and recalcTiming then gives
     * every step the straight length.
     */
    public boolean[] getMask() {
        int type = sequencerType;
        if (type != 0 && type != 1) {
            return null;
        }
        return ((SequencerTrack) currentPattern).flags;
    }

    public void rebuildGrid(TrackEngine drumGrid) {
        drumGrid.stopAll();
        needsFlush = true;
    }

    /**
     * Starting runs the copy-back timer, and stopping reselects the stored pattern if the current
     * one has moved away from it.
     */
    public void setTrackEnabled(boolean enabled) {
        if (enabled != this.paused) {
            this.paused = enabled;
            if (enabled) {
                startPlayback();
            } else {
                resetNoteState();
            }
        }
    }

    /**
     * Start offset of step count within a bank; with step lengths of 150 and 100 ms, a count of 2
     * gives 250 ms.
     */
    long sumSteps(int count, long[] steps) {
        long total = 0L;
        for (int index = 0; index < count; index++) {
            total += stepLength(index, steps);
        }
        return total;
    }

    public void rebuildPatch(ParamPatch patch) {
        patch.markPending();
        needsFlush = true;
    }

    /**
     * Installs the pattern and then asks the runtime for a garbage collection.
     */
    public final void replaceAndCollect(BandLayout pattern, int index) {
        installPattern(pattern, index);
        System.gc();
    }

    protected long stepLength(int index, long[] steps) {
        return steps[index % EmulatorCore.normalizeSize(getTempo())];
    }

    public void rebuildInputs(EffectUnit unit) {
        unit.rebuildInputs();
        needsFlush = true;
    }

    /**
     * Puts pattern into a slot. If the slot is the current one, patternIndex is set to -1 and the
     * slot is reselected. When stopped it loads at once; when running the change is queued for
     * loop end, and setPattern later commits and flushes the old pattern because it is no longer
     * stored. Any other slot's old pattern is flushed here.
     */
    public final void installPattern(BandLayout pattern, int index) {
        BandLayout previous = patterns[index];
        if (this.paused) {
            core.stopPreview(false, true);
        }
        patterns[index] = pattern;
        if (patternIndex == index) {
            patternIndex = -1;
            selectPattern(index, false);
        } else {
            previous.flush();
        }
    }

    /**
     * Length of a step in frames; 125,000,000 ns at 48,000 Hz gives 6000.
     */
    protected int stepFrames(int index, long[] steps) {
        return (int) (stepLength(index, steps) * sampleRate / 1000000000L);
    }

    public void rebuildOutputs(EffectUnit unit) {
        unit.rebuildOutputs();
        needsFlush = true;
    }

    /**
     * Limits swing to 50..75 percent, only for types 0 and 1.
     */
    public void setDensity(int density) {
        int type = sequencerType;
        if (type == 0 || type == 1) {
            if (density > 75) {
                density = 75;
            } else if (density < 50) {
                density = 50;
            }
            if (getDensity() != density) {
                ((SequencerTrack) currentPattern).count = density;
                recalcTiming();
            }
        }
    }

    public void selectPattern(int index, boolean emit) {
        switchTo(index, false, emit);
    }

    /**
     * Changes one swing mask entry for types 0 and 1. Because each swing length depends on the
     * next step's flag, the whole table is rebuilt.
     */
    public void setMask(boolean enabled, int index) {
        int type = sequencerType;
        if (type == 0 || type == 1) {
            boolean[] mask = ((SequencerTrack) currentPattern).flags;
            if (enabled != mask[index]) {
                mask[index] = enabled;
                recalcTiming();
                markChanged();
            }
        }
    }

    public boolean isPending() {
        return pendingTrigger != null;
    }

    /**
     * Requests a pattern change. While running in queue mode with a switch pending, an entry for
     * the same index is cycled (with toggle) or cleared, and any other index is appended to the
     * queue. While running otherwise, the single pending switch is replaced, and choosing the
     * current pattern cancels it. When stopped, the pattern loads at once.
     */
    public void switchTo(int index, boolean toggle, boolean emit) {
        if (running) {
            if (queueMode && hasNextEvent) {
                if (pendingEvents.size() == 0) {
                    PlaybackState event = this.nextEvent;
                    int queued = event.index;
                    if (index == queued && toggle) {
                        toggleEvent(event);
                    } else if (index == queued) {
                        initEvent(event, index);
                    } else {
                        PlaybackState created = new PlaybackState();
                        initEvent(created, index);
                        pendingEvents.addLast(created);
                    }
                } else {
                    // Only the last queued entry can be toggled or cleared; earlier entries stay
                    // as they were queued.
                    PlaybackState last = pendingEvents.peekLast();
                    int queued = last.index;
                    if (index == queued && toggle) {
                        toggleEvent(last);
                    } else if (index == queued) {
                        initEvent(last, index);
                    } else {
                        PlaybackState created = new PlaybackState();
                        initEvent(created, index);
                        pendingEvents.addLast(created);
                    }
                }
            } else {
                if (hasNextEvent) {
                    PlaybackState event = this.nextEvent;
                    if (index == event.index && toggle) {
                        toggleEvent(event);
                        return;
                    }
                }
                this.nextEvent.index = index;
                // Choosing the playing pattern cancels the pending switch instead of queuing a
                // switch to itself.
                hasNextEvent = index != patternIndex;
                // A toggle request resets the queue to just nextEvent, with both its flags
                // cleared.
                if (toggle) {
                    pendingEvents.clear();
                    PlaybackState event = this.nextEvent;
                    event.immediate = false;
                    event.keepPosition = false;
                }
            }
        } else if (index != patternIndex) {
            loadPattern(index, 0, 0);
            if (emit) {
                emitFlagEvent(index, 0, 0);
            }
        }
    }

    /**
     * Makes a stored pattern current and consumes the switch that caused it. While running with
     * more switches queued, the next one becomes nextEvent; otherwise the pending switch is
     * cleared.
     */
    protected void loadPattern(int index, int ctrlA, int ctrlB) {
        if (running && pendingEvents.size() > 0) {
            this.nextEvent = pendingEvents.pollFirst();
        } else {
            hasNextEvent = false;
            PlaybackState event = this.nextEvent;
            event.immediate = false;
            event.keepPosition = false;
        }
        patternIndex = index;
        setPattern(patterns[index], ctrlA, ctrlB);
        if (this.paused) {
            startPlayback();
        }
        // When stopped with a restart pending, the clock is reinitialized. reinitialize clears
        // restartPending before it can call loadPattern again, so this branch runs only once per
        // call.
        if (isShortTempo() && !startQueued) {
            reinitialize(true);
            if (core.isExporting()) {
                restartPending = true;
            }
        }
        clearStopped();
    }

    /**
     * Stops or restarts with no time given, which makes applyPlay use the playhead time, and
     * disarms recording.
     */
    public void halt(boolean restart) {
        applyPlay(restart, -1.0, true);
    }

    void initEvent(PlaybackState event, int index) {
        event.index = index;
        event.immediate = false;
        event.keepPosition = false;
    }

    // sends note offs until the output rejects one
    protected void scanPatch(int channelIndex) {
        // Notes 0 to 126 are released in order; 127 is never sent. Each RuntimeException from the
        // send ends the scan.
        int program = 0;
        while (program < 127) {
            byte value = (byte) program;
            try {
                emitProgramChange(channelIndex, value);
                program++;
                continue;
            } catch (RuntimeException ignored) {}
            break;
        }
    }

    /**
     * Stops when running; when stopped and restart is set, it re-enables the pattern after the
     * latency plus 10 ms. When recording automation, it then closes the open entry at the given
     * time, or at the playhead time if the given time is negative or NaN, and resets the clock.
     */
    public void applyPlay(boolean restart, double time, boolean disarm) {
        float oldSpeed = getClampedSpeed();
        if (running) {
            switchOff(restart);
        } else if (restart) {
            new RepeatTimer((int) getLatency() + 10, new TimerCallback() {
                @Override
                public void onTimer() {
                    Sequencer2.this.currentPattern.setEnabled(true);
                }
            });
        }
        Sequencer3 host = core;
        if (host.automationEnabled && armed) {
            // With quantizeExact set the time is snapped to the host's grid; otherwise it is
            // rounded and then taken up to the next whole value.
            double when = Sequencer3.quantizeExact ? host.quantizeTo(Sequencer3.roundToInt(!(time >= 0.0) ? host.getPlayheadTime() : time))
                    : Math.ceil(Sequencer3.roundToInt(!(time >= 0.0) ? host.getPlayheadTime() : time));
            scheduleAutoChange(getCurrentPattern(), when);
            EventTimeline.TimelineOps.normalize(this.timeline);
        }
        reinitialize(disarm);
        float newSpeed = getClampedSpeed();
        // If the clamped speed has changed during the reset, the tempo is pushed into the pattern
        // parts and the timing is rescaled.
        if (oldSpeed != newSpeed) {
            emitNoteParamRate(newSpeed, oldSpeed);
        }
    }

    /**
     * Opens an automation entry for pattern index starting at time. The -1.0 end is replaced when
     * scheduleAutoChange closes it.
     */
    void scheduleNote(int index, double time) {
        pendingTrigger = BeatEvent.createPair(index, time, -1.0);
    }

    /**
     * Maps the note and parameter pair to an insert-effect parameter and that to a sample-channel
     * controller. A -1 at either step sends nothing, and the value is encoded for the mapped
     * parameter.
     */
    protected void emitDrumParam(int channelIndex, int note, byte value, int param, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getInsFx1ParamId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.sampleParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueMapped(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    /**
     * Stops the track, unless it is armed and an automation entry is still open.
     */
    public void onTick(int trigger) {
        if (running || startQueued) {
            if (armed && isPending()) {
                return;
            }
            halt(false);
            core.onTrackToggled(this);
        }
    }

    /**
     * Sets up the output and the per-type buffers and voices, and registers them with the
     * secondary engine. channelCount sizes the event pool. For type 1 with a polyphony of 8 it is
     * 8*2 + 62 + 8*2 + 14 = 108, so the pool holds 216 slots. An unknown type throws after the
     * rate, type and channel have already been stored.
     */
    public void configure(AudioEncoder encoder, int type, int channel) {
        settings = encoder;
        sampleRate = encoder.getOutputRate();
        sequencerType = type;
        this.selectedIndex = channel;
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 4) {
                            throw new RuntimeException("ERROR: Unsupported Sequencer type : " + type);
                        }
                        grid = new CellBuffer(2);
                        PlaybackSessionBase.secondaryEngine.addEffect(core);
                        channelCount = 4;
                    } else {
                        grid = new CellBuffer(12);
                        EncoderSettings provider = PlaybackSessionBase.secondaryEngine;
                        provider.registerObserver(provider);
                        intermediateBuffers = new CellBuffer[2];
                        for (int index = 0; index < 2; index++) {
                            EfxProvider voice = new EfxProvider();
                            voice.initialize(encoder, false, 1);
                            PlaybackSessionBase.secondaryEngine.addSecondarySource(voice);
                            intermediateBuffers[index] = new CellBuffer(5);
                        }
                        channelCount = 28;
                    }
                } else {
                    HostParamHolder router = new HostParamHolder(this);
                    router.resetParams();
                    PlaybackSessionBase.secondaryEngine.addEffect(router);
                    effectsPage = router;
                    grid = new CellBuffer(1);
                    intermediateBuffers = new CellBuffer[3];
                    for (int index = 0; index < 3; index++) {
                        EfxProvider voice = new EfxProvider();
                        voice.initialize(encoder, true, 0);
                        PlaybackSessionBase.secondaryEngine.addPrimarySource(voice);
                        intermediateBuffers[index] = new CellBuffer(5);
                    }
                    channelCount = 24;
                }
            } else {
                int polyphony = EmulatorCore.columnCount;
                int size = polyphony * 2 + 62 + polyphony * 2;
                intermediateBuffers = new CellBuffer[2];
                SynthAudioSource source = new SynthAudioSource();
                EfxProvider[] voices = new EfxProvider[2];
                for (int index = 0; index < 2; index++) {
                    EfxProvider voice = new EfxProvider();
                    voice.initialize(encoder, false, 2);
                    voices[index] = voice;
                    PlaybackSessionBase.secondaryEngine.registerObserver(voice);
                    intermediateBuffers[index] = new CellBuffer(5);
                }
                source.voices = voices;
                source.initFromConfig(EmulatorCore.columnCount, size, encoder);
                PlaybackSessionBase.secondaryEngine.addEffect(source);
                sequencerSpec = source;
                grid = new CellBuffer(62);
                size += 14;
                channelCount = size;
            }
        } else {
            intermediateBuffers = new CellBuffer[2];
            SynthSource source = new SynthSource();
            EfxProvider[] voices = new EfxProvider[2];
            for (int index = 0; index < 2; index++) {
                EfxProvider voice = new EfxProvider();
                voice.initialize(encoder, false, 2);
                voices[index] = voice;
                PlaybackSessionBase.secondaryEngine.registerObserver(voice);
                intermediateBuffers[index] = new CellBuffer(5);
            }
            source.voices = voices;
            source.initFromConfig(EmulatorCore.dirty ? 1 : 2, 37, encoder);
            PlaybackSessionBase.secondaryEngine.addEffect(source);
            sequencerSpec = source;
            grid = new CellBuffer(33);
            channelCount = 51;
        }
        // initSequencer checks initialized, so configure must complete first.
        eventPool = new ParamPool<>(channelCount * 2, EventSlot.class);
        initialized = true;
    }

    /**
     * Like emitDrumParam, but maps through the insert-effect control ids instead of the parameter
     * ids.
     */
    protected void emitDrumAltParam(int channelIndex, int note, byte value, int param, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getInsFx1ControlId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.sampleParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueMapped(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    /**
     * Exchanges the contents of pendingIndex and targetIndex, both filtered by pendingCtx. The
     * target slot gets its own copy overlaid with the source, and the source slot gets a copy of
     * itself overlaid with the target's original contents, taken before either slot was replaced.
     */
    public void swapPatterns(int targetIndex) {
        int sourceIndex = this.pendingIndex;
        BandLayout source = patterns[sourceIndex];
        if (sourceIndex == patternIndex) {
            currentPattern.invalidate();
        }
        FlagSet flags = pendingCtx;
        if (targetIndex == patternIndex) {
            currentPattern.invalidate();
        }
        BandLayout targetCopy = PopupController.copyPattern(patterns[targetIndex]);
        BandLayout merged = PopupController.copyPattern(patterns[targetIndex]);
        PopupController.copyPatternInto(source, merged, flags, null);
        BandLayout sourceCopy = PopupController.copyPattern(source);
        PopupController.copyPatternInto(targetCopy, sourceCopy, flags, null);
        replaceAndCollect(merged, targetIndex);
        replaceAndCollect(sourceCopy, sourceIndex);
        // Only the temporary copy of the target's original is flushed; the two copies that were
        // installed stay in use.
        targetCopy.flush();
        resetSeekCursor();
        markChanged();
    }

    /**
     * Fills every slot with a new pattern. It then works the first 16 slots at most: each gets a
     * band number from 1 upward and is made current in turn for seven rounds, and each is then
     * flushed and replaced by a fresh pattern. Slots past 16 keep their first pattern. The clock
     * and ready flag are reset last, and started is set.
     */
    public void initSequencer() {
        if (!initialized) {
            throw new RuntimeException("ERROR: Audio Core must be initialized before the Sequencer can be initialized!");
        }
        timeline = new EventTimeline();
        int count = EmulatorCore.threshold;
        patterns = new BandLayout[count];
        patternIndex = 0;
        for (int index = 0; index < count; index++) {
            patterns[index] = createPattern();
        }
        // Timing must exist before the loops below call setPattern on the other slots.
        setPattern(patterns[patternIndex], 0, 0);
        if (16 <= count) {
            count = 16;
        }
        int number = 0;
        while (number < count) {
            BandLayout pattern = patterns[number];
            number++;
            pattern.selectBand(number);
        }
        for (int pass = 0; pass < 7; pass++) {
            for (int index = 0; index < count; index++) {
                setPattern(patterns[index], 0, 0);
            }
        }
        for (int index = 0; index < count; index++) {
            BandLayout pattern = patterns[index];
            if (index == patternIndex) {
                pattern.commit();
            }
            pattern.flush();
            patterns[index] = createPattern();
        }
        // The worked-through patterns are replaced, so the current slot is made current again to
        // bind the fresh pattern.
        setPattern(patterns[patternIndex], 0, 0);
        refreshSteps();
        reset();
        clearReady();
        started = true;
    }

    public void emitDrumDirect(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int controller = MidiParamTables.sampleParamMap.getChannel(param);
            if (controller != -1) {
                emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueMapped(param, value), delay, step, deferred);
            }
        }
    }

    /**
     * Jumps to a pattern and, when recording automation with a real change, closes the entry for
     * the previous pattern and opens one for the new pattern at the same playhead time.
     */
    public void switchAndRecord(int index, boolean force) {
        int previous = getCurrentPattern();
        resetForSwitch(index, force);
        Sequencer3 host = core;
        if (host.automationEnabled && armed) {
            double time = host.getPlayheadTime();
            if (index != previous) {
                scheduleAutoChange(previous, time);
                scheduleNote(index, time);
            }
        }
    }

    /**
     * Starts a copy from slot index. A null flags argument becomes new FlagSet(true), and order
     * optionally remaps the steps on paste.
     */
    public void beginCopy(int index, FlagSet flags, int[] order) {
        resetSeekCursor();
        pendingIndex = index;
        pendingCtx = flags == null ? new FlagSet(true) : flags;
        restoreStep = false;
        pendingOrder = order;
    }

    /**
     * Maps a parameter index to its controller number and then to a sample-channel controller,
     * sending only when both lookups succeed.
     */
    public void emitDrumGlobalParam(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.mapIndexToParamCc(param);
            if (mapped != -1) {
                int controller = MidiParamTables.sampleParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueMapped(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    public void beginMove(int index, FlagSet flags) {
        beginCopy(index, flags, null);
        restoreStep = true;
    }

    /**
     * Like emitDrumGlobalParam, but maps through the modulation controller table.
     */
    protected void emitDrumExtraParam(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.mapIndexToModCc(param);
            if (mapped != -1) {
                int controller = MidiParamTables.sampleParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueMapped(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    /**
     * Jumps to a pattern at bank 0, marks the track stopped and settles any open automation entry.
     */
    public void jumpTo(int index, boolean force) {
        resetForSwitch(index, force);
        stopAll();
    }

    /**
     * While paused, matches the selected slot, and any slot when none is selected; otherwise it
     * checks whether the slot's stored object is the live pattern.
     */
    boolean patternMatchesCurrent(int index) {
        boolean enabled = this.paused;
        boolean result = true;
        if (enabled) {
            int active = patternIndex;
            return index != active && active != -1 ? false : result;
        }
        return patterns[index] != currentPattern ? false : result;
    }

    // pulls the playhead towards the external clock position, measured in beats
    protected void syncToClock(double unused, double target, boolean start) {
        // Converts the clock's beat into a nanosecond offset from position and splits it into
        // whole banks, whole straight steps and a residual; syncPlaybackToStream applies the
        // result. If a start was queued, playback begins here.
        long bankLength = stepNs;
        long stepLen = bankLength / getStepCount();
        long pos = position;
        long total = getBankCount() * bankLength;
        double beat;
        // Wraps the target beat into the range 0 up to loopBeats, so negative beats also land
        // inside the loop.
        for (beat = target % loopBeats; beat < 0.0; beat += loopBeats) {}
        double scaled = loopBeats * pos;
        double totalLength = total;
        double currentBeat = scaled / totalLength;
        if (start && startQueued) {
            beginPlayback(true);
            core.onTrackToggled(this);
        }
        if (!disableDrift && !core.holdSync && !syncDisabled) {
            double difference = beat - currentBeat;
            // For a difference of a beat or more, the nearest multiple of the loop's fractional
            // beat, or of whole beats when the loop is a whole number of beats, is removed, so
            // only the sub-beat phase is corrected. With a 4-beat loop, a target of 3.2 against
            // 0.1 becomes 0.2.
            if (difference >= 1.0 || difference <= -1.0) {
                double signedDifference = difference;
                if (signedDifference < 0.0) {
                    difference = -difference;
                }
                double loop = loopBeats;
                double fraction = loop - (int) loop;
                double correction;
                if (fraction > 0.0) {
                    correction = (int) (difference / fraction + 0.5) * fraction;
                } else {
                    correction = (int) (difference + 0.5);
                }
                for (beat = (beat - (signedDifference < 0.0 ? -correction : correction)) % loop; beat < 0.0; beat += loopBeats) {}
            }
        }
        // The offset is wrapped so its size stays below the loop length minus one step, taking the
        // shorter way round the loop.
        long offset = (long) (totalLength * beat / loopBeats) - pos;
        long half = total - stepLen;
        if (offset > half) {
            offset -= total;
        } else if (offset < -half) {
            offset += total;
        }
        long banks;
        // With 2 banks of 2e9 ns and steps of 125,000,000 ns, an offset of 2.3e9 becomes 1 bank, 2
        // steps and a residual of 50,000,000 ns. An offset of exactly one bank counts as 0 banks.
        if (offset > bankLength) {
            banks = offset / bankLength;
        } else if (offset < -bankLength) {
            banks = offset / bankLength;
        } else {
            banks = 0L;
        }
        long remainder;
        if (banks == 0L) {
            remainder = offset;
        } else {
            Long.signum(banks);
            remainder = offset - bankLength * banks;
        }
        long steps;
        if (remainder > stepLen) {
            steps = remainder / stepLen;
        } else if (remainder < -stepLen) {
            steps = remainder / stepLen;
        } else {
            steps = 0L;
        }
        long residual = steps != 0L ? remainder - steps * stepLen : remainder;
        // Only stores the correction; the next render applies it, in whichever pass driftSample's
        // sign chooses.
        driftAccumulator += offset;
        driftRemainder = offset;
        driftSample = residual;
        stepAdvance = (int) banks;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Sends a type 2 value at once rather than queuing it against a step.
     */
    protected void emitChannelValue(int channelIndex, int param, int value) {
        emitChannelValueAt(channelIndex, param, value, -1, -1, false);
    }

    /**
     * Returns the nanoseconds to the nearer next step start across both tables. In the pre-render
     * pass (advance) it first handles a bank boundary within syncThreshold: loop-end pattern
     * switches, immediate switches, relayout and the pending stop countdown. It also returns 0,
     * setting syncPos, when a step start is reached. Otherwise it updates the displayed position.
     */
    long advanceClock(boolean advance) {
        long boundary = stepNs * (current + 1);
        if (advance) {
            long pos = position;
            if (boundary - pos < Sequencer2.syncThreshold) {
                // Records the gap being skipped so that the post-render pass can take it off.
                tickLength = boundary - pos;
                if (needsFlush) {
                    needsFlush = false;
                    currentPattern.layout();
                }
                int next = current + 1;
                // This is a loop end: a queued switch loads here, otherwise playback goes back to
                // bank 0.
                if (next == getBankCount()) {
                    prepareSwitch(0);
                    if (hasNextEvent) {
                        boolean keep = this.nextEvent.keepPosition;
                        int previousIndex = getCurrentPattern();
                        int nextIndex = this.nextEvent.index;
                        loadPattern(nextIndex, 0, 0);
                        emitFlagEvent(nextIndex, 0, 0);
                        Sequencer3 host = core;
                        if (host.automationEnabled && armed) {
                            double time = host.getPlayheadSeconds();
                            if (nextIndex != previousIndex) {
                                scheduleAutoChange(previousIndex, time);
                                scheduleNote(nextIndex, time);
                            }
                        }
                        // keepPosition keeps the next bank only if the new pattern has that many
                        // banks; otherwise playback starts at bank 0.
                        if (keep && next < currentPattern.scale) {
                            position = stepNs * next;
                        } else {
                            position = 0L;
                            next = 0;
                        }
                    } else {
                        position = 0L;
                        next = 0;
                    }
                    advanceCounter();
                    if (pendingStop && !core.automationEnabled) {
                        if (resyncPending) {
                            resyncPending = false;
                            refreshSteps();
                            resetStepCounter();
                        } else if (--resyncCounter <= 0) {
                            pendingStop = false;
                            // The pending stop has counted down. A fixed 100,000 ns slice is
                            // returned before current is updated.
                            return 100000L;
                        }
                    }
                } else if (hasNextEvent) {
                    PlaybackState event = this.nextEvent;
                    // Without the immediate flag, the switch waits for loop end and the clock just
                    // moves to the next bank.
                    if (event.immediate) {
                        boolean keep = event.keepPosition;
                        int previousIndex = getCurrentPattern();
                        int nextIndex = this.nextEvent.index;
                        loadPattern(nextIndex, keep ? next : 0, 0);
                        emitFlagEvent(nextIndex, keep ? next : 0, 0);
                        Sequencer3 host = core;
                        if (host.automationEnabled && armed) {
                            double time = host.getPlayheadSeconds();
                            if (nextIndex != previousIndex) {
                                scheduleAutoChange(previousIndex, time);
                                scheduleNote(nextIndex, time);
                            }
                        }
                        if (keep && next < currentPattern.scale) {
                            position = stepNs * next;
                        } else {
                            position = 0L;
                            next = 0;
                        }
                        advanceCounter();
                    } else {
                        position = stepNs * next;
                    }
                } else {
                    position = stepNs * next;
                }
                current = next;
            }
        }
        long stepPos = position - stepNs * current;
        int stepA = findStepIndex(stepPos, currentStepA);
        long intoA;
        // Adds whole bank lengths while the offset into the step is negative, so a position just
        // before the bank start still gives a valid offset.
        for (intoA = stepPos - sumSteps(stepA, currentStepA); intoA < 0L; intoA += stepNs) {}
        int stepB = findStepIndex(stepPos, currentStepB);
        long intoB;
        for (intoB = stepPos - sumSteps(stepB, currentStepB); intoB < 0L; intoB += stepNs) {}
        long lengthA = stepLength(stepA, currentStepA);
        long lengthB = stepLength(stepB, currentStepB);
        if (advance) {
            long remainingA = lengthA - intoA;
            int threshold = Sequencer2.syncThreshold;
            // A step start less than syncThreshold away counts as reached: the index moves on and
            // the offset becomes 0.
            if (remainingA < threshold) {
                tickLength = remainingA;
                stepA++;
                intoA = 0L;
            }
            long remainingB = lengthB - intoB;
            if (remainingB < threshold) {
                tickLength = remainingB;
                stepB++;
                intoB = 0L;
            }
        }
        if (this.pos0 != stepA) {
            this.pos0 = stepA;
        }
        if (pos1 != stepB) {
            pos1 = stepB;
        }
        if (advance) {
            // Returns 0 to show a step start. syncPos tells render which tables emit: 2 for both,
            // 0 for only A, 1 for only B.
            if (intoA == 0L && intoB == 0L) {
                syncPos = 2;
                return 0L;
            }
            if (intoA == 0L) {
                syncPos = 0;
                return 0L;
            }
            if (intoB == 0L) {
                syncPos = 1;
                return 0L;
            }
        }
        updatePlayback();
        long remainingA = lengthA - intoA;
        long remainingB = lengthB - intoB;
        // The slice ends at whichever table's step ends first.
        return remainingA >= remainingB ? remainingB : remainingA;
    }

    /**
     * True when stopped with a restart pending; loadPattern then reinitializes the clock.
     */
    public boolean isShortTempo() {
        return !running && restartPending;
    }

    /**
     * Sends a type 2 value on the wave channel. When the mix channel is valid, it also sends the
     * value on that channel's trigger controller for this channel index.
     */
    protected void emitChannelValueAt(int channelIndex, int param, int value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.waveChannels[channelIndex], channelIndex == core.selectedBank ? EmulatorCore.lengthChannel : fallbackSample, 2, param, value, delay, step, deferred);
            if (EmulatorCore.mixChannel.isValid()) {
                int mapped = MidiParamTables.identityIndex(channelIndex);
                int controller = MidiParamTables.triggerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 2, controller, value, delay, step, deferred);
                }
            }
        }
    }

    /**
     * Recording notifies the host only while the encoder reports 60 seconds or less elapsed.
     */
    public boolean hasLowLatency() {
        return settings.elapsedSeconds <= 60;
    }

    /**
     * Sends to the mix channel through the mixer map, encoding with encodeMidiValue rather than
     * the sample-channel encoder.
     */
    public void emitGlobalParam(int param, byte value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.zeroIndexOrNone(param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Takes the open entry and closes it at time, but only if it was opened for index and time is
     * after its start; otherwise the entry is dropped. A recorded entry goes into the timeline and
     * the host is told.
     */
    void scheduleAutoChange(int index, double time) {
        BeatEvent.BeatEventPair entry = this.pendingTrigger;
        this.pendingTrigger = null;
        if (entry != null) {
            BeatEvent change = entry.on;
            if (change.ptrnIdx == index && time > change.beatTime) {
                entry.off.beatTime = time;
                EventTimeline.TimelineOps.addPair(timeline, entry);
                core.onAutomationRecorded(this, entry);
            }
        }
    }

    /**
     * True when stopped with no restart pending.
     */
    public boolean isSilent() {
        return !running && !restartPending;
    }

    protected void emitGlobalAltParam(int param, byte value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.zeroIndexOrNoneAlt(param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Jumps and then asks for a deferred start, unless a start is already queued;
     * beginPlayback(false) may then wait for the clock's start signal.
     */
    public void queueAndPlay(int index, boolean force) {
        jumpTo(index, force);
        if (!running && !startQueued) {
            beginPlayback(false);
            core.onTrackToggled(this);
        }
    }

    /**
     * Runs restoreCurrentCallback from a timer with zero delay.
     */
    protected void startPlayback() {
        new RepeatTimer(0, restoreCurrentCallback);
    }

    public void emitGlobalPairParam(int note, byte value, int param, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getFxParamId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Jumps and starts at once if stopped.
     */
    public void queuePlay(int index, boolean force) {
        jumpTo(index, force);
        if (!running) {
            beginPlayback(true);
            core.onTrackToggled(this);
        }
    }

    /**
     * While the current slot is being replaced, the pending switch's index is reported.
     */
    public int getCurrentPattern() {
        if (hasNextEvent && patternIndex == -1) {
            return nextEvent.index;
        }
        return patternIndex;
    }

    protected void emitGlobalAltPairParam(int note, byte value, int param, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getFxControlId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Reselects the stored pattern when the live one is a different object. Exceptions are
     * swallowed, and a slot of -1 does nothing.
     */
    protected void resetNoteState() {
        try {
            int index = patternIndex;
            if (index == -1) {
                return;
            }
            if (currentPattern != patterns[index]) {
                patternIndex = -1;
                selectPattern(index, true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * An open entry for the current pattern is discarded; one for another pattern is closed at the
     * playhead time, if that time is after its start.
     */
    public void stopAll() {
        stopped = true;
        BeatEvent.BeatEventPair entry = this.pendingTrigger;
        if (entry != null) {
            if (entry.on.ptrnIdx == getCurrentPattern()) {
                this.pendingTrigger = null;
            } else {
                double time = core.getPlayheadSeconds();
                scheduleAutoChange(entry.on.ptrnIdx, time);
            }
        }
    }

    public void emitGlobalDirect(int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int controller = MidiParamTables.mixerParamMap.getChannel(param);
            if (controller != -1) {
                emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(param, value), delay, step, deferred);
            }
        }
    }

    /**
     * Clears the run flags and resets the clock. It then loads the pending pattern switch; if
     * there is none, it clears the queue and pins the pattern's range to the current bank and
     * step.
     */
    protected void reinitialize(boolean disarm) {
        if (disarm) {
            armed = false;
        }
        restartPending = false;
        clearStopped();
        startQueued = false;
        reset();
        prepareSwitch(0);
        if (hasNextEvent) {
            int next = nextEvent.index;
            loadPattern(next, 0, 0);
            emitFlagEvent(next, 0, 0);
        } else {
            scheduleDelayedStop();
            pendingEvents.clear();
            currentPattern.updateRange(current, pos1);
        }
    }

    /**
     * Sends the value as a type 4 event and also as a value on the mixer controller mapped to
     * parameter 93, each under its own control bit.
     */
    protected void emitGlobalProgram(int value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlB & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 4, value, -1, delay, step, false);
        }
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int controller = MidiParamTables.mixerParamMap.getChannel(93);
            if (controller != -1) {
                emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, value, delay, step, false);
            }
        }
    }

    /**
     * Invalidates the current pattern only when it is one of the stored patterns.
     */
    public void stopCurrent() {
        for (BandLayout pattern : getPatterns()) {
            if (pattern == currentPattern) {
                pattern.invalidate();
            }
        }
    }

    /**
     * Passes the new speed to the pattern parts by type; types 0 and 1 use the sequence tempo, and
     * types 2 and 3 offset each track. It then rescales position and rebuilds the timing and
     * layout for every type.
     */
    void emitNoteParamRate(float newSpeed, float oldSpeed) {
        int type = sequencerType;
        if (type != 0 && type != 1) {
            if (type != 2) {
                if (type == 3) {
                    for (ChannelView track : ((MultiChannelView) currentPattern).channels) {
                        track.setOffset(newSpeed);
                    }
                }
            } else {
                for (ChannelView track : ((MultiTrack) currentPattern).tracks) {
                    track.setOffset(newSpeed);
                }
            }
        } else {
            ((SequencerTrack) currentPattern).sequence.setTempo(newSpeed);
        }
        rescalePosition(oldSpeed, newSpeed);
        recalcTiming();
        requestRelayout();
    }

    public void emitGlobalExtraParam(int param, byte value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.returnNoIndex(param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * While running, renders one slice and returns the nanoseconds it covered. A slice that starts
     * on a step boundary emits that step's events for the tables that reached it and then renders
     * on up to end; any other slice stops at the next boundary or at end. Queued cell events go
     * into the cursor whether or not playback is running.
     */
    public long render(EventCursor cursor, long start, long end) {
        if (running) {
            Checkpoint slice = Sequencer2.seekCursor;
            syncPlaybackToStream(true, slice, start, end);
            if (slice.count == 0) {
                if (EmulatorCore.timerActive) {
                    eventPool.compact();
                }
                // Computed before the events are emitted, so emitEvents knows whether this bank
                // ends the loop.
                boolean lastBank = this.current == this.currentPattern.scale - 1;
                // A denominator change made while running is applied here, at a boundary, by
                // rescaling the type 1 panel's timing from the old value to the new one.
                if (tempoChanged) {
                    int previousTempo = this.lastSyncValue;
                    int tempo = getTempo();
                    if (sequencerType == 1) {
                        ((ChannelView2) this.currentPattern).panel.rescaleTiming(previousTempo, tempo);
                    }
                    this.lastSyncValue = tempo;
                    tempoChanged = false;
                }
                int mode = this.syncPos;
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode == 2) {
                            currentPattern.emitEvents(cursor, current, pos0, lastBank, true, batchSize, stepFrames(pos0, currentStepA));
                            currentPattern.emitEvents(cursor, current, pos1, lastBank, false, batchSize, stepFrames(pos1, currentStepB));
                            if (armed) {
                                flushInvalidVoices();
                            }
                        }
                    } else {
                        currentPattern.emitEvents(cursor, current, pos1, lastBank, false, batchSize, stepFrames(pos1, currentStepB));
                        if (armed) {
                            flushInvalidVoices();
                        }
                    }
                } else {
                    currentPattern.emitEvents(cursor, current, pos0, lastBank, true, batchSize, stepFrames(pos0, currentStepA));
                }
                syncPlaybackToStream(false, slice, end, end);
            }
            // The frames played: a clock correction moves position but not the output. Rounded up,
            // so the next track given this end renders the same frames and the tracks stay in step.
            end = (slice.count * 1000000000L + sampleRate - 1) / sampleRate;
        }
        // Each moved slot is nulled and the size reset, so the buffer does not hold on to events
        // already handed over.
        ObjectList<CellState> buffer = pendingEventBuffer;
        int size = buffer.size;
        if (size > 0) {
            CellState[] items = buffer.items;
            for (int index = 0; index < size; index++) {
                CellState event = items[index];
                if (event != null) {
                    cursor.queue.add(event);
                }
                items[index] = null;
            }
            pendingEventBuffer.size = 0;
        }
        return end;
    }

    /**
     * Stops the clock. When armed it drops held notes and latches, and pins the displayed bank and
     * step to where the clock stopped. After 25 ms it empties the event queues, sets the pattern's
     * enabled state according to restart and type, and resets every pooled slot.
     */
    public void switchOff(boolean restart) {
        running = false;
        restartPending = true;
        if (armed) {
            clearHeldNotes();
            clearLatches();
        }
        setCurrentBank(current);
        // The displayed position is set straight from pos1, so the seek cycle's hold does not
        // apply unless it is still active.
        updateVoicePosition(pos1);
        lastPosA = pos0;
        lastPosB = pos1;
        new RepeatTimer(25, new TimerCallback() {
            @Override
            public void onTimer() {
                Sequencer2.this.slots.clear();
                Sequencer2.this.slots2.clear();
                if (restart) {
                    Sequencer2.this.currentPattern.setEnabled(true);
                } else {
                    Sequencer2 sequencer = Sequencer2.this;
                    if (sequencer.sequencerType == 1) {
                        sequencer.currentPattern.setEnabled(false);
                    }
                }
                Iterator iterator = Sequencer2.this.eventPool.iterator();
                while (iterator.hasNext()) {
                    ((EventSlot) iterator.next()).reset();
                }
            }
        });
        if (pendingStop) {
            pendingStop = false;
            resyncPending = false;
        }
    }

    protected void emitGlobalLastParam(int param, byte value, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.returnNoIndexAlt(param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Starts playback, or switches off with restart when already running; the switch-off is posted
     * to a background task. A non-immediate start from the beginning is only queued, and
     * syncToClock starts it on its start signal. A resumed start or an immediate start begins at
     * once with a seek cycle, arms from the host default and opens an automation entry.
     */
    public void beginPlayback(boolean immediate) {
        resetDrift();
        if (running) {
            BackgroundTasks.post(new Runnable() {
                @Override
                public void run() {
                    Sequencer2.this.switchOff(true);
                }
            });
        } else {
            if (this.restartPending) {
                if (current == 0 && pos1 == 0) {
                    refreshSteps();
                } else {
                    requestRelayout();
                }
            } else {
                refreshSteps();
            }
            boolean wasRestartPending = this.restartPending;
            if (immediate) {
                startQueued = false;
            } else {
                // Starts that are not resuming mid-pattern wait for the clock; a second request
                // while one is already queued changes nothing.
                if (!wasRestartPending || position == 0L) {
                    startQueued = true;
                    return;
                }
                if (wasRestartPending && startQueued) {
                    return;
                }
            }
            // The seek cycle keeps the displayed position fixed until the clock catches up with
            // it.
            isInSeekCycle = true;
            running = true;
            this.restartPending = false;
            Sequencer3 host = core;
            boolean arm = armed = host.armDefault;
            if (host.automationEnabled && arm && !stopped) {
                double time = host.getQuantizedTime();
                scheduleNote(getCurrentPattern(), time);
            }
        }
    }

    protected void emitStopControl() {
        if (EmulatorCore.timerActive && (EmulatorCore.controlE & 0x10) == 16) {
            core.sendControl(103);
        }
    }

    /**
     * Early mode subtracts a quarter step and truncates, and otherwise rounds to the nearest step.
     * For 3.6, early gives 3 and otherwise 4.
     */
    public int roundedPosition(boolean early) {
        float pos = this.fracPos;
        return (int) (early ? pos - 0.25F : pos + 0.5F);
    }

    // queues the event for its step while running, otherwise sends it right away
    protected void emitNoteEvent(NoteKey target, NoteKey fallback, int type, int param, int value, int delay, int step, boolean deferred) {
        // Queues only when the event has a step, interpolation is on and playback is running.
        // deferred events go to the queue matched against table A and the rest to the one matched
        // against table B. Otherwise the event is drawn at once.
        if (step >= 0 && EmulatorCore.interpolate && running) {
            // The pool slot's fields carry the event: stepIndex holds delay, trackIndex the step,
            // velocity the type, length the parameter and channel the value.
            EventSlot slot = eventPool.obtain();
            slot.stepIndex = delay;
            slot.trackIndex = step;
            slot.noteOn = target;
            slot.noteOff = fallback;
            slot.velocity = type;
            slot.length = param;
            slot.channel = value;
            if (deferred) {
                slots.addLast(slot);
            } else {
                slots2.addLast(slot);
            }
        } else {
            core.drawFrame(target, fallback, type, param, value);
        }
    }

    /**
     * Pins the pattern's range to the current bank and the table-B step.
     */
    public void resyncPattern() {
        currentPattern.updateRange(current, pos1);
    }

    /**
     * A queued control event stores only its type, on the table-B queue; otherwise sendControl is
     * called at once.
     */
    protected void emitControlEvent(int type, int delay, int step) {
        if (step >= 0 && EmulatorCore.interpolate && running) {
            EventSlot slot = eventPool.obtain();
            slot.stepIndex = delay;
            slot.trackIndex = step;
            slot.velocity = type;
            slots2.addLast(slot);
        } else {
            core.sendControl(type);
        }
    }

    /**
     * Drops every queued switch and the pending one, and clears both flags.
     */
    public void clearQueue() {
        pendingEvents.clear();
        hasNextEvent = false;
        PlaybackState event = this.nextEvent;
        event.immediate = false;
        event.keepPosition = false;
    }

    /**
     * While running, disarming closes the open automation entry and drops held notes and latches,
     * and arming opens a new entry unless the track is stopped. When stopped, arming only sets
     * restartPending, so the clock reinitializes on the next pattern load.
     */
    public void setArmed(boolean arm) {
        if (running) {
            if (!arm && this.armed) {
                Sequencer3 host = core;
                if (host.automationEnabled) {
                    // Exact mode uses the host's quantized time; otherwise the playhead seconds
                    // are taken up to the next whole value.
                    double time = Sequencer3.quantizeExact ? host.getQuantizedTime() : Math.ceil(host.getPlayheadSeconds());
                    scheduleAutoChange(getCurrentPattern(), time);
                    EventTimeline.TimelineOps.normalize(timeline);
                }
                clearHeldNotes();
                clearLatches();
            } else if (arm && !this.armed) {
                Sequencer3 host = core;
                if (host.automationEnabled && !stopped) {
                    double time = host.getQuantizedTime();
                    scheduleNote(getCurrentPattern(), time);
                }
            }
            this.armed = arm;
        } else if (arm && !this.armed) {
            this.armed = arm;
            restartPending = true;
        } else if (!arm && this.armed) {
            this.armed = arm;
        }
    }

    protected void emitTickControl(int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlD & 0x10) == 16) {
            emitControlEvent(101, delay, step);
        }
    }

    /**
     * For type 0, when the synth engine is disabled but its cursor is not 0, the cursor is zeroed
     * and parameter 13 is sent with the value 0 before the host is notified.
     */
    protected void prepareSwitch(int step) {
        if (sequencerType == 0) {
            TrackEngine drumGrid = ((SynthTrack) currentPattern).synth;
            if (!drumGrid.enabled && drumGrid.cursor != 0) {
                drumGrid.cursor = 0;
                emitDrumDirect(selectedIndex, 13, (byte) 0, -1, step, false);
                core.onSustainReleased(this);
            }
        }
    }

    /**
     * Records a drum hit for type 0 at the rounded step. A step past the end goes to step 0 of the
     * next bank, wrapping to bank 0; for example, 15.6 with 16 steps lands on step 0 of the next
     * bank. A note of -128 leaves the note slot as it is.
     */
    public void recordDrumNote(byte note, byte velocity, boolean first, boolean second) {
        if (sequencerType != 0) {
            return;
        }
        int bank = this.currentBank;
        SynthTrack pattern = (SynthTrack) this.currentPattern;
        Layer layer = pattern.synth;
        int step = (int) (fracPos + 0.5F);
        int steps = pattern.numerator;
        if (step < 0) {
            step = steps - 1;
            if (--bank < 0) {
                bank = pattern.scale - 1;
            }
        } else if (step == steps) {
            bank++;
            if (bank == pattern.scale) {
                bank = 0;
            }
            step = 0;
        }
        RecentBuffer cell = layer.cells[bank][step];
        cell.active = true;
        cell.paused = false;
        cell.setMode(velocity);
        if (note != -128) {
            // Slot 14 of the cell holds the note number.
            cell.slots[14] = note;
        }
        if (hasLowLatency()) {
            core.onDrumNoteRecorded(selectedIndex, note, velocity, first, second);
        }
    }

    protected void emitStartControl() {
        if (EmulatorCore.timerActive && (EmulatorCore.controlE & 0x10) == 16) {
            core.sendControl(102);
        }
    }

    protected void clearHeldNotes() {
        heldNotes.clear();
    }

    /**
     * A step of -1 means the last step of the previous bank, wrapping to the last bank from bank
     * 0.
     */
    public void markStepActive(int bank, int step) {
        if (step < 0) {
            step = getStepCount() - 1;
            if (--bank < 0) {
                bank = getBankCount() - 1;
            }
        }
        ((SynthTrack) currentPattern).synth.cells[bank][step].active = true;
    }

    /**
     * Sends the pattern index to the output for types 0 and 1; the other types send nothing and
     * the ctrl arguments are not used.
     */
    protected void emitFlagEvent(int index, int ctrlA, int ctrlB) {
        int type = sequencerType;
        if (type != 0) {
            if (type == 1) {
                emitSynthPatternChange(selectedIndex, index, 0, 0);
            }
        } else {
            bypassGainScaling(selectedIndex, index, 0, 0);
        }
    }

    /**
     * Empties the timeline and installs a fresh pattern in every slot. Progress is reported as a
     * count starting at 1, and collect requests two garbage collections at the end.
     */
    public void clearAllPatterns(StatusListener listener, boolean collect) {
        timeline.clearAll();
        if (listener != null) {
            listener.onStart();
        }
        int count = EmulatorCore.threshold;
        for (int index = 0; index < count; index++) {
            installPattern(createPattern(), index);
            if (listener != null) {
                listener.onProgress(index + 1);
            }
        }
        if (collect) {
            System.gc();
            System.gc();
        }
    }

    /**
     * Writes a short value at the displayed step, rounded the same way as roundedPosition, and
     * wraps past either end of the bank into the neighbouring bank.
     */
    public void writeShortLive(Layer layer, int param, short value, boolean early) {
        int bank = this.currentBank;
        BandLayout pattern = this.currentPattern;
        float pos = this.fracPos;
        int step = (int) (early ? pos - 0.25F : pos + 0.5F);
        int steps = pattern.numerator;
        if (step < 0) {
            step = steps - 1;
            if (--bank < 0) {
                bank = pattern.scale - 1;
            }
        } else if (step == steps) {
            bank++;
            if (bank == pattern.scale) {
                step = 0;
                bank = 0;
            } else {
                step = 0;
            }
        }
        layer.cells[bank][step].writeShort(param, value);
    }

    public void emitGlobalRangeParam(int note, byte value, int param, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getSumFxParamId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    public void clearTimeline() {
        timeline.clearAll();
    }

    // -32640 is the unset marker for short values
    public void writeShort(Layer layer, int param, short value, int bank, int step, boolean fill) {
        // A step of -1 means the last step of the previous bank.
        if (step < 0) {
            step = getStepCount() - 1;
            if (--bank < 0) {
                bank = getBankCount() - 1;
            }
        }
        if (fill) {
            BandLayout pattern = this.currentPattern;
            int banks = pattern.scale;
            int steps = pattern.numerator;
            // If no earlier cell sets this parameter, every cell is first filled with the layer's
            // stored value, so that a single write does not leave the earlier cells unset.
            if (layer.findPreviousShort(param, bank, step, banks, steps) == -32640) {
                layer.ensureAllocated();
                short defaultValue = layer.readShort(param);
                for (int fillBank = 0; fillBank < banks; fillBank++) {
                    for (int fillStep = 0; fillStep < steps; fillStep++) {
                        layer.cells[fillBank][fillStep].writeShort(param, defaultValue);
                    }
                }
            }
        }
        layer.cells[bank][step].writeShort(param, value);
        // With masking enabled, the written value is spread to other banks according to the mask
        // mode.
        if (EmulatorCore.maskEnabled) {
            layer.propagateShort(bank, this.currentPattern.scale, step, param, EmulatorCore.maskMode);
        }
    }

    protected void emitGlobalAltRangeParam(int note, byte value, int param, int delay, int step) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getSumFxControlId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.mixerParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.mixChannel, fallbackSample, 3, controller, MidiParamTables.encodeMidiValue(mapped, value), delay, step, false);
                }
            }
        }
    }

    /**
     * Puts the playhead at the output offset, which updatePlayback subtracts.
     */
    protected void resetPosition() {
        position = getOffset();
    }

    /**
     * Writes a byte during playback. When rounding lands on the next step (for example fracPos 3.7
     * gives step 4), the value is latched in values and the target cell is blanked, so
     * transferPending writes it when that step arrives. Otherwise (3.2 gives step 3) the cell is
     * written now and the value is marked in extraValues. The next cell is then blanked, and its
     * old value is saved in flags so transferPending can put it back.
     */
    public void writeByte(Layer layer, int param, byte value, boolean early) {
        int bank = this.currentBank;
        BandLayout pattern = this.currentPattern;
        float pos = this.fracPos;
        int step = (int) (early ? pos - 0.25F : 0.5F + pos);
        int nextBank = 0;
        boolean latched;
        if (step > (int) pos) {
            CellBuffer latch = layer.painter;
            latch.values[param] = value;
            latch.extraValues[param] = -128;
            latched = true;
        } else {
            latched = false;
        }
        int steps = pattern.numerator;
        if (step < 0) {
            step = steps - 1;
            if (--bank < 0) {
                bank = pattern.scale - 1;
            }
        } else if (step == steps) {
            bank++;
            if (bank == pattern.scale) {
                step = 0;
                bank = 0;
            } else {
                step = 0;
            }
        }
        try {
            if (latched) {
                layer.cells[bank][step].slots[param] = -128;
            } else {
                layer.cells[bank][step].slots[param] = value;
                CellBuffer latch = layer.painter;
                latch.extraValues[param] = value;
                latch.values[param] = -128;
            }
            // Finds the step after the target, wrapping into the next bank. From the last bank,
            // nextBank stays 0.
            int nextStep = step + 1;
            if (nextStep == steps) {
                bank++;
                if (bank != pattern.scale) {
                    nextBank = bank;
                }
                nextStep = 0;
            } else {
                nextBank = bank;
            }
            byte[] flags = layer.painter.flags;
            // An earlier saved value is kept unless the next cell holds a real value of its own to
            // save.
            if (flags[param] == -128 || layer.cells[nextBank][nextStep].slots[param] != -128) {
                flags[param] = layer.cells[nextBank][nextStep].slots[param];
            }
            layer.cells[nextBank][nextStep].slots[param] = -128;
        } catch (NullPointerException ignored) {}
    }

    /**
     * Like emitDrumParam, but goes to the pulse channels through the second insert-effect map and
     * the synth parameter map.
     */
    protected void emitSynthParam(int channelIndex, int note, byte value, int param, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getInsFx2ParamId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.synthParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueAlt(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    /**
     * Copies the pending source slot into target, filtered by pendingCtx and remapped by
     * pendingOrder when set, and installs the result. The remapped temporary is flushed afterwards
     * and the copy state is cleared. It returns the pattern now stored in target.
     */
    public BandLayout pasteInto(int target) {
        int sourceIndex = this.pendingIndex;
        if (sourceIndex == patternIndex) {
            currentPattern.invalidate();
        }
        BandLayout source = patterns[sourceIndex];
        int[] order = pendingOrder;
        BandLayout remapped;
        if (order != null) {
            source = PopupController.copyPatternAt(source, order);
            remapped = source;
        } else {
            remapped = null;
        }
        FlagSet flags = pendingCtx;
        if (target == patternIndex) {
            currentPattern.invalidate();
        }
        BandLayout copy = PopupController.copyPattern(patterns[target]);
        PopupController.copyPatternInto(source, copy, flags, null);
        replaceAndCollect(copy, target);
        if (remapped != null) {
            remapped.flush();
        }
        resetSeekCursor();
        markChanged();
        return patterns[target];
    }

    /**
     * Writes a byte straight into a cell, with no latching; step -1 wraps to the last step of the
     * previous bank.
     */
    public void writeByteAt(Layer layer, int param, byte value, int bank, int step) {
        if (step < 0) {
            step = getStepCount() - 1;
            if (--bank < 0) {
                bank = getBankCount() - 1;
            }
        }
        layer.cells[bank][step].slots[param] = value;
    }

    /**
     * Like emitSynthParam, but maps through the second insert-effect control ids.
     */
    protected void emitSynthAltParam(int channelIndex, int note, byte value, int param, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.getInsFx2ControlId(note, param);
            if (mapped != -1) {
                int controller = MidiParamTables.synthParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueAlt(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    /**
     * Pastes the pending source into each listed slot, or into every slot when targets is null.
     * The source's own slot is skipped unless a remapping is set. callback fires once for each
     * slot written.
     */
    public void reorderPatterns(int[] targets, ConfirmCallback callback) {
        int sourceIndex = this.pendingIndex;
        if (sourceIndex == patternIndex) {
            currentPattern.invalidate();
        }
        BandLayout source = patterns[sourceIndex];
        int[] order = pendingOrder;
        BandLayout remapped;
        if (order != null) {
            source = PopupController.copyPatternAt(source, order);
            remapped = source;
        } else {
            remapped = null;
        }
        FlagSet flags = pendingCtx;
        int count = targets == null ? patterns.length : targets.length;
        for (int index = 0; index < count; index++) {
            int target;
            if (targets == null) {
                target = index;
            } else {
                target = targets[index];
            }
            if (target != sourceIndex || pendingOrder != null) {
                if (target == patternIndex) {
                    currentPattern.invalidate();
                }
                BandLayout copy = PopupController.copyPattern(patterns[target]);
                PopupController.copyPatternInto(source, copy, flags, null);
                replaceAndCollect(copy, target);
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        }
        if (remapped != null) {
            remapped.flush();
        }
        resetSeekCursor();
        markChanged();
    }

    /**
     * Byte version of writeShort: -128 means unset, and the fill value comes from the layer's
     * baseline.
     */
    public void writeByteFilled(Layer layer, int param, byte value, int bank, int step, boolean fill) {
        if (step < 0) {
            step = getStepCount() - 1;
            if (--bank < 0) {
                bank = getBankCount() - 1;
            }
        }
        if (fill) {
            BandLayout pattern = this.currentPattern;
            int banks = pattern.scale;
            int steps = pattern.numerator;
            if (layer.findPreviousByte(param, bank, step, banks, steps) == -128) {
                layer.ensureAllocated();
                byte defaultValue = layer.baseline[param];
                for (int fillBank = 0; fillBank < banks; fillBank++) {
                    for (int fillStep = 0; fillStep < steps; fillStep++) {
                        layer.cells[fillBank][fillStep].slots[param] = defaultValue;
                    }
                }
            }
        }
        layer.cells[bank][step].slots[param] = value;
        if (EmulatorCore.maskEnabled) {
            layer.propagateByte(bank, this.currentPattern.scale, step, param, EmulatorCore.maskMode);
        }
    }

    /**
     * The parameter id -999 is sent as a type 5 event carrying the value encoded over the range
     * -100..100. Any other id goes through the synth parameter map as a controller.
     */
    public void emitSynthDirect(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            if (param == -999) {
                emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 5, MidiParamTables.encodeShortRange((short) value, -100, 100), -1, delay, step, deferred);
            } else {
                int controller = MidiParamTables.synthParamMap.getChannel(param);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueAlt(param, value), delay, step, deferred);
                }
            }
        }
    }

    // cycles through: queued, queued keeping position, not queued
    protected void toggleEvent(PlaybackState event) {
        boolean immediate = event.immediate;
        // An entry with keepPosition set but immediate clear moves to immediate only.
        if (immediate && event.keepPosition) {
            event.immediate = false;
            event.keepPosition = false;
        } else if (immediate && !event.keepPosition) {
            event.immediate = true;
            event.keepPosition = true;
        } else {
            event.immediate = true;
            event.keepPosition = false;
        }
    }

    /**
     * Only for type 1. It writes the held note into the cell it was recorded at, with its aged
     * length, raised to at least 1. A note recorded in the second half of a step starts at 0, so
     * after 3 boundaries its length is 3.
     */
    public void releaseNote(byte note, boolean unused) {
        int type = sequencerType;
        short minimum = 1;
        if (type != 1) {
            return;
        }
        int index = heldNotes.indexOfKey(note);
        if (index >= 0) {
            QueuedNote queued = heldNotes.valueAt(index);
            heldNotes.removeAt(index);
            RecentBuffer cell = queued.voice;
            short length = queued.length;
            cell.add(length >= 1 ? length : minimum, note, queued.velocity, (byte) 0);
        }
    }

    /**
     * Maps a parameter index to a controller number. A mapping of -999 sends the type 5 range
     * event; any other mapping goes through the synth parameter map.
     */
    public void emitSynthSingleParam(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.mapIndexToCc(param);
            if (mapped != -1) {
                if (mapped == -999) {
                    emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 5, MidiParamTables.encodeShortRange((short) value, -100, 100), -1, delay, step, deferred);
                } else {
                    int controller = MidiParamTables.synthParamMap.getChannel(mapped);
                    if (controller != -1) {
                        emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueAlt(mapped, value), delay, step, deferred);
                    }
                }
            }
        }
    }

    /**
     * Builds an empty pattern for the configured type, with room for 8 banks of 16 steps, set to
     * 16 steps over 4 with 1 bank. Type 2 picks its three effects by name; types 0 and 1 start at
     * 50% swing with odd steps flagged in the mask. An unknown type throws.
     */
    public BandLayout createPattern() {
        int type = sequencerType;
        if (type != 0 && type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type != 4) {
                        throw new RuntimeException("ERROR: Unsupported Sequencer type : " + type);
                    }
                    GridView view = new GridView(8, 16, grid, core);
                    view.numerator = 16;
                    view.denominator = 4;
                    view.setScale(1);
                    view.grid.createBaseData();
                    view.grid.createExtraData();
                    return view;
                }
                MultiChannelView view = new MultiChannelView(8, 16, grid, intermediateBuffers, this);
                view.numerator = 16;
                view.denominator = 4;
                view.setScale(1);
                view.master.createBaseData();
                view.master.createExtraData();
                view.channels[0].createBaseData();
                view.channels[0].createExtraData();
                view.channels[1].createBaseData();
                view.channels[1].createExtraData();
                return view;
            }
            MultiTrack multi = new MultiTrack(8, 16, grid, intermediateBuffers, this, (HostParamHolder) effectsPage);
            multi.numerator = 16;
            multi.denominator = 4;
            multi.setScale(1);
            ParamPatch first = multi.tracks[0];
            first.programIndex = first.synthParams.indexOfEffect("Distortion");
            multi.tracks[0].setBaseParams(100, 15, false, 50, 50);
            multi.tracks[0].setAuxParams(false, false, false, 0);
            ParamPatch second = multi.tracks[1];
            second.programIndex = second.synthParams.indexOfEffect("Single X-Delay");
            multi.tracks[1].setBaseParams(85, 30, false, 50, 80);
            multi.tracks[1].setAuxParams(true, false, false, 3);
            ParamPatch third = multi.tracks[2];
            third.programIndex = third.synthParams.indexOfEffect("LP Filter 12dB");
            multi.tracks[2].setBaseParams(32, 40, false, 18, 75);
            multi.tracks[2].setAuxParams(true, false, false, 0);
            return multi;
        }
        SequencerTrack track;
        if (type == 0) {
            SynthTrack synth = new SynthTrack(8, 16, (SynthSource) sequencerSpec, grid, intermediateBuffers, this, core);
            track = synth;
            Annotation plugin = PluginFactory.createDefault();
            synth.synth.setTrackSimple(plugin);
        } else {
            track = new ChannelView2(8, 16, (SynthAudioSource) sequencerSpec, grid, intermediateBuffers, this, core);
        }
        track.numerator = 16;
        track.denominator = 4;
        track.setScale(1);
        track.count = 50;
        int length = track.flags.length;
        for (int index = 0; index < length; index++) {
            track.flags[index] = index % 2 != 0;
        }
        Sequencer sequence = track.sequence;
        sequence.createBaseData();
        sequence.createExtraData();
        ParamPatch[] patches = sequence.steps;
        for (ParamPatch patch : patches) {
            patch.createBaseData();
            patch.createExtraData();
        }
        return track;
    }

    /**
     * Holds a synth note for type 1 at the rounded step, until releaseNote writes it. A note
     * played in the second half of a step snaps forward and starts with length 0; one played in
     * the first half starts at 1. For example, fracPos 5.7 gives step 6 and length 0.
     */
    public void recordSynthNote(byte note, byte velocity, boolean notify) {
        if (sequencerType != 1) {
            return;
        }
        int bank = this.currentBank;
        ChannelView2 pattern = (ChannelView2) this.currentPattern;
        Layer layer = pattern.panel;
        float pos = this.fracPos;
        float fraction = pos - (int) pos;
        int step = (int) (pos + 0.5F);
        int steps = pattern.numerator;
        if (step < 0) {
            step = steps - 1;
            if (--bank < 0) {
                bank = pattern.scale - 1;
            }
        } else if (step == steps) {
            bank++;
            if (bank == pattern.scale) {
                bank = 0;
            }
            step = 0;
        }
        try {
            if (fraction >= 0.5F) {
                heldNotes.put(note, new QueuedNote(layer.cells[bank][step], velocity, (short) 0));
            } else {
                heldNotes.put(note, new QueuedNote(layer.cells[bank][step], velocity, (short) 1));
            }
            if (hasLowLatency()) {
                core.onSynthNoteRecorded(selectedIndex, note, velocity, notify);
            }
        } catch (IndexOutOfBoundsException ignored) {}
    }

    protected void emitSynthExtraParam(int channelIndex, int param, byte value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlA & 0x10) == 16) {
            int mapped = MidiParamTables.mapIndexToSwitchCc(param);
            if (mapped != -1) {
                int controller = MidiParamTables.synthParamMap.getChannel(mapped);
                if (controller != -1) {
                    emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 3, controller, MidiParamTables.encodeMidiValueAlt(mapped, value), delay, step, deferred);
                }
            }
        }
    }

    public BandLayout[] getPatterns() {
        return patterns;
    }

    /**
     * Sends a program value at once rather than queuing it against a step.
     */
    protected void emitProgramChange(int channelIndex, int program) {
        emitProgramChangeAt(channelIndex, program, -1, -1, false);
    }

    /**
     * Returns the pattern's denominator, which the timing code uses as its tempo value.
     */
    public int getTempo() {
        return currentPattern.denominator;
    }

    protected void emitProgramChangeAt(int channelIndex, int program, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 1, program, 0, delay, step, deferred);
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * With 2 banks, 16 steps and a value of 4, the loop is 8 beats.
     */
    protected void recalcLength() {
        int steps = getStepCount();
        int tempo = getTempo();
        loopBeats = (double) (getBankCount() * steps) / tempo;
    }

    protected void emitSynthValue(int channelIndex, int param, int value) {
        emitSynthValueAt(channelIndex, param, value, -1, -1, false);
    }

    /**
     * Encoder elapsed seconds plus the engine speed value; applyPlay adds 10 and uses the sum as a
     * timer delay.
     */
    protected long getLatency() {
        return settings.elapsedSeconds + EmulatorCore.speed;
    }

    /**
     * Flushes every stored pattern and then the current one, which may be a detached copy not in
     * the array.
     */
    public void clearAll() {
        for (BandLayout pattern : patterns) {
            if (pattern != null) {
                pattern.flush();
            }
        }
        BandLayout active = this.currentPattern;
        if (active != null) {
            active.flush();
        }
    }

    protected void emitSynthValueAt(int channelIndex, int param, int value, int delay, int step, boolean deferred) {
        if (EmulatorCore.timerActive && (EmulatorCore.controlC & 0x10) == 16) {
            emitNoteEvent(EmulatorCore.pulseChannels[channelIndex], channelIndex == core.selectedSynthBank ? EmulatorCore.sweepChannel : fallbackSample, 0, param, value, delay, step, deferred);
        }
    }

    /**
     * Encoder duration plus one engine frame in nanoseconds; updatePlayback subtracts it from
     * position before working out the displayed step.
     */
    protected long getOffset() {
        return settings.durationNanos + EmulatorCore.frameNanos;
    }

    public void onIdle() {}

    /**
     * Limits the stored speed to 20..999 for every timing calculation.
     */
    public float getClampedSpeed() {
        float value = getSpeed();
        if (value > 999.0F) {
            value = 999.0F;
        } else if (value < 20.0F) {
            value = 20.0F;
        }
        return value;
    }

    /**
     * Refills the latch buffers each type uses: types 0, 1 and 3 fill the grid and the
     * intermediate buffers, type 2 only the intermediate buffers, and type 4 only the grid.
     */
    void clearLatches() {
        int type = sequencerType;
        int index = 0;
        if (type != 0 && type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type == 4) {
                        grid.fill();
                    }
                } else {
                    grid.fill();
                    CellBuffer[] buffers = intermediateBuffers;
                    int length = buffers.length;
                    for (; index < length; index++) {
                        buffers[index].fill();
                    }
                }
            } else {
                CellBuffer[] buffers = intermediateBuffers;
                int length = buffers.length;
                for (; index < length; index++) {
                    buffers[index].fill();
                }
            }
        } else {
            grid.fill();
            CellBuffer[] buffers = intermediateBuffers;
            int length = buffers.length;
            for (; index < length; index++) {
                buffers[index].fill();
            }
        }
    }

    /**
     * Sets the denominator, turning any value outside the allowed set into 4. With rescale, it
     * works out new step and bank counts that keep the loop length in beats where whole factors
     * allow, pairs halving banks with doubling steps while steps are 8 or fewer, and caps banks at
     * 8. Counts that grow are applied before setBand and counts that shrink after it. Without
     * rescale, only the denominator changes, and the step count is refitted when the category
     * changes.
     */
    public void setTempo(int newTempo, boolean rescale) {
        switch (newTempo) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
                break;
            default:
                newTempo = 4;
                break;
        }
        int oldTempo = getTempo();
        if (oldTempo != newTempo) {
            int oldSteps = getStepCount();
            int oldBanks = getBankCount();
            if (rescale) {
                float oldLoop = (float) (oldSteps * oldBanks) / oldTempo;
                int newSteps = EmulatorCore.scaleInt(oldTempo, newTempo, oldSteps);
                float oldCategory = EmulatorCore.categorize(oldTempo);
                float newCategory = EmulatorCore.categorize(newTempo);
                int newBanks = EmulatorCore.scaleWithFactor(oldTempo, newTempo, oldBanks, newCategory > oldCategory && newSteps < oldSteps ? 2.0F : newCategory < oldCategory && newSteps > oldSteps ? 0.5F : 1.0F);
                if (newBanks == oldBanks) {
                    int oldGroup = EmulatorCore.groupOf(oldTempo);
                    int newGroup = EmulatorCore.groupOf(newTempo);
                    if (newGroup > oldGroup) {
                        int scaled;
                        // Scales steps up by the group ratio and halves the result while it is
                        // above 16 and above the previous count.
                        for (scaled = newGroup * newSteps / oldGroup; scaled > 16 && scaled > newSteps; scaled /= 2) {}
                        newSteps = scaled;
                    } else if (newGroup < oldGroup) {
                        int scaled = newSteps * newGroup / oldGroup;
                        // Steps are only scaled down when the ratio divides them exactly.
                        if ((float) newSteps * newGroup / oldGroup == scaled) {
                            newSteps = scaled;
                        }
                    }
                }
                float tempoValue = newTempo;
                float newLoop = newSteps * newBanks / tempoValue;
                float growth = newLoop / oldLoop;
                float shrink = oldLoop / newLoop;
                adjustCounts: {
                    // If the loop would grow by an exact whole factor, such as 2, the banks are
                    // divided by it when they divide evenly (4 becomes 2); otherwise the steps
                    // are.
                    if (growth > 1.0F) {
                        int factor = (int) growth;
                        if (growth == factor) {
                            if (newBanks % factor == 0) {
                                newBanks /= factor;
                                break adjustCounts;
                            }
                            if (newSteps % factor == 0) {
                                newSteps /= factor;
                            }
                            break adjustCounts;
                        }
                    }
                    // If the loop would shrink by an exact whole factor, the banks are multiplied
                    // by it.
                    if (shrink > 1.0F) {
                        int factor = (int) shrink;
                        if (shrink == factor) {
                            newBanks *= factor;
                        }
                    }
                }
                // For example, 8 steps over 4 banks becomes 16 steps over 2 banks; the loop stops
                // once steps pass 8 or banks become odd.
                for (; newSteps <= 8 && newBanks % 2 == 0; newSteps *= 2, newBanks /= 2) {}
                for (; newBanks > 8; newBanks /= 2) {}
                if (newBanks > oldBanks) {
                    setBankCount(newBanks);
                }
                if (newSteps > oldSteps) {
                    setStepCount(newSteps);
                }
                // The same reduction is repeated on float lengths, and the results are passed to
                // setBand with the old and new counts.
                float newStepLength = EmulatorCore.scaleFloat(oldTempo, newTempo, oldSteps);
                float newBarLength = EmulatorCore.scaleFloatByGroup(oldTempo, newTempo, oldBanks);
                float scaledLoop = newStepLength * newBarLength / tempoValue;
                float scaledGrowth = scaledLoop / oldLoop;
                float scaledShrink = oldLoop / scaledLoop;
                adjustLengths: {
                    if (scaledGrowth > 1.0F) {
                        float factor = (int) scaledGrowth;
                        if (scaledGrowth == factor) {
                            if (newBarLength % factor == 0.0F) {
                                newBarLength /= factor;
                                break adjustLengths;
                            }
                            if (newStepLength % factor == 0.0F) {
                                newStepLength /= factor;
                            }
                            break adjustLengths;
                        }
                    }
                    if (scaledShrink > 1.0F) {
                        float factor = (int) scaledShrink;
                        if (scaledShrink == factor) {
                            newBarLength *= factor;
                        }
                    }
                }
                for (; newStepLength <= 8.0F && newBarLength % 2.0F == 0.0F; newStepLength *= 2.0F, newBarLength /= 2.0F) {}
                currentPattern.setBand(newTempo, oldBanks, newBanks, newBarLength, oldSteps, newSteps, newStepLength);
                if (newBanks < oldBanks) {
                    setBankCount(newBanks);
                }
                if (newSteps < oldSteps) {
                    setStepCount(newSteps);
                }
            } else {
                currentPattern.setDenominator(newTempo);
                if (EmulatorCore.categorize(newTempo) != EmulatorCore.categorize(oldTempo)) {
                    setStepCount(EmulatorCore.fitBelow16(newTempo));
                }
            }
            recalcTiming();
            recalcLength();
        }
    }

    /**
     * Gives the pattern the clamped speed and cancels any pending relayout.
     */
    public void refreshSteps() {
        needsFlush = false;
        currentPattern.setPosition(getClampedSpeed());
    }

    /**
     * Limits the value to 20..999 and stores it only when it differs. apply rescales the position
     * and timing from the old speed at once.
     */
    public void setSpeed(float value, boolean apply) {
        if (value > 999.0F) {
            value = 999.0F;
        } else if (value < 20.0F) {
            value = 20.0F;
        }
        if (getSpeed() != value) {
            float previous = getClampedSpeed();
            speed = value;
            if (apply) {
                emitNoteParamRate(getClampedSpeed(), previous);
            }
        }
    }

    /**
     * Clears the stored clock correction so that the next render applies none.
     */
    protected void resetDrift() {
        driftAccumulator = 0L;
        driftRemainder = 0L;
        driftSample = 0L;
        stepAdvance = 0;
    }

    protected void setQueueMode(boolean enabled) {
        if (enabled != queueMode) {
            queueMode = enabled;
        }
    }

    /**
     * A unit whose input or output routing is rebuilt on request. The pattern is laid out again
     * at the next bank boundary.
     */
    public interface EffectUnit {
        void rebuildInputs();

        void rebuildOutputs();
    }

    /**
     * A recorded synth note waiting for release: the target cell, its length in emitted boundaries
     * so far, and its velocity.
     */
    private static class QueuedNote {
        RecentBuffer voice;
        short length;
        byte velocity;

        public QueuedNote(RecentBuffer voice, byte velocity, short length) {
            this.voice = voice;
            this.length = length;
            this.velocity = velocity;
        }
    }
}
