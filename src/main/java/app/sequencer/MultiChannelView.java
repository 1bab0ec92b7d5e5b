/*
 * Keeps one SimpleTerrain for the master stream and one ChannelView per source of the static
 * PlaybackSessionBase.secondaryEngine, and forwards most BandLayout calls to the master first and
 * then to each channel in index order. Value setters look up a MidiParamTables parameter id,
 * decode MIDI 0 and 127 into low and high bounds, and hand these to the target Layer. When
 * AudioSource2.enabled is set, reset, emitEvents and updateRange do nothing, and setGain only
 * prepares buffers without writing to the Sequencer2.
 */
package app.sequencer;

import app.core.PlaybackSessionBase;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import app.curve.Curve;
import sampler.AudioSource2;
import sampler.EncoderSettings;

/**
 * {@link BandLayout} that drives one {@link ChannelView} per effect of the
 * secondary engine plus one {@link SimpleTerrain} for the master stream.
 */
public class MultiChannelView extends BandLayout {

    public SimpleTerrain master;
    public ChannelView[] channels;

    public MultiChannelView(int width, int height,
                               CellBuffer master,
                               CellBuffer[] channelBufs,
                               Sequencer2 renderer) {
        // The engine settings are read once here; the channel count comes from getSampleRate, and
        // channel i gets getSecondarySource(i) with one note.
        EncoderSettings settings = PlaybackSessionBase.secondaryEngine;
        SimpleTerrain masterView = new SimpleTerrain(width, height, true,
                settings, renderer);
        masterView.painter = master;
        this.master = masterView;
        int notesCount = settings.getSampleRate();
        channels = new ChannelView[notesCount];
        for (int i = 0; i < notesCount; i++) {
            ChannelView ctl = new ChannelView(
                    width, height, /*notes=*/1,
                    settings.getSecondarySource(i),
                    renderer);
            // channelBufs may be null, but when given it needs at least as many entries as there
            // are channels.
            if (channelBufs != null) ctl.painter = channelBufs[i];
            channels[i] = ctl;
        }
    }

    public void setGroupValue(int r, int c, Curve curve, boolean alreadyRunning, int layerId,
                               boolean[] lockRows) {
        // c picks the channel, and the parameter id comes from the pair r, c.
        Layer target = channels[c];
        int fxFunc = MidiParamTables.getSumFxParamId(r, c);
        // Decoding MIDI 0 and 127 for that parameter gives the bounds passed to fillFromCurve.
        byte lo = MidiParamTables.decodeMidiValue(fxFunc, 0);
        byte hi = MidiParamTables.decodeMidiValue(fxFunc, 127);
        target.fillFromCurve(r, scale, numerator, curve, lo, hi,
                alreadyRunning, layerId, lockRows);
    }

    public byte valueAt(int col) {
        // Only the master is read; channels are not considered.
        return master.maxValue(col, scale, numerator);
    }

    public void setMasterValue(int col, int value, boolean alreadyRunning, int layerId,
                                boolean[] lockRows) {
        Layer dt = master;
        // Master parameters map through mapIndexToDrumCc rather than getSumFxParamId.
        int fxFunc = MidiParamTables.mapIndexToDrumCc(col);
        byte lo = MidiParamTables.decodeMidiValue(fxFunc, 0);
        byte hi = MidiParamTables.decodeMidiValue(fxFunc, 127);
        dt.randomize(col, scale, numerator, value, lo, hi,
                alreadyRunning, layerId, lockRows);
    }

    public void setChannelValue(int col, int r, int value, boolean alreadyRunning, int layerId,
                                 boolean[] lockRows) {
        Layer ctl = channels[r];
        // Here col and r feed getSumFxParamId in the reverse order from setGroupValue, with r
        // choosing the channel.
        int fxFunc = MidiParamTables.getSumFxParamId(col, r);
        byte lo = MidiParamTables.decodeMidiValue(fxFunc, 0);
        byte hi = MidiParamTables.decodeMidiValue(fxFunc, 127);
        ctl.randomize(col, scale, numerator, value, lo, hi,
                alreadyRunning, layerId, lockRows);
    }

    @Override
    public void setGain(float level, int notesCount, int note, boolean alreadyRunning) {
        if (AudioSource2.enabled) {
            // With AudioSource2 enabled, buffers are prepared and levels set, but nothing is
            // applied or drawn.
            master.prepare();
            for (ChannelView ctl : channels) {
                ctl.synthParams.level = level;
                ctl.ensureBuffers();
            }
        } else {
            master.prepare();
            // The master region is refreshed only while running.
            if (alreadyRunning) master.refreshRegion(notesCount, note);
            
            for ( int ctlIndex = 0; ctlIndex < channels.length; ctlIndex++ ) {
                ChannelView ctl = channels[ctlIndex];
                ctl.synthParams.level = level;
                ctl.applyToSynth();
                // The channel index goes in the scale position, so it indexes the type-id table:
                // channel 2 with hostType 1 sends sumFxTypeIds[2].
                if (alreadyRunning) ctl.drawNotes(notesCount, note, ctlIndex);
            }
        }
    }

    @Override public void invalidate() {
        master.prepareBuffers();
        for (ChannelView ctl : channels) ctl.prepareBuffers();
    }

    @Override
    protected void applyTone(int sensitivity, int toneVariant, int toneValue) {
        master.mixRowInto(sensitivity, toneVariant, toneValue);
        for (ChannelView ctl : channels) ctl.mixRowInto(sensitivity, toneVariant, toneValue);
    }

    @Override
    public void reset() {
        if (!AudioSource2.enabled) {
            master.refresh();
            for (ChannelView ctl : channels) { ctl.restoreOrReset(); }
        }
    }

    @Override public void commit() {}

    @Override
    protected void emitEvents(EventCursor cursor, int colIndex, int divisionSize,
                               boolean alreadyRunning, boolean dm, int layerId, int effected) {
        // dm or an enabled AudioSource2 skips all event output for this cell.
        if (dm || AudioSource2.enabled) return;

        // The master goes first, then the channels in order, each given the same cursor.
        master.applyTileUpdate( cursor, colIndex, divisionSize, true );
        for (int i = 0, n = channels.length; i < n; i++) {
            ChannelView ctl = channels[i];
            // true starts a batch on each channel's attributes, and the channel index i is passed
            // as scale, as in setGain.
            ctl.drawCells( cursor, colIndex, divisionSize, true, i, false );
        }

    }

    @Override
    void updateRange(int colIndex, int divisionSize) {
        if (!AudioSource2.enabled) {
            master.updateRegion(colIndex, divisionSize, scale, numerator);
            for ( int i = 0, n = channels.length; i < n; i++ ) {
                ChannelView ctl = channels[i];
                // numerator goes in as denominator and the channel index i as note, which
                // applyCell writes in the scale position.
                ctl.applyCell( colIndex, divisionSize, scale, numerator, i );
            }
        }
    }



    @Override public void flush() {}

    @Override
    public void setPosition(float position) {
        for (ChannelView ctl : channels) ctl.setOffset(position);
    }

    @Override
    public void release() {
        master.reset();
        for (ChannelView ctl : channels) ctl.reset();
    }

    @Override
    public void clearState() {
        for (ChannelView ctl : channels) ctl.markPending();
    }

    @Override
    public void setScale(int scale) {
        super.setScale(scale);
        // After super.setScale, the master and every channel follow the new scale through
        // setRowCount.
        master.setRowCount(scale);
        for (ChannelView ctl : channels) ctl.setRowCount(scale);
    }

    @Override public void setEnabled(boolean enabled) {}

    @Override
    public void layout() {
        for (ChannelView ctl : channels) ctl.flushPending();
    }

    @Override
    public void setBand(int band, int scaledRow, int noteBase, float startX,
                         int cellW, int rowH, float Hml) {
        // denominator holds the current band, so an unchanged band does no reflow; the old value
        // is kept to pass along.
        if (band == this.denominator) return;
        int oldBand = this.denominator;
        this.denominator = band;
        master.reflow(oldBand, band, scaledRow, noteBase, startX, cellW, rowH, Hml);
        for (ChannelView ctl : channels) {
            ctl.reflow(oldBand, band, scaledRow, noteBase, startX, cellW, rowH, Hml);
        }
    }

    @Override
    public void selectBand(int groupIndex) { }

    /**
     * Only the master changes; setChannelLevel does the same for one channel.
     */
    public void setMasterLevel(int value) {
        master.interpolateBytes(value, scale, numerator);
    }

    public void setChannelLevel(int value, int ctlIndex) {
        ChannelView ctl = channels[ctlIndex];
        ctl.interpolateBytes(value, scale, numerator);
    }

    public void setMasterPitch(int value) {
        master.fillGradientDown(value, scale, numerator);
    }

    public void setMasterOffset(int channel) {
        master.fillGradientUp(channel, scale, numerator);
    }

    public void setMasterGroup(int r, Curve curve, boolean alreadyRunning, int layerId,
                                boolean[] lockRows) {
        Layer dt = master;
        int fxFunc = MidiParamTables.mapIndexToDrumCc(r);
        byte lo = MidiParamTables.decodeMidiValue(fxFunc, 0);
        byte hi = MidiParamTables.decodeMidiValue(fxFunc, 127);
        dt.fillFromCurve(r, scale, numerator, curve, lo, hi,
                alreadyRunning, layerId, lockRows);
    }

    /** Master parameter col on, to its top value, in every step. */
    public void activate(int col) {
        // The top value is MIDI 127 decoded for the column's drum CC id; deactivate uses MIDI 0
        // the same way.
        fillSlot(master, col, scale, numerator, MidiParamTables.decodeMidiValue(MidiParamTables.mapIndexToDrumCc(col), 127));
    }

    /** Master parameter col off, to its bottom value, in every step. */
    public void deactivate(int col) {
        fillSlot(master, col, scale, numerator, MidiParamTables.decodeMidiValue(MidiParamTables.mapIndexToDrumCc(col), 0));
    }

    /** Repeats steps start to end of row over the rest of that row for master parameter col. */
    public void copyRange(int col, int mode, int start, int row, int end) {
        // Only the master is changed; the channels keep their values.
        repeatRange(master, col, start, row, end, numerator);
    }

    /** Writes the curve into master parameter col from step start to end of row. */
    public void applyCurve(int col, Curve curve, int start, int row, int end) {
        int fxFunc = MidiParamTables.mapIndexToDrumCc(col);
        // The bounds are MIDI 0 and 127 decoded for the column's parameter, as in setMasterGroup.
        fillCurve(master, col, curve, start, row, end, numerator, MidiParamTables.decodeMidiValue(fxFunc, 0), MidiParamTables.decodeMidiValue(fxFunc, 127));
    }
}
