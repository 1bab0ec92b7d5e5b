/*
 * Stereo feedback comb stage of the reverb. Each channel feeds a circular delay line, and the
 * delayed samples are added into a shared output block. The two lines are sized slightly apart
 * from one delay time. readParams must run before setDelay, which sizes the buffers, places the
 * indices and computes the feedback; setDecay recomputes the feedback when the limit changes.
 */
package reverb;

import app.effects.EffectBase;
import sampler.AudioEncoder;

class CombFilter
{

    private int sampleRate;
    private int stereoOffset;
    private int spreadOffset;
    private float decayTime;
    private float buffers[][];
    private int delayLength;
    private int writeIndexA;
    private int readIndexA;
    private int bufferLengthB;
    private int writeIndexB;
    private int readIndexB;
    private float feedback;
    private float decayLimit;

    public CombFilter()
    {
        feedback = 0.0F;
        decayLimit = 500F;
    }

    public void updateFeedback()
    {
        // Feedback is 0.001 raised to delay/limit, a 60 dB fall over decayLimit ms; 29.7 ms with
        // limit 500 gives ≈ 0.664. A limit of 0 makes the exponent infinite and the feedback 0.
        feedback = (float)Math.pow(0.001000000000000000020816681711721685D, decayTime / decayLimit);
    }

    public void readParams(AudioEncoder audioencoder)
    {
        sampleRate = audioencoder.getOutputRate();
        stereoOffset = audioencoder.getChannels();
        spreadOffset = audioencoder.getFrameSize();
    }

    /**
     * Reads af without changing it and adds each channel's delayed sample into af1; the line then
     * stores the input plus feedback times that delayed sample. Expects two rows in af, af1 and
     * buffers.
     */
    public void processComb(float af[][], float af1[][], int i, boolean flag)
    {
        float af2[][] = buffers;
        float af3[] = af2[0];
        float af4[] = af2[1];
        float af5[] = af[0];
        float af6[] = af[1];
        float af7[] = af1[0];
        float af8[] = af1[1];
        float f = feedback;
        int j = delayLength;
        int k = bufferLengthB;
        int l = readIndexA;
        int i1 = writeIndexA;
        int j1 = readIndexB;
        int k1 = writeIndexB;
        int l1 = 0;
        for (; l1 < i; l1++)
        {
            float f1 = af5[l1];
            float f2 = af3[l];
            // the first comb overwrites the output, the others add to it
            if (flag)
            	af7[l1] = 0.0F;
            af7[l1] += f2;
            af3[i1] = f1 + f2 * f;
            float f3 = af6[l1];
            float f4 = af4[j1];
           
            if(flag) af8[l1] = 0.0F;
            af8[l1] += f4;
            af4[k1] = f3 + f4 * f;
            l++;
            j1++;
            if (l >= j) l %= j;         
	        i1 ++;
	        if (i1 >= j) i1 %= j;
	        k1++;
            if (j1 >= k) j1 %= k;
            if (k1 >= k) k1 %= k;
      }
        
         readIndexA = l;
         writeIndexA = i1;
         readIndexB = j1;
         writeIndexB = k1;
    }

    public void clearBuffers()
    {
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
        // Here channel 0 gets the longer line. For example, 29.7 ms at 44100 Hz gives 1343 samples
        // for channel 0 and 1320 for channel 1, and each line is then lengthened by spreadOffset.
        int i = (int)(((double)f * 1.0090000000000000001D + 0.5D) * (double)sampleRate) / 1000;
        int j = (int)(((double)f / 1.0090000000000000001D + 0.5D) * (double)sampleRate) / 1000;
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
        writeIndexA = (writeIndexB = 0);
        // Reads start spreadOffset ahead of writes in lines spreadOffset longer, so the effective
        // delay equals the computed sample count.
        readIndexB = (readIndexA = spreadOffset);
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
