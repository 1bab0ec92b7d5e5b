/*
 * Shared base for drive-and-level distortions that chain a one-band equalizer. setValue turns the
 * drive setting into driveAmount and setSecondaryValueInternal turns the level setting into
 * outputGain, and subclasses read both in applyEffect. The primary and secondary change and reset
 * callbacks steer the equalizer instead, and getMaxValue and getDefaultValue report the
 * equalizer's cached values. Each setter skips a repeated value, and the -128 written by the
 * resets makes the next value apply even when it equals the old one.
 */
package app.effects2;

import app.effects.EffectBase;
import app.effects.Equalizer1Band;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public abstract class DistortionBase extends EffectBase
{
   protected float  driveAmount, outputGain;
   protected float  maxDrive;
   private int      driveSetting, outputSetting;
   private int      paramOneIndex, paramTwoIndex;
   protected Equalizer1Band inner;

public DistortionBase(float maxDrive)
{
   driveAmount = 0;
   outputGain = 1;
   driveSetting = outputSetting = -128;
   paramOneIndex = paramTwoIndex = -128;

   inner = new Equalizer1Band();
   inner.mode = 0;
   // Seeding the caches from the equalizer means a first onPrimaryChanged carrying its current
   // value is skipped.
   paramOneIndex = inner.getPrimaryValue();
   paramTwoIndex = inner.getSecondaryValue();

   this.maxDrive = maxDrive;
   label              = "Distortion";
   primaryLabel       = "Gain";
   primaryShortLabel  = "Gain";
   secondaryLabel     = "Level";
   secondaryShortLabel= "Level";
   tertiaryLabel      = "EQ:gain";
   tertiaryShortLabel = "EQ:gn";
   quaternaryLabel    = "EQ:freq";
   quaternaryShortLabel="EQ:frq";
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
   driveSetting = -128;
}
public void  onSecondaryReset()
{
   outputSetting = -128;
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
public int  getPrimaryValue()
{
   return driveSetting;
}
public int  getSecondaryValue()
{
   return outputSetting;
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
}
public void resetState()
{
   inner.resetState();
}
public void setValue(int value)
{
   if(value == driveSetting)
      return;
   driveSetting = value;
   // The scale is linear: setting 50 gives 20 with maxDrive 40, or 10000 with maxDrive 20000.
   driveAmount = (value * maxDrive)/100;
}
public void setSecondaryValueInternal(int value)
{
   if(value == outputSetting)
      return;
   outputSetting = value;
   // A setting of 100 gives unity gain.
   outputGain = value / 100F;
}
}
