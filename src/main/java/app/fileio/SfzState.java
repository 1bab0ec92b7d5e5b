/*
 * Groups public references to patches, state, editor and pattern track; the SFZ loader reads only
 * its synth field.
 */
package app.fileio;

import app.sequencer.ParamPatch;
import app.sequencer.PatternTrack;
import app.sequencer.StateLayer;
import app.sequencer.TrackEditor;

public class SfzState {
	public ParamPatch[] presetChunks;
	public ParamPatch[] chunks;
	public StateLayer info;
	public TrackEditor synth;
	public PatternTrack header;
}
