/*
 * Reshapes a stereo pair sample by sample. It picks or swaps channels, optionally inverts each
 * side's polarity and applies one gain to both. It then rescales the mid and side components and
 * writes the soft-clipped result back into the input arrays. The control callbacks only set flags
 * and gains, which applyEffect copies into locals once per call. gain, midGain and sideGain start
 * at 0, so output stays silent until setValue and setSecondaryValueInternal have run. No filter
 * memory is kept, so resetState has nothing to clear.
 */
package app.effects;

import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class StereoToolEffect extends EffectBase {
  private boolean invertLeft;
  private boolean invertRight;
  private boolean swapped;
  private boolean leftOnly;
  private boolean rightOnly;
  /**
   * Linear gain from setValue: 0.5 at value 0, 1.0 at 50 and 3.0 at 100.
   */
  private float gain;
  /**
   * Mid and side scales from setSecondaryValueInternal. When both are 1, the stereo image is left
   * unchanged.
   */
  private float midGain;
  private float sideGain;
  /**
   * -128 marks each value as not applied, so the first call always passes the equality guard.
   */
  private int primaryValue = -128;
  private int secondaryValue = -128;
  private int channelModeValue = -128;
  private int channelInvertValue = -128;

  public StereoToolEffect() {
    this.label = "Stereo Tool";
    this.primaryLabel = "Gain";
    this.primaryShortLabel = "Gain";
    this.secondaryLabel = "Width";
    this.secondaryShortLabel = "Width";
    this.tertiaryLabel = "CH:mode";
    this.tertiaryShortLabel = "CH:m";
    this.quaternaryLabel = "Phase";
    this.quaternaryShortLabel = "Phase";
  }

  @Override
  public void onPrimaryChanged(int value) {
    if (value == this.channelModeValue) return;
    this.channelModeValue = value;
    // Index 1 is left only, 2 is right only and 3 is swapped. Any other index is plain stereo.
    int idx = channelModeIndex(value);
    if (idx == 1) {
      this.leftOnly = true; this.rightOnly = false; this.swapped = false;
    }
    else if (idx == 2) {
      this.leftOnly = false; this.rightOnly = true; this.swapped = false;
    }
    else if (idx == 3) {
      this.leftOnly = false; this.rightOnly = false; this.swapped = true;
    }
    else {
      this.leftOnly = false; this.rightOnly = false; this.swapped = false;
    }
  }

  @Override
  public void onSecondaryChanged(int value) {
    if (value == this.channelInvertValue) return;
    this.channelInvertValue = value;
    // Index 1 inverts left, 2 inverts right and 3 inverts both. Any other index inverts neither.
    int idx = channelInvertIndex(value);
    if (idx == 1) {
      this.invertLeft = true; this.invertRight = false;
    }
    else if (idx == 2) {
      this.invertLeft = false; this.invertRight = true;
    }
    else if (idx == 3) {
      this.invertLeft = true; this.invertRight = true;
    }
    else {
      this.invertLeft = false; this.invertRight = false;
    }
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
    this.channelModeValue = -128;
  }

  @Override
  public void onSecondaryReset2() {
    this.channelInvertValue = -128;
  }

  int channelModeIndex(int value) {
    // value/25 truncated: 0–24 give 0, 25–49 give 1, 50–74 give 2, and 75 and up are clamped to 3.
    // Values from −24 to −1 also truncate to 0.
    int n = (int) (value / 25.0F);
    if (n >= 4.0F) n = 3;
    return n;
  }

  int gainFromWidth(int value) {
    // Centres the 0–100 range on 0: 0 gives −100, 50 gives 0 and 100 gives 100.
    return value * 2 - 100;
  }

  int channelInvertIndex(int value) {
    int n = (int) (value / 25.0F);
    if (n >= 4.0F) n = 3;
    return n;
  }

  @Override
  public String formatValue(int value) {
    // Example labels: value 75 shows 200%, 50 shows 100%, and 0 shows 50%.
    int gain = gainFromWidth(value);
    // The label rises 2% per step above centre, reaching 300% at value 100, which matches
    // setValue's gain of 3.0.
    if (gain > 0) return String.valueOf(gain * 2 + 100) + "%";
    return String.valueOf((gain + 100) / 2 + 50) + "%";
  }

  @Override
  public int getPrimaryValue() {
    return this.primaryValue;
  }

  @Override
  public String formatAlternate(int value) {
    // Shows width as twice the value, so 50 reads 100%, the point where setSecondaryValueInternal
    // leaves mid and side both at 1.
    return String.valueOf(value * 2) + "%";
  }

  @Override
  public int getSecondaryValue() {
    return this.secondaryValue;
  }

  @Override
  public String formatSecondary(int value) {
    // Labels follow the same bands onPrimaryChanged uses to set the channel flags.
    int idx = channelModeIndex(value);
    switch (idx) {
      case 1:
        return "L:Only";
      case 2:
        return "R:Only";
      case 3:
        return "L+R:Swapped";
      default:
        return "L+R:Stereo";
    }
  }

  @Override
  public int getMaxValue() {
    return this.channelModeValue;
  }

  @Override
  public String formatToggle(int value) {
    int idx = channelInvertIndex(value);
    switch (idx) {
      case 1:
        return "L:Inverted";
      case 2:
        return "R:Inverted";
      case 3:
        return "L+R:Inverted";
      default:
        return "Normal";
    }
  }

  @Override
  public int getDefaultValue() {
    return this.channelInvertValue;
  }

  @Override
  public void attachTo(AudioEncoder base, WaveformSelector peakFilter) {
    this.processor = peakFilter;
  }

  @Override
  public void applyEffect(float[][] input, float[][] output, int length) {
    boolean invL = this.invertLeft;
    boolean invR = this.invertRight;
    float gain = this.gain;
    float side = this.sideGain;
    float mid = this.midGain;
    boolean leftOnly = this.leftOnly;
    boolean rightOnly = this.rightOnly;
    boolean swapped = this.swapped;

    float[] leftIn = input[0];
    float[] rightIn = input[1];

    int i = 0;

    while (i < length) {
      float newL;
      float newR;
      // Left-only and right-only feed one input to both outputs using that side's invert flag. The
      // side component below is then 0, and both outputs come out equal.
      if (leftOnly) {
        newL = leftIn[i] * (!invL ? gain : -gain);
        newR = newL;
      }
      else {
        if (rightOnly) {
          newL =
              rightIn[i] * (!invR ? gain : -gain);
          newR = newL;
        }
        else if (swapped) {
          newL = rightIn[i] * (invL ? -gain : gain);

          newR = leftIn[i] * (!invR ? gain : -gain);
        }
        else {
          newL = leftIn[i] * (invL ? -gain : gain);

          newR = rightIn[i] * (!invR ? gain : -gain);
        }
      }

      // Mid/side split and recombination: with both scales at 1, mid + side restores newL and mid
      // − side restores newR.
      float newSide = (newL - newR) * 0.5F * side;
      float newMid = (newL + newR) * 0.5F * mid;

      // soft clip just below full scale
      float sumL = newMid + newSide;
      float sumR = newMid - newSide;
      // The cubic 1.1x − 0.2x³ is applied inside ±1.25, and the output is clamped to ±0.984375
      // beyond it.
      float outL = sumL <= -1.25F ? -0.984375F
          : sumL >= 1.25F ? 0.984375F : sumL * 1.1F - sumL * 0.2F * sumL * sumL;
      float outR = sumR <= -1.25F ? -0.984375F
          : sumR >= 1.25F ? 0.984375F : sumR * 1.1F - sumR * 0.2F * sumR * sumR;

      leftIn[i] = outL;
      rightIn[i] = outR;

      ++i;
    }
  }

  @Override
  public void resetState() {
  }

  @Override
  public void setValue(int value) {
    if (value == this.primaryValue) return;
    this.primaryValue = value;
    int gain = gainFromWidth(value);
    if (gain > 0) {
      // Above centre the gain rises to 3.0 at g = 100. At or below centre it falls to 0.5 at g =
      // −100, and value 50 gives exactly 1.0.
      this.gain = (gain * 2.0F / 100.0F + 1.0F);
    }
    else {
      this.gain = (gain * 0.5F / 100.0F + 1.0F);
    }
  }

  @Override
  public void setSecondaryValueInternal(int value) {
    if (value == this.secondaryValue) return;
    this.secondaryValue = value;
    // width = 2·value. Below 100 it narrows by scaling side (value 0 gives side 0, which is mono).
    // Above 100 it widens by scaling mid down (value 100 gives mid 0, leaving side only).
    int width = value * 2;
    if (width < 100) {
      this.midGain = 1.0F;
      this.sideGain = (width / 100.0F);
    }
    else if (width > 100) {
      this.midGain = ((200 - width) / 100.0F);
      this.sideGain = 1.0F;
    }
    else {
      this.midGain = (this.sideGain = 1.0F);
    }
  }
}
