/*
 * Chorus/flanger on stereo float buffers. Each sample reads a circular delay line at a position
 * moved by the WaveformSelector LFO, blends two adjacent taps, soft-clips dry plus delayed signal
 * back into the input arrays, and writes input plus a scaled delayed signal into the line as
 * feedback. attachTo must run before processing, since it sets the sample rate and fetches the
 * delay buffers from the shared cache; resetState zeroes them. The controls are LFO rate, depth
 * (sweep width and feedback amount), delay in milliseconds and feedback inversion.
 */
package app.effects;

import app.audio.util.FastMath;
import app.audio.util.NumberFormats;

import audio.filter.Source;
import audio.filter.WaveformSelector;

import sampler.AudioEncoder;

public class ChorusFlanger
        extends EffectBase {
    private static final int SPEED_FLAGS = Source.MASK;

    private int sampleRate = 0;
    private int writeIndex;
    private int readIndex;
    private float depthAmount;
    /**
     * Set by attachTo to the engine frame size plus 1600 samples.
     */
    private int bufferLength;
    private int sampleCount;
    private int delayLength;
    private int mixLevel;
    private boolean inverted;
    private float feedback;
    /**
     * Fetched through getBufferArray on slot 0, so instances with the same uniqueInstanceId share
     * these arrays.
     */
    private float[][] delayBuffers = null;
    private final float[] lfoBuffer = new float[18];

    private int leftCounter = -128;
    private int rightCounter = -128;
    /**
     * -128 marks a control as not yet applied so the next value always passes the equality check.
     */
    private int primaryDelayValue = -128;
    private int secondaryDelayValue = -128;

    public ChorusFlanger() {
        this.label = "Chorus/Flanger";
        this.primaryLabel = "Rate";
        this.primaryShortLabel = "Rate";
        this.secondaryLabel = "Depth";
        this.secondaryShortLabel = "Depth";
        this.tertiaryLabel = "Delay";
        this.tertiaryShortLabel = "Delay";
        this.quaternaryLabel = "Phase";
        this.quaternaryShortLabel = "Phase";
        this.hasDefaultValue = true;
        this.mode = 1;
        setEnabled(true);
    }

    @Override
    public void onPrimaryReset() {
        this.leftCounter = -128;
    }

    @Override
    public void onSecondaryReset() {
        this.rightCounter = -128;
    }

    @Override
    public void onPrimaryReset2() {
        this.primaryDelayValue = -128;
    }

    @Override
    public void onSecondaryReset2() {
        this.secondaryDelayValue = -128;
    }

    @Override
    public void onPrimaryChanged(int value) {
        if (value == this.primaryDelayValue) {
            return;
        }
        this.primaryDelayValue = value;
        this.setDelayIndex(this.computeDelayMs(value));
    }

    @Override
    public void onSecondaryChanged(int value) {
        if (value == this.secondaryDelayValue) {
            return;
        }
        this.secondaryDelayValue = value;
        this.setInverted(this.isInvertedValue(value));
    }

    int computeDelayMs(int value) {
        // 0 gives 1 ms, 50 gives 7 + 1 = 8 ms, and 100 gives 15 ms.
        return ((int)(14.0f * value / 100.0f) + 1);
    }

    boolean isInvertedValue(int value) {
        // Values above 50 negate the feedback.
        return value > 50;
    }

    float computeDepth(int value) {
        // 0.001 plus 49.999 times the gain mapping, divided by 100.
        return 0.001f + ((49.999f * FastMath.lightnessToGain(value)) / 100.0f);
    }

    int computeLfoIndex(int value) {
        int len = this.lfoBuffer.length;
        int idx = (int) (value / (100.0f / len));
        if (idx >= len) {
            idx = len - 1;
        }
        return len - 1 - idx;
    }

    @Override
    public int getDefaultValue() {
        // Returns the last applied phase value.
        return this.secondaryDelayValue;
    }

    private void updateWriteIndex() {
        // Milliseconds become samples, e.g. 8 ms at 44100 Hz is 352; adding bufferLength before
        // the modulo keeps the write position non-negative when it sits behind readIndex.
        int delaySamples = this.delayLength * this.sampleRate / 1000;
        this.writeIndex = (this.readIndex + this.bufferLength - delaySamples) % this.bufferLength;
    }

    public void setDelayIndex(int i) {
        this.delayLength = i;
        this.updateWriteIndex();
    }

    public void setDepth(float f) {
        // Sweep width in samples: 25 at 44100 Hz gives 551.25. The sample rate comes from
        // attachTo, so before it runs this yields 0.
        this.depthAmount = (float)this.sampleRate * (0.5f * (this.feedback = f)) / 1000.0f;
    }

    public void setMix(int n) {
        this.mixLevel = n;
    }

    public void setInverted(boolean z) {
        this.inverted = z;
    }

    @Override
    public void process() {
        float baseRate = (0.016666668f * this.deltaTime) / 4.0f;
        float[] rates = EffectBase.noteLengths;
        float[] buf = this.lfoBuffer;
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = baseRate / rates[i];
        }
        this.updateParameter(this.leftCounter);
    }

    @Override
    public String formatValue(int value) {
        if (this.useTable) {
            return EffectBase.noteDivisions[computeLfoIndex(value)];
        }
        return NumberFormats.formatFrequencyOrTime(computeDepth(value));
    }

    @Override
    public int getPrimaryValue() {
        return this.leftCounter;
    }

    @Override
    public String formatSecondary(int value) {
        return String.valueOf(computeDelayMs(value)) + "ms";
    }

    @Override
    public int getMaxValue() {
        // Returns the last applied delay value.
        return this.primaryDelayValue;
    }

    @Override
    public String formatToggle(int value) {
        return (this.isInvertedValue(value)) ? "Inverted" : "Normal";
    }

    @Override
    public int getSecondaryValue() {
        return this.rightCounter;
    }

    @Override
    public void attachTo(AudioEncoder engine, WaveformSelector selector) {
        this.processor = selector;
        // Sample rate must be known before updateWriteIndex converts milliseconds to samples at
        // the end of this method.
        this.sampleRate = engine.getOutputRate();
        this.sampleCount = engine.getFrameSize();
        this.inverted = false;
        this.delayLength = 1;
        this.mixLevel = 60;
        this.feedback = 10.0f;
        this.bufferLength = this.sampleCount + 1600;
        // A cached buffer shorter than bufferLength is replaced, so a new frame size does not
        // leave a short line.
        this.delayBuffers = this.getBufferArray(engine.getChannels(), this.bufferLength, 0);
        this.updateWriteIndex();
    }

    @Override
    public void applyEffect(float[][] input, float[][] output, int nSamples) {
        float depth = this.depthAmount;
        int bufLen = this.bufferLength;

        int mix = this.mixLevel;
        boolean shouldInvert = this.inverted;

        float[][] delayBufs = this.delayBuffers;
        float[] wetLeft = delayBufs[0];
        float[] wetRight = delayBufs[1];

        float[] lfoSamples = this.processor.buffer;

        float[] dryLeft = input[0];
        float[] dryRight = input[1];

        float dryVal = 0.0f;
        float delayLevel = 0.0f;
        float outputLevel = 0.0f;

        int wStep = SPEED_FLAGS;

        for (int i = 0; i < nSamples; i++) {
            if ((i & wStep) == 0) {
                // The modulated depth is held across each stretch where i & Source.MASK is
                // non-zero.
                dryVal = lfoSamples[i] * depth;
            }
            float inL = dryLeft[i];
            float inR = dryRight[i];
            // Subtracting depth places the tap behind writeIndex; for offset -3.4, offsetI is -3
            // and alpha is 0.4, the second tap is at -4, and the blend is 0.4 of tap -4 plus 0.6
            // of tap -3.
            float offset = dryVal - depth;
            int offsetI = (int) offset;
            float alpha = Math.abs(offsetI - offset);

            int rdL = this.writeIndex + offsetI;
            int rdR = this.writeIndex + (int) (offset - 1.0f);
            this.writeIndex++;

            boolean wrapL = rdL < 0;
            // A negative index is wrapped by adding bufLen once; non-negative indices wrap by
            // modulo.
            int posRdL = wrapL ? (rdL + bufLen) : (rdL % bufLen);

            boolean wrapR = rdR < 0;
            int posRdR = wrapR ? (rdR + bufLen) : (rdR % bufLen);

            if (posRdL < 0 || posRdL >= bufLen || posRdR < 0 || posRdR >= bufLen) {
                // A tap still outside the buffer leaves that input sample as it was.
                continue;
            }

            delayLevel = wetLeft[posRdR] * alpha + wetLeft[posRdL] * (1.0f - alpha);
            outputLevel = wetRight[posRdR] * alpha + wetRight[posRdL] * (1.0f - alpha);

            // soft-clip the dry signal mixed with the delayed one
            float mixed = inL + delayLevel;
            float clipped;
            // Outside ±1.25 the output is clamped to ±0.984375; inside, 1.1m - 0.2m³ reaches the
            // same 0.984375 at m = 1.25, so the curve meets the clamp without a jump.
            if (mixed <= -1.25f) {
                clipped = -0.984375f;
            } else if (mixed >= 1.25f) {
                clipped = 0.984375f;
            } else {
                clipped = mixed * 1.1f - mixed * 0.2f * mixed * mixed;
            }
            dryLeft[i] = clipped;

            mixed = inR + outputLevel;
            if (mixed <= -1.25f) {
                clipped = -0.984375f;
            } else if (mixed >= 1.25f) {
                clipped = 0.984375f;
            } else {
                clipped = 1.1f * mixed - 0.2f * mixed * mixed * mixed;
            }
            dryRight[i] = clipped;

            // Feedback stores input plus the delayed sample times mix / 100, negated when
            // inverted: mix 60 stores input plus 0.6 of the delayed value.
            delayLevel = inL + delayLevel * (float)mix * (shouldInvert ? -1 : 1) / 100.0f;
            wetLeft[this.readIndex] = delayLevel;

            outputLevel = inR + outputLevel * (float)mix * (shouldInvert ? -1 : 1) / 100.0f;
            wetRight[this.readIndex] = outputLevel;

            // writeIndex was incremented before the tap reads and is wrapped only here, so the
            // reads above may see bufLen itself, which the modulo path handles.
            this.writeIndex %= bufLen;
            this.readIndex++;
            this.readIndex %= bufLen;
        }
    }

    @Override
    public void reset() {
        this.updateParameter(this.leftCounter);
    }

    @Override
    public void resetState() {
        // Realigns the write position from the current read position, then zeroes every channel so
        // no old signal feeds back.
        this.updateWriteIndex();
        int bufLen = this.bufferLength;
        int channels = this.delayBuffers.length;
        for (int ch = 0; ch < channels; ch++) {
            float[] buf = this.delayBuffers[ch];
            for (int i = 0; i < bufLen; ++i) {
                buf[i] = 0.0f;
            }
        }
    }

    @Override
    public void setValue(int value) {
        if (value == this.leftCounter) {
            return;
        }
        this.leftCounter = value;
        // Table mode needs process to have filled lfoBuffer; otherwise computeDepth gives a free
        // rate.
        float vol = this.useTable ? this.lfoBuffer[computeLfoIndex(value)] : computeDepth(value);
        this.processor.setRate(vol);
    }

    @Override
    public void setSecondaryValueInternal(int value) {
        if (value == this.rightCounter) {
            return;
        }
        this.rightCounter = value;
        // A single control drives both values: value 50 gives a sweep of 12.5 and a mix of 49, and
        // value 100 gives 25 and 99.
        this.setDepth(25.0f * value / 100.0f + 0.0f);
        this.setMix((int) (value * 99.0f / 100.0f));
    }
}
