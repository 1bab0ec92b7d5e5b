/*
 * Runs a stereo phaser. Each channel passes through four first-order all-pass stages that share
 * one coefficient, and the attached WaveformSelector's buffer sweeps that coefficient. The last
 * stage's output is fed back into the stage input, and the filtered signal is added to the dry
 * sample before a cubic soft clip. attachTo must run first, because it stores the sweep source and
 * the output rate that updateAngle divides by. The control callbacks turn values on a 0–100 scale
 * into base rate, sweep range, feedback and polarity, and setValue hands the sweep source either a
 * free Hz rate or a tempo-derived weight. The table-driven exp, log and pow below shape the sweep
 * curve.
 */
package app.effects;

import app.audio.util.FastMath;
import app.audio.util.MathTables;
import app.audio.util.NumberFormats;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import sampler.AudioEncoder;

public class PhaserEffect extends EffectBase {
  public static final double TWO_PI_NEXT = Math.nextUp(Math.PI);

  private static final double LOG2_SCALE = Double.longBitsToDouble(4841369599423283200L);
  private static final double EXP_SCALE = Double.longBitsToDouble(4363988038922010624L);
  private static final double DOUBLE_MIN_NORMAL = Double.longBitsToDouble(4503599627370496L);
  private static final double LN_2 = StrictMath.log(2.0D);
  private static final double EXP_LIMIT = Double.longBitsToDouble(4649454530587146735L);
  private static final double EXP_NEG_LIMIT = Double.longBitsToDouble(-4573606559926636463L);
  
  private static final double[] expHi = MathTables.expTable;
  private static final double[] expLo = MathTables.expNegTable;
  private static final double[] expPoly = MathTables.expCoarse;
  
  private static final double invLn2Scale = LOG2_SCALE / LN_2;
  private static final double logBias = LOG2_SCALE * 1023.0D;
  private static final double tableSize = Math.ceil((StrictMath.log(0.7357588823428847D + LN_2) - 
      LN_2 - StrictMath.log(LN_2)) * invLn2Scale);
  
  private static final double[] logHi = MathTables.logTable;
  private static final double[] logRecip = MathTables.reciprocalTable;
  private static final double[] logScale = MathTables.pow2Table;


private static final int phaseMask = Source.MASK;

  /**
   * Output rate captured in attachTo. It stays 0 until then, and updateAngle divides by it.
   */
  private int sampleCount = 0;
  
  /**
   * Filter memory kept between applyEffect calls. outA–outD hold the left stage outputs and
   * outE–outH the right ones. outI–outL hold the previous inputs of the four left stages and
   * outM–outP those of the right stages. resetState zeroes all of them.
   */
  private float outA;
  private float outB;
  private float outC;
  private float outD;
  private float outE;
  private float outF;
  private float outG;
  private float outH;
  private float outI;
  private float outJ;
  private float outK;
  private float outL;
  private float outM;
  private float outN;
  private float outO;
  private float outP;
  /**
   * Exponent of the sweep range: scale = 2^depth, so the angle spans angleStep up to
   * angleStep·scale. setSecondaryValueInternal maps 0–100 onto 1–7.
   */
  private float depth;
  private float rateHz;
  /**
   * Base angle per sample, rateHz·2π/sampleCount. For example, 50 Hz at an output rate of 44100
   * gives about 0.00712 rad.
   */
  private float angleStep;
  private boolean inverted;
  /**
   * Feedback percentage. applyEffect subtracts rateValue·0.06 and divides by 100 to get the gain
   * on the fed-back last stage output.
   */
  private int delayMs;
  private float scale;
  
  /**
   * One tempo-derived rate per note length. process() fills it and rateIndex picks from it when
   * useTable is set.
   */
  private final float[] weights = new float[18];
  /**
   * -128 marks a value as not yet applied. Each setter returns early when the new value equals the
   * stored one, so the reset methods put -128 back to force the next value through even if it is
   * unchanged.
   */
  private int rateValue = -128;
  private int depthValue = -128;
  private int colorValue = -128;
  private int phaseValue = -128;

  public PhaserEffect() {
    this.label = "Phaser";
    this.primaryLabel = "Rate";
    this.primaryShortLabel = "Rate";
    this.secondaryLabel = "Depth";
    this.secondaryShortLabel = "Depth";
    this.tertiaryLabel = "Color";
    this.tertiaryShortLabel = "Color";
    this.quaternaryLabel = "Phase";
    this.quaternaryShortLabel = "Phase";
    this.hasDefaultValue = true;
    this.mode = 1;

    setEnabled(true);
  }

  private void updateAngle() {
    // Must run after any change to rateHz, depth or sampleCount, because applyEffect reads only
    // the derived angleStep and scale. With depth 7, scale is 2^7 = 128.
    this.angleStep = rateHz * 6.2831855F / this.sampleCount;
    this.scale = ((float) pow(2.0D, this.depth));
  }

  @Override
  public void onPrimaryChanged(int value) {
    if (value == this.colorValue) return;
    this.colorValue = value;
    // value·100/100 + 50 leaves the base frequency at value + 50 Hz: 0 gives 50 Hz and 100 gives
    // 150 Hz.
    setRateHz(value * 100.0F / 100.0F + 50.0F);
  }

  @Override
  public void onSecondaryChanged(int value) {
    if (value == this.phaseValue) return;
    this.phaseValue = value;
    setInverted(isInvertedPhase(value));
  }

  @Override
  public void onPrimaryReset() {
    this.rateValue = -128;
  }

  @Override
  public void onSecondaryReset() {
    this.depthValue = -128;
  }

  @Override
  public void onPrimaryReset2() {
    this.colorValue = -128;
  }

  @Override
  public void onSecondaryReset2() {
    this.phaseValue = -128;
  }

  /**
   * Polarity switches just past the midpoint: 50 keeps the feedback positive, and 51 or above
   * flips its sign.
   */
  boolean isInvertedPhase(int value) {
    return (int) value > 50;
  }

  /**
   * Passes through FastMath.lightnessToGain, then maps linearly so that a result of 0 gives 0.01
   * and a result of 100 gives 50.0.
   */
  float mapRate(int value) {
    return FastMath.lightnessToGain(value) * 49.99F / 100.0F + 0.01F;
  }

  /**
   * Splits 0–100 into weights.length equal bands and reverses the order, so higher values pick
   * earlier entries. With 18 entries each band is about 5.56 wide, so value 30 falls in band 5 and
   * returns 12, while 100 is clamped to band 17 and returns 0.
   */
  int rateIndex(int value) {
    int n = this.weights.length;
    float unitStep = 100.0F / n;
    int index = (int) (value / unitStep);
    if (index >= n) index = n - 1;
    return n - 1 - index;
  }

  public void setRateHz(float rate) {
    this.rateHz = rate;
    updateAngle();
  }

  public void setDelayMs(int delay) {
    this.delayMs = delay;
  }

  public void setInverted(boolean mode) {
    this.inverted = mode;
  }

  public void setDepthScale(float newScale) {
    this.depth = newScale;
    updateAngle();
  }

  @Override
  public void process() {
    // deltaTime is scaled by 1/60 and then by 1/4. A deltaTime of 120 gives 0.5, and a note length
    // of 0.25 then yields a weight of 2.
    float dt = this.deltaTime * 0.016666668F / 4.0F;
    float[] values = EffectBase.noteLengths;
    float[] ws = this.weights;
    int len = ws.length;

    // Reads the first 18 entries of EffectBase.noteLengths, so that array needs at least as many
    // entries as weights.
    for (int i = 0; i < len; i++) {
      ws[i] = (dt / values[i]);
    }

    // Passes the current rate value to updateParameter once the weights have been refreshed.
    updateParameter(this.rateValue);
  }

  @Override
  public String formatValue(int value) {
    // With useTable set, the label is the note division at the same reversed index setValue uses
    // to pick a weight. Otherwise the Hz mapping is formatted.
    if (this.useTable) return EffectBase.noteDivisions[rateIndex(value)];
    return NumberFormats.formatFrequencyOrTime(mapRate(value));
  }

  @Override
  public int getPrimaryValue() {
    return this.rateValue;
  }

  @Override
  public int getSecondaryValue() {
    return this.depthValue;
  }

  @Override
  public int getMaxValue() {
    return this.colorValue;
  }

  @Override
  public String formatToggle(int value) {
    if (isInvertedPhase(value)) return "Inverted";
    return "Normal";
  }

  @Override
  public int getDefaultValue() {
    return this.phaseValue;
  }

  @Override
  public void attachTo(AudioEncoder player, WaveformSelector stream) {
    this.processor = stream;
    // Captured before updateAngle, which divides by it. The settings below are the defaults in
    // force until the controls change them.
    this.sampleCount = player.getOutputRate();

    this.inverted = false;
    this.depth = 7.0F;
    this.rateHz = 50.0F;
    this.delayMs = 60;
    updateAngle();
  }

  @Override
  public void applyEffect(float[][] input, float[][] output, int length) {
    // Feedback numerator. For example, delayMs 60 and rateValue 50 give 60 − 3 = 57, applied below
    // as 0.57 times the last stage output.
    float dryMix = this.delayMs - this.rateValue * 0.06F;
    boolean invertSign = this.inverted;

    float in2xA = outA;
    float neg2yB = outB;
    float posYC = outC;
    float prevX = outD;

    float in2yA = outE;
    float neg2xB = outF;
    float py = outG;
    float dy = outH;

    float x3 = outI;
    float x5 = outJ;
    float x7 = outK;
    float x9 = outL;

    float y3 = outM;
    float y5 = outN;
    float y7 = outO;
    float y9 = outP;

    float[] phaseSource = this.processor.buffer;
    float[] leftIn = input[0];
    float[] rightIn = input[1];

    // Assigned on i = 0, since 0 & phaseMask is always 0, so the coefficient is never read before
    // it is computed.
    float a1 = 0.0F;

    for (int i = 0; i < length; i++) {
      // the sweep source is only read once per block of (phaseMask + 1) samples
      if ((i & phaseMask) == 0) {
        // Maps a sweep sample in −1..1 onto t in 0..1, so the angle runs from angleStep (t = 0) to
        // angleStep·scale (t = 1).
        float t = 0.5F * phaseSource[i] + 0.5F;
        float angle = angleStep * (float) pow(scale, t);
        float one = 1.0F;
        // All-pass coefficient (1 − w)/(1 + w). w = 0 gives 1, and w ≈ 0.912 (50 Hz base, depth 7,
        // rate 44100) gives about 0.046.
        a1 = one - angle;
        a1 /= (one + angle);
      }

      float dryL = leftIn[i];
      float dryR = rightIn[i];

      // Feedback comes from each channel's last stage output of the previous sample, with the sign
      // flipped when inverted.
      float leftShifted = (invertSign ? -1 : 1) * dryMix * prevX / 100.0F;
      float rightShifted = (invertSign ? -1 : 1) * dryMix * dy / 100.0F;

      float wetL1 = dryL + leftShifted;
      float wetR1 = dryR + rightShifted;

      // four first-order all-pass stages per channel
      in2xA = (in2xA + wetL1) * a1 - x3;
      // Each stage computes y = a1·(x + y_prev) − x_prev, taking the previous stage's output as x.
      // The x_prev values are shifted in after the clip.
      in2yA = (in2yA + wetR1) * a1 - y3;
      neg2yB = (in2xA + neg2yB) * a1 - x5;
      float rightStage2 = (in2yA + neg2xB) * a1 - y5;
      posYC = (neg2yB + posYC) * a1 - x7;
      py = (rightStage2 + py) * a1 - y7;
      prevX = (posYC + prevX) * a1 - x9;
      dy = a1 * (py + dy) - y9;

      // soft clip just below full scale
      float mixL = dryL + prevX;
      // Inside ±1.25 the cubic 1.1x − 0.2x³ meets the clamp level exactly at the edge: 1.1·1.25 −
      // 0.2·1.953125 = 0.984375.
      float clipped = mixL <= -1.25F ? -0.984375F
          : mixL >= 1.25F ? 0.984375F : mixL * 1.1F - mixL * 0.2F * mixL * mixL;
      float mixR = dryR + dy;
      float clipped2 = mixR <= -1.25F ? -0.984375F
          : mixR >= 1.25F ? 0.984375F : mixR * 1.1F - mixR * 0.2F * mixR * mixR;

      // Results overwrite the input arrays in place.
      leftIn[i] = clipped;
      rightIn[i] = clipped2;

      // Shifts this sample's stage inputs into the previous-input slots. The right stage-2 output
      // also lands in neg2xB as that stage's previous output.
      x3 = wetL1;
      y3 = wetR1;
      x5 = in2xA;
      y5 = in2yA;
      x7 = neg2yB;
      y7 = rightStage2;
      neg2xB = rightStage2;
      x9 = posYC;
      y9 = py;
    }

    // Stores the filter memory so the next block continues from where this one stopped.
    this.outA = in2xA;
    this.outB = neg2yB;
    this.outC = posYC;
    this.outD = prevX;

    this.outE = in2yA;
    this.outF = neg2xB;
    this.outG = py;
    this.outH = dy;

    this.outI = x3;
    this.outJ = x5;
    this.outK = x7;
    this.outL = x9;

    this.outM = y3;
    this.outN = y5;
    this.outO = y7;
    this.outP = y9;
  }

  @Override
  public void reset() {
    // Re-applies the current rate value and leaves the filter memory untouched, unlike resetState.
    updateParameter(this.rateValue);
  }

  @Override
  public void resetState() {
    this.outA = this.outB = this.outC = this.outD = 0.0F;
    this.outE = this.outF = this.outG = this.outH = 0.0F;
    this.outI = this.outJ = this.outK = this.outL = 0.0F;
    this.outM = this.outN = this.outO = this.outP = 0.0F;
    updateAngle();
  }

  @Override
  public void setValue(int value) {
    if (value == this.rateValue) return;
    this.rateValue = value;
    // Chooses the tempo-derived weight or the free Hz mapping. processor is set by attachTo, so
    // this needs attachTo to have run.
    float rate = this.useTable ? this.weights[rateIndex(value)] : mapRate(value);
    this.processor.setRate(rate);
  }

  @Override
  public void setSecondaryValueInternal(int value) {
    if (value == this.depthValue) return;
    this.depthValue = value;
    float amount = value;
    // Depth value 0–100 maps to exponent 1–7 (sweep range ×2 to ×128) and to feedback 0–99
    // percent. For example, 50 gives exponent 4 and feedback (int)49.95 = 49.
    setDepthScale(6.0F * amount / 100.0F + 1.0F);
    setDelayMs((int) (amount * 99.9F / 100.0F));
  }

  // table-driven approximation of e^d
  public static double exp(double d) {
    // index = floor(1024·d) splits d into an integer part hi and a 1/1024 step lo (0–1023),
    // leaving t in [0, 1/1024). For example, d = 2.5 gives index 2560, hi 2, lo 512 and t 0.
    if (d >= 0.0D) {
      if (d > EXP_LIMIT) return Double.POSITIVE_INFINITY;
      int index = (int) (1024.0D * d);
      int hi = index >> 10;
      int lo = index - (hi << 10);

      double t = d - hi - lo * 0.0009765625D;

      // Horner form of 1 + t + t²/2 + t³/6 + t⁴/24.
      double poly = 0.041666666666666664D * t + 0.16666666666666666D;
      poly = poly * t + 0.5D;
      poly = poly * t + 1.0D;
      poly = poly * t + 1.0D;
      // Multiplies the entry for hi, the entry for lo offset by 1024 (which lets negative lo use
      // the same table) and the series.
      return expHi[hi] * (expPoly[lo + 1024] * poly);
    }
    double negLimit = EXP_NEG_LIMIT;
    // Below EXP_NEG_LIMIT the result is 0. NaN fails both comparisons and returns NaN.
    if (!(d >= negLimit)) return d < negLimit ? 0.0D : 0.0 / 0.0;

    // For negative d the casts truncate toward zero: d = −2.5 gives index −2560, hi −2, lo −512
    // and t 0, reading expLo[2] and expPoly[512].
    int index = -(int) -(1024.0D * d);
    int hi = -(-index >> 10);
    int lo = index - (hi << 10);

    double t = d - hi - lo * 0.0009765625D;
    double poly = 0.041666666666666664D * t + 0.16666666666666666D;
    poly = poly * t + 0.5D;
    poly = poly * t + 1.0D;
    poly = poly * t + 1.0D;
    poly = expLo[(-hi)] * (expPoly[lo + 1024] * poly);
    // When hi is below −705 the product is scaled by EXP_SCALE.
    return hi < -705 ? poly * EXP_SCALE : poly;
  }

  // table-driven approximation of the natural logarithm
  public static double log(double d) {
    double f = 0.0D;
    // Non-positive and NaN input fall through: 0 gives −∞ and everything else gives NaN.
    if (d > 0.0D) {
      if (d == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
      double p;
      // Between 0.95 and 1.14 it uses ln d = 2(r + r³/3 + r⁵/5 + … + r¹¹/11) with r = (d − 1)/(d +
      // 1). d = 1 gives r = 0 and a result of 0.
      if (d > 0.95D) {
        if (d < 1.14D) {
          double r = (d - 1.0D) / (d + 1.0D);
          double r2 = r * r;

          p = 0.18181818181818182D * r2 + 0.2222222222222222D;
          p = p * r2 + 0.2857142857142857D;
          p = p * r2 + 0.4D;
          p = p * r2 + 0.6666666666666666D;
          return r * (p * r2 + 2.0D);
        }
      }
      else if (d < DOUBLE_MIN_NORMAL) {
        // Subnormal input is rescaled into the normal range so its exponent bits can be read. f
        // carries the matching correction of −52·ln 2.
        d *= LOG2_SCALE;
        f = -1.0 * LN_2;
        f *= 52.0D;
      }
      // High 32 bits of the IEEE 754 pattern: bits 20–30 hold the biased exponent and the low 20
      // bits hold the top of the mantissa.
      int l = (int) (Double.doubleToRawLongBits(d) >> 32);

      int e = (l >> 20) - 1023;

      // The top 12 mantissa bits (0–4095) select the table entries.
      int index = l << 12 >>> 20;

      // m is the small remainder left after scaling by the logScale and logRecip entries, so ln(1
      // + m) can be taken by a short series.
      double m = d * logScale[(-e + 1074)] * logRecip[index] - 1.0D;

      // p = 1 − m/2 + m²/3, so m·p = m − m²/2 + m³/3 ≈ ln(1 + m). The exponent term e·ln 2 and the
      // table entry are added on top.
      p = 0.3333333333333333D * m;
      p = 1.0D - (0.5D - p) * m;
      return f + e * LN_2 + (logHi[index] + m * p);
    }
    if (d == 0.0D) return Double.NEGATIVE_INFINITY;
    return 0.0 / 0.0;
  }

  public static double pow(double x, double y) {
    // y = 0 returns 1 for any x, NaN included, before any sign handling.
    if (y == 0.0D) return 1.0D;
    if (y == 1.0D) return x;
    // For a non-positive base, signx is worked out only when |y| is below absEpsilon. For y = 3 it
    // becomes −1, and for y = 2.5 it becomes 0.
    if (x <= 0.0D) {
      double ay = y <= 0.0D ? -y : y;
      double absEpsilon = 2.0D * LOG2_SCALE;
      // sign of the result for a negative base: 1, -1 for odd y, 0 for non-integer y
      int signx = 1;
      if (!(ay >= absEpsilon)) {
        double ay2 = y <= 0.0D ? -y : y;
        if (ay2 <= 2.147483647E9D) {
          int yi = (int) y;
          if (y != yi) signx = 0; else if ((yi & 0x1) != 0) signx = -1;
        }
        else {
          long yl;
          if ((yl = (long) y) != y) {
            // A NaN exponent is caught here: it converts to 0 yet differs from itself.
            if (y != y) return 0.0 / 0.0; signx = 0;
          }
          else {
            if ((yl & 1L) != 0L) signx = -1;
          }
        }
      }
      // A zero base keeps signed zeros: pow(−0.0, 3) returns −0.0, and pow(−0.0, −3) gives 1/−0.0
      // = −∞.
      if (x == 0.0D) {
        if (y < 0.0D) {
          return signx < 0 ? 1.0D / x : Double.POSITIVE_INFINITY;
        }
        return signx >= 0 ? 0.0D : x;
      }
      if (x == Double.NEGATIVE_INFINITY) {
        if (signx < 0) {
          return y < 0.0D ? -0.0D : Double.NEGATIVE_INFINITY;
        }
        return y < 0.0D ? 0.0D : Double.POSITIVE_INFINITY;
      }

      // For a negative finite base it computes |x|^y through exp and log, times the sign. For
      // example, pow(−2, 3) = −exp(3·ln 2) ≈ −8, and a non-integer y gives NaN.
      return signx != 0 ? signx * exp(log(-x) * y) : 0.0 / 0.0;
    }

    return exp(log(x) * y);
  }
}
