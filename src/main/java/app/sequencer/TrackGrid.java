/*
 * A layer of step cells for an AudioSourceBase that also holds a sample as a SampleHolder.
 * attachNode loads the sample through SamplePool. refresh hands it to the host as a
 * PolyphonicSource before pushing the baseline and extra values, and prepareBuffers reads them
 * back. fillScaled and fillPattern write a rhythm into the cells, and sendCellEvents turns an
 * active cell into CellState events.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import app.audio.PolyphonicSource;
import audio.engine.EventCursor;
import plugin.Annotation;
import sampler.SampleBuffer;
import sampler.SampleHolder;
import sampler.SamplePool;

public class TrackGrid extends Layer implements SampleHolder {
    public Annotation node;
    public SampleBuffer handle;
    public boolean enabled = true;
    public AudioSourceBase host;
    /**
     * Grid size kept from the constructor for fillPattern and fillScaled.
     */
    private int width;
    private int height;

    /**
     * The attribute pool is taken from the host only when a host is given.
     */
    public TrackGrid(int i, int i2, AudioSourceBase audioSourceBase) {
        super(i, i2, 1, 0);
        this.host = audioSourceBase;
        if (audioSourceBase != null) {
            this.attributes = audioSourceBase.pool;
        }
        this.width = i;
        this.height = i2;
        setRowCount(i);
    }

    /**
     * The host must be a PolyphonicSource here, or the cast throws ClassCastException.
     */
    public void refresh() {
        if (this.baseline == null) {
            createBaseData();
        }
        if (this.extra == null) {
            createExtraData();
        }
        ((PolyphonicSource) this.host).setControl(this.handle);
        notifyChanged();
    }

    /**
     * Only an active cell is sent. Each slot not equal to Byte.MIN_VALUE becomes a kind 3 event.
     * One kind 0 event then follows, with flagged taken from paused, mode Byte.MAX_VALUE, end 0,
     * and start and level -1. Any event the pool cannot supply is skipped.
     */
    void sendCellEvents(EventCursor slot, int i, int i2, boolean z) {
        if (z) {
            this.attributes.beginBatch();
        } else {
            this.attributes.endBatch();
        }
        if (i >= 0) {
            RecentBuffer[][] recentBufferArr = this.cells;
            if (i < recentBufferArr.length && recentBufferArr[i] != null && i2 >= 0 && i2 < recentBufferArr[i].length) {
                RecentBuffer recentBuffer = recentBufferArr[i][i2];
                if (recentBuffer != null && recentBuffer.active) {
                    int length = recentBuffer.slots.length;
                    for (int i3 = 0; i3 < length; i3++) {
                        byte b = recentBuffer.slots[i3];
                        if (b != Byte.MIN_VALUE) {
                            CellState obtain = this.attributes.obtain();
                            if (obtain != null) {
                                obtain.kind = 3;
                                obtain.start = i3;
                                obtain.level = b;
                                obtain.index = this.host.mode;
                                slot.queue.add(obtain);
                            }
                        }
                    }
                    CellState obtain2 = this.attributes.obtain();
                    if (obtain2 != null) {
                        obtain2.kind = 0;
                        obtain2.index = this.host.mode;
                        obtain2.flagged = recentBuffer.paused;
                        obtain2.mode = Byte.MAX_VALUE;
                        obtain2.end = 0;
                        obtain2.start = -1;
                        obtain2.level = -1;
                        slot.queue.add(obtain2);
                    }
                }
            }
        }
    }

    public void attachNode(Annotation annotation) {
        this.handle = SamplePool.loadSample(this, annotation, false, null);
        this.node = annotation;
    }

    /**
     * node and handle keep their values after the release.
     */
    public void detachNode() {
        SamplePool.releaseSample(this);
    }

    /**
     * Accent spacing starts at four times i and is halved until it fits the height. With height
     * 16, i=4 gives 16 and i=8 goes from 32 to 16. An i of 0 makes the spacing 0, and fillPattern
     * then divides by zero.
     */
    void fillScaled(int i) {
        int i2 = i * 4;
        while (i2 > this.height) {
            i2 /= 2;
        }
        fillPattern(i, i2);
    }

    // accents every i2 steps, plain beats every i steps, clears the rest
    void fillPattern(int i, int i2) {
        int i3 = this.width;
        int i4 = this.height;
        // Each row's step counter starts at i5, which grows by min(i2, height) per row. With
        // height 8, i=2, i2=4, row 0 counts 0 to 7 and row 1 counts 4 to 11. Both rows get an
        // accent (120) at steps 0 and 4 and a plain beat (0) at steps 2 and 6.
        int i5 = 0;
        for (int i6 = 0; i6 < i3; i6++) {
            int i7 = i5;
            for (int i8 = 0; i8 < i4; i8++) {
                RecentBuffer recentBuffer = this.cells[i6][i8];
                // The accent test runs first, so a step that matches both spacings gets 120; every
                // cell must be non-null.
                if (i7 % i2 == 0) {
                    recentBuffer.active = true;
                    recentBuffer.paused = false;
                    recentBuffer.slots[0] = 120;
                } else if (i7 % i == 0) {
                    recentBuffer.active = true;
                    recentBuffer.paused = false;
                    recentBuffer.slots[0] = 0;
                } else {
                    recentBuffer.reset();
                }
                if (i8 < i2) {
                    i5++;
                }
                i7++;
            }
        }
    }

    @Override
    public Annotation getSampleInfo() {
        return this.node;
    }

    @Override
    public void onSampleLoaded(SampleBuffer sampleBuffer, Annotation annotation) {
    }

    /**
     * Requires both arrays; refresh creates them before calling this.
     */
    @Override
    public void notifyChanged() {
        for (int i = 0; i < this.cellWidth; i++) {
            this.host.setParamValue(i, this.baseline[i]);
        }
        for (int i2 = 0; i2 < this.cellStride; i2++) {
            this.host.setStaticParam(i2, this.extra[i2]);
        }
    }

    /**
     * Reads the host's current values into the existing arrays; a null array stays null.
     */
    @Override
    public void prepareBuffers() {
        if (this.baseline != null) {
            for (int i = 0; i < this.cellWidth; i++) {
                this.baseline[i] = this.host.getParamValue(i);
            }
        }
        if (this.extra != null) {
            for (int i2 = 0; i2 < this.cellStride; i2++) {
                this.extra[i2] = this.host.getStaticValue(i2);
            }
        }
    }

    @Override
    public void createBaseData() {
        this.baseline = new byte[this.cellWidth];
        this.baseline[0] = 0;
    }

    @Override
    public void createExtraData() {
        this.extra = new byte[this.cellStride];
    }
}
