/*
 * A single timed sequencer event: cmd 1 is an on event, 0 an off event and 99 the end marker that
 * EventTimeline keeps last. ptrnIdx names the pattern, and label ties an on event to its off
 * event. Constructors without a label draw a fresh one from UuidUtils.randomId, so copy gives an
 * unpaired event while copyWithLabel keeps a chosen pairing.
 */
package app.sequencer;

import app.util.UuidUtils;

public class BeatEvent {
    public double beatTime;
    public int cmd;
    public String label;
    public int ptrnIdx;

    public static class BeatEventPair {
        public BeatEvent off;
        public BeatEvent on;
    }

    public BeatEvent(int i, double d) {
        this(i, d, UuidUtils.randomId());
    }

    /**
     * End markers use cmd 99, the highest code here, so compareBeat sorts them after on and off
     * events at the same beat.
     */
    static BeatEvent createAt(double d) {
        return new BeatEvent(99, d);
    }

    // the off event shares the on event's label so the two can be matched
    public static BeatEventPair createPair(int i, double d, double d2) {
        BeatEventPair beatEventPair = new BeatEventPair();
        BeatEvent beatEvent = new BeatEvent(1, d);
        beatEvent.ptrnIdx = i;
        beatEventPair.on = beatEvent;
        BeatEvent beatEvent2 = new BeatEvent(0, d2, beatEvent.label);
        beatEvent2.ptrnIdx = i;
        beatEventPair.off = beatEvent2;
        return beatEventPair;
    }

    /**
     * Compares by cmd only, and EventTimeline calls it only for equal beat times. At one beat an
     * off (0) therefore comes before an on (1), and both come before a marker (99).
     */
    public int compareBeat(BeatEvent beatEvent) {
        int i = this.cmd;
        int i2 = beatEvent.cmd;
        if (i > i2) {
            return 1;
        }
        if (i < i2) {
            return -1;
        }
        return 0;
    }

    public BeatEvent copy() {
        BeatEvent beatEvent = new BeatEvent(this.cmd, this.beatTime);
        beatEvent.ptrnIdx = this.ptrnIdx;
        return beatEvent;
    }

    public BeatEvent copyWithLabel(String str) {
        BeatEvent beatEvent = new BeatEvent(this.cmd, this.beatTime, str);
        beatEvent.ptrnIdx = this.ptrnIdx;
        return beatEvent;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("cmd: ").append(this.cmd).append(", ptrnIdx: ").append(this.ptrnIdx).append(", beatTime: ").append(this.beatTime).toString();
    }

    public BeatEvent(int i, double d, String str) {
        this.cmd = i;
        this.beatTime = d;
        this.label = str;
    }
}
