package app.fileio;

import app.sequencer.Sequencer;
import app.sequencer.PatternGrid;
import app.sequencer.ParamPatch;
import app.sequencer.Terrain;
import app.sequencer.TrackSet;
import app.sequencer.Equalizer2Band;
import app.sequencer.FixedPoint;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.sequencer.LineTrack;
import app.sequencer.MultiTrack;
import app.sequencer.ChannelView;
import app.sequencer.MultiChannelView;
import app.sequencer.BandLayout;
import app.sequencer.ChannelView2;
import app.sequencer.EqualizerPanel;
import app.sequencer.GridView;
import app.sequencer.PatternGrid2;
import app.sequencer.RecentBuffer;
import app.sequencer.TileLayer;
import app.sequencer.Frame;
import app.sequencer.Sequencer3;
import app.sequencer.Layer;
import app.sequencer.EmulatorCore;
import app.core.SecondaryPlaybackSession;
import app.core.PlaybackSessionBase;
import app.ui.InputStreamProvider;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import app.collections.ObjectList;
import audio.meter.AudioFileIo;
import plugin.Annotation;
import plugin.PluginFactory;
import sampler.LoadException;
import sampler.Sample;
import sampler.SamplePool;
import synth.VoiceSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Converts an arrangement into a SynthState and writes the sample and parameter sections of a
 * project bundle.
 */
public class ProjectFileIo {

    /**
     * Throws if there is no leading non-null pattern set, or if splitAcrossChannels is set and
     * there is more than one. Throws if tracks.length differs from EmulatorCore.threshold. A
     * LoadException wrapped in a SampleException also aborts the conversion. Any other per-track
     * failure puts a default track in that position and sets ss.dirty.
     */
    public static SynthState convert(Arrangement arrangement, boolean splitAcrossChannels, StatusListener listener) {
        SynthState ss = new SynthState();
        ss.name = arrangement.title;
        TrackSet[] tracks = arrangement.tracks;
        // count the leading non-null pattern sets, stopping once more than one is found
        int count = 0;
        // Only the leading run before the first null counts. Counting stops at 2 because only
        // "none", "one" and "more than one" matter below.
        for (int i = 0; i < tracks.length && tracks[i] != null; i++)
            if (++count > 1)
                break;
        
        if (count < 1) {
            throw new RuntimeException("ERROR: The PatternSetBundle contains no valid Patterns to be converted!");
        } else if (splitAcrossChannels && count > 1) {
            throw new RuntimeException(
                    "ERROR: The PatternSetBundle contains too many Patterns in order to import the Mutes/Solos!");
        }
        Sequencer3 sec = SecondaryPlaybackSession.secondaryWindow;
        // Mutes and solos are not imported in this mode. Channels for which isTrackOpen2 returns
        // false are reset in the source instead, so the copy below picks up the reset values.
        if (!splitAcrossChannels) {
            int chanCount = EmulatorCore.pageSize;
            int lineCount = EmulatorCore.lineCount;
            for (TrackSet pts : tracks) {
                if (pts == null)
                    break;
                for (int j = 0; j < chanCount; j++) {
                    Terrain th = pts.synthChannels[j];
                    if (!pts.isTrackOpen2(th)) {
                        th.transpose = 0;
                        th.legato = true;
                        th.enabled = true;
                        th.mode = 0;
                        int tCount = pts.position;
                        for (int k = 0; k < tCount; k++) {
                            int cols = th.notes[k].length;
                            for (int m = 0; m < cols; m++)
                                th.notes[k][m].setLevel(1, 14);
                            
                        }
                    }
                }
                for (int j = 0; j < lineCount; j++) {
                    TileLayer th = pts.channelLayers[j];
                    if (!pts.isTrackOpen2(th)) {
                        th.enabled = true;
                        th.mode = 0;
                        int tCount = pts.position;
                        for (int k = 0; k < tCount; k++) {
                            int cols = th.notes[k].length;
                            for (int m = 0; m < cols; m++)
                                th.notes[k][m].setLevel(1, -1);
                            
                        }
                    }
                }
            }
        }
        // tracks[0] is non-null here because count was at least 1. The state-wide flags and master
        // volume come from this set only.
        TrackSet pts = tracks[0];
        ss.flagL = pts.ignoreA;
        ss.flagM = pts.ignoreB;
        ss.flagN = pts.ignoreC;
        ss.flagO = pts.ignoreD;
        ss.masterVolume = pts.gain;
        // These values are fixed defaults and are never read from the arrangement.
        ss.sceneCount = 4;
        ss.sceneIndex = 1;
        ss.tempo = 16.0;
        ss.flagP = false;
        ss.valueQ = 0.0;
        ss.valueR = 0.0;
        ss.valueS = 0.0;
        if (listener != null)
            listener.onStart();
        
        int pc = EmulatorCore.threshold;
        // Every slot below holds exactly pc tracks, one per pattern index. So the input must have
        // that length even where trailing entries are null.
        if (tracks.length != pc)
            throw new RuntimeException("ERROR: Wrong number of patterns in imported pattern set!");
        
        SynthState.Slot d02 = new SynthState.Slot();
        d02.selectedIndex = 0;
        d02.tracks = new BandLayout[pc];
        // Each pattern index gets a fresh snapshot. Null sources keep the default snapshot, and a
        // failure swaps in another default one.
        for (int i = 0; i < pc; i++) {
            try {
                GridView pattern = sec.getSnapshotTrack(true);
                pts = tracks[i];
                if (pts != null) {
                    pattern.stepCount = pts.stepCount;
                    pattern.setScale(pts.position);
                    pattern.resolution = pts.resolution;
                    PatternGrid2 pd2 = pattern.pattern;
                    Layer pd = pts.masterLayer;
                    int com = pd.columnCount;
                    pd2.beginEdit();
                    // The float gain is stored as two bytes in header[0] and header[1]. The writes
                    // sit between beginEdit and endEdit.
                    FixedPoint.BytePair dBExtra = FixedPoint.floatToPair(pts.gain);
                    pd2.header[0] = dBExtra.first;
                    pd2.header[1] = dBExtra.second;
                    pd2.endEdit();
                    int chanCount = pts.position;
                    for (int i2 = 0; i2 < chanCount; i2++) {
                        int lineCount = pts.stepCount;
                        for (int i3 = 0; i3 < lineCount; i3++) {
                            RecentBuffer ne = pd2.cells[i2][i3];
                            RecentBuffer dne = pd.cells[i2][i3];
                            // Source columns 1 and 2 go to target values 0 and 1, and source
                            // column 0 is dropped. With 2 or fewer source columns the cells stay
                            // at their defaults.
                            if (2 < com) {
                                ne.values[0] = dne.values[1];
                                ne.values[1] = dne.values[2];
                            }
                        }
                    }
                }
                d02.tracks[i] = pattern;
            } catch (Exception e) {
                d02.tracks[i] = sec.getSnapshotTrack(true);
                ss.dirty = true;
            }
            if (listener != null)
                listener.onStart();
            
        }
        ss.master = d02;
        int sampleTrackCount = EmulatorCore.pageSize;
        SynthState.Slot[] synthTracks = new SynthState.Slot[sampleTrackCount];
        for (int i = 0; i < sampleTrackCount; i++) {
            SynthState.Slot d3 = new SynthState.Slot();
            d3.selectedIndex = 0;
            d3.muted = false;
            d3.soloed = false;
            d3.tracks = new BandLayout[pc];
            for (int j = 0; j < pc; j++) {
                try {
                    SynthTrack synthTrack = sec.getSynthTrack(i, true);
                    TrackSet source = tracks[j];
                    if (source != null) {
                        synthTrack.stepCount = source.stepCount;
                        synthTrack.setScale(source.position);
                        synthTrack.resolution = source.resolution;
                        synthTrack.swing = source.swing;
                        synthTrack.swingAmount = source.swingAmount;
                        TrackEngine engine = synthTrack.engine;
                        Terrain th = source.synthChannels[i];
                        // With splitting there is one leading set. Still, every non-null set at a
                        // later index also writes these flags, so the last one wins.
                        if (splitAcrossChannels) {
                            d3.muted = th.muted;
                            d3.soloed = th.soloed;
                        }
                        engine.enabled = th.enabled;
                        engine.mode = th.mode;
                        engine.octave = th.octave;
                        engine.transpose = th.transpose;
                        engine.legato = th.legato;
                        try {
                            // The preset is stored and applied in one step. On failure the partly
                            // built track is released before the exception reaches the catch
                            // below.
                            engine.applyPreset(engine.preset = th.preset);
                        } catch (SampleException e) {
                            synthTrack.release();
                            throw e;
                        }
                        engine.level = th.level;
                        engine.balance = th.balance;
                        engine.tuning = th.tuning;
                        // The notes array and, below, each params values array are shared with the
                        // source, not copied.
                        engine.notes = th.notes;
                        int paramCount = engine.params.length;
                        for (int k = 0; k < paramCount; k++) {
                            ParamPatch target = engine.params[k];
                            ParamPatch from = th.params[k];
                            target.kind = from.kind;
                            target.active = from.active;
                            target.programIndex = from.programIndex;
                            target.values = from.values;
                        }
                        synthTrack.volume = source.volumes[i];
                        synthTrack.pan = source.pans[i];
                        synthTrack.sendA = source.sendsA[i];
                        synthTrack.sendB = source.sendsB[i];
                    }
                    d3.tracks[j] = synthTrack;
                } catch (SampleException e) {
                    // a load failure of this kind aborts the whole conversion
                    if (e.getCause() instanceof LoadException)
                        throw e;
                    d3.tracks[j] = sec.getSynthTrack(i, true);
                    ss.dirty = true;
                } catch (Exception e) {
                    d3.tracks[j] = sec.getSynthTrack(i, true);
                    ss.dirty = true;
                }
                if (listener != null)
                    listener.onStart();
                
            }
            synthTracks[i] = d3;
        }
        ss.synthSlots = synthTracks;
        int channelTrackCount = EmulatorCore.lineCount;
        SynthState.Slot[] channelTracks = new SynthState.Slot[channelTrackCount];
        for (int i = 0; i < channelTrackCount; i++) {
            SynthState.Slot slot = new SynthState.Slot();
            slot.selectedIndex = 0;
            slot.muted = false;
            slot.soloed = false;
            slot.tracks = new BandLayout[pc];
            for (int j = 0; j < pc; j++) {
                try {
                    ChannelView2 channelTrack = sec.getChannelTrack(i, true);
                    TrackSet source = tracks[j];
                    if (source != null) {
                        channelTrack.stepCount = source.stepCount;
                        channelTrack.setScale(source.position);
                        channelTrack.resolution = source.resolution;
                        channelTrack.swing = source.swing;
                        channelTrack.swingAmount = source.swingAmount;
                        EqualizerPanel engine = channelTrack.engine;
                        TileLayer layer = source.channelLayers[i];
                        if (splitAcrossChannels) {
                            slot.muted = layer.muted;
                            slot.soloed = layer.soloed;
                        }
                        engine.enabled = layer.enabled;
                        engine.mode = layer.mode;
                        engine.octave = layer.octave;
                        engine.polyphony = layer.polyphony;
                        try {
                            ObjectList<Frame>[] targetVoices = engine.voices;
                            ObjectList[] sourceVoices = layer.voices;
                            int groupCount = targetVoices.length;
                            for (int k = 0; k < groupCount; k++) {
                                int voiceCount = sourceVoices[k].size;
                                for (int v = 0; v < voiceCount; v++) {
                                    // This assumes the raw list's backing array holds Frame
                                    // objects. Only the first size entries are read.
                                    Frame from = ((Frame[]) sourceVoices[k].items)[v];
                                    Annotation plugin = from.plugin;
                                    Frame to = engine.addVoice(k);
                                    to.plugin = plugin;
                                    try {
                                        to.loadPlugin(plugin);
                                    } catch (RuntimeException e) {
                                        // Wrapping keeps the original exception as the cause, so
                                        // the outer catch can still tell a LoadException apart.
                                        // The channel track is released first.
                                        throw new SampleException(e.getMessage(), e);
                                    }
                                    VoiceSettings target = to.settings;
                                    VoiceSettings settings = from.settings;
                                    byte waveform = settings.waveform;
                                    // The waveform and its parameter are set in one call rather
                                    // than as separate fields.
                                    target.setWaveform(waveform, settings.waveParam);
                                    target.setPitch(settings.pitch);
                                    target.setDetune(settings.detune);
                                    target.attack = settings.attack;
                                    target.decay = settings.decay;
                                    target.sustain = settings.sustain;
                                    target.release = settings.release;
                                    target.cutoff = settings.cutoff;
                                    target.resonance = settings.resonance;
                                    target.envelopeAmount = settings.envelopeAmount;
                                    target.glide = settings.glide;
                                }
                            }
                        } catch (SampleException e) {
                            channelTrack.release();
                            throw e;
                        }
                        engine.level = layer.level;
                        engine.balance = layer.balance;
                        engine.tuning = layer.tuning;
                        engine.preset = layer.preset;
                        engine.variation = layer.variation;
                        engine.notes = layer.notes;
                        int paramCount = engine.params.length;
                        for (int k = 0; k < paramCount; k++) {
                            ParamPatch target = engine.params[k];
                            ParamPatch from = layer.params[k];
                            target.kind = from.kind;
                            target.active = from.active;
                            target.programIndex = from.programIndex;
                            target.values = from.values;
                        }
                    }
                    slot.tracks[j] = channelTrack;
                } catch (SampleException e) {
                    // a load failure of this kind aborts the whole conversion
                    if (e.getCause() instanceof LoadException)
                        throw e;
                    slot.tracks[j] = sec.getChannelTrack(i, true);
                    ss.dirty = true;
                } catch (Exception e) {
                    slot.tracks[j] = sec.getChannelTrack(i, true);
                    ss.dirty = true;
                }
                if (listener != null)
                    listener.onStart();
                
            }
            channelTracks[i] = slot;
        }
        ss.channelSlots = channelTracks;
        SynthState.Slot multiSlot = new SynthState.Slot();
        multiSlot.selectedIndex = 0;
        multiSlot.tracks = new BandLayout[pc];
        for (int i = 0; i < pc; i++) {
            try {
                MultiTrack multiTrack = sec.getMultiTrack(true);
                TrackSet source = tracks[i];
                if (source != null) {
                    multiTrack.stepCount = source.stepCount;
                    multiTrack.setScale(source.position);
                    multiTrack.resolution = source.resolution;
                    LineTrack linePattern = multiTrack.pattern;
                    Layer layer = source.masterLayer;
                    int columns = layer.columnCount;
                    linePattern.beginEdit();
                    // Only header[0] and values[0] are carried over, and only when the source
                    // layer has at least one column.
                    if (columns > 0) {
                        linePattern.header[0] = layer.header[0];
                    }
                    linePattern.endEdit();
                    int rows = source.position;
                    for (int r = 0; r < rows; r++) {
                        int steps = source.stepCount;
                        for (int s = 0; s < steps; s++) {
                            RecentBuffer cell = linePattern.cells[r][s];
                            RecentBuffer from = layer.cells[r][s];
                            if (columns > 0) {
                                cell.values[0] = from.values[0];
                            }
                        }
                    }
                    int channelCount = multiTrack.channels.length;
                    for (int k = 0; k < channelCount; k++) {
                        ChannelView target = multiTrack.channels[k];
                        Equalizer2Band from = source.multiTrackParams[k];
                        target.kind = from.kind;
                        target.active = from.active;
                        target.programIndex = from.programIndex;
                        target.values = from.values;
                    }
                }
                multiSlot.tracks[i] = multiTrack;
            } catch (Exception e) {
                multiSlot.tracks[i] = sec.getMultiTrack(true);
                ss.dirty = true;
            }
            if (listener != null)
                listener.onStart();
            
        }
        ss.multiTrackSlots = multiSlot;
        SynthState.Slot mixSlot = new SynthState.Slot();
        mixSlot.selectedIndex = 0;
        mixSlot.tracks = new BandLayout[pc];
        for (int i = 0; i < pc; i++) {
            try {
                MultiChannelView view = sec.getMultiChannelView(true);
                TrackSet source = tracks[i];
                if (source != null) {
                    view.stepCount = source.stepCount;
                    view.setScale(source.position);
                    view.resolution = source.resolution;
                    Layer target = view.layer;
                    Layer from = source.multiChannelLayer;
                    target.header = from.header;
                    (target.flags = from.flags)[0] = 0;
                    target.cells = from.cells;
                    int channelCount = view.channels.length;
                    for (int k = 0; k < channelCount; k++) {
                        ChannelView channel = view.channels[k];
                        Equalizer2Band params = source.multiChannelParams[k];
                        channel.kind = params.kind;
                        channel.active = params.active;
                        channel.programIndex = params.programIndex;
                        channel.values = params.values;
                    }
                }
                mixSlot.tracks[i] = view;
            } catch (Exception e) {
                mixSlot.tracks[i] = sec.getMultiChannelView(true);
                ss.dirty = true;
            }
            if (listener != null)
                listener.onStart();
            
        }
        ss.multiChannelSlots = mixSlot;
        // Sources are cleared only after every slot has been built, because all the loops above
        // read them.
        for (int i = 0; i < pc; i++) {
            TrackSet source = tracks[i];
            if (source != null)
                source.clear();
            
        }
        // The last argument selects the section: 4 master, 0 synth, 1 channel, 2 multi track, 3
        // multi channel. Index -1 marks the single-slot sections.
        ss.master.data = buildSlotData(arrangement, listener, -1, 4);
        SynthState.Slot[] synthSlots = ss.synthSlots;
        int synthSlotCount = synthSlots.length;
        for (int i = 0; i < synthSlotCount; i++) {
            SynthState.Slot slot = synthSlots[i];
            // Every index was filled above, so this break does not trigger here.
            if (slot == null)
                break;
            slot.data = buildSlotData(arrangement, listener, i, 0);
        }
        SynthState.Slot[] channelSlots = ss.channelSlots;
        int channelSlotCount = channelSlots.length;
        for (int i = 0; i < channelSlotCount; i++) {
            SynthState.Slot slot = channelSlots[i];
            if (slot == null)
                break;
            slot.data = buildSlotData(arrangement, listener, i, 1);
        }
        ss.multiTrackSlots.data = buildSlotData(arrangement, listener, -1, 2);
        ss.multiChannelSlots.data = buildSlotData(arrangement, listener, -1, 3);
        return ss;
    }

    /**
     * A boolean is written as a single byte, 1 or 0.
     */
    private static void writeBoolean(boolean bool, DataOutputStream os) throws IOException {
        os.write(bool ? 1 : 0);
    }

    /**
     * Returns true when the plugin's stored file starts with a RIFF or FORM header. Any exception,
     * such as an unknown name or a missing file, gives false.
     */
    private static boolean isSampleName(final String name) {
        InputStream is = null;
        try {
            final Annotation info = PluginFactory.lookup(name);
            ResettableInputStream ris;
            is = ris = new ResettableInputStream(new InputStreamProvider() {
                @Override
                public DataInputStream openInputStream() {
                    return PlaybackSessionBase.store.openStream(info.path);
                }
            });
            return AudioFileIo.isRiffOrFormHeader(ris); } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed on every path, and a failing close is ignored.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    /* Quietly close on best-effort basis */ }
                
        }
        
    }

    /**
     * Embedded names are written without their parent path, as a short length followed by ASCII
     * characters.
     */
    private static void writeBundleName(DataOutputStream os, PatternGrid pd) throws IOException {
        String fname = pd.track.title;
        if (SamplePool.isEmbedded(fname))
            fname = SamplePool.stripParentPath(fname);
        
        // The length is cast to short, so a name of 40000 characters would be written as -25536.
        writeShort((short) fname.length(), os);
        writeAscii(fname, os);
    }

    /**
     * This works in two modes. While collecting, it records names not yet loaded. Otherwise it
     * applies the entry and reports progress only for names collected earlier. A RuntimeException
     * from applying comes back as a SampleException.
     */
    private static void applyEntry(Annotation info, PatternGrid pd, StatusListener listener, SampleIdHolder idHolder) {
        if (idHolder.isEnabled()) {
            if (!SamplePool.isLoaded(info.name))
                idHolder.addSampleId(info.name);
            
        } else {
            try {
                pd.setTrackSimple(info);
                if (idHolder.containsSampleId(info.name)) {
                    idHolder.removeSampleId(info.name);
                    if (listener != null)
                        listener.onStart();
                    
                }
            } catch (RuntimeException e) {
                throw new SampleException(e.getMessage(), e);
            }
        }
    }

    /**
     * The layout is the named item with its LFO data, followed by the string table for paramId.
     */
    private static void writeEffect(int paramId, ParamPatch pp, DataOutputStream os) throws IOException {
        writeNamedItem(pp, os);
        writeStringTable(paramId, pp, os);
    }

    private static void readDrumSettings(DataInputStream is, Sequencer pd, int version) throws IOException {
        // Files older than version 37 have no name field. An empty stored name is read as null.
        if (version >= 37) {
            int len = readShort(is);
            String s = readString(is, len);
            pd.name = (len > 0) ? s : null;
        } else {
            pd.name = null;
        }
    }

    private static void writeNamedItem(ParamPatch pp, DataOutputStream os) throws IOException {
        // The name written is the parameter name for the patch's program index, not a name stored
        // on the patch.
        String s = pp.synthParams.getParamName(pp.programIndex);
        writeShort((short) s.length(), os);
        writeAscii(s, os);
        writeLfo(pp, os);
    }

    private static boolean readBoolean(InputStream is) throws IOException {
        // Only the byte value 1 is true. End of stream (-1) reads as false instead of throwing.
        return ((byte) is.read() == 1);
    }

    /**
     * The section layout is "SMPS", an entry count as a short, then per entry "SMPL", the name
     * length, the name and the sample data.
     */
    private static void writeEntries(ArrayList<Annotation> entries, DataOutputStream os, StatusListener listener) throws IOException {
        writeAscii("SMPS", os);
        writeShort((short) entries.size(), os);
        // The total is reported once, then onStart is called once per written entry. No total is
        // sent for an empty list.
        if (listener != null && entries.size() > 0) {
            listener.onProgress(entries.size());
        }
        for (Annotation item : entries) {
            writeAscii("SMPL", os);
            String name = item.name;
            boolean flag = SamplePool.isEmbedded(name);
            String s = name;
            if (flag)
                s = SamplePool.stripParentPath(name);
            
            writeShort((short) s.length(), os);
            writeAscii(s, os);
            Sample sl;
            // An embedded sample is loaded by name from its parent container. Others are opened
            // from the entry's path.
            if (flag) {
                String childName = SamplePool.extractParentPath(name);
                sl = loadNamedSample(childName, s, null);
            } else {
                sl = openSample(item.path, null);
            }
            sl.writeTo(os, null);
            if (listener != null)
                listener.onStart();
            
        }
    }
}
