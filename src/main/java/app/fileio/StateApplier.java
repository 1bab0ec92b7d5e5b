/*
 * Moves track state for one pattern slot between a live Sequencer3 and a TrackSet. capture reads
 * the pattern at patternIndex from each sequencer into a new TrackSet. If the index is outside
 * 0..threshold-1, each sequencer's own current pattern is used instead. apply writes a TrackSet
 * back into the same places, one block per enabled flag in a FlagSet2. The pairs are
 * instrumentTracks with the TrackSet's audioTracks, the sequencer's audioTracks with midiTracks,
 * auxTrack with masterTrack and controlTracks, and controlTrack with masterControl and auxTracks.
 */
package app.fileio;

import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import app.sequencer.Equalizer2Band;
import app.sequencer.EqualizerPanel;
import app.sequencer.EmulatorCore;
import app.sequencer.Layer;
import app.sequencer.LineTrack;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.sequencer.StateLayer;
import app.sequencer.SynthTrack;
import app.sequencer.TileLayer;
import app.sequencer.Terrain;
import app.sequencer.TrackEngine;
import app.sequencer.TrackSet;

public final class StateApplier {
    /**
     * Applies a TrackSet to the sequencer, only for the parts whose flags are set. A FlagSet is
     * normalized on a copy, so the caller's flags and group switches stay untouched. The blocks
     * run in a fixed order, with flag3 (the mute, solo, lock and record flags) last, after every
     * sound and mix value has been written.
     */
    public static void apply(TrackSet trackSet, FlagSet2 flags, int patternIndex, Sequencer3 sequencer) {
        if (flags instanceof FlagSet) {
            // The group switches of a FlagSet count as their flags.
            FlagSet groups = ((FlagSet) flags).copy();
            groups.normalize();
            flags = groups;
        }
        // Example: patternIndex -1 fails this test, so every block below targets each sequencer's
        // current pattern, and those may differ from track to track.
        boolean inRange = patternIndex >= 0 && patternIndex < EmulatorCore.threshold;
        int trackCount = EmulatorCore.pageSize;
        int midiCount = EmulatorCore.lineCount;
        int i;
        int j;
        Sequencer2 sequencer2;
        int sequencerIndex;
        SynthTrack synthTrack;
        TrackEngine trackEngine;
        SynthTrack instrumentTrack;

        // flag1 copies only the track object from each entry of audioTracks. Settings, volume and
        // pan are separate flags (2, 4 and 5).
        if (flags.flag1) {
            i = 0;

            while (i < trackCount) {
                sequencer2 = sequencer.instrumentTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                synthTrack = (SynthTrack)sequencer2.getPatternAt(sequencerIndex, true);
                // Only the live pattern gets loadTrack, while other patterns just store the sound
                // through setTrackSimple. The same live-or-stored choice is passed as a boolean to
                // loadSettings, loadState, copyFrom and applyState below.
                if (synthTrack == sequencer2.currentPattern) {
                    synthTrack.synth.loadTrack(trackSet.audioTracks[i].track, null);
                } else {
                    synthTrack.synth.setTrackSimple(trackSet.audioTracks[i].track);
                }

                i++;
            }
        }


        if (flags.flag2) {
            i = 0;

            while (i < trackCount) {
                sequencer2 = sequencer.instrumentTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                instrumentTrack = (SynthTrack)sequencer2.getPatternAt(sequencerIndex, true);
                trackEngine = instrumentTrack.synth;
                trackEngine.loadFrom(trackSet.audioTracks[i], instrumentTrack == sequencer2.currentPattern);

                // Steps are copied by index into the engine's existing ChannelView objects, so the
                // TrackSet entry must have at least as many steps as the engine.
                for(j = 0; j < trackEngine.steps.length; j++) {
                    ChannelView channelView = (ChannelView)trackEngine.steps[j];
                    channelView.copyFrom(trackSet.audioTracks[i].steps[j], instrumentTrack == sequencer2.currentPattern, j);
                }

                i++;
            }
        }

        if (flags.flag4) {
            i = 0;

            while (i < trackCount) {
                sequencer2 = sequencer.instrumentTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                synthTrack = (SynthTrack)sequencer2.getPatternAt(sequencerIndex, true);
                synthTrack.synth.volume = trackSet.audioTracks[i].volume;
                i++;
            }
        }

        if (flags.flag5) {
            i = 0;

            while (i < trackCount) {
                sequencer2 = sequencer.instrumentTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                instrumentTrack = (SynthTrack)sequencer2.getPatternAt(sequencerIndex, true);
                instrumentTrack.synth.pan = trackSet.audioTracks[i].pan;
                i++;
            }
        }

        // flag6 mirrors flag2 for the sequencer's audio tracks, which take their panel state and
        // steps from the TrackSet's midiTracks.
        if (flags.flag6) {
            i = 0;

            while (i < midiCount) {
                sequencer2 = sequencer.audioTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                ChannelView2 channelView2 = (ChannelView2)sequencer2.getPatternAt(sequencerIndex, true);
                EqualizerPanel equalizerPanel = channelView2.panel;
                equalizerPanel.loadState(trackSet.midiTracks[i], channelView2 == sequencer2.currentPattern, true);

                for(j = 0; j < equalizerPanel.steps.length; j++) {
                    ChannelView channelView = (ChannelView)equalizerPanel.steps[j];
                    channelView.copyFrom(trackSet.midiTracks[i].steps[j], channelView2 == sequencer2.currentPattern, j);
                }

                i++;
            }
        }

        if (flags.flag7) {
            i = 0;

            while (i < midiCount) {
                sequencer2 = sequencer.audioTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                ChannelView2 channelView2 = (ChannelView2)sequencer2.getPatternAt(sequencerIndex, true);
                channelView2.panel.volume = trackSet.midiTracks[i].volume;
                i++;
            }
        }

        if (flags.flag8) {
            i = 0;

            while (i < midiCount) {
                sequencer2 = sequencer.audioTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                ChannelView2 channelView2 = (ChannelView2)sequencer2.getPatternAt(sequencerIndex, true);
                channelView2.panel.pan = trackSet.midiTracks[i].pan;
                i++;
            }
        }

        // flag9 targets the aux sequencer's MultiTrack. From the master it carries over only
        // baseline element 0 and rebuilds the rest through createBaseData and createExtraData.
        // Only the live pattern is re-prepared after that.
        if (flags.flag9) {
            sequencer2 = sequencer.auxTrack;
            sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
            MultiTrack multiTrack = (MultiTrack)sequencer2.getPatternAt(sequencerIndex, true);

            Layer masterLayer = trackSet.masterTrack;
            LineTrack lineTrack = multiTrack.header;
            lineTrack.createBaseData();
            lineTrack.baseline[0] = masterLayer.baseline[0];
            lineTrack.createExtraData();
            if (multiTrack == sequencer2.currentPattern) {
               lineTrack.prepare();
            }

            // The aux MultiTrack's per-track views are filled from controlTracks by index, so
            // controlTracks needs at least multiTrack.tracks.length entries.
            for(j = 0; j < multiTrack.tracks.length; j++) {
                ChannelView channelView = multiTrack.tracks[j];
                channelView.copyFrom(trackSet.controlTracks[j], multiTrack == sequencer2.currentPattern, j);
            }
        }

        if (flags.flag10) {
            sequencer2 = sequencer.controlTrack;
            sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
            MultiChannelView multiChannelView = (MultiChannelView)sequencer2.getPatternAt(sequencerIndex, true);
            // A TrackSet's master starts bypassed (extra[0] 1); the song's master takes its arrays
            // with extra[0] cleared, as the song import (ProjectFileIo) takes them.
            trackSet.masterControl.extra[0] = 0;
            multiChannelView.master.copyFrom(trackSet.masterControl, multiChannelView == sequencer2.currentPattern);

            for(j = 0; j < multiChannelView.channels.length; j++) {
                ChannelView channelView = multiChannelView.channels[j];
                channelView.copyFrom(trackSet.auxTracks[j], multiChannelView == sequencer2.currentPattern, j);
            }
        }

        // The four per-track flags are written to the pattern, but only the live pattern persists
        // them through saveFlags.
        if (flags.flag3) {
            i = 0;

            while (i < trackCount) {
                sequencer2 = sequencer.instrumentTracks[i];
                sequencerIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
                instrumentTrack = (SynthTrack)sequencer2.getPatternAt(sequencerIndex, true);
                instrumentTrack.muteFlag = trackSet.selectedA[i];
                instrumentTrack.soloFlag = trackSet.selectedB[i];
                instrumentTrack.lockFlag = trackSet.selectedC[i];
                instrumentTrack.recordFlag = trackSet.selectedD[i];
                if (instrumentTrack == sequencer2.currentPattern) {
                    instrumentTrack.saveFlags();
                }

                i++;
            }

            // The TrackSet's four sequencer-wide flags are written back to the sequencer here,
            // reversing what capture recorded.
            sequencer.muteFlag = trackSet.ignoreA;
            sequencer.soloFlag = trackSet.ignoreB;
            sequencer.lockFlag = trackSet.ignoreC;
            sequencer.monitored = trackSet.ignoreD;
        }

    }

    /**
     * Builds a TrackSet from the sequencer's patterns at patternIndex. Each live pattern is
     * invalidated before its fields are read. Fields are assigned directly, so the TrackSet refers
     * to the same arrays and objects as the patterns, and a later change to either is seen by
     * both. The master of the aux track is the only part that gets newly built data.
     */
    public static TrackSet capture(int patternIndex, Sequencer3 sequencer) {
        TrackSet trackSet = new TrackSet(EmulatorCore.pageSize, EmulatorCore.lineCount, 8, 16);
        boolean inRange = patternIndex >= 0 && patternIndex < EmulatorCore.threshold;
        trackSet.ignoreA = sequencer.muteFlag;
        trackSet.ignoreB = sequencer.soloFlag;
        trackSet.ignoreC = sequencer.lockFlag;
        trackSet.ignoreD = sequencer.monitored;
        int trackCount = EmulatorCore.pageSize;

        int i;
        Sequencer2 sequencer2;
        int resolvedIndex;
        SynthTrack synthTrack;
        Terrain terrain3;
        TrackEngine trackEngine;
        // Instrument tracks feed the TrackSet's audioTracks and the per-track flag arrays
        // selectedA to selectedD, in the same order that apply reads them back.
        for(i = 0; i < trackCount; ++i) {
            sequencer2 = sequencer.instrumentTracks[i];
            resolvedIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
            synthTrack = (SynthTrack)sequencer2.getPatternAt(resolvedIndex, true);
            if (synthTrack == sequencer2.currentPattern) {
                synthTrack.invalidate();
            }

            trackSet.selectedA[i] = synthTrack.muteFlag;
            trackSet.selectedB[i] = synthTrack.soloFlag;
            trackSet.selectedC[i] = synthTrack.lockFlag;
            trackSet.selectedD[i] = synthTrack.recordFlag;
            trackEngine = synthTrack.synth;
            terrain3 = trackSet.audioTracks[i];
            terrain3.volume = trackEngine.volume;
            terrain3.track = trackEngine.track;
            terrain3.pan = trackEngine.pan;
            terrain3.baseline = trackEngine.baseline;
            terrain3.extra = trackEngine.extra;
            terrain3.steps = trackEngine.steps;
        }

        // trackCount is reused for the next loop. The bound becomes lineCount, which sizes
        // midiTracks in the constructor above.
        trackCount = EmulatorCore.lineCount;

        for(i = 0; i < trackCount; ++i) {
            sequencer2 = sequencer.audioTracks[i];
            resolvedIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
            ChannelView2 channelView2 = (ChannelView2)sequencer2.getPatternAt(resolvedIndex, true);
            if (channelView2 == sequencer2.currentPattern) {
                channelView2.invalidate();
            }

            EqualizerPanel equalizerPanel = channelView2.panel;
            TileLayer tileLayer = trackSet.midiTracks[i];
            tileLayer.volume = equalizerPanel.volume;
            tileLayer.ordering = equalizerPanel.ordering;
            tileLayer.envelope = equalizerPanel.envelope;
            tileLayer.pan = equalizerPanel.pan;
            tileLayer.baseline = equalizerPanel.baseline;
            tileLayer.extra = equalizerPanel.extra;
            tileLayer.blockLists = equalizerPanel.blockLists;
            tileLayer.title = equalizerPanel.title;
            tileLayer.author = equalizerPanel.author;
            tileLayer.steps = equalizerPanel.steps;
        }

        sequencer2 = sequencer.auxTrack;
        resolvedIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
        MultiTrack multiTrack = (MultiTrack)sequencer2.getPatternAt(resolvedIndex, true);
        if (multiTrack == sequencer2.currentPattern) {
            multiTrack.invalidate();
        }

        Layer masterHeader = multiTrack.header;
        StateLayer masterState = trackSet.masterTrack;
        // The header's buffers are ensured before baseline[0] is read from them. The snapshot's
        // own base and extra data are created fresh, and only element 0 is copied into them.
        masterHeader.ensureBuffers();
        masterState.createBaseData();
        masterState.baseline[0] = masterHeader.baseline[0];
        masterState.createExtraData();
        // The bound comes from the pattern's own track array, so controlTracks, which the
        // constructor sizes, must be at least that long.
        trackCount = multiTrack.tracks.length;

        for(i = 0; i < trackCount; ++i) {
            ChannelView channelView = multiTrack.tracks[i];
            Equalizer2Band equalizer2Band = trackSet.controlTracks[i];
            equalizer2Band.programIndex = channelView.programIndex;
            equalizer2Band.baseline = channelView.baseline;
            equalizer2Band.extra = channelView.extra;
        }

        sequencer2 = sequencer.controlTrack;
        resolvedIndex = inRange ? patternIndex : sequencer2.getCurrentPattern();
        MultiChannelView multiChannelView = (MultiChannelView)sequencer2.getPatternAt(resolvedIndex, true);
        if (multiChannelView == sequencer2.currentPattern) {
            multiChannelView.invalidate();
        }

        // The control master's baseline and extra are shared by reference. apply later clears
        // extra[0] on this same masterControl before copying it back.
        Layer controlMaster = multiChannelView.master;
        Layer controlState = trackSet.masterControl;
        controlState.baseline = controlMaster.baseline;
        controlState.extra = controlMaster.extra;
        trackCount = multiChannelView.channels.length;

        for(i = 0; i < trackCount; ++i) {
            ChannelView channelView = multiChannelView.channels[i];
            Equalizer2Band equalizer2Band = trackSet.auxTracks[i];
            equalizer2Band.programIndex = channelView.programIndex;
            equalizer2Band.baseline = channelView.baseline;
            equalizer2Band.extra = channelView.extra;
        }

        return trackSet;
    }
}
