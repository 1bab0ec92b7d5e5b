/*
 * Overdrive waveshaper with its own fast exp and log approximations built on shared tables.
 * setValue maps the gain setting to driveAmount, setSecondaryValueInternal maps the level setting
 * to outputGain, and onPrimaryChanged picks one of two amp modes. applyEffect multiplies each
 * sample of every channel by 1 + drive, shapes it through a ratio of fastExp terms whose exponent
 * involves fastLog, applies gain, and finishes with a cubic soft clip. No state is kept between
 * samples, so resetState has nothing to clear.
 */
package app.effects2;

import app.audio.util.MathTables;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class Overdrive extends EffectBase
{


//======================================================================
// Working values for fastExp

private static final double   LN2            = StrictMath.log(2);

//----------------------------------------------------------------------

private static final double   EXP_MAX        = Double.longBitsToDouble(4649454530587146735L);
private static final double   EXP_MIN        = Double.longBitsToDouble(-4573606559926636463L);

//======================================================================
// Working values for fastLog

private static final double   MIN_NORMAL     = Double.longBitsToDouble(0x0010000000000000L);
private static final double   TWO_POW_52     = Double.longBitsToDouble(0x4330000000000000L);
private static final double   LOG_SCALE      = TWO_POW_52 / LN2;
private static final double   SCALE_A        = Double.longBitsToDouble(0x3E50000000000000L);
private static final double   SCALE_B        = Double.longBitsToDouble(0x3C90000000000000L);
private static final double   EXP_OFFSET     = TWO_POW_52 * 1023;
private static final double   LOG_TAB_SIZE   = Math.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2
                                                - StrictMath.log(LN2)) * LOG_SCALE);

//======================================================================

public static final double    PI_NEXT        = Math.nextUp(Math.PI);
//======================================================================

protected  float  driveAmount, outputGain;
           int    ampMode;
private int       driveSetting, gainSetting, ampModSetting;

public Overdrive()
{
   driveAmount = 0;
   outputGain = 1;
   driveSetting = gainSetting = ampModSetting = -128;
   ampMode = 0;
   label              = "Overdrive";
   primaryLabel       = "Gain";
   primaryShortLabel  = "Gain";
   secondaryLabel     = "Level";
   secondaryShortLabel= "Level";
   tertiaryLabel      = "Amp Mod";
   tertiaryShortLabel = "A.Mod";
}
//======================================================================

//----------------------------------------------------------------------

public static double fastExp(double value)
{
   // Splits the argument into whole units, a count of 1/1024 steps and a residual, multiplies a
   // table entry for each of the first two, and covers the residual with the fourth-order Taylor
   // polynomial 1+f+f²/2+f³/6+f⁴/24. For example, 2.3 gives B 2355, b2 2, l3 307 and f1
   // 0.0001953125.
   double result = 0;
   if(value >= 0)
      {
      if(value > EXP_MAX)
         return Double.POSITIVE_INFINITY;

      int B = (int)(value * 1024.0);  // B = value * 2^10
      int b2 = B >> 10;            // b2 = B / 2^10 (quotient)
      int l3 = B - (b2 << 10);     // l3 = B % 2^10 (remainder)
      double frac = b2;
      double f1 = value - frac - l3 * (1./1024);  // the residual after dividing by 2^10
      double approx = MathTables.expTable[b2] * (MathTables.expCoarse[l3 + 1024]*(1+f1*(1+f1*(.5+f1*(1./6+f1*(1./24))))));
      result = approx;
      }
   else if(value >= EXP_MIN)
      {
      // For example, -2.3 gives B -2355, b2 -2, l3 -307 and f1 -0.0001953125; l3 stays between
      // -1023 and 0, so the +1024 offset keeps the index valid.
      int B = -(int)(-(value * 1024.0));  // truncate abs value towards zero - equivalent to ceil for -ve nos.
                                          // B = value * 2^10
                                          // NB. positive literal 1024.0 is correct here
      int b2 = -(-B >> 10);        // b2 = B / 2^10 (quotient)
      int l3 = B - (b2 << 10);     // l3 = B % 2^10 (remainder)
      double frac = b2;
      double f1 = value - frac - l3 * (1./1024);  // the residual after dividing by 2^10
      double approx = MathTables.expNegTable[-b2] * (MathTables.expCoarse[l3 + 1024]*(1+f1*(1+f1*(.5+f1*(1./6+f1*(1./24))))));
      if(frac >= -705)
         result = approx;
      else
         result = approx * SCALE_B; // scale down into the subnormal range
      }
   else if(value < EXP_MIN)      // exp() underflows to zero
      {
      result = 0;
      }
    else
      result = Double.NaN;    // NaN
   // A NaN argument fails every comparison above and ends in the final else, returning NaN.
   return result;
}

//----------------------------------------------------------------------

public static double fastLog(double value)
{
   double work, result;

   // NaN and negative values give NaN, a zero is returned unchanged...

   if(!(value > 0))
      return value != 0 ? Double.NaN : value;

   // if limit value, return it
   if(value == Double.POSITIVE_INFINITY)
      return Double.POSITIVE_INFINITY;

   // The final multiplier is 2 for normal inputs; the subnormal branch replaces it with 2·SCALE_A.
   double scale = 2;
    
   // check for a subnormal value, and if it is, boost it
   // to the normal range and adjust the result afterwards...
   
   if(value < MIN_NORMAL)
      {
      value *= TWO_POW_52;
      scale = 2 * SCALE_A;
      }

   // table estimate from the exponent and the top 12 bits of the mantissa,
   // refined by Newton steps towards sqrt(value/4)...

   int vwhole = (int) (Double.doubleToRawLongBits(value) >> 32);
   // For a positive double the sign bit is zero, so the shift yields the biased exponent, which is
   // 1 to 2046 after the subnormal boost; expIndex therefore runs from 52 to 2097.
   int expIndex = (vwhole >> 20) + 51;
   // Shifting left by 12 drops the sign and exponent, and the unsigned shift right keeps the top
   // 12 mantissa bits, 0 to 4095.
   int Lisub = (vwhole << 12) >>> 20;
   work = MathTables.pow2HalfTable[expIndex]*MathTables.sqrtTable[Lisub];
   double step = MathTables.invPow2HalfTable[expIndex]*MathTables.invSqrtTable[Lisub];
   double tmp = value * 0.25;
   // Three refinement steps are made in total, and the third is folded into the return expression.
   work  += (tmp-work*work)*step;
   work  += (tmp-work*work)*step;
   
   result = scale * (work + (tmp-work*work)*step);
   return result;
}
//----------------------------------------------------------------------
   int ampModFor(int base)
{
   // Settings above 50 select mode 1, and 50 or below select mode 0.
   return base > 50 ? 1 : 0;
}
public void  onPrimaryChanged(int newGui)
{
   if(newGui == ampModSetting)
      return;
   ampModSetting = newGui;
   ampMode = ampModFor(newGui);
}
public void  onPrimaryReset()
{
   driveSetting = -128;
}
public void  onSecondaryReset()
{
   gainSetting = -128;
}
public void  onPrimaryReset2()
{
   // Clearing the cache makes the next onPrimaryChanged recompute ampMode even for the same
   // setting.
   ampModSetting = -128;
}
public int  getPrimaryValue()
{
   return driveSetting;
}
public int  getSecondaryValue()
{
   return gainSetting;
}
public String formatSecondary(int value)
{
   // Uses the same threshold as ampModFor, so 51 shows A-02 and 50 shows A-01.
   return ampModFor(value) == 0 ? "A-01" : "A-02" ;
}
public int  getMaxValue()
{
   return ampModSetting;
}
public void attachTo(AudioEncoder audioEncoder, WaveformSelector waveSelect)
{
   processor = waveSelect;
}
public void resetState()
{
}
public void setValue(int value)
{
   if(value == driveSetting)
      return;
   driveSetting = value;
   // A setting of 100 gives 40, so applyEffect multiplies samples by up to 41.
   driveAmount = (value * 40F)/100;
}
public void setSecondaryValueInternal(int value)
{
   if(value == gainSetting)
      return;
   gainSetting = value;
   outputGain = value / 100F;
}
public void applyEffect(float[][] buffer, float[][] postBuffer, int length)
{
   float drive = driveAmount + 1;
   // Mode 1 makes the shaper odd-symmetric by folding negatives to positive and restoring the sign
   // afterwards; mode 0 shapes signed values directly and cuts gain to 60%.
   boolean odd = ampMode == 1;
   int ch = 0;
   int vlen = buffer.length;
   
   float gain = outputGain;
   if(!odd)
      gain *= .6F;
   
   for (ch = 0; ch < vlen; ch++)
      {
      float[] values = buffer[ch];
      int n, len;
      for (n = 0, len = length; n < len; n++)
         {
         float work = values[n];
         work *= drive;
         boolean signed = false;
         if(odd && work < 0)
            {
            signed = true;
            work = -work;
            }
         
         // ft is never negative, so fastLog sees either zero, which it returns unchanged, or a
         // positive value.
         double ft = Math.abs(work);
         double pft = -.75;
         
         // thones = 1 + exp(pft*fastLog(abs(x)))
         double thones = 1 + fastExp(pft*fastLog(ft));
         float ePos = (float)fastExp(work);
         double neg = -work;
         float v0 = (ePos-(float)fastExp(thones*neg));
         float v1 = (ePos+(float)fastExp(neg));
         // If fastExp returns infinity for both terms, the ratio is ∞/∞ = NaN, which the check
         // below turns into 0.
         work = v0/v1;
         
         if(signed)
            work = -work;

         work *= gain;
         
         if(work <= -1.25F)
            work = -.984375F;
         else if(work >= 1.25F)
            work = .984375F;
         else if(work != work)
            work = 0;   // fix any NaN
         else
            work = ((1.1f * work) - (.2f * work * work * work));

         // The clamp values equal the cubic at ±1.25 (1.375 − 0.390625 = 0.984375), so the curve
         // has no jump; NaN compares unequal to itself and is zeroed.
         values[n] = work;
         }
      }
}

}
