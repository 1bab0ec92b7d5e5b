/*
 * Identifies a note by tick, channel and note number, where -1 means any value and -2 and -3 mark
 * unset fields. A -3 note falls back to the static defaultTick and a -3 channel to the static
 * anyValue, so changing those statics changes every such key at once.
 */
package app.midi;

//
// A key to identify a note event
//
public class NoteKey
{
	public int tick, channel, note;

	public static NoteKey sentinel = new NoteKey(-2,-2,-2);

	public static int anyValue = -1;
	public static int defaultTick = -2;

	static public boolean hasDefaultSet()
	{
		return defaultTick != -2;
	}

	static public boolean matchesDefault(int value)
	{
		return anyValue == value || anyValue == -1;
	}

	public void copyFrom(NoteKey other)
	{
		tick = other.tick;
		channel = other.channel;
		note = other.note;
	}

	public NoteKey()
	{
		// A new key has tick -2, so isValid fails until a tick is set.
		this(-2,-3,-3);
	}

	public boolean matches(NoteKey other)
	{
		return other != null
		&& tick == other.tick
		&& channel == other.channel
		&& note == other.note;
	}

	public int getNote()
	{
		// An unset note (-3) reports defaultTick instead, and defaultTick is itself -2 until it is
		// assigned.
		return note == -3 ? defaultTick : note;
	}

	public boolean isValid()
	{
		// Requires a non-negative tick and a usable note, and for an unset note that means
		// defaultTick must have been assigned.
		if (note == -3) 
			return defaultTick != -2 && tick >= 0;
		else
			return note != -2 && tick >= 0;
	}

	// a channel of -3 falls back to anyValue, -1 matches anything
	public boolean matchesPosition(int channel, int tick)
	{
		if (this.channel == -3)
		{
			boolean anyChannel =  anyValue == channel || anyValue == -1;
			boolean anyTick = this.tick == tick || this.tick == -1;
			return anyChannel && anyTick;
		}
		else
		{
			boolean anyChannel =  this.channel == channel || this.channel == -1;
			boolean anyTick = this.tick == tick || this.tick == -1;
			return anyChannel && anyTick;
		}
	}
	
	public boolean matchesNote(NoteKey other)
	{
		return other != null
		&& tick == other.tick
		&& note == other.note;
	}

	private NoteKey(int tick, int channel,int note)
	{
		this.tick = tick;
		this.channel = channel;
		this.note = note;
	}
}
