/*
 * Stereo delay of up to 150 ms with an LFO-swept feedback gain, where each channel feeds only its
 * own line. setValue sets the delay and setSecondaryValueInternal the feedback; onPrimaryChanged
 * and onSecondaryChanged set the LFO rate and depth. Each of these skips repeats of its cached
 * parameter. When the delay time changes, applyEffect first resamples the buffer contents into a
 * second buffer set and swaps the two sets; processBlock then runs the delay lines in place.
 * attachTo must run first to set sampleRate and size both buffer sets.
 */
package app.delay;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;
import app.effects.EffectBase;
import audio.dsp.SoftMixMath;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class ShortDelay extends EffectBase {

    // the feedback follows the LFO only on samples where (index & mask) == 0
    private static final int lfoUpdateMask = Source.MASK;
    protected float smoothedDelayTime;
    protected int bufferLength;      // 150ms in samples
    protected float[][] delayBuffers;      // [channel][sample]
    private float[][] swapBuffers;      // [channel][sample]
    protected int sampleRate;
    protected float lfoDepth;
    protected float delayTimeMs    = 1000f;
    protected float feedbackAmount = 0.5f;
    protected float smoothedGain   = 0.5f;
    protected int writeIndex    = 0; // sample index for writing
    protected int delayParam = -128;
    // number of samples to delay sound
    protected int delaySamples = 0;
    private int feedbackParam = -128;
    private final float[] lfoTable = new float[18];
    private int lfoRateParam = -128;
    private int lfoDepthParam = -128;

    protected final float maxFeedback;

    public ShortDelay(){
        label = "Short Delay";
        primaryLabel = "Delay";
        primaryShortLabel = "Delay";
        secondaryLabel = "Feedback";
        secondaryShortLabel = "Feedb";
        tertiaryLabel = "LFO:rate";
        tertiaryShortLabel = "LFO:r";
        quaternaryLabel = "LFO:depth";
        quaternaryShortLabel = "LFO:d";
        // This value caps the swept feedback and is also the top of the feedback control's range.
        maxFeedback = 0.9745f;
        hasDefaultValue = true;

        mode = 2;
    }

    @Override
    public void onPrimaryChanged(int param){
        if(param == lfoRateParam) return;
        lfoRateParam = param;
        // processor.setRate receives a tempo-table value when useTable is set, otherwise a free
        // rate.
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
        lfoDepth = 0.01f + param * 0.99f / 100f;
    }

    @Override
    public void onPrimaryReset(){
        delayParam = -128;
    }

    @Override
    public void onSecondaryReset(){
        feedbackParam = -128;
    }

    @Override
    public void onPrimaryReset2(){
        lfoRateParam = -128;
    }

    @Override
    public void onSecondaryReset2(){
        lfoDepthParam = -128;
    }

    float delayMsFromParam(int param){
        // Maps 0..100 onto 0..150 ms with a 2 ms floor: param 50 gives 75 ms.
        float t = param * 150.0f / 100.0f;
        if(t < 2) t = 2.0f;
        return t;
    }

    float lfoRateHz(int param){
        return .01f + (FastMath.lightnessToGain(param) * 49.99f / 100f);
    }

    int lfoTableIndex(int param){
        int len = lfoTable.length;
        int temp = (int) (param / (100f / len));
        if(temp >= len) temp = len - 1;
        // The index is reversed: with 18 entries, param 0 picks entry 17 and param 100 picks entry
        // 0.
        return (len - 1) - temp;
    }

    protected void processBlock(float[][] block, int length){

        boolean enabled = this.enabled;
        float[] waveSelGains = this.processor.buffer;
        float lfo = lfoDepth;

        int writeHead = writeIndex;
        int len = bufferLength;
        int delay = delaySamples;

        float feed = feedbackAmount;
        float feedVar = smoothedGain;

        float[] left = block[0];
        float[] right = block[1];
        float[] lBuffer = delayBuffers[0];
        float[] rBuffer = delayBuffers[1];
        int mask = lfoUpdateMask;
        for(int i = 0; i < length; i++){

            // New feedback is written delay samples ahead of writeHead, so the head reaches it
            // again after delay samples.
            int readHead = (writeHead + delay) % len;

            if(enabled && (i & mask) == 0){
                // map the LFO output from -1..1 to 0..1
                float lfoInc = waveSelGains[i] * .5f + .5f;
                // The feedback moves from feedbackAmount toward maxFeedback by the depth times the
                // LFO level: base 0.5, depth 0.3 and the LFO at its peak give about 0.642.
                feedVar = feed + (maxFeedback - feed) * lfo * lfoInc;

            	if(feedVar > maxFeedback) feedVar = maxFeedback;
            }

            float dryL = left[i];
            // The delayed sample is read at writeHead, from the slot written delay samples
            // earlier.
            float curL = lBuffer[writeHead];
            if(curL > 1.0f) curL = 0.998f;
            else if(curL < -1.0f) curL = -0.998f;

            // Each channel's feedback is built from its own dry and delayed samples, with no
            // crossfeed.
            lBuffer[readHead] = SoftMixMath.softSum(dryL * feedVar, curL * feedVar);
            curL = SoftMixMath.softSum(dryL, curL);
            left[i] = curL;

            float dryR = right[i];

            float curR = rBuffer[writeHead];

            if(curR > 1.0f) curR = 0.998f;
            else if(curR < -1.0f) curR = -0.998f;

            rBuffer[readHead] = SoftMixMath.softSum(dryR * feedVar, curR * feedVar);
            curR = SoftMixMath.softSum(dryR, curR);

            right[i] = curR;

            writeHead++;
            if(writeHead >= len) writeHead -= len;
        }
        writeIndex = writeHead;
        // The last swept gain carries into the next block.
        smoothedGain = feedVar;
    }

    @Override
    public void process(){
        // A quarter of deltaTime / 60, divided per entry by noteLengths; once the table is
        // rebuilt, the stored LFO rate is passed back through setPrimaryValue.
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
    public String formatValue(int param){
        return String.valueOf((int) delayMsFromParam(param)) + "ms";
    }

    @Override
    public int getPrimaryValue(){
        return delayParam;
    }

    @Override
    public int getSecondaryValue(){
        return feedbackParam;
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
        this.processor = source;

        sampleRate = synth.getOutputRate();
        // 150 ms of samples, which is 6615 at 44100 Hz.
        bufferLength = (int) (sampleRate * 0.15f);
        delayBuffers = getBufferArray(synth.getChannels(), bufferLength, 0);

        lfoDepth = 0.3f;    // lfo depth 0..1

        // A second buffer set of the same size, which the resampling in applyEffect writes into
        // before the two sets are swapped.
        swapBuffers = getBufferArray(synth.getChannels(), bufferLength, 1);
    }

    @Override
    public void applyEffect(float[][] in, float[][] unused, // out unused
                            int length){
        float desiredDelayTimeMs = delayTimeMs;
        float actualDelayTimeMs = smoothedDelayTime;

        // Runs only when the value set by setValue differs from the one last applied.
        if(desiredDelayTimeMs != actualDelayTimeMs){
            // resample the buffer contents to the new delay length, starting at the write position
            float stepAmount = desiredDelayTimeMs / actualDelayTimeMs;
            int writeIndex = this.writeIndex;
            float[][] temp = delayBuffers;
            int channels = temp.length;
            float writeIndexFloat = writeIndex;
            for(int i = 0; i < bufferLength; ++i){
                // The read position wraps past the end, so the copy walks the ring starting at
                // writeIndex.
                if(writeIndexFloat >= bufferLength) writeIndexFloat %= bufferLength;
                int readIndex = (int) writeIndexFloat;
                for(int c = 0; c < channels; c++){
                    swapBuffers[c][i] = temp[c][readIndex];
                }
                writeIndexFloat += stepAmount;
            }

            // The resampled data starts at index 0, so the write head restarts there.
            this.writeIndex = 0;

            // The two buffer sets are exchanged rather than copied, and the old set becomes the
            // scratch space for the next change.
            delayBuffers = swapBuffers;
            swapBuffers = temp;
        }
        // Records the applied time, so the resampling is skipped until setValue changes it again.
        delayTimeMs = actualDelayTimeMs;

        processBlock(in, length);
    }

    @Override
    public void reset(){
        setPrimaryValue(lfoRateParam);
    }

    @Override
    public void resetState(){
        int len = bufferLength;
        int channels = delayBuffers.length;
        for(int c = 0; c < channels; ++c){
            float[] bData = delayBuffers[c];
            float[] bTemp = swapBuffers[c];
            for(int i = 0; i < len; ++i){
                bData[i] = 0;
                // Both sets are cleared so that a later swap cannot bring back old audio.
                bTemp[i] = 0;
            }
        }
        writeIndex = 0;
    }

    @Override
    public void setValue(int param){
        if(param == delayParam){
            return;
        }
        delayParam = param;

        float t = smoothedDelayTime = delayMsFromParam(param);
        // Reduces to sampleRate * ms / 1000: 75 ms at 44100 Hz gives 3307 samples.
        delaySamples = (int) (sampleRate * ((t / 150f) * 0.15f));
    }

    /** feedback */
    @Override
    public void setSecondaryValueInternal(int param){
        if(param == feedbackParam){
            return;
        }
        feedbackParam = param;

        // Maps 0..100 onto 0..maxFeedback; param 100 gives 0.9745.
        float t = (param * (maxFeedback - 0f)) / 100f + 0f;
        if(t < 0f) smoothedGain = 0f;
        else smoothedGain = t;

        // Sets the base gain for the sweep, and the swept gain smoothedGain restarts at the same
        // value.
        feedbackAmount = smoothedGain;
    }
}
