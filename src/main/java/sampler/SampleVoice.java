/*
 * Plays one Voice2 into a two-channel buffer, one block per render call, holding its place in
 * lastPosition, where -1 means finished. start or startAt arms the voice, and startAt also delays
 * the sound by a number of frames filled from the engine's output buffer. render asks the source
 * to fill the block and reads back the frames written in output.sampleRate and the position step
 * in output.volume. A short block, a failure or a released voice is faded, padded and then reset,
 * and reaching the source's fade end fades the block and resets too.
 */
package sampler;

import app.core.PlaybackSessionBase;
import app.pool.Resettable;

public class SampleVoice extends Resettable {
    private Voice2 source;
    /**
     * -1 marks a finished voice; otherwise a position that begins at the source's fade start.
     */
    private float lastPosition;
    private boolean released;
    /**
     * Frames of leading silence still owed by startAt, paid off across blocks.
     */
    private int pendingSilence;
    private SourceInfo output;
    public boolean looping;
    public float fadeLevel;
    /**
     * Copied into channels wherever silence is written, so it must be at least one block long.
     */
    private float[] silenceBuffer;

    public SampleVoice() {
        output = new SourceInfo();
        reset();
        silenceBuffer = PlaybackSessionBase.primaryEngine.outputSamples;
    }

    private void applyFadeIn(float[][] channels, int totalFramesInBuffer, int offsetIntoLastPeriod) {
        float frameFadeMultiplier;
        // Only sources with a positive startRatio fade in; the ramp covers at most 200 frames from
        // offsetIntoLastPeriod, fewer if the block ends sooner.
        if (!(source.startRatio > 0.0f)) {
            return;
        }
        int framesRequired = 200;
        int framesToAffect = totalFramesInBuffer - offsetIntoLastPeriod;
        if (framesToAffect < 200) {
            framesRequired = framesToAffect;
        }
        float[] left = channels[0];
        float[] right = channels[1];
        float divV = 1.0f / (float)framesRequired;
        for (int localOffset = 0; localOffset < framesRequired; localOffset++) {
            int index = offsetIntoLastPeriod + localOffset;
            // Linear from 0: with 200 frames the factors run 0, 0.005, ... 0.995.
            frameFadeMultiplier = localOffset * divV;
            left[index] = left[index] * frameFadeMultiplier;
            right[index] = right[index] * frameFadeMultiplier;
        }
    }

    private void applyFadeOut(float[][] channels, int totalFramesInBuffer, int offsetIntoLastPeriod) {
        float frameFadeMultiplier;
        // Fades when released or when the source's lengthRatio is below 1.
        if (!released && !(source.lengthRatio < 1.0f)) {
            return;
        }
        int framesRequired = 200;
        int framesToAffect = totalFramesInBuffer - offsetIntoLastPeriod;
        if (framesToAffect < 200) {
            framesRequired = framesToAffect;
        }
        // The ramp ends at totalFramesInBuffer: with 1000 frames it covers 800..999, factor 1.0 at
        // 800 down to 0.005 at 999.
        int extraOffset = totalFramesInBuffer - framesRequired;
        float[] left = channels[0];
        float[] right = channels[1];
        float divV = 1.0f / (float)framesRequired;
        for (int localOffset = 0; localOffset < framesRequired; localOffset++) {
            int index = extraOffset + localOffset;
            frameFadeMultiplier = (framesRequired - localOffset) * divV;
            left[index] = left[index] * frameFadeMultiplier;
            right[index] = right[index] * frameFadeMultiplier;
        }
    }

    @Override
    public void reset() {
        source = null;
        lastPosition = -1.0f;
        released = false;
        pendingSilence = 0;
    }

    @Override
    public boolean hasMoreData() {
        // True until render or reset sets lastPosition to -1.
        return !isFinished();
    }

    @Override
    public void recycle() {
        // The next render fades out and ends the voice.
        released = true;
    }

    public void render(float[][] channels, int totalFramesInBuffer) {
        int documentedRate;
        boolean lastPeriod;
        int fadeInOffset = 0;
        try {
            // True while the voice still sits at its start point, which also holds while leading
            // silence keeps the position from moving.
            lastPeriod = lastPosition == source.getFadeStart();
            if (lastPeriod) {
                documentedRate = pendingSilence;
                if (documentedRate > 0) {
                    int compartment = 0;
                    if (documentedRate < totalFramesInBuffer) {
                        // render the rest of the buffer behind the leading silence
                        compartment = totalFramesInBuffer - documentedRate;
                        // Example: block 512, pending 100: the source renders 412 frames, they
                        // shift to 100..511, silence fills 0..99 and the frame count grows by 100.
                        source.render(channels, lastPosition, compartment, output);
                        for (float[] channel : channels) {
                            // The shift must precede the silence copy, which would otherwise
                            // overwrite rendered frames before they move.
                            System.arraycopy(channel, 0, channel, pendingSilence, compartment);
                            System.arraycopy(silenceBuffer, 0, channel, 0, pendingSilence);
                        }
                        fadeInOffset = pendingSilence;
                        output.sampleRate += fadeInOffset;
                        pendingSilence = 0;
                    } else {
                        for (float[] channel : channels) {
                            System.arraycopy(silenceBuffer, 0, channel, 0, totalFramesInBuffer);
                        }
                        // A zero step keeps the position at its start, so the next block is again
                        // treated as the first; pending 1200 with 512-frame blocks leaves 688.
                        output.volume = 0.0f;
                        output.sampleRate = totalFramesInBuffer;
                        pendingSilence -= totalFramesInBuffer;
                    }
                } else {
                    source.render(channels, lastPosition, totalFramesInBuffer, output);
                }
            } else {
                source.render(channels, lastPosition, totalFramesInBuffer, output);
            }
        } catch (RuntimeException ex) {
            // Any runtime failure from the source counts as zero frames, so the whole block is
            // silenced and the voice reset below.
            lastPeriod = false;
            fadeInOffset = 0;
            output.sampleRate = 0;
        }
        documentedRate = output.sampleRate;
        float rateMultiplier = output.volume;
        if (released || documentedRate < totalFramesInBuffer) {
            int silenceTail;
            // Fade-in needs the first block, a moving position and a start above 0.
            if (lastPeriod && rateMultiplier > 0.0f && lastPosition > 0.0f) {
                applyFadeIn(channels, documentedRate, fadeInOffset);
            }
            applyFadeOut(channels, documentedRate, fadeInOffset);
            // Frames the source did not write are overwritten with silence.
            silenceTail = totalFramesInBuffer - documentedRate;
            for (float[] channel : channels) {
                System.arraycopy(silenceBuffer, 0, channel, documentedRate, silenceTail);
            }
            reset();
            return;
        }
        if (rateMultiplier > 0.0f) {
            if (lastPeriod && lastPosition > 0.0f) {
                applyFadeIn(channels, documentedRate, fadeInOffset);
            }
            // Advances by the reported step; reaching the source's fade end fades out this block
            // and ends the voice.
            if ((lastPosition += rateMultiplier) >= source.getFadeEnd()) {
                applyFadeOut(channels, documentedRate, fadeInOffset);
                reset();
            }
        }
    }

    public void start(Voice2 source, boolean looping, float fadeLevel) {
        this.source = source;
        this.looping = looping;
        // Stored squared, so 0.5 becomes 0.25.
        this.fadeLevel = fadeLevel * fadeLevel;
        lastPosition = source.getFadeStart();
        released = false;
        pendingSilence = 0;
    }

    public void startAt(Voice2 source, boolean looping, float fadeLevel, int offsetFromStart) {
        this.source = source;
        this.looping = looping;
        this.fadeLevel = fadeLevel * fadeLevel;
        lastPosition = source.getFadeStart();
        released = false;
        // Frames of silence rendered before the source is heard.
        pendingSilence = offsetFromStart;
    }

    public boolean isFinished() {
        return lastPosition == -1.0f;
    }
}
