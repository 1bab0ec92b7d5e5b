package app.sequencer2;

import app.sequencer.Layer;
import app.sequencer.PatternPlayer;
import app.sequencer.Sequencer;
import app.sequencer.TrackSet;
import sampler.AudioEncoder;


/**
 * The engine of the pattern screens: one PatternPlayer with the editor's selection, flags and
 * locks on top. One instance lives in TertiaryPlaybackSession.tertiaryWindow.
 */
public class SequencerPanel extends PatternPlayer {

    /** Off while a long task runs, so the screens skip their animations. */
    public static volatile boolean animationsEnabled = true;
    /** True while an editor activity is in front. */
    static volatile boolean foreground;

    public boolean interactionLocked;
    /** The song editor's play position follows playback. */
    public boolean isAnimating;
    public boolean overdubEnabled;
    public boolean restoreRequested;
    public int currentSlot;
    /** The pattern waiting to be loaded into currentSlot, -1 for none. */
    public int pendingAction2 = -1;
    public String sourceName = "";
    public String sourceData;
    /** The mixer channel to redraw, -1 for none. */
    public volatile int changedChannel = -1;

    AudioEncoder encoder;

    public static void setGlobalMute(boolean inFront) {
        foreground = inFront;
    }

    public void bindEncoder(AudioEncoder encoder) {
        this.encoder = encoder;
    }

    /** The song of the current slot. */
    public TrackSet getTrackSet() {
        return getSettingsAt(currentSlot, true);
    }

    /** The pattern index, as the load dialogs show it. */
    public int getTrackIndex() {
        return currentSlot;
    }

    /** The selected synth track. */
    public int getParamIndex() {
        return getSelectedIndex();
    }

    /** Faders are locked while step editing waits for a pattern to load. */
    public boolean isLockedState() {
        return interactionLocked || pendingAction2 != -1;
    }

    /**
     * The automation value of param at the current step, read through layer.
     */
    public byte readByteParam(int param, Sequencer layer) {
        return ((Layer) layer).findPreviousByte(param, slotIndex, rowA, getScale(), getStepCount());
    }

    /** Marks the mixer channel whose level a linked fader changed; the mixer redraws it. */
    public void refreshChannel(int index) {
        changedChannel = index;
    }
}
