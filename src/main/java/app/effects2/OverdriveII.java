/*
 * Waveshaping overdrive built from fast atan, pow, exp and log approximations that read shared
 * tables. The gain and level settings become driveAmount and outputGain, and onPrimaryChanged sets
 * a hardness factor. applyEffect scales each sample by 1 + drive, raises its magnitude to the
 * power 1/hardness, passes that through fastAtan, raises the result to the hardness power,
 * restores the sign, applies gain and soft-clips. fastPow computes exp(exp·log(base)) with special
 * cases for zero, negative and infinite bases, so every sample goes through all four
 * approximations unless hardness is 1.
 */
package app.effects2;

import app.audio.util.MathTables;
import app.effects.EffectBase;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class OverdriveII extends EffectBase
{
// A waveshaper-based distortion effect.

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
private static final double   SUBNORMAL_SCALE= Double.longBitsToDouble(0x3C90000000000000L);
private static final double   EXP_OFFSET     = TWO_POW_52 * 1023;
private static final double   LOG_TAB_SIZE   = Math.ceil((StrictMath.log(0.7357588823428847 + LN2) - LN2
                                                - StrictMath.log(LN2)) * LOG_SCALE);

//======================================================================
// Working values for fastAtan

private static final double   HALF_PI        = Double.longBitsToDouble(0x3ff921fb54442d18L);
private static final double   QUAT_PI        = Double.longBitsToDouble(0x3fe921fb54442d18L);
public static final double    PI_NEXT        = Math.nextUp(Math.PI);
private static final double   ABS_LIMIT      = Double.longBitsToDouble(0x4410000000000000L);
private static final double   LIMIT74        = StrictMath.tan(Math.toRadians(74));
/**
 * The range [0, LIMIT74] is split into 4096 steps, and atanmc rounds to the nearest one, so
 * indexes run from 0 to 4096 and each atan table needs 4097 entries.
 */
private static final double   ATAN_STEP      = LIMIT74/4096;
private static final double   FACTOR_74      = 1/ATAN_STEP;
private static final double   ATAN_OFFSET    = Double.longBitsToDouble(4364452196894661639L);

//----------------------------------------------------------------------
// fastExp lookup tables...

private static final double[]EXP_POS_TAB    = MathTables.expTable;
private static final double[]EXP_NEG_TAB    = MathTables.expNegTable;

private static final double[]EXP_FRAC_TAB   = MathTables.expCoarse;

//----------------------------------------------------------------------
// fastLog lookup tables...

private static final double[]LOG_MANT_TAB   = MathTables.logTable;
private static final double[]LOG_INV_TAB    = MathTables.reciprocalTable;
private static final double[]LOG_EXP_TAB    = MathTables.pow2Table;

//----------------------------------------------------------------------
// fastAtan lookup tables...

private static final double[]ATAN_TAB_0     = MathTables.atanTable;
private static final double[]ATAN_TAB_1     = MathTables.invOnePlusSq;
private static final double[]ATAN_TAB_2     = MathTables.atanFirst;
private static final double[]ATAN_TAB_3     = MathTables.atanSecond;
private static final double[]ATAN_TAB_4     = MathTables.atanThird;

//======================================================================

private static final double  A_1            = Double.longBitsToDouble(4599676419421066509L),
                             A_3            = Double.longBitsToDouble(4594314991288484863L),
                             A_5            = Double.longBitsToDouble(4591215095208222830L),
                             A_7            = Double.longBitsToDouble(4589464229703073105L),
                             A_9            = Double.longBitsToDouble(4587333258118041067L),
                             A_11           = Double.longBitsToDouble(4580351289466214929L),
                             B_1            = Double.longBitsToDouble(-4626998257160492092L),
                             B_3            = Double.longBitsToDouble(-4630701217362536847L),
                             B_5            = Double.longBitsToDouble(-4633165035261879699L),
                             B_7            = Double.longBitsToDouble(-4634804155249132134L),
                             B_9            = Double.longBitsToDouble(-4637946461342241745L);
//======================================================================

protected  float     driveAmount, outputGain, hardnessFactor;
private int          driveSetting, gainSetting, hardnessSetting;

public OverdriveII()
{
   driveAmount = 0;
   outputGain = hardnessFactor = 1;
   driveSetting = gainSetting = hardnessSetting = -128;
   label              = "Overdrive II";
   primaryLabel       = "Gain";
   primaryShortLabel  = "Gain";
   secondaryLabel     = "Level";
   secondaryShortLabel= "Level";
   tertiaryLabel      = "Hardness";
   tertiaryShortLabel = "Hardn";
}
//======================================================================

private static final double atanlc(double x)
{
   // For x above LIMIT74, uses the identity that atan(x) and atan(1/x) sum to a right angle for
   // positive x. With arg = −1/x, an odd polynomial in arg built from the A and B coefficients
   // gives val, and the result is HALF_PI minus 1/x, minus val, plus ATAN_OFFSET.
   double arg = -1/x;
   double sq = arg*arg, q2 = sq*sq;
   double p0 = sq * (A_1 + (A_3 + (A_5 + (A_7 + (A_9 + A_11*q2)*q2)*q2)*q2)*q2);
   double p1 = q2 * (B_1 + (B_3 + (B_5 + (B_7 + B_9*q2)*q2)*q2)*q2);
   double val = ((p0+p1)*arg);
   double result = HALF_PI - (val - ATAN_OFFSET - arg);
   return result;
}
private static final double atanmc(double x)
{
   // Rounds x/ATAN_STEP to the nearest grid point, so val lies within half a step of it; the five
   // tables supply the value and the coefficients at that point, combined as a fourth-order
   // polynomial in val. For example, x = LIMIT74/2 gives lookup 2048 and val 0.
   int lookup = (int)(.5+x*FACTOR_74);
   double val = x - lookup*ATAN_STEP;
   double result = ATAN_TAB_0[lookup] + val*(ATAN_TAB_1[lookup] +
      (ATAN_TAB_2[lookup] + (ATAN_TAB_3[lookup] + ATAN_TAB_4[lookup]*val)*val)*val);
   return result;
}
//----------------------------------------------------------------------

public static double fastAtan(double x)
{
   double value = x;
   boolean negative;
   // The function works on |x| and negates the result at the end, relying on atan being odd.
   if(value < 0)
      {
      value = -value;
      negative = true;
      }
   else
      negative = false;

   if(value == 1)
      return negative ? -QUAT_PI : QUAT_PI;

   if(value <= LIMIT74)
      {
      value = atanmc(value);
      return negative ? -value : value;
      }

   // Between LIMIT74 and ABS_LIMIT the reciprocal form is used; beyond ABS_LIMIT the result is
   // ±HALF_PI directly.
   if(value < ABS_LIMIT)
      {
      value = atanlc(value);
      return negative ? -value : value;
      }

   // NaN fails every comparison above, including value < 0, so it arrives here and comes back as
   // NaN.
   if(Double.isNaN(value))
      return Double.NaN;
   return negative ? -HALF_PI : HALF_PI;
}

public static double fastPow(double base, double exp)
{
   double result;
   // An exponent of 0 returns 1 for any base, NaN included; an exponent of 1 returns base
   // unchanged, which is the path applyEffect takes at hardness 1.
   if(exp == 0)
      return 1;
   if(exp == 1)
      return base;
   // For zero or negative bases, factor records the exponent's parity: 0 for a non-integer, -1 for
   // odd and 1 for even.
   if(base <= 0)
      {
      int factor;
      double abs = exp <= 0 ? -exp : exp;
      // Every double of magnitude 2^53 or more is an even integer, so no cast is needed.
      if(abs >= 2 * TWO_POW_52)
         {
         factor = 1; // an exact even integer so pow() result is a positive
         }
      else if(abs <= Integer.MAX_VALUE)
         {
         int exponent = (int)exp;
         if(exp != exponent)
            factor = 0;
         else if((exponent & 1) != 0)
            factor = -1;  // odd exponent - pow(-ve,exp) is -ve, pow(+ve,exp) is +ve
         else
            factor = 1;  // even exponent - pow(base,exp) is always +ve
         }
      else
         {
         // Magnitudes beyond the int range are tested as longs. A NaN exponent also lands here
         // because it fails both comparisons above; (long)NaN is 0, so exp != exponent leads to
         // the NaN return.
         long exponent = (long)exp;
         if(exp != exponent)
            {
            if(exp != exp)
               return Double.NaN;  // exp is NaN
            factor = 0;
            }
         else if((exponent & 1) != 0)
            factor = -1;  // odd exponent - pow(-ve,exp) is -ve, pow(+ve,exp) is +ve
         else
            factor = 1;  // even exponent - pow(base,exp) is always +ve
         }
      if(base == 0)
         {
         if(exp < 0)
            {
            // 1/base keeps the sign of a zero base: an odd negative exponent on -0.0 gives
            // negative infinity, and the other cases give positive infinity.
            result = factor < 0 ? 1/base : Double.POSITIVE_INFINITY;
            }
         else
            {
            // A positive odd exponent returns base itself, so -0.0 stays -0.0.
            result = factor >= 0 ? 0 : base;
            }
         }
      else if(base == Double.NEGATIVE_INFINITY)
         {
         if(factor < 0)
            result = exp < 0 ? -0.0 : Double.NEGATIVE_INFINITY;
         else
            result = exp < 0 ? 0 : Double.POSITIVE_INFINITY;
         }
      else if(factor == 0)
         result = Double.NaN;
      else
         {
         // The remaining negative bases use |base| and reapply the parity sign: base -2 with
         // exponent 3 gives -1 · exp(3·log 2) = -8.
         base = fastLog(-base);
         base = base * exp;
         base = fastExp(base);
         result = factor * base;
         }
      }
   else
      {
      // A NaN base also reaches this branch and yields NaN through fastLog.
      base = fastLog(base);
      base = base * exp;
      base = fastExp(base);
      result = base;
      }
   return result;
}
//----------------------------------------------------------------------

public static double fastExp(double value)
{
   // Splits value·1024 into whole units b2 and 1/1024 steps l3, multiplies their table entries,
   // and covers the leftover f1, smaller than 1/1024 in size, with a fourth-order Taylor
   // polynomial for exp.
   double result = 0;
   if(value >= 0)
      {
      if(value > EXP_MAX)
         return Double.POSITIVE_INFINITY;

      // For example, 0.5 gives B 512, b2 0, l3 512 and f1 0, so the result is
      // EXP_POS_TAB[0]·EXP_FRAC_TAB[1536].
      int B = (int)(value * 1024.0);  // B = value * 2^10
      int b2 = B >> 10;            // b2 = B / 2^10 (quotient)
      int l3 = B - (b2 << 10);     // l3 = B % 2^10 (remainder)
      double frac = b2;
      double f1 = value - frac - l3 * (1./1024);  // the residual after dividing by 2^10
      double approx = EXP_POS_TAB[b2] * (EXP_FRAC_TAB[l3 + 1024]*(1+f1*(1+f1*(.5+f1*(1./6+f1*(1./24))))));
      result = approx;
      }
   else if(value >= EXP_MIN)
      {
      int B = -(int)(-(value * 1024.0));  // truncate abs value towards zero - equivalent to ceil for -ve nos.
                                          // B = value * 2^10
                                          // NB. positive literal 1024.0 is correct here
      int b2 = -(-B >> 10);        // b2 = B / 2^10 (quotient)
      int l3 = B - (b2 << 10);     // l3 = B % 2^10 (remainder)
      double frac = b2;
      double f1 = value - frac - l3 * (1./1024);  // the residual after dividing by 2^10
      // Here l3 runs from -1023 to 0, so the +1024 offset keeps the fraction-table index in range.
      double approx = EXP_NEG_TAB[-b2] * (EXP_FRAC_TAB[l3 + 1024]*(1+f1*(1+f1*(.5+f1*(1./6+f1*(1./24))))));
      if(frac >= -705)
         result = approx;
      else
         result = approx * SUBNORMAL_SCALE; // scale down into the subnormal range
      }
   else if(value < EXP_MIN)      // exp() underflows to zero
      {
      result = 0;
      }
    else
      result = Double.NaN;    // NaN
   // NaN fails all three comparisons and returns through the last else.
   return result;
}

//----------------------------------------------------------------------

public static double fastLog(double value)
{
   double work, result;
   // A positive input takes one of two paths: a series near 1, or exponent plus table lookup plus
   // a cubic in the remainder. Zero, including -0.0, returns negative infinity.
   if(value > 0)
      {
      // if limit value, return it
      if(value == Double.POSITIVE_INFINITY)
         return Double.POSITIVE_INFINITY;

      // close to 1.0, use a series expansion around one...
      
      if(value > 0.95 && value < 1.14)
         {
         work = (value-1)/(value+1);
         double sq = work*work;
         double series = .6666666666666666 + sq*(.4 + sq*(.2857142857142857 +
            sq*(.2222222222222222 + .18181818181818182*sq)));
         // work·series equals 2t + 2t³/3 + 2t⁵/5 + … + 2t¹¹/11 with t = (v−1)/(v+1), the series ln
         // v = 2·atanh(t); v = 1.1 gives t ≈ 0.047619.
         series = 2 + sq*series;

         result = work*series; 
         return result;
         }

      // otherwise check for a subnormal value, and if it is, boost it
      // to the normal range and adjust the exponent afterwards...
      
      double dvalue = value;
      double dexp = 0;
      if(value < MIN_NORMAL)
         {
         dvalue = value * TWO_POW_52;
         // Subtracting 52·ln 2 from the result undoes the multiplication by TWO_POW_52.
         dexp = -52 * LN2;
         value = dvalue;
         }
      
      // extract the top 32 bits of the value and the unbiased exponent...

      int vwhole = (int) (Double.doubleToRawLongBits(value) >> 32);
      // The sign bit is zero for positive input, so this is the unbiased IEEE 754 exponent, -1022
      // to 1023 after the boost. The power-table index -exp+1074 therefore runs from 51 to 2096,
      // and Lisub, the top 12 mantissa bits, runs from 0 to 4095.
      int exp = (vwhole >> 20) - 1023;

      // next, extract the top 12 bits of the mantissa as an integer
      // for use as the lookup index...
      
      int Lisub = (vwhole << 12) >>> 20;
      
      // scale the value by the table entries and remove one...
      
      work = value * LOG_EXP_TAB[-exp+1074] * LOG_INV_TAB[Lisub]-1;

      // result is the contribution of the exponent plus a table lookup
      // and a polynomial in the remainder...
      
      result = dexp + exp*LN2 + (LOG_MANT_TAB[Lisub] + work*(1-(0.5 - .3333333333333333
          *work)*work));
      // The polynomial w − w²/2 + w³/3 approximates ln(1 + w) for the remainder w left after the
      // two table scalings.
      return result;
      }

   // all negative values except -0 give NaN...
   
   if(value == 0)
      return Double.NEGATIVE_INFINITY;
   
   // NaN fails both value > 0 and value == 0, so it also ends here.
   result = Double.NaN;
   return result;
}
//----------------------------------------------------------------------

public void  onPrimaryChanged(int newGui)
{
   if(newGui == hardnessSetting)
      return;
   // A setting of 50 gives hardness 0.525, which applyEffect turns into the power 1/0.525 ≈ 1.905.
   hardnessSetting = newGui;
   // range is 1 to 0.05
   hardnessFactor = 1 + (newGui * -.95F)/100;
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
   hardnessSetting = -128;
}
public int  getPrimaryValue()
{
   return driveSetting;
}
public int  getSecondaryValue()
{
   return gainSetting;
}
public int  getMaxValue()
{
   return hardnessSetting;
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
   // A setting of 100 gives 40, so samples are scaled by up to 41 before shaping.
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
   float gain = outputGain;
   float drive = driveAmount + 1;
   int n, len;
   int ch, vlen = buffer.length;

   float hard = hardnessFactor;
   // hard stays between 0.05 and 1 for settings 0 to 100, so power runs from 1 to 20; at hardness
   // 1 both fastPow calls return their base and only fastAtan shapes the signal.
   float power = 1/hard;
   
   for (ch = 0; ch < vlen; ch++)
      {
      float[] values = buffer[ch];
      for (n = 0, len = length; n < len; n++)
         {
         float work = values[n];
         work *= drive;
         
         boolean negative;
         if(work < 0)
            {
            // The magnitude is shaped and the sign restored afterwards, so the fast functions get
            // magnitudes and the curve is odd-symmetric.
            work = -work;
            negative = true;
            }
         else
            negative = false;

         // At hardness 0.5 this is fastAtan(work²) raised to the power 0.5.
         work = (float)fastPow(fastAtan(fastPow(work, power)), hard);
         if(negative)
            work = -work;

         work *= gain;
         
         // cubic soft clip, hard limited outside +/-1.25
         if(work <= -1.25F)
            work = -.984375F;
         else if(work >= 1.25F)
            work = .984375F;
         else if(work != work)
            work = 0;   // fix any NaN
         else
            work = ((1.1f * work) - (.2f * work * work * work));

         // The clamp values equal the cubic at ±1.25 (0.984375), so the clip has no jump, and any
         // NaN from the pow and atan chain is zeroed.
         values[n] = work;
         }
      }

}
}
