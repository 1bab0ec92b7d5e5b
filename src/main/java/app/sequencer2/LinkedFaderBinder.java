/*
 * Connects the volume-balancing fader logic of VolumeBalancer to a PatternEditor. The track panels
 * come from the editor's instrument and audio track lists, automation lookups and the lock state
 * are delegated to it, and channel changes move its sliders. showLinkedFaderWarning is the gate
 * run before a fader moves. It rejects the move with a short toast for each unsupported case and,
 * when every check passes, records the panel's current volume in baseVolume.
 */
package app.sequencer2;

import app.sequencer.ChannelView2;
import app.sequencer.PatternGrid;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEditor;

import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;

/**
 * Linked-mode fader binding backed by the {@code PatternEditor}.
 */
public class LinkedFaderBinder extends VolumeBalancer {

    private PatternEditor mixer;

    public LinkedFaderBinder(PatternEditor mixer) {
        this.mixer = mixer;
    }

    /**
     * Automation value of the given panel, looked up through the matching
     * synth or drum sequencer; -128 when the panel is neither.
     */
    @Override
    protected byte getAutomationValue(int selectedChannel, Sequencer seqPanel, int noteIndex) {
        // A PatternGrid panel is looked up against the instrument track at noteIndex, and a
        // TrackEditor against the audio track at the same index; noteIndex must be inside the
        // matching array.
        if (seqPanel instanceof PatternGrid) {
            return mixer.stepValueFor(selectedChannel, seqPanel,
                mixer.instrumentTracks[noteIndex]);
        } else if (seqPanel instanceof TrackEditor) {
            return mixer.stepValueFor(selectedChannel, seqPanel,
                mixer.audioTracks[noteIndex]);
        }
        // -128 is the no-value marker; showLinkedFaderWarning compares against it to decide
        // whether automation is applied.
        return -128;
    }

    @Override
    protected boolean isAutomationLocked() {
        return mixer.isEditLocked();
    }

    /** Panels of the synth tracks. */
    @Override
    protected PatternGrid[] getSynthTracks() {
        Sequencer2[] seqs = mixer.instrumentTracks;
        PatternGrid[] panels = new PatternGrid[seqs.length];
        for (int n = 0; n < panels.length; n++) {
            // Each instrument track's currentPattern must be a SynthTrack, or the cast throws
            // ClassCastException; the result holds one panel per track, in track order.
            panels[n] = ((SynthTrack) seqs[n].currentPattern).synth;
        }
        return panels;
    }

    /** Panels of the drum channels. */
    @Override
    protected TrackEditor[] getDrumTracks() {
        Sequencer2[] seqs = mixer.audioTracks;
        TrackEditor[] panels = new TrackEditor[seqs.length];
        for (int n = 0; n < panels.length; n++) {
            // Each audio track's currentPattern must be a ChannelView2, or the cast throws
            // ClassCastException; panels keep the track order.
            panels[n] = ((ChannelView2) seqs[n].currentPattern).panel;
        }
        return panels;
    }

    @Override
    protected void notifyChannelChanged(int selectedSynth, int selectedDrum) {
        // A synth index of 0 or more wins; the drum index is used only when the synth index is
        // negative, and nothing is updated when both are. The second argument tells
        // updateSliderPositions which list the index belongs to: 0 for synth, 1 for drum.
        if (selectedSynth >= 0) {
            mixer.updateSliderPositions(selectedSynth, 0);
        } else if (selectedDrum >= 0) {
            mixer.updateSliderPositions(selectedDrum, 1);
        }
    }

    /**
     * Checks whether the fader may be moved in Linked Mode; shows a toast
     * and returns false when it may not.
     */
    boolean showLinkedFaderWarning(VerticalSeekBar bar, Sequencer seqPanel, int noteIndex, int automationType) {
        // The checks run in this order, and the first that matches shows its toast and leaves ok
        // false. A nonzero baseVolume counts as another fader already being moved, since the last
        // branch is what sets it.
        boolean ok = false;
        if (baseVolume != 0) {
            Toast.makeText(bar.getContext(), "Moving multiple Volume Faders at once is not supported in Linked Mode",
                    Toast.LENGTH_SHORT).show();
        } else if (mixer.editMode3) {
            Toast.makeText(bar.getContext(), "Step Editing is not supported in Linked Mode",
                    Toast.LENGTH_SHORT).show();
        } else if (mixer.recording && mixer.recordArmed) {
            Toast.makeText(bar.getContext(), "Recording is not supported in Linked Mode",
                    Toast.LENGTH_SHORT).show();
        } else if (!isAutomationLocked() && getAutomationValue(automationType, seqPanel, noteIndex) != -128) {
            Toast.makeText(bar.getContext(), "Channels with Volume Automation applied are locked in "
                    + "Linked Mode", Toast.LENGTH_SHORT).show();
        } else if ((baseVolume = getCurrentVolume(seqPanel, noteIndex)) == 0) {
            Toast.makeText(bar.getContext(), "Channels with Volume 0 (zero) are locked in Linked Mode",
                    Toast.LENGTH_SHORT).show();
        } else {
            ok = true;
        }
        return ok;
    }

}
