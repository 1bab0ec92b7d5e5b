/*
 * Holds the sequencer's global playback and editing state in mutable static fields and offers
 * static helpers over it. Channel keys (12 pulse, one sweep, 24 wave, length and mix), control
 * bytes, flags and four parameter maps are copied into a PatchData by saveState and back by
 * loadState, whose flags choose which groups are restored. A lazily built table of 27 ratios, the
 * categorize classes and the groupOf buckets drive the helpers that rescale counts and factors
 * from one value to another. FrameTimer calls onFrame at the nanosecond period set by
 * setPeriodFromRate while timerActive and a bit of controlD stay set. Other helpers build export
 * settings, filter curves, mask patterns and track-name suffixes.
 */
package app.sequencer;

import app.curve.Curve;
import app.curve.CurvePresets;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.fileio.PatchData;
import app.midi.ChannelMap;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import sampler.AudioWriter;

public final class EmulatorCore {

  /**
   * True when mixChannel matches the given note and channel pair; the result comes entirely from
   * NoteKey.matchesPosition.
   */
  public static boolean checkMix(int note, int chan) {
    return(mixChannel.matchesPosition(note, chan));
  }

  public static float gain = 128.0F;
  /**
   * Reports whether the primary engine's sink is running; isAnyActive combines this with
   * isGlobalActive.
   */
  public static boolean isSweepActive() {
    return(PlaybackSessionBase.primaryEngine.sink.isRunning());
  }
  /**
   * True for values that categorize puts in class 1, 2 or 4, that is 1, 2, 4, 8 and 16; any other
   * value, including those mapped to -1, gives false.
   */
  public static boolean isBuffered(int chn) {
    int t = categorize(chn);
    return(t == 4 || t == 2 || t == 1);
  }

  public static boolean muted = false;
  public static int speed = 0;
  /**
   * Checks the pulse key at index, and the sweep key as well but only when index is the active
   * one; index must lie in 0..11 or the array access throws.
   */
  public static boolean isChannelSet(int index, int activeIndex, int x, int y) {
    NoteKey chn = pulseChannels[index];
    return(chn.matchesPosition(x, y) || (index == activeIndex &&
        sweepChannel.matchesPosition(x, y) ));
  }
  public static int counter = 0;
  public static long frameNanos = 0L;
  /**
   * True only for 3, 6 and 12, the values categorize maps to class 3.
   */
  public static boolean isKindThree(int value) {
    int r = categorize(value);
    return(r == 3);
  }
  public static boolean enabled = true;
  public static boolean dirty = false;
  /**
   * Linear search for an exact numerator and denominator pair: (1, 2) returns 2, while (3, 2) or
   * an unreduced 2/4 matches nothing and falls back to 6, the 4/1 entry.
   */
  public static int indexOfRatio(int n, int d) {
    Fraction[] arr = getRatios();
    for (int i = 0; i < 27; i++)
    {
      Fraction inst = arr[ i ];
      if (inst.numerator == n && inst.denominator == d) return(i);
    }
    return(6);
  }
  /**
   * Same fallback as indexOfRatio but compares by exact double equality, so 0.5 gives 2 while a
   * value differing from asDouble in its last bit misses and returns 6.
   */
  public static int indexOfRatioValue(double aNumber) {
    Fraction[] arr = getRatios();
    for (int i = 0; i < 27; i++) if ( arr[ i ].asDouble() == aNumber) return(i);
    return(6);
  }
  public static int threshold = 64;
  public static int pageSize = 12;
  public static int lineCount = 6;
  public static int columnCount = 6;
  /**
   * Stays null until the first getRatios call, so read it through that method.
   */
  static Fraction[] ratioTable;
  public static int lowThreshold = 20;
  public static int highThreshold = 30;
  public static int volumePercent = 100;
  public static int offsetPercent = 0;
  public static int presetIndex = 0;
  public static boolean invert = false;
  public static boolean maskEnabled = false;
  /**
   * Rewrites the shared mask array in place so it flags the slots grouped with index under
   * maskMode; index itself is never flagged.
   */
  public static void updateMask(int index) {
    boolean[] maskStates = mask;
    int num = maskStates.length;
    // With masking off every slot is cleared, whatever the mode.
    if (!maskEnabled) {
      for (int i0 = 0; i0 < num; i0++) maskStates[ i0 ] = false;
      return;
    }

    switch (maskMode) {
      // Every second slot on index's parity: for index 5, start is 1, so slots 1, 3 and 7 are set;
      // a negative diff leaves a nonzero Java remainder, so slots below start stay clear.
      case 1:
        {
          int start = index % 2;
          for (int i = 0; i < num; i++)
          {
            int diff = i - start;
            maskStates[ i ] = (diff % 2) == 0 && i != index;
          }
          break;
        }
      // Every fourth slot: for index 5, start is 1 and only slot 1 is set, since 5 itself is
      // excluded.
      case 2:
        {
          int start = index % 4;
          for (int i = 0; i < num; i++)
          {
            int diff = i - start;
            maskStates[ i ] = (diff % 4) == 0 && i != index;
          }
          break;
        }
      // The step depends on index: slot 0 groups with all others, 1 and 2 step by two, 3 to 6 step
      // by four, 7 groups with none; an index outside 0..7 leaves the mask untouched.
      case 3:
        switch (index)
         {

          case 0:
          {
            for (int i = 0; i < num; i++) maskStates[ i ] = i != index;
            break;
          }
          case 1:
          case 2:
          {
            int start = index % 2;
            for (int i = 0; i < num; i++)
            {
              int diff = i - start;
              maskStates[ i ] = (diff % 2) == 0 && i != index;
            }
            break;
           }

          case 3:
          case 4:
          case 5:
          case 6: {
            int startX = index % 4;
            for (int i = 0; i < num; i++)
            {
              int diff = i - startX;
              maskStates[ i ] = (diff % 4) == 0 && i != index;
            }
            break;
          }

          case 7:
          {
            for (int i = 0; i < num; i++) maskStates[ i ] = false;
            break;
          }

        }
        break;
      // Mode 0 and any unknown mode flag every slot except index.
      default:
      {
        for (int i = 0; i < num; i++) maskStates[ i ] = i != index;
      }
    }
  }
  /**
   * Picks the pattern updateMask writes; a change has no effect until updateMask runs again.
   */
  public static int maskMode = 0;
  /** Most kit tracks and most synth tracks: one caption and one label each. */
  public static final int MAX_POOL_CAPTIONS = 24;
  public static final int MAX_POOL_LABELS = 12;
  public static boolean bpmAutomationAllowed = false;
  /** Choices of the parameter apply, clear and copy dialogs. */
  public static int applyScope = 0;
  public static int applyTarget = 0;
  public static int clearOption = 0;
  public static int copyMode = 0;
  public static int rangeStart = 0;
  public static int rangeEnd = 0;
  /** The reset's curve: flat at the middle of a parameter's range (MIDI 64), where it rests by default. */
  public static Curve defaultCurve = new Curve(1024) {
    @Override
    protected float valueAt(double position) {
      return 0.5F;
    }
  };

  /** Kit tracks plus synth tracks. */
  public static int getTrackCount() {
    return pageSize + lineCount;
  }
  /**
   * Eight slots filled in place by updateMask, whose mode 3 cases cover indices 0 to 7.
   */
  public static boolean[] mask = new boolean[0x8];
  /**
   * Thread that calls onFrame once per period, correcting each sleep for how late it woke and how
   * long onFrame took; it stops itself once timerActive is false or bit 0x10 of controlD is clear.
   */
  static public abstract class FrameTimer extends Thread {
    boolean running = true;
    long startTime;

    FrameTimer( long startTime ) {
      this.startTime = startTime;
    }

    @Override
    public void run() {
      // An interrupt during any sleep ends the thread without error, since the catch swallows it.
      try {
        // This local shadows the field; only the local advances per frame, so the field keeps the
        // constructor's value.
        long startTime = this.startTime;
        long nowNanos = System.nanoTime();
        long elapsed = nowNanos - startTime;
        long adjust;
        // The first sleep lasts until startTime plus one period; if that moment has passed the
        // first frame runs at once.
        long sleep = period - elapsed;
        if (sleep > 0L)
        {
          // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000, so
          // 2,500,000 ns becomes 2 ms and 500,000 ns.
          int sub = (int) ( sleep % 1000000L );
          nowNanos = (sleep - sub) / 1000000L;
          Thread.sleep( nowNanos, sub );
          adjust = 0L;
        }
        else
        {
          adjust = 0L;
          sleep = 0L;
        }
        while (running)
        {
          // Gate checked before every frame; when it fails running is cleared and the thread ends.
          if (timerActive && (controlD & 0x10) == 16)
          {
            long prevNanos;
            long tmpNanos;
            long curNanos = System.nanoTime();
            prevNanos = startTime;
            // A start of -1 marks no previous frame and skips the lateness correction.
            if (prevNanos != -1L) {
              // adjust is the time since the last startTime minus the sleep that was asked for,
              // i.e. how late this wake-up came.
              adjust = curNanos - prevNanos - sleep;
            }
            onFrame();
            // Next sleep is one period minus the lateness minus onFrame's duration: a 100 ms
            // period, 2 ms late and a 10 ms frame give 88 ms.
            tmpNanos = period - adjust;
            startTime = System.nanoTime();
            sleep = tmpNanos - (startTime - curNanos);
            // When frames run behind, the next one starts without sleeping.
            if (sleep <= 0L) {
              sleep = 0L;
              continue;
            }
            int sub = (int) ( sleep % 1000000L );
            Thread.sleep( (sleep - sub) / 1000000L, sub );
            continue;
          }
          else {
            running = false;
          }
        }
      }
      catch (InterruptedException ignored)
      {
      }
    }

    /**
     * Runs on this timer thread, not on the thread that started it.
     */
    public abstract void onFrame();
  }

  /**
   * Starts false, so a FrameTimer stops at its first gate check until this is set.
   */
  public static boolean timerActive = false;
  /**
   * Frame period in nanoseconds for FrameTimer, 100 ms by default; setPeriodFromRate replaces it.
   */
  static long period = 100000000L;
  /**
   * Each slot holds its own NoteKey, so copyFrom into one never alters another.
   */
  public static NoteKey[] pulseChannels = createChannels( 0xc );
  public static NoteKey sweepChannel = new NoteKey();
  public static NoteKey[] waveChannels = createChannels( 24 );
  /**
   * Fills every slot with a fresh NoteKey so none is null.
   */
  private static NoteKey[] createChannels(int n) {
    NoteKey[] arr = new NoteKey[n];
    for (int i = 0; i < n; i++) arr[i] = new NoteKey();
    return arr;
  }

  public static NoteKey lengthChannel = new NoteKey();
  public static NoteKey mixChannel = new NoteKey();
  public static boolean interpolate = true;
  public static int mixMode = 0x0;
  /**
   * controlA to controlE round-trip through the patch's byteI, byteJ, byteH, byteK and byteL
   * respectively, in both saveState and loadState.
   */
  public static byte controlA = 17;
  public static byte controlB = 0x0;
  public static byte controlC = 17;
  /**
   * Bit 0x10 of this byte gates FrameTimer; the default of 1 leaves it clear.
   */
  public static byte controlD = 1;

  public static byte controlE = 1;
  public static boolean stereo = true;

  public static boolean filtered = true;
  /**
   * Copied on every call: NoteKey.anyValue and defaultTick, mixChannel, controlA, C, D and E,
   * interpolate, mixMode and the mixer and trigger maps. includePulse adds pulse keys, the sweep
   * key, filtered and the synth map; includeWave adds wave keys, the length key, stereo and the
   * sample map; includeControlB adds controlB.
   */
  public static void loadState(PatchData patch, boolean includePulse, boolean includeWave, boolean includeControlB) {
    NoteKey.anyValue = patch.startA;
    NoteKey.defaultTick = patch.startB;
        if (includePulse) {
      // Bounds come from the live arrays, so patch.slotsC needs at least 12 entries and slotsE at
      // least 24; values go into the existing NoteKey objects rather than replacing them.
      for (int i = 0; i < pulseChannels.length; i++) {
        pulseChannels[i].copyFrom(patch.slotsC[i]);
      }
      sweepChannel.copyFrom(patch.slotD);
    }
    if (includeWave) {
      for (int i = 0; i < waveChannels.length; i++) {
        waveChannels[i].copyFrom(patch.slotsE[i]);
      }
      lengthChannel.copyFrom(patch.slotF);
    }
    mixChannel.copyFrom(patch.slotG);
    controlC = patch.byteH;
    controlA = patch.byteI;
    if (includeControlB) {
      controlB = patch.byteJ;
    }
    controlD = patch.byteK;
    controlE = patch.byteL;
    interpolate = patch.boolM;
    if (includeWave) {
      stereo = patch.boolN;
    }
    if (includePulse) {
      filtered = patch.boolO;
    }
    mixMode = patch.countP;

    // Each map is transferred by serializing the patch's map and parsing that text into the live
    // table.
    MidiParamTables.mixerParamMap.parse(patch.envQ.serialize());
    MidiParamTables.triggerParamMap.parse(patch.envR.serialize());
    if (includeWave) {
      MidiParamTables.sampleParamMap.parse(patch.envS.serialize());
    }
    if (includePulse) {
      MidiParamTables.synthParamMap.parse(patch.envT.serialize());
    }
  }

  public static class Fraction {
    public int numerator;
    public int denominator;
    /** The number that typeLabel names: every ratio is n/1 or 1/n, so this is n. */
    public int type;
    Fraction(int num, int den)
    {
      this.numerator = num;
      this.denominator = den;
      this.type = num * den;
    }
    /**
     * Floating division, so 1/3 gives 0.333...; indexOfRatioValue compares against this exact
     * result.
     */
    public double asDouble()
    {
      return (double) numerator / (double) denominator;
    }
  }

  /**
   * Letter for value's class: 3, 6, 12 give "T"; 7, 14 give "S"; 5, 10 give "Q"; 9 gives "N"; 11
   * gives "U". Classes 1, 2, 4 and unknown values give null, which callers must handle.
   */
  public static final String typeLabel(int value) {
    String result = null;
    int t = categorize(value);
        switch (t) {
      case 3:
      {
        result = "T";
        break;
      }
      case 7:
        result = "S";
        break;
      case 5:
        result = "Q";
        break;
      case 9:
        result = "N";
        break;
      case 11:
        result = "U";
        break;
    }
    return(result);
  }

  /**
   * Maps 1 to 12, 14 and 16 to a class: 6 and 12 share 3, 10 shares 5, 14 shares 7, 8 and 16 go to
   * 4, while 1 and 2 keep their own; 0, 13, 15 and others give -1.
   */
  public static int categorize(int value) {
    switch (value) {
        case 0x1:
			return 0x1;
        case 0x2:
            return 2;
        case 0x3:
        case 0x6:
        case 0xc:
            return 0x3;
        case 0x4:
        case 0x8:
        case 0x10:
            return 0x4;
        case 0x5:
        case 0xa:
            return 0x5;
        case 0x7:
        case 0xe:
            return 0x7;
        case 0x9:
            return 0x9;
        case 11:
            return 0xb;
        default:
            return -1;
        }
  }
  /**
   * Halves once above 12: 16 gives 8, 24 gives 12 and 13 gives 6 by integer division; 12 and below
   * pass through.
   */
  public static int normalizeSize(int size) {
    if (size > 12) size = size / 2;
    return(size);
  }

  /**
   * Buckets 1 to 4 as 1, 5 to 8 as 2, and 9 to 12, 14 and 16 as 4; anything else, including 13 and
   * 15, gives -1, which the scaling helpers treat as leave unchanged.
   */
  static int groupOf(int value) {
    switch (value) {
        case 1:
        case 2:
        case 3:
        case 4:
            return 1;
        case 5:
        case 6:
        case 7:
        case 8:
            return 2;
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 16:
            return 4;
        default:
            return -1;
        }
  }
  /**
   * Multiplies by four, then halves until at most 16: 3 gives 12, 5 gives 20 then 10, 16 gives 64,
   * 32, 16.
   */
  static int fitBelow16(int k) {
    int v = k * 4;
    while (v > 16) {
      v /= 2;
    }
    return v;
  }

  /**
   * Rescales n by the class ratio of to over from; unknown or equal classes return n unchanged.
   */
  static int scaleInt(int from, int to, int n) {
    float f1 = (float)categorize(from);
    float f2 = (float)categorize(to);

    if (f1 == -1.0F || f2 == -1.0F) return n;
    if (f1 == f2) return n;
    float  v = (f2 * n) / f1;
    // Dropping from above 8 to 8 or less doubles the result: from 4 to 1 with n 12 gives 3, then
    // 6.
    if (n > 8)
    {
      if (v <= 8.0F)
      {
        v *= 2.0F;
      }
    }

    int raw = (int)v;
    int out = raw;
            // Folds into 1..16: from 3 to 4 with n 16 gives 21.3, truncated to 21 and halved to
            // 10; a result below 1 becomes 1.
            while (out > 16) {
      out /= 2;
    }
    if (out < 1) return 1;
    return out;
  }

  /**
   * Rescales base by the groupOf ratio of two speeds, applies factor, then folds the product into
   * 1..8.
   */
  static int scaleWithFactor(int srcSpeed, int dstSpeed, int base, float factor) {
    int s1 = groupOf(srcSpeed);
    int s2 = groupOf(dstSpeed);
    if (s1 != -1 && s2 != -1 && s1 != s2) {
      // Integer division: base 3 from group 2 to 1 gives 1, and since the float result is 1.5 the
      // base stays 3.
      int scaled = base * s2 / s1;
      // scaling down is only taken when the division is exact
      if (s2 >= s1 || (float) base * s2 / s1 == scaled) {
        base = scaled;
      }
    }
    int outScaled = (int)(base * factor);
    // Halves into range: base 3 from group 1 to 4 becomes 12, and with factor 1 is halved to 6; a
    // product below 1 returns 1.
    while (outScaled > 8) {
      outScaled /= 2;
    }
    return (outScaled < 1) ? 1 : outScaled;
  }


  /**
   * Unclamped float form of scaleInt: from 4 to 3 with n 8 gives 6.0; unknown or equal classes
   * return n.
   */
  static float scaleFloat(int fromRate, int toRate, int n) {
    float fromCls = (float)categorize(fromRate);
    float toCls = (float)categorize(toRate);

    if (fromCls == -1.0F || toCls == -1.0F) return n;
    if (fromCls == toCls) return n;
    return n * toCls / fromCls;
  }


  /**
   * Same with groupOf buckets: from 2 to 10 with n 3 gives 3 times 4 over 1, or 12.0.
   */
  static float scaleFloatByGroup(int fromRate, int toRate, int n) {
    float fromGrp = (float)groupOf(fromRate);
    float toGrp = (float)groupOf(toRate);
    if (fromGrp == -1.0F || toGrp == -1.0F) return n;
    if (fromGrp == toGrp) return n;
    return n * toGrp / fromGrp;
  }


  /**
   * At 44100 or above the result is 50000; below it grows linearly with the shortfall, so 22050
   * gives about 58448 after truncation.
   */
  static int computeDelay(int inputRate) {
    return (inputRate < 44100)
        ? (int)(50000 + (44100 - inputRate) * 0.38314176f)
        : 50000;
  }

  /**
   * The period is 2500/rate milliseconds stored in nanoseconds: rate 125 gives 20,000,000 ns.
   */
  public static void setPeriodFromRate(float rate) {
    period = (long)(1.0e6 * (2500.0 / rate));
  }

  /**
   * Mode 6 takes the current session engine's sample rate, every other mode the primary engine's
   * output rate; bit depth comes from the primary engine and postProcess from mapToMode.
   */
  public static AudioWriter.ExportSettings createSettings(int anInt)
  {
    AudioWriter.ExportSettings settings;
    settings = new AudioWriter.ExportSettings();
    settings.sampleRate = (anInt == 6)
        ? PlaybackSession.currentEngine.getSampleRate()
        : PlaybackSessionBase.primaryEngine.getOutputRate();
    settings.bitDepth   = PlaybackSessionBase.primaryEngine.getByteCount();
    settings.channels   = 2;
    settings.postProcess = mapToMode(anInt);
    return settings;
  }

  /**
   * Unknown presetIndex values fall back to the default curve; range is volume minus offset, so
   * volume 80 and offset 20 give range 0.6 and offset 0.2, and the returned curve is the one made
   * current.
   */
  public static Curve createFilter()
  {
    Curve curve;
    float volume = volumePercent / 100.0F;
    float b = offsetPercent / 100.0F;
    switch (presetIndex) {
      case 0:
      {
        curve = CurvePresets.defaultCurve();
        break;
      }
      case 1:
      {
        curve = CurvePresets.presetOne();
        break;
      }
      case 2:
      {
        curve = CurvePresets.presetTwo();
        break;
      }
      case 3:
      {
        curve = CurvePresets.presetThree();
        break;
      }
      case 4:
      {
        curve = CurvePresets.presetFour();
        break;
      }
      default:
      {
        curve = CurvePresets.defaultCurve();
        break;
      }
    }
    if (invert) curve.invert();
    Curve.setCurrent(curve);
    curve.setRange(volume - b);
    curve.setOffset(b);
    return(curve);
  }

  /**
   * Saves every group loadState can restore, whatever its flags; each NoteKey goes into a new
   * object and each map is rebuilt by serialize and parse, so the patch holds its own objects, not
   * the live ones.
   */
  public static PatchData saveState() {
    int i2;
    PatchData data = new PatchData();
    data.startA = NoteKey.anyValue;
    data.startB = NoteKey.defaultTick;
    data.slotsC = new NoteKey[pulseChannels.length];
    for (i2 = 0; i2 < pulseChannels.length; i2++) {
      NoteKey duplicate = new NoteKey();
      duplicate.copyFrom( pulseChannels[ i2 ] );
      data.slotsC[ i2 ] = duplicate;
    }

    data.slotD = new NoteKey();
    data.slotD.copyFrom( sweepChannel );
    data.slotsE = new NoteKey[waveChannels.length];
    for ( i2 = 0; i2 < waveChannels.length; i2++) {
      NoteKey duplicate = new NoteKey();
      duplicate.copyFrom( waveChannels[i2] );
      data.slotsE[ i2 ] = duplicate;
    }
    data.slotF = new NoteKey();
    data.slotF.copyFrom( lengthChannel );
    data.slotG = new NoteKey();
    data.slotG.copyFrom( mixChannel );
    data.byteH = controlC;
    data.byteI = controlA;
    data.byteJ = controlB;
    data.byteK = controlD;
    data.byteL = controlE;
    data.boolM = interpolate;
    data.boolN = stereo;
    data.boolO = filtered;
    data.countP = mixMode;
    data.envQ = new ChannelMap();
    data.envQ.parse(MidiParamTables.mixerParamMap.serialize());
    data.envR = new ChannelMap();
    data.envR.parse(MidiParamTables.triggerParamMap.serialize());
    data.envS = new ChannelMap();
    data.envS.parse(MidiParamTables.sampleParamMap.serialize());
    data.envT = new ChannelMap();
    data.envT.parse(MidiParamTables.synthParamMap.serialize());
    return(data);
  }

  /**
   * Shows zero-based tracks one-based and padded to two digits: tracks {0, 2} and vtTracks {1}
   * give "_T01,03_VT02"; a null or empty array adds nothing for its part.
   */
  public static String formatTrackKey(int[] tracks, int[] vtTracks ) {
    StringBuffer sb = new StringBuffer();
    if (tracks != null)
    {
      for (int i = 0; i < tracks.length; i++)
      {
        if (i == 0)
        {
          sb.append("_T");
        }
        else
        {
          sb.append(',');
        }
        int n = tracks[i] + 1;
        if (n < 10)
        {
          sb.append('0');
        }
        sb.append(n);
      }
    }
    if (vtTracks != null)
    {
      for (int j = 0; j < vtTracks.length; j++)
      {
        if (j == 0)
        {
          sb.append("_VT");
        }
        else
        {
          sb.append(',');
        }
        int v = vtTracks[j] + 1;
        if (v < 10)
        {
          sb.append('0');
        }
        sb.append(v);
      }
    }
    return sb.toString();
  }

  /**
   * One-based with two-digit padding: 4 gives "_VT05", 11 gives "_VT12" and 99 gives "_VT100".
   */
  public static String formatVtIndex(int index)
  {
    String strVal = String.valueOf( index + 1 );
    StringBuffer sb = new StringBuffer();
    sb.append( "_VT" );
    if (strVal.length() == 1) sb.append( '0' );
    sb.append(strVal);
    return sb.toString();
  }

  /**
   * Same shape as formatVtIndex with "_T": 0 gives "_T01".
   */
  public static String formatTrackIndex(int index)
  {
    String s = String.valueOf( index + 1 );
    StringBuffer sb = new StringBuffer();
    sb.append("_T");
    if (s.length() == 1) sb.append('0');
    sb.append(s);
    return sb.toString();
  }

  /**
   * Modes 2, 3, 4 and 6 map to 2, all others to 0; createSettings stores the result as
   * postProcess.
   */
  public static int mapToMode(int i)
  {
    switch (i)
    {
      case 2:
      case 3:
      case 4:
      case 6:
      {
        i = 2;
        break;
      }
      default:
      {
        i = 0;
        break;

      }
    }
    return(i);
  }

  /**
   * Built on the first call and the same array returned afterwards: 1/4, 1/3, 1/2, then n/1 for 1
   * to 16 and even n from 18 to 32; callers share it, so changing an entry changes it for all.
   */
  public static Fraction[] getRatios()
  {
    if (ratioTable == null)
    {
      ratioTable = new Fraction[]{new Fraction(1, 4), new Fraction(1, 3), new Fraction(1, 2), new Fraction(1, 1), new Fraction(2, 1), new Fraction(3, 1),
                       new Fraction(4, 1), new Fraction(5, 1), new Fraction(6, 1), new Fraction(7, 1), new Fraction(8, 1), new Fraction(9, 1),
                       new Fraction(10, 1), new Fraction(11, 1), new Fraction(12, 1), new Fraction(13, 1), new Fraction(14, 1), new Fraction(15, 1),
                       new Fraction(16, 1), new Fraction(18, 1), new Fraction(20, 1), new Fraction(22, 1), new Fraction(24, 1), new Fraction(26, 1),
                       new Fraction(28, 1), new Fraction(30, 1), new Fraction(32, 1)};
    }
    return ratioTable;
  }

  public static int getSpeed() {
    return(speed);
  }

  /**
   * Index 26 is the last entry, 32/1.
   */
  public static Fraction getDefaultRatio() {
    Fraction[] ratios = getRatios();
    return(ratios[26]);
  }
  /**
   * True when either the primary engine's sink or the current engine's writer reports running.
   */
  public static boolean isAnyActive() {
    return(isSweepActive() || isGlobalActive());
  }
  public static boolean isGlobalActive()
  {
    return( PlaybackSession.currentEngine.writer.isRunning() );
  }
  /**
   * frameNanos is value times 1,000,000, so 16 gives 16,000,000; the long literal keeps the
   * product from overflowing int.
   */
  public static void setSpeed(int value) {
    speed = value;
    frameNanos = value * 1000000L;
  }
  /**
   * Like isChannelSet over the 24 wave keys, with lengthChannel checked only for the active index.
   */
  public static boolean isWaveChannelSet(int index, int activeIndex, int x, int y) {
    NoteKey chn = waveChannels[index];
    return(chn.matchesPosition(x, y) || (index == activeIndex &&
        lengthChannel.matchesPosition(x, y) ));
  }
  /**
   * Flips the flag only; mask keeps its old contents until updateMask runs.
   */
  public static void toggleMask() {
    maskEnabled ^= true;
  }

}
