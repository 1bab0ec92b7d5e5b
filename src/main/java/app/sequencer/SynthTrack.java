/*
 * Binds a TrackEngine to a sequencer track and copies four local switches into the mixer's
 * per-track arrays. The constructor stores the engine both as synth and as the inherited sequence,
 * so typed engine calls and generic SequencerTrack forwarding reach the same object; it also sets
 * the level limits to 12 and 108. Parameter edits map a parameter index to a MIDI parameter id and
 * pass the values decoded at MIDI 0 and 127 to curve fills and randomizing. emitEvents decides,
 * per position, whether and how the engine applies a slot.
 */
package app.sequencer;

import app.audio.SynthSource;
import app.curve.Curve;
import audio.engine.EventCursor;
import app.midi.MidiParamTables;

public class SynthTrack extends SequencerTrack {
  public boolean muteFlag;
  public boolean soloFlag;
  public boolean lockFlag;
  public boolean recordFlag;
  public TrackEngine synth;

  public SynthTrack(int x, int y, SynthSource source, CellBuffer painter, CellBuffer[] painters, Sequencer2 context, Sequencer3 settings) {
    super(context, settings);
    this.muteFlag = false;
    this.soloFlag = false;
    this.lockFlag = false;
    this.recordFlag = false;
    TrackEngine engine = new TrackEngine(x, y, source, painters, context, settings);
    engine.painter = painter;
    this.synth = engine;
    this.sequence = this.synth;
    this.lowLimit = 12;
    this.highLimit = 108;
  }

  /**
   * Writes the four flags into the mixer arrays at the context's selected index, so the entry
   * written follows whatever index is selected at call time.
   */
  public void saveFlags() {
    int selected = this.context.selectedIndex;
    Sequencer3 mixer = this.settings;
    mixer.mutes[selected] = this.muteFlag;
    mixer.solos[selected] = this.soloFlag;
    mixer.arms[selected] = this.lockFlag;
    mixer.monitors[selected] = this.recordFlag;
  }

  /**
   * Clears the same slots that saveFlags writes; the local flags themselves keep their values.
   */
  void clearFlags() {
    int selected = this.context.selectedIndex;
    Sequencer3 mixer = this.settings;
    mixer.mutes[selected] = false;
    mixer.solos[selected] = false;
    mixer.arms[selected] = false;
    mixer.monitors[selected] = false;
  }

  /**
   * Works on one patch, steps[step], and looks the id up with getInsFx1ParamId from both param and
   * step. noteOnAt instead works on the whole engine with mapIndexToParamCc; both pass the values
   * decoded for MIDI 0 and 127.
   */
  public void noteOn(int param, int step, Curve curve, boolean flag, int mode, boolean[] cells) {
    Layer layer = this.sequence.steps[step];
    int paramId = MidiParamTables.getInsFx1ParamId(param, step);
    layer.fillFromCurve(param, this.scale, this.numerator, curve, MidiParamTables.decodeMidiValueMapped(paramId, 0), MidiParamTables.decodeMidiValueMapped(paramId, 127), flag, mode, cells);
  }

  public void noteOnAt(int param, Curve curve, boolean flag, int mode, boolean[] cells) {
    Layer layer = this.sequence;
    int paramId = MidiParamTables.mapIndexToParamCc(param);
    layer.fillFromCurve(param, this.scale, this.numerator, curve, MidiParamTables.decodeMidiValueMapped(paramId, 0), MidiParamTables.decodeMidiValueMapped(paramId, 127), flag, mode, cells);
  }

  /**
   * isPlaying and getPosition both scan the engine's cells over scale and numerator; one reports
   * whether any cell is active, and the other counts them.
   */
  public boolean isPlaying() {
    return this.synth.anyCellActive(this.scale, this.numerator);
  }

  public int getPosition() {
    return this.synth.countActiveCells(this.scale, this.numerator);
  }

  public void updateSteps(int value, boolean first, boolean second, int mode, boolean[] cells) {
    this.synth.randomizeCells(this.scale, this.numerator, value, first, true, second, mode, cells);
  }

  /**
   * Same lookup as noteOn, but randomizes the patch's cells by amount instead of filling them from
   * a curve.
   */
  public void noteOff(int param, int step, int amount, boolean flag, int mode, boolean[] cells) {
    Layer layer = this.sequence.steps[step];
    int paramId = MidiParamTables.getInsFx1ParamId(param, step);
    layer.randomize(param, this.scale, this.numerator, amount, MidiParamTables.decodeMidiValueMapped(paramId, 0), MidiParamTables.decodeMidiValueMapped(paramId, 127), flag, mode, cells);
  }

  @Override  // app.sequencer.BandLayout
  public void setGain(float gain, int from, int to, boolean push) {
    TrackEngine engine = this.synth;
    engine.state.setModulation(gain);
    ParamPatch[] patches = engine.steps;
    int length = patches.length;
    int index;
    for(index = 0; index < length; ++index) {
      patches[index].synthParams.level = gain;
    }

    engine.refreshTracks();
    this.saveFlags();
    if(push) {
      engine.pushAllParams(from, to);
    }
  }

  public void noteOffAt(int param, int amount, boolean flag, int mode, boolean[] cells) {
    Layer layer = this.sequence;
    int paramId = MidiParamTables.mapIndexToParamCc(param);
    layer.randomize(param, this.scale, this.numerator, amount, MidiParamTables.decodeMidiValueMapped(paramId, 0), MidiParamTables.decodeMidiValueMapped(paramId, 127), flag, mode, cells);
  }

  public void resetLevels() {
    this.synth.clearRows(this.scale, 16);
  }

  public int computeLevel(byte level, int from, int to) {
    return this.synth.matchCell(level, from, to, this.scale, this.numerator);
  }

  @Override  // app.sequencer.BandLayout
  public void reset() {
    // flushTracks does nothing while sEnabled is set, but clearFlags always runs.
    this.synth.flushTracks();
    this.clearFlags();
  }

  @Override  // app.sequencer.BandLayout
  protected void emitEvents(EventCursor events, int channel, int position, boolean tail, boolean running, int start, int end) {
    // Positions at or past numerator emit nothing, and neither does a call whose running value
    // differs from the engine's.
    if(position >= this.numerator) {
      return;
    }

    TrackEngine engine = this.synth;
    if(running != engine.running) {
      return;
    }

    if(this.settings.isTrackAudible(this.context)) {
      boolean nearEnd = false;
      // nearEnd marks the last stretch of the pattern: cursor 1 covers the final 2*denominator
      // positions and cursor 2 the final 4*denominator. Any other cursor, or tail false, leaves it
      // false. Example: numerator 64 and denominator 4 give positions 56 to 63 for cursor 1 and 48
      // to 63 for cursor 2.
      if(tail) {
        switch(engine.cursor) {
          case 1: {
            if(position >= this.numerator - this.denominator * 2) {
              nearEnd = true;
            }

            break;
          }
          case 2: {
            if(position >= this.numerator - this.denominator * 4) {
              nearEnd = true;
            }

            break;
          }
        }
      }

      engine.applySlot(events, channel, position, nearEnd, true, true, start, end, false, running);
    }
    else {
      // An inaudible track still applies the slot, but with nearEnd and the following flag both
      // false.
      engine.applySlot(events, channel, position, false, false, true, start, end, false, running);
    }
  }

  @Override  // app.sequencer.BandLayout
  void updateRange(int from, int to) {
    this.synth.applyCellParams(from, to, this.scale, this.numerator);
  }

  /** Turns parameter param on, to its top value, in every step of the pattern. */
  public void activate(int param) {
    // The value is the one the mapIndexToParamCc id decodes to at MIDI 127, the same high value
    // noteOnAt passes.
    fillSlot(this.sequence, param, this.scale, this.numerator, MidiParamTables.decodeMidiValueMapped(MidiParamTables.mapIndexToParamCc(param), 127));
  }

  /** Turns parameter param off, to its bottom value, in every step of the pattern. */
  public void deactivate(int param) {
    fillSlot(this.sequence, param, this.scale, this.numerator, MidiParamTables.decodeMidiValueMapped(MidiParamTables.mapIndexToParamCc(param), 0));
  }

  /** Empties parameter param in every step, as GridView.clearParameter does for 16-bit values. */
  public void clearParameter(int param) {
    this.sequence.shiftCellsRight(param);
  }

  /** Repeats steps start to end of row over the rest of that row for parameter param. */
  public void copyRange(int param, int mode, int start, int row, int end) {
    repeatRange(this.sequence, param, start, row, end, this.numerator);
  }

  /** Writes the curve into parameter param from step start to end of row, over its MIDI range. */
  public void applyCurve(int param, Curve curve, int start, int row, int end) {
    int paramId = MidiParamTables.mapIndexToParamCc(param);
    // The id comes from mapIndexToParamCc, as in noteOnAt and activate, rather than from the
    // per-step getInsFx1ParamId.
    fillCurve(this.sequence, param, curve, start, row, end, this.numerator, MidiParamTables.decodeMidiValueMapped(paramId, 0), MidiParamTables.decodeMidiValueMapped(paramId, 127));
  }
}
