/*
 * Callback for a change to one cell, given an index, a byte value and two flags.
 */
package app.sequencer;

public interface CellListener {
    void onCellChanged(int i, byte b, boolean z, boolean z2);
}
