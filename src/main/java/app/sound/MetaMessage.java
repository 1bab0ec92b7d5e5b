package app.sound;

/**
 * A meta event of a MIDI file: 0xFF, its type, the data length as a variable-length number and
 * the data.
 */
public class MetaMessage extends Bank
{
	private final int type;
	private final byte[] payload;

	public MetaMessage(int type, byte[] bytes, int length) throws InvalidMidiDataException
	{
		if (type < 0 || type > 127)
			throw new InvalidMidiDataException("meta type out of range: " + type);
		if (length < 0 || length > bytes.length)
			throw new InvalidMidiDataException("meta length out of range: " + length);
		this.type = type;
		payload = java.util.Arrays.copyOf(bytes, length);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length + 6);
		out.write(0xFF);
		out.write(type);
		MidiFileIO.writeVarLength(out, length);
		out.write(payload, 0, length);
		data = out.toByteArray();
	}

	public int getType()
	{
		return type;
	}

	/** A copy of the event's data, without type and length. */
	public byte[] getData()
	{
		return payload.clone();
	}
}
