package app.sound;

/**
 * A MIDI message: its bytes as they stand in a MIDI file, status byte first.
 */
public abstract class Bank
{
	protected byte[] data;

	/** The number of bytes of the whole message. */
	public int getLength()
	{
		return data.length;
	}
}
