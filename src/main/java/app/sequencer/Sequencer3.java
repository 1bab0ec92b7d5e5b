package app.sequencer;

import app.pool.ParamPool;

/**
 * The song's transport: tempo, time signature, playhead and the track flags. Its one hi-res
 * parameter, 0, is the tempo in tenths of a BPM, which the master {@link PatternGrid2} steps
 * write and read back; it holds no byte or extra parameters.
 */
public class Sequencer3 {

    /** Events that the master pattern grid queues for this transport. */
    public ParamPool<CellState> attributePool = new ParamPool<CellState>(32, CellState.class);

    /** The index that the queued events of this transport carry. */
    public int trackIndex;

    public boolean initialized;

    public boolean muteFlag;
    public boolean soloFlag;
    public boolean lockFlag;
    public boolean monitored;

    public double startOffset;
    public double targetPosition;

    public String name;
    public String label;

    private double bpm = EmulatorCore.gain;
    private int division = 4;
    private int beatCount = 4;
    private double playheadTime;
    private boolean fastOn;

    public double getBpm() {
        return bpm;
    }

    public void setBpmValue(double value) {
        bpm = value;
    }

    public void setTimeSignature(int division, int beatCount) {
        this.division = division;
        this.beatCount = beatCount;
    }

    public int getDivision() {
        return division;
    }

    public int getBeatCount() {
        return beatCount;
    }

    public void seekTo(double time) {
        playheadTime = time;
    }

    public double getPlayheadTime() {
        return playheadTime;
    }

    public void setFlag(boolean fastOn) {
        this.fastOn = fastOn;
    }

    public boolean isFastOn() {
        return fastOn;
    }

    public short getShortParam(int paramId) {
        if (paramId != 0) {
            throw new RuntimeException("ERROR: The hiresParameter: " + paramId + " is not supported for the transport!");
        }
        return FixedPoint.floatToShort((float) bpm);
    }

    public void setShortParam(int paramId, short value) {
        if (paramId != 0) {
            throw new RuntimeException("ERROR: The hiresParameter: " + paramId + " is not supported for the transport!");
        }
        bpm = FixedPoint.shortToFloat(value);
    }

    public byte getParam(int paramId) {
        throw new RuntimeException("ERROR: The parameter: " + paramId + " is not supported for the transport!");
    }

    public void setByteParam(int paramId, byte value) {
        throw new RuntimeException("ERROR: The parameter: " + paramId + " is not supported for the transport!");
    }

    public byte getExtra(int paramId) {
        throw new RuntimeException("ERROR: The static parameter: " + paramId + " is not supported for the transport!");
    }

    public void setExtraParam(int paramId, byte value) {
        throw new RuntimeException("ERROR: The static parameter: " + paramId + " is not supported for the transport!");
    }
}
