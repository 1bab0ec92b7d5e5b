package synth;

import audio.filter.Source;
import sampler.SampleBuffer;
import sampler.SourceInfo;

/**
 * A sample-based {@link Oscillator} subclass that requires a sample.
 *
 * <p>Features:
 * <ul>
 *   <li>Interpolated and rate-adjusted playback</li>
 *   <li>Looping with optional ping-pong</li>
 *   <li>Per-channel gains and channel linking</li>
 *   <li>Soft-clip drive and modulation support</li>
 * </ul>
 */
public class SamplePlayer extends Oscillator {

    /** Audio sample buffer containing the source audio data */
    public SampleBuffer sampleData;

    /** Gains for the left and right channel */
    public float gainLeft = 1;
    public float gainRight = 1;

    /** When true, both channel gains are multiplied by the buffer's volume scale */
    public boolean scaled = false;

    /** Loop mode: -1 = disabled, 0 = forward, 1 = ping-pong */
    public int loopMode = -1;
    /** Sample index where looping starts */
    public float loopStart = -1;
    /** Sample index where looping ends */
    public float loopEnd = -1;
    /** Internal state for ping-pong reversal direction */
    private boolean pingPong = false;
    /** When true, resets internal loop direction */
    boolean needsRestart = false;
    /** If true and not looping, playback stops past loopEnd */
    public boolean holdAtEnd = false;
    /** When true, both channels use the larger of the two channel gains */
    public static boolean linkChannels;

    /** Gate for periodic modulation updates */
    private static final int skipMask = Source.MASK;

    /** Reciprocal set by setPeriodScale; multiplies the level into a per-frame step */
    private float periodScale;

    /** Drive amount for the soft clipper, derived from gainSquared */
    protected float filterAmount = 0;

    /** Output scale applied after soft clipping */
    protected float filterScale = 1;

    float spareLevel = 0;

    /** Squared modulation amount kept between recomputations */
    float cachedGain = 0;

    /**
     * Constructs a new SamplePlayer with default configuration.
     */
    public SamplePlayer() {
        // logEnabled is off, so scaledLevel is never updated for a player, and maxStage is 0.
        super(false);
        resetControls();
    }

    /**
     * Computes the playback step for a given frame and updates the drive settings.
     *
     * @param i               frame index
     * @param nextStep        true if the modulation amount is recomputed
     * @param src             modulation sources
     * @param mod             modulation settings
     * @param steeringData    true if per-frame modulation values are present
     * @param steeringPattern per-frame modulation values
     * @param steeringRatio   ratio scaling the modulation
     * @param lowerScale      base amount the scaled sources are added to
     * @param higherScale     factor applied to the step
     * @return the playback step
     */
    protected final float computeVoiceGain(int i, boolean nextStep, Source[] src, Modulation[] mod,
                                           boolean steeringData, float[] steeringPattern, float steeringRatio, float lowerScale, float higherScale) {
        float gain;

        // Only this path reads the stage. Stages 0, 2 and 4 use the signed deviation brms. Stages
        // 1 and 3 use bms, which maps battSign from [-1, 1] to [0, 1]. Any other stage gives a
        // step of 1.
        if (steeringData) {
            int stage = this.stage;
            float battSign = steeringPattern[i];
            float arp, arpPos, arpNeg;

            // Without a recompute, the squared amount from the last recompute is reused.
            if (nextStep) {
                // Add the scaled sources to the base amount, capped at 1
                float battLevel = lowerScale;
                for (int k = 0, slen = src.length; k < slen; k++) {
                    if (!mod[k].scaled) continue;
                    final Source s = src[k];
                    float brs = s.looping ? 0.5f + s.buffer[i] * 0.5f : s.buffer[i];
                    battLevel += brs * s.gain;
                    // Only the upper bound is enforced. arp is a square, so it is never negative.
                    if (battLevel > 1) battLevel = 1;
                }
                arp = battLevel * battLevel;
                arpPos = battSign * (arp);
                arpNeg = (0.5f + 0.5f * battSign) * (arp);
                cachedGain = arp;
            } else {
                arp = cachedGain;
                arpPos = battSign * arp;
                arpNeg = (0.5f + 0.5f * battSign) * arp;
            }

            // Stages 3 and 4 use the reciprocal of the ratio
            final float normFactor;
            if (stage != 3 && stage != 4) {
                normFactor = steeringRatio * 12f;
            } else {
                normFactor = 8000f / (steeringRatio);
            }

            float brms = 0;
            float bms = 0;
            if (arp > 0) {
                brms = arpPos * normFactor;
                bms = arpNeg * normFactor;
            }

            switch (stage) {
                case 0: {
                    gain = outputLevel * higherScale;
                    gain = gain + brms * gain;
                    break;
                }
                case 3: {
                    gain = outputLevel + bms;
                    if (gain < 0) gain = -gain;
                    gain = gain * higherScale;
                    break;
                }
                case 4: {
                    gain = outputLevel + brms;
                    if (gain < 0) gain = -gain;
                    gain = gain * higherScale;
                    break;
                }
                case 1: {
                    float lfov1 = outputLevel;
                    float lfov = bms;
                    // Dividing for negative deviations makes a deviation of -1 halve the level and
                    // +1 double it.
                    if (lfov < 0) lfov1 /= (1 - lfov);
                    else lfov1 *= (1 + lfov);
                    gain = lfov1 * higherScale;
                    break;
                }
                case 2: {
                    float lfov1 = outputLevel;
                    float lfov = brms;
                    if (lfov < 0) lfov1 /= (1 - lfov);
                    else lfov1 *= (1 + lfov);
                    gain = lfov1 * higherScale;
                    break;
                }
                default:
                    gain = 1;
            }
        } else {
            gain = outputLevel * higherScale;
        }

        // For gainSquared 0.25: drive is 4, so higherScale in renderSamples becomes 5, and
        // filterScale is 0.95. These values feed the soft clip of the frames that follow.
        float loudnessHelper = gainSquared;
        filterAmount = 0.4f * loudnessHelper * 40.0f;
        filterScale = (1 - 0.2f * loudnessHelper);
        return gain;
    }

    /**
     * Renders interpolated frames from the loaded buffer into the output channels.
     *
     * @param output    output channels (left, right)
     * @param sample    start position in sample frames
     * @param steered   optional per-frame modulation values, or null
     * @param average   base amount passed to computeVoiceGain
     * @param period    ratio passed to computeVoiceGain
     * @param bufferMax number of frames to render
     * @param info      receives the distance moved and the number of frames rendered
     */
    public void renderSamples(float[][] output, float sample, float[] steered, float average, float period, int bufferMax, SourceInfo info) {
        final SampleBuffer nextData = sampleData;
        // A buffer that is still loading renders zero frames, and VoiceCursor fills the block with
        // silence.
        if (nextData.loading) {
            info.volume = 0;
            info.sampleRate = 0;
            return;
        }
        boolean steeringData = steered != null;
        boolean forceOne = this.dirty;
        final int sampleLength = nextData.length;
        final Source[] src = this.sources;
        final Modulation[] mod = this.modulators;
        float lowerScale = this.filterScale;
        float higherScale = this.filterAmount + 1;
        boolean nextStep = higherScale > 1;
        if (sample >= sampleLength) {
            info.volume = 0;
            info.sampleRate = 0;
            return;
        }

        final boolean linked = linkChannels;

        final int channelCount = nextData.channels;
        float leftGain = gainLeft;
        float rightGain = gainRight;
        // Both channels take the larger gain.
        if (linked) {
            if (leftGain > rightGain) {
                rightGain = leftGain;
            } else leftGain = rightGain;
        }

        if (scaled) {
            final float scaleFactor = nextData.volumeScale;
            leftGain *= scaleFactor;
            rightGain *= scaleFactor;
        }
        int chunkIndex;
        int chunkLength;
        int iter; // current sample index within current sample chunk
        float xip; // current position within current sample chunk

        // Positions map to chunks of bytePacket frames. With 4096 and sample 10000.5: chunkIndex
        // 2, iter 1808, xip 1808.5.
        final int bytePacket = nextData.chunkFrames;
        final short[][][] sampleBuffers = nextData.samples;
        iter = (int) sample;
        float interp = (sample - iter);
        int rem = iter % bytePacket;
        xip = rem + interp;
        chunkIndex = (iter - rem) / bytePacket;
        iter = rem;
        // periodScale is 1 / v, so a level equal to v advances one source frame per output frame.
        float step = this.outputLevel * this.periodScale;

        // ── locate current sample block within the buffer ────────────────────────────────
        short[] samples;
        short[] samp;
        {
            short[][] ss = sampleBuffers[chunkIndex];
            samp = ss[0];
            samples = (channelCount == 1) ? null : ss[1];
            chunkLength = samp.length;
        }

        float[] left = output[0];
        float[] right = output[1];

        final int mask = skipMask;
        final int lMode = loopMode;
        final boolean looping = lMode != -1;
        final float startSample = this.loopStart;
        final float endSample = this.loopEnd;
        boolean reversed = this.pingPong;
        // The ping-pong direction carries over from the last block. It is dropped when looping is
        // off, when the position is before the loop start, or after a restart. Otherwise the step
        // is negated so playback keeps moving backward.
        if (reversed) {
            if (!looping || (sample + 0 < startSample) || needsRestart) {
                needsRestart = false;
                reversed = false;
            } else {
                step = -step;
            }
        }
        final boolean endWithSound = this.holdAtEnd;
        float moved = 0;
        int frames = 0;
        for (int l = 0; l < bufferMax; l++) {
            boolean nextStepInternal;
            if ((frames & mask) == 0) {
                nextStepInternal = true;
            } else {
                nextStepInternal = false;
            }

            // computeGain runs only on gated frames. Steering data or a dirty flag forces a
            // recompute on every frame until forceOne is cleared. The returned step is positive
            // except in stages 0, 1 and 2, and it is negated here to keep the current direction.
            if ((nextStepInternal && computeGain(frames, src, mod)) || steeringData || forceOne) {
                step = computeVoiceGain(frames, nextStepInternal, src, mod, steeringData, steered, period, average, this.periodScale);
                lowerScale = this.filterScale;
                higherScale = this.filterAmount + 1;

                nextStep = higherScale > 1;
                if (reversed) {
                    step = -step;
                }
                forceOne = steeringData;
            }

            // Stop before writing, so frames counts only rendered frames and VoiceCursor silences
            // the rest.
            if (iter >= chunkLength) {
                break;
            }

            frames++;
            // moved is the signed distance from the start position, and the loop tests below use
            // it.
            moved += step;
            if (channelCount == 1) { // mono

                float samout = samp[iter];
                //	linear interpolation
                if (interp > 0) {
                    if (iter < chunkLength - 1) {
                        samout = samout + interp * (samp[iter + 1] - samout);
                    } else { // last frame of the chunk: interpolate toward the next chunk
                        // In the last chunk there is no next frame to interpolate toward, so the
                        // sample is used as is.
                        if (chunkIndex < sampleBuffers.length - 1) {
                            samout += (interp * (sampleBuffers[chunkIndex + 1][0][0] - samout));
                        }
                    }
                }

                // 16-bit sample to float
                samout = samout * 3.051851e-05F;
                if (nextStep) {
                    // soft clipping of the driven signal
                    float driven = samout * higherScale;
                    // The cubic gives 1.1 * 1.25 - 0.2 * 1.953125 = 0.984375 at 1.25, so the clamp
                    // meets it without a jump.
                    samout = (driven <= -1.25f ? -0.984375f : driven >= 1.25f ? 0.984375f : 1.1f * driven - 0.2f * driven * driven * driven)
                            * lowerScale;
                }

                left[l] = samout * leftGain;
                right[l] = samout * rightGain;

            } else { //stereo
                float samout = samp[iter];
                float samout2 = samples[iter];
                if (interp > 0) {
                    if (iter < chunkLength - 1) {
                        int i = iter + 1;
                        float temp1 = samp[i];
                        float temp2 = samples[i];
                        samout += ((temp1 - samout) * interp);
                        samout2 = (samout2 + (temp2 - samout2) * interp);

                    } else { // last frame of the chunk: interpolate toward the next chunk
                        if (chunkIndex < sampleBuffers.length - 1) {
                            short[][] ss = sampleBuffers[chunkIndex + 1];
                            float temp1 = ss[0][0];
                            float temp2 = ss[1][0];
                            samout += ((temp1 - samout) * interp);
                            samout2 = (samout2 + (temp2 - samout2) * interp);
                        }
                    }
                }
                samout = samout * 3.051851e-05F;
                samout2 = samout2 * 3.051851e-05F;

                if (nextStep) {
                    float driven = samout * higherScale;
                    samout = (driven <= -1.25f ? -0.984375f : driven >= 1.25f ? 0.984375f : driven * 1.1f - driven * 0.2f * driven * driven)
                            * lowerScale;
                    float driven2 = samout2 * higherScale;
                    samout2 = (driven2 <= -1.25f ? -0.984375f : driven2 >= 1.25f ? 0.984375f : 1.1f * driven2 - 0.2f * driven2 * driven2 * driven2)
                            * lowerScale;
                }

                left[l] = samout * leftGain;
                right[l] = samout2 * rightGain;

            }

            xip += step;
            iter = (int) xip;
            interp = (xip - iter);

            if (looping) {
                if (lMode == 0) {
                    if (sample + moved > endSample) {    // past the loop end: jump back to the loop start
                        // Subtract the loop length. With start 100 and end 199 the length is 100,
                        // so 200.5 becomes 100.5. The chunk is then recomputed from the absolute
                        // position.
                        moved -= (endSample + 1 - startSample);

                        float extra = sample + moved;
                        int pos = (int) extra;
                        interp = (extra - pos);

                        iter = pos % bytePacket;
                        xip = iter + interp;
                        chunkIndex = (pos - iter) / bytePacket;

                        short[][] ss = sampleBuffers[chunkIndex];
                        samp = ss[0];
                        if (channelCount == 2) samples = ss[1];
                        chunkLength = samp.length;
                    }
                } else if (lMode == 1) { // ping pong
                    if (!reversed) {
                        float extra = sample + moved;
                        if (extra > endSample) {
                            // Mirror the overshoot d back from the end. With end 199, 200.5
                            // becomes 197.5. xip and moved both shift by 2d, and any chunk
                            // crossing is handled below.
                            float temp1 = extra - endSample;
                            xip = xip - temp1 - temp1;
                            moved = moved - temp1 - temp1;

                            iter = (int) xip;
                            interp = (xip - iter);

                            step = -step;
                            reversed = true;
                        }
                    } else {
                        float temp1 = (sample + moved);
                        if (temp1 < startSample) {
                            float temp2 = (startSample - temp1);
                            xip = xip + temp2 + temp2;
                            moved = moved + temp2 + temp2;

                            iter = (int) xip;
                            interp = (xip - iter);

                            step = -step;
                            reversed = false;
                        }
                    }
                }
            } else {
                // Non-looping playback stops past loopEnd only when holdAtEnd is set.
                if (endWithSound && sample + moved > endSample) {
                    break;
                }
            }

            if (iter >= chunkLength) { // moved past the end of the chunk
                chunkIndex++;
                // Subtracting keeps the fractional offset for the next chunk. Running past the
                // last chunk ends the block.
                xip -= chunkLength;

                iter = (int) xip;
                if (chunkIndex >= nextData.chunks) {
                    break;
                }
                short[][] ss = sampleBuffers[chunkIndex];
                samp = ss[0];
                if (channelCount == 2) samples = ss[1];
                chunkLength = samp.length;
            } else if (iter < 0) {
                if (chunkIndex - 1 < 0) {

                    // Before the first chunk, the position reflects around 0 and the direction is
                    // forced forward.
                    float back = 0 - xip; // reflect off the start of the sample
                    xip = xip + back + back;
                    moved = moved + back + back;

                    iter = (int) xip;
                    interp = (xip - iter);
                    if (step < 0) {
                        step = -step;
                    }
                    reversed = false;
                } else {
                    short[][] ss = sampleBuffers[chunkIndex - 1];
                    samp = ss[0];
                    if (channelCount == 2) samples = ss[1]; // drop down to the previous chunk
                    chunkLength = samp.length;

                    xip = chunkLength + xip;

                    iter = (int) xip;
                    chunkIndex--;
                }

            }
        }
        // Only steering data keeps dirty set, so the next block recomputes on its first frame. The
        // ping-pong direction is saved for the next block.
        dirty = forceOne;
        pingPong = reversed;
        // The signed distance and the frame count are returned to the caller.
        info.volume = moved;
        info.sampleRate = frames;
    }

    /**
     * needsRestart, linkChannels, sampleData and the modulation state are left untouched.
     */
    public void resetControls() {
        gainLeft = 1;
        gainRight = 1;
        scaled = false;

        loopMode = -1;
        loopStart = -1;
        loopEnd = -1;
        pingPong = false;
        holdAtEnd = false;
    }

    public void setPeriodScale(float v) {
        this.periodScale = 1 / v;
        this.dirty = true;
    }
}
