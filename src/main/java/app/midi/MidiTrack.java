/*
 * Holds a loaded MidiSequence together with per-track arrays that share one index: the tracks,
 * their names, their note-on counts, their first voice channel and one NoteState each. The
 * constructor fills every array in one pass using the MidiFactory scanners. The has* queries then
 * scan the NoteStates and report whether any track is in a given state.
 */
package app.midi;

import app.fileio.SampleFileHelper;
import app.fileio.SfzState;
import app.sequencer.TrackSet;

import app.sound.EventTrack;
import app.sound.MidiSequence;

/**
 * A loaded MIDI sequence with per-track state.
 */
public class MidiTrack
{
	public MidiSequence sequence;
	public String name;
	public String displayName;
	public EventTrack[] tracks;
	public String[] trackNames;
	public NoteState[] noteStates;
	public int[] noteOnCounts;

	public int[] eventTypes;
	
	public int eventCount;

	public TrackSet selection;

	public SfzState playback;

	public MidiTrack(MidiSequence sequence, String name, boolean detectPercussionTrack)
	{
		this.name = name;

		displayName = SampleFileHelper.getNameWithoutExtension(name);
		this.sequence = sequence;

		tracks = sequence.getTracks();
		// eventCount counts tracks, not events, and it bounds every per-track array and loop.
		eventCount = tracks.length;

		noteStates = new NoteState[eventCount];
		eventTypes = new int[eventCount];
		trackNames = new String[eventCount];
		noteOnCounts = new int[eventCount];

		for (int i=0; i<eventCount; i++)
		{
			noteStates[i] = new NoteState();
			// per-track info
			EventTrack track = tracks[i];
			trackNames[i] = MidiFactory.getTrackName(track);
			noteOnCounts[i] = MidiFactory.countNoteOn(track);
			// Holds the first channel found, or -1 when the track has no channel voice message, so
			// only channel 9 marks a track as percussion.
			eventTypes[i] = MidiFactory.getChannel(track);

			// set percussion
			if (detectPercussionTrack && eventTypes[i] == 9)
				noteStates[i].mark();
		}
	}

	public boolean hasActiveNotes()
	{
		for (int i=0; i<eventCount; i++)
			if (noteStates[i].isActive())
				return true;

		return false;
	}

	public boolean hasSustain()
	{
		for (int i=0; i<eventCount; i++)
			if (noteStates[i].marked)
				return true;

		return false;
	}

	public boolean hasPlayingNote()
	{
		for (int i=0; i<eventCount; i++)
			if (noteStates[i].velocity >= 0 && noteStates[i].pending == true)
				return true;
		
		return false;
	}
}
