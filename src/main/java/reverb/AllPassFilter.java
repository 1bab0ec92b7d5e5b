/*
 * Stereo all-pass stage of the reverb, with one circular delay line per channel; the two lines are
 * sized slightly apart from one delay time. readParams must run before setDelay, which uses the
 * sample rate, channel count and frame size to size the buffers and place the indices, then
 * derives the gains. setDecay derives the gains again when the limit changes. processAllPass
 * filters a two-row block in place and carries its indices across calls.
 */
package reverb;

import app.effects.EffectBase;
import sampler.AudioEncoder;

class AllPassFilter
{

    private int sampleRate;
    private int stereoOffset;
    private int spreadOffset;
    private float decayTime;
    private float buffers[][];
    private int delayLength;
    private int writeIndexA;
    private int writeIndexB;
    private int bufferLengthB;
    private int readIndexB;
    private int readIndexA;
    private float feedbackNeg;
    private float feedbackFwd;
    private float feedbackGain;
    private float decayLimit;

    public AllPassFilter()
    {
        feedbackNeg = -0.7F;
        feedbackFwd = 0.51F;
        feedbackGain = 0.7F;
        decayLimit = 65F;
    }

    private void updateFeedback()
    {
        // g is 0.001 (-60 dB) raised to delay/limit, so a signal circulating through the line
        // falls 60 dB in decayLimit ms; 14.356 ms with limit 226.96 gives g ≈ 0.646. The three
        // fields form the all-pass weights: input -g, delayed sample 1-g², feedback g.
        float f = (float)Math.pow(0.001000000000000000020816681711721685D, decayTime / decayLimit);
        feedbackNeg = -f;
        feedbackFwd = 1.0F - f * f;
        feedbackGain = f;
    }

    public void readParams(AudioEncoder audioencoder)
    {
        sampleRate = audioencoder.getOutputRate();
        stereoOffset = audioencoder.getChannels();
        spreadOffset = audioencoder.getFrameSize();
    }

    public void processAllPass(float af[][], int i, boolean flag)
    {
        float af1[][] = buffers;
        float af2[] = af1[0];
        float af3[] = af1[1];
        float af4[] = af[0];
        float af5[] = af[1];
        float f = feedbackNeg;
        float f1 = feedbackFwd;
        float f2 = feedbackGain;
        int j = delayLength;
        int k = bufferLengthB;
        int l = writeIndexB;
        int i1 = writeIndexA;
        int j1 = readIndexA;
        int k1 = readIndexB;
        int l1 = 0;
        for (; l1 < i; l1++)
        {
            float f3;
            if(flag)
            f3 = af4[l1] * 0.25F;            
            else
            	f3 = af4[l1];
            // Output is -g·x plus (1-g²) times the delayed sample, and the line stores x plus g
            // times it. With flag set, x is first scaled by 0.25.
            float f4 = f3 * f;           
            float f5 = af2[l];
            af4[l1] = f4 + f5 * f1;
            af2[i1] = f3 + f5 * f2;
         
            float f6;
            if(flag)
            	f6 = af5[l1] * 0.25F;
            else
                f6 = af5[l1];
            float f7 = f6 * f;           
            float f8 = af3[j1];
            af5[l1] = f7 + f8 * f1;
            af3[k1] = f6 + f8 * f2;
            
            // Reads start spreadOffset ahead of writes in a line spreadOffset longer than the
            // computed delay, so each read returns the sample written exactly that many samples
            // ago. Indices step by one, so the modulo only wraps them to 0.
            l++;
            i1++;
            if(l >= j)
            	l %= j;
            if(i1 >= j)
            	i1 %= j;
            j1++;
            k1++;
            if(j1 >= k)
            	j1 %= k;
            if(k1 >= k)
            	k1 %= k;
        }

        writeIndexB = l;
        writeIndexA = i1;
        readIndexA = j1;
        readIndexB = k1;
    }

    public void clearBuffers()
    {
        // Zeroes each row up to the longer line length, which is the full allocated row; setDelay
        // must have run first to allocate buffers.
        int i = delayLength;
        int j = bufferLengthB;
        if (i <= j)
        {
            i = j;
        }
        j = buffers.length;
        for (int k = 0; k < j; k++)
        {
            float af[] = buffers[k];
            for (int l = 0; l < i; l++)
            {
                af[l] = 0.0F;
            }

        }

    }

    public void setDelay(float f, EffectBase.ArrayFactory arrayfactory)
    {
        decayTime = f;
        // Channel 0 uses delay/1.009 and channel 1 uses delay·1.009, each plus 0.5 ms, converted
        // to samples. For example, 14.356 ms at 44100 Hz gives 649 and 660 samples.
        int i = (int)(((double)f / 1.0090000000000000001D + 0.5D) * (double)sampleRate) / 1000;
        int j = (int)(((double)f * 1.0090000000000000001D + 0.5D) * (double)sampleRate) / 1000;
        delayLength = i + spreadOffset;
        bufferLengthB = j + spreadOffset;
        int k;
        if (delayLength > bufferLengthB)
        {
            k = delayLength;
        } else
        {
            k = bufferLengthB;
        }
        buffers = arrayfactory.createArray(stereoOffset, k);
        readIndexB = (writeIndexA = 0);
        writeIndexB = spreadOffset;
        readIndexA = spreadOffset;
        updateFeedback();
    }

    public void setDecay(float f)
    {
        if (f != decayLimit)
        {
            decayLimit = f;
            updateFeedback();
        }
    }
}
