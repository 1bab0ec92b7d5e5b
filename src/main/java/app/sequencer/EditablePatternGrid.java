/*
 * A PatternTrack that mirrors its parameter source into TertiaryPlaybackSession.tertiaryWindow.
 * The load methods build or borrow the baseline and extra arrays. When asked, they then call
 * prepare and resetAll so the window sees every parameter. During playback sendCellEvents applies
 * one cell's values and queues them as CellState events, while sendRowEvents writes the most
 * recent earlier values back into the source.
 */
package app.sequencer;

import app.core.TertiaryPlaybackSession;
import audio.engine.EventCursor;
import audio.engine.ParameterHolder;
import sampler.EncoderSettings;

public class EditablePatternGrid extends PatternTrack {
    public EditablePatternGrid(int i, int i2, boolean z, EncoderSettings encoderSettings) {
        super(i, i2, z, encoderSettings);
    }

    /**
     * Applies every source value with -1 in place of both position arguments.
     */
    public void resetAll() {
        notifyAllCells(-1, -1);
    }

    void notifyAllCells(int i, int i2) {
        ParameterHolder parameterHolder = this.source;
        for (int i3 = 0; i3 < this.cellWidth; i3++) {
            TertiaryPlaybackSession.tertiaryWindow.applyParam(i3, parameterHolder.getParamValue(i3), i, i2);
        }
        for (int i4 = 0; i4 < this.cellStride; i4++) {
            TertiaryPlaybackSession.tertiaryWindow.applyExtra(i4, parameterHolder.getStaticValue(i4), i, i2);
        }
    }

    /**
     * z true opens a batch on the attributes pool and false closes it. This happens before the
     * range check, so an out-of-range cell still toggles the batch. Each slot not equal to
     * Byte.MIN_VALUE is applied to the window, and it is queued as a kind 3 CellState only when
     * the pool yields one.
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
                        byte b = recentBuffer.slots[i3];
                        if (b != Byte.MIN_VALUE) {
                            TertiaryPlaybackSession.tertiaryWindow.applyParam(i3, b, i, i2);
                            CellState obtain = this.attributes.obtain();
                            if (obtain != null) {
                                obtain.kind = 3;
                                obtain.start = i3;
                                obtain.level = b;
                                obtain.index = this.source.mode;
                                slot.queue.add(obtain);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always rebuilds both arrays; z then pulls the source's current values in through prepare and
     * resetAll.
     */
    public void load(boolean z) {
        createBaseData();
        createExtraData();
        if (z) {
            prepare();
            resetAll();
        }
    }

    /**
     * A null track behaves like load. Arrays are taken by reference, so later edits through either
     * track change both; a missing array is created fresh.
     */
    public void loadFrom(PatternTrack patternTrack, boolean z) {
        if (patternTrack == null) {
            load(z);
            return;
        }
        byte[] bArr = patternTrack.baseline;
        if (bArr != null) {
            this.baseline = bArr;
        } else {
            createBaseData();
        }
        byte[] bArr2 = patternTrack.extra;
        if (bArr2 != null) {
            this.extra = bArr2;
        } else {
            createExtraData();
        }
        if (z) {
            prepare();
            resetAll();
        }
    }

    /**
     * Saves only while savedFirst is still null, so repeated assigns keep the state from before
     * the first one.
     */
    public void assign(PatternTrack patternTrack) {
        if (this.savedFirst == null) {
            saveState();
        }
        loadFrom(patternTrack, true);
    }

    /**
     * Unlike sendCellEvents there is no range or null check, so cells[i][i2] must exist. For each
     * slot findPreviousByte supplies the value to restore; Byte.MIN_VALUE means none and leaves
     * that parameter alone.
     */
    void sendRowEvents(int i, int i2, int i3, int i4) {
        int length = this.cells[i][i2].slots.length;
        for (int i5 = 0; i5 < length; i5++) {
            byte findPreviousByte = findPreviousByte(i5, i, i2, i3, i4);
            if (findPreviousByte != Byte.MIN_VALUE) {
                this.source.setParamValue(i5, findPreviousByte);
                TertiaryPlaybackSession.tertiaryWindow.applyParam(i5, findPreviousByte, i, i2);
            }
        }
    }

    @Override
    public void createExtraData() {
        super.createExtraData();
        // Needs super to allocate an extra array with at least one entry.
        this.extra[0] = 1;
    }
}
