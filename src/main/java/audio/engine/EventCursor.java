/*
 * Read position over a fixed CellState queue; the public index and timestamp both start at zero.
 */
package audio.engine;

import app.collections.ObjectList;
import app.sequencer.CellState;

public final class EventCursor
{
	public final ObjectList<CellState> queue;
	public int index;
	public long timestamp;

	public EventCursor(ObjectList<CellState> queue)
	{
		this.queue = queue;
		this.index = 0;
		this.timestamp = 0;
	}
}
