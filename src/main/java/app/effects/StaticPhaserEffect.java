/*
 * Runs a fixed-position stereo phaser: four all-pass stages per channel with feedback and a cubic
 * soft clip, like the swept phaser. Here, though, the coefficient comes from a single angleStep
 * set by the controls instead of from a sweep source. angleStep combines the base rate, the range
 * exponent and the sweep position (primary value / 100). Each setter that touches one of these
 * recomputes it. attachTo must run before processing to supply the output rate and the defaults.
 */
package app.effects;

import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class StaticPhaserEffect extends EffectBase {
  /**
   * Output rate from attachTo. It is 0 before then, and updateSweep divides by it.
   */
  private int sampleCount = 0;
  /**
   * Filter memory between calls. stage1–4 hold the left stage outputs and stage5–8 the right ones.
   * stage9–12 hold the previous inputs of the left stages and stage13–16 those of the right
   * stages.
   */
  private float stage1;
  private float stage2;
  private float stage3;
  private float stage4;
  private float stage5;
  private float stage6;
  private float stage7;
  private float stage8;
  private float stage9;
  private float stage10;
  private float stage11;
  private float stage12;
  private float stage13;
  private float stage14;
  private float stage15;
  private float stage16;
  private float sweepScale;
  private float sweepRate;
  private float angleStep;
  private boolean inverted;
  private int sweepDelay;
  private float sweepDepth;
  /**
   * -128 marks a value as not applied yet, so the first call, and the first call after a reset,
   * always pass the equality guard.
   */
  private int primaryValue = -128;
  private int secondaryValue = -128;
  private int sweepValue = -128;
  private int depthValue = -128;

  public StaticPhaserEffect() {
    this.label = "Static Phaser";
    this.primaryLabel = "Sweep";
    this.primaryShortLabel = "Sweep";
    this.secondaryLabel = "Depth";
    this.secondaryShortLabel = "Depth";
    this.tertiaryLabel = "Color";
    this.tertiaryShortLabel = "Color";
    this.quaternaryLabel = "Phase";
    this.quaternaryShortLabel = "Phase";
  }

  private void updateSweep() {
    // angleStep = sweepRate·2π/sampleCount·(2^sweepScale)^sweepDepth. At 50 Hz, rate 44100, scale
    // 7 and depth 0.5, that is 0.00712·√128 ≈ 0.0806.
    this.angleStep = this.sweepRate * 6.2831855F / this.sampleCount * (float) StrictMath.pow(
        (float) Math.pow(2.0D, this.sweepScale), this.sweepDepth);
  }

  @Override
  public void onPrimaryChanged(int value) {
    if (value == this.sweepValue) return;
    this.sweepValue = value;
    // Base rate is value + 50 Hz: 0 gives 50 and 100 gives 150.
    setSweepRate(value * 100.0F / 100.0F + 50.0F);
  }

  @Override
  public void onSecondaryChanged(int value) {
    if (value == this.depthValue) return;
    this.depthValue = value;
    // Values above 50 invert the feedback sign.
    setSweepInverted(isInvertedSweep(value));
  }

  @Override
  public void onPrimaryReset() {
    this.primaryValue = -128;
  }

  @Override
  public void onSecondaryReset() {
    this.secondaryValue = -128;
  }

  @Override
  public void onPrimaryReset2() {
    this.sweepValue = -128;
  }

  @Override
  public void onSecondaryReset2() {
    this.depthValue = -128;
  }

  boolean isInvertedSweep(int value) {
    return (int) value > 50;
  }

  public void setSweepRate(float sweep) {
    this.sweepRate = sweep;
    updateSweep();
  }

  public void setSweepDelay(int delay) {
    this.sweepDelay = delay;
  }

  public void setSweepInverted(boolean mode) {
    this.inverted = mode;
  }

  public void setSweepScale(float prof) {
    this.sweepScale = prof;
    updateSweep();
  }

  @Override
  public int getPrimaryValue() {
    return this.primaryValue;
  }

  @Override
  public int getSecondaryValue() {
    return this.secondaryValue;
  }

  @Override
  public int getMaxValue() {
    return this.sweepValue;
  }

  @Override
  public String formatToggle(int value) {
    if (isInvertedSweep(value)) return "Inverted";
    return "Normal";
  }

  @Override
  public int getDefaultValue() {
    return this.depthValue;
  }

  @Override
  public void attachTo(AudioEncoder sample, WaveformSelector resonator) {
    this.processor = resonator;

    this.sampleCount = sample.getOutputRate();

    this.inverted = false;
    this.sweepScale = 7.0F;
    this.sweepRate = 50.0F;
    this.sweepDelay = 60;
    updateSweep();
  }

  @Override
  public void applyEffect(float[][] input, float[][] output, int length) {
    // Feedback percentage. sweepDelay 60 with primaryValue 50 gives 57, that is, 0.57 of the last
    // stage output.
    float dryMix = this.sweepDelay - this.primaryValue * 0.06F;
    boolean invertSign = this.inverted;
    // Copied once, so the coefficient stays fixed for the whole call even though it is recomputed
    // each sample.
    float angleStep = this.angleStep;

    float prevInL = this.stage1;
    float lastOutL = this.stage2;
    float outL = this.stage3;
    float stage4 = this.stage4;

    float prevInR = this.stage5;
    float lastOutR = this.stage6;
    float outR = this.stage7;
    float stage8 = this.stage8;

    float oldInL = this.stage9;
    float oldOutL = this.stage10;
    float oldOutR = this.stage11;
    float stage12 = this.stage12;

    float oldInR = this.stage13;
    float oldOutLr = this.stage14;
    float oldOutRr = this.stage15;
    float stage16 = this.stage16;

    float[] leftIn = input[0];
    float[] rightIn = input[1];

    for (int i = 0; i < length; i++) {
      // (1 − w)/(1 + w). For example, w ≈ 0.0806 gives about 0.851.
      float gain = (1.0F - angleStep) / (angleStep + 1.0F);

      float sampleL = leftIn[i];
      float sampleR = rightIn[i];

      // Feedback uses stage4 and stage8, the last stage outputs from the previous sample.
      float dryL = sampleL + (invertSign ? -1 : 1) * dryMix * stage4 / 100.0F;
      float dryR = sampleR + (invertSign ? -1 : 1) * dryMix * stage8 / 100.0F;

      // four first-order all-pass stages per channel
      prevInL = (prevInL + dryL) * gain - oldInL;
      // Each stage computes y = gain·(x + y_prev) − x_prev, with the previous stage's output as x.
      prevInR = (prevInR + dryR) * gain - oldInR;
      lastOutL = (lastOutL + prevInL) * gain - oldOutL;
      lastOutR = (lastOutR + prevInR) * gain - oldOutLr;
      outL = (outL + lastOutL) * gain - oldOutR;
      outR = (lastOutR + outR) * gain - oldOutRr;
      stage4 = (stage4 + outL) * gain - stage12;
      stage8 = gain * (outR + stage8) - stage16;

      // soft clip just below full scale
      float mixL = stage4 + sampleL;
      // At the ±1.25 edge, the cubic 1.1x − 0.2x³ equals the clamped ±0.984375, so the curve has
      // no jump.
      float outputL = mixL <= -1.25F ? -0.984375F
          : mixL >= 1.25F ? 0.984375F : mixL * 1.1F - mixL * 0.2F * mixL * mixL;
      float mixR = stage8 + sampleR;
      float outputR = mixR <= -1.25F ? -0.984375F
          : mixR >= 1.25F ? 0.984375F : mixR * 1.1F - mixR * 0.2F * mixR * mixR;

      // Written back in place into the input arrays.
      leftIn[i] = outputL;
      rightIn[i] = outputR;

      // This sample's stage inputs become the previous inputs for the next sample.
      oldInR = dryR;
      oldInL = dryL;
      oldOutL = prevInL;
      oldOutR = lastOutL;
      stage12 = outL;
      oldOutLr = prevInR;
      oldOutRr = lastOutR;
      stage16 = outR;
    }

    // Stores the filter memory so the next call carries on from the same state.
    this.stage1 = prevInL;
    this.stage2 = lastOutL;
    this.stage3 = outL;
    this.stage4 = stage4;

    this.stage5 = prevInR;
    this.stage6 = lastOutR;
    this.stage7 = outR;
    this.stage8 = stage8;

    this.stage9 = oldInL;
    this.stage10 = oldOutL;
    this.stage11 = oldOutR;
    this.stage12 = stage12;

    this.stage13 = oldInR;
    this.stage14 = oldOutLr;
    this.stage15 = oldOutRr;
    this.stage16 = stage16;
  }

  @Override
  public void resetState() {
    this.stage1 = this.stage2 = this.stage3 = this.stage4 = 0.0F;
    this.stage5 = this.stage6 = this.stage7 = this.stage8 = 0.0F;
    this.stage9 = this.stage10 = this.stage11 = this.stage12 = 0.0F;
    this.stage13 = this.stage14 = this.stage15 = this.stage16 = 0.0F;
    updateSweep();
  }

  @Override
  public void setValue(int value) {
    if (value == this.primaryValue) return;
    this.primaryValue = value;
    // Sweep position: value 0 gives a factor of 1 (the base rate alone), and 100 gives the full
    // 2^sweepScale factor.
    this.sweepDepth = value / 100.0F;
    updateSweep();
  }

  @Override
  public void setSecondaryValueInternal(int value) {
    if (value == this.secondaryValue) return;
    this.secondaryValue = value;
    float amount = value;
    // 0–100 maps to scale exponent 1–7 and feedback 0–99 percent. For example, 100 gives 7 and
    // (int)99.9 = 99.
    setSweepScale(6.0F * amount / 100.0F + 1.0F);
    setSweepDelay((int) (amount * 99.9F / 100.0F));
  }
}
