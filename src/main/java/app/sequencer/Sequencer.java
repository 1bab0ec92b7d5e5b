/*
 * Base for a sequencer layer that owns two ParamPatch tracks and keeps them in step with itself.
 * Reflow, reset, row count and row mixing run on the layer first and then on each patch, while
 * gain, tempo, flushing and pending marks are forwarded to every patch. Each constructor stores
 * the audio source and calls init, which builds the patches through the subclass's createTrack, so
 * steps holds both patches once construction returns. Static tables, filled once at class load,
 * hold labels for step conditions and for six swing ratios. computeSwingTicks and
 * computeSwingFrames use those ratios to add random swing to a step's delay.
 */
package app.sequencer;

import app.audio.AudioSourceBase;
import sampler.EfxProvider;

public abstract class Sequencer extends Layer {
  /**
   * stepLabels, labelCodes and labelIndexes share 59 slots. The static block registers index i
   * with code i for every i from 0 to 58, so both maps are identity mappings and every label slot
   * is filled.
   */
  public static final String[] stepLabels = new String[59];
  public static final int[] labelCodes = new int[59];
  public static final int[] labelIndexes = new int[59];
  /**
   * stepRatios and ratioLabels are indexed by swingLevel 0 to 5. Slot 0 holds ratio 0 with the
   * label OFF, and each other slot is a fraction of a step's length.
   */
  public static final float[] stepRatios = new float[6];
  public static final String[] ratioLabels = new String[6];
  public ParamPatch[] steps;
  public boolean running;
  /**
   * Index into stepRatios. nextSwing cycles it through 0 to 5, and 0 means no swing.
   */
  public int swingLevel;
  public boolean muted;
  public int volume;
  public int pan;
  /**
   * Audio source from init; it stays null when no source is given, and setGain requires it to be
   * non-null.
   */
  public AudioSourceBase state;
  public String name;

  static {
    Sequencer.setRatioLabel(0, 0f, "OFF");
    Sequencer.setRatioLabel(1, 0.03125f, "1/32 Step");
    Sequencer.setRatioLabel(2, 0.041666668f, "1/24 Step");
    Sequencer.setRatioLabel(3, 0.0625f, "1/16 Step");
    Sequencer.setRatioLabel(4, 0.083333336f, "1/12 Step");
    Sequencer.setRatioLabel(5, 0.125f, "1/8 Step");
    // registerLabel returns index + 1, so threading index through the calls keeps it equal to the
    // code passed in each call; the final return value is not needed.
    int index = 0;
    index = Sequencer.registerLabel(index, 0, "ALL");
    index = Sequencer.registerLabel(index, 1, "PRE");
    index = Sequencer.registerLabel(index, 2, "PRE not");
    index = Sequencer.registerLabel(index, 3, "1st only");
    index = Sequencer.registerLabel(index, 4, "1st not");
    index = Sequencer.registerLabel(index, 5, "5%");
    index = Sequencer.registerLabel(index, 6, "10%");
    index = Sequencer.registerLabel(index, 7, "15%");
    index = Sequencer.registerLabel(index, 8, "20%");
    index = Sequencer.registerLabel(index, 9, "25%");
    index = Sequencer.registerLabel(index, 10, "30%");
    index = Sequencer.registerLabel(index, 11, "35%");
    index = Sequencer.registerLabel(index, 12, "40%");
    index = Sequencer.registerLabel(index, 13, "45%");
    index = Sequencer.registerLabel(index, 14, "50%");
    index = Sequencer.registerLabel(index, 15, "55%");
    index = Sequencer.registerLabel(index, 16, "60%");
    index = Sequencer.registerLabel(index, 17, "65%");
    index = Sequencer.registerLabel(index, 18, "70%");
    index = Sequencer.registerLabel(index, 19, "75%");
    index = Sequencer.registerLabel(index, 20, "80%");
    index = Sequencer.registerLabel(index, 21, "85%");
    index = Sequencer.registerLabel(index, 22, "90%");
    index = Sequencer.registerLabel(index, 23, "95%");
    index = Sequencer.registerLabel(index, 24, "1st:2");
    index = Sequencer.registerLabel(index, 25, "2nd:2");
    index = Sequencer.registerLabel(index, 26, "1st:3");
    index = Sequencer.registerLabel(index, 27, "2nd:3");
    index = Sequencer.registerLabel(index, 28, "3rd:3");
    index = Sequencer.registerLabel(index, 29, "1st:4");
    index = Sequencer.registerLabel(index, 30, "2nd:4");
    index = Sequencer.registerLabel(index, 31, "3rd:4");
    index = Sequencer.registerLabel(index, 32, "4th:4");
    index = Sequencer.registerLabel(index, 33, "1st:5");
    index = Sequencer.registerLabel(index, 34, "2nd:5");
    index = Sequencer.registerLabel(index, 35, "3rd:5");
    index = Sequencer.registerLabel(index, 36, "4th:5");
    index = Sequencer.registerLabel(index, 37, "5th:5");
    index = Sequencer.registerLabel(index, 38, "1st:6");
    index = Sequencer.registerLabel(index, 39, "2nd:6");
    index = Sequencer.registerLabel(index, 40, "3rd:6");
    index = Sequencer.registerLabel(index, 41, "4th:6");
    index = Sequencer.registerLabel(index, 42, "5th:6");
    index = Sequencer.registerLabel(index, 43, "6th:6");
    index = Sequencer.registerLabel(index, 44, "1st:7");
    index = Sequencer.registerLabel(index, 45, "2nd:7");
    index = Sequencer.registerLabel(index, 46, "3rd:7");
    index = Sequencer.registerLabel(index, 47, "4th:7");
    index = Sequencer.registerLabel(index, 48, "5th:7");
    index = Sequencer.registerLabel(index, 49, "6th:7");
    index = Sequencer.registerLabel(index, 50, "7th:7");
    index = Sequencer.registerLabel(index, 51, "1st:8");
    index = Sequencer.registerLabel(index, 52, "2nd:8");
    index = Sequencer.registerLabel(index, 53, "3rd:8");
    index = Sequencer.registerLabel(index, 54, "4th:8");
    index = Sequencer.registerLabel(index, 55, "5th:8");
    index = Sequencer.registerLabel(index, 56, "6th:8");
    index = Sequencer.registerLabel(index, 57, "7th:8");
    Sequencer.registerLabel(index, 58, "8th:8");
  }

  /**
   * Starts running, with swing off, unmuted and with no custom name, then builds the two tracks
   * through init. The other constructor differs only in passing depth to the Layer constructor.
   */
  public Sequencer(int x, int y, int width, int height, AudioSourceBase source, CellBuffer[] painters) {
    super(x, y, width, height);
    this.running = true;
    this.swingLevel = 0;
    this.muted = false;
    this.name = null;
    this.init(x, y, source, painters);
  }

  public Sequencer(int x, int y, int width, int height, int depth, AudioSourceBase source, CellBuffer[] painters) {
    super(x, y, width, height, depth);
    this.running = true;
    this.swingLevel = 0;
    this.muted = false;
    this.name = null;
    this.init(x, y, source, painters);
  }

  /**
   * Returns a new array as long as source, with the first count entries replaced by their copy()
   * results and the rest left null. count must not exceed source.length, and those entries must be
   * non-null. Example: 4 buffers with count 2 give two copies followed by two nulls.
   */
  protected static RecentBuffer[] copyTracks(RecentBuffer[] source, int count) {
    RecentBuffer[] copies = new RecentBuffer[source.length];
    int index;
    for(index = 0; index < count; ++index) {
      copies[index] = source[index].copy();
    }

    return copies;
  }

  public void clearTracks() {
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].flushPending();
    }
  }

  public abstract void setVelocity(int value);

  public abstract void setOffset(int value);

  /**
   * With the table built by the static block this returns index unchanged; any index outside 0 to
   * 58 throws ArrayIndexOutOfBoundsException.
   */
  public static int getLabelCode(int index) {
    return Sequencer.labelCodes[index];
  }

  public static String getLabel(int code) {
    return Sequencer.stepLabels[code];
  }

  /**
   * Inverse of getLabelCode, so a label registered under any index still round-trips through the
   * labelIndexes and labelCodes pair.
   */
  public static int getLabelIndex(int code) {
    return Sequencer.labelIndexes[code];
  }

  /**
   * Called from init during construction, before subclass field initializers have run. It is
   * called once per track with count 2 and kind 0, 1 or -1.
   */
  protected abstract ParamPatch createTrack(int x, int y, int count, int kind, EfxProvider effects);

  private static void setRatioLabel(int index, float ratio, String label) {
    Sequencer.stepRatios[index] = ratio;
    Sequencer.ratioLabels[index] = label;
  }

  public abstract void setFlag(int scale, int position, boolean value);

  // Maps the running index to a label code and back, and returns the next index.
  private static int registerLabel(int index, int code, String label) {
    Sequencer.labelCodes[index] = code;
    // labelIndexes is written at code, so a code registered twice would keep only its latest
    // index.
    Sequencer.labelIndexes[code] = index;
    Sequencer.stepLabels[code] = label;
    return index + 1;
  }

  @Override  // app.sequencer.Layer
  void reflow(int previousBand, int band, int start, int length, float weight, int offset, int span, float ratio) {
    super.reflow(previousBand, band, start, length, weight, offset, span, ratio);
    ParamPatch[] patches = this.steps;
    int count = patches.length;
    int index;
    for(index = 0; index < count; ++index) {
      patches[index].reflow(previousBand, band, start, length, weight, offset, span, ratio);
    }
  }

  @Override  // app.sequencer.Layer
  public void reset() {
    super.reset();
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].reset();
    }

    // Only running and swingLevel return to their constructor values; muted, volume, pan and name
    // are left as they are.
    this.running = true;
    this.swingLevel = 0;
  }

  public abstract void setLevelAt(int scale, int position);

  public abstract void clearRows(int scale, int position);

  @Override  // app.sequencer.Layer
  public void setRowCount(int rows) {
    super.setRowCount(rows);
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].setRowCount(rows);
    }
  }

  public void refreshTracks() {
    int index = 0;
    // With sEnabled set, each patch only ensures its buffers. Otherwise each patch runs
    // applyToSynth, the same step advance performs.
    if(AudioSourceBase.sEnabled) {
      ParamPatch[] patches = this.steps;
      int length = patches.length;
      while(index < length) {
        patches[index].ensureBuffers();
        ++index;
      }
    }
    else {
      ParamPatch[] patches = this.steps;
      int length = patches.length;
      while(index < length) {
        patches[index].applyToSynth();
        ++index;
      }
    }
  }

  public abstract boolean getFlag(int scale, int position);

  public void advance() {
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].applyToSynth();
    }
  }

  public abstract void setFlagAt(int scale, int position, boolean value);

  public abstract byte readLevel(int scale, int position, boolean upper);

  /**
   * The gain goes to the shared audio source first and then to each patch's setVolume. A layer
   * built without a source has a null state here.
   */
  public void setGain(float gain) {
    this.state.setModulation(gain);
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].setVolume(gain);
    }
  }

  /**
   * Delay for one step of length ticks. A level above 0 gives a base of level*length/32. When
   * swingLevel is non-zero, a random swing is added with probability 0.75, scaled by chance*4/3 so
   * it ranges from 0 up to length*stepRatios[swingLevel]. Example: length 3200, swingLevel 3
   * (ratio 0.0625) and chance 0.3 give swing 200*0.4 = 80. Level 10 then returns 1000+80 = 1080,
   * while level 31 would give 3180 and is capped to 3100.
   */
  protected long computeSwingTicks(byte level, long length) {
    long swing = 0;
    if(this.swingLevel != 0) {
      double ratio = ((double)Sequencer.stepRatios[this.swingLevel]);
      float chance = Sequencer.random.nextFloat();
      if(chance <= 0.75f) {
        swing = (long)((double)(long)(length * ratio) * (chance * 1.3333334f));
      }

      if(level > 0) {
        // The cap of length - length/32 applies only when swing is positive. With no swing the
        // base is returned as is, so level 32 returns all of length; a level of 0 or less returns
        // just the swing.
        return swing > 0 ? (long)level * length / 32 + swing > length - length / 32 ? length - length / 32 : (long)level * length / 32 + swing : (long)level * length / 32;
      }

      return swing;
    }

    if(level > 0) {
      return (long)level * length / 32;
    }

    return 0;
  }

  /**
   * Same rule as computeSwingTicks in int and float arithmetic for lengths in frames; here
   * level*length is computed in int, not long.
   */
  protected int computeSwingFrames(byte level, int length) {
    int swing = 0;
    if(this.swingLevel != 0) {
      float ratio = Sequencer.stepRatios[this.swingLevel];
      float chance = Sequencer.random.nextFloat();
      if(chance <= 0.75f) {
        swing = (int)((float)(int)(length * ratio) * (chance * 1.3333334f));
      }

      if(level > 0) {
        return swing > 0 ? level * length / 32 + swing > length - length / 32 ? length - length / 32 : level * length / 32 + swing : level * length / 32;
      }

      return swing;
    }

    if(level > 0) {
      return level * length / 32;
    }

    return 0;
  }

  public abstract void setEnabled(boolean enabled);

  public void flushTracks() {
    // Runs only when sEnabled is off, the same case in which refreshTracks uses applyToSynth; with
    // sEnabled set it does nothing.
    if(!AudioSourceBase.sEnabled) {
      ParamPatch[] patches = this.steps;
      int length = patches.length;
      int index;
      for(index = 0; index < length; ++index) {
        patches[index].restoreOrReset();
      }
    }
  }

  public abstract void writeFlags(int scale, int position, boolean value);

  public abstract void writeLevel(int scale, int position, boolean upper, int amount);

  public abstract byte peekLevel(int scale, int position, boolean upper);

  public abstract boolean isSet(int scale, int position, int step);

  /**
   * Empty hooks for subclasses. SequencerTrack calls onFinish from commit, onReset after stopAll,
   * and onStopped after clearTracks.
   */
  public void onFinish() {
  }

  public abstract void clearAll();

  public String getName() {
    // A null or empty name falls back to the subclass's defaultName.
    if(this.name != null && this.name.length() > 0) {
      return this.name;
    }

    return this.defaultName();
  }

  public abstract String defaultName();

  /**
   * Called once by each constructor. The source's pool becomes attributes only when source is
   * non-null. voices[0] and voices[1] feed the two tracks, so a given source needs at least two
   * voices, and a non-null painters needs at least two entries.
   */
  void init(int x, int y, AudioSourceBase source, CellBuffer[] painters) {
    int kind;
    this.state = source;
    if(source != null) {
      this.attributes = source.pool;
    }

    // kind is 0 for a PatternGrid, 1 for a TrackEditor and -1 for any other subclass, and the same
    // kind is passed to both createTrack calls.
    if(this instanceof PatternGrid) {
      kind = 0;
    }
    else {
      kind = this instanceof TrackEditor ? 1 : -1;
    }

    this.steps = new ParamPatch[2];
    int index;
    for(index = 0; index < 2; ++index) {
      ParamPatch patch = this.createTrack(x, y, 2, kind, source != null ? source.voices[index] : null);
      if(painters != null) {
        patch.painter = painters[index];
      }

      this.steps[index] = patch;
    }
  }

  /**
   * Returns the level after swingLevel without storing it, wrapping past 5 so the result stays
   * within the six stepRatios slots. For example, 2 gives 3 and 5 gives 0.
   */
  public int nextSwing() {
    int next = this.swingLevel + 1;
    return next > 5 ? 0 : next;
  }

  @Override  // app.sequencer.Layer
  public void mixRowInto(int index, int row, int value) {
    super.mixRowInto(index, row, value);
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int position;
    for(position = 0; position < length; ++position) {
      patches[position].mixRowInto(index, row, value);
    }
  }

  /**
   * The value goes to each patch's setOffset; the layer itself keeps no copy.
   */
  public void setTempo(float value) {
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].setOffset(value);
    }
  }

  public void resetSteps() {
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].rearrangeExtra(0, true, true, true, null);
    }
  }

  public void onReset() {
  }

  /**
   * Only marks each patch pending; clearTracks later runs flushPending on each. SequencerTrack
   * calls stopAll from clearState and clearTracks from layout.
   */
  public void stopAll() {
    ParamPatch[] patches = this.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].markPending();
    }
  }

  public void onStopped() {
  }

  public abstract void writeDirty(int scale, int position, boolean first, boolean second);

  public abstract void writeMuted(int scale, int position, boolean first, boolean second);

  public abstract void writeSolo(int scale, int position, boolean first, boolean second);

  public abstract void writeLocked(int scale, int position, boolean first, boolean second);

  public abstract void writeStep(int scale, int position, boolean upper, int amount);
}
