/*
 * Supplies an EventCursor over a queue of cell states.
 */
package audio.engine;

public interface CursorProvider
{
	public EventCursor getCursor();
}
