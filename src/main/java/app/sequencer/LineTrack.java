/*
 * Binds one layer of byte buffers to a HostParamHolder. prepare and notifyChanged copy baseline
 * (per-slot values) and extra (static values) into the target, and prepareBuffers copies the
 * target back into those buffers. During playback emitEvents reads one grid cell's slots, tells
 * the Sequencer2 listener, and queues CellState changes from the shared attribute pool. applyAt
 * writes looked-up values straight into the target. When a saved buffer pair is present, refresh
 * installs it as the live buffers instead of re-reading the target.
 */
package app.sequencer;

import audio.engine.EventCursor;

public class LineTrack extends Layer
{
    public HostParamHolder target;
    
    protected Sequencer2 listener;
    
    byte[] savedFirst;
    byte[] savedSecond;
    
    /////////////////////////////////////////
    // LineTrack
    /////////////////////////////////////////
    public LineTrack(int cols, int rows, HostParamHolder target, Sequencer2 listener)
    {
        super(cols, rows, 1, 0);
        
        this.listener = listener;
        
        this.target = target;
        
        // The layer shares the target's pool, so CellState objects queued by emitEvents and its
        // begin and end batch calls all act on that pool.
        this.attributes = target.pool;
    }
    
    /**
     * Installs the saved pair as the live buffers and drops the saved references, so a second call
     * returns false. The restored values are not pushed to the target here.
     */
    private boolean restoreSaved()
    {
        boolean result = false;
        
        if (savedFirst != null) {
            baseline = savedFirst;
            extra = savedSecond;
            this.clearSaved();
            result = true;
        }
        
        return result;
    }
    
    /**
     * Buffers are created only when missing, so existing edits survive. notifyChanged needs both
     * buffers non-null, which this order guarantees.
     */
    public void prepare()
    {
        if (this.baseline == null) {
            createBaseData();
        }
        
        if (this.extra == null) {
            createExtraData();
        }
        
        notifyChanged();
    }
    
    public void refresh()
    {
        // The target is read only when no saved pair was restored, so a restore is not overwritten
        // by current target values.
        if (!this.restoreSaved()) {
            prepareBuffers();
        }
    }
    
    
    /////////////////////////////////////////
    // sendAll
    /////////////////////////////////////////
	void sendAll(int col, int row)
    {        
        // Reads straight from the target rather than from baseline or extra, so the listener sees
        // whatever the target currently holds for every param and static slot.
        for (int offset=0; offset<this.cellWidth; offset++) {
            listener.emitGlobalParam(
                offset, 
                target.getParamValue(offset),
                col,
                row
            );
        }
        
        for (int offset=0; offset<this.cellStride; offset++) {
            listener.emitGlobalExtraParam(
                offset, 
                target.getStaticValue(offset),
                col,
                row
            );
        }
    }
    
    public void clearSaved()
    {
        this.savedFirst = null;
        this.savedSecond = null;
    }
    
    /////////////////////////////////////////
    // emitEvents
    /////////////////////////////////////////
    void emitEvents(EventCursor cursor, int col, int row, boolean first)
    {
        // The batch call runs before the bounds checks, so a begin or end reaches the pool even
        // for an out-of-range cell.
        if (first) this.attributes.beginBatch(); 
        else this.attributes.endBatch();
        
        if ((col < 0) || (col >= cells.length)) return;
        
        RecentBuffer[] colData = cells[col];
        
        if (colData == null) return;
        if ((row < 0) || (row >= colData.length)) return;
        
        RecentBuffer rowData = colData[row];
        
        if (rowData == null) return;
        
        int index = target.mode;
        
        Sequencer2 listener = this.listener;
        
        // Each slot index is used as the parameter offset. For slots {5, -128, 7}, offsets 0 and 2
        // are emitted and offset 1 is skipped.
        int len = rowData.slots.length;
        
        for (int offset=0; offset<len; offset++) {
            byte newValue = rowData.slots[offset];

            // -128 marks an empty slot
            if (newValue == -128) continue;

            listener.emitGlobalParam(offset, newValue, col, row);

            // obtain may return null. In that case the listener has already seen the value, but no
            // change is queued for the cursor.
            CellState change = this.attributes.obtain();
                
            if (change != null) {
                change.kind = 3;
                change.start = offset;
                change.level = newValue;
                change.index = index;

                cursor.queue.add(change);
            }
        }
    }
    
    
    /////////////////////////////////////////
    // applyAt
    /////////////////////////////////////////
    void applyAt(int col, int row, int denominator, int numerator)
    {
        // The cell is indexed without bounds checks, so col and row must be valid. Each slot gets
        // a value from findPreviousByte using the ratio, and the target is set before the listener
        // is told.
        Sequencer2 listener = this.listener;
        
        // for all value slots
        
        int valueCount = this.cells[col][row].slots.length;
        
        for (int offset=0; offset<valueCount; offset++) {
            
            byte newValue = findPreviousByte(offset, col, row, denominator, numerator);
            
            if (newValue == -128) continue;
            
            target.setParamValue(offset, newValue);
            
            listener.emitGlobalParam(offset, newValue, col, row);
        }
    }
    
    /////////////////////////////////////////
    // notifyChanged
    /////////////////////////////////////////
    // Pushes the stored layer values into
    // the target parameters
    @Override
    public void notifyChanged()
    {
        for (int offset=0; offset<cellWidth; offset++) {
            target.setParamValue(offset, this.baseline[offset]);
        }
        
        for (int offset=0; offset<cellStride; offset++) {
            target.setStaticParam(offset, this.extra[offset]);
        }
    }
    
    /////////////////////////////////////////
    // prepareBuffers
    /////////////////////////////////////////
    // Pulls the current target values into
    // the existing layer buffers
    @Override
    public void prepareBuffers()
    {
        // Only fills buffers that already exist. A null buffer stays null, so calling this before
        // prepare copies nothing.
        if (this.baseline != null) {
            for (int offset=0; offset<this.cellWidth; offset++) {
                baseline[offset] = target.getParamValue(offset);
            }
        }

        if (extra != null) {
            for (int offset=0; offset<this.cellStride; offset++) {
                extra[offset] = target.getStaticValue(offset);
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
        this.baseline = new byte[cellWidth];
        this.baseline[0] = 0;
    }
    
    /////////////////////////////////////////
    // createExtraData
    /////////////////////////////////////////
    @Override
    public void createExtraData()
    {
        this.extra = new byte[cellStride];
    }
}
