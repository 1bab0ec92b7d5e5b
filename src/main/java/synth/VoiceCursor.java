package synth;

import app.core.PlaybackSessionBase;
import sampler.SourceInfo;

/**
 * VoiceCursor drives a {@link SamplePlayer} across successive buffers and tracks
 * its read position.
 *
 * <p>Each call to {@link #fillBuffers} renders one block and advances the position.</p>
 */
public class VoiceCursor {

    /** The voice under control */
    public SamplePlayer voice;

    /** Current read position in sample frames, -1 when stopped */
    private float position;

    private boolean finished;

    /** Result of the last render call */
    private SourceInfo output = new SourceInfo();

    /** Source of silence for frames the voice did not render */
    private float[] zeroBuffer;

    /**
     * Constructs a new VoiceCursor and resets internal state.
     */
    public VoiceCursor() {
        // voice stays null until start or startAt is called, and fillBuffers must not be called
        // before that.
        reset();
        // This buffer must hold at least bufferMax frames, because the silence is copied from it.
        zeroBuffer = PlaybackSessionBase.primaryEngine.outputSamples;
    }

    /**
     * Renders the next block of the voice into the output channels.
     *
     * <p>Frames the voice did not render are cleared, and the cursor resets when the
     * voice stops or runs past the end of its sample.</p>
     *
     * @param output    output channels
     * @param steered   optional per-frame modulation values, or null
     * @param average   value passed on to the voice
     * @param period    value passed on to the voice
     * @param bufferMax number of frames to render
     * @return true if still active, false if voice is finished
     */
    public boolean fillBuffers(float[][] output, float[] steered, float average, float period, int bufferMax) {
        try {
            voice.renderSamples(output, position, steered, average, period, bufferMax, this.output);
        } catch (RuntimeException ignored) {
            this.output.sampleRate = 0;
        }
        int len = this.output.sampleRate;
        // A short block means the voice stopped, for example at the last chunk, past loopEnd with
        // holdAtEnd set, or while loading.
        if (this.finished || len < bufferMax) {
            int remaining = (bufferMax - len);
            float[] zerobuffer = this.zeroBuffer;

            for (float[] outs : output) {
                System.arraycopy(zerobuffer, 0, outs, len, remaining);
            }

            reset();
            return false;
        }
        // The position moves by the signed distance, so ping-pong playback can move it back.
        float position = (this.position += this.output.volume);
        if (position >= voice.sampleData.length) {
            reset();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resets the cursor to an inactive state.
     */
    public void reset() {
        this.voice = null;
        this.position = -1;
        this.finished = false;
    }

    /**
     * Starts the cursor with a new voice.
     *
     * @param newVoice the voice to start
     */
    public void start(SamplePlayer newVoice) {
        // The next render drops any ping-pong direction carried over from earlier playback.
        newVoice.needsRestart = true;
        this.voice = newVoice;
        position = 0;
        finished = false;
    }

    /**
     * Starts the cursor with a new voice and a specific start position.
     *
     * @param newVoice  the voice to start
     * @param startTime the position in sample frames to start playback from
     */
    public void startAt(SamplePlayer newVoice, float startTime) {
        newVoice.needsRestart = true;
        this.voice = newVoice;
        position = startTime;
        finished = false;
    }

    /**
     * Checks if the cursor is inactive.
     *
     * @return true if inactive, false otherwise
     */
    public boolean isStopped() {
        // -1 marks the stopped state, so startAt with -1 also reads as stopped.
        return position == -1;
    }
}
