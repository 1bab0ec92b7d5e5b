/*
 * A layer of cells for a Sequencer3 in which slots 0 and 1 together hold one 16-bit value built
 * with FixedPoint, while every other slot holds one byte. notifyChanged pushes the baseline and
 * extra arrays into the host, and prepareBuffers reads the host back into them. writeParams
 * restores the most recent earlier values for a position, and sendCellEvents queues a cell's
 * contents as CellState events. savedValues and savedFlags, when set, replace the arrays once
 * through restoreOrLoad.
 */
package app.sequencer;

import audio.engine.EventCursor;

public class PatternGrid2 extends Layer {
    byte[] savedFlags;
    private Sequencer3 host;
    byte[] savedValues;

    /**
     * Events come from the sequencer's attributePool, so batches opened here use that pool.
     */
    public PatternGrid2(int i, int i2, Sequencer3 sequencer3) {
        super(i, i2, 2, 0);
        this.host = sequencer3;
        this.attributes = this.host.attributePool;
    }

    /**
     * Only savedValues decides whether a saved state exists, and savedFlags is taken as is. Both
     * are then cleared, so a second call falls back to prepareBuffers.
     */
    private boolean restoreSaved() {
        byte[] bArr = this.savedValues;
        if (bArr == null) {
            return false;
        }
        this.baseline = bArr;
        this.extra = this.savedFlags;
        clearSaved();
        return true;
    }

    /**
     * Missing arrays are created first because notifyChanged reads both.
     */
    public void refreshAll() {
        if (this.baseline == null) {
            createBaseData();
        }
        if (this.extra == null) {
            createExtraData();
        }
        notifyChanged();
    }

    public void restoreOrLoad() {
        if (!restoreSaved()) {
            prepareBuffers();
        }
    }

    public void clearSaved() {
        this.savedValues = null;
        this.savedFlags = null;
    }

    /**
     * Slot 0 is read as a short and queued as kind 4 with value, unless it equals -32640. The
     * slots after slot 1 go out as kind 3 unless they hold Byte.MIN_VALUE. index is the host's
     * trackIndex.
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
                if (recentBuffer != null) {
                    int length = recentBuffer.slots.length;
                    for (int i3 = 0; i3 < length; i3++) {
                        if (i3 != 0) {
                            // slot 1 is the second half of the short stored at slot 0
                            if (i3 != 1) {
                                byte b = recentBuffer.slots[i3];
                                if (b != Byte.MIN_VALUE) {
                                    CellState obtain = this.attributes.obtain();
                                    if (obtain != null) {
                                        obtain.kind = 3;
                                        obtain.start = i3;
                                        obtain.level = b;
                                        obtain.index = this.host.trackIndex;
                                        slot.queue.add(obtain);
                                    }
                                }
                            }
                        } else {
                            short readShort = recentBuffer.readShort(0);
                            if (readShort != -32640) {
                                CellState obtain2 = this.attributes.obtain();
                                if (obtain2 != null) {
                                    obtain2.kind = 4;
                                    obtain2.start = i3;
                                    obtain2.value = readShort;
                                    obtain2.index = this.host.trackIndex;
                                    slot.queue.add(obtain2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * cells[i][i2] must exist. Slot 0 goes through findPreviousShort, slot 1 is skipped with it,
     * and the rest use findPreviousByte. A result of -32640 or Byte.MIN_VALUE leaves that host
     * parameter as it is.
     */
    void writeParams(int i, int i2, int i3, int i4) {
        int length = this.cells[i][i2].slots.length;
        for (int i5 = 0; i5 < length; i5++) {
            if (i5 != 0) {
                if (i5 != 1) {
                    byte findPreviousByte = findPreviousByte(i5, i, i2, i3, i4);
                    if (findPreviousByte != Byte.MIN_VALUE) {
                        this.host.setByteParam(i5, findPreviousByte);
                    }
                }
            } else {
                short findPreviousShort = findPreviousShort(i5, i, i2, i3, i4);
                if (findPreviousShort != -32640) {
                    this.host.setShortParam(i5, findPreviousShort);
                }
            }
        }
    }

    /**
     * Needs cellWidth of at least 2 and non-null arrays; baseline[0] and baseline[1] are joined
     * into the short for parameter 0.
     */
    @Override
    public void notifyChanged() {
        for (int i = 0; i < this.cellWidth; i++) {
            if (i != 0) {
                if (i != 1) {
                    this.host.setByteParam(i, this.baseline[i]);
                }
            } else {
                this.host.setShortParam(0, FixedPoint.bytesToShort(this.baseline[0], this.baseline[1]));
            }
        }
        for (int i2 = 0; i2 < this.cellStride; i2++) {
            this.host.setExtraParam(i2, this.extra[i2]);
        }
    }

    /**
     * Mirror of notifyChanged, with parameter 0 split back into bytes 0 and 1. A null array is
     * left null rather than created.
     */
    @Override
    public void prepareBuffers() {
        byte[] bArr = this.baseline;
        if (bArr != null) {
            for (int i = 0; i < this.cellWidth; i++) {
                if (i != 0) {
                    if (i != 1) {
                        this.baseline[i] = this.host.getParam(i);
                    }
                } else {
                    short shortParam = this.host.getShortParam(0);
                    byte[] bArr2 = this.baseline;
                    bArr2[0] = FixedPoint.lowByte(shortParam);
                    bArr2[1] = FixedPoint.highByte(shortParam);
                }
            }
        }
        byte[] bArr3 = this.extra;
        if (bArr3 != null) {
            for (int i2 = 0; i2 < this.cellStride; i2++) {
                bArr3[i2] = this.host.getExtra(i2);
            }
        }
    }

    /**
     * Seeds the 16-bit value with EmulatorCore.gain converted by FixedPoint.floatToShort; all
     * other bytes start at 0.
     */
    @Override
    public void createBaseData() {
        this.baseline = new byte[this.cellWidth];
        short floatToShort = FixedPoint.floatToShort(EmulatorCore.gain);
        byte[] bArr = this.baseline;
        bArr[0] = FixedPoint.lowByte(floatToShort);
        bArr[1] = FixedPoint.highByte(floatToShort);
    }

    @Override
    public void createExtraData() {
        this.extra = new byte[this.cellStride];
    }
}
