package app.fileio;

import app.collections.IntIntMap;
import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import sequencer.Config;
import sequencer.EffectTrack;
import app.sequencer.Equalizer2Band;
import app.sequencer.Frame;
import app.sequencer.Layer;
import app.sequencer.PatternPlayer;
import app.sequencer.PlaybackState;
import app.sequencer.RecentBuffer;
import app.sequencer.Terrain;
import app.sequencer.TrackEditor;
import app.sequencer.TrackSet;
import sequencer.TrackSetTemplate;
import app.ui.InputStreamProvider;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import audio.meter.AudioFileIo;
import synth.VoiceSettings;
import plugins.Annotation;
import plugins.PluginFactory;
import sampler.LoadException;
import sampler.Sample;
import sampler.SamplePool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Reads and writes project, song and sample files.
 */
public class ProjectFileIo {
    /**
     * Writes a project, with samples embedded when includeSamples is set. The stream is always
     * closed here, even on failure, so callers must not write to it afterwards. An IOException is
     * rethrown unchecked.
     */
    public static void writeProject(SfzState state, DataOutputStream out, boolean includeSamples, StatusListener status) {
        try {
            TrackEditor s = state.editor;

            if (includeSamples) {
                // The root chunk tells the reader whether a samples block follows. The version
                // written must not exceed 46, because the readers reject anything higher.
                writeAscii("GSYP", out);
                writeShort((short) 46, out);
                writeEntries(SampleCollector.listBankSamples(s), out, status);
            } else {
                writeAscii("GSYR", out);
                writeShort((short) 46, out);
            }

            // -- PRMS block --
            writeAscii("PRMS", out);
            writeParameters(out, s);
            writeTrackList(s, out);
            int numInst = s.effects.length;
            // Counts are written as one byte, so only the low 8 bits survive. Readers that use
            // checkLength reject counts from 128 to 255.
            out.write((byte) numInst);
            for (int i = 0; i < numInst; i++) {
                Equalizer2Band inst = s.effects[i];
                writeAscii("IETR", out);
                writeNamedItem(inst, out);
            }

            // -- Container tracks (PTRK, ETRK, MTRK) --
            writeAscii("PTRK", out);
            // The PTRK, ETRK, MTRK and MMTR blocks must stay in this order, because readSongBody
            // expects each chunk tag in turn.
            writeLfo(state.masterTrack, out);

            int numControl = state.controlTracks.length;
            out.write((byte) numControl);
            for (int i = 0; i < numControl; i++) {
                Equalizer2Band track = state.controlTracks[i];
                writeAscii("ETRK", out);
                writeNamedItem(track, out);
            }

            int numAux = state.auxTracks.length;
            out.write((byte) numAux);
            for (int i = 0; i < numAux; i++) {
                Equalizer2Band track = state.auxTracks[i];
                writeAscii("MTRK", out);
                writeNamedItem(track, out);
            }

            // -- MMTR block --
            writeAscii("MMTR", out);
            writeLfo(state.masterControl, out);

        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Single pass: the sample id holder is disabled before reading. Reads up to Config.threshold
     * track sets; any entries beyond that are still parsed, so the stream stays in step, and then
     * dropped.
     */
    public static Arrangement readSongFile(ResettableInputStream origStream, String arrangement, String title, StatusListener status) {
        int numSlots = Config.threshold;
        SampleIdHolder sampleIds = new SampleIdHolder();
        sampleIds.disable();
        try {
            // Building the string from "" makes + join the four chars rather than add their codes.
            // At end of stream, read() gives -1, which becomes a char that matches no tag, so the
            // header error is thrown.
            String magic = "" + (char) origStream.read() + (char) origStream.read() + (char) origStream.read()
                + (char) origStream.read();
            boolean embedded;
            if ("GSSR".equals(magic)) {
                embedded = false;
            } else if ("GSSP".equals(magic)) {
                embedded = true;
            } else {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }

            int version = readShort(origStream);
            if (version > 46) {
                throw new FormatVersionException(
                    "The file you\'re trying to load is from a newer version of the application! Please update the application to the latest version.");
            }

            if (embedded) {
                readSamplesBlock(origStream, arrangement, status, sampleIds);
            }
            TrackSetTemplate template = TertiaryPlaybackSession.trackTemplate;

            Arrangement song = new Arrangement();
            song.title = title;

            expectChunk(origStream, "PTNS");
            // The byte cast limits counts to 0..127. A higher count, or end of stream, reads as
            // negative and checkLength rejects it.
            int numSongs = checkLength((byte) origStream.read());
            TrackSet[] songs = new TrackSet[numSlots];
            for (int i = 0; i < numSongs; i++) {
                try {
                    TrackSet ts = readTrackSetEntry(origStream, null, null, false, null, sampleIds);
                    if (i < numSlots) {
                        songs[i] = ts;
                        if (status != null)
                            status.onProgress();
                    }
                } catch (SampleException e) {
                    // A sample failure caused by a LoadException aborts the whole load. Any other
                    // failure in an entry puts a fresh template track set in its place and marks
                    // the song dirty.
                    if (e.getCause() instanceof LoadException) {
                        throw e;
                    }
                    if (i < numSlots) {
                        // With no track template, the slot is left null.
                        songs[i] = (template != null) ? template.newTrackSet() : null;
                        song.dirty = true;
                    }
                } catch (Exception e) {
                    if (i < numSlots) {
                        songs[i] = (template != null) ? template.newTrackSet() : null;
                        song.dirty = true;
                    }
                }
            }
            // Slots the file does not fill get a fresh track set.
            if (numSongs < numSlots) {
                for (int i = numSongs; i < numSlots; i++) {
                    songs[i] = (template != null) ? template.newTrackSet() : null;
                    if (status != null) {
                        status.onProgress();
                    }
                }
            }
            song.tracks = songs;

            // If the SONG block fails to parse, the tracks are still returned, events stays unset
            // and the song is marked dirty.
            try {
                expectChunk(origStream, "SONG");
                int numMoments = readShort(origStream);
                PlaybackState[] moments = new PlaybackState[numMoments];
                for (int i = 0; i < numMoments; i++) {
                    PlaybackState m = new PlaybackState();
                    moments[i] = m;
                    m.index = (byte) origStream.read();
                    // Files before version 4 carry only the index byte for each moment.
                    if (version >= 4) {
                        m.paused = readBoolean(origStream);
                        m.looping = readBoolean(origStream);
                    } else {
                        m.paused = false;
                        m.looping = false;
                    }
                }
                song.events = moments;
            } catch (Exception e) {
                song.dirty = true;
            }
            // Reached only after a successful parse. Any exception above skips it.
            SamplePool.endPending();
            return song;
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                origStream.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Layout: the LFO data, then a count byte with one int per ordering entry, then a count byte
     * with key/value int pairs taken from the envelope map.
     */
    private static void writeTrackList(TrackEditor s, DataOutputStream out) throws IOException {
        writeLfo(s, out);

        int numTrackOrder = s.ordering.length;
        out.write((byte) numTrackOrder);
        for (int i = 0; i < numTrackOrder; i++) {
            writeInt(s.ordering[i], out);
        }

        IntIntMap orderMap = s.envelope;
        int mapSize = orderMap.size;
        out.write((byte) mapSize);
        for (int i = 0; i < mapSize; i++) {
            writeInt(orderMap.keys[i], out);
            writeInt(orderMap.values[i], out);
        }
    }

    /**
     * Legacy reader for files of version 15 and older. Every entry in the file is consumed, even
     * past Config.pageSize, so later chunks stay aligned. Slots past that limit stay null.
     */
    private static Sequencer readInstruments(DataInputStream in) throws IOException {
        expectChunk(in, "SMPE");
        int numInsts = Config.pageSize;
        int numInsts2 = checkLength((byte) in.read());
        Annotation[] instruments = new Annotation[numInsts2];
        for (int i = 0; i < numInsts2; i++) {
            int nameLen = readShort(in);
            String instrumentName = readString(in, nameLen);
            if (i < numInsts) {
                Annotation inst;
                try {
                    // An unknown instrument name falls back to the default annotation rather than
                    // failing the load.
                    inst = PluginFactory.create(instrumentName);
                } catch (RuntimeException badName) {
                    inst = PluginFactory.createDefault();
                }
                instruments[i] = inst;
            }
        }

        expectChunk(in, "PRMS");
        int numPrograms = Config.pageSize;
        // This count is not passed through checkLength. A byte of 128 or more reads as negative,
        // leaving programs null and reading no entries.
        int programCount = (byte) in.read();
        byte[][] programs = null;
        if (programCount > 0) {
            programs = new byte[programCount][];
            for (int i = 0; i < programCount; i++) {
                int progLen = checkLength((byte) in.read());
                // Each program buffer is fixed at 33 bytes. readBounded skips any longer data and
                // leaves a shorter tail as zeros.
                byte[] programParams = new byte[33];
                readBounded(in, programParams, progLen);
                if (i < numPrograms) {
                    programs[i] = programParams;
                }
            }
        }

        int numSynthParams = Config.pageSize;
        int synthParamCount = (byte) in.read();
        byte[][] synthParams = null;
        if (synthParamCount > 0) {
            synthParams = new byte[synthParamCount][];
            for (int i = 0; i < synthParamCount; i++) {
                int synthLen = checkLength((byte) in.read());
                // Synth settings are fixed at 14 bytes and padded or truncated the same way as
                // program buffers.
                byte[] synthSettings = new byte[14];
                readBounded(in, synthSettings, synthLen);
                if (i < numSynthParams) {
                    synthParams[i] = synthSettings;
                }
            }
        }

        return new Sequencer(instruments, programs, synthParams, null);
    }

    /**
     * For each target list: a short count, then per frame a short path length, the path, nine
     * settings bytes, two floats and a mode byte. The reader must use this same field order.
     */
    private static void writeParameters(DataOutputStream out, TrackEditor s) throws IOException {
        ObjectList<Frame>[] targetLists = s.blockLists;
        int numTargets = targetLists.length;
        writeShort((short) numTargets, out);
        for (int listIdx = 0; listIdx < numTargets; listIdx++) {
            ObjectList targetList = targetLists[listIdx];
            int numParams = targetList.size;
            writeShort((short) numParams, out);
            for (int paramIdx = 0; paramIdx < numParams; paramIdx++) {
                Frame param = ((Frame[]) targetList.items)[paramIdx];
                String path = param.param.name;
                // Embedded sample paths are stored by their local name only.
                if (SamplePool.isEmbedded(path)) {
                    path = SamplePool.localName(path);
                }

                short len = (short) path.length();
                writeShort(len, out);
                writeAscii(path, out);
                VoiceSettings v = param.voice;
                out.writeByte(v.attackCode);
                out.writeByte(v.rateCode);
                out.writeByte(v.curveShape);
                out.writeByte(v.rateDepth);
                out.writeByte(v.delayCode);
                out.writeByte(v.sustainCode);
                out.writeByte(v.releaseCode);
                out.writeByte(v.levelCode);
                out.writeByte((byte) v.targetIndex);
                writeFloat(v.getLowCut(), out);
                writeFloat(v.getHighCut(), out);
                out.writeByte((byte) v.mode);
            }
        }

    }

    /**
     * Scans the SMPS block of a file for the first sample named sampleName. Several root chunk
     * types are accepted because each can carry a samples block. Throws if no sample has that
     * name.
     */
    public static Sample loadNamedSample(final String url, String sampleName, StatusListener status) {
        ResettableInputStream in = null;
        try {
            in = new ResettableInputStream(new InputStreamProvider() {
                @Override
                public DataInputStream openInputStream() {
                    return PlaybackSessionBase.store.openStream(url);
                }
            });
            String typeCode = "" + (char) in.read() + (char) in.read() + (char) in.read() + (char) in.read();
            if (!"GSSP".equals(typeCode) && !"GSPP".equals(typeCode) && !"GSNP".equals(typeCode)
                && !"GSYP".equals(typeCode)
                && !"GPPP".equals(typeCode) && !"GPCP".equals(typeCode)) {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + typeCode);
            }
            int version = readShort(in);
            if (version > 46) {
                throw new FormatVersionException(
                    "The file you\'re trying to load is from a newer version of the application! Please update the application to the latest version.");
            }
            expectChunk(in, "SMPS");
            int numSamples = readShort(in);
            for (int i = 0; i < numSamples; i++) {
                expectChunk(in, "SMPL");
                int nameLen = readShort(in);
                String name = readString(in, nameLen);
                if (name.equals(sampleName)) {
                    return new Sample(in, false, status);
                }
                // A sample that does not match is skipped by the data size in its audio header,
                // leaving the stream at the next SMPL tag.
                skipBytes(in, AudioFileIo.readHeader(in).dataSize);
            }
            throw new RuntimeException("ERROR: \'" + sampleName + "\' not found in \'" + url + "\'");
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * The stream is not closed here; it is handed to Sample.
     */
    public static Sample openSample(final String url, StatusListener status) {
        ResettableInputStream in = new ResettableInputStream(new InputStreamProvider() {
            @Override
            public DataInputStream openInputStream() {
                return PlaybackSessionBase.store.openStream(url);
            }
        });
        return new Sample(in, status);
    }

    private static void readEnvelope(DataInputStream in, Layer s) throws IOException {
        readLfo(in, s);
        readEffectSettings(in, s);
    }

    /**
     * Each of the two arrays is reset before it is read, then filled with at most as many bytes as
     * it holds. All bytes in the file are still consumed. For example, 40 stored rows into a
     * 32-row layer copies 32 and drops 8. Rows the file lacks keep their reset values.
     */
    private static void readLfo(DataInputStream in, Layer s) throws IOException {
        int numRows = s.cellWidth;
        int numActiveRows = checkLength((byte) in.read());
        s.resetBaseline();
        byte[] rowData = s.baseline;
        byte[] rowBytes = new byte[numActiveRows];
        readFully(in, rowBytes, 0, numActiveRows);
        System.arraycopy(rowBytes, 0, rowData, 0, (numRows >= numActiveRows) ? numActiveRows : numRows);
        s.baseline = rowData;
        int numCols = s.cellStride;
        int numActiveCols = checkLength((byte) in.read());
        s.resetExtra();
        byte[] colData = s.extra;
        byte[] colBytes = new byte[numActiveCols];
        readFully(in, colBytes, 0, numActiveCols);
        System.arraycopy(colBytes, 0, colData, 0, (numCols >= numActiveCols) ? numActiveCols : numCols);
        s.extra = colData;
    }

    /**
     * The row and column counts are single bytes without checkLength, so a negative count reads
     * nothing. Cells outside s.cells are skipped byte for byte to keep the stream aligned.
     */
    private static void readEffectSettings(DataInputStream in, Layer s) throws IOException {
        int r = 0;
        int numRows = (byte) in.read();
        while (r < numRows) {
            int c = 0;
            int numCols = (byte) in.read();
            while (c < numCols) {
                int numActiveLayers = checkLength((byte) in.read());
                if (r < s.cells.length && c < s.cells[r].length) {
                    RecentBuffer rowStorage = s.cells[r][c];
                    readBounded(in, rowStorage.slots, numActiveLayers);
                } else {
                    skipBytes(in, numActiveLayers);
                }
                c++;
            }
            r++;
        }
    }

    /**
     * Two passes over the same stream. The first gathers sample ids and reports any issues. The
     * holder is then disabled, the stream reopened, and the second pass builds the result.
     */
    public static TrackSet readSong(ResettableInputStream origStream, String arrangement, String title,
        StatusListener status) {
        SampleIdHolder sampleIds = new SampleIdHolder();
        readSongBody(origStream, arrangement, title, status, sampleIds);
        if (sampleIds.hasIssues() && status != null) {
            status.onIssues(sampleIds.getIssues());
        }
        sampleIds.disable();

        // Read again from the start with the ids gathered in the first pass.
        origStream.reopen();
        return readSongBody(origStream, arrangement, title, status, sampleIds);
    }

    /**
     * One parse of a song file. The first pass of readSong and the second both run through here,
     * differing only in the state of ids.
     */
    private static TrackSet readSongBody(ResettableInputStream origStream, String arrangement, String title,
        StatusListener statusListener, SampleIdHolder ids) {
        try {
            boolean embedded;
            int version;
            String magic = (char) origStream.read() + "" + (char) origStream.read() + (char) origStream.read()
                + (char) origStream.read();
            if ("GSNR".equals(magic)) {
                embedded = false;
            } else if ("GSNP".equals(magic)) {
                embedded = true;
            } else {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }
            version = readShort(origStream);
            if (version > 46) {
                throw new FormatVersionException(
                    "The file you\'re trying to load is from a newer version of the application! Please update the application to the latest version.");
            }
            if (embedded) {
                readSamplesBlock(origStream, arrangement, statusListener, ids);
            }
            // Files of version 15 and older use the instrument and program layout read by
            // readInstruments.
            if (version <= 15) {
                TrackSet ParamSetLegacy2 = buildSong(readInstruments(origStream), statusListener, ids);
                return ParamSetLegacy2;
            }
            TrackSet ps = new TrackSet(Config.pageSize, Config.lineCount, 0, 0);
            FlagSet2 settings = new FlagSet2();
            // Before version 18 no flags were stored, and all of them default to true.
            if (version < 18) {
                settings.flag1 = true;
                settings.flag2 = true;
                settings.flag4 = true;
                settings.flag5 = true;
                settings.flag3 = true;
                settings.flag6 = true;
                settings.flag7 = true;
                settings.flag8 = true;
                settings.flag9 = true;
                settings.flag10 = true;
            } else {
                // The file order is flag1, flag2, flag4, flag5, flag3, flag6, flag7, flag8, flag9,
                // flag10, not numeric. Each version check below either reads the next boolean or
                // derives the value, so reordering them shifts every later field.
                settings.flag1 = readBoolean(origStream);
                settings.flag2 = readBoolean(origStream);
                if (version < 21) {
                    settings.flag4 = settings.flag2 || settings.flag1;
                } else {
                    settings.flag4 = readBoolean(origStream);
                }
                if (version < 37) {
                    settings.flag5 = false;
                } else {
                    settings.flag5 = readBoolean(origStream);
                }
                if (version < 22) {
                    settings.flag3 = settings.flag2 || settings.flag1;
                } else {
                    settings.flag3 = readBoolean(origStream);
                }
                settings.flag6 = readBoolean(origStream);
                if (version < 21) {
                    settings.flag7 = settings.flag6;
                } else {
                    settings.flag7 = readBoolean(origStream);
                }
                if (version < 37) {
                    settings.flag8 = false;
                } else {
                    settings.flag8 = readBoolean(origStream);
                }
                settings.flag9 = readBoolean(origStream);
                settings.flag10 = readBoolean(origStream);
            }
            ps.settings = settings;
            // Before version 22 there are no selection arrays, so every selection is cleared.
            if (version < 22) {
                int i = 0;
                int len = ps.selectedA.length;
                while (i < len) {
                    ps.selectedA[i] = false;
                    ps.selectedB[i] = false;
                    ps.selectedC[i] = false;
                    ps.selectedD[i] = false;
                    i++;
                }
            } else {
                readBoolArray(origStream, ps.selectedA);
                readBoolArray(origStream, ps.selectedB);
                readBoolArray(origStream, ps.selectedC);
                readBoolArray(origStream, ps.selectedD);
            }
            if (version >= 40) {
                ps.ignoreA = readBoolean(origStream);
                ps.ignoreB = readBoolean(origStream);
                ps.ignoreC = readBoolean(origStream);
                ps.ignoreD = readBoolean(origStream);
            } else {
                ps.ignoreA = false;
                ps.ignoreB = false;
                ps.ignoreC = false;
                ps.ignoreD = false;
            }
            expectChunk(origStream, "PTRK");
            readLfo(origStream, ps.masterTrack);

            int numInstAudio = ps.audioTracks.length;
            int numInstActive = checkLength((byte) origStream.read());
            // Tracks beyond the set's capacity are read into a scratch track and dropped.
            Terrain inst = null;
            for (int i = 0; i < numInstActive; i++) {
                Terrain inst2;
                boolean existing;
                if (i < numInstAudio) {
                    inst2 = ps.audioTracks[i];
                    existing = true;
                } else {
                    if (inst == null) {
                        inst = new Terrain(8, 16, null, null);
                    }
                    inst2 = inst;
                    inst = inst2;
                    existing = false;
                }
                expectChunk(origStream, "ATRK");
                if (version < 21) {
                    inst2.enabled = false;
                } else {
                    inst2.enabled = readBoolean(origStream);
                }
                try {
                    readInstrumentBlock(origStream, inst2, existing, statusListener, ids);
                } catch (SampleException e) {
                    // On a sample failure the tracks are reset before the exception propagates, so
                    // no set is left half loaded.
                    ps.resetTracks();
                    throw e;
                }

                readDrumSettings(origStream, inst2, version);
                readLfo(origStream, inst2);

                // These fix-ups convert values stored by older versions. extra[11] must be derived
                // from extra[9] before extra[9] is changed.
                if (version < 18) {
                    inst2.baseline[27] = 95;
                }
                if (version < 19) {
                    inst2.baseline[0] = convertVolume(inst2.baseline[0]);
                }
                if (version < 28) {
                    inst2.extra[11] = isValueTwo(inst2.extra[9]);
                    inst2.extra[9] = decrementIfAboveOne(inst2.extra[9]);
                }
                Equalizer2Band fx;
                // Files before version 30 have no effect block for each track, so the effects are
                // reset instead of read.
                if (version < 30) {
                    for (Equalizer2Band equalizer2Band : inst2.effects) {
                        fx = equalizer2Band;
                        fx.resetBaseline();
                        fx.resetExtra();
                    }
                } else {
                    int numFx = inst2.effects.length;
                    // The effect count byte is not passed through checkLength, so a negative value
                    // reads no IETR chunks.
                    int numFxActive = (byte) origStream.read();
                    EffectTrack fx2 = null;
                    for (int v = 0; v < numFxActive; v++) {
                        Equalizer2Band fx3;
                        if (v < numFx) {
                            fx3 = inst2.effects[v];
                        } else {
                            if (fx2 == null) {
                                fx2 = new EffectTrack(8, 16, 2, null);
                            }
                            fx3 = fx2;
                        }
                        expectChunk(origStream, "IETR");
                        readEffectParams(origStream, fx3, 2, version);
                    }
                }
            }
            // Audio tracks the file does not fill get the default annotation, reset values and are
            // disabled, so nothing from a previous song remains.
            if (numInstActive < numInstAudio) {
                for (int i2 = numInstActive; i2 < numInstAudio; i2++) {
                    try {
                        Annotation inst3 = PluginFactory.createDefault();
                        Terrain ivt = ps.audioTracks[i2];
                        applyEntry(inst3, ivt, statusListener, ids);
                        ivt.resetBaseline();
                        ivt.resetExtra();
                        ivt.enabled = false;
                        Equalizer2Band fx4 = null;
                        for (Equalizer2Band equalizer2Band2 : ivt.effects) {
                            fx4 = equalizer2Band2;
                            fx4.resetBaseline();
                            fx4.resetExtra();
                        }
                    } catch (SampleException e2) {
                        ps.resetTracks();
                        throw e2;
                    }
                }
            }
            int numPatternTracks = ps.midiTracks.length;
            int numPatternActive = checkLength((byte) origStream.read());
            PatternPlayer fx5 = null;
            for (int i3 = 0; i3 < numPatternActive; i3++) {
                PatternPlayer fx6;
                boolean existing;
                if (i3 < numPatternTracks) {
                    fx6 = ps.midiTracks[i3];
                    existing = true;
                } else {
                    if (fx5 == null) {
                        fx5 = new PatternPlayer(8, 16, null, null);
                    }
                    fx6 = fx5;
                    fx5 = fx6;
                    existing = false;
                }
                expectChunk(origStream, "STRK");
                if (version < 21) {
                    fx6.enabled = false;
                } else {
                    fx6.enabled = readBoolean(origStream);
                }
                fx6.name = readString(origStream, readShort(origStream));
                try {
                    // Channel data is present only from version 25 on.
                    if (version >= 25) {
                        readChannels(origStream, fx6, existing, version, statusListener, ids);
                    }
                } catch (SampleException e3) {
                    ps.resetTracks();
                    throw e3;
                }

                readDrumSettings(origStream, fx6, version);
                readPatchSettings(origStream, fx6, true, true, version);
                Equalizer2Band fx7;
                if (version < 30) {
                    for (Equalizer2Band equalizer2Band3 : fx6.effects) {
                        fx7 = equalizer2Band3;
                        fx7.resetBaseline();
                        fx7.resetExtra();
                    }
                } else {
                    int numFx2 = fx6.effects.length;
                    int numFx2Active = (byte) origStream.read();
                    EffectTrack fx8 = null;
                    for (int k = 0; k < numFx2Active; k++) {
                        Equalizer2Band fx9;
                        if (k < numFx2) {
                            fx9 = fx6.effects[k];
                        } else {
                            if (fx8 == null) {
                                fx8 = new EffectTrack(8, 16, 2, null);
                            }
                            fx9 = fx8;
                        }
                        expectChunk(origStream, "IETR");
                        readEffectParams(origStream, fx9, 2, version);
                    }
                }
            }
            // Pattern tracks the file does not fill are reset and disabled, as are their effects.
            if (numPatternActive < numPatternTracks) {
                for (int i6 = numPatternActive; i6 < numPatternTracks; i6++) {
                    PatternPlayer pt = ps.midiTracks[i6];
                    pt.resetBaseline();
                    pt.resetExtra();
                    pt.enabled = false;
                    Equalizer2Band fx10 = null;
                    for (Equalizer2Band equalizer2Band4 : pt.effects) {
                        fx10 = equalizer2Band4;
                        fx10.resetBaseline();
                        fx10.resetExtra();
                    }
                }
            }
            int numControl = ps.controlTracks.length;
            int numControlActive = (byte) origStream.read();
            EffectTrack fx11 = null;
            for (int i7 = 0; i7 < numControlActive; i7++) {
                EffectTrack fx12;
                if (i7 < numControl) {
                    fx12 = ps.controlTracks[i7];
                } else {
                    if (fx11 == null) {
                        fx11 = new EffectTrack(8, 16, 0, null);
                    }
                    fx12 = fx11;
                    fx11 = fx12;
                }
                expectChunk(origStream, "ETRK");
                readEffectParams(origStream, fx12, 0, version);
            }
            // Before version 17 the file stores exactly one MTRK. The count byte is read and
            // ignored, and aux track 1 is set up in code. This branch needs at least two aux
            // tracks.
            if (version < 17) {
                origStream.read();
                expectChunk(origStream, "MTRK");
                readEffectParams(origStream, ps.auxTracks[0], 1, version);
                ps.auxTracks[1].programIndex = ps.auxTracks[1].synthParams.indexOf("Equalizer (2-Band)");
                ps.auxTracks[1].setBaseParams(50, 50, true, 0, 100);
                ps.auxTracks[1].resetExtra();
            } else {
                int numAux = ps.auxTracks.length;
                int numAuxActive = (byte) origStream.read();
                EffectTrack fx13 = null;
                for (int i8 = 0; i8 < numAuxActive; i8++) {
                    EffectTrack fx14;
                    if (i8 < numAux) {
                        fx14 = ps.auxTracks[i8];
                    } else {
                        if (fx13 == null) {
                            fx13 = new EffectTrack(8, 16, 1, null);
                        }
                        fx14 = fx13;
                        fx13 = fx14;
                    }
                    expectChunk(origStream, "MTRK");
                    readEffectParams(origStream, fx14, 1, version);
                }
            }
            // MMTR is the last block. endPending runs only after a complete parse.
            expectChunk(origStream, "MMTR");
            readLfo(origStream, ps.masterControl);
            SamplePool.endPending();
            return ps;
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                origStream.close();
            } catch (IOException ignore) {
            }
        }

    }

    /**
     * Rejects negative lengths. Because callers pass a byte-cast value, this also rejects counts
     * of 128 or more and the -1 from end of stream.
     */
    private static int checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("ERROR: Corrupt File, invalid length: " + len);
        }
        return len;
    }

    /**
     * Reads up to dest.length bytes and skips the rest of len. For example, len 40 into a 33-byte
     * buffer reads 33 and skips 7. If len is shorter than dest, the rest of dest is left
     * unchanged.
     */
    private static void readBounded(DataInputStream in, byte[] dest, int len) throws IOException {
        int n = Math.min(len, dest.length);
        readFully(in, dest, 0, n);
        if (len > n) {
            skipBytes(in, len - n);
        }
    }

    private static String readString(DataInputStream in, int strLen) throws IOException {
        byte[] fileName = new byte[checkLength(strLen)];
        for (int i = 0; i < strLen; i++) {
            fileName[i] = (byte) in.read();
        }

        // Decoded with the platform default charset.
        return new String(fileName);
    }

    /**
     * Same two-pass scheme as readSong: issues from the first pass are reported before the stream
     * is reopened for the second.
     */
    public static SfzState readProject(ResettableInputStream inStream, String arrangement, boolean allTracks,
        boolean includeFx, StatusListener status) {
        SampleIdHolder sampleIds = new SampleIdHolder();
        readProjectBody(inStream, arrangement, allTracks, includeFx, status, sampleIds);
        if (sampleIds.hasIssues() && status != null) {
            status.onIssues(sampleIds.getIssues());
        }
        sampleIds.disable();
        inStream.reopen();
        return readProjectBody(inStream, arrangement, allTracks, includeFx, status, sampleIds);
    }

}
