package app.fileio;

import app.audio.SynthAudioSource;
import app.audio.util.FastMath;
import app.collections.IntIntMap;
import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.plugin.Annotation;
import app.plugin.PluginFactory;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.EditablePatternGrid;
import app.sequencer.Equalizer2Band;
import app.sequencer.Frame;
import app.sequencer.ParamPatch;
import app.sequencer.PlaybackState;
import app.sequencer.Sequencer;
import app.sequencer.StateLayer;
import app.sequencer.Terrain;
import app.sequencer.TileLayer;
import app.sequencer.TrackEditor;
import app.sequencer.TrackSet;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import synth.VoiceSettings;
import sampler.SamplePool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProjectFileIo {
    private static SfzState readRoot(ResettableInputStream input, String path, boolean x, boolean restorePlayback, StatusListener d, SampleIdHolder n) {
        SfzState reader;
        try {
            final String file_header = "" + (char)input.read() + (char)input.read() + (char)input.read() + (char)input.read();
            boolean legacy = false;
            if (file_header.equals("GSYR")) {
                legacy = true;
            } else if (!file_header.equals("GSYP")) {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + file_header);
            }
            short version = readShort(input);
            // Files above version 46 are refused. Each version check below gates a field by the
            // version that introduced it.
            if(version>46){
                throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
            }
            // only the newer root chunk carries a samples block
            if (!legacy) {
                readSamplesBlock(input, path, d, n);
            }
            reader = new SfzState();
            final TileLayer synth = new TileLayer(8, 16, null, null);
            // In the newer format PRMS follows the samples block; in the legacy format it follows
            // the version directly.
            expectChunk(input, "PRMS");
            if(version>=25){
                try{
                    readChannels(input,synth,true,version,d,n);
                } catch(SongLoadException slex){
                    synth.clearAll();
                    throw slex;
                }
            }
            readPatchSettings(input, synth, x, restorePlayback, version);
            // Before version 30 there is no effect block, so every channel gets fresh base and
            // extra data instead.
            if(version<30) {
                int channelCount = synth.channels.length;
                for (int c = 0; c < channelCount; c++) {
                    final ParamPatch chn = synth.channels[c];
                    chn.createBaseData();
                    chn.createExtraData();
                }
            }
            else{
                int channelCount = synth.channels.length;
                byte nChn = (byte)input.read();
                Equalizer2Band swap2 = null;
                // The count is a signed byte, so a value above 127 reads as negative and the loop
                // is skipped. Entries beyond this layer's channels are still parsed into one
                // shared scratch patch so the stream stays aligned, and their values are dropped.
                for(int c=0;c<nChn;c++){
                    final ParamPatch fx;
                    if(c<channelCount){
                        fx = synth.channels[c];
                    }
                    else{
                        if (swap2 == null) {
                            swap2 = new Equalizer2Band(8, 16, 2, null);
                        }
                        fx = swap2;
                    }
                    expectChunk(input, "IETR");
                    readEffectParams(input, fx, 2, version);
                }
            }
            reader.synth = synth;
            if (x && version >= 14) {
                expectChunk(input, "PTRK");
                final StateLayer synth2 = new StateLayer(8, 16, null);
                readLfo(input, synth2);
                reader.info = synth2;
                final int nAudioTracks = PlaybackSessionBase.secondaryEngine.refreshTracks();
                final ParamPatch[] etrks = new ParamPatch[nAudioTracks];
                byte nETrk = (byte) input.read();
                ParamPatch swap = null;
                // The array length comes from the engine, not the file. Surplus file entries are
                // parsed into a scratch patch and discarded, and slots the file does not cover
                // stay null.
                for (int i = 0; i < nETrk; ++i) {
                    final ParamPatch track;
                    if (i < nAudioTracks) {
                        track = new Equalizer2Band(8, 16, 0, null);
                        etrks[i] = track;
                    }
                    else {
                        if (swap == null) {
                            swap = new Equalizer2Band(8, 16, 0, null);
                        }
                        track = swap;
                    }
                    expectChunk(input, "ETRK");
                    readEffectParams(input, track, 0, version);
                }
                reader.chunks = etrks;
                if (version < 17) {
                    // Versions below 17 hold one extra byte, skipped here, and a single MTRK
                    // entry. advance() must return at least 2, since slots 0 and 1 are both
                    // filled, and slot 1 always gets a default equalizer.
                    input.read();
                    expectChunk(input, "MTRK");
                    final ParamPatch mtrk = new Equalizer2Band(8, 16, 1, null);
                    readEffectParams(input, mtrk, 1, version);
                    final ParamPatch[] allMidiTracks = new Equalizer2Band[PlaybackSessionBase.secondaryEngine.advance()];
                    reader.presetChunks = allMidiTracks;
                    allMidiTracks[0] = mtrk;
                    ParamPatch mtrk2 = new Equalizer2Band(8, 16, 1, null);
                    mtrk2.programIndex = PlaybackSessionBase.secondaryEngine.getEffect(1).withName("Equalizer (2-Band)");
                    mtrk2.setBaseParams(50, 50, true, 0, 100);
                    mtrk2.createExtraData();
                    reader.presetChunks[1] = mtrk2;
                }
                else {
                    final int nMidiTracks = PlaybackSessionBase.secondaryEngine.advance();
                    final ParamPatch[] mtrks = new Equalizer2Band[nMidiTracks];
                    nETrk = (byte) input.read();
                    ParamPatch swap3 = null;
                    for (int j = 0; j < nETrk; ++j) {
                        final ParamPatch track;
                        if (j < nMidiTracks) {
                            track = new Equalizer2Band(8, 16, 1, null);
                            mtrks[j] = track;
                        }
                        else {
                            if (swap3 == null) {
                                swap3 = new Equalizer2Band(8, 16, 1, null);
                            }
                            track = swap3;
                        }
                        expectChunk(input, "MTRK");
                        readEffectParams(input, track, 1, version);
                    }
                    reader.presetChunks = mtrks;
                }
                expectChunk(input, "MMTR");
                final EditablePatternGrid mmtr = new EditablePatternGrid(8, 16, true, PlaybackSessionBase.secondaryEngine);
                readLfo(input, mmtr);
                reader.header = mmtr;
            }
            else {
                // Without the track block, chunks holds only nulls, sized to the engine's audio
                // track count, and info, header and presetChunks are left unset.
                final int nAudioTracks = PlaybackSessionBase.secondaryEngine.refreshTracks();
                final ParamPatch[] etrks = new Equalizer2Band[nAudioTracks];
                for (int k = 0; k < nAudioTracks; ++k) {
                    etrks[k] = null;
                }
                reader.chunks = etrks;
            }
            SamplePool.endPending();
        }
        catch (IOException io_ex) {
            throw wrapIoException(io_ex);
        }
        finally {
            // Close failures are ignored so they cannot replace an exception already thrown from
            // the try block.
            try {
                input.close();
            }
            catch (IOException ex2) {}
        }
        return reader;
    }

    /**
     * Reads the patch block and then migrates older versions. The migrations must run after
     * readLfo because they overwrite values it has just loaded.
     */
    private static void readPatchSettings(final DataInputStream input, final TrackEditor write, final boolean track, final boolean play, short version) throws IOException {
        readLfo(input, write);
        if(version<=23){
            remapControlValue(write,19);
            remapControlValue(write,23);
            remapControlValue(write,49);
        }
        // Before version 33, controls[57] becomes -1 unless controls[56] was 1. Index 56 must
        // therefore be tested before it is cleared.
        if(version<33) {
            byte[] controls = write.controls;
            if (controls[56] != 1) {
                controls[57] = -1;
            }
            controls[56] = 0;
            write.levels[0] = 100;
        }
        // A false track sets levels[3] and controls[0] to -2, replacing the loaded values; a false
        // play does the same to levels[1].
        if (!track) {
            write.levels[3] = -2;
            write.controls[0] = -2;
        }
        if (!play) {
            write.levels[1] = -2;
        }
        final byte nPluginTracks = (byte)input.read();
        // The count is a signed byte, so above 127 it turns negative and this allocation throws.
        final int[] data = new int[nPluginTracks];
        for (int i = 0; i < nPluginTracks; ++i) {
            data[i] = readInt(input);
        }
        write.ordering = data;
        if(version<27){
            write.envelope = SynthAudioSource.newEmptyMap();
        }
        else {
            final byte nPluginAssignments = (byte) input.read();
            final IntIntMap map = SynthAudioSource.newDefaultMatrix();
            for (int idx = 0; idx < nPluginAssignments; ++idx) {
                // Java evaluates arguments left to right, so the key int is read before the value
                // int, which matches the order the pairs are stored in.
                map.put(readInt(input), readInt(input));
            }
            write.envelope = map;
        }
    }

    private static void readChannels(DataInputStream input, TrackEditor scores, boolean readMetadata, short version, StatusListener d, SampleIdHolder n) throws IOException {
        final ObjectList<Frame>[] orig = scores.blockLists;
        final int nInstruments = orig.length;
        final int nChannels = readShort(input);
        for (int c = 0; c < nChannels; ++c) {
            final short patternCount = readShort(input);
            for (int i = 0; i < patternCount; ++i) {
                final String saveEntry = readString(input, readShort(input));
                Annotation ap;
                boolean defaultLoaded = false;
                // If the plugin cannot be loaded, a default annotation is used and defaultLoaded
                // is set, so the stored settings are consumed but not applied.
                try {
                    ap = PluginFactory.loadAnnotation(saveEntry);
                }
                catch (RuntimeException ex_uninstalled) {
                    defaultLoaded = true;
                    ap = PluginFactory.createDefaultAnnotation();
                }
                final Frame pb = scores.createEntry(c);
                pb.currentValue = ap;
                if (readMetadata) {
                    // When n is enabled, this pass only collects the names of samples not yet
                    // loaded and applies nothing.
                    if(n.isEnabled()){
                        if (!SamplePool.isLoaded(ap.name)) {
                            n.addSampleId(ap.name);
                        }
                    }
                    else {
                        try {
                            pb.setValue(ap);
                            if (ap.valid) {
                                defaultLoaded = true;
                            }
                            if(n.containsSampleId(ap.name)){
                                n.removeSampleId(ap.name);
                                if(d!=null) d.onStart();
                            }
                        }
                        catch (RuntimeException runex) {
                            // Wrapped as SongLoadException so that readRoot clears the partly
                            // built layer.
                            throw new SongLoadException(runex.getMessage(),runex);
                        }
                    }
                }
                final VoiceSettings spb = pb.frame;
                // Both branches must consume the same fields in the same order, including the byte
                // that exists only from version 26, or every later entry is misread.
                if (defaultLoaded) {
                    // the stored settings belong to another sound; only the codes are kept
                    input.readByte();
                    input.readByte();
                    input.readByte();
                    if(version>=26){
                        input.readByte();
                    }
                    spb.delayCode = input.readByte();
                    spb.sustainCode = input.readByte();
                    spb.releaseCode = input.readByte();
                    spb.levelCode = input.readByte();
                    input.readByte();
                    readFloat(input);
                    readFloat(input);
                    input.readByte();
                }
                else {
                    spb.setAttackAndRate(input.readByte(), input.readByte());
                    spb.setCurve(input.readByte());
                    if(version>=26) {
                        spb.setRateDepth(input.readByte());
                    }
                    else {
                        spb.setRateDepth((byte)0);
                    }
                    spb.delayCode = input.readByte();
                    spb.sustainCode = input.readByte();
                    spb.releaseCode = input.readByte();
                    spb.levelCode = input.readByte();
                    spb.targetIndex = input.readByte();
                    // The cut values are applied only in the pass that applies metadata; otherwise
                    // they are read and discarded.
                    if (readMetadata && !n.isEnabled()) {
                        spb.setLowCut(readFloat(input));
                        spb.setHighCut(readFloat(input));
                    }
                    else {
                        readFloat(input);
                        readFloat(input);
                    }
                    spb.mode = input.readByte();
                }
            }
        }
        // Lists past the stored channel count are replaced with fresh empty ones, so no entries
        // from before the load survive.
        if (nChannels < nInstruments) {
            for (int k = nChannels; k < nInstruments; ++k) {
                orig[k] = TrackEditor.newBlockList();
            }
        }
    }

    private static void remapControlValue(TrackEditor write, int position) {
        byte[] controls = write.controls;
        // Each value is remapped at most once, so 13 becomes 17 and stops there rather than going
        // on to 21. Codes 13 to 18 shift up by 4, and all other codes are unchanged.
        switch (controls[position]) {
            case 13:
                controls[position]=17;break;
            case 14:
                controls[position]=18;break;
            case 15:
                controls[position]=19;break;
            case 16:
                controls[position]=20;break;
            case 17:
                controls[position]=21;break;
            case 18:
                controls[position]=22;break;
        }
    }

    // skip() may skip fewer bytes than asked for
    private static void skipBytes(DataInputStream r, long toSkip) throws IOException {
        while (toSkip > 0L) {
            toSkip -= r.skip(toSkip);
        }
    }

    /**
     * Values of 2 and up drop by one, so 5 gives 4; 1, 0 and negatives are returned unchanged.
     */
    public static final byte decrementIfAboveOne(byte vel) {
        return (byte)((vel >= 2) ? (vel - 1) : vel);
    }

    /**
     * Returns 1 only for an input of 2, and 0 for everything else.
     */
    public static final byte isValueTwo(byte vel) {
        return (byte)((vel == 2) ? 1 : 0);
    }

    public static final byte convertVolume(byte old) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest value. For
        // example, a luminance of 100 gives 100 / 125 * 1.25 = 1.0, and 1.0 ^ 2.5 * 100 + 0.5
        // truncates to 100.
        return (byte) (int) ((float) Math.pow(FastMath.lightnessToLuminance(old) / 125f * 1.25f, 2.5) * 100f + 0.5f);
    }

    /**
     * Always throws: an SfzException when the message starts with the ENOSPC text, otherwise a
     * RuntimeException that keeps the original as its cause.
     */
    private static RuntimeException wrapIoException(IOException e) {
        if (e.getMessage() != null && e.getMessage().startsWith("write failed: ENOSPC")) {
            throw new SfzException("Your device storage is FULL! You must free some space before you can save any further data!", e);
        }
        throw new RuntimeException(e.getMessage(), e);
    }

    static EventTimeline buildTimeRanges(DialogController x, StatusListener s, int y, int resetMode) {
        EventTimeline ranges = new EventTimeline();
        PlaybackState[] input = x.states;
        if (input != null) {
            if (input.length > 0) {
                double cumulative = 0.0;
                for (PlaybackState index : input) {
                    if (index.index < EmulatorCore.threshold) {
                        TrackSet tempSong = x.tracks[index.index];
                        int trackCount = tempSong.position;
                        int beats = tempSong.scale;
                        double trackLength = trackCount * tempSong.endTick / (double)beats;
                        boolean addToRange = false;
                        int trackIdx = index.index;
                        switch (resetMode) {
                            case 0:
                                addToRange = tempSong.isTrackOpen2(tempSong.audioTracks[y]);
                                break;
                            case 1:
                                addToRange = tempSong.isTrackOpen2(tempSong.midiTracks[y]);
                                break;
                            default:
                                addToRange = true;
                                break;
                        }
                        if (addToRange) {
                            EventTimeline.TimelineOps.addRange(ranges, trackIdx, cumulative, cumulative + trackLength);
                        }
                        // The running offset advances for every state below the threshold, even
                        // those not added, so each range keeps its place on the shared timeline.
                        cumulative += trackLength;
                    }
                }
            }
        }
        // The listener is notified even when no range was added.
        if(s!=null){
            s.onStart();
        }
        return ranges;
    }

    /**
     * For example, (5, 5) gives 0 and (4, 5) gives 4.
     */
    private static int zeroIfAtLeast(int value, int limit) {
        return (value >= limit) ? 0 : value;
    }

    static TrackSet buildSong(MainController y, StatusListener io, SampleIdHolder sp) {
        TrackSet y2 = new TrackSet(EmulatorCore.defaultWidth, EmulatorCore.defaultHeight, 0, 0);
        ToggleFlags play = new ToggleFlags();
        play.first = true;
        play.second = true;
        y2.settings = play;
        Annotation[] clipboard = y.annotations;
        byte[][] eqData1 = y.firstBytes;
        byte[][] eqData2 = y.secondBytes;
        int nAL = y2.selectedA.length;
        for (int li = 0; li < nAL; ++li) {
            y2.selectedA[li] = false;
            y2.selectedB[li] = false;
            y2.selectedC[li] = false;
            y2.selectedD[li] = false;
        }
        y2.ignoreA = false;
        y2.ignoreB = false;
        y2.ignoreC = false;
        y2.ignoreD = false;
        int nTracks = y2.audioTracks.length;
        // Only the smaller of the annotation count and the track count is filled from the
        // clipboard; the remaining tracks get default annotations below.
        int li = ((clipboard.length < nTracks) ? clipboard.length : nTracks);
        for (int i = 0; i < li; ++i) {
            final Terrain track = y2.audioTracks[i];
            final Annotation it = clipboard[i];
            try {
                applyEntry(it, track, io, sp);
            }
            catch (SongLoadException ex) {
                y2.resetTracks();
                throw ex;
            }
            track.source = null;
            // The array from firstBytes is used directly, so converting byte 0 also changes it
            // inside y.firstBytes. eqData1 must hold at least li entries.
            if (eqData1 != null) {
                (track.data = eqData1[i])[0] = convertVolume(track.data[0]);
            }
            else {
                track.createBaseData();
            }
            // Byte 27 is set to 95 whether the data came from firstBytes or from createBaseData.
            track.data[27] = 95;
            if (eqData2 != null) {
                track.extra = eqData2[i];
            }
            else {
                track.createExtraData();
            }
            track.dirty = false;
        }
        if (li < nTracks) {
            for (int i = li; i < nTracks; ++i) {
                try {
                    final Annotation it2 = PluginFactory.createDefaultAnnotation();
                    final Terrain track2 = y2.audioTracks[i];
                    applyEntry(it2, track2, io, sp);
                    track2.createBaseData();track2.createExtraData();
                    track2.dirty = false;
                }
                catch (SongLoadException ex2) {
                    y2.resetTracks();
                    throw ex2;
                }
            }
        }
        int mTks = y2.midiTracks.length;
        if (mTks > 0) {
            for (int j = 0; j < mTks; ++j) {
                final TileLayer midiTrack = y2.midiTracks[j];
                midiTrack.source = null;
                midiTrack.createBaseData();midiTrack.createExtraData();
                midiTrack.dirty = false;
            }
        }
        return y2;
    }

    private static void writeOptionalName(DataOutputStream output, Sequencer x, boolean saveNameBuffer) throws IOException {
        // A length of 0 stands for no name and is followed by no characters.
        if (!saveNameBuffer || x.name == null || x.name.length() <= 0) {
            writeShort((short)0, output);
            return;
        }
        writeShort((short)x.name.length(), output);
        writeAscii(x.name, output);
    }

}
