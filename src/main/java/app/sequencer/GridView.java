/*
 * Adapts a PatternGrid2 to the BandLayout hooks. It builds the grid from the given size,
 * CellBuffer and Sequencer3, forwards the hooks that matter and leaves the rest empty.
 */
package app.sequencer;

import audio.engine.EventCursor;

public class GridView extends BandLayout {
    public PatternGrid2 grid;

    public GridView(int i, int i2, CellBuffer cellBuffer, Sequencer3 sequencer3) {
        PatternGrid2 patternGrid2 = new PatternGrid2(i, i2, sequencer3);
        patternGrid2.painter = cellBuffer;
        this.grid = patternGrid2;
    }

    /**
     * Ignores its arguments and pushes the grid's whole baseline and extra values to the
     * sequencer.
     */
    @Override
    public void setGain(float f, int i, int i2, boolean z) {
        this.grid.refreshAll();
    }

    @Override
    public void invalidate() {
        this.grid.prepareBuffers();
    }

    @Override
    protected void applyTone(int i, int i2, int i4) {
        this.grid.mixRowInto(i, i2, i4);
    }

    @Override
    public void reset() {
        this.grid.restoreOrLoad();
    }

    @Override
    public void commit() {
    }

    /**
     * Sends events only when z2 is false, and always opens a new batch when it does.
     */
    @Override
    protected void emitEvents(EventCursor slot, int i, int i2, boolean z, boolean z2, int i3, int i4) {
        if (!z2) {
            this.grid.sendCellEvents(slot, i, i2, true);
        }
    }

    /**
     * Writes each slot's most recent value up to the given cell into the sequencer, using the
     * layout's scale and numerator.
     */
    @Override
    void updateRange(int i, int i2) {
        this.grid.writeParams(i, i2, this.scale, this.numerator);
    }

    @Override
    public void flush() {
    }

    @Override
    public void setPosition(float f) {
    }

    @Override
    public void release() {
        this.grid.reset();
    }

    @Override
    public void clearState() {
    }

    /**
     * Keeps the grid's row count in step with the scale.
     */
    @Override
    public void setScale(int i) {
        super.setScale(i);
        this.grid.setRowCount(i);
    }

    @Override
    public void setEnabled(boolean z) {
    }

    @Override
    public void layout() {
    }

    /**
     * Reflows only when the denominator actually changes, passing the old value first and the new
     * one second.
     */
    @Override
    public void setBand(int i, int i2, int i4, float f, int i5, int i6, float f2) {
        int i7 = this.denominator;
        if (i != i7) {
            this.denominator = i;
            this.grid.reflow(i7, i, i2, i4, f, i5, i6, f2);
        }
    }

    @Override
    public void selectBand(int i) {
    }

    public void interpolateAt(int i) {
        this.grid.interpolateShorts(i, this.scale, this.numerator);
    }

    /** Empties the 16-bit value at slot i in every cell. */
    public void clearParameter(int i) {
        this.grid.shiftCellsLeft(i);
    }
}
