package app.sound;

import java.util.ArrayList;

/**
 * A track of a MIDI sequence: its events in tick order.
 */
public class EventTrack
{
	private final ArrayList<MidiEvent> events = new ArrayList<>();

	/** Adds the event after every event of the same or an earlier tick. */
	public void add(MidiEvent event)
	{
		int i = events.size();
		while (i > 0 && events.get(i - 1).tick() > event.tick())
			i--;
		events.add(i, event);
	}

	public MidiEvent get(int index)
	{
		return events.get(index);
	}

	public int size()
	{
		return events.size();
	}
}
