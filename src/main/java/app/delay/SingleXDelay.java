/*
 * Single-time cross-feedback delay built on the base class, adding a mix control on
 * onPrimaryChanged that weights the dry and delayed signals in processBlock. Each channel's line
 * is fed from the opposite input, and one read position serves both lines.
 */
package app.delay;

import audio.dsp.SoftMixMath;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class SingleXDelay extends AbstractDelay {

    private float leftLevel, rightLevel;
    private int lastPanParam = -128;

    public SingleXDelay(){
        super(1000);
        label = "Single X-Delay";
        tertiaryLabel = "Mix";
        tertiaryShortLabel = "Mix";
        quaternaryLabel = null;
        quaternaryShortLabel = null;
        mode = 0;
    }

    // dry/wet mix
    @Override
    public void onPrimaryChanged(int select){
        if(select == lastPanParam){
            return;
        }
        lastPanParam = select;
        // set left and right gain
        if(select > 50){
            rightLevel = 1.0f;
            leftLevel = ((50 - (select - 50)) * 1.0f) / 50;
        }else if(select < 50){
            // Below 50 the dry path stays at full level and rightLevel rises from 0: param 25
            // gives 0.5.
            leftLevel = 1.0f;
            rightLevel = (select * 1.0f) / 50;
        }else{
            rightLevel = 1.0f;
            leftLevel = 1.0f;
        }
    }

    @Override
    public void onPrimaryReset2(){
        lastPanParam = -128;
    }

    @Override
    protected void processBlock(float[][] block, int len){
        float lGain = leftLevel;
        float rGain = rightLevel;

        int writeHead = writeIndex;
        int bufLen = bufferLength;
        int delSamp = delaySamples;
        float feed = feedbackGain;

        float[] buf = block[0];
        float[] rBuf = block[1];
        float[] lBuffer = buffers[0];
        float[] rBuffer = buffers[1];
        for(int i = 0; i < len; i++){

            // The read index sits delaySamples behind the head, with bufLen added so it never goes
            // negative.
            int read = (writeHead + bufLen - delSamp) % bufLen;

            float dryL = buf[i];
            float dryR = rBuf[i];

            float curL = lBuffer[read];
            float curR = rBuffer[read];

            if(curL > 1.0f) curL = 0.998f;
            else if(curL < -1.0f) curL = -0.998f;
            if(curR > 1.0f) curR = 0.998f;
            else if(curR < -1.0f) curR = -0.998f;

            lBuffer[writeHead] = SoftMixMath.softSum(dryR * feed, curR * feed); // feed from the other channel
            rBuffer[writeHead] = SoftMixMath.softSum(dryL * feed, curL * feed);

            // On both channels, leftLevel weights the dry input and rightLevel weights the delayed
            // sample.
            buf[i] = SoftMixMath.softSum(dryL * lGain, curL * rGain);
            rBuf[i] = SoftMixMath.softSum(dryR * lGain, curR * rGain);

            writeHead++;
            if(writeHead >= bufLen) writeHead -= bufLen;
        }

        writeIndex = writeHead;
    }

    @Override
    public void process(){
        updateBeatTaps();
    }

    @Override
    public String formatSecondary(int param){
        return String.valueOf(param);            // XXX could cache this
    }

    @Override
    public int getMaxValue(){
        return lastPanParam;
    }

    @Override
    public void attachTo(AudioEncoder synth, WaveformSelector source){
        super.attachTo(synth, source);

        // Initial mix: the dry signal at full level and the delayed signal at a quarter.
        rightLevel = 0.25f;
        leftLevel = 1.0f;
    }

    @Override
    public void reset(){
        // Only the stored delay is re-applied; the mix is left as it is.
        updateParameter(lastDelayParam);
    }
}
