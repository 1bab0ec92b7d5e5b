/*
 * Exposes a Sample as a SampleSource and reads or writes single values by absolute frame index,
 * mapping each index to a chunk and an offset through the sample's framesPerChunk. valueAt does
 * the lookup, returning 0 outside the data and optionally interpolating linearly into the next
 * frame, even across a chunk boundary; setValue writes with the same mapping. seekForward and
 * seekBackward turn a span in milliseconds into frames and scan every channel for the nearest sign
 * change, keeping the closest one. When none is found and rewind is set, each tries the other
 * direction once.
 */
package sampler;

public class SampleView implements SampleSource {

    private Sample sample;

    public SampleView(Sample sample) {
        this.sample = sample;
    }

    @Override
    public int getRate() {
        return sample.format.sampleRate;
    }

    @Override
    public int getFrameCount() {
        return sample.frameCount;
    }

    @Override
    public float readValue(float sp, int ch, boolean interpolate) {
        // Delegates to valueAt, so out-of-range positions read as 0.
        return valueAt(sp, ch, interpolate);
    }

    public int seekForward(int startspos, int requestIncr, boolean rewind) {
        int cu;
        int sp = startspos;
        float f, f2;
        boolean useboundcheck = false;
        int chcount = sample.channelCount;

        int maxspos = sample.frameCount - 1;
        int requestIncrInFrames, resultIncrInFrames;

        // convert the request from ms to frames, bounded by the sample end
        resultIncrInFrames = Integer.MAX_VALUE;
        // Milliseconds to frames, for example 44100 * 10 / 1000 = 441, then shortened so the scan
        // stays within the last frame.
        requestIncrInFrames = getRate() * requestIncr / 1000;
        if (sp + requestIncrInFrames > maxspos)
            requestIncrInFrames = maxspos - sp;

        // search the nearest zero crossing over all channels
        for (cu = 0; cu < chcount; cu++) {
            boolean passedNill = false;
            boolean atNill = false;
            // A negative start already counts as below zero and an exact zero as at zero, so a
            // later rise ends the scan.
            f = valueAt(sp, cu, false);
            if (f < 0) {
                passedNill = true;
                atNill = false;
            } else if (f == 0) {
                passedNill = false;
                atNill = true;
            } else {
                passedNill = false;
                atNill = false;
            }

            // Stops at a rise from negative to zero or positive, or from zero to positive;
            // example: values 0.2, -0.1, -0.3, 0.4 give a result of 2, the last negative frame.
            for (int spi = 1; spi < requestIncrInFrames; spi++) {
                // The third argument is valueAt's interpolate flag, so whole frames are read;
                // reads past the end give 0.
                f2 = valueAt(sp + spi, cu, useboundcheck);
                if (f2 < 0) {
                    if (!passedNill) {
                        passedNill = true;
                        atNill = false;
                    }
                } else if (f2 == 0) {
                    if (passedNill) {
                        // Decrementing keeps the frame just before the change; the smallest result
                        // over all channels wins.
                        if (--spi < resultIncrInFrames)
                            resultIncrInFrames = spi;
                        break;
                    }
                    atNill = true;
                } else if (atNill || passedNill) {
                    if (--spi < resultIncrInFrames)
                        resultIncrInFrames = spi;
                    break;
                }
            } // for spi
        } // for cu

        // move to the zero crossing if one was found, else optionally search backwards
        if (resultIncrInFrames < Integer.MAX_VALUE) {
            sp += resultIncrInFrames;
        } else if (rewind && sp < maxspos) {
            // rewind is passed as false so the backward search cannot bounce back here.
            sp = seekBackward(sp, requestIncr, false);
        }

        // Keeps the result inside the data whatever the search returned.
        if (sp < 0) sp = 0;
        else if (sp > maxspos) sp = maxspos;

        return sp;
    }

    public int seekBackward(int startspos, int requestDecr, boolean rewind) {
        int cu;
        int sp = startspos;
        float f, f2;
        boolean useboundcheck = false;
        int chcount = sample.channelCount;

        int maxspos = sample.frameCount - 1;
        int requestDecrInFrames, resultDecrInFrames;

        // convert the request from ms to frames, bounded by the sample start
        resultDecrInFrames = Integer.MAX_VALUE;
        // Shortened so the scan never goes below frame 0.
        requestDecrInFrames = getRate() * requestDecr / 1000;
        if (sp - requestDecrInFrames < 0)
            requestDecrInFrames = sp;

        // search the nearest zero crossing over all channels
        for (cu = 0; cu < chcount; cu++) {
            boolean passedNill = false;
            boolean atNill = false;
            f = valueAt(sp, cu, false);
            // Mirror of the forward search: a positive start counts as already above zero, and the
            // scan stops where values fall to zero or below when walking backwards.
            if (f > 0) {
                passedNill = true;
                atNill = false;
            } else if (f == 0) {
                passedNill = false;
                atNill = true;
            } else {
                passedNill = false;
                atNill = false;
            }

            for (int spi = 1; spi < requestDecrInFrames; spi++) {
                f2 = valueAt(sp - spi, cu, useboundcheck);
                if (f2 > 0) {
                    if (!passedNill) {
                        passedNill = true;
                        atNill = false;
                    }
                } else if (f2 == 0) {
                    if (passedNill) {
                        if (--spi < resultDecrInFrames)
                            resultDecrInFrames = spi;
                        break;
                    }
                    atNill = true;
                } else if (atNill || passedNill) {
                    if (--spi < resultDecrInFrames)
                        resultDecrInFrames = spi;
                    break;
                }
            } // for spi
        } // for cu

        // move to the zero crossing if one was found, else optionally search forwards
        if (resultDecrInFrames < Integer.MAX_VALUE) {
            sp -= resultDecrInFrames;
        } else if (rewind && sp > 0) {
            // rewind false again stops a second bounce.
            sp = seekForward(sp, requestDecr, false);
        }

        if (sp < 0) sp = 0;
        else if (sp > maxspos) sp = maxspos;

        return sp;
    }

    public int getChannelCount() {
        return sample.channelCount;
    }

    float valueAt(float sp, int ch, boolean interpolate) {
        Sample s = sample;
        int framesPerChunk = s.framesPerChunk;
        float[][][] allChunks = s.chunks;
        int spi, spe, cue, chunkSizeFrames, recordSize, sample1Pos;
        float[] sampleBufferCue;
        float ofs;
        float v0, v1;

        // boundCheck
        if (sp < 0) return 0;

        spe = ((int) sp);
        ofs = sp - spe;
        recordSize = framesPerChunk;
        // Example: position 20000.25 with 16384 frames per chunk gives chunk 1, offset 3616,
        // fraction 0.25.
        spi = spe % (chunkSizeFrames = recordSize);
        cue = (spe - spi) / chunkSizeFrames;

        // resolve from chunksCues / frameDeltas
        if (cue > allChunks.length - 1) return 0;

        // Positions in a chunk past the end return 0 above; this picks the channel array of that
        // chunk.
        sampleBufferCue = allChunks[cue][ch];

        // boundCheck
        if (spi > sampleBufferCue.length - 1) return 0;

        v0 = sampleBufferCue[spi];

        // interpolation
        if (interpolate && ofs > 0) {
            // Linear mix with the next frame; example: v0 0.4, v1 0.8, fraction 0.25 gives 0.5.
            sample1Pos = sampleBufferCue.length - 1;
            if (spi < sample1Pos) {
                // until EOC...
                v1 = sampleBufferCue[spi + 1];
            } else if (cue < allChunks.length - 1) {
                // taint sample with first sample of next record
                v1 = allChunks[cue + 1][ch][0];
            } else {
                // The last frame of the last chunk has no neighbor, so it is returned unmixed.
                return v0;
            }
            v0 += (v1 - v0) * ofs;
        }

        return v0;
    }

    void setValue(int sp, int ch, float value) {
        Sample s = sample;
        int framesPerChunk = s.framesPerChunk;
        int spi, cue;
        float[][][] allChunks = s.chunks;
        float[] sampleBufferCue;

        if (sp < 0) return;

        // Same chunk mapping as valueAt; positions outside the data are ignored silently.
        spi = sp % framesPerChunk;
        cue = (sp - spi) / framesPerChunk;

        // resolve from chunksCues / frameDeltas
        // out of bounds checks
        if (cue > allChunks.length - 1) return;
        sampleBufferCue = allChunks[cue][ch];
        if (spi > sampleBufferCue.length - 1) return;
        // store value
        sampleBufferCue[spi] = value;
    }
}
