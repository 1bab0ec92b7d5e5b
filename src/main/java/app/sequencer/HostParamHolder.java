package app.sequencer;

import app.audio.AudioSourceBase;
import java.util.Arrays;

/**
 * Only parameter index 0 is supported; it maps to the mode of the host's current pattern, which
 * must be a MultiTrack. Any other index throws. The engine runs it as an effect that makes no
 * sound, so its queued parameter events are applied each block.
 */
public class HostParamHolder extends AudioSourceBase {
    Sequencer2 host;

    public HostParamHolder(Sequencer2 host) {
        this.host = host;
    }

    @Override
    public void setParamValue(int paramIdx, byte value) {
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

    @Override
    public boolean render(float[][] buffers, int numSamples, long frame) {
        dispatchEvents();
        // Silence, so the mixer adds nothing for this source.
        for (float[] buffer : buffers) {
            Arrays.fill(buffer, 0, numSamples, 0.0F);
        }
        return false;
    }

    @Override
    public void stop() {
    }
}
