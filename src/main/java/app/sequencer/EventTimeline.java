/*
 * Holds a pattern arrangement as a list of BeatEvents, and every access locks on the list itself.
 * Mutations only mark the timeline dirty; TimelineOps.normalize later sorts by beat, drops stray
 * end markers and keeps one trailing marker. The fire methods scan that sorted list for a given
 * beat and drive a Sequencer2, stopping early because of the order. markDirty also asks
 * SecondaryPlaybackSession.secondaryWindow to redraw.
 */
package app.sequencer;

import app.core.SecondaryPlaybackSession;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class EventTimeline {
    /**
     * Sorts by beatTime and then by cmd through compareBeat. An off and an on at the same beat
     * therefore come out off first, which fireAt needs in order to spot a pattern change.
     */
    static final Comparator<BeatEvent> BEAT_ORDER = new Comparator<BeatEvent>() {
        @Override
        public int compare(BeatEvent beatEvent, BeatEvent beatEvent2) {
            double d = beatEvent.beatTime - beatEvent2.beatTime;
            if (d > 0) {
                return 1;
            }
            if (d < 0) {
                return -1;
            }
            return beatEvent.compareBeat(beatEvent2);
        }
    };
    /**
     * Set by add, remove and markDirty, and cleared by normalize and clearAll; normalize does
     * nothing while it is false.
     */
    boolean dirty = false;
    final ArrayList<BeatEvent> events = new ArrayList<>();

    public static class TimelineOps {
        // sorts the events and keeps exactly one end marker (cmd 99) at the end
        public static void normalize(EventTimeline timeline) {
            if (timeline.dirty) {
                ArrayList<BeatEvent> arrayList = timeline.events;
                synchronized (arrayList) {
                    Collections.sort(timeline.events, EventTimeline.BEAT_ORDER);
                    ArrayList arrayList2 = new ArrayList();
                    boolean z = false;
                    // Only a cmd 99 event that is the very last element of the sorted list
                    // survives. Example: on@0, off@2, marker@2, on@3 sorts with the marker third,
                    // so the marker is dropped and a new one is added at 3.
                    for (BeatEvent next : timeline.events) {
                        if (next.cmd != 99) {
                            arrayList2.add(next);
                        } else if (next == timeline.events.get(timeline.events.size() - 1)) {
                            arrayList2.add(next);
                            z = true;
                        }
                    }
                    timeline.events.clear();
                    timeline.events.addAll(arrayList2);
                    // A kept marker moves onto the beat of the event before it, or to 0 when it is
                    // alone; for on@0, off@4, marker@8 it ends up at 4.
                    if (z) {
                        int size = timeline.events.size() - 1;
                        BeatEvent beatEvent = timeline.events.get(size);
                        if (size > 0) {
                            beatEvent.beatTime = timeline.events.get(size - 1).beatTime;
                        } else {
                            beatEvent.beatTime = 0.0d;
                        }
                    } else {
                        addSentinel(timeline);
                    }
                    timeline.dirty = false;
                }
            }
        }

        /**
         * Appends a marker at the last event's beat, or at 0 on an empty list. It writes to the
         * list directly, so dirty is left untouched.
         */
        public static void addSentinel(EventTimeline timeline) {
            synchronized (timeline.events) {
                if (timeline.events.size() == 0) {
                    timeline.events.add(BeatEvent.createAt(0.0d));
                } else {
                    ArrayList<BeatEvent> arrayList = timeline.events;
                    arrayList.add(BeatEvent.createAt(arrayList.get(arrayList.size() - 1).beatTime));
                }
            }
        }

        public static void addPairAt(EventTimeline timeline, int i, double d, double d2) {
            addPair(timeline, BeatEvent.createPair(i, d, d2));
        }

        public static void addPair(EventTimeline timeline, BeatEvent.BeatEventPair beatEventPair) {
            addBoth(timeline, beatEventPair.on, beatEventPair.off);
        }

        /**
         * Holds the lock across both adds so no other thread sees only half of a pair; Java locks
         * are reentrant, so the inner synchronization in add does not block.
         */
        public static void addBoth(EventTimeline timeline, BeatEvent beatEvent, BeatEvent beatEvent2) {
            synchronized (timeline.events) {
                timeline.add(beatEvent);
                timeline.add(beatEvent2);
            }
        }

        public static void removeBoth(EventTimeline timeline, BeatEvent beatEvent, BeatEvent beatEvent2) {
            synchronized (timeline.events) {
                timeline.remove(beatEvent);
                timeline.remove(beatEvent2);
            }
        }
    }

    /**
     * Walks events up to beat d inclusive; each on becomes the candidate and each off clears it.
     * For on@0, off@4, on@6, d=5 gives null and d=7 gives the on at 6.
     */
    private BeatEvent findActive(Sequencer2 sequencer2, double d) {
        BeatEvent beatEvent;
        synchronized (this.events) {
            ArrayList<BeatEvent> arrayList = this.events;
            int size = arrayList.size();
            beatEvent = null;
            for (int i = 0; i < size; i++) {
                BeatEvent beatEvent2 = arrayList.get(i);
                if (!(beatEvent2.beatTime <= d)) {
                    break;
                }
                int i2 = beatEvent2.cmd;
                if (i2 != 0) {
                    if (i2 == 1) {
                        beatEvent = beatEvent2;
                    }
                } else {
                    beatEvent = null;
                }
            }
        }
        return beatEvent;
    }

    public boolean add(BeatEvent beatEvent) {
        boolean add;
        synchronized (this.events) {
            markDirty();
            add = this.events.add(beatEvent);
        }
        return add;
    }

    /**
     * Normalizing first makes the last element the end marker, which carries the beat of the last
     * real event, or 0 when there is none.
     */
    public double lastBeat() {
        double d;
        TimelineOps.normalize(this);
        synchronized (this.events) {
            if (this.events.size() != 0) {
                ArrayList<BeatEvent> arrayList = this.events;
                d = arrayList.get(arrayList.size() - 1).beatTime;
            } else {
                d = 0.0d;
            }
        }
        return d;
    }

    /**
     * Events within 1e-5 of d count as at d, and the first event clearly later ends the scan with
     * true. At d, an off followed by an on queues the on's pattern instead of ticking, a lone off
     * ticks its own pattern and an on queues its pattern. Markers are passed over; false means the
     * list ran out.
     */
    public boolean fireAt(Sequencer2 sequencer2, double d) {
        synchronized (this.events) {
            ArrayList<BeatEvent> arrayList = this.events;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                BeatEvent beatEvent = arrayList.get(i);
                double d2 = beatEvent.beatTime - d;
                if (!(d2 <= -1.0E-5d)) {
                    if (d2 >= 1.0E-5d) {
                        return true;
                    }
                    int i2 = beatEvent.cmd;
                    if (i2 == 0) {
                        int i4 = i + 1;
                        if (i4 < size) {
                            BeatEvent beatEvent2 = arrayList.get(i4);
                            double d3 = beatEvent2.beatTime - d;
                            if (d3 > -1.0E-5d && d3 < 1.0E-5d && beatEvent2.cmd == 1) {
                                sequencer2.queuePlay(beatEvent2.ptrnIdx, false);
                                return true;
                            }
                        }
                        sequencer2.onTick(beatEvent.ptrnIdx);
                        return true;
                    } else if (i2 == 1) {
                        sequencer2.queuePlay(beatEvent.ptrnIdx, false);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * An open on at d queues its pattern with true; otherwise a running sequencer ticks its
     * current pattern.
     */
    public void fireOrRelease(Sequencer2 sequencer2, double d) {
        BeatEvent findActive = findActive(sequencer2, d);
        if (findActive != null) {
            sequencer2.queuePlay(findActive.ptrnIdx, true);
        } else if (sequencer2.running) {
            sequencer2.onTick(sequencer2.getCurrentPattern());
        }
    }

    /**
     * Remembers the latest on clearly before d, ignores events within 1e-5 of d, and returns true
     * at the first event clearly after d. It acts only if that event is an off carrying the
     * remembered label, meaning d lies inside one span. A stopped sequencer with nothing queued
     * then queues (z) or queues and plays that pattern. A running one stops all on its current
     * pattern and jumps otherwise. Example: on A@2, off A@6, d=3.
     */
    public boolean fireMatching(Sequencer2 sequencer2, double d, boolean z) {
        synchronized (this.events) {
            ArrayList<BeatEvent> arrayList = this.events;
            int size = arrayList.size();
            BeatEvent beatEvent = null;
            for (int i = 0; i < size; i++) {
                BeatEvent beatEvent2 = arrayList.get(i);
                double d2 = beatEvent2.beatTime - d;
                if (d2 <= -1.0E-5d) {
                    if (beatEvent2.cmd == 1) {
                        beatEvent = beatEvent2;
                    }
                } else if (d2 >= 1.0E-5d) {
                    if (beatEvent2.cmd == 0 && beatEvent != null && beatEvent.label.equals(beatEvent2.label)) {
                        if (!sequencer2.running && !sequencer2.startQueued) {
                            if (z) {
                                sequencer2.queuePlay(beatEvent2.ptrnIdx, false);
                            } else {
                                sequencer2.queueAndPlay(beatEvent2.ptrnIdx, false);
                            }
                        } else if (sequencer2.running && !sequencer2.stopped) {
                            if (beatEvent2.ptrnIdx == sequencer2.getCurrentPattern()) {
                                sequencer2.stopAll();
                            } else {
                                sequencer2.jumpTo(beatEvent2.ptrnIdx, false);
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    public BeatEvent get(int i) {
        BeatEvent beatEvent;
        synchronized (this.events) {
            beatEvent = this.events.get(i);
        }
        return beatEvent;
    }

    public boolean hasOn() {
        synchronized (this.events) {
            Iterator<BeatEvent> it = this.events.iterator();
            do {
                if (!it.hasNext()) {
                    return false;
                }
            } while (it.next().cmd != 1);
        }
        return true;
    }

    /**
     * BeatEvent keeps Object.equals, so this removes the exact instance passed in.
     */
    public boolean remove(BeatEvent beatEvent) {
        boolean remove;
        synchronized (this.events) {
            markDirty();
            remove = this.events.remove(beatEvent);
        }
        return remove;
    }

    /**
     * Snapshots the source under its lock and then fills this list under its own, never holding
     * both at once. The BeatEvent objects are shared, not copied. A null source clears to a lone
     * marker.
     */
    public void copyFrom(EventTimeline eventTimeline) {
        if (eventTimeline == null) {
            clearAll();
            return;
        }
        ArrayList<BeatEvent> source;
        synchronized (eventTimeline.events) {
            source = new ArrayList<>(eventTimeline.events);
        }
        synchronized (this.events) {
            this.events.clear();
            this.events.addAll(source);
            markDirty();
        }
        TimelineOps.normalize(this);
    }

    /**
     * Leaves a single marker at 0. dirty is reset because that list is already normalized, while
     * markDirty still requests the redraw.
     */
    public void clearAll() {
        synchronized (this.events) {
            this.events.clear();
        }
        markDirty();
        TimelineOps.addSentinel(this);
        this.dirty = false;
    }

    public void markDirty() {
        this.dirty = true;
        SecondaryPlaybackSession.secondaryWindow.markRedraw();
    }

    public int size() {
        int size;
        synchronized (this.events) {
            size = this.events.size();
        }
        return size;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        synchronized (this.events) {
            Iterator it = this.events.iterator();
            while (it.hasNext()) {
                stringBuffer.append(((BeatEvent) it.next()).toString() + "\n");
            }
        }
        return stringBuffer.toString();
    }
}
