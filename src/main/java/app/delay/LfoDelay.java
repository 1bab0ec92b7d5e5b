/*
 * Cross-feedback delay whose feedback gain is swept by an LFO read from the attached
 * WaveformSelector's buffer, using the base class's single delay time and buffers. The third and
 * fourth controls set the LFO rate and its depth; the rate is passed to processor.setRate, either
 * from a tempo-synced table or as a free rate. In each block the feedback moves between the set
 * gain and feedbackScale by the depth times the LFO level. currentFeedback carries the last value
 * into the next block.
 */
package app.delay;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import audio.dsp.SoftMixMath;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class LfoDelay extends AbstractDelay {

    // the feedback follows the LFO only on samples where (index & mask) == 0
    private static final int lfoUpdateMask = Source.MASK;
    protected float lfoAmount;                // lfo depth 0..1
    protected float currentFeedback = feedbackGain;
    private final float[] lfoTable = new float[18];
    private int lfoRateParam = -128;
    private int lfoDepthParam = -128;


    public LfoDelay(){
        super(1000);
        label = "LFO X-Delay";
        tertiaryLabel = "LFO:rate";
        tertiaryShortLabel = "LFO:r";
        quaternaryLabel = "LFO:depth";
        quaternaryShortLabel = "LFO:d";

        mode = 2;
    }

    private void updateLfoTable(){
        // A quarter of deltaTime / 60; with deltaTime 120 this is 0.5. Each table entry divides it
        // by one noteLengths value, so noteLengths needs at least 18 entries.
        float note = deltaTime * (1 / 60f) / 4f;
        float[] tempNoteLengths = noteLengths;
        float[] tempLfoTable = lfoTable;
        for(int i = 0; i < tempLfoTable.length; ++i){
            float division = tempNoteLengths[i];
            tempLfoTable[i] = (note / division);
        }

        setPrimaryValue(lfoRateParam);
    }

    @Override
    public void onPrimaryChanged(int param){
        if(param == lfoRateParam){
            return;
        }
        lfoRateParam = param;
        float t = useTable ? lfoTable[lfoTableIndex(param)] : lfoRateHz(param);
        processor.setRate(t);
    }

    @Override
    public void onSecondaryChanged(int param){
        if(param == lfoDepthParam){
            return;
        }
        lfoDepthParam = param;
        // lfo depth in 0.01 .. 1
        lfoAmount = 0.01f + param * 0.99f / 100f;
    }

    @Override
    public void onPrimaryReset2(){
        lfoRateParam = -128;
    }

    @Override
    public void onSecondaryReset2(){
        lfoDepthParam = -128;
    }

    @Override
    protected void processBlock(float[][] block, int length){

        boolean enabled = this.enabled;
        float[] waveSelGains = this.processor.buffer;
        float lfo = lfoAmount;

        int writeHead = writeIndex;
        int len = bufferLength;
        int delay = delaySamples;

        float feed = feedbackGain;
        float feedVar = currentFeedback;

        float[] left = block[0];
        float[] right = block[1];
        float[] lBuffer = buffers[0];
        float[] rBuffer = buffers[1];
        int mask = lfoUpdateMask;
        for(int i = 0; i < length; i++){

            int readHead = (writeHead + len - delay) % len;

            // The feedback is recomputed only on samples whose index has all mask bits clear, and
            // is held on the samples in between.
            if(enabled && (i & mask) == 0){
                // map the LFO output from -1..1 to 0..1
                float lfoInc = waveSelGains[i] * .5f + .5f;
                // Blends from feed toward feedbackScale: feed 0.415, ceiling 0.83, depth 0.3 and
                // the LFO at its peak give 0.5395.
                feedVar = feed + (feedbackScale - feed) * lfo * lfoInc;

            	if(feedVar > feedbackScale) feedVar = feedbackScale;
            }

            float dryL = left[i];
            float dryR = right[i];
            float curL = lBuffer[readHead];
            float curR = rBuffer[readHead];
            if(curL > 1.0f) curL = 0.998f;
            else if(curL < -1.0f) curL = -0.998f;
            if(curR > 1.0f) curR = 0.998f;
            else if(curR < -1.0f) curR = -0.998f;

            // crossfeed: each channel's delay line is fed from the other channel
            lBuffer[writeHead] = SoftMixMath.softSum(dryR * feedVar, curR * feedVar);
            rBuffer[writeHead] = SoftMixMath.softSum(dryL * feedVar, curL * feedVar);
            // The output is the dry signal plus the delayed signal, with no separate mix gain.
            left[i] = SoftMixMath.softSum(dryL, curL);
            right[i] = SoftMixMath.softSum(dryR, curR);

            writeHead++;
            if(writeHead >= len) writeHead -= len;
        }
        writeIndex = writeHead;
        currentFeedback = feedVar;
    }

    float lfoRateHz(int param){
        // The free rate starts at 0.01 and adds 49.99 times lightnessToGain(param) / 100.
        return .01f + (FastMath.lightnessToGain(param) * 49.99f / 100f);
    }

    int lfoTableIndex(int param){
        int len = lfoTable.length;
        int temp = (int) (param / (100f / len));
        if(temp >= len) temp = len - 1;
        // The index is reversed so that higher params pick earlier entries: with 18 entries, param
        // 0 gives 17 and param 100 gives 0.
        return (len - 1) - temp;
    }

    @Override
    public void process(){
        super.process();
        updateLfoTable();
    }

    @Override
    public String formatSecondary(int param){
        if(useTable){
            return noteDivisions[lfoTableIndex(param)];
        }
        return NumberFormats.formatFrequencyOrTime(lfoRateHz(param));
    }

    @Override
    public int getMaxValue(){
        return lfoRateParam;
    }

    @Override
    public int getDefaultValue(){
        return lfoDepthParam;
    }

    @Override
    public void attachTo(AudioEncoder synth, WaveformSelector source){
        super.attachTo(synth, source);

        // Initial depth, used until the depth control is first applied.
        lfoAmount = 0.3f;    // lfo depth 0..1

    }

    @Override
    public void reset(){
        super.reset();
        setPrimaryValue(lfoRateParam);
    }

    /** feedback */
    @Override
    public void setSecondaryValueInternal(int param){
        super.setSecondaryValueInternal(param);
        // The swept feedback restarts at the new base gain rather than at the last LFO value.
        currentFeedback = feedbackGain;
    }
}
