package app.sequencer;

import audio.engine.ParameterHolder;

/**
 * Only parameter index 0 is supported; it maps to the mode of the host's current pattern, which
 * must be a MultiTrack. Any other index throws.
 */
public class HostParamHolder extends ParameterHolder {
    Sequencer2 host;

    public HostParamHolder(Sequencer2 host) {
        this.host = host;
    }

    @Override
    public void setStaticValue(int paramIdx, byte value) {
        if (paramIdx != 0) {
            throw new RuntimeException("ERROR: The parameter: " + paramIdx + " is not supported for this parameter holder!");
        } else {
            ((MultiTrack) this.host.currentPattern).setMode(value);
            return;
        }
    }

    public void resetParams() {
        super.allocate(3);
    }

    @Override
    public byte getParamValue(int paramIdx) {
        if (paramIdx == 0) {
            return (byte) ((MultiTrack) this.host.currentPattern).mode;
        }
        throw new RuntimeException("ERROR: The parameter: " + paramIdx + " is not supported for this parameter holder!");
    }
}
