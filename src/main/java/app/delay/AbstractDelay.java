/*
 * Shared base for stereo delay effects. It keeps one circular buffer per channel, sized from the
 * constructor's maximum delay and the output rate. It turns the delay and feedback controls into a
 * sample count and a gain, and leaves the per-sample loop to subclasses through processBlock. The
 * delay is set either in milliseconds or as a note division, read from a table of beat offsets
 * that updateBeatTaps rebuilds on each process call. attachTo must run before setValue, because
 * the sample count uses sampleRate, and before applyEffect, which needs the buffers.
 */
package app.delay;

import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public abstract class AbstractDelay extends EffectBase {

    protected float delayTime;
    protected int bufferLength;      // buffer size in samples
    protected float[][] buffers;      // [channel][sample]
    protected int sampleRate;
    protected float smoothedDelay   = 1000f;
    protected float feedbackGain = 0.5f;
    protected int    writeIndex    = 0; // sample index for writing
    private final int[] beatOffsets = new int[9];
    private int maxTapIndex = 0;

    protected int lastDelayParam = -128;
    protected int delaySamples = 0; // number of samples to delay sound

    private int lastFeedbackParam = -128;
    protected int bufferedMillis;
    protected final float maxDelayMs;
    protected final float feedbackScale;


    public AbstractDelay(int maxDelayMs){
        // Maximum delays under 20 ms are rejected before any field is set.
        if(maxDelayMs < 20) throw new RuntimeException("ERROR: The minimum bufferedMillis is 20!");
        int calculatedBufferLength = maxDelayMs;

        label = "ABSTACT Delay";
        primaryLabel = "Delay";
        primaryShortLabel = "Delay";
        secondaryLabel = "Feedback";
        secondaryShortLabel = "Feedb";

        bufferedMillis = calculatedBufferLength;

        this.maxDelayMs = calculatedBufferLength;
        // The feedback ceiling shrinks as the buffer grows: for 1000 ms it is 1 - 0.17 = 0.83.
        feedbackScale = 1.0f - this.maxDelayMs * 0.17f / 1000.0f;
        hasDefaultValue = true;
    }

    @Override
    public void onPrimaryReset(){
        // -128 lies outside the 0..100 parameter range, so the next setValue passes its equality
        // check and recomputes the delay.
        lastDelayParam = -128;
    }

    @Override
    public void onSecondaryReset(){
        lastFeedbackParam = -128;
    }

    protected void updateBeatTaps(){
        // fetch the corresponding time in miliseconds from the table/array
        int i;
        float[] tempNoteLengths = noteLengths;
        int[] tempBeatOffsets = beatOffsets;
        // This is four times 60000 / deltaTime; with deltaTime 120 it gives 2000 ms, and each
        // noteLengths entry scales that into one tap time in ms.
        float currentMaxDel = 60000.0f / deltaTime * 4;
        // populate beat offsets, stopping at the first one longer than the buffer
        for(i = 0; i < tempBeatOffsets.length; ++i){
            tempBeatOffsets[i] = (int) (tempNoteLengths[i] * currentMaxDel);
            if(tempBeatOffsets[i] > maxDelayMs){
                break;
            }else{
                // maxTapIndex ends as the last index whose tap still fits within maxDelayMs, and
                // tapIndexFromParam clamps to it.
                maxTapIndex = i;
            }
        }

        // The stored delay parameter is re-applied so that a tempo change reaches delayTime and
        // delaySamples.
        updateParameter(lastDelayParam);
    }

    float delayMsFromParam(int param){
        // Linear map from 0..100 onto 0..maxDelayMs with a 2 ms floor: with 1000 ms, param 50
        // gives 500 ms and param 0 gives 2 ms.
        float t = param * maxDelayMs / 100.0f;
        if(t < 2) t = 2.0f;
        return t;
    }

    int tapIndexFromParam(int param){
        // Splits 0..100 into beatOffsets.length equal steps of about 11.1: param 50 gives index 4,
        // and param 100 gives 9, which the next line cuts to maxTapIndex.
        int t = (int) (param / (100f / beatOffsets.length));
        if(t > maxTapIndex) t = maxTapIndex;
        return t;
    }

    @Override
    public void process(){
        updateBeatTaps();
    }

    @Override
    public String formatValue(int value){
        if(useTable){
            return noteDivisions[tapIndexFromParam(value)];
        }
        // XXX could cache this
        return String.valueOf((int) delayMsFromParam(value)) + "ms";
    }


    @Override
    public int getPrimaryValue(){
        return lastDelayParam;
    }

    @Override
    public int getSecondaryValue(){
        return lastFeedbackParam;
    }

    @Override
    public void attachTo(AudioEncoder synth, WaveformSelector source){
        this.processor = source;

        sampleRate = synth.getOutputRate();
        // One sample per millisecond of bufferedMillis at the output rate; 1000 ms at 44100 Hz
        // gives 44100 samples.
        bufferLength = (int) (sampleRate * (bufferedMillis / 1000f));
        buffers = getBufferArray(synth.getChannels(), bufferLength, 0);
    }

    @Override
    public void applyEffect(float[][] in, float[][] unused, // out unused
                            int length){
        smoothedDelay = delayTime;
        processBlock(in, length);
    }

    @Override
    public void reset(){
        updateParameter(lastDelayParam);
    }

    @Override
    public void resetState(){
        int len = bufferLength;
        for(int c = 0; c < buffers.length; ++c){
            float[] buf = buffers[c];
            for(int i = 0; i < len; ++i){
                buf[i] = 0;
            }
        }
        writeIndex = 0;
    }

    @Override
    public void setValue(int param){
        if(param == lastDelayParam){
            return;
        }
        lastDelayParam = param;

        float delayParamVal;
        if(useTable){
            delayParamVal = beatOffsets[tapIndexFromParam(param)];
            if(delayParamVal < 2) delayParamVal = 2;
        }else{
            delayParamVal = delayMsFromParam(param);
        }
        delayTime = delayParamVal;

        // Reduces to sampleRate * delay / 1000: 500 ms at 44100 Hz gives 22050 samples, and the
        // 1000 ms maximum spans the whole buffer.
        delaySamples = (int) (sampleRate * ((delayParamVal / maxDelayMs) * (maxDelayMs / 1000f)));
    }


    @Override
    public void setSecondaryValueInternal(int param){
        if(param == lastFeedbackParam){
            return;
        }

        lastFeedbackParam = param;

        // Scales 0..100 linearly onto 0..feedbackScale; with a ceiling of 0.83, param 50 gives
        // 0.415. A negative param gives zero feedback.
        float t = (param * (feedbackScale - 0f)) / 100f + 0f;
        if(t < 0f) feedbackGain = 0f;
        else feedbackGain = t;
    }

    /**
     * Runs in place on the block. In the subclasses shown, it reads delaySamples behind writeIndex
     * and stores the advanced writeIndex back.
     */
    protected abstract void processBlock(float[][] buffer, int len);

}
