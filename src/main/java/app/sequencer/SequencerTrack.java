/*
 * Adapts a Sequencer to the BandLayout interface: nearly every method forwards to the sequence
 * field, passing this track's scale and, for most calls, numerator. A subclass must assign
 * sequence before any method runs, since this constructor sets only the context, the settings and
 * a 12-entry flags array. Lifecycle overrides pair calls in a fixed order, such as stopAll before
 * onReset and clearTracks before onStopped. setBand reflows only when the band actually changes.
 */
package app.sequencer;

public abstract class SequencerTrack extends BandLayout {
  protected Sequencer2 context;
  protected Sequencer3 settings;
  /**
   * Bounds for tryAddLevel and tryReduceLevel. They stay 0 unless a subclass sets them, as
   * SynthTrack does with 12 and 108.
   */
  protected int lowLimit;
  protected int highLimit;
  public Sequencer sequence;
  public boolean[] flags;
  public int count;

  public SequencerTrack(Sequencer2 context, Sequencer3 settings) {
    this.flags = new boolean[12];
    this.context = context;
    this.settings = settings;
  }

  public void loadSteps(int value, int row, boolean[] cells) {
    this.sequence.mixInto(value, this.scale, row, cells);
  }

  public void setMuted(boolean muted) {
    this.sequence.setFlag(this.scale, this.numerator, muted);
  }

  public void clearSteps() {
    this.sequence.setLevelAt(this.scale, this.numerator);
  }

  public boolean isActive() {
    return this.sequence.getFlag(this.scale, this.numerator);
  }

  public void setActive(boolean active) {
    this.sequence.setFlagAt(this.scale, this.numerator, active);
  }

  public byte getLevel(int index) {
    return this.sequence.maxValue(index, this.scale, this.numerator);
  }

  public boolean isStepSet(int step) {
    return this.sequence.isSet(this.scale, this.numerator, step);
  }

  public void setStepFlag(boolean flag) {
    this.sequence.writeFlags(this.scale, this.numerator, flag);
  }

  /**
   * Always works at position 16, not numerator. It accepts when the peeked level is at least
   * lowLimit + amount, or is -128, the smallest byte, and only then writes amount there. Example
   * with lowLimit 12 and amount 2: a level of 14 or -128 is accepted, 13 is not.
   */
  public boolean tryAddLevel(boolean upper, int amount) {
    boolean added = false;
    byte level = this.sequence.peekLevel(this.scale, 16, upper);
    if(level >= this.lowLimit + amount) {
      added = true;
    }
    else if(level == -128) {
      added = true;
    }

    if(added) {
      this.sequence.writeLevel(this.scale, 16, upper, amount);
    }

    return added;
  }

  public void setAllFlags(boolean first, boolean second) {
    this.sequence.writeDirty(this.scale, this.numerator, first, second);
  }

  public void clearAllFlags(boolean first, boolean second) {
    this.sequence.writeMuted(this.scale, this.numerator, first, second);
  }

  public void toggleFlags(boolean first, boolean second) {
    this.sequence.writeSolo(this.scale, this.numerator, first, second);
  }

  public void applyFlags(boolean first, boolean second) {
    this.sequence.writeLocked(this.scale, this.numerator, first, second);
  }

  /**
   * Accepts when the level read at position 16 is at most highLimit - amount, and only then writes
   * amount through writeStep. With highLimit 108 and amount 2, a level of 106 passes and 107 does
   * not.
   */
  public boolean tryReduceLevel(boolean upper, int amount) {
    boolean reduced = false;
    if(this.sequence.readLevel(this.scale, 16, upper) <= this.highLimit - amount) {
      reduced = true;
    }

    if(reduced) {
      this.sequence.writeStep(this.scale, 16, upper, amount);
    }

    return reduced;
  }

  public void flushRecord() {
    this.sequence.rotateRowsUp(this.scale);
  }

  public void startRecord() {
    this.sequence.rotateRowsDown(this.scale);
  }

  public void clearTrack() {
    this.sequence.rotateGridBack(this.scale, this.numerator);
  }

  public void rotateForward() {
    this.sequence.rotateGridForward(this.scale, this.numerator);
  }

  /**
   * The sequence prepares its own buffers before those of each of its patches.
   */
  @Override
  public void invalidate() {
    Sequencer seq = this.sequence;
    seq.prepareBuffers();
    ParamPatch[] patches = seq.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].prepareBuffers();
    }
  }

  @Override
  protected void applyTone(int index, int row, int value) {
    this.sequence.mixRowInto(index, row, value);
  }

  @Override
  public void commit() {
    this.sequence.onFinish();
  }

  @Override
  public void flush() {
    this.sequence.clearAll();
  }

  @Override
  public void setPosition(float value) {
    this.sequence.setTempo(value);
  }

  @Override
  public void release() {
    this.sequence.reset();
  }

  /**
   * stopAll marks every patch pending before the onReset hook runs.
   */
  @Override
  public void clearState() {
    Sequencer seq = this.sequence;
    seq.stopAll();
    seq.onReset();
  }

  @Override
  public void setScale(int rows) {
    super.setScale(rows);
    this.sequence.setRowCount(rows);
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.sequence.setEnabled(enabled);
  }

  /**
   * clearTracks flushes what stopAll marked pending, then the onStopped hook runs.
   */
  @Override
  public void layout() {
    Sequencer seq = this.sequence;
    seq.clearTracks();
    seq.onStopped();
  }

  @Override
  public void setBand(int band, int start, int length, float weight, int offset, int span, float ratio) {
    // A call with the current band does nothing. denominator is updated before reflow, which still
    // receives the old band as previous; going from band 2 to 3 reflows with previous 2 and band
    // 3.
    if(band != this.denominator) {
      int previous = this.denominator;
      this.denominator = band;
      this.sequence.reflow(previous, band, start, length, weight, offset, span, ratio);
    }
  }

  @Override
  public void selectBand(int band) {
    // The band goes first to the sequence's velocity and offset setters. Then each patch shifts
    // its base params and then its aux params by the same band.
    Sequencer seq = this.sequence;
    seq.setVelocity(band);
    seq.setOffset(band);
    ParamPatch[] patches = seq.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      ParamPatch patch = patches[index];
      patch.shiftBaseParams(band);
      patch.shiftAuxParams(band);
    }
  }

  /**
   * step picks one of the sequence's patches, of which init creates two, so it must be 0 or 1.
   */
  public void setStepLevel(int value, int step) {
    this.sequence.steps[step].interpolateBytes(value, this.scale, this.numerator);
  }

  public void onStepOn(int value) {
    this.sequence.interpolateBytes(value, this.scale, this.numerator);
  }

  public void onStepOff(int value) {
    this.sequence.fillGradientDown(value, this.scale, this.numerator);
  }

  public void setStepCount(int value) {
    this.sequence.fillGradientUp(value, this.scale, this.numerator);
  }

  public void loadPattern(int value, boolean[] cells) {
    this.sequence.copyCellsFrom(value, this.scale, cells);
  }
}
