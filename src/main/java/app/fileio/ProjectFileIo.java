package app.fileio;

import app.midi.Label;
import app.midi.NoteKey;
import app.plugin.Annotation;
import app.plugin.PluginFactory;
import app.sequencer.Equalizer2Band;
import app.sequencer.Layer;
import app.sequencer.PatternPlayer;
import app.sequencer.ParamPatch;
import app.sequencer.RecentBuffer;
import app.sequencer.Terrain;
import app.sequencer.TileLayer;
import app.sequencer.TrackSet;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import sampler.SamplePool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ProjectFileIo {

    private static Label readLabel(DataInputStream stream) throws IOException {
        Label label = new Label();
        label.setName(readString(stream, readShort(stream)));
        return label;
    }

    private static void writeEnvelope(int length, Layer layer, DataOutputStream out) throws IOException {
        writeLfo(layer, out);
        writeStringTable(length, layer, out);
    }

    public static PatchData readHeader(ResettableInputStream stream) {
        PatchData header = null;
        try {
            String magic = "" + (char) stream.read() + (char) stream.read() + (char) stream.read() + (char) stream.read();
            if (!"GMST".equals(magic)) {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }

            int version = readShort(stream);
            if (version > 46) {
                throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
            }

            header = new PatchData();
            header.startA = readInt(stream);
            header.startB = readInt(stream);

            int countA = readInt(stream);
            header.slotsC = new NoteKey[countA];
            for (int i = 0; i < countA; i++) {
                header.slotsC[i] = readIntTriple(stream);
            }

            header.slotD = readIntTriple(stream);

            int countB = readInt(stream);
            header.slotsE = new NoteKey[countB];
            for (int i = 0; i < countB; i++) {
                header.slotsE[i] = readIntTriple(stream);
            }

            header.slotF = readIntTriple(stream);
            header.slotG = readIntTriple(stream);

            header.byteH = stream.readByte();
            header.byteI = stream.readByte();
            header.byteJ = stream.readByte();
            header.byteK = stream.readByte();
            header.byteL = stream.readByte();

            header.boolM = readBoolean(stream);
            header.boolN = readBoolean(stream);
            header.boolO = readBoolean(stream);

            header.countP = readInt(stream);

            header.envQ = readLabel(stream);
            header.envR = readLabel(stream);
            header.envS = readLabel(stream);
            header.envT = readLabel(stream);

        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return header;
    }

    private static void writeLfo(Layer patch, DataOutputStream out) throws IOException {
        int width = patch.cellWidth;
        out.write((byte) width);
        if (patch.baseline == null) {
            patch.createBaseData();
        }
        out.write(patch.baseline, 0, width);

        int stride = patch.cellStride;
        out.write((byte) stride);
        if (patch.extra == null) {
            patch.createExtraData();
        }
        out.write(patch.extra, 0, stride);
    }

    private static void readBoolArray(DataInputStream stream, boolean[] target) throws IOException {
        int expected = target.length;
        int actual = (byte) stream.read();
        for (int i = 0; i < actual; i++) {
            boolean value = readBoolean(stream);
            if (i < expected) {
                target[i] = value;
            }
        }
        if (actual < expected) {
            for (int i = actual; i < expected; i++) {
                target[i] = false;
            }
        }
    }

    private static void readBounded(ResettableInputStream stream, byte[] target, int length) throws IOException {
        int stored = Math.max(0, Math.min(length, target.length));
        readFully(stream, target, 0, stored);
        for (int i = stored; i < length; i++) {
            stream.read();
        }
    }

    private static RecentBuffer cellAt(RecentBuffer[][] cells, int row, int column) {
        if (row < 0 || row >= cells.length || column < 0 || column >= cells[row].length) {
            return null;
        }
        return cells[row][column];
    }

    private static void writeStringTable(int length, Layer layer, DataOutputStream out) throws IOException {
        out.write((byte) length);
        for (int i = 0; i < length; i++) {
            int rowWidth = layer.cells[i].length;
            out.write((byte) rowWidth);
            for (int j = 0; j < rowWidth; j++) {
                RecentBuffer cell = layer.cells[i][j];
                int slotCount = cell.slots.length;
                out.write((byte) slotCount);
                out.write(cell.slots, 0, slotCount);
            }
        }
    }

    public static TrackSet loadSong(ResettableInputStream stream, String title, String filter, StatusListener listener) {
        SampleIdHolder sampleIds = new SampleIdHolder();
        loadSongInternal(stream, title, filter, listener, sampleIds);
        if (sampleIds.removeMarkedAndCheckMany()) {
            if (listener != null) {
                listener.onProgress(sampleIds.sampleIdCount());
            }
        }
        sampleIds.disable();
        stream.reopen();
        return loadSongInternal(stream, title, filter, listener, sampleIds);
    }

    public static void saveSong(TrackSet song, DataOutputStream out, boolean includeElements, StatusListener listener) {
        try {
            if (includeElements) {
                writeAscii("GSNP", out);
                writeShort((short) 46, out);
                ArrayList<Annotation> elements = SampleCollector.listTrackSamples(song);
                writeEntries(elements, out, listener);
            } else {
                writeAscii("GSNR", out);
                writeShort((short) 46, out);
            }

            FlagSet2 settings = song.settings;
            writeBoolean(settings.flag1, out);
            writeBoolean(settings.flag2, out);
            writeBoolean(settings.flag4, out);
            writeBoolean(settings.flag5, out);
            writeBoolean(settings.flag3, out);
            writeBoolean(settings.flag6, out);
            writeBoolean(settings.flag7, out);
            writeBoolean(settings.flag8, out);
            writeBoolean(settings.flag9, out);
            writeBoolean(settings.flag10, out);

            writeBooleanArray(out, song.selectedA);
            writeBooleanArray(out, song.selectedB);
            writeBooleanArray(out, song.selectedC);
            writeBooleanArray(out, song.selectedD);
            writeBoolean(song.ignoreA, out);
            writeBoolean(song.ignoreB, out);
            writeBoolean(song.ignoreC, out);
            writeBoolean(song.ignoreD, out);

            writeAscii("PTRK", out);
            writeLfo(song.masterTrack, out);

            int audioCount = song.audioTracks.length;
            out.write((byte) audioCount);
            for (int i = 0; i < audioCount; i++) {
                Terrain track = song.audioTracks[i];
                writeAscii("ATRK", out);
                writeBoolean(settings.flag4 ? track.extraFlag : false, out);
                writeBundleName(out, track);
                writeOptionalName(out, track, settings.flag5);
                writeLfo(track, out);
                int effectCount = track.effectSlots.length;
                out.write((byte) effectCount);
                for (int j = 0; j < effectCount; j++) {
                    ParamPatch effect = track.effectSlots[j];
                    writeAscii("IETR", out);
                    writeNamedItem(effect, out);
                }
            }

            int midiCount = song.midiTracks.length;
            out.write((byte) midiCount);
            for (int i = 0; i < midiCount; i++) {
                TileLayer track = song.midiTracks[i];
                writeAscii("STRK", out);
                writeBoolean(settings.flag7 ? track.extraFlag : false, out);

                String title = track.title;
                if (title != null) {
                    writeShort((short) title.length(), out);
                    writeAscii(title, out);
                } else {
                    writeShort((short) 0, out);
                }

                writeParameters(out, track);
                writeOptionalName(out, track, settings.flag8);
                writeTrackList(track, out);
                int effectCount = track.effectSlots.length;
                out.write((byte) effectCount);
                for (int j = 0; j < effectCount; j++) {
                    ParamPatch effect = track.effectSlots[j];
                    writeAscii("IETR", out);
                    writeNamedItem(effect, out);
                }
            }

            int controlCount = song.controlTracks.length;
            out.write((byte) controlCount);
            for (int i = 0; i < controlCount; i++) {
                Equalizer2Band control = song.controlTracks[i];
                writeAscii("ETRK", out);
                writeNamedItem(control, out);
            }

            int auxCount = song.auxTracks.length;
            out.write((byte) auxCount);
            for (int i = 0; i < auxCount; i++) {
                Equalizer2Band aux = song.auxTracks[i];
                writeAscii("MTRK", out);
                writeNamedItem(aux, out);
            }

            writeAscii("MMTR", out);
            writeLfo(song.masterControl, out);

        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    private static TrackSet loadSongInternal(ResettableInputStream stream, String title, String filter, StatusListener listener, SampleIdHolder sampleIds) {
        TrackSet result = null;
        try {
            result = readSong(stream, title, filter, true, listener, sampleIds);
            SamplePool.endPending();
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    private static void writeAscii(String value, DataOutputStream out) throws IOException {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            out.writeByte((byte) value.charAt(i));
        }
    }

    private static TrackSet readSong(ResettableInputStream stream, String filter, String fileName, boolean hasHeader, StatusListener listener, SampleIdHolder sampleIds) throws IOException {
        short version;
        if (hasHeader) {
            String magic = "" + (char) stream.read() + (char) stream.read() + (char) stream.read() + (char) stream.read();
            boolean bundled;
            if ("GSPR".equals(magic)) {
                bundled = false;
            } else if ("GSPP".equals(magic)) {
                bundled = true;
            } else {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }

            version = readShort(stream);
            if (version > 46) {
                throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
            }

            if (bundled) {
                readSamplesBlock(stream, filter, listener, sampleIds);
            }
        } else {
            String magic = "" + (char) stream.read() + (char) stream.read() + (char) stream.read() + (char) stream.read();
            if (!"GSPR".equals(magic)) {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }
            version = readShort(stream);
            if (version > 46) {
                throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
            }
        }

        TrackSet song = PatternPlayer.createSong();
        expectChunk(stream, "PTRN");
        int titleLength = readShort(stream);
        String name = readString(stream, titleLength);
        if (fileName != null) {
            song.title = fileName;
        } else {
            song.title = name;
        }

        if (version < 10) {
            Layer masterTrack = song.masterTrack;
            masterTrack.createBaseData();
            masterTrack.createExtraData();
            byte value = (byte) stream.read();
            masterTrack.baseline[0] = value;
        } else if (version < 18) {
            readBoolean(stream);
        }

        if (version < 18) {
            readBoolean(stream);
            readBoolean(stream);
        }

        song.gain = readFloat(stream);
        song.endTick = (byte) stream.read();
        song.seekTo((byte) stream.read());
        song.scale = (byte) stream.read();
        song.cursor = (byte) stream.read();

        int flagCount = song.flags.length;
        int flagLength = (byte) stream.read();
        for (int i = 0; i < flagLength; i++) {
            boolean flag = readBoolean(stream);
            if (i < flagCount) {
                song.flags[i] = flag;
            }
        }

        song.enabled = readBoolean(stream);

        int audioSelCount = song.audioSelection.length;
        int selectionLength = (byte) stream.read();
        for (int i = 0; i < selectionLength; i++) {
            boolean selected = readBoolean(stream);
            if (i < audioSelCount) {
                song.audioSelection[i] = selected;
            }
        }
        if (selectionLength < audioSelCount) {
            for (int i = selectionLength; i < audioSelCount; i++) {
                song.audioSelection[i] = false;
            }
        }

        int midiSelectionLength = (version >= 15) ? (byte) stream.read() : 0;
        final int midiSelCount = song.midiSelection.length;
        for (int i = 0; i < midiSelectionLength; i++) {
            boolean selected = readBoolean(stream);
            if (i < midiSelCount) {
                song.midiSelection[i] = selected;
            }
        }
        if (midiSelectionLength < midiSelCount) {
            for (int i = midiSelectionLength; i < midiSelCount; i++) {
                song.midiSelection[i] = false;
            }
        }

        if (version < 22) {
            int selLen = song.selectedA.length;
            for (int i = 0; i < selLen; i++) {
                song.selectedA[i] = false;
                song.selectedB[i] = false;
                song.selectedC[i] = false;
                song.selectedD[i] = false;
            }
        } else {
            readBoolArray(stream, song.selectedA);
            readBoolArray(stream, song.selectedB);
            readBoolArray(stream, song.selectedC);
            readBoolArray(stream, song.selectedD);
        }

        if (version >= 40) {
            song.ignoreA = readBoolean(stream);
            song.ignoreB = readBoolean(stream);
            song.ignoreC = readBoolean(stream);
            song.ignoreD = readBoolean(stream);
        } else {
            song.ignoreA = false;
            song.ignoreB = false;
            song.ignoreC = false;
            song.ignoreD = false;
        }

        if (version >= 10) {
            expectChunk(stream, "PTRK");
            readEnvelope(stream, song.masterTrack);
        }

        int audioCount = song.audioTracks.length;
        int audioTracksLength = (byte) stream.read();
        // Tracks beyond the song's capacity are parsed into a shared throwaway instance.
        Terrain placeholderTrack = null;
        for (int i = 0; i < audioTracksLength; i++) {
            Terrain track;
            boolean existing;
            if (i < audioCount) {
                track = song.audioTracks[i];
                existing = true;
            } else {
                if (placeholderTrack == null) {
                    placeholderTrack = new Terrain(8, 16, null, null);
                    placeholderTrack.setRowCount(song.position);
                }
                track = placeholderTrack;
                existing = false;
            }

            expectChunk(stream, "ATRK");
            track.cachedStateA = readBoolean(stream);
            boolean opened = readBoolean(stream);
            if (existing) {
                song.setAudioOpen(i, opened);
            }
            if (version < 18) {
                readBoolean(stream);
            }
            track.visible = readBoolean(stream);
            if (version >= 39) {
                track.offsetValue = readInt(stream);
            } else {
                track.offsetValue = 0;
            }
            if (version < 21) {
                track.extraFlag = false;
            } else {
                track.extraFlag = readBoolean(stream);
            }
            track.mode = (byte) stream.read();
            track.muteFlag = readBoolean(stream);
            try {
                readInstrumentBlock(stream, track, existing, listener, sampleIds);
            } catch (SampleException error) {
                song.resetTracks();
                throw error;
            }
            readDrumSettings(stream, track, version);
            readLfo(stream, track);

            if (version < 18) {
                track.baseline[27] = 1 + 4 + 16 + 64;
            }

            if (version < 19) {
                byte volume = track.baseline[0];
                track.baseline[0] = convertVolume(volume);
            }

            if (version < 28) {
                track.extra[11] = isValueTwo(track.extra[9]);
                track.extra[9] = decrementIfAboveOne(track.extra[9]);
            }

            final int cellCount = (byte) stream.read();
            for (int b = 0; b < cellCount; b++) {
                final int cellWidth = (byte) stream.read();
                for (int h = 0; h < cellWidth; h++) {
                    RecentBuffer cell = cellAt(track.cells, b, h);
                    boolean active = readBoolean(stream);
                    boolean paused = readBoolean(stream);
                    byte mode;
                    if (version >= 35) {
                        mode = (byte) stream.read();
                    } else {
                        mode = (byte) 127;
                    }
                    byte scoreBase;
                    byte scoreExtra;
                    if (version >= 36) {
                        scoreBase = (byte) stream.read();
                        scoreExtra = (byte) stream.read();
                    } else {
                        scoreBase = 0;
                        scoreExtra = 0;
                    }
                    final int slotLength = (byte) stream.read();
                    if (cell != null) {
                        cell.active = active;
                        cell.paused = paused;
                        cell.mode = mode;
                        cell.scoreBase = scoreBase;
                        cell.scoreExtra = scoreExtra;
                        readBounded(stream, cell.slots, slotLength);
                    } else {
                        readBounded(stream, new byte[0], slotLength);
                    }
                }
            }

            if (version < 30) {
                int effectLen = track.effectSlots.length;
                for (int z = 0; z < effectLen; z++) {
                    ParamPatch effect = track.effectSlots[z];
                    effect.createBaseData();
                    effect.createExtraData();
                }
            } else {
                int effectCount = track.effectSlots.length;
                int effectLength = (byte) stream.read();
                Equalizer2Band placeholderEffect = null;
                for (int z1 = 0; z1 < effectLength; z1++) {
                    ParamPatch effect;
                    if (z1 < effectCount) {
                        effect = track.effectSlots[z1];
                    } else {
                        if (placeholderEffect == null) {
                            placeholderEffect = new Equalizer2Band(8, 16, 2, null);
                            placeholderEffect.setRowCount(song.position);
                        }
                        effect = placeholderEffect;
                    }
                    expectChunk(stream, "IETR");
                    readEffectBlock(stream, effect, 2, version);
                }
            }
        }

        if (audioTracksLength < audioCount) {
            for (int i = audioTracksLength; i < audioCount; i++) {
                try {
                    Annotation voice = PluginFactory.createDefault();
                    Terrain track = song.audioTracks[i];
                    applyEntry(voice, track, listener, sampleIds);
                    track.createBaseData();
                    track.createExtraData();
                    track.extraFlag = false;
                    int length = track.effectSlots.length;
                    for (int z = 0; z < length; z++) {
                        ParamPatch effect = track.effectSlots[z];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                } catch (SampleException error) {
                    song.resetTracks();
                    throw error;
                }
            }
        }

        if (version >= 15) {
            byte[] signatureA = new byte[12];
            int midiTrackCount = song.midiTracks.length;
            int midiTracksLength = (byte) stream.read();
            TileLayer placeholderMidi = null;
            for (int i = 0; i < midiTracksLength; i++) {
                TileLayer track;
                boolean existing;
                if (i < midiTrackCount) {
                    track = song.midiTracks[i];
                    existing = true;
                } else {
                    if (placeholderMidi == null) {
                        placeholderMidi = new TileLayer(8, 16, null, null);
                        placeholderMidi.setRowCount(song.position);
                    }
                    track = placeholderMidi;
                    placeholderMidi = track;
                    existing = false;
                }
                expectChunk(stream, "STRK");
                track.highlighted = readBoolean(stream);
                boolean open = readBoolean(stream);
                if (existing) {
                    song.setMidiOpen(i, open);
                }
                if (version < 18) {
                    readBoolean(stream);
                }
                track.visible = readBoolean(stream);
                if (version >= 39) {
                    track.offsetValue = readInt(stream);
                } else {
                    track.offsetValue = 0;
                }
                if (version < 21) {
                    track.extraFlag = false;
                } else {
                    track.extraFlag = readBoolean(stream);
                }
                int labelLength = readShort(stream);
                track.title = readString(stream, labelLength);
                if (version >= 25) {
                    try {
                        readChannels(stream, track, existing, version, listener, sampleIds);
                    } catch (SampleException error) {
                        song.resetTracks();
                        throw error;
                    }
                }
                readDrumSettings(stream, track, version);
                readPatchSettings(stream, track, true, true, version);

                final int cellCount = (byte) stream.read();
                for (int b = 0; b < cellCount; b++) {
                    final int cellWidth = (byte) stream.read();
                    for (int k = 0; k < cellWidth; k++) {
                        RecentBuffer cell = cellAt(track.cells, b, k);
                        int noteCount = readInt(stream);
                        int occupied = (byte) stream.read();
                        int capacity = (cell != null) ? cell.capacity : 0;
                        int limit = Math.max(0, (noteCount > capacity) ? capacity : noteCount);
                        short[] notes = new short[limit];
                        byte[] velocities = new byte[limit];
                        byte[] pans = new byte[limit];
                        byte[] flags = new byte[limit];
                        for (int z = 0; z < occupied; z++) {
                            short note = readShort(stream);
                            if (z < limit) {
                                notes[z] = note;
                            }
                        }
                        int copyLength = Math.min(limit, signatureA.length);
                        int hints = (byte) stream.read();
                        readBounded(stream, signatureA, hints);
                        System.arraycopy(signatureA, 0, velocities, 0, copyLength);
                        int nanos = (byte) stream.read();
                        readBounded(stream, signatureA, nanos);
                        System.arraycopy(signatureA, 0, pans, 0, copyLength);
                        if (version >= 38) {
                            int channels = (byte) stream.read();
                            readBounded(stream, signatureA, channels);
                            System.arraycopy(signatureA, 0, flags, 0, copyLength);
                        } else {
                            for (int z = 0; z < limit; z++) {
                                flags[z] = (byte) 0;
                            }
                        }
                        for (int z = 0; z < limit; z++) {
                            cell.add(notes[z], velocities[z], pans[z], flags[z]);
                        }
                        limit = (byte) stream.read();
                        if (cell != null) {
                            readBounded(stream, cell.slots, limit);
                            if (version < 33) {
                                cell.slots[0] = (byte) -128;
                            }
                        } else {
                            readBounded(stream, new byte[0], limit);
                        }
                    }
                }

                if (version < 30) {
                    int z1 = track.effectSlots.length;
                    for (int k = 0; k < z1; k++) {
                        ParamPatch effect = track.effectSlots[k];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                } else {
                    int effectCount = track.effectSlots.length;
                    int effectLength = (byte) stream.read();
                    Equalizer2Band placeholderEffect = null;
                    for (int z1 = 0; z1 < effectLength; z1++) {
                        ParamPatch effect;
                        if (z1 < effectCount) {
                            effect = track.effectSlots[z1];
                        } else {
                            if (placeholderEffect == null) {
                                placeholderEffect = new Equalizer2Band(8, 16, 2, null);
                                placeholderEffect.setRowCount(song.position);
                            }
                            effect = placeholderEffect;
                        }
                        expectChunk(stream, "IETR");
                        readEffectBlock(stream, effect, 2, version);
                    }
                }
            }

            if (midiTracksLength < midiTrackCount) {
                for (int i = midiTracksLength; i < midiTrackCount; i++) {
                    TileLayer track = song.midiTracks[i];
                    track.createBaseData();
                    track.createExtraData();
                    track.extraFlag = false;
                    int length = track.effectSlots.length;
                    for (int z = 0; z < length; z++) {
                        ParamPatch effect = track.effectSlots[z];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                }
            }
        }

        Equalizer2Band placeholderControl = null;
        int controlCount = song.controlTracks.length;
        int controlLength = (byte) stream.read();
        for (int i = 0; i < controlLength; i++) {
            Equalizer2Band control;
            if (i < controlCount) {
                control = song.controlTracks[i];
            } else {
                if (placeholderControl == null) {
                    placeholderControl = new Equalizer2Band(8, 16, 0, null);
                    placeholderControl.setRowCount(song.position);
                }
                control = placeholderControl;
            }
            expectChunk(stream, "ETRK");
            readEffectBlock(stream, control, 0, version);
        }

        if (version < 17) {
            stream.read();
            expectChunk(stream, "MTRK");
            readEffectBlock(stream, song.auxTracks[0], 1, version);
            song.auxTracks[1].programIndex = song.auxTracks[1].synthParams.findProgram("Equalizer (2-Band)");
            song.auxTracks[1].setBaseParams(50, 50, true, 0, 100);
            song.auxTracks[1].createExtraData();
        } else {
            int auxCount = song.auxTracks.length;
            int auxLength = (byte) stream.read();
            Equalizer2Band placeholderAux = null;
            for (int i1 = 0; i1 < auxLength; i1++) {
                Equalizer2Band auxTrack;
                if (i1 < auxCount) {
                    auxTrack = song.auxTracks[i1];
                } else {
                    if (placeholderAux == null) {
                        placeholderAux = new Equalizer2Band(8, 16, 1, null);
                        placeholderAux.setRowCount(song.position);
                    }
                    auxTrack = placeholderAux;
                }
                expectChunk(stream, "MTRK");
                readEffectBlock(stream, auxTrack, 1, version);
            }
        }

        if (version < 10) {
            int length = (byte) stream.read();
            byte[] dataA = new byte[5];
            readBounded(stream, dataA, length);
            Layer master = song.masterControl;
            byte[] data = new byte[master.cellWidth];
            data[0] = dataA[3];
            data[1] = dataA[4];
            master.baseline = data;
            data = new byte[master.cellStride];
            data[0] = dataA[0];
            data[1] = dataA[2];
            master.extra = data;
        } else {
            expectChunk(stream, "MMTR");
            readEnvelope(stream, song.masterControl);
        }

        return song;
    }

}
