/*
 * Adapts VolumeBalancer to a SequencerPanel by passing each hook on to it: the lock state, the
 * automation reads, the two track-panel arrays from its track set, and the channel refresh.
 */
package app.sequencer2;

import app.sequencer.PatternGrid;
import app.sequencer.Sequencer;
import app.sequencer.TrackEditor;

/**
 * Fader binding backed by the {@code SequencerPanel}.
 */
public class UnlinkedFaderBinder extends VolumeBalancer {

    private SequencerPanel mixer;

    public UnlinkedFaderBinder(SequencerPanel mixer) {
        this.mixer = mixer;
    }

    @Override
    protected boolean isAutomationLocked() {
        return mixer.isLockedState();
    }

    @Override
    protected byte getAutomationValue(int selectedChannel, Sequencer seqPanel, int noteIndex) {
        // noteIndex is not used; the value is read from the channel and the panel alone.
        return mixer.readByteParam(selectedChannel, seqPanel);
    }

    @Override
    protected PatternGrid[] getSynthTracks() {
        return mixer.getTrackSet().audioTracks;
    }

    @Override
    protected TrackEditor[] getDrumTracks() {
        return mixer.getTrackSet().midiTracks;
    }

    @Override
    protected void notifyChannelChanged(int selectedSynth, int selectedDrum) {
        // A non-negative synth index is refreshed; the drum index is used only when the synth
        // index is negative, and nothing happens when both are.
        if (selectedSynth >= 0) {
            mixer.refreshChannel(selectedSynth);
        } else if (selectedDrum >= 0) {
            mixer.refreshChannel(selectedDrum);
        }
    }

}
