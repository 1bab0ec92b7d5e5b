package app.fileio;

import app.midi.NoteKey;
import app.sequencer.Equalizer2Band;
import app.sequencer.ParamPatch;
import app.sequencer.RecentBuffer;
import app.sequencer.SongEntry;
import app.sequencer.Terrain;
import app.sequencer.TileLayer;
import app.sequencer.TrackSet;
import app.ui.StatusListener;
import sampler.EfxProvider;
import sampler.SamplePool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ProjectFileIo {

    // Reads a little-endian float.
    private static float readFloatLE(InputStream in) throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();

        // InputStream.read returns -1 at end of stream, which sets the sign bit, so ORing the four
        // bytes is negative if any one of them is missing.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else {
            // Byte 1 is the lowest, so the bytes 00 00 80 3F give the bits 0x3F800000, which is
            // 1.0f.
            return Float.intBitsToFloat(((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1)));
        }
    }

    // Writes the array length as one byte, followed by each flag.
    private static void writeBooleanArray(DataOutputStream dos, boolean[] flags) throws IOException {
        int length = flags.length;
        // The count takes one byte, so an array must hold at most 255 flags to be read back with
        // the right length.
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            writeBoolean(flags[i], dos);
        }
    }

    // Reads a little-endian int.
    private static int readIntLE(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else {
            // The shifted bytes never overlap, so adding them is the same as ORing them. ch4 << 24
            // supplies the sign: FF FF FF FF reads as -1.
            return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1));
        }
    }

    public static void exportPattern(TrackSet pattern, DataOutputStream dos, String destination, boolean consolidateInstruments, StatusListener listener) {
        try {
            ProjectFileIo.writePattern(pattern, dos, consolidateInstruments, true, listener);
            if (consolidateInstruments) {
                // Samples are relocated only after the whole pattern has been written without an
                // exception.
                SamplePool.relocateEmbedded(SongUtil.patternSamples(pattern), destination);
            }
        } catch (IOException e) {
            throw asRuntime(e);
        } finally {
            try {
                // The stream is closed on every path, including a failed write. An error from
                // close itself is dropped.
                dos.close();
            } catch (IOException e) {
            }
        }
    }

    // Reads a little-endian short.
    private static short getShort(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();

        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        } else {
            // Byte 1 is the low byte. The cast keeps the sign, so FF 7F gives 32767 and 00 80
            // gives -32768.
            return (short) (((ch2 << 8)) + ((ch1)));
        }
    }

    private static void writePattern(TrackSet pattern, DataOutputStream dos, boolean includeSamples, boolean standalone, StatusListener listener) throws IOException {
        // Header tag and format version; only a standalone pattern file can carry its samples.
        if (standalone) {
            if (includeSamples) {
                ProjectFileIo.writeAscii("GSPP", dos);
                ProjectFileIo.writeShort((short) 46, dos);
                ProjectFileIo.writeEntries(SongUtil.patternSampleEntries(pattern), dos, listener);
            } else {
                ProjectFileIo.writeAscii("GSPR", dos);
                ProjectFileIo.writeShort((short) 46, dos);
            }
        } else {
            // A pattern written inside a song still starts with its own GSPR header and version,
            // but never its samples; writeSong writes those once for the whole song.
            ProjectFileIo.writeAscii("GSPR", dos);
            ProjectFileIo.writeShort((short) 46, dos);
        }

        ProjectFileIo.writeAscii("PTRN", dos);

        String name = pattern.name;
        int nameLength;
        // A null name and an empty name both store a length of 0 with no text after it.
        if (name != null && name.length() > 0) {
            nameLength = name.length();
            ProjectFileIo.writeShort((short) nameLength, dos);
            ProjectFileIo.writeAscii(pattern.name, dos);
        } else {
            ProjectFileIo.writeShort((short) 0, dos);
        }

        ProjectFileIo.writeFloat(pattern.tempo, dos);
        dos.write((byte) pattern.beatsPerBar);
        dos.write((byte) pattern.blockCount);
        dos.write((byte) pattern.stepsPerBeat);
        dos.write((byte) pattern.swing);
        // Same layout as writeBooleanArray: a length byte followed by one flag per element.
        int length = pattern.channelEnabled.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            ProjectFileIo.writeBoolean(pattern.channelEnabled[i], dos);
        }

        writeBoolean(pattern.loopEnabled, dos);
        length = pattern.channelMuted.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.channelMuted[i], dos);
        }

        length = pattern.channelSolo.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.channelSolo[i], dos);
        }

        writeBooleanArray(dos, pattern.laneMuted);
        writeBooleanArray(dos, pattern.laneSolo);
        writeBooleanArray(dos, pattern.laneLocked);
        writeBooleanArray(dos, pattern.laneHidden);
        writeBoolean(pattern.metronomeOn, dos);
        writeBoolean(pattern.followPlayback, dos);
        writeBoolean(pattern.snapToGrid, dos);
        writeBoolean(pattern.autoScroll, dos);
        // The reader depends on this section order: PTRN, PTRK, the ATRK tracks, the STRK tracks,
        // ETRK, MTRK, then MMTR.
        ProjectFileIo.writeAscii("PTRK", dos);
        writeEnvelope(pattern.blockCount, pattern.envelope, dos);
        int trackCount = pattern.terrains.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Terrain terrain = pattern.terrains[track];
            ProjectFileIo.writeAscii("ATRK", dos);
            writeBoolean(terrain.soloed, dos);
            writeBoolean(terrain.armed, dos);
            writeBoolean(terrain.muted, dos);
            writeInt(terrain.order, dos);
            writeBoolean(terrain.locked, dos);
            dos.write((byte) terrain.level);
            writeBoolean(terrain.active, dos);
            writeBundleName(dos, terrain);
            writeOptionalName(dos, terrain, true);
            writeLfo(terrain, dos);
            int blockCount = pattern.blockCount;
            // The block count is repeated for each track. symbolSets must have at least blockCount
            // rows.
            dos.write((byte) blockCount);

            for (int block = 0; block < blockCount; block++) {
                int bufferCount = terrain.symbolSets[block].length;
                dos.write((byte) bufferCount);

                for (int index = 0; index < bufferCount; index++) {
                    RecentBuffer buffer = terrain.symbolSets[block][index];
                    writeBoolean(buffer.active, dos);
                    writeBoolean(buffer.paused, dos);
                    // DataOutputStream.write(int) keeps only the low 8 bits of mode, scoreBase and
                    // scoreExtra.
                    dos.write(buffer.mode);
                    dos.write(buffer.scoreBase);
                    dos.write(buffer.scoreExtra);
                    int slotCount = buffer.slots.length;
                    dos.write((byte) slotCount);
                    // The slots are written as a count byte followed by the raw bytes, so there
                    // can be at most 255 of them.
                    dos.write(buffer.slots, 0, slotCount);
                }
            }

            int insertCount = terrain.inserts.length;
            dos.write((byte) insertCount);

            for (int insert = 0; insert < insertCount; insert++) {
                ParamPatch patch = terrain.inserts[insert];
                ProjectFileIo.writeAscii("IETR", dos);
                writeEffect(pattern.blockCount, patch, dos);
            }
        }

        trackCount = pattern.tileLayers.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            TileLayer layer = pattern.tileLayers[track];
            ProjectFileIo.writeAscii("STRK", dos);
            writeBoolean(layer.soloed, dos);
            writeBoolean(layer.armed, dos);
            writeBoolean(layer.muted, dos);
            writeInt(layer.order, dos);
            writeBoolean(layer.locked, dos);
            String label = layer.label;
            if (label != null && label.length() > 0) {
                int labelLength = label.length();
                writeShort((short) labelLength, dos);
                writeAscii(label, dos);
            } else {
                writeShort((short) 0, dos);
            }

            writeParameters(dos, layer);
            writeOptionalName(dos, layer, true);
            writeTrackList(layer, dos);
            int blockCount = pattern.blockCount;
            dos.write((byte) blockCount);

            for (int block = 0; block < blockCount; block++) {
                int bufferCount = layer.symbolSets[block].length;
                dos.write((byte) bufferCount);

                for (int index = 0; index < bufferCount; index++) {
                    RecentBuffer buffer = layer.symbolSets[block][index];
                    // count is stored once as a full int and again as a byte before each of the
                    // four arrays. keys, tags, stamps and weights must each hold at least count
                    // entries.
                    writeInt(buffer.count, dos);
                    int count = buffer.count;
                    // Each of the four per-entry arrays is preceded by the entry count as a byte.
                    dos.write((byte) count);
                    // When count is 0, only the count byte is written for each array.
                    if (count > 0) {
                        for (int entry = 0; entry < count; entry++) {
                            // Keys are two bytes each and the other arrays one byte each. With
                            // count 3, this buffer writes 4 + (1+6) + 3×(1+3) bytes before the
                            // slots.
                            writeShort(buffer.keys[entry], dos);
                        }
                    }

                    dos.write((byte) count);
                    if (count > 0) {
                        dos.write(buffer.tags, 0, count);
                    }

                    dos.write((byte) count);
                    if (count > 0) {
                        dos.write(buffer.stamps, 0, count);
                    }

                    dos.write((byte) count);
                    if (count > 0) {
                        dos.write(buffer.weights, 0, count);
                    }

                    int slotCount = buffer.slots.length;
                    dos.write((byte) slotCount);
                    dos.write(buffer.slots, 0, slotCount);
                }
            }

            int insertCount = layer.inserts.length;
            dos.write((byte) insertCount);

            for (int insert = 0; insert < insertCount; insert++) {
                ParamPatch patch = layer.inserts[insert];
                ProjectFileIo.writeAscii("IETR", dos);
                writeEffect(pattern.blockCount, patch, dos);
            }
        }

        trackCount = pattern.effects.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Equalizer2Band equalizer = pattern.effects[track];
            ProjectFileIo.writeAscii("ETRK", dos);
            writeEffect(pattern.blockCount, equalizer, dos);
        }

        trackCount = pattern.masterEffects.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Equalizer2Band equalizer = pattern.masterEffects[track];
            ProjectFileIo.writeAscii("MTRK", dos);
            writeEffect(pattern.blockCount, equalizer, dos);
        }

        ProjectFileIo.writeAscii("MMTR", dos);
        writeEnvelope(pattern.blockCount, pattern.masterEnvelope, dos);
    }

    /**
     * Reads three little-endian ints, 12 bytes in all, in the order first, second, third.
     */
    private static NoteKey intTriple(DataInputStream dis) throws IOException {
        NoteKey key = new NoteKey();
        key.first = readIntLE(dis);
        key.second = readIntLE(dis);
        key.third = readIntLE(dis);
        return key;
    }

    public static void writeSong(Song song, DataOutputStream dos, String destination, boolean consolidateInstruments, StatusListener listener) {
        try {
            if (consolidateInstruments) {
                ProjectFileIo.writeAscii("GSSP", dos);
                ProjectFileIo.writeShort((short) 46, dos);
                ProjectFileIo.writeEntries(SongUtil.songSampleEntries(song), dos, listener);
            } else {
                ProjectFileIo.writeAscii("GSSR", dos);
                ProjectFileIo.writeShort((short) 46, dos);
            }

            ProjectFileIo.writeAscii("PTNS", dos);
            // The pattern count takes one byte. Each pattern follows as a complete pattern block.
            dos.write((byte) song.patterns.length);
            TrackSet[] patterns = song.patterns;
            int patternCount = patterns.length;

            for (int i = 0; i < patternCount; i++) {
                // The listener is not passed in, so progress is reported here once per pattern,
                // plus once after the song entries: patternCount + 1 calls in total.
                ProjectFileIo.writePattern(patterns[i], dos, consolidateInstruments, false, null);
                if (listener != null) {
                    listener.onProgress();
                }
            }

            ProjectFileIo.writeAscii("SONG", dos);
            int entryCount = song.entries.length;
            // The entry count is a short, but each patternIndex is a single byte.
            ProjectFileIo.writeShort((short) entryCount, dos);
            SongEntry[] entries = song.entries;

            for (int i = 0; i < entryCount; i++) {
                SongEntry entry = entries[i];
                dos.write((byte) entry.patternIndex);
                writeBoolean(entry.muted, dos);
                writeBoolean(entry.looped, dos);
            }

            if (listener != null) {
                listener.onProgress();
            }
            if (consolidateInstruments) {
                SamplePool.relocateEmbedded(SongUtil.songSamples(song), destination);
            }
        } catch (IOException e) {
            throw asRuntime(e);
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the caller infer T as RuntimeException, so a checked exception
        // escapes without being declared. The RuntimeException return type is never produced; it
        // only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    static class DefaultChannel extends ParamPatch {

        public DefaultChannel(int type, int blocks, int index, EfxProvider provider) {
            super(type, blocks, index, provider);
        }
    }

}
