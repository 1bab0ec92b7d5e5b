package app.sound;

/**
 * A channel message: status (command | channel) and one or two data bytes. Program change and
 * channel pressure carry one data byte.
 */
public class ShortMessage extends Bank
{
	public ShortMessage(int command, int channel, int data1, int data2) throws InvalidMidiDataException
	{
		if (command < 0x80 || command > 0xE0 || (command & 0x0F) != 0)
			throw new InvalidMidiDataException("command out of range: " + command);
		if (channel < 0 || channel > 15)
			throw new InvalidMidiDataException("channel out of range: " + channel);
		if (data1 < 0 || data1 > 127 || data2 < 0 || data2 > 127)
			throw new InvalidMidiDataException("data out of range: " + data1 + ", " + data2);
		int length = dataLength(command) + 1;
		data = new byte[length];
		data[0] = (byte)(command | channel);
		data[1] = (byte)data1;
		if (length > 2)
			data[2] = (byte)data2;
	}

	/** The number of data bytes that follow a status of this command. */
	static int dataLength(int command)
	{
		return command == 0xC0 || command == 0xD0 ? 1 : 2;
	}

	public int getCommand()
	{
		return data[0] & 0xF0;
	}

	public int getChannel()
	{
		return data[0] & 0x0F;
	}

	public int getData1()
	{
		return data[1] & 0xFF;
	}

	public int getData2()
	{
		return data.length > 2 ? data[2] & 0xFF : 0;
	}
}
