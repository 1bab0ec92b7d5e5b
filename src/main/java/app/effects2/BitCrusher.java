/*
 * Reduces bit depth and sample rate, then runs a one-band equalizer. setValue turns the bit-depth
 * setting into a count of quantization levels, and setSecondaryValueInternal turns the rate
 * setting into a hold ratio; the primary and secondary change callbacks steer the equalizer
 * instead. applyEffect holds each captured stereo frame for rateRatio samples, rounds it onto the
 * level grid, clamps it to [-1, 1], and then hands the buffers to the equalizer. The hold position
 * and the held frame carry over between calls, while resetState clears only the equalizer.
 */
package app.effects2;

import app.audio.util.FastMath;
import app.effects.EffectBase;
import app.effects.Equalizer1Band;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class  BitCrusher extends EffectBase
{
   private float            hostRate;
   private int              bitDepthSetting, rateSetting;
   private float            levels, rateRatio;
   private int              targetRate;
   private float[]          heldFrame;
   /**
    * Position of the next capture relative to the start of the current block; it is fractional
    * when the ratio is not a whole number.
    */
   private float            holdCount;
   private int              paramOneIndex, paramTwoIndex;
   protected Equalizer1Band inner;

public BitCrusher()
{
   bitDepthSetting = rateSetting = -128;
   levels = 32768F;

   rateRatio = 1;
   targetRate = 44100;
   heldFrame = new float[2];
   holdCount = 0;
   paramOneIndex = paramTwoIndex = -128;

   inner = new Equalizer1Band();
   inner.mode = 0;
   paramOneIndex = inner.getPrimaryValue();
   paramTwoIndex = inner.getSecondaryValue();

   label              = "Bit Crusher";
   primaryLabel       = "Bit-Depth";
   primaryShortLabel  = "B.Depth";
   secondaryLabel     = "Smp-Rate";
   secondaryShortLabel= "S.Rate";
   tertiaryLabel      = "EQ:gain";
   tertiaryShortLabel = "EQ:gn";
   quaternaryLabel    = "EQ:freq";
   quaternaryShortLabel="EQ:frq";
}
private static double log2(double input) 
{
   return Math.log(input) / Math.log(2);
}
public void  onPrimaryChanged(int newGui)
{
   if(newGui == paramOneIndex)
      return;
   paramOneIndex = newGui;
   inner.setValue(newGui);
}
public void  onSecondaryChanged(int newGui)
{
   if(newGui == paramTwoIndex)
      return;
   paramTwoIndex = newGui;
   inner.setSecondaryValueInternal(newGui);
}
public void  onPrimaryReset()
{
   bitDepthSetting = -128;
}
public void  onSecondaryReset()
{
   rateSetting = -128;
}
public void  onPrimaryReset2()
{
   paramOneIndex = -128;
   inner.onPrimaryReset();
}
public void  onSecondaryReset2()
{
   paramTwoIndex = -128;
   inner.onSecondaryReset();
}
float levelsFor(int guiVal)
{
   float value = (32768 * FastMath.gainFromLightness(FastMath.gainFromLightness(FastMath.gainFromLightness(100-guiVal))))/100;
   // The floor is 3 levels, which formatValue reports as log2(6), about 2.58bit.
   if(value < 3)
      return 3;
   return value;
}
float rateFor(int guiVal)
{
   float rate = (43600 * FastMath.lightnessToGain(100-guiVal))/100;
   // The 500 offset is the lowest rate, reached when the mapped term is zero, and a positive rate
   // keeps the ratio division finite.
   return rate + 500;
}
public String formatValue(int guiVal)
{
   // Doubling counts both signs of the grid, so 32768 levels read as 16.0bit.
   float bits = (float)log2(levelsFor(guiVal) * 2);
   if(bits >= 10F)
      {
      int temp = Math.round(bits*10);
      return (temp/10F) + "bit";
      }
   int temp = Math.round(bits*100);
   return (temp/100F) + "bit";
}
public int  getPrimaryValue()
{
   return bitDepthSetting;
}
public String formatAlternate(int base)
{
   int rate = (int)rateFor(base);
   return rate + "Hz";
}
public int  getSecondaryValue()
{
   return rateSetting;
}
public String formatSecondary(int value)
{
   return inner.formatValue(value);
}
public int  getMaxValue()
{
   return paramOneIndex;
}
public String formatToggle(int value)
{
   return inner.formatAlternate(value);
}
public int  getDefaultValue()
{
   return paramTwoIndex;
}
public void attachTo(AudioEncoder audioEncoder, WaveformSelector waveSelect)
{
   processor = waveSelect;
   inner.attachTo(audioEncoder, waveSelect);
   // A rate set before this call computes rateRatio from a zero hostRate, and the unchanged-value
   // check keeps that ratio until the rate setting changes or onSecondaryReset runs.
   hostRate = audioEncoder.getOutputRate();
}
public void applyEffect(float[][] postBuffer, float[][] masterBuffer, int length)
{
   float multiplier = levels;
   float htimes = rateRatio;
   // Only channels 0 and 1 are processed, so postBuffer needs at least two channels.
   float[] base = postBuffer[0], snd = postBuffer[1];
   float[] buffer = heldFrame;
   float delta, tmpSample;
   float trunc;
   for(int ix = 0; ix < length; ix++)
      {
      // With a host rate of 44100 and a target of 11025 the ratio is 4, so frames are captured at
      // 0, 4, 8 and repeated in between; with a fractional ratio, capture happens at the first
      // index at or past holdCount.
      if(ix >= holdCount)
         {
         tmpSample = base[ix];
         buffer[0] = tmpSample;
         tmpSample = snd[ix];
         buffer[1] = tmpSample;
         holdCount += htimes;
         }

      // chl0:
      tmpSample = buffer[0];
      delta = (tmpSample < 0 ? -.5F : .5F);
      // Adding ±0.5 before the int cast rounds half away from zero: with 3 levels, 0.5 becomes 2,
      // which decodes to 0.667.
      delta += tmpSample * multiplier;

      trunc = (int)delta;
      tmpSample = trunc / multiplier;
      if(tmpSample < -1)
         tmpSample = -1;
      else if(tmpSample > 1)
         tmpSample = 1;

      base[ix] = tmpSample;

      // chl1:
      tmpSample = buffer[1];
      delta = (tmpSample < 0 ? -.5F : .5F);
      delta += tmpSample * multiplier;

      trunc = (int)delta;
      tmpSample = trunc / multiplier;
      if(tmpSample < -1)
         tmpSample = -1;
      else if(tmpSample > 1)
         tmpSample = 1;

      snd[ix] = tmpSample;
      }

   // Moves the next capture point onto the following block, so a hold that crosses the block edge
   // continues there.
   holdCount -= length;
   inner.applyEffect(postBuffer, masterBuffer, length);
}
public void resetState()
{
   inner.resetState();
}
public void setValue(int value)
{
   if(value == bitDepthSetting)
      return;
   bitDepthSetting = value;
   levels = levelsFor(value);
}
public void setSecondaryValueInternal(int value)
{
   if(value == rateSetting)
      return;
   rateSetting = value;
   float rate = rateFor(value);
   rateRatio = hostRate/rate;
   targetRate = (int)rate;
}
}
