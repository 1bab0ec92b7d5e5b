package app.sequencer;

import app.curve.Curve;
import audio.engine.EventCursor;

/**
 * Layouts are ordered by scale * numerator / denominator, not by any single field.
 */
public abstract class BandLayout {

    public int numerator;
    public int denominator;
    public int scale = 1;

    /** Pattern number, colour and swing as the project file stores them, one byte each. */
    public int index;
    public int color;
    public int swing;

    /** Writes value into slot of every step of the first rows x cols cells. */
    static void fillSlot(Layer layer, int slot, int rows, int cols, byte value) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                layer.cells[row][col].slots[slot] = value;
            }
        }
    }

    /**
     * Writes the curve, scaled between lo and hi, into slot of row from step start to step end.
     * An end not after start runs to the last of cols steps.
     */
    static void fillCurve(Layer layer, int slot, Curve curve, int start, int row, int end, int cols, byte lo, byte hi) {
        int last = end > start ? Math.min(end, cols - 1) : cols - 1;
        float[] samples = curve.getSamples();
        int count = curve.getSampleCount();
        int span = last - start + 1;
        for (int col = start; col <= last; col++) {
            int sample = (int) ((float) count * (col - start) / span);
            int value = (int) (samples[sample] * (hi - lo) + 0.5F) + lo;
            layer.cells[row][col].slots[slot] = (byte) Math.max(lo, Math.min(hi, value));
        }
    }

    /**
     * Repeats the values of slot in steps start to end of row over the rest of that row. An end
     * not after start repeats step start alone.
     */
    static void repeatRange(Layer layer, int slot, int start, int row, int end, int cols) {
        int length = end > start ? end - start + 1 : 1;
        RecentBuffer[] line = layer.cells[row];
        for (int col = start + length; col < cols; col++) {
            line[col].slots[slot] = line[start + (col - start) % length].slots[slot];
        }
    }

    private double ratio() {
        // The division is done in double, so a zero denominator yields Infinity or NaN rather than
        // an exception. For example, scale 2, numerator 3 and denominator 4 give 1.5.
        return (double) (scale * numerator) / (double) denominator;
    }

    public int compareTo(BandLayout other) {
        double first = ratio();
        double second = other.ratio();
        // A NaN ratio is neither greater nor less than anything, so it compares as 0.
        return first > second ? 1 : (first < second ? -1 : 0);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDenominator(int denom) {
        // Setting the same denominator is a no-op.
        if (denom == this.denominator)
            return;
        this.denominator = denom;

    }

    public void setRange(int start, int end) {
        // start is treated as the old scale and end as the new one, with beamWeight 0.
        applyRange(start, end, 0);
    }

    void applyRange(int oldDen, int newDen, int beamWeight) {
        // When the scale grows, apply one tone split for every step passed.
        if (newDen < oldDen) {
            // Shrinking only changes the scale; equal values change nothing.
            setScale(newDen);
        } else if (newDen > oldDen) {
            setScale(newDen);
            // For example, going from 2 to 4 calls applyTone(0, 2) and then applyTone(1, 3). Steps
            // above 8 add no tone.
            for (int step = oldDen + 1; step <= newDen; step++) {
                switch (step) {
                    case 2:
                        applyTone(0, 1, beamWeight);
                        break;
                    case 3:
                        applyTone(0, 2, beamWeight);
                        break;
                    case 4:
                        applyTone(1, 3, beamWeight);
                        break;
                    case 5:
                        applyTone(0, 4, beamWeight);
                        break;
                    case 6:
                        applyTone(1, 5, beamWeight);
                        break;
                    case 7:
                        applyTone(2, 6, beamWeight);
                        break;
                    case 8:
                        applyTone(3, 7, beamWeight);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public abstract void layout();

    public abstract void setBand(int index, int minValue, int maxValue, float gainValue, int minOffset, int offsetSpan,
            float lfoDepth);

    public abstract void setEnabled(boolean enabled);

    public abstract void setGain(float val, int synthId, int setRange, boolean sync);

    public abstract void flush();

    public abstract void clearState();

    public abstract void selectBand(int index);

    public abstract void reset();

    public abstract void setPosition(float value);

    public abstract void commit();

    public abstract void release();

    public abstract void invalidate();

    abstract void updateRange(int startBar, int endBar);

    protected abstract void emitEvents(EventCursor eventCursor, int noteBar, int noteSize, boolean dataPort, boolean repaint,
            int FX, int setRange);

    protected abstract void applyTone(int minValueee, int maxValueee, int beamWeight);
}
