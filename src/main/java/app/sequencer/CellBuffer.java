/*
 * Three parallel byte arrays of one length, with every entry starting as Byte.MIN_VALUE.
 */
package app.sequencer;

public class CellBuffer {
    public byte[] extraValues;
    public byte[] flags;
    public byte[] values;

    public CellBuffer(int i) {
        this.values = new byte[i];
        this.extraValues = new byte[i];
        this.flags = new byte[i];
        fill();
    }

    /**
     * Takes the length from values, so all three arrays must keep the same length.
     */
    public void fill() {
        int length = this.values.length;
        for (int i = 0; i < length; i++) {
            this.values[i] = Byte.MIN_VALUE;
            this.extraValues[i] = Byte.MIN_VALUE;
            this.flags[i] = Byte.MIN_VALUE;
        }
    }
}
