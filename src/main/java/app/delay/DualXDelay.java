/*
 * Stereo cross-feedback delay with separate left and right delay times, one shared feedback gain
 * and a dry/wet mix. The four controls map as follows: setValue sets the left delay,
 * setSecondaryValueInternal the right delay, onPrimaryChanged the feedback and onSecondaryChanged
 * the mix. Each caches its last parameter and skips repeats, and the reset hooks store -128 to
 * force the next update. processBlock runs two circular buffers with separate write heads, writes
 * each from the opposite input channel, and mixes the delayed signal back into the block in place.
 * attachTo must run first to set sampleRate and size the buffers.
 */
package app.delay;

import app.effects.EffectBase;
import audio.dsp.SoftMixMath;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class DualXDelay extends EffectBase {

    protected float leftDelayTime, rightDelayTime;
    protected int bufferLength;      // buffer size in samples
    protected float[][] buffers;      // [channel][sample]
    protected int sampleRate;
    private float dryGain, wetGain;
    protected float smoothedLeftDelay = 1000f;
    protected float smoothedRightDelay = 1000f;
    protected float leftFeedback = 0.5f;
    protected float rightFeedback = 0.5f;

    protected int leftWriteIndex = 0;
    protected int rightWriteIndex = 0;

    private final int[] beatOffsets = new int[9];
    private int maxTapIndex = 0;

    protected int lastLeftDelayParam = -128;
    protected int leftDelaySamples = 0; // number of samples to delay the left channel
    protected int lastRightDelayParam = -128;
    protected int rightDelaySamples = 0;

    private int lastRightFeedbackParam = -128;
    private int lastPanParam = -128;

    protected int bufferedMillis;
    protected final float maxDelayMs;
    protected final float feedbackScale;


    public DualXDelay(){
        int calculatedBufferLength = 1000;

        label = "Dual X-Delay";
        primaryLabel = "L:Delay";
        primaryShortLabel = "L:Delay";
        secondaryLabel = "R:Delay";
        secondaryShortLabel = "R:Delay";
        tertiaryLabel = "Feedback";
        tertiaryShortLabel = "Feedb";
        quaternaryLabel = "Mix";
        quaternaryShortLabel = "Mix";

        bufferedMillis = calculatedBufferLength;

        this.maxDelayMs = calculatedBufferLength;
        // For the fixed 1000 ms buffer this is 0.83, the top of the feedback range.
        feedbackScale = 1.0f - this.maxDelayMs * 0.17f / 1000.0f;
        hasDefaultValue = true;
    }

    // feedback, shared by both channels
    @Override
    public void onPrimaryChanged(int select){
        if(select == lastRightFeedbackParam){
            return;
        }
        lastRightFeedbackParam = select;

        // Maps 0..100 onto 0..feedbackScale for both channels at once: param 50 gives 0.415.
        float t = (select * (feedbackScale - 0f)) / 100f + 0f;
        if(t < 0f){
            leftFeedback = rightFeedback = 0f;
        }else{
            leftFeedback = rightFeedback = t;
        }
    }

    // dry/wet mix
    @Override
    public void onSecondaryChanged(int param){
        if(param == lastPanParam){
            return;
        }
        lastPanParam = param;
        // set dry and wet gain
        if(param > 50){
            wetGain = 1.0f;
            dryGain = ((50 - (param - 50)) * 1.0f) / 50;
        }else if(param < 50){
            dryGain = 1.0f;
            wetGain = (param * 1.0f) / 50;
        }else{
            wetGain = 1.0f;
            dryGain = 1.0f;
        }
    }

    @Override
    public void onPrimaryReset(){
        lastLeftDelayParam = -128;
    }

    @Override
    public void onSecondaryReset(){
        lastRightDelayParam = -128;
    }

    @Override
    public void onPrimaryReset2(){
        lastRightFeedbackParam = -128;
    }

    @Override
    public void onSecondaryReset2(){
        lastPanParam = -128;
    }

    protected void updateBeatTaps(){
        // fetch the corresponding time in miliseconds from the table/array
        int i;
        float[] tempNoteLengths = noteLengths;
        int[] tempBeatOffsets = beatOffsets;
        // Four times 60000 / deltaTime ms; each noteLengths entry scales this into one tap, in ms.
        float currentMaxDel = 60000.0f / deltaTime * 4;
        // populate beat offsets, stopping at the first one longer than the buffer
        for(i = 0; i < tempBeatOffsets.length; ++i){
            tempBeatOffsets[i] = (int) (tempNoteLengths[i] * currentMaxDel);
            if(tempBeatOffsets[i] > maxDelayMs){
                break;
            }else{
                maxTapIndex = i;
            }
        }

        // Both delay parameters are re-applied so a new tempo reaches both sample counts.
        updateParameter(lastLeftDelayParam);
        updateSecondaryParameter(lastRightDelayParam);
    }

    float delayMsFromParam(int param){
        float t = param * maxDelayMs / 100.0f;
        if(t < 2) t = 2.0f;
        return t;
    }

    int tapIndexFromParam(int param){
        // Equal steps of 100/9, about 11.1: param 50 gives tap 4, and larger indices are clamped
        // to the last tap that fits the buffer.
        int t = (int) (param / (100f / beatOffsets.length));
        if(t > maxTapIndex) t = maxTapIndex;
        return t;
    }

    protected void processBlock(float[][] block, int len){
        // The write heads and settings are copied into locals for the loop, and the heads are
        // stored back after it.
        int lWrite = leftWriteIndex, rWrite = rightWriteIndex;
        int bufLen = bufferLength;
        int leftDelSamp = leftDelaySamples;
        int rightDelSamp = rightDelaySamples;
        float lFeed = leftFeedback;

        float[] buf = block[0];
        float[] rBuf = block[1];
        float[] lBuffer = buffers[0];
        float[] rBuffer = buffers[1];
        for(int i = 0; i < len; i++){

            // Each read position sits its delay behind its own write head. Adding bufLen keeps the
            // sum non-negative near the start: write 10, delay 22050 and bufLen 44100 give read
            // 22060.
            int lRead = (lWrite + bufLen - leftDelSamp) % bufLen;
            int rRead = (rWrite + bufLen - rightDelSamp) % bufLen;

            float dryL = buf[i];
            float dryR = rBuf[i];

            float curL = lBuffer[lRead];
            float curR = rBuffer[rRead];
            // Delayed samples beyond ±1 are pinned to ±0.998 before reuse, which bounds what
            // re-enters the feedback loop.
            if(curL > 1.0f) curL = 0.998f;
            else if(curL < -1.0f) curL = -0.998f;
            if(curR > 1.0f) curR = 0.998f;
            else if(curR < -1.0f) curR = -0.998f;

            // crossfeed: each channel's delay line is fed from the other channel
            lBuffer[lWrite] = SoftMixMath.softSum(dryR * lFeed, curR * lFeed);
            rBuffer[rWrite] = SoftMixMath.softSum(dryL * lFeed, curL * lFeed);

            // Each output channel combines its own input and its own line's delayed sample,
            // weighted by dryGain and wetGain.
            buf[i] = SoftMixMath.softSum(dryL * dryGain, curL * wetGain);
            rBuf[i] = SoftMixMath.softSum(dryR * dryGain, curR * wetGain);

            lWrite++;
            // Each head wraps at bufLen so that it cycles through its buffer.
            if(lWrite >= bufLen) lWrite -= bufLen;
            rWrite++;
            if(rWrite >= bufLen) rWrite -= bufLen;
        }

        leftWriteIndex = lWrite;
        rightWriteIndex = rWrite;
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
        return lastLeftDelayParam;
    }

    @Override
    public String formatAlternate(int param){
        if(useTable){
            return noteDivisions[tapIndexFromParam(param)];
        }
        // XXX could cache this
        return String.valueOf((int) delayMsFromParam(param)) + "ms";
    }

    @Override
    public int getSecondaryValue(){
        return lastRightDelayParam;
    }

    /**
     * Returns the cached feedback parameter.
     */
    @Override
    public int getMaxValue(){
        return lastRightFeedbackParam;
    }

    /**
     * Returns the cached mix parameter.
     */
    @Override
    public int getDefaultValue(){
        return lastPanParam;
    }

    @Override
    public void attachTo(AudioEncoder synth, WaveformSelector source){
        this.processor = source;

        sampleRate = synth.getOutputRate();
        // The fixed 1000 ms length gives one second of samples at the output rate.
        bufferLength = (int) (sampleRate * (bufferedMillis / 1000f));
        buffers = getBufferArray(synth.getChannels(), bufferLength, 0);
        // Initial mix: the dry signal at full level and the delayed signal at a quarter.
        wetGain = 0.25f;
        dryGain = 1.0f;
    }

    @Override
    public void applyEffect(float[][] in, float[][] unused, // out unused
                            int length){
        smoothedLeftDelay = leftDelayTime;
        smoothedRightDelay = rightDelayTime;
        processBlock(in, length);
    }

    @Override
    public void reset(){
        updateParameter(lastLeftDelayParam);
        updateSecondaryParameter(lastRightDelayParam);
    }

    @Override
    public void resetState(){
        int len = bufferLength;
        // Clears every channel buffer and rewinds both heads, so no old echo is heard.
        for(int c = 0; c < buffers.length; ++c){
            float[] buf = buffers[c];
            for(int i = 0; i < len; ++i){
                buf[i] = 0;
            }
        }
        leftWriteIndex = 0;
        rightWriteIndex = 0;
    }

    // left delay
    @Override
    public void setValue(int param){
        if(param == lastLeftDelayParam){
            return;
        }
        lastLeftDelayParam = param;

        float delayParamVal;
        if(useTable){
            delayParamVal = beatOffsets[tapIndexFromParam(param)];
            if(delayParamVal < 2) delayParamVal = 2;
        }else{
            delayParamVal = delayMsFromParam(param);
        }
        leftDelayTime = delayParamVal;

        // Reduces to sampleRate * ms / 1000: 250 ms at 44100 Hz gives 11025 samples.
        leftDelaySamples = (int) (sampleRate * ((delayParamVal / maxDelayMs) * (maxDelayMs / 1000f)));
    }


    // right delay
    @Override
    public void setSecondaryValueInternal(int param){
        if(param == lastRightDelayParam){
            return;
        }
        lastRightDelayParam = param;
        float delayParamVal;
        if(useTable){
            delayParamVal = beatOffsets[tapIndexFromParam(param)];
            if(delayParamVal < 2) delayParamVal = 2;
        }else{
            delayParamVal = delayMsFromParam(param);
        }
        rightDelayTime = delayParamVal;

        // Same conversion as the left channel, stored separately so the two lines can differ in
        // length.
        rightDelaySamples = (int) (sampleRate * ((delayParamVal / maxDelayMs) * (maxDelayMs / 1000f)));
    }

}
