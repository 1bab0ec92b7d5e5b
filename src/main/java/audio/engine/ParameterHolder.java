/*
 * Collects CellState events in a queue and later applies them in one pass. Each event is routed by
 * its kind to an overridable hook or a parameter setter. allocate must run before enqueue or
 * dispatchEvents, since it creates the queue and a pool of the same size. Parameter getters and
 * setters throw unless a subclass overrides them.
 */
package audio.engine;

import app.collections.ObjectList;
import app.sequencer.CellState;
import app.pool.ParamPool;

public abstract class ParameterHolder implements ByteParamSource
{
    private ObjectList<CellState> queue;
    
	public ParamPool<CellState> pool;
    public int mode;

	public abstract void setParamValue(int paramId, byte value);

	public void setHiresParam(int paramId, short value)
	{
		throw new RuntimeException("ERROR: The hiresParameter: "+paramId+" is not supported for this parameter holder!");
	}

	protected void onTripleEvent(int type, int overwriteMode, int paramId)
	{
	}

	public void enqueue(CellState state)
	{
		queue.add(state);		
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
    @Override
	public byte getStaticValue(int paramId)
	{
		throw new RuntimeException("ERROR: The static parameter: "+paramId+" is not supported for this parameter holder!");
	}
	
    @Override
	public byte getParamValue(int paramId)
	{
		throw new RuntimeException("ERROR: The parameter: "+paramId+" is not supported for this parameter holder!");
	}
	
	public void setStaticParam(int paramId, byte value)
	{
		throw new RuntimeException("ERROR: The static parameter: "+paramId+" is not supported for this parameter holder!");
	}

	protected void onPairEvent(int value, int paramId)
	{
	}

	protected void onFlagEvent(boolean value, int paramId, int mode, byte value2, int paramId2)
	{
	}
	
	/**
	 * Kinds: 0 is a flag event, 1 a triple event, 2 a pair event, 3 a byte parameter set from
	 * start and level, and 4 a hires set from start and value; other kinds are skipped.
	 */
	public void dispatchEvents()
	{
		final ObjectList<CellState> localQueue = queue;
		
		final int len = localQueue.size;
		
		if (len == 0) return;
	
		final CellState[] als = localQueue.items;
		
		for (int i = 0; i < len; i++)
		{
			final CellState cellState = als[i];
   
			// Dispatch each queued event by its kind
			switch (cellState.kind)
			{
				case 0:
					onFlagEvent(cellState.flagged, cellState.mode, cellState.start, cellState.level, cellState.end);
					break;
					
				case 2:
					onPairEvent(cellState.level, cellState.end);
					break;

				case 1:
					onTripleEvent(cellState.level, cellState.mode, cellState.end);
					break;
					
				case 3:
					setParamValue(cellState.start, cellState.level);
					break;
					
				case 4:
					setHiresParam(cellState.start, cellState.value);
					break;
					
				default:
					break;
			}
			
			// Each event is reset and its slot nulled after dispatch, and size is set to zero at
			// the end, leaving the queue empty for the next batch.
			cellState.reset();			
			als[i] = null;			
		}

		localQueue.size = 0;
	}

	protected void allocate(int size)
	{
		queue = new ObjectList<CellState>(CellState.class, size);
		
		pool = new ParamPool<CellState>(size, CellState.class);
	}
}
