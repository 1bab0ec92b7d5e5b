/*
 * Stereo reverb effect. Four comb filters run in parallel on the dry input into a wet buffer,
 * three all-passes in series diffuse it, an EqFilter shapes it, and a circular delay line holds it
 * back by tapOffset samples. The wet signal is then mixed with the dry signal and soft-clipped in
 * place. attachTo must run before any processing, because it builds the filters and buffers.
 * Parameter callbacks cache their last index, with -128 meaning none, and skip repeats; the reset
 * callbacks restore -128 so the next value is applied.
 */
package reverb;

import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import dsp.EqFilter;
import sampler.AudioEncoder;

public abstract class ReverbBase extends EffectBase
{

    private int predelayIndex;
    protected float decayMs;
    protected int sampleRate;
    protected int bufferLength;
    protected int writePos;
    private float wetGain;
    private float dryGain;
    private float dampingFreq;
    private CombFilter comb1;
    private CombFilter comb2;
    private CombFilter comb3;
    private CombFilter comb4;
    private AllPassFilter allpass1;
    private AllPassFilter allpass2;
    private AllPassFilter allpass3;
    private float tailBuffers[][];
    protected float delayBuffers[][];
    protected EqFilter tailFilter;
    private int mixIndex;
    /**
     * Millisecond values that process fills from noteLengths; tapCount marks the last leading
     * entry at most 500.
     */
    private final int delayTaps[] = new int[6];
    private int tapCount;
    protected int maxDelayMs;
    protected int decayIndex;
    private int tapOffset;
    private int modulationIndex;
    float modulationDepth;

    public ReverbBase(int paramInt)
    {
        predelayIndex = -128;
        decayMs = 500F;
        writePos = 0;
        mixIndex = -128;
        tapCount = 0;
        decayIndex = -128;
        tapOffset = 0;
        modulationIndex = -128;
        modulationDepth = 0.0F;
        maxDelayMs = paramInt;
        primaryLabel = "Time";
        primaryShortLabel = "Time";
        secondaryLabel = "Mix";
        secondaryShortLabel = "Mix";
        tertiaryLabel = "Pre-Delay";
        tertiaryShortLabel = "PreDly";
        quaternaryLabel = "Damping";
        quaternaryShortLabel = "Damp";
        hasDefaultValue = true;
    }

    // Delays the signal by tapOffset samples through the circular delay buffers.
    private void mixDelayLines(float paramArrayOfFloat[][], int paramInt)
    {
        int i = writePos;
        int j = bufferLength;
        int k = tapOffset;
        float f1[] = paramArrayOfFloat[0];
        float f2[] = paramArrayOfFloat[1];
        float f3[] = delayBuffers[0];
        float f4[] = delayBuffers[1];
        int l = 0;
        while (l < paramInt) 
        {
            // For writePos 100, tapOffset 11025 and bufferLength 22050, the read index is 11125,
            // the slot written 11025 samples ago. Reading before writing lets tapOffset equal
            // bufferLength for a full-buffer delay.
            int i1 = (i + j - k) % j;
            float f5 = f1[l];
            f1[l] = f3[i1];
            f3[i] = f5;
            float f6 = f2[l];
            f2[l] = f4[i1];
            f4[i] = f6;
            if(++i >= j)
	            i %= j;
	        l++;
	        
        }
        
        writePos = i;
    }

    @Override
    public void onPrimaryChanged(int paramInt) {
        if (paramInt == decayIndex)
            return;
        decayIndex = paramInt;
        
       float fdecayMs;
      if(useTable){

        	// Table mode takes a note-based time from delayTaps via sizeIndex, floored at 1 ms;
        	// otherwise decayTimeMs maps the index linearly.
        	fdecayMs = delayTaps[sizeIndex(paramInt)];
        	if(fdecayMs < 1.0F)
        		fdecayMs = 1.0F;
        	}
        		else
        		fdecayMs = decayTimeMs(paramInt);
        decayMs = fdecayMs;
        // ms/500·0.5 is ms/1000, so 250 ms at 44100 Hz gives 11025 samples. mixDelayLines needs
        // this to be at most bufferLength, which 500 ms reaches exactly.
        tapOffset = (int)(sampleRate * (fdecayMs / 500f * 0.5F));
    }

    @Override
    public void onSecondaryChanged(int paramInt)
    {
        if (paramInt == modulationIndex)
        {
            return;
        } else
        {
            modulationIndex = paramInt;
            // Maps 0..100 onto 0..-0.9 (50 gives -0.45); applyEffect passes the result to
            // tailFilter.process.
            modulationDepth =  (-(paramInt / 100f) * 0.9F);
            return;
        }
    }

    @Override
    public void onPrimaryReset()
    {
        predelayIndex = -128;
    }

    @Override
    public void onSecondaryReset()
    {
        mixIndex = -128;
    }

    @Override
    public void onPrimaryReset2()
    {
        decayIndex = -128;
    }

    @Override
    public void onSecondaryReset2()
    {
        modulationIndex = -128;
    }
    
    float decayTimeMs (int n)
    {
    	float dtime;
    	// Index times 5 ms: 37 gives 185 ms and 100 gives 500 ms; 0 is raised to 1 ms.
    	dtime = ((n * 500f) / 100f);
    	if(dtime < 1.0F) return 1.0F;
    	else return (float)dtime;
    }
    
    float predelayMs (int n)
    {
    	float msec;
    	// Scales index 0..100 linearly onto 0..maxDelayMs; with 2000, index 25 gives 500 ms.
    	msec = ((float) n * maxDelayMs / 100f);
    	return msec;
    }
    int sizeIndex(int n)
    {
	    // Splits 0..100 into six bands: 50 gives 3 and 100 gives 6. The cap at tapCount, which is
	    // at most 5, keeps the index inside delayTaps.
	    int i = (int)(n / (100.0F / ((float)delayTaps.length)));
	    if(i > tapCount) {
	    	i = tapCount;
	    }
	    return (int)i;
	}
	 

    /**
     * Only the comb limits follow f; the three all-pass limits stay fixed.
     */
    public void updateDamping(float f) {
        dampingFreq = f;
        comb1.setDecay(f);
        comb2.setDecay(f);
        comb3.setDecay(f);
        comb4.setDecay(f);
        allpass1.setDecay(226.96F);
        allpass2.setDecay(77.44F);
        allpass3.setDecay(26.320002F);
    }

    @Override
    public void process() {
        // f is 240000 divided by deltaTime, and each tap is f times its noteLengths entry,
        // truncated. The loop writes the first tap above 500 and then stops, leaving later entries
        // unchanged and tapCount at the last in-range index.
        float f = 60000.0F / deltaTime * 4.0F;
        int ai[] = delayTaps;
        int i = ai.length;
        for (int j = 0; j < i; j++) {
            ai[j] = (int)((float)f * noteLengths[j]);
            if(ai[j] <= 500.0F)
            	tapCount = j;
            	else
            	break;
        		}
		setPrimaryValue(decayIndex);	
}
        
    @Override
    public String formatValue(int n){
    	String msec = String.valueOf((int)predelayMs(n)) + "ms";
    	
    	return msec;
    }

    @Override
    public int getPrimaryValue() {
        return predelayIndex;
    }

    @Override
    public int getSecondaryValue() {
        return mixIndex;
    }

    @Override
    public String formatSecondary(int n)
    {
    	// Uses the same mapping as onPrimaryChanged: a noteDivisions label in table mode,
    	// otherwise whole milliseconds from decayTimeMs.
    	if (useTable) {
    		return noteDivisions[sizeIndex(n)];	
    		}
    		else 
    		return String.valueOf((int)decayTimeMs(n))+"ms";
    }

    @Override
    public int getMaxValue()
    {
        return decayIndex;
    }

    @Override
    public int getDefaultValue()
    {
        return modulationIndex;
    }

    @Override
    public void attachTo(AudioEncoder audioencoder, WaveformSelector basefilter)
    {   
        processor = basefilter;
        tailFilter = new EqFilter(10000.0F, 10000.0F, 0.5F, 0.5F);
        tailFilter.setSampleRate(audioencoder);
        tailFilter.setMode(9);
        tailFilter.setBandIndex(60);
        tailFilter.setBandwidthIndex(0);
        sampleRate = audioencoder.getOutputRate();
        // One frame per channel, so blocks passed to applyEffect must not exceed the frame size.
        tailBuffers = new float[audioencoder.getChannels()][audioencoder.getFrameSize()];
        comb1 = new CombFilter();
        // readParams comes before setDelay on each filter, because setDelay sizes its lines from
        // the sample rate and frame size read here.
        comb1.readParams(audioencoder);
        comb1.setDelay(29.7F, getBufferFor(1));
        comb2 = new CombFilter();
        comb2.readParams(audioencoder);
        comb2.setDelay(37.1F, getBufferFor(2));
        comb3 = new CombFilter();
        comb3.readParams(audioencoder);
        comb3.setDelay(41.1F, getBufferFor(3));
        comb4 = new CombFilter();
        comb4.readParams(audioencoder);
        comb4.setDelay(43.7F, getBufferFor(4));
        allpass1 = new AllPassFilter();
        allpass1.readParams(audioencoder);
        allpass1.setDelay(14.356001F, getBufferFor(5));
        allpass2 = new AllPassFilter();
        allpass2.readParams(audioencoder);
        allpass2.setDelay(4.8500004F, getBufferFor(6));
        allpass3 = new AllPassFilter();
        allpass3.readParams(audioencoder);
        allpass3.setDelay(1.649F, getBufferFor(7));
        updateDamping(500F);
        wetGain = 0.25F;
        dryGain = 1.0F;
        bufferLength = (int)(0.5F * (float)sampleRate);
        delayBuffers = getBufferArray(audioencoder.getChannels(), bufferLength, 0);
    }

    @Override
    public void applyEffect(float af[][], float af1[][], int i)
    {
        float f = dryGain;
        float f1 = wetGain;
        float af2[][] = tailBuffers;
        // comb1 passes true so it overwrites the tailBuffers contents left from the previous
        // block; the other combs add to them. Only allpass1 scales its input by 0.25.
        comb1.processComb(af, af2, i, true);
        comb2.processComb(af, af2, i, false);
        comb3.processComb(af, af2, i, false);
        comb4.processComb(af, af2, i, false);
        allpass1.processAllPass(af2, i, true);
        allpass2.processAllPass(af2, i, false);
        allpass3.processAllPass(af2, i, false);
        tailFilter.process(af2, i, true, modulationDepth);
        mixDelayLines(af2, i);
        float af3[] = af[0];
        float af4[] = af[1];
        float af5[] = af2[0];
        float af6[] = af2[1];
        boolean flag = bypass;
        for (int j = 0; j < i; j++)
        {
            float f2 = af3[j] * f + af5[j] * f1;
            float f3 = af4[j] * f + af6[j] * f1;
            // Outside ±1.25 the output is held at ±0.984375, the value the cubic 1.1x-0.2x³
            // reaches at exactly 1.25 (1.375-0.390625), so the curve meets the clamp without a
            // jump.
            float f4 =0.984375F;
            float f5 = 0.984375F;
           
            // soft clipping of the mixed signal
            if(f2 <= -1.25F) f4= -0.984375F;
           	else if(f2 >= 1.25F) f4 = 0.984375F;
           	else
            f4 = 1.1F * f2 - 0.2F * f2 * f2 * f2;
            if(f3 <= -1.25F) f5= -0.984375F;
            else if(f3 >= 1.25F) f5 = 0.984375F;
            else
            f5 = 1.1F * f3 - 0.2F * f3 * f3 * f3;
            
            // With bypass set, both channels get the average of the two clipped values.
            if (flag)
                af3[j] = af4[j] = (f4 + f5) * 0.5F;
            else
            {
                af3[j] = f4;
                af4[j] = f5;
            }
        }
    }

    @Override
    public void reset()
    {
        setPrimaryValue(decayIndex);
    }

    @Override
    public void resetState()
    {
        // Needs attachTo to have allocated every line; clears them all, zeroes the delay buffer
        // and rewinds writePos.
        comb1.clearBuffers();
        comb2.clearBuffers();
        comb3.clearBuffers();
        comb4.clearBuffers();
        allpass1.clearBuffers();
        allpass2.clearBuffers();
        allpass3.clearBuffers();
        tailFilter.reset();
        int i = bufferLength;
        int j = delayBuffers.length;
        for (int k = 0; k < j; k++)
        {
            float af[] = delayBuffers[k];
            for (int l = 0; l < i; l++)
                af[l] = 0.0F;

        }

        writePos = 0;
    }

    @Override
    public void setValue(int i)
    {
        if (i == predelayIndex)
        {
            return;
        } else
        {
            predelayIndex = i;
            // The index goes through predelayMs into updateDamping, so it sets the comb decay
            // limit. Index 25 on a 2000 ms scale gives 500 ms and comb1 feedback ≈ 0.664; index 0
            // gives feedback 0.
            updateDamping(predelayMs(i));
            return;
        }
    }

    @Override
    public void setSecondaryValueInternal(int i)
    {
        if (i == mixIndex)
        {
            return;
        }
        mixIndex = i;
        // Above 50 the dry gain falls linearly (75 gives 0.5, 100 gives 0); below 50 the wet gain
        // rises (25 gives 0.5); at 50 both are 1.
        if (i > 50)
        {
            wetGain = 1.0F;
            dryGain = (50F - (float)(i - 50)) / 50F;
        } else
        if (i < 50)
        {
            dryGain = 1.0F;
            wetGain = (float)i / 50F;
        } else
        {
            wetGain = 1.0F;
            dryGain = 1.0F;
        }
    }
}
