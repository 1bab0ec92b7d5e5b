/*
 * Base for layers mirrored to an EncoderSettings object, whose default buffers hold twelve value
 * entries and eight static entries. prepare creates defaults for missing buffers and pushes them
 * out, while prepareBuffers reads the engine back into the existing buffers. saveState takes a
 * copy of the live buffers, and refresh later either installs that copy or rereads the engine. A
 * restore consumes the saved pair, so each snapshot can be restored once.
 */
package app.sequencer;

import sampler.EncoderSettings;

public abstract class PatternTrack extends Layer
{
    public final boolean repeat;
    
    public EncoderSettings source;
    
    byte[] savedFirst;
    byte[] savedSecond;
    
    /////////////////////////////////////////
    // PatternTrack
    /////////////////////////////////////////
    public PatternTrack(int cols, int rows, boolean repeat, EncoderSettings source)
    {
        super(cols, rows, 12, 8);
        
        this.source = source;
        
        // attributes is assigned only when a source is given; with a null source the inherited
        // value stays.
        if (source != null) {
            this.attributes = source.pool;
        }
        
        this.repeat = repeat;
    }
    
    /////////////////////////////////////////
    // prepare
    /////////////////////////////////////////
    public void prepare()
    {
        // Missing buffers get their defaults first, since notifyChanged reads both buffers.
        if (this.baseline == null) {
            createBaseData();
        }
        
        if (this.extra == null) {
            createExtraData();
        }
        
        notifyChanged();
    }
    
    /////////////////////////////////////////
    // saveState
    /////////////////////////////////////////
    public void saveState()
    {
       // The saved fields hold copies of the live arrays, so a later prepareBuffers or edit leaves
       // the saved values alone. A missing buffer is saved as null.
       prepareBuffers();
       
       savedFirst = baseline == null ? null : baseline.clone();
       savedSecond = extra == null ? null : extra.clone();
    }
    
    /////////////////////////////////////////
    // refresh
    /////////////////////////////////////////
    public void refresh()
    {
        // Restored buffers are not pushed to the engine here. That happens on the next
        // notifyChanged, for example through prepare.
        if (!this.restoreIfSaved()) {
            prepareBuffers();
        }
    }
    
    public void clearSaved()
    {
        this.savedFirst = null;
        this.savedSecond = null;
    }
    
    /////////////////////////////////////////
    // restoreIfSaved
    /////////////////////////////////////////
    protected boolean restoreIfSaved()
    {
        boolean result = false;
        
        // Restoring depends on savedFirst only, so a snapshot taken while baseline was null
        // restores nothing even if extra was saved. After a restore the cleared fields make the
        // next refresh reread the engine.
        if (savedFirst != null) {
            baseline = savedFirst;
            extra = savedSecond;
            clearSaved();
            result = true;
        }
        
        return result;
    }
    
    /////////////////////////////////////////
    // notifyChanged
    /////////////////////////////////////////
    // Pushes the stored layer values into
    // the engine settings
    @Override
    public void notifyChanged()
    {
        for (int offset=0; offset<this.cellWidth; offset++) {
            source.setParamValue(offset, this.baseline[offset]);
        }
        
        for (int offset=0; offset<this.cellStride; offset++) {
            source.setStaticParam(offset, this.extra[offset]);
        }
    }
    
    /////////////////////////////////////////
    // prepareBuffers
    /////////////////////////////////////////
    // Pulls the current engine values into
    // the existing layer buffers
    @Override
    public void prepareBuffers()
    {
        // Updates existing buffers in place; saveState runs this before cloning, so the snapshot
        // reflects current engine values.
        if (baseline != null) {
            for (int offset=0; offset<this.cellWidth; offset++) {
                baseline[offset] = source.getParamValue(offset);
            }
        }
        
        if (extra != null) {
            for (int offset=0; offset<this.cellStride; offset++) {
                extra[offset] = source.getStaticValue(offset);
            }
        }
    }
    
    /////////////////////////////////////////
    // createBaseData
    /////////////////////////////////////////
    // Fills a new base buffer with the
    // default values
    @Override
    public void createBaseData()
    {
        // Twelve entries are written, so cellWidth must be at least 12. Any entries past index 11
        // stay zero.
        this.baseline = new byte[this.cellWidth];
        
        this.baseline[0] = 0;
        this.baseline[1] = 100;
        this.baseline[2] = 0;
        this.baseline[3] = 0;
        this.baseline[4] = 0;
        this.baseline[5] = 50;
        this.baseline[6] = 0;
        this.baseline[7] = 0;
        this.baseline[8] = 100;
        this.baseline[9] = 0;
        this.baseline[10] = 0;
        this.baseline[11] = 0;
    }
   
    /////////////////////////////////////////
    // createExtraData
    /////////////////////////////////////////
    @Override
    public void createExtraData()
    {
        // Eight entries are written, so cellStride must be at least 8.
        this.extra = new byte[this.cellStride];
        
        this.extra[0] = 0;
        this.extra[1] = 1;
        this.extra[2] = 0;
        this.extra[3] = 0;
        this.extra[4] = 0;
        this.extra[5] = 0;
        this.extra[6] = 0;
        this.extra[7] = 0;
    }
    
}
