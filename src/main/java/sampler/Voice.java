/*
 * Renders one synth voice: a primary and a secondary VoiceManager fill per-voice buffers, and
 * renderBlock mixes them according to mode by plain weighting, ring-style modulation,
 * multiplication by the auxiliary manager's output or cubic saturation. It then optionally passes
 * them through two chains of Equalizer units, and spreads the unison voices to stereo scaled by
 * the lfoA envelope and the level/pan gains. Six modulation sources (three WaveformSelectors in
 * slots 0..2 and three GatedEnvelopes in slots 3..5) are rendered every block. At control-rate
 * steps their buffers move mod level, pan, level and filter offset, according to the destination
 * codes stored by setModulationTarget. Setters update cached derived values and raise dirty so the
 * next block reloads them. initialize must run before rendering or any setter that touches the
 * managers or units, and a glide set up by glideFrequency is advanced once per renderBlock call
 * with the table-based fastExp, fastLog and fastPow helpers.
 */
package sampler;

import app.audio.util.MathTables;
import app.collections.ObjectList;
import app.dsp.Equalizer;
import audio.filter.Envelope;
import audio.filter.GatedEnvelope;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import java.util.Arrays;
import synth.NoiseFiller;
import synth.VoiceManager;
import synth.VoiceSettings;

public class Voice
{
   public static final double PI_NEXT_UP;
   private static final double EXP_SCALE;
   private static final double EXP_UNDERFLOW_FACTOR;
   private static final double SUBNORMAL_LIMIT;
   private static final double LN_2;
   private static final double EXP_OVERFLOW_LIMIT;
   private static final double EXP_UNDERFLOW_LIMIT;
   /**
    * Table read by fastExp at the non-negative integer part of its argument.
    */
   private static final double[] EXP_TABLE_HIGH;
   /**
    * Table read by fastExp at the magnitude of a negative integer part.
    */
   private static final double[] EXP_TABLE_LOW;
   /**
    * Table read by fastExp at the 1/1024 fraction step, offset by 1024 so negative steps index
    * from the middle.
    */
   private static final double[] EXP_TABLE_FINE;
   private static final double LOG_TABLE_SCALE;
   private static final double UNIT_SCALE;
   private static final double LOG_TABLE_SIZE;
   /**
    * Table read by fastLog at the top 12 mantissa bits of its argument; LOG_TABLE_RECIPROCAL uses
    * the same index.
    */
   private static final double[] LOG_TABLE_MANTISSA;
   private static final double[] LOG_TABLE_RECIPROCAL;
   /**
    * Table read by fastLog at the negated unbiased exponent plus 1074.
    */
   private static final double[] LOG_TABLE_POWER;
   /**
    * Base raised by fastPow to the elapsed glide exponent in renderBlock.
    */
   private static final double BASE_PITCH;
   /**
    * Divisor that turns the natural log of a frequency ratio into the units glideStep is measured
    * in.
    */
   private static final double SEMITONE_LOG_RATIO;
   /**
    * Control-rate mask: a sample index i starts a control step when (i & BLOCK_MASK) == 0, so a
    * mask of 15 would refresh modulation at samples 0, 16, 32 and so on.
    */
   private static final int BLOCK_MASK;
   /**
    * Static, so setting it disables modulation destination 4 (filter offset) in every Voice at
    * once.
    */
   public static boolean skipPitchModulation;
   /**
    * Rate handed to every Equalizer unit when initialize builds them.
    */
   public static final float DEFAULT_RATE = PitchUtil.octaveNoteToFrequency(3, 0);
   /**
    * Output rate taken from the encoder in initialize; zero until then, so setGlideTime before
    * initialize divides by zero and yields an infinite step.
    */
   private int stepDivisor;
   /**
    * When true, setFrequency pushes every frequency change into the unitsA volumes.
    */
   private boolean unitsAEnabled;
   private boolean unitsBEnabled;
   /**
    * With both unit chains active, true runs the chains in parallel on copies of the dry mix
    * instead of in series.
    */
   private boolean sharedGate;
   public float glideTime;
   /**
    * Glide exponent advanced per sample: glideTime / stepDivisor.
    */
   private float glideStep;
   private boolean auxEnabled;
   /**
    * Raised by any setter that changes a cached gain, weight or mod level; renderBlock reloads its
    * locals on the first sample and writes the flag back cleared.
    */
   protected boolean dirty;
   public Equalizer[] unitsA;
   public Equalizer[] unitsB;
   /**
    * Oscillator manager for the first source; in modes 0 and 1 it is driven by secondaryBuffers.
    */
   public VoiceManager primaryFilter;
   public VoiceManager secondaryFilter;
   private int assignMode;
   /**
    * Single-voice manager rendered into rowBuffer and used as the multiplier only in mode 3; it
    * tracks half the voice frequency.
    */
   private VoiceManager auxFilter;
   private NoiseFiller noiseSource;
   /**
    * True only when applyUnitsMode accepted a waveform code, which is what lets renderBlock run
    * the unitsA chain.
    */
   private boolean unitsAWaveformSet;
   /**
    * Six sources: slots 0..2 are WaveformSelectors and 3..5 GatedEnvelopes, as built by
    * initialize; several methods cast slots 0..2 without checks.
    */
   public Source[] modulators;
   private boolean unitsBWaveformSet;
   /**
    * Destination code per modulator slot, parallel to modulators; -1 means no destination.
    */
   int[] modulationDestinations;
   /**
    * The same three GatedEnvelopes as modulator slots 3..5, kept so resetLfos and stopIfIdle can
    * stop or retrigger them together.
    */
   private GatedEnvelope[] envelopes;
   public GatedEnvelope mainEnvelope;
   int activeIndex;
   private WaveformSelector baseModulator;
   public Envelope lfoA;
   public Envelope lfoB;
   public Envelope lfoC;
   /**
    * One-row buffer the auxiliary manager renders into in mode 3.
    */
   private float[][] rowBuffer;
   /**
    * Noise samples for the current block when auxEnabled is set.
    */
   private float[] auxBuffer;
   /**
    * Per-voice [voice][channel][sample] output of the primary manager; the next three arrays share
    * that shape.
    */
   private float[][][] primaryBuffers;
   private float[][][] secondaryBuffers;
   /**
    * Per-voice mix after mode processing, drive and the unit chains; voice 0 is also read as the
    * base of the stereo output.
    */
   private float[][][] scratchBuffers;
   /**
    * Dry copy of each voice's mix, processed by unitsB when the two unit chains run in parallel.
    */
   private float[][][] outputBuffers;
   /**
    * Final per-channel output gains from updateGains; rightGain is its counterpart.
    */
   float leftGain;
   float rightGain;
   /**
    * Weight of the primary signal in the mix, 1 at or left of centre pan; positiveWeight weights
    * the secondary or noise signal the same way mirrored.
    */
   private float negativeWeight;
   private float positiveWeight;
   /**
    * Reused buffer returned by getModulatorValues; callers see it overwritten on each call.
    */
   private final float[] modulatorValues;
   /**
    * Unmodulated level; linearLevel holds the level after modulation and squaredLevel its square,
    * which updateGains uses.
    */
   float baseLevel;
   private float linearLevel;
   private float squaredLevel;
   /**
    * Unmodulated filter offset; filterOffset is the modulated value, clamped to -1..1, that splits
    * the level between leftGain and rightGain.
    */
   private float filterBase;
   private float filterOffset;
   /**
    * Square of the value given to setVelocityScale.
    */
   private float velocityScale;
   public float frequency;
   /**
    * Glide target frequency, or -1 when no glide is running; a real target of exactly -1 could not
    * be told apart.
    */
   private float glideTarget;
   private float glideStart;
   /**
    * Samples elapsed in the current glide, compared with glideSteps.
    */
   private int glideCounter;
   private float glideIncrement;
   private int glideSteps;
   /**
    * Mix mode read by renderBlock: 0 and 1 drive the primary from the secondary, 2 ring-mixes, 3
    * multiplies by the aux manager, 4 saturates, and 5 and 6 feed the secondary into unitsA.
    */
   private int mode;
   /**
    * Unmodulated pan in -1..1; panCurrent is the pan after modulation, which sets the two mix
    * weights.
    */
   private float panTarget;
   private float panCurrent;
   /**
    * Pre-saturation boost: renderBlock multiplies samples by drive + 1 and then by driveGain.
    */
   protected float drive;
   protected float driveGain;
   public float amplitude;
   public float squaredAmplitude;
   /**
    * Modulated depth used by modes 2 and 3; starts from amplitude and is raised by destination 1.
    */
   private float modLevel;
   private float modLevelSquared;
   /**
    * When true the primary's right channel is read from buffer row 1; when false row 0 feeds both
    * channels.
    */
   private boolean gateA;
   private boolean gateB;
   /**
    * False renders only voice 0; true renders activeVoices unison voices and spreads them in
    * stereo.
    */
   private boolean gateMode;
   /**
    * Stereo spread blend for unison: 1 gives the fixed layouts, lower values mix more of each
    * voice into both sides.
    */
   private float shapeAmount;
   /**
    * Unison voice count set by setVoiceCount, never above maxVoices.
    */
   private int activeVoices;
   final int maxVoices;

   /**
    * Updates linearLevel and its square and recomputes leftGain/rightGain; callers must also set
    * dirty or return true so renderBlock picks up the new gains.
    */
   private void setLevel(float f)
   {
      linearLevel = f;
      squaredLevel = f * f;
      updateGains();
   }

   /**
    * Stores the mod level and re-derives mode-specific state; other modes change nothing beyond
    * the level itself.
    */
   private void setModAmount(float f)
   {
      modLevel = f;
      float f2 = f * f;
      modLevelSquared = f2;
      switch (mode)
      {
      // Mode 3 maps amplitude, not the passed level, from 0..1 to a knob of -63..63; amplitude 0.5
      // gives 0 and 1 gives 63.
      case 3:
         int i = StrictMath.round((amplitude * 2.0F - 1.0F) * 63.0F);
         auxFilter.setCutoffKnob(i);
         break;
      // Mode 4: level 1 gives drive 16 and driveGain 0.8; level 0 gives drive 0 and driveGain 1.
      case 4:
         drive = 0.4F * f2 * 40.0F;
         driveGain = 1.0F - 0.2F * f2;
      }

   }

   /**
    * Turns a pan in -1..1 into mix weights: pan 0.5 gives negativeWeight 0.5 and positiveWeight 1,
    * pan -0.5 gives 1 and 0.5; pan 0 leaves both at 1.
    */
   private void applyPan(float f)
   {
      panCurrent = f;
      float f2 = f <= 0.0F ? 1.0F : 1.0F - f;
      float f3 = f >= 0.0F ? 1.0F : 1.0F + f;
      negativeWeight = f2;
      positiveWeight = f3;
   }

   private void setFilterOffset(float f)
   {
      filterOffset = f;
      updateGains();
   }

   /**
    * Enabling gives every unit the current frequency as its volume; disabling resets its gains.
    */
   private void activateUnits(boolean flag, Equalizer[] equalizers)
   {
      if (flag)
      {
         Equalizer[] equalizers2 = equalizers;
         int len = equalizers2.length;

         for (int i = 0; i < len; ++i)
         {
            Equalizer eq = equalizers2[i];
            eq.setVolume(frequency);
         }
      }
      else
      {
         Equalizer[] equalizers2 = equalizers;
         int len = equalizers2.length;

         for (int i = 0; i < len; ++i)
         {
            Equalizer eq = equalizers2[i];
            eq.resetGains();
         }
      }

   }

   /**
    * Sets the voice pitch on all three managers, with the auxiliary manager one octave down at
    * half the frequency, and on each enabled unit chain.
    */
   private void setFrequency(float f)
   {
      frequency = f;
      primaryFilter.setPitch(f);
      secondaryFilter.setPitch(f);
      auxFilter.setPitch(f * 0.5F);
      Equalizer[] equalizers;
      Equalizer[] equalizers2;
      int len;
      int i;
      Equalizer eq;
      if (unitsAEnabled)
      {
         equalizers2 = equalizers = unitsA;
         len = equalizers.length;

         for (i = 0; i < len; ++i)
         {
            eq = equalizers2[i];
            eq.setVolume(frequency);
         }
      }

      if (unitsBEnabled)
      {
         equalizers2 = equalizers = unitsB;
         len = equalizers.length;

         for (i = 0; i < len; ++i)
         {
            eq = equalizers2[i];
            eq.setVolume(frequency);
         }
      }

   }

   /**
    * Maps waveform codes 1..8 to Equalizer modes 1, 5, 2, 6, 3, 4, 7 and 8 on every unit; code 0
    * or any unknown code leaves the units untouched and returns false, which switches that chain
    * off in renderBlock.
    */
   private boolean applyUnitsMode(int i, Equalizer[] equalizers)
   {
      Equalizer[] equalizers2;
      int len;
      Equalizer eq;
      int j;
      switch (i)
      {
      case 0:
      default:
         return false;
      case 1:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(1);
         }

         return true;
      case 2:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(5);
         }

         return true;
      case 3:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(2);
         }

         return true;
      case 4:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(6);
         }

         return true;
      case 5:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(3);
         }

         return true;
      case 6:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(4);
         }

         return true;
      case 7:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(7);
         }

         return true;
      case 8:
         equalizers2 = equalizers;
         len = equalizers.length;

         for (j = 0; j < len; ++j)
         {
            eq = equalizers2[j];
            eq.setMode(8);
         }

         return true;
      }
   }

   /**
    * Unison on or off for both oscillator managers; renderBlock reads gateMode separately to
    * decide how many voices to mix.
    */
   private void setGateMode(boolean flag)
   {
      gateMode = flag;
      primaryFilter.setUnison(flag);
      secondaryFilter.setUnison(flag);
   }

   /**
    * Applies destination 3 (level) and 4 (filter offset) from the modulators' values at sample i,
    * starting each time from the unmodulated bases. It returns true when either changed, so the
    * caller reloads leftGain/rightGain.
    */
   private boolean updateLevelModulation(int i, Source[] sources, int[] ints)
   {
      float f = filterBase;
      float f2 = baseLevel;
      boolean flag = false;
      // sources and ints are parallel arrays, so modulationDestinations must be as long as
      // modulators.
      int len = sources.length;

      for (int j = 0; j < len; ++j)
      {
         Source modulator = sources[j];
         float gain = modulator.gain;
         if (gain != 0.0F)
         {
            switch (ints[j])
            {
            case 3:
               // A looping value b maps to -0.5 + 0.5b and a non-looping one to b - 1, so b = 1
               // adds nothing and lower values cut the level. Example with gain 1, baseLevel 1 and
               // looping b = -1: the level drops to 0, the floor.
               f2 += gain * (modulator.looping ? -0.5F + 0.5F * modulator.buffer[i] : -1.0F + modulator.buffer[i]) * baseLevel;
               if (f2 < 0.0F)
               {
                  f2 = 0.0F;
               }
               break;
            case 4:
               if (!skipPitchModulation)
               {
                  // Looping values are used as they are; non-looping b maps to 2b - 1, so b = 0.25
                  // adds -0.5 times gain; the sum is clamped to -1..1.
                  f += gain * (modulator.looping ? modulator.buffer[i] : -1.0F + 2.0F * modulator.buffer[i]);
                  if (f < -1.0F)
                  {
                     f = -1.0F;
                  }
                  else if (f > 1.0F)
                  {
                     f = 1.0F;
                  }
               }
            }
         }
      }

      if (f != filterOffset)
      {
         setFilterOffset(f);
         flag = true;
      }

      if (f2 != linearLevel)
      {
         setLevel(f2);
         flag = true;
      }

      return flag;
   }

   /**
    * Applies destination 1 (mod level) and 2 (pan) at sample i from amplitude and panTarget,
    * returning true when either changed so renderBlock reloads its cached weights and mod level.
    */
   private boolean updatePanModulation(int i, Source[] sources, int[] ints)
   {
      float f = amplitude;
      float f2 = panTarget;
      boolean flag = false;
      int len = sources.length;

      for (int j = 0; j < len; ++j)
      {
         Source modulator = sources[j];
         float gain = modulator.gain;
         if (gain != 0.0F)
         {
            switch (ints[j])
            {
            case 1:
               // Raises the mod level toward 1 by the headroom 1 - amplitude: amplitude 0.6 with
               // looping b = 1 and gain 1 gives 0.6 + 0.4 = 1; the result is clamped to 0..1.
               f += (1.0F - amplitude) * (modulator.looping ? 0.5F + 0.5F * modulator.buffer[i] : modulator.buffer[i]) * gain;
               if (f > 1.0F)
               {
                  f = 1.0F;
               }
               else if (f < 0.0F)
               {
                  f = 0.0F;
               }
               break;
            case 2:
               // Looping b maps to 0..1 as 0.5 + 0.5b and is doubled, so gain 1 can move pan by up
               // to 2; the result is clamped to -1..1.
               f2 += (modulator.looping ? 0.5F + 0.5F * modulator.buffer[i] : modulator.buffer[i]) * 2.0F * gain;
               if (f2 < -1.0F)
               {
                  f2 = -1.0F;
               }
               else if (f2 > 1.0F)
               {
                  f2 = 1.0F;
               }
            }
         }
      }

      if (f != modLevel)
      {
         setModAmount(f);
         flag = true;
      }

      if (f2 != panCurrent)
      {
         applyPan(f2);
         flag = true;
      }

      return flag;
   }

   /**
    * Approximates e^d from tables: the integer part picks a HIGH or LOW entry, the next 1/1024
    * step picks a FINE entry, and the small remainder goes through a fourth-order Taylor series.
    * Example 1.5: 1536 steps give integer 1, step 512, remainder 0. Beyond EXP_OVERFLOW_LIMIT it
    * returns +infinity; below EXP_UNDERFLOW_LIMIT it returns 0; NaN fails both comparisons and
    * returns NaN.
    */
   public static double fastExp(double d)
   {
      if (d >= 0.0D)
      {
         if (d > EXP_OVERFLOW_LIMIT)
         {
            return Double.POSITIVE_INFINITY;
         }

         int i = (int)(1024.0D * d);
         int i2 = i >> 10;
         int i3 = i - (i2 << 10);
         double d2 = d - (double)i2 - 9.765625E-4D * (double)i3;
         return EXP_TABLE_HIGH[i2] * (EXP_TABLE_FINE[i3 + 1024] * (1.0D + d2 * (1.0D + d2 * (0.5D + d2 * (0.16666666666666666D + d2 * 0.041666666666666664D)))));
      }
      else if (d >= EXP_UNDERFLOW_LIMIT)
      {
         // Truncation toward zero on the negated value keeps the split symmetric: -1.5 gives i =
         // -1536, integer -1, step -512, remainder 0, reading LOW[1] and FINE[512].
         int i = -((int)-(1024.0D * d));
         int i2 = -(-i >> 10);
         int i3 = i - (i2 << 10);
         double d2 = d - (double)i2 - 9.765625E-4D * (double)i3;
         double d3 = EXP_TABLE_LOW[-i2] * (EXP_TABLE_FINE[i3 + 1024] * (1.0D + d2 * (1.0D + d2 * (0.5D + d2 * (0.16666666666666666D + d2 * 0.041666666666666664D)))));
         // Integer parts below -705 take a further EXP_UNDERFLOW_FACTOR scale.
         return (double)i2 >= -705.0D ? d3 : d3 * EXP_UNDERFLOW_FACTOR;
      }
      else
      {
         return d < EXP_UNDERFLOW_LIMIT ? 0.0D : Double.NaN;
      }
   }

   /**
    * Only slots 3..5 carry a source mode; each clears source mode 0, 1 or 2 on all three waveform
    * selectors. Other slots do nothing.
    */
   private void applyModulatorRange(int i, Source[] sources)
   {
      switch (i)
      {
      case 3:
         ((WaveformSelector)sources[0]).clearSourceMode(0);
         ((WaveformSelector)sources[1]).clearSourceMode(0);
         ((WaveformSelector)sources[2]).clearSourceMode(0);
         break;
      case 4:
         ((WaveformSelector)sources[0]).clearSourceMode(1);
         ((WaveformSelector)sources[1]).clearSourceMode(1);
         ((WaveformSelector)sources[2]).clearSourceMode(1);
         break;
      case 5:
         ((WaveformSelector)sources[0]).clearSourceMode(2);
         ((WaveformSelector)sources[1]).clearSourceMode(2);
         ((WaveformSelector)sources[2]).clearSourceMode(2);
      }

   }

   /**
    * Gain is squared level times velocity scale, reduced on one side by the filter offset: with a
    * product of 1 and offset 0.25, leftGain is 0.75 and rightGain 1; offset -0.25 gives 1 and
    * 0.75.
    */
   private void updateGains()
   {
      float f = squaredLevel * velocityScale;
      float f2 = filterOffset;
      leftGain = f2 <= 0.0F ? f : f - f * f2;
      rightGain = f2 >= 0.0F ? f : f + f2 * f;
   }

   /**
    * Approximates the natural log. Near 1 it uses the series 2s(1 + s²/3 + s⁴/5 + …) with s =
    * (d-1)/(d+1). Elsewhere it splits the IEEE 754 bits into exponent and the top 12 mantissa
    * bits, looks up a table value and corrects it with a cubic ln(1+x) series. Zero gives
    * -infinity, +infinity stays infinite, and negative values or NaN give NaN.
    */
   public static double fastLog(double d)
   {
      if (d > 0.0D)
      {
         if (d == Double.POSITIVE_INFINITY)
         {
            return Double.POSITIVE_INFINITY;
         }
         else
         {
            double d9 = 0.0D;
            if (d > 0.95D && d < 1.14D)
            {
               double d7 = (d - 1.0D) / (d + 1.0D);
               double d8 = d7 * d7;
               return d7 * (2.0D + d8 * (0.6666666666666666D + d8 * (0.4D + d8 * (0.2857142857142857D + d8 * (0.2222222222222222D + d8 * 0.18181818181818182D)))));
            }
            else
            {
               // Inputs below SUBNORMAL_LIMIT are multiplied by EXP_SCALE so their exponent field
               // can be read, and d9 adds -52·ln 2 to the result.
               if (d < SUBNORMAL_LIMIT)
               {
                  d *= EXP_SCALE;
                  d9 = -52.0D * LN_2;
               }

               long l = Double.doubleToRawLongBits(d);
               int i = (int)(l >> 32);
               int i2 = (i >> 20) - 1023;
               // Shifting out the sign and 11 exponent bits leaves the mantissa at the top; the
               // high word shifted right by 20 keeps its top 12 bits, 0..4095.
               l <<= 12;
               int i3 = (int)(l >>> 32);
               int i4 = i3 >>> 20;
               double d2 = d * LOG_TABLE_POWER[-i2 + 1074] * LOG_TABLE_RECIPROCAL[i4] - 1.0D;
               double d3 = LOG_TABLE_MANTISSA[i4];
               // d2·(1 - (0.5 - d2/3)·d2) expands to d2 - d2²/2 + d2³/3.
               return d9 + (double)i2 * LN_2 + (d3 + d2 * (1.0D - (0.5D - 0.3333333333333333D * d2) * d2));
            }
         }
      }
      else
      {
         return d == 0.0D ? Double.NEGATIVE_INFINITY : Double.NaN;
      }
   }

   /**
    * Power with special cases: exponent 0 gives 1 even for a NaN base, exponent 1 returns the
    * base, and a positive base uses fastExp(fastLog(d)·d2). Zero, negative or infinite bases are
    * resolved by the exponent's parity: fastPow(-2, 3) gives -1 · e^(3 ln 2), about -8, and
    * fastPow(-2, 0.5) gives NaN.
    */
   public static double fastPow(double d, double d2)
   {
      if (d2 == 0.0D)
      {
         return 1.0D;
      }
      else if (d2 == 1.0D)
      {
         return d;
      }
      else if (d > 0.0D)
      {
         return fastExp(fastLog(d) * d2);
      }
      else
      {
         // Parity flag: 1 for an even integer or an exponent too large to test, -1 for an odd
         // integer, 0 for a non-integer.
         int i = 1;
         double d3 = d2 > 0.0D ? d2 : -d2;
         // Exponents of at least 2·EXP_SCALE in magnitude keep the flag at 1 and are treated as
         // even.
         if (!(d3 >= 2.0D * EXP_SCALE))
         {
            if ((d2 > 0.0D ? d2 : -d2) <= 2.147483647E9D)
            {
               int i2 = (int)d2;
               if (d2 != (double)i2)
               {
                  i = 0;
               }
               else if ((i2 & 1) != 0)
               {
                  i = -1;
               }
            }
            else
            {
               // Past int range the test repeats with long; a NaN exponent converts to 0, differs
               // from itself and returns NaN here.
               long l = (long)d2;
               if (d2 != (double)l)
               {
                  if (d2 != d2)
                  {
                     return Double.NaN;
                  }

                  i = 0;
               }
               else if ((l & 1L) != 0L)
               {
                  i = -1;
               }
            }
         }

         if (d == 0.0D)
         {
            // Signed zero: fastPow(-0.0, -1) returns 1/-0.0 = -infinity, fastPow(0, -2) returns
            // +infinity, fastPow(-0.0, 3) keeps -0.0 and even or fractional positive exponents
            // give 0.
            return d2 < 0.0D ? (i < 0 ? 1.0D / d : Double.POSITIVE_INFINITY) : i >= 0 ? 0.0D : d;
         }
         else if (d == Double.NEGATIVE_INFINITY)
         {
            return i < 0 ? (d2 < 0.0D ? -0.0D : Double.NEGATIVE_INFINITY) : d2 < 0.0D ? 0.0D : Double.POSITIVE_INFINITY;
         }
         else
         {
            // A finite negative base yields NaN for a non-integer exponent; otherwise it takes the
            // power of its magnitude times the parity sign.
            return i == 0 ? Double.NaN : (double)i * fastExp(fastLog(-d) * d2);
         }
      }
   }

   /**
    * A false return from applyUnitsMode turns the unitsA chain off in renderBlock.
    */
   public void setUnitsWaveform(int i)
   {
      unitsAWaveformSet = applyUnitsMode(i, unitsA);
   }

   /**
    * glideStep depends on stepDivisor, so this only gives a finite step after initialize.
    */
   public void setGlideTime(float f)
   {
      glideTime = f;
      glideStep = glideTime / stepDivisor;
   }

   /**
    * Amplitude also resets the mod level, discarding any destination 1 offset until the next
    * control step re-applies it.
    */
   public void setAmplitude(float f)
   {
      amplitude = f;
      squaredAmplitude = f * f;
      setModAmount(f);
      dirty = true;
   }

   /**
    * Mode 3 starts from fixed drive values. All six destinations are then replayed because
    * destination 1 routes differently per mode, and setModAmount re-derives the mode-specific
    * drive or aux knob.
    */
   public void setMode(int i)
   {
      mode = i;
      if (i == 3)
      {
         drive = 5.2F;
         driveGain = 0.6F;
      }

      int[] ints = modulationDestinations;
      int len = ints.length;

      for (int i2 = 0; i2 < len; ++i2)
      {
         setModulationTarget(i2, ints[i2]);
      }

      setModAmount(modLevel);
      dirty = true;
   }

   public void setPrimaryType(int i)
   {
      primaryFilter.setResonance(i);
   }

   /**
    * Turning gate A off while the envelope and primary manager are still active stops the
    * envelopes first, before the manager's engine flag changes.
    */
   public void setGateA(boolean flag)
   {
      if (gateA && !flag && lfoA.active && primaryFilter.isActive())
      {
         resetLfos();
      }

      gateA = flag;
      primaryFilter.setEngine(flag);
   }

   public void setPrimaryCutoff(float f)
   {
      primaryFilter.setModulation(f);
   }

   public void setPrimaryFlag(boolean flag)
   {
      primaryFilter.setHoldPedal(flag);
   }

   public void setPrimaryIndex(int i)
   {
      primaryFilter.setMode(i);
   }

   public void setSecondaryType(int i)
   {
      secondaryFilter.setResonance(i);
   }

   public void setGateB(boolean flag)
   {
      if (gateB && !flag && lfoA.active && secondaryFilter.isActive())
      {
         resetLfos();
      }

      gateB = flag;
      secondaryFilter.setEngine(flag);
   }

   public void setSecondaryCutoff(float f)
   {
      secondaryFilter.setModulation(f);
   }

   public void setSecondaryFlag(boolean flag)
   {
      secondaryFilter.setHoldPedal(flag);
   }

   public void setSecondaryKnob(int i)
   {
      secondaryFilter.setCutoffKnob(i);
   }

   public void setSecondaryShape(int i)
   {
      secondaryFilter.setCutoffIndex(i);
   }

   public void setSecondaryMode(int i)
   {
      secondaryFilter.setUnisonSpread(i);
   }

   /**
    * Despite the setter's name this changes the secondary manager's mode, not the auxiliary
    * manager's.
    */
   public void setAuxMode(int i)
   {
      secondaryFilter.setMode(i);
   }

   public void setAuxEnabled(boolean flag)
   {
      auxEnabled = flag;
   }

   /**
    * Sets the base pan and the weights immediately; destination 2 then offsets from panTarget on
    * later control steps.
    */
   public void setPan(float f)
   {
      panTarget = f;
      applyPan(f);
      dirty = true;
   }

   public void setFilterBase(float f)
   {
      filterBase = f;
      setFilterOffset(f);
      dirty = true;
   }

   public void setDrive(float f)
   {
      primaryFilter.setGain(f);
      secondaryFilter.setGain(f);
      auxFilter.setGain(f);
   }

   /**
    * Sets up a glide from 'from' to 'to' and jumps the pitch to 'from'. f3 is the log ratio in
    * SEMITONE_LOG_RATIO units, and glideSteps is how many samples it takes at glideStep per
    * sample. Example: glideTime 24 at a rate of 48000 gives glideStep 0.0005, so f3 = 12 needs
    * 24000 samples. Equal frequencies cancel any running glide.
    */
   public void glideFrequency(float from, float to)
   {
      if (to == from)
      {
         glideTarget = -1.0F;
         from = to;
      }
      else
      {
         float f3 = (float)(StrictMath.log(to / from) / SEMITONE_LOG_RATIO);
         float f4 = f3 < 0.0F ? -f3 : f3;
         // Truncation means a distance smaller than one glideStep gives 0 steps, and the next
         // renderBlock jumps straight to the target.
         glideSteps = (int)(f4 / glideStep);
         glideStart = from;
         glideTarget = to;
         glideIncrement = f3 < 0.0F ? -glideStep : glideStep;
         glideCounter = 0;
      }

      setFrequency(from);
   }

   public void setTone(float f)
   {
      primaryFilter.setDetuneAmount(f);
      secondaryFilter.setDetuneAmount(f);
   }

   public void setShapeAmount(float f)
   {
      shapeAmount = f;
   }

   /**
    * Codes -1, 0, 1 and 2 select 1, 2, 3 or 5 unison voices, with unison off only for -1; other
    * codes are stored but change nothing else.
    */
   public void setAssignMode(byte b)
   {
      assignMode = b;
      switch (b)
      {
      case -1:
         setGateMode(false);
         setVoiceCount(1);
         break;
      case 0:
         setGateMode(true);
         setVoiceCount(2);
         break;
      case 1:
         setGateMode(true);
         setVoiceCount(3);
         break;
      case 2:
         setGateMode(true);
         setVoiceCount(5);
         break;
      default:
         break;
      }

   }

   /**
    * Renders sampleCount frames into output[0] and output[1] and returns lfoA.active. sampleCount
    * must not exceed the frame size given to initialize because every work buffer has that length,
    * and output plus the buffers need at least two channels. The steps are: advance the sources,
    * fill the manager buffers, mix each voice, run the unit chains, spread to stereo with gain,
    * then advance the glide.
    */
   public boolean renderBlock(float[][] output, int sampleCount)
   {
      Source[] modulators = this.modulators;
      int len = modulators.length;

      // Advance all modulation sources by one block
      for (int i = 0; i < len; ++i)
      {
         Source modulator = modulators[i];
         modulator.render(sampleCount);
      }

      lfoA.render(sampleCount);
      lfoB.render(sampleCount);
      lfoC.render(sampleCount);

      // Output envelope, sampled once per control block
      float[] gainBuffer = lfoA.buffer;

      int isModeTwo = mode == 2 ? 1 : 0;
      int isModeZero = mode == 0 ? 1 : 0;
      int isModeOne = mode == 1 ? 1 : 0;

      boolean modeThreeActive;
      boolean driveActive;
      float[][] auxBufferRef;

      if (mode == 3)
      {
         // Mode 3 renders the auxiliary manager first because its first row multiplies every voice
         // sample below.
         auxBufferRef = rowBuffer;
         auxFilter.render(auxBufferRef, sampleCount);
         driveActive = true;
         modeThreeActive = true;
      }
      else
      {
         auxBufferRef = null;
         // Drive is applied in modes 3 and 4.
         driveActive = mode == 4;
         modeThreeActive = false;
      }

      // Optional noise input path
      boolean noiseEnabled = auxEnabled;
      float[] noiseBuffer = null;
      if (noiseEnabled)
      {
         noiseBuffer = auxBuffer;
         noiseSource.fillRandom(noiseBuffer, sampleCount);
      }

      // Local cached state for fast access
      float localModLevel = modLevel;
      float localDriveGain = driveGain;
      float localDrivePlusOne = drive + 1.0F;

      float[][][] primaryBuffers = this.primaryBuffers;
      float[][][] secondaryBuffers = this.secondaryBuffers;

      // The secondary manager runs first because modes 0 and 1 pass secondaryBuffers into the
      // primary's processBlock as its modulation input; swapping the order would feed the primary
      // stale data.
      boolean secondaryIdle = !secondaryFilter.processBlock(
         secondaryBuffers,
         null,
         0.0F,
         4.0F,
         null,
         0.0F,
         1.0F,
         sampleCount);

      boolean primaryActive;
      if (isModeZero != 0)
      {
         // Mode 0 scales the modulation by a fixed frequency over the primary's frequency; mode 1
         // below uses the secondary's frequency over the primary's.
         float modFreqScale = 2093.0046F / primaryFilter.getFrequency();
         primaryActive = primaryFilter.processBlock(
            primaryBuffers,
            null,
            0.0F,
            4.0F,
            secondaryBuffers,
            amplitude,
            modFreqScale,
            sampleCount);
      }
      else if (isModeOne != 0)
      {
         float modFreqScale = secondaryFilter.getFrequency() / primaryFilter.getFrequency();
         primaryActive = primaryFilter.processBlock(
            primaryBuffers,
            null,
            0.0F,
            4.0F,
            secondaryBuffers,
            amplitude,
            modFreqScale,
            sampleCount);
      }
      else
      {
         primaryActive = primaryFilter.processBlock(
            primaryBuffers,
            null,
            0.0F,
            4.0F,
            null,
            0.0F,
            1.0F,
            sampleCount);
      }

      boolean primaryIdle = !primaryActive;

      int[] currentModDest = modulationDestinations;
      boolean isDirty = dirty;
      float negativeWeightLocal = negativeWeight;
      float positiveWeightLocal = positiveWeight;
      float[][][] scratchBuffers = this.scratchBuffers;
      boolean singleVoice = !gateMode;
      int activeVoiceCount = activeVoices;
      int gateAEnabled = gateA ? 1 : 0;
      // Normalises the two weights so centre pan (1 and 1) mixes primary and secondary at 0.5
      // each; pan 0.5 gives 0.5 and 1 scaled by 1/1.5.
      float weightReciprocal = 1.0F / (negativeWeightLocal + positiveWeightLocal);
      int gateBEnabled = gateB ? 1 : 0;
      boolean unitsAActive = unitsAWaveformSet;
      boolean unitsBActive = unitsBWaveformSet;
      // Parallel unit chains need both chains on and setOutputCopy(true); otherwise unitsB runs in
      // series after unitsA.
      boolean outputToggle = unitsAActive && unitsBActive && sharedGate;
      float[][][] outputBuffers = this.outputBuffers;

      // Mix the oscillator pair of every voice into its scratch buffer
      for (int voiceIndex = 0; voiceIndex < activeVoiceCount; ++voiceIndex)
      {
         float[][] primaryBuffer = primaryBuffers[voiceIndex];
         float[] primaryLeft = primaryBuffer[0];
         // With gate A off, row 0 is read for both sides, so the primary is mono.
         float[] primaryRight = primaryBuffer[gateAEnabled];
         float[][] secondaryBuffer = secondaryBuffers[voiceIndex];
         float[] secondaryLeft = secondaryBuffer[0];
         float[] secondaryRight = secondaryBuffer[gateBEnabled];
         float[][] scratchBuffer = scratchBuffers[voiceIndex];
         float[] scratchLeft = scratchBuffer[0];
         float[] scratchRight = scratchBuffer[1];

         for (int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
         {
            // Modulation is evaluated only at control-step starts, but a pending dirty flag forces
            // one reload on the very first sample; after the reload the cached locals are reused
            // until the next change. The flag is cleared locally only, so the output stage below
            // still sees it.
            if ((sampleIndex & BLOCK_MASK) == 0 && updatePanModulation(sampleIndex, modulators, currentModDest) || isDirty)
            {
               localModLevel = modLevel;
               localDriveGain = driveGain;
               localDrivePlusOne = drive + 1.0F;
               negativeWeightLocal = negativeWeight;
               positiveWeightLocal = positiveWeight;
               weightReciprocal = 1.0F / (negativeWeightLocal + positiveWeightLocal);
               isDirty = false;
            }

            float currentA;
            float currentB;

            if (modeThreeActive)
            {
               // Amplitude modulation by the auxiliary oscillator
               float mixedA = noiseEnabled ? primaryLeft[sampleIndex] * negativeWeightLocal : (primaryLeft[sampleIndex] * negativeWeightLocal + secondaryLeft[sampleIndex] * positiveWeightLocal) * weightReciprocal;
               float mixedB = noiseEnabled ? primaryRight[sampleIndex] * negativeWeightLocal : (primaryRight[sampleIndex] * negativeWeightLocal + secondaryRight[sampleIndex] * positiveWeightLocal) * weightReciprocal;
               float depth = (1.0F - localModLevel) * 0.5F;
               // Mod level 0 gives depth 0.5 and a multiplier equal to the aux sample; mod level 1
               // gives depth 0 and 0.5·aux + 0.5, which keeps the signal at half modulation around
               // a 0.5 offset.
               float auxMod = auxBufferRef[0][sampleIndex] * (depth + 0.5F) + (0.5F - depth);
               currentA = mixedA * auxMod;
               currentB = mixedB * auxMod;
            }
            else if (isModeTwo != 0)
            {
               // Ring modulation of the primary by the secondary oscillator
               float halfLevel = localModLevel * 0.5F;
               float secondaryLeftSample = secondaryLeft[sampleIndex];
               float upper = halfLevel + 0.5F;
               float lower = 0.5F - halfLevel;
               float secondaryRightSample = secondaryRight[sampleIndex];
               float primaryLeftSample = primaryLeft[sampleIndex];
               float primaryRightSample = primaryRight[sampleIndex];
               float dryLevel = 1.0F - localModLevel;
               // Mod level 0 gives the dry primary (norm 1). Mod level 1 gives secondary × primary
               // (upper 1, lower 0, norm 1). At 0.5, upper 0.75, lower 0.25, dry 0.5 and norm
               // 1.25.
               float norm = localModLevel * dryLevel + 1.0F;
               float ringRight = ((upper * secondaryRightSample + lower) * primaryRightSample * localModLevel + primaryRightSample * dryLevel) / norm;
               currentA = ((secondaryLeftSample * upper + lower) * primaryLeftSample * localModLevel + primaryLeftSample * dryLevel) / norm * negativeWeightLocal;
               if (!noiseEnabled)
               {
                  currentA = (currentA + secondaryLeftSample * positiveWeightLocal) * weightReciprocal;
               }

               currentB = ringRight * negativeWeightLocal;
               if (!noiseEnabled)
               {
                  currentB = (currentB + secondaryRightSample * positiveWeightLocal) * weightReciprocal;
               }
            }
            else
            {
               // Simple direct mixing
               currentA = noiseEnabled ? primaryLeft[sampleIndex] * negativeWeightLocal : (primaryLeft[sampleIndex] * negativeWeightLocal + secondaryLeft[sampleIndex] * positiveWeightLocal) * weightReciprocal;
               currentB = noiseEnabled ? primaryRight[sampleIndex] * negativeWeightLocal : (primaryRight[sampleIndex] * negativeWeightLocal + secondaryRight[sampleIndex] * positiveWeightLocal) * weightReciprocal;
            }

            // Drive/shaping processing applied to mixed samples
            if (driveActive)
            {
               float gainA = currentA * localDrivePlusOne;
               float saturatedTermA;

               // The cubic 1.1x - 0.2x³ reaches 0.984375 at x = 1.25, so clamping there keeps the
               // curve continuous; the right channel below uses the same curve.
               if (gainA <= -1.25F)
               {
                  saturatedTermA = -0.984375F;
               }
               else if (gainA >= 1.25F)
               {
                  saturatedTermA = 0.984375F;
               }
               else
               {
                  saturatedTermA = gainA * 1.1F - gainA * 0.2F * gainA * gainA;
               }

               currentA = saturatedTermA * localDriveGain;

               float gainB = currentB * localDrivePlusOne;
               float saturatedTermB = 0.984375F;

               if (gainB <= -1.25F)
               {
                  saturatedTermB = -0.984375F;
               }
               else if (!(gainB >= 1.25F))
               {
                  saturatedTermB = 1.1F * gainB - 0.2F * gainB * gainB * gainB;
               }

               currentB = saturatedTermB * localDriveGain;
            }

            if (noiseEnabled)
            {
               // Noise is weighted by positiveWeight and normalised like the secondary it
               // replaces; both paths scale the mix by 0.6.
               scratchLeft[sampleIndex] = (currentA + noiseBuffer[sampleIndex] * positiveWeightLocal) * weightReciprocal * 0.6F;
               scratchRight[sampleIndex] = (currentB + noiseBuffer[sampleIndex] * positiveWeightLocal) * weightReciprocal * 0.6F;
            }
            else
            {
               scratchLeft[sampleIndex] = currentA * 0.6F;
               scratchRight[sampleIndex] = currentB * 0.6F;
            }
         }

         // The dry copy must be taken before unitsA processes scratchBuffer in place.
         if (outputToggle)
         {
            // Keep a dry copy for the second unit chain
            System.arraycopy(scratchLeft, 0, outputBuffers[voiceIndex][0], 0, sampleCount);
            System.arraycopy(scratchRight, 0, outputBuffers[voiceIndex][1], 0, sampleCount);
         }

         if (unitsAActive)
         {
            // In modes 5 and 6 the secondary's left channel is passed to unitsA in one of two
            // input positions, together with amplitude.
            switch (mode)
            {
            case 5:
               unitsA[voiceIndex].process(scratchBuffer, secondaryLeft, null, amplitude, sampleCount);
               break;
            case 6:
               unitsA[voiceIndex].process(scratchBuffer, null, secondaryLeft, amplitude, sampleCount);
               break;
            default:
               unitsA[voiceIndex].process(scratchBuffer, null, null, 0.0F, sampleCount);
            }
         }

         if (unitsBActive)
         {
            // In series mode unitsB processes the unitsA output in place; in parallel mode it
            // processes the dry copy, and the two results are summed and scaled by 0.75.
            float[][][] targetBuffers = outputToggle ? outputBuffers : scratchBuffers;
            unitsB[voiceIndex].process(targetBuffers[voiceIndex], null, null, 0.0F, sampleCount);

            if (outputToggle)
            {
               // Blend the two parallel unit chains
               float[][] outputBufferSet = outputBuffers[voiceIndex];
               float[] outLeftShared = outputBufferSet[0];
               float[] outRightShared = outputBufferSet[1];

               for (int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
               {
                  scratchLeft[sampleIndex] = (scratchLeft[sampleIndex] + outLeftShared[sampleIndex]) * 0.75F;
                  scratchRight[sampleIndex] = (scratchRight[sampleIndex] + outRightShared[sampleIndex]) * 0.75F;
               }
            }
         }

         // Unison off renders voice 0 only, so the later voices' buffers are not refreshed.
         if (singleVoice)
         {
            break;
         }
      }

      float leftLevel = leftGain;
      float rightLevel = rightGain;
      // Reads the same dirty flag as the pan loop so the first output sample reloads
      // leftGain/rightGain after any setter.
      boolean levelDirty = dirty;
      float[][] firstScratch = scratchBuffers[0];
      float[] outLeftScratch = firstScratch[0];
      float[] outRightScratch = firstScratch[1];
      float[] destLeft = output[0];
      float[] destRight = output[1];

      if (singleVoice)
      {
         float envelopeGain = 0.0F;

         for (int sampleIdx = 0; sampleIdx < sampleCount; ++sampleIdx)
         {
            boolean blockStart = (sampleIdx & BLOCK_MASK) == 0;
            if (blockStart)
            {
               // The lfoA envelope is sampled once per control step and held until the next step.
               envelopeGain = gainBuffer[sampleIdx];
            }

            // Level and filter-offset modulation run here, once per control step, after the voice
            // mix; a change reloads the per-side gains.
            if (blockStart && updateLevelModulation(sampleIdx, modulators, currentModDest) || levelDirty)
            {
               leftLevel = leftGain;
               rightLevel = rightGain;
               levelDirty = false;
            }

            destLeft[sampleIdx] = outLeftScratch[sampleIdx] * envelopeGain * leftLevel;
            destRight[sampleIdx] = outRightScratch[sampleIdx] * envelopeGain * rightLevel;
         }
      }
      else
      {
         // Spread the unison voices across the stereo field
         float blend = shapeAmount;
         switch (activeVoiceCount)
         {
         case 2:
         {
            float[][] secondVoice = scratchBuffers[1];
            float[] secondLeft = secondVoice[0];
            float[] secondRight = secondVoice[1];
            // Blend 0 gives 0.7 and 0.7, so both voices reach both sides equally; blend 1 gives 1
            // and 0.3, the fixed layout below.
            float mainWeight = blend * 0.3F + 0.7F;
            float crossWeight = 0.7F - 0.4F * blend;
            float envelopeGain = 0.0F;

            for (int idx = 0; idx < sampleCount; ++idx)
            {
               boolean blockStart = (idx & BLOCK_MASK) == 0;
               if (blockStart)
               {
                  envelopeGain = gainBuffer[idx] * 0.8846F;
               }

               if (blockStart && updateLevelModulation(idx, modulators, currentModDest) || levelDirty)
               {
                  leftLevel = leftGain;
                  rightLevel = rightGain;
                  levelDirty = false;
               }

               if (blend == 1.0F)
               {
                  destLeft[idx] = (outLeftScratch[idx] + secondLeft[idx] * 0.3F) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] * 0.3F + secondRight[idx]) * envelopeGain * rightLevel;
               }
               else if (blend < 1.0F)
               {
                  destLeft[idx] = (outLeftScratch[idx] * mainWeight + secondLeft[idx] * crossWeight) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] * crossWeight + secondRight[idx] * mainWeight) * envelopeGain * rightLevel;
               }
            }
            break;
         }
         case 3:
         {
            float[][] secondVoice = scratchBuffers[1];
            float[] secondLeft = secondVoice[0];
            float[] secondRight = secondVoice[1];
            float[][] thirdVoice = scratchBuffers[2];
            float[] thirdLeft = thirdVoice[0];
            float[] thirdRight = thirdVoice[1];
            // Blend 1 gives main 1 and cross 0: left gets voices 0 and 1, right voices 0 and 2.
            float mainWeight = 0.28F * blend + 0.72F;
            float crossWeight = 0.72F - blend * 0.72F;
            float envelopeGain = 0.0F;

            for (int idx = 0; idx < sampleCount; ++idx)
            {
               boolean blockStart = (idx & BLOCK_MASK) == 0;
               if (blockStart)
               {
                  envelopeGain = gainBuffer[idx] * 0.67F;
               }

               if (blockStart && updateLevelModulation(idx, modulators, currentModDest) || levelDirty)
               {
                  leftLevel = leftGain;
                  rightLevel = rightGain;
                  levelDirty = false;
               }

               if (blend == 1.0F)
               {
                  destLeft[idx] = (outLeftScratch[idx] + secondLeft[idx]) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] + thirdRight[idx]) * envelopeGain * rightLevel;
               }
               else
               {
                  destLeft[idx] = (outLeftScratch[idx] * mainWeight + secondLeft[idx] * mainWeight + thirdLeft[idx] * crossWeight) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] * mainWeight + secondRight[idx] * crossWeight + thirdRight[idx] * mainWeight) * envelopeGain * rightLevel;
               }
            }
            break;
         }
         case 5:
         {
            float[][] secondVoice = scratchBuffers[1];
            float[] secondLeft = secondVoice[0];
            float[] secondRight = secondVoice[1];
            float[][] thirdVoice = scratchBuffers[2];
            float[] thirdLeft = thirdVoice[0];
            float[] thirdRight = thirdVoice[1];
            float[][] fourthVoice = scratchBuffers[3];
            float[] fourthLeft = fourthVoice[0];
            float[] fourthRight = fourthVoice[1];
            float[][] fifthVoice = scratchBuffers[4];
            float[] fifthLeft = fifthVoice[0];
            float[] fifthRight = fifthVoice[1];
            // Blend 1 gives main 1 and cross 0: left gets voices 0, 1 and 2, right voices 0, 3 and
            // 4.
            float mainWeight = 0.33F * blend + 0.67F;
            float crossWeight = 0.67F - blend * 0.67F;
            float envelopeGain = 0.0F;

            for (int idx = 0; idx < sampleCount; ++idx)
            {
               boolean blockStart = (idx & BLOCK_MASK) == 0;
               if (blockStart)
               {
                  envelopeGain = gainBuffer[idx] * 0.6F;
               }

               if (blockStart && updateLevelModulation(idx, modulators, currentModDest) || levelDirty)
               {
                  leftLevel = leftGain;
                  rightLevel = rightGain;
                  levelDirty = false;
               }

               if (blend == 1.0F)
               {
                  destLeft[idx] = (outLeftScratch[idx] + secondLeft[idx] + thirdLeft[idx]) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] + fourthRight[idx] + fifthRight[idx]) * envelopeGain * rightLevel;
               }
               else
               {
                  destLeft[idx] = (outLeftScratch[idx] * mainWeight + (secondLeft[idx] + thirdLeft[idx]) * mainWeight + (fourthLeft[idx] + fifthLeft[idx]) * crossWeight) * envelopeGain * leftLevel;
                  destRight[idx] = (outRightScratch[idx] * mainWeight + (secondRight[idx] + thirdRight[idx]) * crossWeight + (fourthRight[idx] + fifthRight[idx]) * mainWeight) * envelopeGain * rightLevel;
               }
            }
            break;
         }
         default:
            break;
         }
      }

      // Handle glide target if active
      float targetFreq = glideTarget;
      if (targetFreq != -1.0F)
      {
         // The glide advances by whole blocks. Once the elapsed samples reach glideSteps it lands
         // exactly on the target; otherwise the pitch is glideStart times BASE_PITCH raised to
         // elapsed × increment.
         glideCounter = glideCounter + sampleCount;
         if (glideCounter >= glideSteps)
         {
            setFrequency(targetFreq);
            glideTarget = -1.0F;
         }
         else
         {
            double exponent = glideCounter * glideIncrement;
            double powerResult = fastPow(BASE_PITCH, exponent);
            float scaledResult = (float)powerResult;
            setFrequency(glideStart * scaledResult);
         }
      }

      // Writes back the flag as the output loop left it, so a block with sampleCount 0 keeps the
      // pending reload.
      dirty = levelDirty;
      // When either manager reported no output this block while isActive still reports one of them
      // running, the envelopes and LFOs are stopped.
      if ((primaryIdle || secondaryIdle) && isActive())
      {
         resetLfos();
      }

      return lfoA.active;
   }

   public void setVelocityScale(float f)
   {
      // Stored squared: 0.5 becomes 0.25.
      velocityScale = f * f;
      updateGains();
   }

   /**
    * Reads the current phase of the three WaveformSelectors in slots 0..2 into the shared array.
    */
   public float[] getModulatorValues()
   {
      for (int i = 0; i < 3; ++i)
      {
         WaveformSelector waveSelector = (WaveformSelector)modulators[i];
         modulatorValues[i] = waveSelector.getPhase();
      }

      return modulatorValues;
   }

   public void setHold(boolean flag)
   {
      primaryFilter.setGlide(flag);
      secondaryFilter.setGlide(flag);
      auxFilter.setGlide(flag);
   }

   public String getDisplayValue()
   {
      if (mode == 3)
      {
         return auxFilter.getFilterName();
      }
      else
      {
         // Percent of amplitude rounded half up: 0.456 shows as 46.
         int i = (int)(100.0F * amplitude + 0.5F);
         return String.valueOf(i);
      }
   }

   /**
    * Stops all three LFO/envelope objects and the three modulation envelopes.
    */
   void resetLfos()
   {
      lfoA.stop();
      lfoB.stop();
      lfoC.stop();
      GatedEnvelope[] gatedEnvelopes = envelopes;
      int len = gatedEnvelopes.length;

      for (int i = 0; i < len; ++i)
      {
         GatedEnvelope env = gatedEnvelopes[i];
         env.stop();
      }

   }

   /**
    * Assign mode -1, 0 and 1 map to 0, 1 and 2; 2 and above map to -1.
    */
   public int getActiveStage()
   {
      int i = assignMode + 1;
      return i > 2 ? -1 : i;
   }

   /**
    * Builds all buffers, sources, managers and unit chains from the encoder, then applies
    * defaults: pitch 330 with no glide, centre pan, amplitude 0, mode 0, glide time 24 and unitsA
    * off. The defaults come last because setMode and setGlideTime need the destination array,
    * units and stepDivisor created above.
    */
   public void initialize(AudioEncoder er, ObjectList<VoiceSettings> collA, ObjectList<VoiceSettings> collB, WaveformSelector waveSelector)
   {
      stepDivisor = er.getOutputRate();
      int channels = er.getChannels();
      int sampleCount = er.getFrameSize();
      rowBuffer = new float[1][sampleCount];
      auxBuffer = new float[sampleCount];
      primaryBuffers = new float[maxVoices][channels][sampleCount];
      secondaryBuffers = new float[maxVoices][channels][sampleCount];
      scratchBuffers = new float[maxVoices][channels][sampleCount];
      outputBuffers = new float[maxVoices][channels][sampleCount];
      Source[] sourceArr = new Source[6];
      GatedEnvelope[] envelopeArrA = new GatedEnvelope[3];
      GatedEnvelope[] envelopeArrB = new GatedEnvelope[3];

      // Slots 3..5 hold the envelopes, slots 0..2 the waveform modulators
      int envelopeIndex = 0;
      // Each envelope goes into both envelope arrays; the arrays are separate objects holding the
      // same elements.
      for (int k = 3; k < 6; ++k, ++envelopeIndex)
      {
         GatedEnvelope env = new GatedEnvelope();
         env.configure(er);
         sourceArr[k] = env;
         envelopeArrB[envelopeIndex] = env;
         envelopeArrA[envelopeIndex] = env;
      }

      for (int k2 = 0; k2 < 3; ++k2)
      {
         WaveformSelector modulator = new WaveformSelector();
         // Each WaveformSelector receives the three envelopes, which destinations 17..22 later
         // select as source modes.
         modulator.configure(er, envelopeArrB);
         sourceArr[k2] = modulator;
      }

      modulators = sourceArr;
      envelopes = envelopeArrA;
      int[] arr = new int[6];
      // All slots start with no destination; setMode(0) below replays them through the default
      // branch.
      Arrays.fill(arr, -1);
      modulationDestinations = arr;
      mainEnvelope = new GatedEnvelope();
      mainEnvelope.configure(er);
      activeIndex = -1;
      baseModulator = waveSelector;
      lfoA = new Envelope(false);
      lfoA.configure(er);
      lfoB = new Envelope();
      lfoB.configure(er);
      lfoC = new Envelope();
      lfoC.configure(er);
      primaryFilter = new VoiceManager(false, maxVoices);
      primaryFilter.initialize(er, collA, sourceArr, waveSelector);
      secondaryFilter = new VoiceManager(true, maxVoices);
      secondaryFilter.initialize(er, collB, sourceArr, waveSelector);
      auxFilter = new VoiceManager(false, 1);
      auxFilter.initialize(er, null, sourceArr, waveSelector);
      auxFilter.setUnisonSpread(0);
      auxFilter.setMode(2);
      noiseSource = new NoiseFiller();
      noiseSource.setListener(er);
      unitsA = new Equalizer[maxVoices];

      int k3;
      for (k3 = 0; k3 < maxVoices; ++k3)
      {
         unitsA[k3] = new Equalizer();
         unitsA[k3].initialize(er, sourceArr, DEFAULT_RATE);
         // unitsA takes lfoB and unitsB takes lfoC as preFilter, which start() resets together
         // with the units.
         unitsA[k3].preFilter = lfoB;
         unitsA[k3].setFrequencyIndex(50);
         unitsA[k3].setResonanceIndex(0);
      }

      unitsB = new Equalizer[maxVoices];

      for (k3 = 0; k3 < maxVoices; ++k3)
      {
         unitsB[k3] = new Equalizer();
         unitsB[k3].initialize(er, sourceArr, DEFAULT_RATE);
         unitsB[k3].preFilter = lfoC;
         unitsB[k3].setFrequencyIndex(50);
         unitsB[k3].setResonanceIndex(0);
      }

      glideFrequency(330.0F, 330.0F);
      setPan(0.0F);
      setAmplitude(0.0F);
      setMode(0);
      setGlideTime(24.0F);
      setUnitsWaveform(0);
   }

   public boolean isActive()
   {
      if (primaryFilter.isActive())
      {
         return true;
      }
      else
      {
         return secondaryFilter.isActive();
      }
   }

   /**
    * Despite its name, this restarts unison and retriggers all LFOs and envelopes when neither
    * manager is active; while either is active it does nothing.
    */
   public void stopIfIdle()
   {
      if (!isActive())
      {
         primaryFilter.restartUnison();
         secondaryFilter.restartUnison();
         lfoA.trigger();
         lfoB.trigger();
         lfoC.trigger();
         GatedEnvelope[] gatedEnvelopes = envelopes;
         int len = gatedEnvelopes.length;

         for (int i = 0; i < len; ++i)
         {
            GatedEnvelope env = gatedEnvelopes[i];
            env.trigger();
         }
      }

   }

   /**
    * Only sets level 1 and filter offset 0, so the constructor can call it before initialize.
    */
   public void reset()
   {
      setBaseLevel(1.0F);
      setFilterBase(0.0F);
   }

   /**
    * Prepares a note: glides from newFreq to modBase, applies velDuck unless it is -1, and passes
    * the int argument to setDelay on the three managers without changing the mode field. Resets
    * the LFOs and both unit chains. Slots 0..2 get new phases only on firstNote, while the
    * envelopes in slots 3..5 are always reset.
    */
   public void start(float newFreq, float modBase, int mode, float velDuck, float[] initPhases, boolean firstNote)
   {
      glideFrequency(newFreq, modBase);
      if (velDuck != -1.0F)
      {
         setVelocityScale(velDuck);
      }

      primaryFilter.setDelay(mode);
      secondaryFilter.setDelay(mode);
      auxFilter.setDelay(mode);
      lfoA.reset();
      lfoB.reset();
      lfoC.reset();
      int len;
      int idx;
      Equalizer equalizer;
      for (idx = 0; idx < unitsA.length; ++idx)
      {
         equalizer = unitsA[idx];
         equalizer.reset();
      }

      for (idx = 0; idx < unitsB.length; ++idx)
      {
         equalizer = unitsB[idx];
         equalizer.reset();
      }

      Source[] sourcesArr = modulators;
      if (firstNote)
      {
         int i;
         if (initPhases != null)
         {
            // Only waveform-0 selectors take the supplied phase; others restart at 0. initPhases
            // needs at least three entries.
            for (i = 0; i < 3; ++i)
            {
               WaveformSelector waveSelector = (WaveformSelector)sourcesArr[i];
               if (waveSelector.waveform == 0)
                  waveSelector.setPhase(initPhases[i]);
               else
                  waveSelector.setPhase(0.0F);
            }
         }
         else
         {
            for (i = 0; i < 3; ++i)
            {
               sourcesArr[i].reset();
            }
         }
      }

      for (len = 3; len < 6; ++len)
      {
         sourcesArr[len].reset();
      }

   }

   public void setBaseLevel(float f)
   {
      baseLevel = f;
      setLevel(f);
      dirty = true;
   }

   public void setUnitsBEnabled(boolean flag)
   {
      unitsBEnabled = flag;
      activateUnits(flag, unitsB);
   }

   public void setUnitsAEnabled(boolean flag)
   {
      unitsAEnabled = flag;
      activateUnits(flag, unitsA);
   }

   public void setUnitsBRate(int i)
   {
      for (Equalizer unit : unitsB)
      {
         unit.setFrequencyIndex(i);
      }

   }

   public void setOutputCopy(boolean flag)
   {
      sharedGate = flag;
   }

   public void setUnitsBDetune(int i)
   {
      for (Equalizer unit : unitsB)
      {
         unit.setResonanceIndex(i);
      }

   }

   public void setUnitsBWaveform(int i)
   {
      unitsBWaveformSet = applyUnitsMode(i, unitsB);
   }

   public void setUnitsARate(int i)
   {
      for (Equalizer unit : unitsA)
      {
         unit.setFrequencyIndex(i);
      }

   }

   public void setUnitsADetune(int i)
   {
      for (Equalizer unit : unitsA)
      {
         unit.setResonanceIndex(i);
      }

   }

   /**
    * Stores the destination for a modulator slot (0..5) and reconfigures units, managers and
    * source modes for it. Destinations 2, 3 and 4 only reset routing here; their effect comes from
    * the pan and level modulation passes reading the stored code. Routing for destination 1
    * depends on mode, which is why setMode replays every slot.
    */
   public void setModulationTarget(int slot, int modType)
   {
      Source[] sources = modulators;
      int[] arr = modulationDestinations;
      arr[slot] = modType;
      int i = 0;
      switch (modType)
      {
      // Modes 0 and 1 hold the slot's primary voice; mode 3 sends it to the auxiliary manager with
      // override 3; modes 5 and 6 enable the unitsA band.
      case 1:
         switch (mode)
         {
         case 0:
         case 1:
            for (Equalizer equalizer : unitsA)
            {
               equalizer.disableBand(slot);
            }

            primaryFilter.holdVoice(slot);
            auxFilter.resetOverride(slot);
            break;
         case 3:
            for (Equalizer equalizer : unitsA)
            {
               equalizer.disableBand(slot);
            }

            primaryFilter.releaseVoice(slot);
            auxFilter.setVoiceOverride(slot, 3);
            break;
         case 5:
         case 6:
            for (Equalizer equalizer : unitsA)
            {
               equalizer.enableBand(slot);
            }

            primaryFilter.releaseVoice(slot);
            auxFilter.resetOverride(slot);
            break;
         default:
            for (Equalizer equalizer : unitsA)
            {
               equalizer.disableBand(slot);
            }

            primaryFilter.releaseVoice(slot);
            auxFilter.resetOverride(slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 2:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 3:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 4:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      // Destinations 5..10 set override 1 or 2 on the primary, the secondary or both; the other
      // routing is reset.
      case 5:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.setVoiceOverride(slot, 1);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 6:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.setVoiceOverride(slot, 1);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 7:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.setVoiceOverride(slot, 1);
         secondaryFilter.setVoiceOverride(slot, 1);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 8:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.setVoiceOverride(slot, 2);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 9:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.setVoiceOverride(slot, 2);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 10:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.setVoiceOverride(slot, 2);
         secondaryFilter.setVoiceOverride(slot, 2);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      // Destinations 11..16 set band mode 1 or 2 on unitsA, unitsB or both.
      case 11:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].setBandMode(slot, 1);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 12:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].setBandMode(slot, 2);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 13:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].setBandMode(slot, 1);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 14:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].setBandMode(slot, 2);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 15:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].setBandMode(slot, 1);
            unitsA[i].disableBand(slot);
            unitsB[i].setBandMode(slot, 1);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 16:
         for (; i < maxVoices; ++i)
         {
            unitsA[i].setBandMode(slot, 2);
            unitsA[i].disableBand(slot);
            unitsB[i].setBandMode(slot, 2);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
         break;
      case 17:
         // Destinations 17..22 accept only slots 3..5. applyModulatorRange first clears the slot's
         // previous source mode.
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[0]).setSourceMode(0, 0);
            break;
         case 4:
            ((WaveformSelector)sources[0]).setSourceMode(1, 0);
            break;
         case 5:
            ((WaveformSelector)sources[0]).setSourceMode(2, 0);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      case 18:
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[1]).setSourceMode(0, 0);
            break;
         case 4:
            ((WaveformSelector)sources[1]).setSourceMode(1, 0);
            break;
         case 5:
            ((WaveformSelector)sources[1]).setSourceMode(2, 0);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      case 19:
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[2]).setSourceMode(0, 0);
            break;
         case 4:
            ((WaveformSelector)sources[2]).setSourceMode(1, 0);
            break;
         case 5:
            ((WaveformSelector)sources[2]).setSourceMode(2, 0);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      case 20:
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[0]).setSourceMode(0, 1);
            break;
         case 4:
            ((WaveformSelector)sources[0]).setSourceMode(1, 1);
            break;
         case 5:
            ((WaveformSelector)sources[0]).setSourceMode(2, 1);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      case 21:
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[1]).setSourceMode(0, 1);
            break;
         case 4:
            ((WaveformSelector)sources[1]).setSourceMode(1, 1);
            break;
         case 5:
            ((WaveformSelector)sources[1]).setSourceMode(2, 1);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      case 22:
         applyModulatorRange(slot, sources);
         switch (slot)
         {
         case 3:
            ((WaveformSelector)sources[2]).setSourceMode(0, 1);
            break;
         case 4:
            ((WaveformSelector)sources[2]).setSourceMode(1, 1);
            break;
         case 5:
            ((WaveformSelector)sources[2]).setSourceMode(2, 1);
            break;
         default:
            throw new RuntimeException("This destination is not allowed for this modulator: " + slot);
         }

         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         break;
      default:
         // Any unknown code is stored as -1, so the modulation passes ignore the slot.
         arr[slot] = -1;
         for (; i < maxVoices; ++i)
         {
            unitsA[i].clearBandMode(slot);
            unitsA[i].disableBand(slot);
            unitsB[i].clearBandMode(slot);
         }

         primaryFilter.resetOverride(slot);
         secondaryFilter.resetOverride(slot);
         primaryFilter.releaseVoice(slot);
         auxFilter.resetOverride(slot);
         applyModulatorRange(slot, sources);
      }

   }

   /**
    * Clamps to maxVoices: assign code 2 on a Voice built with maxVoices 3 gives 3.
    */
   private void setVoiceCount(int i)
   {
      if (i > maxVoices)
      {
         i = maxVoices;
      }

      activeVoices = i;
      primaryFilter.setUnisonVoices(i);
      secondaryFilter.setUnisonVoices(i);
   }

   public Voice()
   {
      this(5);
   }

   /**
    * voiceCount sizes every per-voice buffer and unit array in initialize; maxVoices is set before
    * reset() so the defaults can be applied.
    */
   public Voice(int voiceCount)
   {
      leftGain = 1.0F;
      rightGain = 1.0F;
      negativeWeight = 1.0F;
      positiveWeight = 1.0F;
      modulatorValues = new float[3];
      baseLevel = 1.0F;
      linearLevel = 1.0F;
      squaredLevel = 1.0F;
      filterBase = 0.0F;
      filterOffset = 0.0F;
      velocityScale = 1.0F;
      frequency = 440.0F;
      glideTarget = -1.0F;
      glideStart = -1.0F;
      glideCounter = 0;
      glideIncrement = 0.0F;
      glideSteps = 0;
      mode = 0;
      panTarget = 0.0F;
      panCurrent = 0.0F;
      drive = 0.0F;
      driveGain = 1.0F;
      amplitude = 0.0F;
      squaredAmplitude = 0.0F;
      modLevel = 0.0F;
      modLevelSquared = 0.0F;
      gateA = false;
      gateB = false;
      gateMode = false;
      shapeAmount = 1.0F;
      activeVoices = 1;
      maxVoices = voiceCount;
      reset();
   }

   /**
    * The tables come from MathTables; the constants built from bit patterns are the limits and
    * scale factors fastExp and fastLog compare against.
    */
   static
   {
      PI_NEXT_UP = Math.nextUp(Math.PI);
      EXP_SCALE = Double.longBitsToDouble(4841369599423283200L);
      EXP_UNDERFLOW_FACTOR = Double.longBitsToDouble(4363988038922010624L);
      SUBNORMAL_LIMIT = Double.longBitsToDouble(4503599627370496L);
      LN_2 = StrictMath.log(2.0D);
      EXP_OVERFLOW_LIMIT = Double.longBitsToDouble(4649454530587146735L);
      EXP_UNDERFLOW_LIMIT = Double.longBitsToDouble(-4573606559926636463L);
      EXP_TABLE_HIGH = MathTables.expTable;
      EXP_TABLE_LOW = MathTables.expNegTable;
      EXP_TABLE_FINE = MathTables.expCoarse;
      LOG_TABLE_SCALE = EXP_SCALE / LN_2;
      UNIT_SCALE = EXP_SCALE * 1023.0D;
      LOG_TABLE_SIZE = Math.ceil((StrictMath.log(0.7357588823428847D + LN_2) - LN_2 - StrictMath.log(LN_2)) * LOG_TABLE_SCALE);
      LOG_TABLE_MANTISSA = MathTables.logTable;
      LOG_TABLE_RECIPROCAL = MathTables.reciprocalTable;
      LOG_TABLE_POWER = MathTables.pow2Table;
      BASE_PITCH = PitchUtil.SEMITONE_RATIO;
      SEMITONE_LOG_RATIO = PitchUtil.LOG_SEMITONE_RATIO;
      BLOCK_MASK = Source.MASK;
      skipPitchModulation = false;
   }
}
