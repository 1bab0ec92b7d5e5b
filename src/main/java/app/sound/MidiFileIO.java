/*
 * Parses a standard MIDI file into a MidiSequence and writes one back out. read checks the header,
 * turns the division word into a division type and resolution, then hands each MTrk chunk body to
 * readTrack. readTrack decodes delta times, running status and meta events into MidiEvents with
 * absolute ticks. write does the reverse: it buffers each track and uses writeVarLength for the
 * delta times that readVarLength decodes.
 */
package app.sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes standard MIDI files (types 0 and 1). System exclusive events are skipped when
 * reading.
 */
public final class MidiFileIO
{
	private static final int HEADER = 0x4D546864; // "MThd"
	private static final int TRACK = 0x4D54726B;  // "MTrk"

	public static MidiSequence read(InputStream stream) throws IOException, InvalidMidiDataException
	{
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != HEADER)
			throw new InvalidMidiDataException("not a MIDI file");
		int headerLength = in.readInt();
		in.readUnsignedShort(); // file type
		int trackCount = in.readUnsignedShort();
		int division = in.readUnsignedShort();
		// The header length counts the three shorts just read, so any bytes past 6 are skipped.
		in.skipBytes(headerLength - 6);

		MidiSequence sequence;
		// High bit clear means ticks per quarter note; set means SMPTE, with ticks per frame in
		// the low byte.
		if ((division & 0x8000) == 0)
			sequence = new MidiSequence(0f, division);
		else
		{
			// The high byte holds minus the frame rate; 29 stands for 29.97 (drop frame).
			int fps = -(byte)(division >> 8);
			sequence = new MidiSequence(fps == 29 ? 29.97f : fps, division & 0xFF);
		}

		int read = 0;
		// Only MTrk chunks count toward trackCount; if the stream ends first, readInt throws
		// EOFException.
		while (read < trackCount)
		{
			int chunk = in.readInt();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			// Chunks of other kinds are skipped.
			if (chunk == TRACK)
			{
				readTrack(body, sequence.createTrack());
				read++;
			}
		}
		return sequence;
	}

	private static void readTrack(byte[] body, EventTrack track) throws InvalidMidiDataException
	{
		int[] pos = {0};
		long tick = 0;
		int status = 0;
		try
		{
			while (pos[0] < body.length)
			{
				// Delta times add up, so each event gets its absolute tick.
				tick += readVarLength(body, pos);
				int b = body[pos[0]] & 0xFF;
				// A byte below 0x80 reuses the last channel status and is not consumed here, so it
				// is read below as data1; e.g. 0x90 0x3C 0x64 followed by 0x3E 0x40 gives a second
				// 0x90 event.
				if (b >= 0x80)
				{
					pos[0]++;
					// Meta and system exclusive events don't set a running status.
					if (b < 0xF0)
						status = b;
				}
				else if (status == 0)
					throw new InvalidMidiDataException("data byte without a status at " + pos[0]);
				else
					b = status;

				if (b == 0xFF)
				{
					int type = body[pos[0]++] & 0xFF;
					int length = (int)readVarLength(body, pos);
					byte[] data = new byte[length];
					System.arraycopy(body, pos[0], data, 0, length);
					pos[0] += length;
					track.add(new MidiEvent(new MetaMessage(type & 0x7F, data, length), tick));
				}
				else if (b == 0xF0 || b == 0xF7)
				{
					int length = (int)readVarLength(body, pos);
					// System exclusive data is stepped over by its length and not stored.
					pos[0] += length;
				}
				else if (b > 0xF0)
					throw new InvalidMidiDataException("unexpected status " + b);
				else
				{
					int command = b & 0xF0;
					int data1 = body[pos[0]++] & 0x7F;
					// Program change and channel pressure take one data byte; every other command
					// takes two.
					int data2 = ShortMessage.dataLength(command) > 1 ? body[pos[0]++] & 0x7F : 0;
					track.add(new MidiEvent(new ShortMessage(command, b & 0x0F, data1, data2), tick));
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exc)
		{
			// A body cut short makes an index run past the array; this turns that into
			// InvalidMidiDataException.
			throw new InvalidMidiDataException("track ends inside an event");
		}
	}

	/**
	 * Seven bits per byte, most significant first, a set high bit meaning more bytes follow; e.g.
	 * 0x81 0x48 gives (1 << 7) | 0x48 = 200, and pos ends past both bytes.
	 */
	private static long readVarLength(byte[] body, int[] pos)
	{
		long value = 0;
		int b;
		do
		{
			b = body[pos[0]++] & 0xFF;
			value = (value << 7) | (b & 0x7F);
		}
		while ((b & 0x80) != 0);
		return value;
	}

	static void writeVarLength(ByteArrayOutputStream out, long value)
	{
		// shift starts at the index of the highest set bit (value | 1 gives 0 the index 0) and is
		// rounded down to a multiple of 7; e.g. 200 has bit 7 highest, so it writes 0x81 then
		// 0x48, while 0 writes a single 0x00.
		int shift = 63 - Long.numberOfLeadingZeros(value | 1);
		shift -= shift % 7;
		for (; shift > 0; shift -= 7)
			out.write((int)((value >> shift) & 0x7F) | 0x80);
		out.write((int)(value & 0x7F));
	}

	/**
	 * Writes the sequence as a file of the given type (0 or 1). A track without an end of track
	 * event gets one at its last tick.
	 */
	public static void write(MidiSequence sequence, int type, OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		EventTrack[] tracks = sequence.getTracks();
		float divisionType = sequence.getDivisionType();
		int division = sequence.getResolution();
		// Puts minus the frame rate in the high byte; 29.97 is truncated to 29.
		if (divisionType != 0f)
			division |= ((-(int)divisionType) & 0xFF) << 8;

		out.writeInt(HEADER);
		out.writeInt(6);
		out.writeShort(type);
		out.writeShort(tracks.length);
		out.writeShort(division);

		for (EventTrack track : tracks)
		{
			// The body is buffered because the chunk length has to be written before it.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			long lastTick = 0;
			boolean ended = false;
			for (int i = 0; i < track.size(); i++)
			{
				MidiEvent event = track.get(i);
				Bank message = event.getMessage();
				// Each delta is this tick minus the previous event's, so the track's events must
				// be in tick order.
				writeVarLength(body, event.tick() - lastTick);
				body.write(message.data, 0, message.data.length);
				lastTick = event.tick();
				// This is reassigned for every event, so only the last one decides whether an
				// end-of-track (meta type 47) is appended.
				ended = message instanceof MetaMessage && ((MetaMessage)message).getType() == 47;
			}
			if (!ended)
			{
				writeVarLength(body, 0);
				body.write(new byte[] {(byte)0xFF, 47, 0}, 0, 3);
			}
			out.writeInt(TRACK);
			out.writeInt(body.size());
			body.writeTo(out);
		}
		// Flushes but does not close the caller's stream.
		out.flush();
	}
}
