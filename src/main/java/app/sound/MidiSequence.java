package app.sound;

import java.util.ArrayList;

/**
 * A MIDI sequence: its timing and its tracks. The division type is 0 (ticks per quarter note) or
 * a SMPTE frame rate (24, 25, 29.97, 30), with resolution ticks per quarter note or per frame.
 */
public class MidiSequence
{
	private final float divisionType;
	private final int resolution;
	private final ArrayList<EventTrack> tracks = new ArrayList<>();

	public MidiSequence(float divisionType, int resolution) throws InvalidMidiDataException
	{
		if (divisionType != 0f && divisionType != 24f && divisionType != 25f
				&& divisionType != 29.97f && divisionType != 30f)
			throw new InvalidMidiDataException("unknown division type: " + divisionType);
		if (resolution <= 0 || resolution > (divisionType == 0f ? 0x7FFF : 0xFF))
			throw new InvalidMidiDataException("resolution out of range: " + resolution);
		this.divisionType = divisionType;
		this.resolution = resolution;
	}

	public float getDivisionType()
	{
		return divisionType;
	}

	public int getResolution()
	{
		return resolution;
	}

	public EventTrack createTrack()
	{
		EventTrack track = new EventTrack();
		tracks.add(track);
		return track;
	}

	public EventTrack[] getTracks()
	{
		return tracks.toArray(new EventTrack[tracks.size()]);
	}
}
