/*
 * Renders a SampleBuffer into a stereo float block, reading its chunked frames forward or backward
 * at a pitch-scaled step with linear interpolation between frames. Gains, pitch parts, fade and
 * envelope settings are public fields that reset restores to defaults, and render reads all of
 * them on each call. Envelope and fade gain are recomputed whenever the frame counter ANDed with
 * Source.MASK is zero. getFadeStart and getFadeLength turn startRatio and lengthRatio into a fade
 * window of at least 200 frames. After each call, render stores in SourceInfo how far it advanced
 * and how many frames it counted.
 */
package sampler;

import app.audio.util.FastMath;
import audio.filter.Source;

public class Voice2 {
    /**
     * reverse picks the read direction, while the separate reversed flag picks whether the fade
     * rises or falls; curved shapes the fade through curveTable.
     */
    public boolean useFade, reverse, curved, reversed, useEnvelope;
    public float fadeCurve = 1.0F;

    /**
     * Indexed from 0 to 1000 by the curved fade.
     */
    static final float[] curveTable = FastMath.LIGHTNESS_GAIN_TABLE_NORMALIZED;
    public Source envelope;
    public SampleBuffer sample;
    public float gainLeft = 1, gainRight = 1, startRatio = 0f, lengthRatio = 1f, pitch = 1f, pitchOffset = 0f, pitchBend = 0;
    /**
     * Static, so one setting holds for every Voice2; when set, both gains take the larger of the
     * two.
     */
    public static boolean linked = false;
    public boolean normalize = false;

    private final static int controlMask = Source.MASK;

    /**
     * out needs two arrays of at least nrOfOutputSamples entries, and sourcePos is a frame
     * position in the buffer's output-rate frames; frames after an early stop are not written.
     */
    public void render(float[][] out, float sourcePos, int nrOfOutputSamples, SourceInfo sourceInfo) {

        // buffer
        SampleBuffer buffer = sample;
        // A buffer still loading yields silence: out is left untouched and both SourceInfo fields
        // are 0.
        if (buffer.loading) {
            sourceInfo.volume = 0;
            sourceInfo.sampleRate = 0;
            return;
        }

        float length = buffer.length;


        // check if end
        if (sourcePos >= length) {
            sourceInfo.volume = 0;
            sourceInfo.sampleRate = 0;
            return;
        }


        // channels
        int ch = buffer.channels;


        // gain
        float gainLeft = this.gainLeft, gainRight = this.gainRight;
        // E.g. gains 0.8 and 0.5 both become 0.8.
        if (linked) {
            if (gainLeft > gainRight) {
                gainRight = gainLeft;
            } else {
                gainLeft = gainRight;
            }
        }
        if (normalize) {
            gainLeft *= buffer.volumeScale;
            gainRight *= buffer.volumeScale;
        }

        // EG
        Source eg = envelope;
        boolean controlEnv = useEnvelope && eg != null;
        boolean reversed = reverse;

        // read position: index and fraction within the current chunk
        int chunkFrames = buffer.chunkFrames;
        short[][][] chunks = buffer.samples;
        int pCH;
        float pCHF, w;
        int currentChunk;

        if (reversed) {
            // position from end of playable range
            float tmpPCH = length - sourcePos - 1;

            // split into integer + fractional
            int tmpPCHN = (int) tmpPCH;
            w = tmpPCH - tmpPCHN;

            // Assumes every chunk before this one holds chunkFrames frames; e.g. frame 20000 with
            // 16383 frames per chunk is chunk 1, index 3617.
            pCH = tmpPCHN % chunkFrames;
            pCHF = pCH + w;

            // determine chunk index from frame index
            currentChunk = (tmpPCHN - pCH) / chunkFrames;

        } else {
            // forward playback
            int tmpPCHN = (int) sourcePos;
            w = sourcePos - tmpPCHN;

            pCH = tmpPCHN % chunkFrames;
            pCHF = pCH + w;

            currentChunk = (tmpPCHN - pCH) / chunkFrames;
        }
        boolean fade = useFade;
        float fadeOffset=0,fadeRange=0;float fadeCurveAmount=1;boolean fadeCurved=false,fadePhase=false;
        if (fade) {
            int fadeOff = getFadeStart();
            int fadeRan = getFadeLength();

            fadeCurved = curved;
            fadePhase = this.reversed;


            fadeCurveAmount = fadeCurve;
            // fadeOffset is the fade length minus one and acts as the divisor, while fadeRange is
            // the position relative to the fade start; the pitch sum advanced is added to it at
            // each update.
            fadeOffset = fadeRan - 1;
            fadeRange = -fadeOff + sourcePos;

        }



        // calc pitch
        float realPitch = pitch;
        if (pitchOffset != 0)
            realPitch += pitchOffset;
        if (pitchBend != 0)
            realPitch += pitchBend;
        short[][] chunk = chunks[currentChunk];
        short[] srcSamplesLeft = chunk[0], srcSamplesRight = ch == 1 ? null : chunk[1];
        int chunkLength = srcSamplesLeft.length;
        float[] outPutLeft = out[0], outPutRight = out[1];
        // cycles counts the frames written; eg_sampleCycles counts the frames read and also serves
        // as the envelope buffer index.
        int cycles, eg_sampleCycles = 0, mask = controlMask;
        boolean controlOnce = controlEnv || fade;
        // 3.051851e-05 is about 1 / 32767 and scales short values to roughly -1..1; it is also the
        // gain used when no fade is active.
        float v1, v2, left, right, gain = 3.051851e-05f, gainL = gainLeft, gainR = gainRight;
        float advanced = 0;

        // source loop
        for (cycles = 0; cycles < nrOfOutputSamples; ) {

            // envelope & fade
            if (controlOnce && (eg_sampleCycles & mask) == 0) {

                // envelope
                if (controlEnv) {
                    float val = 0.5f * eg.buffer[eg_sampleCycles], g = eg.gain;
                    // The result is 1 - G + G * (0.5 * v + 0.5 * G). With an eg.gain of 0 the
                    // result is 1, and with an eg.gain of 1 a buffer value of 1 gives 1 and a
                    // value of -1 gives 0.
                    g = g * (val + 0.5f * g);
                    g = 1f - eg.gain + g;
                    gainR = g * gainRight;
                    gainL = g * gainLeft;
                }

                // fade
                if (fade) {

                    float range = fadeRange + advanced;
                    // Without fadePhase the distance is counted back from the fade end, so the
                    // gain falls from 1 at the fade start to 0 at its end; with fadePhase it
                    // rises.
                    if (!fadePhase) {
                        range = fadeOffset - range;
                    }

                    gain = 0;

                    min:
                    {
                        // E.g. a fade of length 201 starting at 0, at position 50 without
                        // fadePhase: range is 200 - 50 = 150, so amt is 0.75. Before the window
                        // the gain is 0 and after it 1.
                        float factor = 1f / fadeOffset;
                        float amt = factor * range;
                        if (amt < 0)
                            break min;
                        if (amt > 1) {
                            gain = 1;
                            break min;
                        }

                        if (fadeCurved) {
                            // The position in the table is amt * 1000, blended between two
                            // neighbouring entries; e.g. 0.7505 reads entries 750 and 751 half and
                            // half.
                            float amt1 = amt * 1000f;
                            int i = (int) amt1;

                            if (i < 1000) {
                                float fraction = amt1 - i;

                                amt = (1f - fraction) * curveTable[i] + fraction * curveTable[i + 1];
                            } else {
                                amt = curveTable[i];
                            }
                        }

                        gain = amt;

                        // fadeCurve sets the depth of the fade: 0 keeps unity gain and 1 gives the
                        // full fade; e.g. gain 0.75 with depth 0.5 gives 0.875.
                        gain = 1f-(1f-gain)*fadeCurveAmount;
                        if (gain < 0) {
                            gain = 0;
                        }
                    }

                    gain = gain * 3.051851e-05f;
                }
            }

            // A read index past the chunk end stops rendering early.
            if (pCH >= chunkLength)
                break;

            eg_sampleCycles++;
            // advanced sums the pitch steps, i.e. the source frames travelled during this call.
            advanced += realPitch;

            if (ch == 1) {
                v1 = srcSamplesLeft[pCH];
                if (w > 0) {
                    // The increment of pCH here only reaches the next frame for the blend; pCH is
                    // set again from nextIndex at the end of the loop.
                    if (pCH < chunkLength - 1) {
                        pCH++;
                        v2 = (v1 + (w * (srcSamplesLeft[pCH] - v1))) * gain;
                    } else {
                        // interpolate towards the first sample of the next chunk
                        if (currentChunk < chunks.length - 1) {
                            v1 = (v1 + (w * (chunks[currentChunk + 1][0][0] - v1)));
                        }
                        v2 = v1 * gain;
                    }
                } else {
                    v2 = v1 * gain;
                }
                outPutLeft[cycles] = v2 * gainL;
                outPutRight[cycles] = v2 * gainR;
            } else {
                v1 = srcSamplesLeft[pCH];
                v2 = srcSamplesRight[pCH];
                if (w > 0) {
                    if (pCH < chunkLength - 1) {
                        pCH++;
                        left = (v1 + (w * (srcSamplesLeft[pCH] - v1))) * gain;
                        right = (v2 + (w * (srcSamplesRight[pCH] - v2))) * gain;
                    } else {
                        // interpolate towards the first sample of the next chunk
                        if (currentChunk < chunks.length - 1) {
                            short[][] nextChunk = chunks[currentChunk + 1];
                            float nextLeft = nextChunk[0][0];
                            float nextRight = nextChunk[1][0];
                            left = (v1 + (w * (nextLeft - v1))) * gain;
                            right = (v2 + (w * (nextRight - v2))) * gain;
                        } else {
                            left = v1 * gain;
                            right = v2 * gain;
                        }
                    }
                } else {
                    left = v1 * gain;
                    right = v2 * gain;
                }
                outPutLeft[cycles] = left * gainL;
                outPutRight[cycles] = right * gainR;
            }

            // advance read position
            int nextIndex;
            if (reversed) {
                float pos = pCHF - realPitch;
                int whole = (int) pos;
                // Rounds toward negative infinity for negative positions; e.g. -0.25 gives whole
                // -1 and fraction 0.75, and moving into the previous chunk of 16383 frames gives
                // 16382.75, i.e. index 16382.
                if (pos < 0 && pos != whole) {
                    whole--;
                }
                w = pos - whole;
                if (whole < 0) {
                    if (--currentChunk < 0)
                        break;
                    chunk = chunks[currentChunk];
                    srcSamplesLeft = chunk[0];
                    // Only stereo buffers replace the right array; mono keeps null, which is never
                    // read.
                    srcSamplesRight = ch == 2 ? chunk[1] : srcSamplesRight;
                    chunkLength = srcSamplesLeft.length;
                    nextIndex = (int) (pCHF = chunkLength + pos);
                } else {
                    pCHF = pos;
                    nextIndex = whole;
                }
            } else {
                // E.g. 16382.5 plus a pitch of 1.0 is 16383.5, past a 16383-frame chunk, so
                // reading goes on at 0.5 in the next chunk; passing the last chunk stops the loop.
                pCHF += realPitch;
                nextIndex = (int) pCHF;
                w = pCHF - nextIndex;
                if (nextIndex >= chunkLength) {
                    currentChunk++;
                    pCHF -= (float) chunkLength;
                    nextIndex = (int) pCHF;
                    if (currentChunk >= buffer.chunks)
                        break;
                    chunk = chunks[currentChunk];
                    srcSamplesLeft = chunk[0];
                    srcSamplesRight = ch == 2 ? chunk[1] : srcSamplesRight;
                    chunkLength = srcSamplesLeft.length;
                }
            }

            cycles++;
            pCH = nextIndex;
        }

        // The caller receives the source distance travelled in volume and the frame count in
        // sampleRate.
        sourceInfo.volume = advanced;
        sourceInfo.sampleRate = eg_sampleCycles;

    }

    /**
     * sample is left as it is, so a voice keeps its buffer across resets.
     */
    public void reset() {
        gainLeft = 1f;
        gainRight = 1f;
        startRatio = 0.0f;
        lengthRatio = 1f;
        pitch = 1f;
        pitchOffset = 0f;
        pitchBend = 0f;
        reverse = false;
        useFade = false;
        curved=false;
        reversed=false;
        fadeCurve=1f;
        normalize=false;
        envelope=null;
        useEnvelope=false;
    }
    public int getFadeStart() {
        // E.g. length 1000 and startRatio 0.9 give 900, which leaves fewer than 200 frames, so the
        // start moves back to 800; sounds shorter than 200 frames start at 0.
        int sampleLength = sample.length;
        int startFrame = (int) (sampleLength * startRatio);
        if (sampleLength - startFrame < 200) {
            startFrame = sampleLength - 200;
            if (startFrame < 0)
                startFrame = 0;
        }
        return startFrame;
    }
    public int getFadeLength() {
        int sampleLength = sample.length;
        // The rest after the start, scaled by lengthRatio, then clamped between 200 and the sample
        // length; e.g. 1000 frames, startRatio 0.5 and lengthRatio 0.1 give 50, which rises to
        // 200. This uses the start before the 200-frame adjustment of getFadeStart.
        int length = (int) ((sampleLength - startRatio * sampleLength) * lengthRatio);
        if (length < 200) {
            length = 200;
        }
        if (length > sampleLength)
            length = sampleLength;
        return length;
    }
    public int getFadeEnd() {
        // Sum of the two values above, each computed on its own.
        return getFadeLength() + getFadeStart();
    }

    public Voice2() {
        // Defaults come from reset; sample must be set before render is called.
        reset();
    }
}
