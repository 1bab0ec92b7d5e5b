package app.sound;

/**
 * A MIDI message at a tick of its track.
 */
public class MidiEvent
{
	private final Bank message;
	private final long tick;

	public MidiEvent(Bank message, long tick)
	{
		this.message = message;
		this.tick = tick;
	}

	public Bank getMessage()
	{
		return message;
	}

	public long tick()
	{
		return tick;
	}
}
