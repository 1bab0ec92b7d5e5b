/*
 * Keeps a snapshot of a Sequencer3: transport values plus one Slot for each sequencer (master,
 * instruments, audio tracks, aux as scene, control as fx). save fills it with every pattern of
 * each sequencer, and apply installs them all back. saveAt and applyAt move the pattern of a
 * single slot instead. apply and applyAt call the optional listener's onStart after each step, so
 * the listener gets a stream of calls while state loads.
 */
package app.fileio;

import app.sequencer.BandLayout;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.ui.StatusListener;

public class SynthState {
    public Slot master;
    public Slot[] tracks;
    public Slot[] voices;
    public Slot scene;
    public Slot fx;
    public float masterVolume;
    public int sceneIndex;
    public int sceneCount;
    public double tempo;
    public boolean muteFlag;
    public boolean soloFlag;
    public boolean lockFlag;
    public boolean monitored;
    public boolean fastOn;
    public double startOffset;
    public double targetPosition;
    public double playheadTime;
    public String name = null;
    public String label = null;
    public boolean dirty = false;

    /**
     * Captures every pattern of one sequencer together with its current pattern index, its
     * timeline and its muted and bypassed state. bypassed is stored in the Slot as solo.
     */
    static Slot captureMaster(Sequencer2 sequencer) {
        Slot slot = new Slot();
        slot.parts = sequencer.getPatterns();
        slot.index = sequencer.getCurrentPattern();
        slot.header = sequencer.timeline;
        slot.muted = sequencer.muted;
        slot.solo = sequencer.bypassed;
        return slot;
    }

    /**
     * Captures only the pattern at index, or the current one when index is outside 0..threshold-1,
     * as a one-element parts array at slot 0. No timeline is kept, and the header is null.
     */
    static Slot captureMasterAt(Sequencer2 sequencer, int index) {
        boolean inRange = index >= 0 && index < EmulatorCore.threshold;
        Slot slot = new Slot();
        slot.parts = new BandLayout[]{
            sequencer.getPatternAt(inRange ? index : sequencer.getCurrentPattern(), true)
        };
        slot.index = 0;
        slot.header = null;
        slot.muted = sequencer.muted;
        slot.solo = sequencer.bypassed;
        return slot;
    }

    /**
     * Restores a full snapshot from save into the sequencer. Tempo, time signature and the
     * sequencer-wide flags come first, then the patterns and timeline of each sequencer, and the
     * transport last. Part counts are capped at threshold, and track counts at pageSize or
     * lineCount. The method writes back into this object's own fastOn, targetPosition and
     * playheadTime.
     */
    public void apply(Sequencer3 sequencer, StatusListener listener) {
        sequencer.startRecording(10000);
        sequencer.setTimeSignature(sceneIndex, sceneCount);
        sequencer.setBpmValue(tempo);
        sequencer.muteFlag = muteFlag;
        sequencer.soloFlag = soloFlag;
        sequencer.lockFlag = lockFlag;
        sequencer.monitored = monitored;
        if (listener != null) {
            listener.onStart();
        }

        int patternCount = EmulatorCore.threshold;
        sequencer.clearSelection();
        sequencer.clearCueFlags();
        Sequencer2 masterSequencer = sequencer.masterTrack;
        // Example: a snapshot with 20 parts and a threshold of 16 installs parts 0 to 15 only, and
        // the rest are dropped.
        int partCount = master.parts.length;
        if (patternCount < partCount) {
            partCount = patternCount;
        }

        for (int i = 0; i < partCount; i++) {
            masterSequencer.installPattern(master.parts[i], i);
            masterSequencer.selectPattern(master.index, true);
            if (listener != null) {
                listener.onStart();
            }
        }

        masterSequencer.timeline.copyFrom(master.header);
        if (listener != null) {
            listener.onStart();
        }

        int trackCount = tracks.length;
        int instrumentCount = EmulatorCore.pageSize;
        if (instrumentCount < trackCount) {
            trackCount = instrumentCount;
        }

        for (int t = 0; t < trackCount; t++) {
            Slot trackSlot = tracks[t];
            // A null slot ends the loop, so no later track is restored either.
            if (trackSlot == null) {
                break;
            }

            Sequencer2 instrumentSequencer = sequencer.instrumentTracks[t];
            partCount = trackSlot.parts.length;
            if (patternCount < partCount) {
                partCount = patternCount;
            }

            int p;
            for (p = 0; p < partCount; p++) {
                instrumentSequencer.installPattern(trackSlot.parts[p], p);
                instrumentSequencer.selectPattern(trackSlot.index, true);
                sequencer.setInstrumentFlag(t, trackSlot.solo);
                instrumentSequencer.muted = trackSlot.muted;
                if (listener != null) {
                    listener.onStart();
                }
            }

            // The timeline is copied once per track, after all of its patterns are installed, and
            // the listener is called again afterwards.
            instrumentSequencer.timeline.copyFrom(trackSlot.header);
            if (listener != null) {
                listener.onStart();
            }
        }

        trackCount = voices.length;
        int lineCount = EmulatorCore.lineCount;
        if (lineCount < trackCount) {
            trackCount = lineCount;
        }

        for (int t = 0; t < trackCount; t++) {
            Slot trackSlot = voices[t];
            if (trackSlot == null) {
                break;
            }

            Sequencer2 audioSequencer = sequencer.audioTracks[t];
            partCount = trackSlot.parts.length;
            if (patternCount < partCount) {
                partCount = patternCount;
            }

            int p;
            for (p = 0; p < partCount; p++) {
                audioSequencer.installPattern(trackSlot.parts[p], p);
                audioSequencer.selectPattern(trackSlot.index, true);
                sequencer.setAudioSelected(t, trackSlot.solo);
                audioSequencer.muted = trackSlot.muted;
                if (listener != null) {
                    listener.onStart();
                }
            }

            audioSequencer.timeline.copyFrom(trackSlot.header);
            if (listener != null) {
                listener.onStart();
            }
        }

        Sequencer2 auxSequencer = sequencer.auxTrack;
        partCount = scene.parts.length;
        if (patternCount < partCount) {
            partCount = patternCount;
        }

        int q;
        for (q = 0; q < partCount; q++) {
            auxSequencer.installPattern(scene.parts[q], q);
            auxSequencer.selectPattern(scene.index, true);
            if (listener != null) {
                listener.onStart();
            }
        }

        auxSequencer.timeline.copyFrom(scene.header);
        if (listener != null) {
            listener.onStart();
        }

        Sequencer2 controlSequencer = sequencer.controlTrack;
        partCount = fx.parts.length;
        if (patternCount < partCount) {
            partCount = patternCount;
        }

        for (q = 0; q < partCount; q++) {
            controlSequencer.installPattern(fx.parts[q], q);
            controlSequencer.selectPattern(fx.index, true);
            if (listener != null) {
                listener.onStart();
            }
        }

        controlSequencer.timeline.copyFrom(fx.header);
        if (listener != null) {
            listener.onStart();
        }

        sequencer.startOffset = startOffset;
        // A stored targetPosition of 0 or less is replaced by the longest track length, and fastOn
        // is forced on when that length exceeds the rate. Example: 0.0 becomes 12.0 with a rate of
        // 4.0, so fastOn turns true. A positive stored value is kept, and fastOn keeps its saved
        // value.
        if (targetPosition <= 0.0 && (targetPosition = sequencer.getMaxTrackLength()) > sequencer.getRate()) {
            fastOn = true;
        }

        sequencer.setFlag(fastOn);
        sequencer.targetPosition = sequencer.getFormattedRate(targetPosition);
        // The saved playhead is used only while fastOn is set. Otherwise it resets to 0, and a
        // negative value always resets to 0.
        if (playheadTime < 0.0) {
            playheadTime = 0.0;
        } else if (!fastOn) {
            playheadTime = 0.0;
        }

        sequencer.seekTo(playheadTime);
        sequencer.origName = name;
        sequencer.origPath = label;
    }

    /**
     * Installs the first part of each slot into pattern slot index on the matching sequencer. A
     * state saved with saveAt fits this method, since each of its slots holds exactly one part.
     * Timelines, flags and transport are left alone, and a null track slot ends that loop early.
     */
    public void applyAt(Sequencer3 sequencer, int index, StatusListener listener) {
        sequencer.masterTrack.installPattern(master.parts[0], index);
        if (listener != null) {
            listener.onStart();
        }

        int count = tracks.length;
        int limit = EmulatorCore.pageSize;
        if (limit < count) {
            count = limit;
        }

        int i;
        for (i = 0; i < count; i++) {
            Slot trackSlot = tracks[i];
            if (trackSlot == null) {
                break;
            }

            sequencer.instrumentTracks[i].installPattern(trackSlot.parts[0], index);
            if (listener != null) {
                listener.onStart();
            }
        }

        count = voices.length;
        limit = EmulatorCore.lineCount;
        if (limit < count) {
            count = limit;
        }

        for (i = 0; i < count; i++) {
            Slot trackSlot = voices[i];
            if (trackSlot == null) {
                break;
            }

            sequencer.audioTracks[i].installPattern(trackSlot.parts[0], index);
            if (listener != null) {
                listener.onStart();
            }
        }

        sequencer.auxTrack.installPattern(scene.parts[0], index);
        if (listener != null) {
            listener.onStart();
        }

        sequencer.controlTrack.installPattern(fx.parts[0], index);
        if (listener != null) {
            listener.onStart();
        }

        sequencer.setTrackCount(index, true);
    }

    /**
     * Records the whole sequencer for apply. flipAllTracks is called before any value is read. The
     * Slot arrays are sized from the sequencer's own track arrays, and apply caps them later at
     * pageSize and lineCount.
     */
    public void save(Sequencer3 sequencer) {
        sequencer.flipAllTracks();
        masterVolume = sequencer.getClampedVolume();
        sceneIndex = sequencer.getDivision();
        sceneCount = sequencer.getBeatCount();
        tempo = sequencer.getBpm();
        muteFlag = sequencer.muteFlag;
        soloFlag = sequencer.soloFlag;
        lockFlag = sequencer.lockFlag;
        monitored = sequencer.monitored;
        fastOn = sequencer.isFastOn();
        startOffset = sequencer.startOffset;
        targetPosition = sequencer.targetPosition;
        playheadTime = sequencer.getPlayheadTime();
        master = captureMaster(sequencer.masterTrack);
        int count = sequencer.instrumentTracks.length;
        tracks = new Slot[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = captureMaster(sequencer.instrumentTracks[i]);
        }

        count = sequencer.audioTracks.length;
        voices = new Slot[count];
        for (int i = 0; i < count; i++) {
            voices[i] = captureMaster(sequencer.audioTracks[i]);
        }

        scene = captureMaster(sequencer.auxTrack);
        fx = captureMaster(sequencer.controlTrack);
    }

    /**
     * Like save, but each Slot holds only the pattern at index, via captureMasterAt. Transport
     * position, start offset and target position are not captured, so those fields keep their
     * earlier values.
     */
    public void saveAt(Sequencer3 sequencer, int index) {
        sequencer.flipAllTracks();
        masterVolume = sequencer.getClampedVolume();
        sceneIndex = sequencer.getDivision();
        sceneCount = sequencer.getBeatCount();
        tempo = sequencer.getBpm();
        muteFlag = sequencer.muteFlag;
        soloFlag = sequencer.soloFlag;
        lockFlag = sequencer.lockFlag;
        monitored = sequencer.monitored;
        master = captureMasterAt(sequencer.masterTrack, index);
        int count = sequencer.instrumentTracks.length;
        tracks = new Slot[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = captureMasterAt(sequencer.instrumentTracks[i], index);
        }

        count = sequencer.audioTracks.length;
        voices = new Slot[count];
        for (int i = 0; i < count; i++) {
            voices[i] = captureMasterAt(sequencer.audioTracks[i], index);
        }

        scene = captureMasterAt(sequencer.auxTrack, index);
        fx = captureMasterAt(sequencer.controlTrack, index);
    }

    /**
     * Per-sequencer snapshot. parts holds the patterns in slot order and index is the pattern to
     * select. header is the timeline, or null for single-pattern captures. solo carries the
     * sequencer's bypassed flag.
     */
    public static class Slot {
        public BandLayout[] parts;
        public int index;
        public EventTimeline header;
        public boolean muted;
        public boolean solo;

        Slot() {
        }
    }
}
