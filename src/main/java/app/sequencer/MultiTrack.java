/*
 * Combines one LineTrack header, bound to a HostParamHolder, with one ChannelView per source
 * channel, and passes each band-level call on to all of them. The channel count and each channel's
 * EfxProvider are read from the static secondaryEngine only in the constructor, so later engine
 * changes do not resize tracks. Most overrides call the header first and then walk the tracks in
 * index order, passing the index where the track needs it. mode holds an accent setting that
 * updateAccents turns into mute flags.
 */
package app.sequencer;

import app.core.PlaybackSessionBase;
import app.curve.Curve;
import app.midi.MidiParamTables;
import audio.engine.EventCursor;
import sampler.EfxProvider;
import sampler.EncoderSettings;

public class MultiTrack extends BandLayout
{
    public LineTrack header;
    
    public ChannelView[] tracks;
    
    public int mode;
    
    /////////////////////////////////////////
    // MultiTrack
    /////////////////////////////////////////
    
    public MultiTrack(
        int cols, 
        int rows, 
        CellBuffer mine, 
        CellBuffer[] theirs, 
        Sequencer2 listener,
        HostParamHolder target
    )
    {
        LineTrack header = new LineTrack(cols, rows, target, listener);
        header.painter = mine;
        this.header = header;
        
        EncoderSettings source = PlaybackSessionBase.secondaryEngine;
        
        // getBitRate is used as the channel count. When theirs is given it must have at least that
        // many entries.
        int channelCount = source.getBitRate();
        
        this.tracks = new ChannelView[channelCount];
        
        for (int offset=0; offset<channelCount; offset++) {
            
            EfxProvider provider = source.getPrimarySource(offset);
            
            ChannelView t = new ChannelView(cols, rows, 0, provider, listener);
            
            if (theirs != null) {
                t.painter = theirs[offset];
            }
            
            tracks[offset] = t;
        }
    }
    
    @Override
    public void setGain(float level, int col, int row, boolean dirty)
    {
        // prepare pushes the header buffers into the target, creating them if missing, before
        // sendAll reads the target back for a dirty notification.
        header.prepare();
        
        if (dirty) {
            header.sendAll(col, row);
        }
        
        int len = tracks.length;
        
        for (int offset=0; offset<len; offset++) {
            ChannelView track = tracks[offset];
            // The level is stored on the provider first, so applyToSynth runs with the new level
            // already set.
            track.synthParams.level = level;
            track.applyToSynth();
            
            if (dirty) {
                track.drawNotes(col, row, offset);
            }
        }
    }
    
    @Override
    public void invalidate()
    {
        header.prepareBuffers();
        
        for (ChannelView track : tracks) {
            track.prepareBuffers();
        }
    }
    
    @Override
    protected void applyTone(int col, int row, int canvas)
    {
        header.mixRowInto(col, row, canvas);
        
        for (ChannelView channel : tracks) {
            channel.mixRowInto(col, row, canvas);
        }
    }
    
    @Override
    public void reset()
    {
        // The header installs a saved pair if one exists and otherwise reads back from the target.
        header.refresh();
        
        for (ChannelView track : tracks) {
            track.restoreOrReset();
        }
    }
    
    @Override
    public void commit()
    {
        
    }
    
    @Override
    protected void emitEvents(EventCursor cursor, int col, int row, boolean first, boolean selected, int p5, int p6)
    {
        // Nothing is emitted for a selected band. The header is always called with first set to
        // true, which begins a batch on its pool.
        if (selected) {
            return;
        }
        
        header.emitEvents(cursor, col, row, true);
        
        int len = tracks.length;
        
        for (int offset=0; offset<len; offset++) {
            ChannelView track = tracks[offset];

            track.drawCells(cursor, col, row, true, offset, false);
        }
    }
    
    @Override
    void updateRange(int denominator, int numerator)
    {
        // The two arguments are forwarded as column and row, with this band's scale and numerator
        // as the lookup ratio.
        header.applyAt(denominator, numerator, this.scale, this.numerator);
        
        int len = this.tracks.length;
        
        for (int offset=0; offset<len; offset++) {
            ChannelView track = tracks[offset];
            track.applyCell(denominator, numerator, this.scale, this.numerator, offset);
        }
    }
    
    @Override
    public void flush()
    {
        
    }
    
    @Override
    public void setPosition(float value)
    {
        for (ChannelView track : tracks) {
            track.setOffset(value);
        }
    }
    
    @Override
    public void release()
    {
        header.reset();
        
        for (ChannelView track : this.tracks) {
            track.reset();
        }
    }
    
    @Override
    public void clearState()
    {
        for (ChannelView track : this.tracks) {
            track.markPending();
        }
    }
    
    @Override
    public void setScale(int denominator)
    {
        // The base class records the scale first; the header and every track then take it as their
        // row count.
        super.setScale(denominator);
        
        header.setRowCount(denominator);
        
        for (ChannelView track : tracks) {
            track.setRowCount(denominator);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        
    }
    
    @Override
    public void layout()
    {
        for (ChannelView track : this.tracks) {
            track.flushPending();
        }
    }
    
    @Override
    public void setBand(int denominator, int numerator, int scale, float gain, int p5, int p6, float ratio)
    {
        // Only a change of denominator triggers a reflow, and the old value is passed so each
        // layer can map from old to new. Passing the current value does nothing.
        int oldValue = this.denominator;
        
        if (denominator != oldValue) {
            this.denominator = denominator;

            header.reflow(oldValue, denominator, numerator, scale, gain, p5, p6, ratio);

            for (ChannelView track : tracks) {
                track.reflow(oldValue, denominator, numerator, scale, gain, p5, p6, ratio);
            }
        }
    }
    
    @Override
    public void selectBand(int p0)
    {
        
    }
    
    public void updateAccents()
    {
        // The last track is not counted. Mode 0 unmutes, 1 mutes only track 0, 2 mutes only track
        // 1 and 3 mutes every counted track. Any other mode leaves the mute flags unchanged.
        int count = tracks.length - 1;
        
        for (int offset=0; offset<count; offset++) {
            ChannelView track = tracks[offset];
            
            EfxProvider data = track.synthParams;
            
            switch (mode) {
                case 0:
                    data.setMuted(false);
                    break;
                    
                case 1:
                    data.setMuted(offset == 0);
                    break;
                    
                case 2:
                    data.setMuted(offset == 1);
                    break;
                    
                case 3:
                    data.setMuted(true);
                    break;
            }
        }
    }
    
    /////////////////////////////////////////
    // playNote
    /////////////////////////////////////////
    public void playNote(int p1, int p2)
    {
        ChannelView track = tracks[p2];
        track.interpolateBytes(p1, this.scale, this.numerator);
    }
    
    /////////////////////////////////////////
    // drawPitch
    /////////////////////////////////////////
    public void drawPitch(
        int startOffset, 
        int length, 
        Curve curve, 
        boolean force, 
        int level,
        boolean[] skipMask)
    {
        // length selects the track and, together with startOffset, the parameter id. min and max
        // are the values decoded for MIDI 0 and 127 and are passed to fillFromCurve as bounds.
        ChannelView track = tracks[length];
        
        int code = MidiParamTables.getFxParamId(startOffset, length);
        byte min = MidiParamTables.decodeMidiValue(code, 0x00);
        byte max = MidiParamTables.decodeMidiValue(code, 0x7F);
        
        track.fillFromCurve(startOffset, this.scale, this.numerator, curve, min, max, force, level, skipMask);
    }
    
    /////////////////////////////////////////
    // drawDuration
    /////////////////////////////////////////
    public void drawDuration(int p1, int p2, int p3, boolean p4, int p5, boolean[] p6)
    {
        // Same track and range lookup as drawPitch, with p2 as the track index, before randomize
        // fills the values.
        ChannelView track = tracks[p2];
        
        int code = MidiParamTables.getFxParamId(p1, p2);
        byte min = MidiParamTables.decodeMidiValue(code, 0x00);
        byte max = MidiParamTables.decodeMidiValue(code, 0x7F);
        
        track.randomize(p1, this.scale, this.numerator, p3, min, max, p4, p5, p6);
    }
    
    public void setMode(int value)
    {
        // Values above 3 fall back to 0. Negative values are stored as they are, and updateAccents
        // then changes nothing.
        if (value > 3) {
            value = 0;
        }
        
        mode = value;
        
        updateAccents();
    }
}
