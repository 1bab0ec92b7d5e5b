/*
 * A BandLayout whose hooks do nothing. It still keeps the scale through super.setScale and the
 * denominator through setBand, so the shared layout state stays current without any grid.
 */
package app.sequencer;

import audio.engine.EventCursor;

public class NullGridView extends BandLayout {
    @Override
    public void invalidate() {
    }

    @Override
    public void setGain(float f, int i, int i2, boolean z) {
    }

    @Override
    protected void applyTone(int i, int i2, int i4) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void commit() {
    }

    @Override
    protected void emitEvents(EventCursor slot, int i, int i2, boolean z, boolean z2, int i3, int i4) {
    }

    @Override
    void updateRange(int i, int i2) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void setPosition(float f) {
    }

    @Override
    public void release() {
    }

    @Override
    public void clearState() {
    }

    @Override
    public void setScale(int i) {
        super.setScale(i);
    }

    @Override
    public void setEnabled(boolean z) {
    }

    @Override
    public void layout() {
    }

    @Override
    public void selectBand(int i) {
    }

    /**
     * Records the new denominator and ignores every other band argument.
     */
    @Override
    public void setBand(int i, int i2, int i4, float f, int i5, int i6, float f2) {
        if (i != this.denominator) {
            this.denominator = i;
        }
    }
}
