/*
 * Routes pattern edits and playback for one equalizer track to an EqualizerPanel, bounding each
 * edit by scale rows and numerator columns. Editing methods pick a target Layer (the panel itself,
 * or one of its steps chosen by FX). They work out a value range from MidiParamTables, or use a
 * fixed -100 to 100 for parameter 41, then hand off to the panel or to BandLayout's static fill
 * helpers. emitEvents gates playback on step size and the panel's running flag before the panel
 * writes band events, and setGain pushes one level to the panel state and to every step.
 */
package app.sequencer;

import app.audio.SynthAudioSource;
import app.curve.Curve;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;

public class ChannelView2 extends SequencerTrack {

    public EqualizerPanel panel;

    public ChannelView2(int rows, int cols, SynthAudioSource source, CellBuffer renderer, CellBuffer[] metricsRenderer, Sequencer2 sequencer, Sequencer3 sequencer3) {
        super(sequencer, sequencer3);
        // sequence and panel name one EqualizerPanel, so edits through either reach the same
        // cells; the given renderer becomes its painter.
        sequence = panel = new EqualizerPanel(rows, cols, source, metricsRenderer, sequencer, sequencer3);
        panel.painter = renderer;
        lowLimit = 12;
        highLimit = 112;
    }

    public void applyOffset(int val) {
        panel.setFirstLevel(val, scale, numerator);
    }

    public void applyDepth(int val) {
        panel.setThirdLevel(val, scale, numerator);
    }

    public void applyWidth(int val) {
        panel.setSecondLevel(val, scale, numerator);
    }

    /**
     * Works on the step layer chosen by FX; the bounds handed to fillFromCurve are that step
     * parameter's decoded values at MIDI 0 and 127.
     */
    public void setBandValue(int val, int FX, Curve source, boolean replace, int mode, boolean[] exclusions) {
        Layer btn = sequence.steps[FX];
        int paramId = MidiParamTables.getInsFx2ParamId(val, FX);
        byte min = MidiParamTables.decodeMidiValueAlt(paramId, 0);
        byte max = MidiParamTables.decodeMidiValueAlt(paramId, 127);
        btn.fillFromCurve(val, scale, numerator, source, min, max, replace, mode, exclusions);
    }

    public void setControlValue(int param, Curve source, boolean replace, int mode, boolean[] exclusions) {
        Layer btn = sequence;
        byte min, max;
        // Parameter 41 takes the fixed range -100 to 100; any other parameter is mapped to a
        // controller number and decoded at 0 and 127, the same rule limit applies.
        if (param == 41) {
            min = -100;
            max = +100;
        } else {
            int paramId = MidiParamTables.mapIndexToCc(param);
            min = MidiParamTables.decodeMidiValueAlt(paramId, 0);
            max = MidiParamTables.decodeMidiValueAlt(paramId, 127);
        }
        btn.fillFromCurve(param, scale, numerator, source, min, max, replace, mode, exclusions);
    }

    public boolean hasData() {
        return panel.anyItemSet(scale, numerator);
    }

    public int getSelected() {
        return panel.countItems(scale, numerator);
    }

    /**
     * Same range lookup as setBandValue, but the values come from randomize with time instead of
     * from a curve.
     */
    public void setBandLevel(int val, int FX, int time, boolean replace, int mode, boolean[] exclusions) {
        Layer btn = sequence.steps[FX];
        int paramId = MidiParamTables.getInsFx2ParamId(val, FX);
        byte min = MidiParamTables.decodeMidiValueAlt(paramId, 0);
        byte max = MidiParamTables.decodeMidiValueAlt(paramId, 127);
        btn.randomize(val, scale, numerator, time, min, max, replace, mode, exclusions);
    }

    public void setBandNote(int paramId, int tickMask, boolean connected, int mode, boolean[] exclusions) {
        Layer btn = sequence;
        byte min, max;
        if (paramId == 41) {
            min = -100;
            max = +100;
        } else {
            int paramIdAlt = MidiParamTables.mapIndexToCc(paramId);
            min = MidiParamTables.decodeMidiValueAlt(paramIdAlt, 0);
            max = MidiParamTables.decodeMidiValueAlt(paramIdAlt, 127);
        }
        btn.randomize(paramId, scale, numerator, tickMask, min, max, connected, mode, exclusions);
    }

    public void updateLevels(int tickMask, boolean remove, int mode, boolean[] exclusions) {
        panel.randomizeRows(scale, numerator, tickMask, remove, mode, exclusions);
    }

    public void resetLevels() {
        panel.clearRows(scale, 16);
    }

    public int lookupValue(byte val, int lowBand, int highBand) {
        return panel.searchAround(val, lowBand, highBand, scale, numerator);
    }

    @Override
    public void setGain(float val, int selectedLeft, int FX, boolean refreshParamsOnly) {
        EqualizerPanel p = panel;
        float level = val;

        // The level goes to the panel state's modulation and to every step's synth parameters,
        // then refreshTracks runs; the whole panel is re-sent through drawAll only when
        // refreshParamsOnly is true.
        p.state.setModulation(level);

        ParamPatch[] views = p.steps;
        int n = views.length;
        for (int i = 0; i < n; i++) {
            ParamPatch view = views[i];
            view.synthParams.level = val;
        }

        p.refreshTracks();

        if (refreshParamsOnly)
            p.drawAll(selectedLeft, FX);
    }

    @Override
    public void reset() {
        panel.flushTracks();
    }

    @Override
    protected void emitEvents(EventCursor eventCursor, int noteBar, int noteSize, boolean partial, boolean recycle, int eventsOnly, int FX) {
        // Sizes at or beyond numerator emit nothing. recycle must also match the panel's running flag.
        if (noteSize >= numerator)
            return;
        EqualizerPanel playback = panel;
        if (recycle != playback.running)
            return;

        // An audible track has the panel emit the step's new values (sender true); otherwise only
        // entries already queued count down and expire. This method's recycle goes on as the
        // panel's interrupted argument, while the panel's own recycle is passed as true in both
        // branches.
        if (settings.isTrackAudible(context))
            playback.drawBandEvents(eventCursor, noteBar, noteSize, true, true, FX, recycle);
        else
            playback.drawBandEvents(eventCursor, noteBar, noteSize, false, true, FX, recycle);
    }

    @Override
    void updateRange(int tickMask, int mode) {
        // tickMask and mode arrive as the panel's noteBar and noteSize, and scale and numerator as
        // its selectedKnob and FX.
        panel.applyBandLevels(tickMask, mode, scale, numerator);
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        // After the base class changes the flag, the context rescans its selected patch.
        context.scanPatch(context.selectedIndex);
    }

    /** Bottom (cc 0) or top (cc 127) value of a panel parameter; 41 runs from -100 to 100. */
    private static byte limit(int param, int cc) {
        if (param == 41)
            return (byte) (cc == 0 ? -100 : 100);
        // Other parameters go through mapIndexToCc and are decoded at cc, so activate and
        // deactivate use the same range as setControlValue.
        return MidiParamTables.decodeMidiValueAlt(MidiParamTables.mapIndexToCc(param), cc);
    }

    /** Turns parameter param on, to its top value, in every step of the pattern. */
    public void activate(int param) {
        // fillSlot covers scale rows by numerator columns, so cells outside that area keep their
        // values.
        fillSlot(panel, param, scale, numerator, limit(param, 127));
    }

    /** Turns parameter param off, to its bottom value, in every step of the pattern. */
    public void deactivate(int param) {
        fillSlot(panel, param, scale, numerator, limit(param, 0));
    }

    /** Empties parameter param in every step. */
    public void clearParameter(int param) {
        panel.shiftCellsRight(param);
    }

    /** Repeats steps start to end of row over the rest of that row for parameter param. */
    public void copyRange(int param, int mode, int start, int row, int end) {
        // Columns stop at numerator; for example start 0, end 1 and numerator 8 copy steps 0 and 1
        // into 2-3, 4-5 and 6-7.
        repeatRange(panel, param, start, row, end, numerator);
    }

    /** Writes the curve into parameter param from step start to end of row, over its range. */
    public void applyCurve(int param, Curve curve, int start, int row, int end) {
        // With start 0, end 3 and a curve of 100 samples, steps 0 to 3 read samples 0, 25, 50 and
        // 75; for parameter 41 a sample of 0.5 gives (int)(0.5*200+0.5) - 100 = 0 before clamping.
        fillCurve(panel, param, curve, start, row, end, numerator, limit(param, 0), limit(param, 127));
    }
}
