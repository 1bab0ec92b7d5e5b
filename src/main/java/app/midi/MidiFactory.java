/*
 * Wraps the app.sound MIDI classes in static helpers that build events, read and write sequences,
 * and scan tracks. Channel messages are built through createShortEvent and meta messages through
 * createEvent, and each turns the checked InvalidMidiDataException into a RuntimeException, as the
 * load and save paths do for IOException. The track scanners walk an EventTrack by index and
 * mostly stop at the first match, using getMetaEvent and getShortEvent to skip messages of the
 * other kind. The tempo helpers convert beats per minute to microseconds per quarter note and
 * back.
 */
package app.midi;

import app.display.AppSettings;
import app.sound.MidiEvent;
import app.sound.Bank;
import app.sound.EventTrack;
import app.sound.InvalidMidiDataException;
import app.sound.MetaMessage;
import app.sound.MidiFileIO;
import app.sound.ShortMessage;
import app.sound.MidiSequence;
import app.util.TextSpacing;

/**
 * This class provides shortcuts to create MIDI events.
 */
public final class MidiFactory 
{
	public static void saveToFile(MidiSequence sequence, String fileName) 
	{
		// create destination file
		java.io.OutputStream out = app.util.DialogController.openDataOutput(fileName, false);

		// The stream is opened before the try, so it is closed in finally whether or not the write
		// succeeds, and a failure while closing is ignored.
		try 
		{
			// write MIDI data
			MidiFileIO.write(sequence, 1, out);
		}
		catch(java.io.IOException exc) {
			throw new RuntimeException(exc);
		}
		finally {
			try {
				out.close();
			} catch (java.io.IOException exc) {

			}
		}
	}

	/** 
	 * converts a BPM value to microseconds per quarter note
	 */
	private static int bpmToMicros(float bpm) 
	{
		// Adding 0.5 before truncating rounds to the nearest microsecond, so 120 BPM gives
		// 60000000 / 120 + 0.5 = 500000.5, stored as 500000.
		int x = (int) (60000000.0f / bpm + 0.5f);
		return x;
	}

	public static MidiEvent createControlChange(int channel, int controller, int value, long tick) 
	{
		return createShortEvent(176, channel, controller, value, tick); // control change
	}

	public static MidiEvent createEndOfTrack(long tick) 
	{
		return createEvent(47, new byte[0], tick); // end of track
	}

	private static MidiEvent createEvent(int command, byte[] rawData, long tick) 
	{
		MetaMessage msg;

		try 
		{
			msg = new MetaMessage(command, rawData, rawData.length);
		}
		catch(InvalidMidiDataException exc) 
		{
			throw new RuntimeException(exc);
		}

		return new MidiEvent(msg, tick);
	}

	public static MidiEvent createNoteOff(int channel, int note, long tick) 
	{
		return createShortEvent(128, channel, note, 0, tick); // note off
	}

	public static MidiEvent createNoteOn(int channel, int note, int velocity, long tick) 
	{
		return createShortEvent(144, channel, note, velocity, tick); // note on
	}

	public static MidiEvent createPitchBend(int channel, int value, long tick) 
	{
		// The 14-bit value is split into two 7-bit data bytes, low bits first, so 8192 gives data1
		// = 0 and data2 = 64.
		return createShortEvent(224, channel, value & 0x7F, (value >> 7) & 0x7F, tick); // pitch bend
	}

	public static MidiSequence createTempo(float bpm, int ticks) 
	{
		try
		{
			return new MidiSequence(bpm, ticks);
		}
		catch(InvalidMidiDataException exc)
		{
			throw new RuntimeException(exc);
		}
	}

	//
	// Factory methods
	//
	private static MidiEvent createShortEvent(int command, int channel, int data1, int data2, long tick) 
	{
		ShortMessage msg;

		try {
			msg = new ShortMessage(command, channel, data1, data2);
		}
		catch(InvalidMidiDataException exc) 
		{
			throw new RuntimeException(exc);
		}

		return new MidiEvent(msg, tick);
	}

	/**
	 * A tempo event holding the microseconds per quarter note in three bytes.
	 */
	public static MidiEvent createSetTempo(float bpm, long tick) 
	{
		int uSpB = bpmToMicros(bpm);

		byte[] data = new byte[3];
		// Packs the value big-endian into the low 24 bits, so 500000 (120 BPM) becomes 0x07, 0xA1,
		// 0x20. Values above 0xFFFFFF, which come from tempos under about 3.6 BPM, lose their high
		// bits.
		data[0] = (byte)((uSpB >> 16) & 0xFF);
		data[1] = (byte)((uSpB >> 8) & 0xFF);
		data[2] = (byte)(uSpB & 0xFF);

		return createEvent(81, data, tick); // set tempo
	}

	public static MidiEvent createTextEvent(String text) 
	{
		if (text == null) 
			text = "-";
		text = TextSpacing.toPlainSpaces(text);
		// Null text becomes "-" and its spacing is normalized before it is encoded with the
		// platform default charset. The event is always placed at tick 0.
		return createEvent(1, text.getBytes(), 0); // text
	}

	public static MidiEvent createTimeSignature(TimeSignature ts, long tick) 
	{
		byte[] data = new byte[4];
		data[0] = (byte)(ts.numerator & 0xFF);
		data[1] = (byte)(ts.denominatorLog & 0xFF);
		data[2] = (byte)(ts.clocksPerClick & 0xFF);
		data[3] = (byte)(ts.thirtySecondNotes & 0xFF);
		return createEvent(88, data, tick); // time signature
	}

	public static MidiEvent createTrackName(String name)
	{
		if (name == null) 
			name = "-";

		name = TextSpacing.toPlainSpaces(name);

		return createEvent(3, name.getBytes(), 0); // track name
	}

	//
	// Helper methods
	//
	private static MetaMessage getMetaEvent(final EventTrack track, final int index)
	{
		MetaMessage meta = null;
		// Returns null instead of failing when the event at index is not a meta message, so the
		// scanners can test it and move on.
		Bank msg = track.get(index).getMessage();
		if (msg instanceof MetaMessage) 
			meta = (MetaMessage)msg;
		return meta;
	}

	private static ShortMessage getShortEvent(final EventTrack track, final int index) 
	{
		ShortMessage meta = null;
		Bank msg = track.get(index).getMessage();
		if (msg instanceof ShortMessage) 
			meta = (ShortMessage)msg;
		return meta;
	}

	public static String getTrackName(final EventTrack track) 
	{
		MetaMessage meta = getMetaEvent(track, 0);
		// Only the first event is checked, so a track-name event placed later, or one with zero
		// length, yields the placeholder name.
		if (meta != null && meta.getType() == 3) // track name
		{
			byte[] data = meta.getData();
			if (meta.getLength() > 0) 
				return new String(data);
		}
		return "<unnamed track>";
	}

	//
	// Some shortcuts
	//
	public static boolean isNoteOff (final MidiEvent event)
	{
		Bank msg = event.getMessage();
		if (msg instanceof ShortMessage) 
		{
			ShortMessage sm = (ShortMessage)msg;
			int command = sm.getCommand();

			// note off, or note on with zero velocity
			if (command == 128 
			|| (command == 144 && sm.getData2() == 0)) 
				return true;
		}
		return false;
	}

	public static boolean isNoteOn (final MidiEvent event)
	{
		Bank msg = event.getMessage();
		if (msg instanceof ShortMessage) 
		{
			ShortMessage sm = (ShortMessage)msg;
			int command = sm.getCommand();

			// Velocity zero is left out here because isNoteOff treats it as a release, which keeps
			// the two tests from overlapping.
			if (command == 144 && sm.getData2() > 0) 
				return true;
		}
		return false;
	}

	public static MidiSequence loadSequence(String fileName) 
	{
		// The stream comes from the user profile rather than a plain file path. It is closed in
		// finally whatever read does, and failures while closing are dropped.
		java.io.InputStream in = AppSettings.userProfile.openStream(fileName);

		try {
			MidiSequence sequence = MidiFileIO.read(in);
			return sequence;
		}
		catch(java.io.IOException exc) {
			throw new RuntimeException(exc);
		}
		catch(InvalidMidiDataException exc) {
			throw new RuntimeException(exc);
		}
		finally {
			try {
				in.close();
			} catch (java.io.IOException exc) {

			}
		}
	}

	public static int getChannel(final EventTrack track) 
	{
		// Returns the channel of the first channel voice message, or -1 when the track has none,
		// such as a track holding only meta events. Later channel changes are not seen.
		int channel = -1;
		int size = track.size();
		int i = 0;
		while (i < size) 
		{
			ShortMessage sm = getShortEvent(track, i);

			if (sm != null) {
				int command = sm.getCommand();

				// any channel voice message
				if (command == 128 
				|| command == 144 
				|| command == 160 
				|| command == 176 
				|| command == 192 
				|| command == 208 
				|| command == 224)
				{
					channel = sm.getChannel();
					break;
				}
			}
			i++;
		}
		return channel;
	}

	/**
	 * Scans forward from index, including index itself, and returns the first release of this note
	 * number on any channel, or null if none follows. Starting just after a note-on finds the
	 * release that pairs with it.
	 */
	public static MidiEvent findNoteOff(final EventTrack track, int index,
			final int note) 
	{
		final int size = track.size();
		while(index < size) {
			MidiEvent e = track.get(index);
			MidiEvent noteOff = e;

			if (isNoteOff(noteOff)) 
			{
				ShortMessage sm = (ShortMessage)noteOff.getMessage();
				int noteNumber = sm.getData1();
				if (noteNumber == note)
					return e;
			}
			index++;
		}
		return null;
	}

	public static int countNoteOn(final EventTrack track) 
	{
		int noteCount = 0;
		int size = track.size();
		for ( int i=0; i < size; i++) 
		{
			MidiEvent event = track.get(i);
			if (isNoteOn(event)) 
				noteCount++;
		}
		return noteCount;
	}


	public static Tempo timing(final MidiSequence sequence) 
	{
		// The division type is carried in Tempo.bpm, which is what Tempo.ticksFor tests
		// against.
		float bpm = sequence.getDivisionType();
		int ticks = sequence.getResolution();
		return new Tempo(bpm, ticks);
	}

	public static float findTempo(EventTrack track)
	{
		float bpm = -1.0f;
		int size = track.size();
		int i = 0;
		while (i < size) {
			MetaMessage e = getMetaEvent(track, i);
			if (e != null && e.getType() == 81) { // set tempo
				byte[] data = e.getData();
				// Rebuilds the 24-bit big-endian value written by createSetTempo and converts it
				// back, so 0x07, 0xA1, 0x20 gives 500000 microseconds and 120.0 BPM. The result
				// stays -1.0 when the track has no set-tempo event.
				bpm = toBpm((data[0] & 0xFF) << 16 |
						(data[1] & 0xFF) << 8 |
						(data[2] & 0xFF));
				break;
			}
			i++;
		}
		return bpm;
	}

	public static TimeSignature findTimeSignature(final EventTrack track)
	{
		TimeSignature ts = null;
		int size = track.size();
		for (int i=0; i < size; i++) 
		{
			// Only the first time-signature event is used, and the result stays null when the
			// track has none. Each byte is read as unsigned.
			final MetaMessage e = (MetaMessage)getMetaEvent(track, i);
			if (e != null) 
			{
				int command = e.getType();
				if (command == 88) // time signature
				{
					byte[] data = e.getData();
					ts = new TimeSignature();
					ts.numerator = data[0] & 0xFF;
					ts.denominatorLog = data[1] & 0xFF;
					ts.clocksPerClick = data[2] & 0xFF;
					ts.thirtySecondNotes = data[3] & 0xFF;
					// we only need the first one
					break;
				}
			}
		}
		return ts;
	}


	private static float toBpm(int uSpB) {
		// No rounding is done here, so 500000 gives exactly 120.0, while zero gives infinity under
		// float division.
		return 60000000.0f / uSpB;
	}
}
