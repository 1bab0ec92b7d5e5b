package app.sound;

/**
 * Thrown for a MIDI message, sequence or file whose values MIDI does not allow.
 */
public class InvalidMidiDataException extends Exception
{
	public InvalidMidiDataException(String message)
	{
		super(message);
	}
}
