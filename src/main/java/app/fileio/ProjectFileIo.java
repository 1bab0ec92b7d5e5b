package app.fileio;

import app.midi.NoteKey;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.Equalizer2Band;
import app.sequencer.Layer;
import app.sequencer.PatternPlayer;
import app.sequencer.ParamPatch;
import app.sequencer.RecentBuffer;
import app.sequencer.Terrain;
import app.sequencer.TileLayer;
import app.sequencer.TrackSet;
import app.display.AppSettings;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import sampler.SamplePool;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.io.EOFException;
import java.io.InputStream;
import java.util.HashMap;
import app.audio.SynthAudioSource;
import app.audio.util.FastMath;
import app.collections.IntIntMap;
import app.collections.ObjectList;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.core.TertiaryPlaybackSession;
import app.midi.ChannelMap;
import app.sequencer.BandLayout;
import app.sequencer.BeatEvent;
import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import app.sequencer.EditablePatternGrid;
import app.sequencer.EmulatorCore;
import app.sequencer.EqualizerPanel;
import app.sequencer.EventTimeline;
import app.sequencer.FixedPoint;
import app.sequencer.Frame;
import app.sequencer.GridView;
import app.sequencer.LineTrack;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.PatternGrid;
import app.sequencer.PatternGrid2;
import app.sequencer.PlaybackState;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer3;
import app.sequencer.StateLayer;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEditor;
import app.sequencer.TrackEngine;
import app.ui.InputStreamProvider;
import audio.meter.AudioFileIo;
import sampler.EfxProvider;
import sampler.Sample;
import sampler.SampleBuffer;
import sampler.SampleLoadException;
import synth.VoiceSettings;

/**
 * Reads and writes project, song and sample files.
 *
 * Converts an arrangement into a SynthState and writes the sample and parameter sections of a
 * project bundle.
 */
public class ProjectFileIo {

    /**
     * Reads a short length and that many bytes, then lets ChannelMap.parse fill a new map from the
     * text. writeTextValue writes the same layout from serialize(), so the two must change
     * together.
     */
    private static ChannelMap readLabel(DataInputStream stream) throws IOException {
        ChannelMap label = new ChannelMap();
        label.parse(readString(stream, readShort(stream)));
        return label;
    }

    /**
     * Writes the layer's two parameter arrays through writeLfo and then length rows of its cell
     * table. readEnvelope reads the same two parts in this order. length must not exceed
     * layer.cells.length, and each row's width is taken from the row itself, so rows may differ in
     * width.
     */
    private static void writeEnvelope(int length, Layer layer, DataOutputStream out) throws IOException {
        writeLfo(layer, out);
        writeStringTable(length, layer, out);
    }

    /**
     * Parses a GMST file into a new PatchData in the exact field order save writes: two ints, a
     * counted list of triples, one triple, a second counted list, two more triples, five bytes,
     * three booleans, an int and four text labels. Every failure throws, so a returned value is
     * non-null. The stream is closed in finally whether parsing succeeds or not.
     */
    public static PatchData readHeader(ResettableInputStream stream) {
        PatchData header = null;
        try {
            String magic = "" + (char) stream.read() + (char) stream.read() + (char) stream.read() + (char) stream.read();
            if (!"GMST".equals(magic)) {
                throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + magic);
            }

            // The version is only compared with 46 and is not kept; no field below is gated on it.
            int version = readShort(stream);
            if (version > 46) {
                throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
            }

            header = new PatchData();
            header.startA = readInt(stream);
            header.startB = readInt(stream);

            // The counts are full little-endian ints with no range check. A negative count makes
            // the array allocation throw NegativeArraySizeException, which is not an IOException,
            // so it leaves this method unwrapped after finally has closed the stream.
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

            // These use DataInputStream.readByte, which throws EOFException at end of stream,
            // whereas the bare read() calls used elsewhere return -1 and carry on.
            header.byteH = stream.readByte();
            header.byteI = stream.readByte();
            header.byteJ = stream.readByte();
            header.byteK = stream.readByte();
            header.byteL = stream.readByte();

            // readBoolean treats only the byte 1 as true, so any other stored value, including 2
            // or 255, reads as false.
            header.boolM = readBoolean(stream);
            header.boolN = readBoolean(stream);
            header.boolO = readBoolean(stream);

            // countP is a 4-byte little-endian int, written by save with writeInt.
            header.countP = readInt(stream);

            // The four labels come in the order Q, R, S, T, each as a short length and text,
            // matching the four writeTextValue calls in save.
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

    /**
     * Writes cellWidth as one byte and that many baseline bytes, then cellStride and that many
     * extra bytes. Null arrays are created first, so calling this can change the layer being
     * written. For cellWidth 8 and cellStride 16 it writes 1 + 8 + 1 + 16 = 26 bytes. readLfo and
     * readEffectParams both read this layout, and readLfo's checkLength rejects a width of 128 or
     * more.
     */
    private static void writeLfo(Layer patch, DataOutputStream out) throws IOException {
        int width = patch.cellWidth;
        out.write((byte) width);
        if (patch.baseline == null) {
            patch.createBaseData();
        }
        // write(byte[], off, len) sends only the first width bytes, so baseline must hold at least
        // cellWidth bytes; extra below likewise needs cellStride.
        out.write(patch.baseline, 0, width);

        int stride = patch.cellStride;
        out.write((byte) stride);
        if (patch.extra == null) {
            patch.createExtraData();
        }
        out.write(patch.extra, 0, stride);
    }

    /**
     * Reads a count byte and that many boolean bytes. Values past target.length are consumed and
     * dropped, and slots the file does not cover are cleared. A count of 3 into a 5-slot array
     * sets slots 0 to 2 from the file and 3 and 4 to false. Because the count is a signed byte,
     * 200 reads as -56: no booleans are consumed and every slot is cleared.
     */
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

    /**
     * Overload for ResettableInputStream, which Java picks over the DataInputStream version
     * whenever the argument's static type is ResettableInputStream. It stores min(length,
     * target.length) bytes and then discards the rest one read() at a time, so length 10 into a
     * 4-byte target stores 4 and discards 6. Bytes of target past the stored count keep their old
     * values, and a negative length reads nothing.
     */
    private static void readBounded(ResettableInputStream stream, byte[] target, int length) throws IOException {
        int stored = Math.max(0, Math.min(length, target.length));
        readFully(stream, target, 0, stored);
        for (int i = stored; i < length; i++) {
            stream.read();
        }
    }

    /**
     * Bounds-checked lookup into the jagged cell array. It returns null for a negative index, a
     * row past cells.length or a column past that row's length, and the readers then parse the
     * stored cell without keeping it.
     */
    private static RecentBuffer cellAt(RecentBuffer[][] cells, int row, int column) {
        if (row < 0 || row >= cells.length || column < 0 || column >= cells[row].length) {
            return null;
        }
        return cells[row][column];
    }

    /**
     * Writes length as a byte, then for each of the first length rows its width byte and, per
     * cell, a slot-count byte followed by the raw slots. readEffectSettings reads this table and
     * skips cells the target lacks. For two rows of widths 2 and 3 with 4 slots per cell, the
     * table takes 1 + (1 + 2×5) + (1 + 3×5) = 28 bytes.
     */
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

    /**
     * Reads a standalone pattern file in two passes through loadSongInternal. The first pass, with
     * the holder collecting, notes samples not yet loaded; the holder is then disabled, the stream
     * reopened and the second pass builds the TrackSet that is returned. title and filter go
     * unchanged to both passes.
     */
    public static TrackSet loadSong(ResettableInputStream stream, String title, String filter, StatusListener listener) {
        SampleIdHolder sampleIds = new SampleIdHolder();
        loadSongInternal(stream, title, filter, listener, sampleIds);
        // onProgress receives the number of collected ids as a total, and the second pass calls
        // onStart as each of those samples is attached, so a listener can show progress toward
        // that total.
        if (sampleIds.removeMarkedAndCheckMany()) {
            if (listener != null) {
                listener.onProgress(sampleIds.sampleIdCount());
            }
        }
        sampleIds.disable();
        // loadSongInternal closed the stream in its finally block, so reopen must come before the
        // second pass or every read in it would fail.
        stream.reopen();
        return loadSongInternal(stream, title, filter, listener, sampleIds);
    }

    /**
     * Writes a GSNR or GSNP song in the layout readSongBody parses: root tag and version 46, an
     * optional SMPS block, ten setting flags, four selection arrays, four ignore flags, then PTRK,
     * the ATRK and STRK tracks with their IETR effects, ETRK, MTRK and MMTR. The stream is closed
     * on every exit, and an IOException comes back unchecked through wrapIoException.
     */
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

            // The flags are written in the order readSongBody reads them for version 37 and up;
            // any change here must be matched there or every later field shifts.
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

            // Each array is a length byte followed by one byte per flag, read back with
            // readBoolArray, which clears any slots the file does not cover.
            writeBooleanArray(out, song.selectedA);
            writeBooleanArray(out, song.selectedB);
            writeBooleanArray(out, song.selectedC);
            writeBooleanArray(out, song.selectedD);
            writeBoolean(song.ignoreA, out);
            writeBoolean(song.ignoreB, out);
            writeBoolean(song.ignoreC, out);
            writeBoolean(song.ignoreD, out);

            writeAscii("PTRK", out);
            // The master track gets only its two parameter arrays and no cell table, since
            // readSongBody reads it with readLfo alone.
            writeLfo(song.masterTrack, out);

            int audioCount = song.audioTracks.length;
            // Counts in this format are single bytes; readSongBody passes the audio and pattern
            // counts through checkLength, so they must stay at 127 or below to read back.
            out.write((byte) audioCount);
            for (int i = 0; i < audioCount; i++) {
                Terrain track = song.audioTracks[i];
                writeAscii("ATRK", out);
                // With flag4 clear the enabled state is stored as false, so the reader restores
                // every audio track as disabled whatever its current value.
                writeBoolean(settings.flag4 ? track.enabled : false, out);
                // Each ATRK is the enabled flag, the sample name, the optional name and the
                // parameter arrays, in the order readSongBody reads them with readInstrumentBlock,
                // readDrumSettings and readLfo. No cell data is written for the track.
                writeBundleName(out, track);
                // With flag5 clear the name is written as length 0, which readDrumSettings turns
                // into null.
                writeOptionalName(out, track, settings.flag5);
                writeLfo(track, out);
                int effectCount = track.steps.length;
                out.write((byte) effectCount);
                for (int j = 0; j < effectCount; j++) {
                    ParamPatch effect = track.steps[j];
                    writeAscii("IETR", out);
                    // writeNamedItem stores the effect's name from its provider and its two
                    // parameter arrays, which readEffectParams reads back; no cell table follows
                    // in this format.
                    writeNamedItem(effect, out);
                }
            }

            int midiCount = song.midiTracks.length;
            out.write((byte) midiCount);
            for (int i = 0; i < midiCount; i++) {
                TileLayer track = song.midiTracks[i];
                writeAscii("STRK", out);
                // flag7 gates the running state the same way flag4 gates enabled for audio tracks.
                writeBoolean(settings.flag7 ? track.running : false, out);

                // A null title is written as length 0; readSongBody reads it back as an empty
                // string, not null, because readString of length 0 returns "".
                String title = track.title;
                if (title != null) {
                    writeShort((short) title.length(), out);
                    writeAscii(title, out);
                } else {
                    writeShort((short) 0, out);
                }

                // writeParameters, writeOptionalName and writeTrackList must stay in this order,
                // matching readChannels, readDrumSettings and readPatchSettings in readSongBody.
                writeParameters(out, track);
                writeOptionalName(out, track, settings.flag8);
                writeTrackList(track, out);
                int effectCount = track.steps.length;
                out.write((byte) effectCount);
                for (int j = 0; j < effectCount; j++) {
                    ParamPatch effect = track.steps[j];
                    writeAscii("IETR", out);
                    writeNamedItem(effect, out);
                }
            }

            // Control and aux tracks are written as ETRK and MTRK named items only; readSongBody
            // reads their counts as signed bytes without checkLength.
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
            // MMTR is the last block, and the master control, like the master track, gets only its
            // two parameter arrays.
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

    /**
     * One pass of loadSong. SamplePool.endPending runs only when readSong returns normally. The
     * stream is closed in finally on every path, which is why loadSong reopens it between passes.
     */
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

    /**
     * Writes one byte per char through a cast that keeps the low 8 bits, so characters above
     * U+00FF lose their high byte. Because one byte goes out per char, String.length() is also the
     * byte count that readers pass to readString.
     */
    private static void writeAscii(String value, DataOutputStream out) throws IOException {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            out.writeByte((byte) value.charAt(i));
        }
    }

    /**
     * Parses one pattern into a TrackSet from PatternPlayer.createDefaultSettings. With hasHeader
     * the root tag may be GSPR or GSPP, and GSPP is followed by a samples block read with filter
     * as its directory; without it only GSPR is accepted and no samples block is read, as
     * readSongFile needs. Fields follow writePattern's order, with version checks supplying values
     * older files lack. A non-null fileName replaces the stored title.
     */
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

        // The array lengths of this default set, not the counts in the file, decide how many
        // tracks, flags and selections are kept; surplus stored entries are read and dropped.
        TrackSet song = PatternPlayer.createDefaultSettings();
        expectChunk(stream, "PTRN");
        // The stored title is read even when fileName overrides it, so the following fields stay
        // aligned.
        int titleLength = readShort(stream);
        String name = readString(stream, titleLength);
        if (fileName != null) {
            song.title = fileName;
        } else {
            song.title = name;
        }

        // Before version 10 a single byte here is the master track's first baseline value, set
        // after both arrays are reset; versions 10 to 17 hold a boolean in its place that is read
        // and dropped.
        if (version < 10) {
            Layer masterTrack = song.masterTrack;
            masterTrack.createBaseData();
            masterTrack.createExtraData();
            byte value = (byte) stream.read();
            masterTrack.baseline[0] = value;
        } else if (version < 18) {
            readBoolean(stream);
        }

        // Files before version 18 carry two more booleans here, which are read and discarded.
        if (version < 18) {
            readBoolean(stream);
            readBoolean(stream);
        }

        // Gain is a little-endian float, followed by four bytes that writePattern writes as
        // endTick, position, scale and cursor; the position byte goes through seekTo rather than a
        // field write.
        song.gain = readFloat(stream);
        song.endTick = (byte) stream.read();
        song.seekTo((byte) stream.read());
        song.scale = (byte) stream.read();
        song.cursor = (byte) stream.read();

        int flagCount = song.flags.length;
        // Same count-and-drop scheme as readBoolArray, except that flags past the stored count
        // keep their current values instead of being cleared.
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

        // The MIDI selection array exists from version 15. Older files give a count of 0, so the
        // clearing loop below resets every slot.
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

        // Before version 22 the four selection arrays are absent and are cleared; the loop indexes
        // all four by selectedA's length.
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

        // From version 10 the master track has a PTRK chunk with its parameter arrays and cell
        // table, read by readEnvelope.
        if (version >= 10) {
            expectChunk(stream, "PTRK");
            readEnvelope(stream, song.masterTrack);
        }

        int audioCount = song.audioTracks.length;
        // The count is a signed byte without checkLength, so a stored value above 127 reads as
        // negative and no ATRK chunk is parsed; every audio track then takes the defaults below.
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
                    // The scratch track's row count is set from song.position before any data is
                    // read into it, and it is then reused for every surplus track.
                    placeholderTrack.setRowCount(song.position);
                }
                track = placeholderTrack;
                existing = false;
            }

            expectChunk(stream, "ATRK");
            track.cachedStateA = readBoolean(stream);
            // The open state is applied with setAudioOpen only for tracks the song owns; for the
            // scratch track the byte is just consumed.
            boolean opened = readBoolean(stream);
            if (existing) {
                song.setAudioOpen(i, opened);
            }
            if (version < 18) {
                readBoolean(stream);
            }
            track.muted = readBoolean(stream);
            // Swing level is a 4-byte int from version 39; older files load 0.
            if (version >= 39) {
                track.swingLevel = readInt(stream);
            } else {
                track.swingLevel = 0;
            }
            if (version < 21) {
                track.enabled = false;
            } else {
                track.enabled = readBoolean(stream);
            }
            // cursor and running follow in the order writePattern writes them, after the swing int
            // and the enabled flag.
            track.cursor = (byte) stream.read();
            track.running = readBoolean(stream);
            // readInstrumentBlock attaches the sample only when existing is true, so the scratch
            // track never loads one.
            try {
                readInstrumentBlock(stream, track, existing, listener, sampleIds);
            } catch (SampleException error) {
                // A sample failure resets every track of the song before the exception propagates,
                // so no half-built song is returned.
                song.resetTracks();
                throw error;
            }
            // readDrumSettings reads the optional name from version 37, then readLfo reads the two
            // parameter arrays that the version adjustments below change.
            readDrumSettings(stream, track, version);
            readLfo(stream, track);

            // For files before version 18, baseline[27] is set to 1 + 4 + 16 + 64, which is 85.
            if (version < 18) {
                track.baseline[27] = 1 + 4 + 16 + 64;
            }

            // For files before version 19 the first baseline byte is passed through convertVolume
            // after readLfo has loaded it.
            if (version < 19) {
                byte volume = track.baseline[0];
                track.baseline[0] = convertVolume(volume);
            }

            // For versions below 28, extra[11] becomes 1 exactly when extra[9] was 2, then
            // extra[9] drops by one if it is 2 or more. Stored 2 gives extra[11] 1 and extra[9] 1;
            // stored 3 gives 0 and 2. Swapping the two lines would test the already-changed value.
            if (version < 28) {
                track.extra[11] = isValueTwo(track.extra[9]);
                track.extra[9] = decrementIfAboveOne(track.extra[9]);
            }

            // Cells come from cellAt, so coordinates outside the track's grid still have their
            // bytes consumed and dropped.
            final int cellCount = (byte) stream.read();
            for (int b = 0; b < cellCount; b++) {
                final int cellWidth = (byte) stream.read();
                for (int h = 0; h < cellWidth; h++) {
                    RecentBuffer cell = cellAt(track.cells, b, h);
                    boolean active = readBoolean(stream);
                    boolean paused = readBoolean(stream);
                    byte mode;
                    // mode is stored from version 35 and otherwise defaults to 127; the two score
                    // bytes exist from version 36 and otherwise default to 0.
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
                    // readBounded stores at most cell.slots.length bytes and discards the rest; a
                    // shorter stored run leaves the tail of slots with its earlier values.
                    final int slotLength = (byte) stream.read();
                    if (cell != null) {
                        cell.active = active;
                        cell.paused = paused;
                        cell.mode = mode;
                        cell.scoreBase = scoreBase;
                        cell.scoreExtra = scoreExtra;
                        readBounded(stream, cell.slots, slotLength);
                    } else {
                        // A zero-length target makes readBounded discard all slotLength bytes.
                        readBounded(stream, new byte[0], slotLength);
                    }
                }
            }

            // Files before version 30 have no per-track effect section, so each effect's arrays
            // are reset instead of read.
            if (version < 30) {
                int effectLen = track.steps.length;
                for (int z = 0; z < effectLen; z++) {
                    ParamPatch effect = track.steps[z];
                    effect.createBaseData();
                    effect.createExtraData();
                }
            } else {
                int effectCount = track.steps.length;
                // Signed effect count byte; surplus IETR entries are parsed into one scratch
                // Equalizer2Band, created lazily with song.position rows and reused.
                int effectLength = (byte) stream.read();
                Equalizer2Band placeholderEffect = null;
                for (int z1 = 0; z1 < effectLength; z1++) {
                    ParamPatch effect;
                    if (z1 < effectCount) {
                        effect = track.steps[z1];
                    } else {
                        if (placeholderEffect == null) {
                            placeholderEffect = new Equalizer2Band(8, 16, 2, null);
                            placeholderEffect.setRowCount(song.position);
                        }
                        effect = placeholderEffect;
                    }
                    expectChunk(stream, "IETR");
                    // readEffectBlock reads the effect name, its two parameter arrays and its cell
                    // table, the layout writeEffect writes.
                    readEffectBlock(stream, effect, 2, version);
                }
            }
        }

        // Audio tracks the file does not cover get the default plugin, reset arrays, enabled false
        // and reset effects, so none of their previous content stays.
        if (audioTracksLength < audioCount) {
            for (int i = audioTracksLength; i < audioCount; i++) {
                try {
                    // createDefault gives a fresh default annotation for each track; applyEntry
                    // either notes its name or attaches it, depending on the holder's state.
                    Annotation voice = PluginFactory.createDefault();
                    Terrain track = song.audioTracks[i];
                    applyEntry(voice, track, listener, sampleIds);
                    track.createBaseData();
                    track.createExtraData();
                    track.enabled = false;
                    int length = track.steps.length;
                    for (int z = 0; z < length; z++) {
                        ParamPatch effect = track.steps[z];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                } catch (SampleException error) {
                    song.resetTracks();
                    throw error;
                }
            }
        }

        // Pattern tracks exist from version 15. Older files skip this section and leave the MIDI
        // tracks as createDefaultSettings made them.
        if (version >= 15) {
            // signatureA is a 12-byte scratch buffer reused for the three per-note byte arrays of
            // every cell in this section.
            byte[] signatureA = new byte[12];
            int midiTrackCount = song.midiTracks.length;
            // Signed count byte without checkLength; surplus STRK entries go to one scratch
            // TileLayer with song.position rows.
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
                // The highlight flag, the open flag, mute, swing and running come in the order
                // writePattern writes an STRK.
                track.highlighted = readBoolean(stream);
                boolean open = readBoolean(stream);
                if (existing) {
                    song.setMidiOpen(i, open);
                }
                if (version < 18) {
                    readBoolean(stream);
                }
                track.muted = readBoolean(stream);
                if (version >= 39) {
                    track.swingLevel = readInt(stream);
                } else {
                    track.swingLevel = 0;
                }
                if (version < 21) {
                    track.running = false;
                } else {
                    track.running = readBoolean(stream);
                }
                int labelLength = readShort(stream);
                track.title = readString(stream, labelLength);
                // Channel data is stored from version 25; a sample failure while attaching resets
                // the song's tracks before it propagates.
                if (version >= 25) {
                    try {
                        readChannels(stream, track, existing, version, listener, sampleIds);
                    } catch (SampleException error) {
                        song.resetTracks();
                        throw error;
                    }
                }
                readDrumSettings(stream, track, version);
                // readPatchSettings reads the two parameter arrays, the ordering ints and the
                // envelope map, then adjusts values from older versions; the two true flags keep
                // the loaded baseline and extra values.
                readPatchSettings(stream, track, true, true, version);

                final int cellCount = (byte) stream.read();
                for (int b = 0; b < cellCount; b++) {
                    final int cellWidth = (byte) stream.read();
                    for (int k = 0; k < cellWidth; k++) {
                        RecentBuffer cell = cellAt(track.cells, b, k);
                        // Each cell begins with its entry count as a full int, then a byte count
                        // for the note shorts that follow.
                        int noteCount = readInt(stream);
                        int occupied = (byte) stream.read();
                        int capacity = (cell != null) ? cell.capacity : 0;
                        // limit is the stored count clamped to the cell's capacity, or 0 when the
                        // cell is out of range. With noteCount 20 and capacity 16, 16 entries are
                        // kept; Math.max stops a negative count from sizing the arrays.
                        int limit = Math.max(0, (noteCount > capacity) ? capacity : noteCount);
                        short[] notes = new short[limit];
                        byte[] velocities = new byte[limit];
                        byte[] pans = new byte[limit];
                        byte[] flags = new byte[limit];
                        // The loop is bounded by the stored byte count, not by limit, so every
                        // stored short is consumed while only the first limit are kept.
                        for (int z = 0; z < occupied; z++) {
                            short note = readShort(stream);
                            if (z < limit) {
                                notes[z] = note;
                            }
                        }
                        // copyLength caps each copy at the 12-byte scratch size as well as at
                        // limit.
                        int copyLength = Math.min(limit, signatureA.length);
                        int hints = (byte) stream.read();
                        // Each per-note byte array is a count byte and its bytes; readBounded
                        // keeps at most 12 in the scratch buffer and skips the rest.
                        readBounded(stream, signatureA, hints);
                        System.arraycopy(signatureA, 0, velocities, 0, copyLength);
                        int nanos = (byte) stream.read();
                        readBounded(stream, signatureA, nanos);
                        System.arraycopy(signatureA, 0, pans, 0, copyLength);
                        // A third per-note byte array exists from version 38; older files get
                        // zeros.
                        if (version >= 38) {
                            int channels = (byte) stream.read();
                            readBounded(stream, signatureA, channels);
                            System.arraycopy(signatureA, 0, flags, 0, copyLength);
                        } else {
                            for (int z = 0; z < limit; z++) {
                                flags[z] = (byte) 0;
                            }
                        }
                        // When cell is null, limit is 0 and add is never called.
                        for (int z = 0; z < limit; z++) {
                            cell.add(notes[z], velocities[z], pans[z], flags[z]);
                        }
                        // limit is reused here for the cell's slot length.
                        limit = (byte) stream.read();
                        if (cell != null) {
                            readBounded(stream, cell.slots, limit);
                            // Files before version 33 get slots[0] forced to -128 after the stored
                            // value is loaded.
                            if (version < 33) {
                                cell.slots[0] = (byte) -128;
                            }
                        } else {
                            readBounded(stream, new byte[0], limit);
                        }
                    }
                }

                if (version < 30) {
                    int z1 = track.steps.length;
                    for (int k = 0; k < z1; k++) {
                        ParamPatch effect = track.steps[k];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                } else {
                    int effectCount = track.steps.length;
                    // Same effect loop as for audio tracks: signed count, surplus entries parsed
                    // into one scratch patch.
                    int effectLength = (byte) stream.read();
                    Equalizer2Band placeholderEffect = null;
                    for (int z1 = 0; z1 < effectLength; z1++) {
                        ParamPatch effect;
                        if (z1 < effectCount) {
                            effect = track.steps[z1];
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

            // Pattern tracks the file does not cover are reset, stopped and have their effects
            // reset.
            if (midiTracksLength < midiTrackCount) {
                for (int i = midiTracksLength; i < midiTrackCount; i++) {
                    TileLayer track = song.midiTracks[i];
                    track.createBaseData();
                    track.createExtraData();
                    track.running = false;
                    int length = track.steps.length;
                    for (int z = 0; z < length; z++) {
                        ParamPatch effect = track.steps[z];
                        effect.createBaseData();
                        effect.createExtraData();
                    }
                }
            }
        }

        Equalizer2Band placeholderControl = null;
        int controlCount = song.controlTracks.length;
        // Signed control count without checkLength; surplus ETRK entries go to one scratch
        // Equalizer2Band of type 0.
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

        // Same legacy layout as readSongBody handles: one stored MTRK for aux track 0, with aux
        // track 1 set up in code instead of from the file.
        if (version < 17) {
            stream.read();
            expectChunk(stream, "MTRK");
            readEffectBlock(stream, song.auxTracks[0], 1, version);
            // The program index is looked up by effect name in aux track 1's own provider, then
            // setBaseParams(50, 50, true, 0, 100) and createExtraData give it fixed values.
            song.auxTracks[1].programIndex = song.auxTracks[1].synthParams.indexOfEffect("Equalizer (2-Band)");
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

        // Before version 10 the master control is a count byte and up to five bytes. Bytes 3 and 4
        // go to baseline 0 and 1, bytes 0 and 2 to extra 0 and 1, and byte 1 is dropped; stored
        // bytes past five are skipped, and bytes the file lacks stay 0.
        if (version < 10) {
            int length = (byte) stream.read();
            byte[] dataA = new byte[5];
            readBounded(stream, dataA, length);
            Layer master = song.masterControl;
            // Fresh arrays of cellWidth and cellStride bytes replace the layer's arrays, so both
            // sizes must be at least 2.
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
    /**
     * Writes a project, with samples embedded when includeSamples is set. The stream is always
     * closed here, even on failure, so callers must not write to it afterwards. An IOException is
     * rethrown unchecked.
     */
    public static void writeProject(SfzState state, DataOutputStream out, boolean includeSamples, StatusListener status) {
        try {
            // s is the synth layer, written as PRMS: the block readRoot reads with readChannels,
            // readPatchSettings and its IETR loop.
            TrackEditor s = state.synth;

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
            // writeParameters and writeTrackList produce exactly the bytes readChannels and
            // readPatchSettings consume, in that order.
            writeParameters(out, s);
            writeTrackList(s, out);
            int numInst = s.steps.length;
            // Counts are written as one byte, so only the low 8 bits survive. Readers that use
            // checkLength reject counts from 128 to 255.
            out.write((byte) numInst);
            for (int i = 0; i < numInst; i++) {
                ParamPatch inst = s.steps[i];
                writeAscii("IETR", out);
                writeNamedItem(inst, out);
            }

            // -- Container tracks (PTRK, ETRK, MTRK) --
            writeAscii("PTRK", out);
            // The PTRK, ETRK, MTRK and MMTR blocks must stay in this order, because readSongBody
            // expects each chunk tag in turn.
            writeLfo(state.info, out);

            // state.chunks entries are written as ETRK; readRoot reads them only when its track
            // block is requested and the version is 14 or more.
            int numControl = state.chunks.length;
            out.write((byte) numControl);
            for (int i = 0; i < numControl; i++) {
                ParamPatch track = state.chunks[i];
                writeAscii("ETRK", out);
                writeNamedItem(track, out);
            }

            // presetChunks go out as MTRK entries, read back by readRoot into an array sized by
            // the engine rather than by this count.
            int numAux = state.presetChunks.length;
            out.write((byte) numAux);
            for (int i = 0; i < numAux; i++) {
                ParamPatch track = state.presetChunks[i];
                writeAscii("MTRK", out);
                writeNamedItem(track, out);
            }

            // -- MMTR block --
            writeAscii("MMTR", out);
            // state.header gets only its two parameter arrays; readRoot reads MMTR into a new
            // EditablePatternGrid with readLfo.
            writeLfo(state.header, out);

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
     * Single pass: the sample id holder is disabled before reading. Reads up to EmulatorCore.threshold
     * track sets; any entries beyond that are still parsed, so the stream stays in step, and then
     * dropped.
     */
    public static Arrangement readSongFile(ResettableInputStream origStream, String arrangement, String title, StatusListener status) {
        int numSlots = EmulatorCore.threshold;
        SampleIdHolder sampleIds = new SampleIdHolder();
        // Disabling the holder before any read makes this a single pass: samples are attached as
        // each pattern is read, and no ids are collected.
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

            // This version gates the SONG block below; each embedded pattern carries its own
            // version short.
            int version = readShort(origStream);
            if (version > 46) {
                throw new FormatVersionException(
                    "The file you\'re trying to load is from a newer version of the application! Please update the application to the latest version.");
            }

            if (embedded) {
                // arrangement is passed as the directory for embedded samples.
                readSamplesBlock(origStream, arrangement, status, sampleIds);
            }
            // template may be null; every fallback below then stores null in its slot.
            PatternPlayer template = TertiaryPlaybackSession.tertiaryWindow;

            Arrangement song = new Arrangement();
            song.title = title;

            expectChunk(origStream, "PTNS");
            // The byte cast limits counts to 0..127. A higher count, or end of stream, reads as
            // negative and checkLength rejects it.
            int numSongs = checkLength((byte) origStream.read());
            // The array is sized by numSlots, so a file with fewer patterns still yields a
            // full-length array.
            TrackSet[] songs = new TrackSet[numSlots];
            for (int i = 0; i < numSongs; i++) {
                try {
                    // Each embedded pattern has its own GSPR header and version, read with
                    // hasHeader false, so no samples block is expected inside it. The null
                    // fileName keeps the stored title.
                    TrackSet ts = readSong(origStream, null, null, false, null, sampleIds);
                    // Patterns past numSlots are read fully so the stream stays aligned, but are
                    // neither stored nor reported.
                    if (i < numSlots) {
                        songs[i] = ts;
                        if (status != null)
                            status.onStart();
                    }
                } catch (SampleException e) {
                    // A sample failure caused by a SampleLoadException aborts the whole load. Any other
                    // failure in an entry puts a fresh template track set in its place and marks
                    // the song dirty.
                    if (e.getCause() instanceof SampleLoadException) {
                        throw e;
                    }
                    if (i < numSlots) {
                        // With no track template, the slot is left null.
                        songs[i] = (template != null) ? template.newSettings() : null;
                        song.dirty = true;
                    }
                } catch (Exception e) {
                    // Any other exception, including a chunk mismatch inside the pattern, takes
                    // the same fallback for slots within range.
                    if (i < numSlots) {
                        songs[i] = (template != null) ? template.newSettings() : null;
                        song.dirty = true;
                    }
                }
            }
            // Slots the file does not fill get a fresh track set.
            if (numSongs < numSlots) {
                for (int i = numSongs; i < numSlots; i++) {
                    songs[i] = (template != null) ? template.newSettings() : null;
                    if (status != null) {
                        status.onStart();
                    }
                }
            }
            song.tracks = songs;

            // If the SONG block fails to parse, the tracks are still returned, events stays unset
            // and the song is marked dirty.
            try {
                expectChunk(origStream, "SONG");
                // The moment count is a signed short. A negative value makes the allocation throw,
                // which the catch below turns into a dirty song with events unset.
                int numMoments = readShort(origStream);
                PlaybackState[] moments = new PlaybackState[numMoments];
                for (int i = 0; i < numMoments; i++) {
                    PlaybackState m = new PlaybackState();
                    moments[i] = m;
                    // The pattern index is a single byte, so stored values above 127 read as
                    // negative.
                    m.index = (byte) origStream.read();
                    // Files before version 4 carry only the index byte for each moment.
                    if (version >= 4) {
                        m.immediate = readBoolean(origStream);
                        m.keepPosition = readBoolean(origStream);
                    } else {
                        m.immediate = false;
                        m.keepPosition = false;
                    }
                }
                // events is assigned only after every moment has been read.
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

        // Both counts are single bytes; readPatchSettings reads them as signed bytes, so only
        // counts up to 127 read back.
        int numTrackOrder = s.ordering.length;
        out.write((byte) numTrackOrder);
        for (int i = 0; i < numTrackOrder; i++) {
            writeInt(s.ordering[i], out);
        }

        IntIntMap orderMap = s.envelope;
        int mapSize = orderMap.size;
        out.write((byte) mapSize);
        for (int i = 0; i < mapSize; i++) {
            // The first size entries of the map's keys and values arrays are written as pairs, key
            // first.
            writeInt(orderMap.keys[i], out);
            writeInt(orderMap.values[i], out);
        }
    }

    /**
     * Legacy reader for files of version 15 and older. Every entry in the file is consumed, even
     * past EmulatorCore.pageSize, so later chunks stay aligned. Slots past that limit stay null.
     */
    private static InstrumentBlock readInstruments(DataInputStream in) throws IOException {
        expectChunk(in, "SMPE");
        int numInsts = EmulatorCore.pageSize;
        // checkLength rejects a count byte of 128 or more, or end of stream.
        int numInsts2 = checkLength((byte) in.read());
        Annotation[] instruments = new Annotation[numInsts2];
        for (int i = 0; i < numInsts2; i++) {
            // The name is read for every entry so the stream stays aligned, even when the slot is
            // not kept.
            int nameLen = readShort(in);
            String instrumentName = readString(in, nameLen);
            if (i < numInsts) {
                Annotation inst;
                try {
                    // An unknown instrument name falls back to the default annotation rather than
                    // failing the load.
                    inst = PluginFactory.fromPath(instrumentName);
                } catch (RuntimeException badName) {
                    inst = PluginFactory.createDefault();
                }
                instruments[i] = inst;
            }
        }

        expectChunk(in, "PRMS");
        int numPrograms = EmulatorCore.pageSize;
        // This count is not passed through checkLength. A byte of 128 or more reads as negative,
        // leaving programs null and reading no entries.
        int programCount = (byte) in.read();
        byte[][] programs = null;
        if (programCount > 0) {
            // The array is sized by the stored count, and slots at pageSize or above stay null.
            programs = new byte[programCount][];
            for (int i = 0; i < programCount; i++) {
                // Lengths of 128 or more are rejected here.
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

        int numSynthParams = EmulatorCore.pageSize;
        // The synth settings count follows the same signed scheme as the program count; a value of
        // 0 or less leaves synthParams null.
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

        // The three arrays go to buildSong, which treats null program or settings arrays as absent
        // and creates fresh data instead.
        return new InstrumentBlock(instruments, programs, synthParams);
    }

    /**
     * For each target list: a short count, then per frame a short path length, the path, nine
     * settings bytes, two floats and a mode byte. The reader must use this same field order.
     */
    private static void writeParameters(DataOutputStream out, TrackEditor s) throws IOException {
        ObjectList<Frame>[] targetLists = s.blockLists;
        int numTargets = targetLists.length;
        // The list count and each list's size are shorts, read back by readChannels with
        // readShort.
        writeShort((short) numTargets, out);
        for (int listIdx = 0; listIdx < numTargets; listIdx++) {
            ObjectList targetList = targetLists[listIdx];
            int numParams = targetList.size;
            writeShort((short) numParams, out);
            for (int paramIdx = 0; paramIdx < numParams; paramIdx++) {
                // Reads the raw backing array cast to Frame[]; only the first size entries are
                // written.
                Frame param = ((Frame[]) targetList.items)[paramIdx];
                String path = param.currentValue.name;
                // Embedded sample paths are stored by their local name only.
                if (SamplePool.isEmbedded(path)) {
                    path = SamplePool.stripParentPath(path);
                }

                short len = (short) path.length();
                writeShort(len, out);
                writeAscii(path, out);
                // The writer always includes the rate depth byte, which readChannels reads from
                // version 26.
                VoiceSettings v = param.frame;
                out.writeByte(v.attackCode);
                out.writeByte(v.rateCode);
                out.writeByte(v.curveShape);
                out.writeByte(v.rateDepth);
                out.writeByte(v.delayCode);
                out.writeByte(v.sustainCode);
                out.writeByte(v.releaseCode);
                out.writeByte(v.levelCode);
                out.writeByte((byte) v.targetIndex);
                // Both cut values are little-endian floats from the getters; readChannels restores
                // them only in the applying pass.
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
                    return AppSettings.userProfile.openStream(url);
                }
            });
            // Every accepted tag is one whose writer puts an SMPS block right after the version.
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
            // The sample count is a signed short; a negative value reads no entries and falls
            // through to the not-found error.
            int numSamples = readShort(in);
            for (int i = 0; i < numSamples; i++) {
                expectChunk(in, "SMPL");
                int nameLen = readShort(in);
                String name = readString(in, nameLen);
                if (name.equals(sampleName)) {
                    // The Sample is built before finally closes in, so it must read what it needs
                    // during construction.
                    return new Sample(in, false, status);
                }
                // A sample that does not match is skipped by the data size in its audio header,
                // leaving the stream at the next SMPL tag.
                skipBytes(in, AudioFileIo.readHeader(in).dataLength);
            }
            // Reached when no entry matched; the finally block still closes the stream.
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
                return AppSettings.userProfile.openStream(url);
            }
        });
        // Unlike loadNamedSample, no root tag or SMPS block is read; the stream is handed to
        // Sample from its first byte.
        return new Sample(in, status);
    }

    /**
     * Reads what writeEnvelope writes: the two parameter arrays through readLfo, then the cell
     * table through readEffectSettings.
     */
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
        // The row count must be 0 to 127; checkLength rejects a higher byte or end of stream.
        int numActiveRows = checkLength((byte) in.read());
        s.createBaseData();
        byte[] rowData = s.baseline;
        // All stored bytes go into a temporary array sized by the file; if the stream ends early,
        // readFully returns and the missing bytes stay zero.
        byte[] rowBytes = new byte[numActiveRows];
        readFully(in, rowBytes, 0, numActiveRows);
        System.arraycopy(rowBytes, 0, rowData, 0, (numRows >= numActiveRows) ? numActiveRows : numRows);
        // The reassignment writes back the same array createBaseData made, after the copy into it;
        // extra is handled the same way below.
        s.baseline = rowData;
        int numCols = s.cellStride;
        int numActiveCols = checkLength((byte) in.read());
        s.createExtraData();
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
                // Each cell's slot count goes through checkLength, unlike the row and column
                // counts.
                int numActiveLayers = checkLength((byte) in.read());
                if (r < s.cells.length && c < s.cells[r].length) {
                    RecentBuffer rowStorage = s.cells[r][c];
                    // readBounded keeps what fits in the cell's slots and skips the rest.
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
        // The first pass runs with the holder collecting, so samples are not attached and only
        // missing names are recorded.
        readSongBody(origStream, arrangement, title, status, sampleIds);
        if (sampleIds.removeMarkedAndCheckMany() && status != null) {
            status.onProgress(sampleIds.sampleIdCount());
        }
        // From here the holder no longer collects; the second pass attaches samples and removes
        // ids as they load.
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
            short version;
            // A char plus "" already makes a String, so the remaining chars are joined as text
            // rather than added as numbers.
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
                // arrangement serves as the directory for the embedded samples.
                readSamplesBlock(origStream, arrangement, statusListener, ids);
            }
            // Files of version 15 and older use the instrument and program layout read by
            // readInstruments.
            if (version <= 15) {
                // The legacy result comes from buildSong; none of the newer fields below are read,
                // and endPending is not called on this path.
                TrackSet ParamSetLegacy2 = buildSong(readInstruments(origStream), statusListener, ids);
                return ParamSetLegacy2;
            }
            // Capacities come from EmulatorCore.pageSize and lineCount, not from the file.
            TrackSet ps = new TrackSet(EmulatorCore.pageSize, EmulatorCore.lineCount, 0, 0);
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
                    // For versions 18 to 20, flag4 is not stored and becomes flag2 OR flag1.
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
                    // For versions 18 to 21, flag3 is derived the same way.
                    settings.flag3 = settings.flag2 || settings.flag1;
                } else {
                    settings.flag3 = readBoolean(origStream);
                }
                settings.flag6 = readBoolean(origStream);
                if (version < 21) {
                    // Before version 21 flag7 copies flag6.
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
            // Only the parameter arrays are read for the master track, matching the writeLfo call
            // in saveSong.
            readLfo(origStream, ps.masterTrack);

            int numInstAudio = ps.audioTracks.length;
            // checkLength rejects audio counts of 128 or more.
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
                        // The scratch track is created once and reused for every surplus ATRK; no
                        // cell data follows in this format, so it gets no row count.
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
                    // For files before version 18, baseline[27] is set to 95.
                    inst2.baseline[27] = 95;
                }
                if (version < 19) {
                    inst2.baseline[0] = convertVolume(inst2.baseline[0]);
                }
                // Same extra[9] and extra[11] adjustment as in readSong: stored 2 gives 1 and 1,
                // stored 3 gives 0 and 2.
                if (version < 28) {
                    inst2.extra[11] = isValueTwo(inst2.extra[9]);
                    inst2.extra[9] = decrementIfAboveOne(inst2.extra[9]);
                }
                ParamPatch fx;
                // Files before version 30 have no effect block for each track, so the effects are
                // reset instead of read.
                if (version < 30) {
                    for (ParamPatch equalizer2Band : inst2.steps) {
                        fx = equalizer2Band;
                        fx.createBaseData();
                        fx.createExtraData();
                    }
                } else {
                    int numFx = inst2.steps.length;
                    // The effect count byte is not passed through checkLength, so a negative value
                    // reads no IETR chunks.
                    int numFxActive = (byte) origStream.read();
                    ParamPatch fx2 = null;
                    for (int v = 0; v < numFxActive; v++) {
                        ParamPatch fx3;
                        if (v < numFx) {
                            fx3 = inst2.steps[v];
                        } else {
                            if (fx2 == null) {
                                fx2 = new Equalizer2Band(8, 16, 2, null);
                            }
                            fx3 = fx2;
                        }
                        expectChunk(origStream, "IETR");
                        // readEffectParams consumes the name and the two parameter arrays, which
                        // is all writeNamedItem wrote; no cell table follows.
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
                        ivt.createBaseData();
                        ivt.createExtraData();
                        ivt.enabled = false;
                        ParamPatch fx4 = null;
                        for (ParamPatch equalizer2Band2 : ivt.steps) {
                            fx4 = equalizer2Band2;
                            fx4.createBaseData();
                            fx4.createExtraData();
                        }
                    } catch (SampleException e2) {
                        ps.resetTracks();
                        throw e2;
                    }
                }
            }
            int numPatternTracks = ps.midiTracks.length;
            // checkLength rejects pattern counts of 128 or more.
            int numPatternActive = checkLength((byte) origStream.read());
            TileLayer fx5 = null;
            for (int i3 = 0; i3 < numPatternActive; i3++) {
                TileLayer fx6;
                boolean existing;
                if (i3 < numPatternTracks) {
                    fx6 = ps.midiTracks[i3];
                    existing = true;
                } else {
                    if (fx5 == null) {
                        fx5 = new TileLayer(8, 16, null, null);
                    }
                    fx6 = fx5;
                    fx5 = fx6;
                    existing = false;
                }
                expectChunk(origStream, "STRK");
                if (version < 21) {
                    fx6.running = false;
                } else {
                    fx6.running = readBoolean(origStream);
                }
                // The title is a short length and text; an empty stored title reads as "".
                fx6.title = readString(origStream, readShort(origStream));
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
                // Both true flags keep the loaded baseline and extra values instead of setting the
                // -2 markers.
                readPatchSettings(origStream, fx6, true, true, version);
                ParamPatch fx7;
                if (version < 30) {
                    for (ParamPatch equalizer2Band3 : fx6.steps) {
                        fx7 = equalizer2Band3;
                        fx7.createBaseData();
                        fx7.createExtraData();
                    }
                } else {
                    int numFx2 = fx6.steps.length;
                    // Signed effect count without checkLength; surplus entries go to one scratch
                    // patch.
                    int numFx2Active = (byte) origStream.read();
                    ParamPatch fx8 = null;
                    for (int k = 0; k < numFx2Active; k++) {
                        ParamPatch fx9;
                        if (k < numFx2) {
                            fx9 = fx6.steps[k];
                        } else {
                            if (fx8 == null) {
                                fx8 = new Equalizer2Band(8, 16, 2, null);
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
                    TileLayer pt = ps.midiTracks[i6];
                    pt.createBaseData();
                    pt.createExtraData();
                    pt.running = false;
                    ParamPatch fx10 = null;
                    for (ParamPatch equalizer2Band4 : pt.steps) {
                        fx10 = equalizer2Band4;
                        fx10.createBaseData();
                        fx10.createExtraData();
                    }
                }
            }
            int numControl = ps.controlTracks.length;
            // Signed control count without checkLength; a value above 127 reads no ETRK chunks.
            int numControlActive = (byte) origStream.read();
            Equalizer2Band fx11 = null;
            for (int i7 = 0; i7 < numControlActive; i7++) {
                Equalizer2Band fx12;
                if (i7 < numControl) {
                    fx12 = ps.controlTracks[i7];
                } else {
                    if (fx11 == null) {
                        fx11 = new Equalizer2Band(8, 16, 0, null);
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
                // The program index is looked up by name in aux track 1's own provider, and its
                // base parameters are fixed rather than read.
                ps.auxTracks[1].programIndex = ps.auxTracks[1].synthParams.indexOfEffect("Equalizer (2-Band)");
                ps.auxTracks[1].setBaseParams(50, 50, true, 0, 100);
                ps.auxTracks[1].createExtraData();
            } else {
                int numAux = ps.auxTracks.length;
                // From version 17 the MTRK entries come after a count byte, again signed and
                // unchecked.
                int numAuxActive = (byte) origStream.read();
                Equalizer2Band fx13 = null;
                for (int i8 = 0; i8 < numAuxActive; i8++) {
                    Equalizer2Band fx14;
                    if (i8 < numAux) {
                        fx14 = ps.auxTracks[i8];
                    } else {
                        if (fx13 == null) {
                            fx13 = new Equalizer2Band(8, 16, 1, null);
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
            // The master control gets only its parameter arrays, matching saveSong.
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
        // n is negative when len is, so readFully reads nothing and no skip happens.
        int n = Math.min(len, dest.length);
        readFully(in, dest, 0, n);
        if (len > n) {
            skipBytes(in, len - n);
        }
    }

    /**
     * Reads strLen bytes one read() at a time after checkLength rejects a negative length, such as
     * a stored short above 32767. At end of stream read() returns -1, stored as byte -1, so a
     * truncated string is padded rather than reported.
     */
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
        // The first pass collects ids only; its SfzState is discarded.
        readRoot(inStream, arrangement, allTracks, includeFx, status, sampleIds);
        if (sampleIds.removeMarkedAndCheckMany() && status != null) {
            status.onProgress(sampleIds.sampleIdCount());
        }
        sampleIds.disable();
        // readRoot closed the stream, so it must be reopened for the second pass.
        inStream.reopen();
        return readRoot(inStream, arrangement, allTracks, includeFx, status, sampleIds);
    }
    /**
     * Reads a GSYR or GSYP project into a new SfzState. x requests the track block (PTRK, ETRK,
     * MTRK, MMTR), read only from version 14; restorePlayback is passed to readPatchSettings as
     * its play flag; n decides whether this is the collecting or the applying pass, and path is
     * the directory for embedded samples.
     */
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
            // A fresh TileLayer is made on each pass, so nothing from the collecting pass carries
            // into the result.
            final TileLayer synth = new TileLayer(8, 16, null, null);
            // In the newer format PRMS follows the samples block; in the legacy format it follows
            // the version directly.
            expectChunk(input, "PRMS");
            if(version>=25){
                try{
                    // readMetadata is true, so in the applying pass each plugin is attached and
                    // its cut values restored.
                    readChannels(input,synth,true,version,d,n);
                } catch(SampleException slex){
                    synth.clearAll();
                    throw slex;
                }
            }
            // x also serves as the track flag: when false, baseline[3] and extra[0] are set to -2
            // after loading.
            readPatchSettings(input, synth, x, restorePlayback, version);
            // Before version 30 there is no effect block, so every channel gets fresh base and
            // extra data instead.
            if(version<30) {
                int channelCount = synth.steps.length;
                for (int c = 0; c < channelCount; c++) {
                    final ParamPatch chn = synth.steps[c];
                    chn.createBaseData();
                    chn.createExtraData();
                }
            }
            else{
                int channelCount = synth.steps.length;
                byte nChn = (byte)input.read();
                Equalizer2Band swap2 = null;
                // The count is a signed byte, so a value above 127 reads as negative and the loop
                // is skipped. Entries beyond this layer's channels are still parsed into one
                // shared scratch patch so the stream stays aligned, and their values are dropped.
                for(int c=0;c<nChn;c++){
                    final ParamPatch fx;
                    if(c<channelCount){
                        fx = synth.steps[c];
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
            // With x set but a version below 14, the else branch runs and only a null-filled
            // chunks array is stored. With x false the rest of the file is not read before the
            // stream closes.
            if (x && version >= 14) {
                expectChunk(input, "PTRK");
                final StateLayer synth2 = new StateLayer(8, 16, null);
                readLfo(input, synth2);
                reader.info = synth2;
                // The number of ETRK slots comes from secondaryEngine.getBitRate(), not from the
                // file.
                final int nAudioTracks = PlaybackSessionBase.secondaryEngine.getBitRate();
                final ParamPatch[] etrks = new ParamPatch[nAudioTracks];
                byte nETrk = (byte) input.read();
                ParamPatch swap = null;
                // The array length comes from the engine, not the file. Surplus file entries are
                // parsed into a scratch patch and discarded, and slots the file does not cover
                // stay null.
                for (int i = 0; i < nETrk; ++i) {
                    final ParamPatch track;
                    if (i < nAudioTracks) {
                        // Each kept entry gets its own new Equalizer2Band of type 0; only surplus
                        // entries share the scratch one.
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
                    // entry. getSampleRate() must return at least 2, since slots 0 and 1 are both
                    // filled, and slot 1 always gets a default equalizer.
                    input.read();
                    expectChunk(input, "MTRK");
                    final ParamPatch mtrk = new Equalizer2Band(8, 16, 1, null);
                    readEffectParams(input, mtrk, 1, version);
                    // presetChunks is sized by getSampleRate(); slots past 1 stay null in this
                    // branch.
                    final ParamPatch[] allMidiTracks = new Equalizer2Band[PlaybackSessionBase.secondaryEngine.getSampleRate()];
                    reader.presetChunks = allMidiTracks;
                    allMidiTracks[0] = mtrk;
                    ParamPatch mtrk2 = new Equalizer2Band(8, 16, 1, null);
                    mtrk2.programIndex = PlaybackSessionBase.secondaryEngine.getSecondarySource(1).indexOfEffect("Equalizer (2-Band)");
                    mtrk2.setBaseParams(50, 50, true, 0, 100);
                    mtrk2.createExtraData();
                    reader.presetChunks[1] = mtrk2;
                }
                else {
                    // From version 17 the MTRK count is a signed byte, stored in nETrk again; the
                    // array is sized by getSampleRate(), and slots the file does not cover stay
                    // null.
                    final int nMidiTracks = PlaybackSessionBase.secondaryEngine.getSampleRate();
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
                // The MMTR grid is built with secondaryEngine and filled only with its two
                // parameter arrays.
                final EditablePatternGrid mmtr = new EditablePatternGrid(8, 16, true, PlaybackSessionBase.secondaryEngine);
                readLfo(input, mmtr);
                reader.header = mmtr;
            }
            else {
                // Without the track block, chunks holds only nulls, sized to the engine's audio
                // track count, and info, header and presetChunks are left unset.
                final int nAudioTracks = PlaybackSessionBase.secondaryEngine.getBitRate();
                final ParamPatch[] etrks = new Equalizer2Band[nAudioTracks];
                for (int k = 0; k < nAudioTracks; ++k) {
                    etrks[k] = null;
                }
                reader.chunks = etrks;
            }
            // endPending runs only after every block has been read.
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
            // Files up to version 23 pass controls 19, 23 and 49 through remapControlValue.
            remapControlValue(write,19);
            remapControlValue(write,23);
            remapControlValue(write,49);
        }
        // Before version 33, controls[57] becomes -1 unless controls[56] was 1. Index 56 must
        // therefore be tested before it is cleared.
        if(version<33) {
            byte[] controls = write.extra;
            if (controls[56] != 1) {
                controls[57] = -1;
            }
            controls[56] = 0;
            // baseline[0] is also set to 100 for these older files.
            write.baseline[0] = 100;
        }
        // A false track sets baseline[3] and extra[0] to -2, replacing the loaded values; a false
        // play does the same to baseline[1].
        if (!track) {
            write.baseline[3] = -2;
            write.extra[0] = -2;
        }
        if (!play) {
            write.baseline[1] = -2;
        }
        // The ordering count is a signed byte followed by that many little-endian ints.
        final byte nPluginTracks = (byte)input.read();
        // The count is a signed byte, so above 127 it turns negative and this allocation throws.
        final int[] data = new int[nPluginTracks];
        for (int i = 0; i < nPluginTracks; ++i) {
            data[i] = readInt(input);
        }
        write.ordering = data;
        if(version<27){
            // Before version 27 no map is stored, and the default matrix from SynthAudioSource is
            // used.
            write.envelope = SynthAudioSource.newDefaultMatrix();
        }
        else {
            final byte nPluginAssignments = (byte) input.read();
            // Stored pairs are put into a fresh default matrix rather than an empty map. The pair
            // count is a signed byte, so a value above 127 adds none.
            final IntIntMap map = SynthAudioSource.newDefaultMatrix();
            for (int idx = 0; idx < nPluginAssignments; ++idx) {
                // Java evaluates arguments left to right, so the key int is read before the value
                // int, which matches the order the pairs are stored in.
                map.put(readInt(input), readInt(input));
            }
            write.envelope = map;
        }
    }

    /**
     * Reads the frame lists that writeParameters writes. For each stored list c and each entry,
     * the plugin path is resolved, a frame is taken from createEntry(c), and its settings bytes,
     * two floats and mode byte are read. readMetadata and n decide whether the plugin is attached,
     * only noted, or neither.
     */
    private static void readChannels(DataInputStream input, TrackEditor scores, boolean readMetadata, short version, StatusListener d, SampleIdHolder n) throws IOException {
        final ObjectList<Frame>[] orig = scores.blockLists;
        final int nInstruments = orig.length;
        // nChannels is a signed short from the file; lists past it are replaced at the end.
        final int nChannels = readShort(input);
        for (int c = 0; c < nChannels; ++c) {
            // A negative entry count skips the list.
            final short patternCount = readShort(input);
            for (int i = 0; i < patternCount; ++i) {
                final String saveEntry = readString(input, readShort(input));
                Annotation ap;
                boolean defaultLoaded = false;
                // If the plugin cannot be loaded, a default annotation is used and defaultLoaded
                // is set, so the stored settings are consumed but not applied.
                try {
                    ap = PluginFactory.fromPath(saveEntry);
                }
                catch (RuntimeException ex_uninstalled) {
                    defaultLoaded = true;
                    ap = PluginFactory.createDefault();
                }
                // A frame is created for every stored entry, including ones whose plugin fell back
                // to the default.
                final Frame pb = scores.createEntry(c);
                pb.currentValue = ap;
                if (readMetadata) {
                    // When n is enabled, this pass only collects the names of samples not yet
                    // loaded and applies nothing.
                    if(n.isEnabled()){
                        // Names already in the pool are not collected, so the applying pass later
                        // attaches them without a progress tick.
                        if (!SamplePool.isLoaded(ap.name)) {
                            n.addSampleId(ap.name);
                        }
                    }
                    else {
                        try {
                            pb.setValue(ap);
                            // A plugin reporting missing is treated like one that failed to
                            // resolve, so its shape bytes below are consumed but not applied.
                            if (ap.missing) {
                                defaultLoaded = true;
                            }
                            // onStart fires only for names collected in the first pass, so the
                            // ticks add up to the total reported through onProgress.
                            if(n.containsSampleId(ap.name)){
                                n.removeSampleId(ap.name);
                                if(d!=null) d.onStart();
                            }
                        }
                        catch (RuntimeException runex) {
                            // Wrapped as SampleException so that readRoot clears the partly
                            // built layer.
                            throw new SampleException(runex.getMessage(),runex);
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
                    // Java evaluates the two readByte arguments left to right, so the attack byte
                    // is read before the rate byte.
                    spb.setAttackAndRate(input.readByte(), input.readByte());
                    spb.setCurve(input.readByte());
                    if(version>=26) {
                        spb.setRateDepth(input.readByte());
                    }
                    else {
                        // Files before version 26 store no rate depth, and 0 is set.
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
                // newBlockList gives a fresh empty list, so a shorter file clears lists left from
                // earlier content.
                orig[k] = TrackEditor.newBlockList();
            }
        }
    }

    /**
     * Used by readPatchSettings for files up to version 23, on three control indexes of
     * write.extra. For example, a stored 15 becomes 19 and a stored 12 is left alone.
     */
    private static void remapControlValue(TrackEditor write, int position) {
        byte[] controls = write.extra;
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
        AudioFileIo.skipFully(r, toSkip);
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

    /**
     * Maps a stored byte through FastMath.lightnessToLuminance, divides by 100 (the /125 × 1.25
     * step), raises to the power 2.5 and scales by 100. A luminance of 50 gives 0.5^2.5 ≈ 0.177,
     * so 17.7 + 0.5 truncates to 18. It is applied to baseline[0] of audio tracks in files before
     * version 19 and in buildSong.
     */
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
        // The RuntimeException return type lets callers write throw wrapIoException(e), so the
        // compiler sees the catch block end; the method itself never returns.
        throw new RuntimeException(e.getMessage(), e);
    }

    /**
     * Lays the arrangement's events end to end on one timeline. Each event whose index is below
     * EmulatorCore.threshold contributes position × endTick / scale units, and resetMode decides
     * whether its range is added: 0 tests audio track y, 1 tests MIDI track y, and any other mode
     * adds it. Events at or above threshold add nothing and do not advance the offset.
     */
    static EventTimeline buildTimeRanges(Arrangement x, StatusListener s, int y, int resetMode) {
        EventTimeline ranges = new EventTimeline();
        PlaybackState[] input = x.events;
        if (input != null) {
            if (input.length > 0) {
                double cumulative = 0.0;
                for (PlaybackState index : input) {
                    if (index.index < EmulatorCore.threshold) {
                        TrackSet tempSong = x.tracks[index.index];
                        int trackCount = tempSong.position;
                        int beats = tempSong.scale;
                        // position × endTick is an int product before the double division. For 16
                        // rows, endTick 4 and scale 4 the length is 64 / 4.0 = 16.0, so two such
                        // events give the ranges [0, 16) and [16, 32).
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
                            // Each range is keyed by the event's pattern index.
                            EventTimeline.TimelineOps.addPairAt(ranges, trackIdx, cumulative, cumulative + trackLength);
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

    /**
     * Builds a TrackSet from a legacy InstrumentBlock: settings with flag1 and flag2 set, cleared
     * selections and ignore flags, the block's annotations applied to the first audio tracks with
     * their parameter bytes taken over, defaults for the remaining audio tracks, and fresh data
     * for every MIDI track. io and sp pass through to applyEntry.
     */
    static TrackSet buildSong(InstrumentBlock y, StatusListener io, SampleIdHolder sp) {
        TrackSet y2 = new TrackSet(EmulatorCore.pageSize, EmulatorCore.lineCount, 0, 0);
        FlagSet2 play = new FlagSet2();
        // flag3 to flag10 keep the values FlagSet2 starts with.
        play.flag1 = true;
        play.flag2 = true;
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
            catch (SampleException ex) {
                y2.resetTracks();
                throw ex;
            }
            // Legacy files store no track names.
            track.name = null;
            // The array from firstBytes is used directly, so converting byte 0 also changes it
            // inside y.firstBytes. eqData1 must hold at least li entries.
            if (eqData1 != null) {
                (track.baseline = eqData1[i])[0] = convertVolume(track.baseline[0]);
            }
            else {
                // Without a programs array each track gets fresh base data instead.
                track.createBaseData();
            }
            // Byte 27 is set to 95 whether the data came from firstBytes or from createBaseData.
            track.baseline[27] = 95;
            // The settings array is used without copying, like the program array above.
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
                    final Annotation it2 = PluginFactory.createDefault();
                    final Terrain track2 = y2.audioTracks[i];
                    // Tracks past the block's annotations get the default plugin through
                    // applyEntry, with the same reset on a sample failure.
                    applyEntry(it2, track2, io, sp);
                    track2.createBaseData();track2.createExtraData();
                    track2.dirty = false;
                }
                catch (SampleException ex2) {
                    y2.resetTracks();
                    throw ex2;
                }
            }
        }
        int mTks = y2.midiTracks.length;
        if (mTks > 0) {
            for (int j = 0; j < mTks; ++j) {
                final TileLayer midiTrack = y2.midiTracks[j];
                // MIDI tracks get no data from the block: names cleared, arrays reset and
                // pendingReset cleared.
                midiTrack.name = null;
                midiTrack.createBaseData();midiTrack.createExtraData();
                midiTrack.pendingReset = false;
            }
        }
        return y2;
    }

    /**
     * Writes the optional name read back by readDrumSettings from version 37, where a length of 0
     * becomes null.
     */
    private static void writeOptionalName(DataOutputStream output, Sequencer x, boolean saveNameBuffer) throws IOException {
        // A length of 0 stands for no name and is followed by no characters.
        if (!saveNameBuffer || x.name == null || x.name.length() <= 0) {
            writeShort((short)0, output);
            return;
        }
        writeShort((short)x.name.length(), output);
        writeAscii(x.name, output);
    }

    /**
     * Throws if there is no leading non-null pattern set, or if splitAcrossChannels is set and
     * there is more than one. Throws if tracks.length differs from EmulatorCore.threshold. A
     * SampleLoadException wrapped in a SampleException also aborts the conversion. Any other per-track
     * failure puts a default track in that position and sets ss.dirty.
     */
    public static SynthState convert(Arrangement arrangement, boolean splitAcrossChannels, StatusListener listener) {
        SynthState ss = new SynthState();
        ss.name = arrangement.title;
        // The sets are used as given: their arrays are shared into the result, and each non-null
        // set has resetTracks called at the end.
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
            // This loop stops at the first null set, covering the same leading run counted above.
            for (TrackSet pts : tracks) {
                if (pts == null)
                    break;
                for (int j = 0; j < chanCount; j++) {
                    Terrain th = pts.audioTracks[j];
                    // For closed audio tracks the track is enabled, its cursor reset and each cell
                    // passed to resetPart(1, 14); cells must hold pts.position rows.
                    if (!pts.isTrackOpen2(th)) {
                        th.enabled = true;
                        th.cursor = 0;
                        int tCount = pts.position;
                        for (int k = 0; k < tCount; k++) {
                            int cols = th.cells[k].length;
                            for (int m = 0; m < cols; m++)
                                th.cells[k][m].resetPart(1, 14);
                            
                        }
                    }
                }
                for (int j = 0; j < lineCount; j++) {
                    TileLayer th = pts.midiTracks[j];
                    // Closed pattern tracks get running set and resetPart(1, -1) on each cell.
                    if (!pts.isTrackOpen2(th)) {
                        th.running = true;
                        int tCount = pts.position;
                        for (int k = 0; k < tCount; k++) {
                            int cols = th.cells[k].length;
                            for (int m = 0; m < cols; m++)
                                th.cells[k][m].resetPart(1, -1);
                            
                        }
                    }
                }
            }
        }
        // tracks[0] is non-null here because count was at least 1. The state-wide flags and master
        // volume come from this set only.
        TrackSet pts = tracks[0];
        // The four ignore flags become mute, solo, lock and monitored, in that order.
        ss.muteFlag = pts.ignoreA;
        ss.soloFlag = pts.ignoreB;
        ss.lockFlag = pts.ignoreC;
        ss.monitored = pts.ignoreD;
        ss.masterVolume = pts.gain;
        // These values are fixed defaults and are never read from the arrangement.
        ss.sceneCount = 4;
        ss.sceneIndex = 1;
        ss.tempo = 16.0;
        ss.fastOn = false;
        ss.startOffset = 0.0;
        ss.targetPosition = 0.0;
        ss.playheadTime = 0.0;
        if (listener != null)
            listener.onStart();
        
        int pc = EmulatorCore.threshold;
        // Every slot below holds exactly pc tracks, one per pattern index. So the input must have
        // that length even where trailing entries are null.
        if (tracks.length != pc)
            throw new RuntimeException("ERROR: Wrong number of patterns in imported pattern set!");
        
        // The master slot holds one GridView per pattern index, each fresh from
        // getSnapshotTrack(true).
        SynthState.Slot d02 = new SynthState.Slot();
        d02.index = 0;
        d02.parts = new BandLayout[pc];
        // Each pattern index gets a fresh snapshot. Null sources keep the default snapshot, and a
        // failure swaps in another default one.
        for (int i = 0; i < pc; i++) {
            try {
                GridView pattern = sec.getSnapshotTrack(true);
                pts = tracks[i];
                if (pts != null) {
                    // endTick becomes numerator, position goes through setScale, and scale becomes
                    // denominator; every section below uses the same mapping.
                    pattern.numerator = pts.endTick;
                    pattern.setScale(pts.position);
                    pattern.denominator = pts.scale;
                    PatternGrid2 pd2 = pattern.grid;
                    Layer pd = pts.masterTrack;
                    int com = pd.cellWidth;
                    pd2.createBaseData();
                    // The float gain is stored as two bytes in baseline[0] and baseline[1]. The writes
                    // sit between createBaseData and createExtraData.
                    FixedPoint.BytePair dBExtra = FixedPoint.floatToPair(pts.gain);
                    pd2.baseline[0] = dBExtra.low;
                    pd2.baseline[1] = dBExtra.high;
                    pd2.createExtraData();
                    int chanCount = pts.position;
                    for (int i2 = 0; i2 < chanCount; i2++) {
                        int lineCount = pts.endTick;
                        // Rows come from position and columns from endTick, so both grids must
                        // hold at least that many cells.
                        for (int i3 = 0; i3 < lineCount; i3++) {
                            RecentBuffer ne = pd2.cells[i2][i3];
                            RecentBuffer dne = pd.cells[i2][i3];
                            // Source columns 1 and 2 go to target values 0 and 1, and source
                            // column 0 is dropped. With 2 or fewer source columns the cells stay
                            // at their defaults.
                            if (2 < com) {
                                ne.slots[0] = dne.slots[1];
                                ne.slots[1] = dne.slots[2];
                            }
                        }
                    }
                }
                d02.parts[i] = pattern;
            } catch (Exception e) {
                d02.parts[i] = sec.getSnapshotTrack(true);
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
            d3.index = 0;
            d3.muted = false;
            d3.solo = false;
            d3.parts = new BandLayout[pc];
            for (int j = 0; j < pc; j++) {
                try {
                    // Each synth slot i holds one track per pattern index j, fetched fresh for
                    // channel i.
                    SynthTrack synthTrack = sec.getInstrumentTrack(i, true);
                    TrackSet source = tracks[j];
                    if (source != null) {
                        synthTrack.numerator = source.endTick;
                        synthTrack.setScale(source.position);
                        synthTrack.denominator = source.scale;
                        // The set's cursor becomes the track's count.
                        synthTrack.count = source.cursor;
                        TrackEngine engine = synthTrack.synth;
                        Terrain th = source.audioTracks[i];
                        // With splitting there is one leading set. Still, every non-null set at a
                        // later index also writes these flags, so the last one wins.
                        if (splitAcrossChannels) {
                            d3.muted = th.muted;
                            d3.solo = th.cachedStateB;
                        }
                        // enabled and cursor are taken from the source audio track before the
                        // sample is loaded.
                        engine.enabled = th.enabled;
                        engine.cursor = th.cursor;
                        try {
                            // The sound is stored and loaded in one step. On failure the partly
                            // built track is released before the exception reaches the catch
                            // below.
                            engine.loadTrack(th.track, null);
                        } catch (SampleException e) {
                            synthTrack.release();
                            throw e;
                        }
                        engine.loadFrom(th, false);
                        // The cells array and, below, each step's baseline array are shared with the
                        // source, not copied.
                        engine.cells = th.cells;
                        int paramCount = engine.steps.length;
                        for (int k = 0; k < paramCount; k++) {
                            ParamPatch target = engine.steps[k];
                            ParamPatch from = th.steps[k];
                            target.cells = from.cells;
                            target.extra = from.extra;
                            target.programIndex = from.programIndex;
                            target.baseline = from.baseline;
                        }
                    }
                    d3.parts[j] = synthTrack;
                } catch (SampleException e) {
                    // a load failure of this kind aborts the whole conversion
                    if (e.getCause() instanceof SampleLoadException)
                        throw e;
                    // Other sample failures fall back to a fresh track and mark the state dirty,
                    // like any other exception below.
                    d3.parts[j] = sec.getInstrumentTrack(i, true);
                    ss.dirty = true;
                } catch (Exception e) {
                    d3.parts[j] = sec.getInstrumentTrack(i, true);
                    ss.dirty = true;
                }
                if (listener != null)
                    listener.onStart();
                
            }
            synthTracks[i] = d3;
        }
        ss.tracks = synthTracks;
        int channelTrackCount = EmulatorCore.lineCount;
        SynthState.Slot[] channelTracks = new SynthState.Slot[channelTrackCount];
        for (int i = 0; i < channelTrackCount; i++) {
            SynthState.Slot slot = new SynthState.Slot();
            slot.index = 0;
            slot.muted = false;
            slot.solo = false;
            slot.parts = new BandLayout[pc];
            for (int j = 0; j < pc; j++) {
                try {
                    // Channel slots follow the synth pattern: slot i, one track per pattern index.
                    ChannelView2 channelTrack = sec.getAudioTrack(i, true);
                    TrackSet source = tracks[j];
                    if (source != null) {
                        channelTrack.numerator = source.endTick;
                        channelTrack.setScale(source.position);
                        channelTrack.denominator = source.scale;
                        channelTrack.count = source.cursor;
                        EqualizerPanel engine = channelTrack.panel;
                        TileLayer layer = source.midiTracks[i];
                        // With splitting, the pattern track's muted and selected flags become the
                        // slot's mute and solo, and a later non-null set overwrites them.
                        if (splitAcrossChannels) {
                            slot.muted = layer.muted;
                            slot.solo = layer.selected;
                        }
                        engine.running = layer.running;
                        try {
                            ObjectList<Frame>[] targetVoices = engine.blockLists;
                            ObjectList[] sourceVoices = layer.blockLists;
                            // The group count comes from the target engine, so the source must
                            // have at least as many lists.
                            int groupCount = targetVoices.length;
                            for (int k = 0; k < groupCount; k++) {
                                int voiceCount = sourceVoices[k].size;
                                for (int v = 0; v < voiceCount; v++) {
                                    // This assumes the raw list's backing array holds Frame
                                    // objects. Only the first size entries are read.
                                    Frame from = ((Frame[]) sourceVoices[k].items)[v];
                                    Annotation plugin = from.currentValue;
                                    Frame to = engine.createEntry(k);
                                    to.currentValue = plugin;
                                    try {
                                        to.setValue(plugin);
                                    } catch (RuntimeException e) {
                                        // Wrapping keeps the original exception as the cause, so
                                        // the outer catch can still tell a SampleLoadException apart.
                                        // The channel track is released first.
                                        throw new SampleException(e.getMessage(), e);
                                    }
                                    VoiceSettings target = to.frame;
                                    VoiceSettings settings = from.frame;
                                    byte attackCode = settings.attackCode;
                                    // The attack and its rate are set in one call rather
                                    // than as separate fields.
                                    target.setAttackAndRate(attackCode, settings.rateCode);
                                    target.setCurve(settings.curveShape);
                                    target.setRateDepth(settings.rateDepth);
                                    target.delayCode = settings.delayCode;
                                    target.sustainCode = settings.sustainCode;
                                    target.releaseCode = settings.releaseCode;
                                    target.levelCode = settings.levelCode;
                                    target.targetIndex = settings.targetIndex;
                                    target.lowCut = settings.lowCut;
                                    target.highCut = settings.highCut;
                                    target.mode = settings.mode;
                                }
                            }
                        } catch (SampleException e) {
                            channelTrack.release();
                            throw e;
                        }
                        // The pattern track's parameter arrays and cells are shared with the
                        // engine, not copied.
                        engine.baseline = layer.baseline;
                        engine.extra = layer.extra;
                        engine.cells = layer.cells;
                        int paramCount = engine.steps.length;
                        for (int k = 0; k < paramCount; k++) {
                            ParamPatch target = engine.steps[k];
                            ParamPatch from = layer.steps[k];
                            target.cells = from.cells;
                            target.extra = from.extra;
                            target.programIndex = from.programIndex;
                            target.baseline = from.baseline;
                        }
                    }
                    slot.parts[j] = channelTrack;
                } catch (SampleException e) {
                    // a load failure of this kind aborts the whole conversion
                    if (e.getCause() instanceof SampleLoadException)
                        throw e;
                    slot.parts[j] = sec.getAudioTrack(i, true);
                    ss.dirty = true;
                } catch (Exception e) {
                    slot.parts[j] = sec.getAudioTrack(i, true);
                    ss.dirty = true;
                }
                if (listener != null)
                    listener.onStart();
                
            }
            channelTracks[i] = slot;
        }
        ss.voices = channelTracks;
        SynthState.Slot multiSlot = new SynthState.Slot();
        multiSlot.index = 0;
        multiSlot.parts = new BandLayout[pc];
        for (int i = 0; i < pc; i++) {
            try {
                // The scene slot gets one MultiTrack per pattern index.
                MultiTrack multiTrack = sec.getControlSnapshot(true);
                TrackSet source = tracks[i];
                if (source != null) {
                    multiTrack.numerator = source.endTick;
                    multiTrack.setScale(source.position);
                    multiTrack.denominator = source.scale;
                    LineTrack linePattern = multiTrack.header;
                    Layer layer = source.masterTrack;
                    int columns = layer.cellWidth;
                    linePattern.createBaseData();
                    // Only baseline[0] and slots[0] are carried over, and only when the source
                    // layer has at least one column.
                    if (columns > 0) {
                        linePattern.baseline[0] = layer.baseline[0];
                    }
                    linePattern.createExtraData();
                    int rows = source.position;
                    for (int r = 0; r < rows; r++) {
                        int steps = source.endTick;
                        for (int s = 0; s < steps; s++) {
                            RecentBuffer cell = linePattern.cells[r][s];
                            RecentBuffer from = layer.cells[r][s];
                            if (columns > 0) {
                                cell.slots[0] = from.slots[0];
                            }
                        }
                    }
                    // Each control track's cells, extra, program index and baseline are shared
                    // with the matching MultiTrack channel; the MultiTrack's channel count must
                    // not exceed controlTracks.
                    int channelCount = multiTrack.tracks.length;
                    for (int k = 0; k < channelCount; k++) {
                        ChannelView target = multiTrack.tracks[k];
                        Equalizer2Band from = source.controlTracks[k];
                        target.cells = from.cells;
                        target.extra = from.extra;
                        target.programIndex = from.programIndex;
                        target.baseline = from.baseline;
                    }
                }
                multiSlot.parts[i] = multiTrack;
            } catch (Exception e) {
                multiSlot.parts[i] = sec.getControlSnapshot(true);
                ss.dirty = true;
            }
            if (listener != null)
                listener.onStart();
            
        }
        ss.scene = multiSlot;
        SynthState.Slot mixSlot = new SynthState.Slot();
        mixSlot.index = 0;
        mixSlot.parts = new BandLayout[pc];
        for (int i = 0; i < pc; i++) {
            try {
                // The fx slot gets one MultiChannelView per pattern index, sharing arrays from the
                // set's master control and aux tracks.
                MultiChannelView view = sec.getAuxTrack(true);
                TrackSet source = tracks[i];
                if (source != null) {
                    view.numerator = source.endTick;
                    view.setScale(source.position);
                    view.denominator = source.scale;
                    Layer target = view.master;
                    Layer from = source.masterControl;
                    // Baseline and extra are shared, and the next statement zeroes element 0 of
                    // the shared extra array, which the source's masterControl sees too.
                    target.baseline = from.baseline;
                    (target.extra = from.extra)[0] = 0;
                    target.cells = from.cells;
                    // The view's channel count must not exceed the set's aux tracks.
                    int channelCount = view.channels.length;
                    for (int k = 0; k < channelCount; k++) {
                        ChannelView channel = view.channels[k];
                        Equalizer2Band params = source.auxTracks[k];
                        channel.cells = params.cells;
                        channel.extra = params.extra;
                        channel.programIndex = params.programIndex;
                        channel.baseline = params.baseline;
                    }
                }
                mixSlot.parts[i] = view;
            } catch (Exception e) {
                mixSlot.parts[i] = sec.getAuxTrack(true);
                ss.dirty = true;
            }
            if (listener != null)
                listener.onStart();
            
        }
        ss.fx = mixSlot;
        // Sources are cleared only after every slot has been built, because all the loops above
        // read them.
        for (int i = 0; i < pc; i++) {
            TrackSet source = tracks[i];
            if (source != null)
                source.resetTracks();
            
        }
        // The last argument selects the section: 4 master, 0 synth, 1 channel, 2 multi track, 3
        // multi channel. Index -1 marks the single-slot sections.
        ss.master.header = buildSlotData(arrangement, listener, -1, 4);
        // buildSlotData builds each timeline from the arrangement's events in the same way, so all
        // five headers get separate timelines with the same entries.
        SynthState.Slot[] synthSlots = ss.tracks;
        int synthSlotCount = synthSlots.length;
        for (int i = 0; i < synthSlotCount; i++) {
            SynthState.Slot slot = synthSlots[i];
            // Every index was filled above, so this break does not trigger here.
            if (slot == null)
                break;
            slot.header = buildSlotData(arrangement, listener, i, 0);
        }
        SynthState.Slot[] channelSlots = ss.voices;
        int channelSlotCount = channelSlots.length;
        for (int i = 0; i < channelSlotCount; i++) {
            SynthState.Slot slot = channelSlots[i];
            if (slot == null)
                break;
            slot.header = buildSlotData(arrangement, listener, i, 1);
        }
        ss.scene.header = buildSlotData(arrangement, listener, -1, 2);
        ss.fx.header = buildSlotData(arrangement, listener, -1, 3);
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
            final Annotation info = PluginFactory.fromPath(name);
            ResettableInputStream ris;
            is = ris = new ResettableInputStream(new InputStreamProvider() {
                @Override
                public DataInputStream openInputStream() {
                    return AppSettings.userProfile.openStream(info.path);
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
        // The plugin's path, not its name, is what gets written.
        String fname = pd.track.path;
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

    /**
     * Reads the name written by writeOptionalName.
     */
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

    /**
     * Read back through readEffectParams, which resolves the name with indexOfEffect.
     */
    private static void writeNamedItem(ParamPatch pp, DataOutputStream os) throws IOException {
        // The name written is the parameter name for the patch's program index, not a name stored
        // on the patch.
        String s = pp.synthParams.getEffectName(pp.programIndex);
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
            // writeTo writes the sample body, which readers either skip by the data length from
            // AudioFileIo.readHeader or read with SampleBuffer.
            sl.writeTo(os, null);
            if (listener != null)
                listener.onStart();
            
        }
    }

    /**
     * Reads exactly four bytes and compares them with name. A mismatch throws a RuntimeException,
     * not an IOException, so wrapIoException does not touch it. At end of stream each -1 becomes
     * the char U+FFFF and the match fails.
     */
    private static String expectChunk(DataInputStream stream, String name) throws IOException {
        String chunk = "";
        for (int i = 0; i < 4; i++) {
            chunk += (char) stream.read();
        }
        if (!name.equals(chunk)) {
            throw new RuntimeException("ERROR: Unsupported " + name + " Chunk: " + chunk);
        }
        return chunk;
    }

    /**
     * Loops because read may deliver fewer bytes than asked. Unlike DataInputStream.readFully it
     * returns quietly at end of stream, leaving the rest of the range as it was.
     */
    private static void readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            int read = stream.read(buffer, offset, remaining);
            if (read < 0) {
                return;
            }
            remaining -= read;
            offset += read;
        }
    }

    /**
     * Writes one DPTN header and its DTRK track in the order readDrumPattern reads: four header
     * bytes, the flag array, four pattern flags, then mute, volume int, solo, choke byte,
     * polyphonic flag, sample name, optional name, parameter arrays, the cell grid and the IETR
     * effects with their cell tables. One onStart follows.
     */
    private static void writeDrumPatternBlock(SynthTrack pattern, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("DPTN", stream);
        stream.write((byte) pattern.numerator);
        stream.write((byte) pattern.scale);
        stream.write((byte) pattern.denominator);
        stream.write((byte) pattern.count);
        int length = pattern.flags.length;
        stream.write((byte) length);
        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.flags[i], stream);
        }
        writeBoolean(pattern.muteFlag, stream);
        writeBoolean(pattern.soloFlag, stream);
        writeBoolean(pattern.lockFlag, stream);
        writeBoolean(pattern.recordFlag, stream);

        writeAscii("DTRK", stream);
        TrackEngine track = pattern.synth;
        writeBoolean(track.muted, stream);
        writeInt(track.volume, stream);
        writeBoolean(track.solo, stream);
        stream.write((byte) track.chokeGroup);
        writeBoolean(track.polyphonic, stream);
        writeBundleName(stream, track);
        writeOptionalName(stream, track, true);
        writeLfo(track, stream);
        // The row count is pattern.scale, and each row writes its own width; track.cells must have
        // at least scale rows.
        int bars = pattern.scale;
        stream.write((byte) bars);
        for (int i = 0; i < bars; i++) {
            int rowLength = track.cells[i].length;
            stream.write((byte) rowLength);
            for (int j = 0; j < rowLength; j++) {
                RecentBuffer cell = track.cells[i][j];
                writeBoolean(cell.active, stream);
                writeBoolean(cell.paused, stream);
                // mode and the two score bytes go through write(int), which keeps the low 8 bits.
                stream.write(cell.mode);
                stream.write(cell.scoreBase);
                stream.write(cell.scoreExtra);
                int stepCount = cell.slots.length;
                stream.write((byte) stepCount);
                stream.write(cell.slots, 0, stepCount);
            }
        }
        int effectCount = track.steps.length;
        stream.write((byte) effectCount);
        for (int i = 0; i < effectCount; i++) {
            ParamPatch effect = track.steps[i];
            writeAscii("IETR", stream);
            // writeEffect appends a cell table with scale rows, which readEffectBlock reads.
            writeEffect(pattern.scale, effect, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Reads one DPTN header and DTRK track into pattern. attachPlugin decides whether the sample
     * is attached; a SampleException resets the pattern before it propagates. Cells outside
     * track.cells and effects past track.steps are read and dropped.
     */
    private static void readDrumPattern(ResettableInputStream stream, SynthTrack pattern, boolean attachPlugin, short version, StatusListener listener, SampleIdHolder report) throws IOException {
        expectChunk(stream, "DPTN");
        pattern.numerator = (byte) stream.read();
        // The second byte goes through setScale rather than a field write.
        pattern.setScale((byte) stream.read());
        pattern.denominator = (byte) stream.read();
        pattern.count = (byte) stream.read();
        int length = pattern.flags.length;
        // Signed flag count; flags past the array are consumed, and flags past the stored count
        // keep their values.
        byte rowCount = (byte) stream.read();
        for (int i = 0; i < rowCount; i++) {
            boolean enabled = readBoolean(stream);
            if (i < length) {
                pattern.flags[i] = enabled;
            }
        }
        // Before version 41 these four flags are not stored and keep their previous values; load
        // and loadFull then fill them from the per-line arrays.
        if (version >= 41) {
            pattern.muteFlag = readBoolean(stream);
            pattern.soloFlag = readBoolean(stream);
            pattern.lockFlag = readBoolean(stream);
            pattern.recordFlag = readBoolean(stream);
        }

        expectChunk(stream, "DTRK");
        TrackEngine track = pattern.synth;
        track.muted = readBoolean(stream);
        // volume is a 4-byte little-endian int.
        track.volume = readInt(stream);
        track.solo = readBoolean(stream);
        track.chokeGroup = (byte) stream.read();
        track.polyphonic = readBoolean(stream);
        try {
            readInstrumentPlugin(stream, track, attachPlugin, listener, report);
        } catch (SampleException ex) {
            pattern.reset();
            throw ex;
        }
        readDrumSettings(stream, track, version);
        readLfo(stream, track);
        // Both grid counts are signed bytes, so above 127 no rows or cells are read.
        byte barCount = (byte) stream.read();
        for (int i = 0; i < barCount; i++) {
            byte cellCount = (byte) stream.read();
            for (int j = 0; j < cellCount; j++) {
                RecentBuffer cell = null;
                if (i < track.cells.length && j < track.cells[i].length) {
                    cell = track.cells[i][j];
                }
                boolean enabled = readBoolean(stream);
                boolean accent = readBoolean(stream);
                byte velocity = (byte) stream.read();
                byte pan = (byte) stream.read();
                byte pitch = (byte) stream.read();
                byte stepCount = (byte) stream.read();
                // A negative step count reads nothing.
                byte[] steps = new byte[stepCount > 0 ? stepCount : 0];
                readFully(stream, steps, 0, steps.length);
                if (cell != null) {
                    cell.active = enabled;
                    cell.paused = accent;
                    cell.mode = velocity;
                    cell.scoreBase = pan;
                    cell.scoreExtra = pitch;
                    // At most cell.slots.length bytes are copied; if fewer are stored, the tail of
                    // slots keeps its old values.
                    System.arraycopy(steps, 0, cell.slots, 0, Math.min(steps.length, cell.slots.length));
                }
            }
        }
        int effectCount = track.steps.length;
        byte storedCount = (byte) stream.read();
        // Stored effects beyond the available slots are read into a throwaway channel
        DefaultChannel overflow = null;
        for (int i = 0; i < storedCount; i++) {
            ParamPatch cell;
            if (i < effectCount) {
                cell = track.steps[i];
            } else {
                if (overflow == null) {
                    // The overflow patch is made once with pattern.scale rows and reused for every
                    // surplus effect.
                    overflow = new DefaultChannel(8, 16, 2, null);
                    overflow.setRowCount(pattern.scale);
                }
                cell = overflow;
            }
            expectChunk(stream, "IETR");
            readEffectBlock(stream, cell, 2, version);
        }
    }

    /**
     * Writes an SPTN pattern and its STRK track, read back by readChannel. Per cell it writes the
     * entry count as an int, then four arrays each preceded by the count as a byte (two-byte keys,
     * then raw tags, stamps and weights), and finally the slot bytes. One onStart follows.
     */
    private static void writeSpecialPatternBlock(ChannelView2 pattern, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("SPTN", stream);
        stream.write((byte) pattern.numerator);
        stream.write((byte) pattern.scale);
        stream.write((byte) pattern.denominator);
        stream.write((byte) pattern.count);
        int length = pattern.flags.length;
        stream.write((byte) length);
        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.flags[i], stream);
        }

        writeAscii("STRK", stream);
        EqualizerPanel track = pattern.panel;
        writeBoolean(track.muted, stream);
        writeInt(track.volume, stream);
        writeBoolean(track.solo, stream);
        // A null or empty title is written as length 0.
        String sampleName = track.title;
        if (sampleName != null && sampleName.length() > 0) {
            writeShort((short) sampleName.length(), stream);
            writeAscii(sampleName, stream);
        } else {
            writeShort((short) 0, stream);
        }
        writeParameters(stream, track);
        writeOptionalName(stream, track, true);
        writeTrackList(track, stream);
        int bars = pattern.scale;
        stream.write((byte) bars);
        for (int i = 0; i < bars; i++) {
            int rowLength = track.cells[i].length;
            stream.write((byte) rowLength);
            for (int j = 0; j < rowLength; j++) {
                RecentBuffer cell = track.cells[i][j];
                writeInt(cell.count, stream);
                int noteCount = cell.count;
                // readChannel checks each byte-array length against its 12-byte buffer and throws
                // above that, so a cell read back may hold at most 12 entries.
                byte countByte = (byte) noteCount;
                stream.write(countByte);
                if (noteCount > 0) {
                    for (int k = 0; k < noteCount; k++) {
                        writeShort(cell.keys[k], stream);
                    }
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.tags, 0, noteCount);
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.stamps, 0, noteCount);
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.weights, 0, noteCount);
                }
                int stepCount = cell.slots.length;
                stream.write((byte) stepCount);
                stream.write(cell.slots, 0, stepCount);
            }
        }
        int effectCount = track.steps.length;
        stream.write((byte) effectCount);
        for (int i = 0; i < effectCount; i++) {
            ParamPatch effect = track.steps[i];
            writeAscii("IETR", stream);
            writeEffect(pattern.scale, effect, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Writes a TPTN header of three bytes and a TTRK envelope with scale rows; readSettings reads
     * it back. One onStart follows.
     */
    private static void writeTunePatternBlock(GridView track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("TPTN", stream);
        stream.write((byte) track.numerator);
        stream.write((byte) track.scale);
        stream.write((byte) track.denominator);

        writeAscii("TTRK", stream);
        writeEnvelope(track.scale, track.grid, stream);

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Resolves the stored sample name, falling back to the default plugin, stores it on the track,
     * and passes it to applyEntry only when attach is set.
     */
    private static void readInstrumentPlugin(DataInputStream stream, PatternGrid track, boolean attach, StatusListener listener, SampleIdHolder report) throws IOException {
        String pluginName = readString(stream, readShort(stream));
        Annotation plugin;
        try {
            plugin = PluginFactory.fromPath(pluginName);
        } catch (RuntimeException ex) {
            plugin = PluginFactory.createDefault();
        }
        track.track = plugin;
        if (attach) {
            applyEntry(plugin, track, listener, report);
        }
    }

    /**
     * Reads an SMPS block of SMPL entries, each a name and a sample body. Built-in names always
     * have their body skipped. While the holder collects, every body is skipped and names not yet
     * loaded are recorded. When applying, each sample is stored under its embedded path in the map
     * from beginPending, reusing a loaded copy or reading a new SampleBuffer from the stream.
     */
    private static void readSamplesBlock(ResettableInputStream stream, String sampleDir, StatusListener listener, SampleIdHolder sampleIds) throws IOException {
        expectChunk(stream, "SMPS");
        // Signed short count; a negative value reads no entries.
        short count = readShort(stream);
        // beginPending starts the batch that each reader ends with endPending after a complete
        // parse.
        HashMap<String, SampleBuffer> samples = SamplePool.beginPending(sampleDir, count);
        for (int i = 0; i < count; i++) {
            expectChunk(stream, "SMPL");
            String sampleName = readString(stream, readShort(stream));
            if (PluginFactory.isBuiltIn(sampleName)) {
                skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                if (sampleIds.isEnabled() && !SamplePool.isLoaded(sampleName)) {
                    sampleIds.addSampleId(sampleName);
                }
            } else if (sampleIds.isEnabled()) {
                skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                // The check uses the embedded path, since that is the key the applying pass stores
                // the sample under.
                if (!SamplePool.isLoaded(SamplePool.toEmbeddedPath(sampleName))) {
                    sampleIds.addSampleId(sampleName);
                }
            } else {
                String localName = SamplePool.toEmbeddedPath(sampleName);
                if (SamplePool.isLoaded(localName)) {
                    // Already present locally: skip the embedded copy
                    skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                    samples.put(localName, SamplePool.getSample(localName));
                } else {
                    // SampleBuffer must consume the whole body here, since the next loop step
                    // expects an SMPL tag.
                    samples.put(localName, new SampleBuffer(stream, false, null));
                    // Progress is ticked only with a listener and only for names collected in the
                    // first pass.
                    if (listener != null && sampleIds.containsSampleId(sampleName)) {
                        sampleIds.removeSampleId(sampleName);
                        listener.onStart();
                    }
                }
            }
        }
    }

    /**
     * Reads the sample name written by writeBundleName and, when attach is set, gives the track
     * that sample. An unknown name gets the default sample.
     */
    private static void readInstrumentBlock(ResettableInputStream stream, Terrain track, boolean attach, StatusListener listener, SampleIdHolder sampleIds) throws IOException {
        String sampleName = readString(stream, readShort(stream));
        Annotation info;
        try {
            info = PluginFactory.fromPath(sampleName);
        } catch (RuntimeException ex) {
            info = PluginFactory.createDefault();
        }
        if (attach) {
            applyEntry(info, track, listener, sampleIds);
        }
    }

    /**
     * One timeline per slot from the arrangement's song list: each moment whose first flag
     * (immediate) is clear plays its pattern for one step, at the moment's position in the list.
     */
    private static EventTimeline buildSlotData(Arrangement arrangement, StatusListener listener, int index, int section) {
        EventTimeline timeline = new EventTimeline();
        // Null events, as left when readSongFile fails to parse the SONG block, give an empty
        // timeline.
        PlaybackState[] moments = arrangement.events;
        if (moments != null) {
            for (int i = 0; i < moments.length; i++) {
                PlaybackState moment = moments[i];
                if (!moment.immediate) {
                    // Moment i occupies [i, i + 1) under its pattern index. For moments (pattern
                    // 0, clear), (pattern 2, set), (pattern 1, clear) the timeline gets pattern 0
                    // at [0, 1) and pattern 1 at [2, 3).
                    EventTimeline.TimelineOps.addPairAt(timeline, moment.index, i, i + 1);
                }
            }
        }
        EventTimeline.TimelineOps.normalize(timeline);
        if (listener != null) {
            listener.onStart();
        }
        return timeline;
    }

    /**
     * Normalizes the timeline in place, then writes SNGT, a short count and one SNGE per event: a
     * short command, a little-endian double beat time, a pattern byte and the label. readNotes
     * reads this layout from version 44. One onStart follows.
     */
    private static void writeSongNotesBlock(EventTimeline notes, DataOutputStream stream, StatusListener listener) throws IOException {
        EventTimeline.TimelineOps.normalize(notes);
        writeAscii("SNGT", stream);
        int count = notes.size();
        writeShort((short) count, stream);
        for (int i = 0; i < count; i++) {
            BeatEvent note = notes.get(i);
            writeAscii("SNGE", stream);
            writeShort((short) note.cmd, stream);
            writeDouble(note.beatTime, stream);
            stream.write((byte) note.ptrnIdx);
            writeShort((short) note.label.length(), stream);
            writeAscii(note.label, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Writes EPTN with three header bytes, EGTK with the header envelope, then a channel count
     * byte and one ETRK effect with cell table per channel; readFmPattern reads it back.
     */
    private static void writeFmPatternBlock(MultiTrack track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("EPTN", stream);
        stream.write((byte) track.numerator);
        stream.write((byte) track.scale);
        stream.write((byte) track.denominator);

        writeAscii("EGTK", stream);
        writeEnvelope(track.scale, track.header, stream);
        // The count byte is the array length; readFmPattern reads it as signed.
        stream.write((byte) track.tracks.length);
        for (ChannelView channel : track.tracks) {
            writeAscii("ETRK", stream);
            writeEffect(track.scale, channel, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Reads what writeFmPatternBlock writes into track; channels past track.tracks are parsed into
     * one scratch patch with scale rows.
     */
    private static void readFmPattern(ResettableInputStream stream, MultiTrack track, short version) throws IOException {
        expectChunk(stream, "EPTN");
        track.numerator = (byte) stream.read();
        track.setScale((byte) stream.read());
        track.denominator = (byte) stream.read();

        expectChunk(stream, "EGTK");
        readEnvelope(stream, track.header);
        byte count = (byte) stream.read();
        DefaultChannel overflow = null;
        // i is a byte; since count is at most 127, the byte increment reaches count without
        // wrapping.
        for (byte i = 0; i < count; ) {
            ParamPatch cell;
            if (i < track.tracks.length) {
                cell = track.tracks[i];
            } else {
                if (overflow == null) {
                    overflow = new DefaultChannel(8, 16, 0, null);
                    overflow.setRowCount(track.scale);
                }
                cell = overflow;
            }
            expectChunk(stream, "ETRK");
            readEffectBlock(stream, cell, 0, version);
            i = (byte) (i + 1);
        }
    }

    /**
     * Same layout as the FM block with MPTN, MMTK and METR tags, using the master layer and
     * channel views; readMelodyPattern reads it back.
     */
    private static void writeMelodyPatternBlock(MultiChannelView track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("MPTN", stream);
        stream.write((byte) track.numerator);
        stream.write((byte) track.scale);
        stream.write((byte) track.denominator);

        writeAscii("MMTK", stream);
        writeEnvelope(track.scale, track.master, stream);
        stream.write((byte) track.channels.length);
        for (ChannelView channel : track.channels) {
            writeAscii("METR", stream);
            writeEffect(track.scale, channel, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Reads what writeMelodyPatternBlock writes; surplus channels go to one scratch patch of type
     * 1.
     */
    private static void readMelodyPattern(ResettableInputStream stream, MultiChannelView track, short version) throws IOException {
        expectChunk(stream, "MPTN");
        track.numerator = (byte) stream.read();
        track.setScale((byte) stream.read());
        track.denominator = (byte) stream.read();

        expectChunk(stream, "MMTK");
        readEnvelope(stream, track.master);
        byte count = (byte) stream.read();
        DefaultChannel overflow = null;
        for (byte i = 0; i < count; ) {
            ParamPatch cell;
            if (i < track.channels.length) {
                cell = track.channels[i];
            } else {
                if (overflow == null) {
                    overflow = new DefaultChannel(8, 16, 1, null);
                    overflow.setRowCount(track.scale);
                }
                cell = overflow;
            }
            expectChunk(stream, "METR");
            readEffectBlock(stream, cell, 1, version);
            i = (byte) (i + 1);
        }
    }

    /**
     * Reads what writeEffect writes: the named parameters, then the cell table.
     */
    private static void readEffectBlock(DataInputStream stream, ParamPatch channel, int type, int version) throws IOException {
        readEffectParams(stream, channel, type, version);
        readEffectSettings(stream, channel);
    }

    /**
     * Reads a named effect. The name, renamed for older versions, is resolved with indexOfEffect
     * to set programIndex. A count byte and parameter bytes then fill baseline, and a count byte
     * and modulation bytes fill extra, each trimmed to the patch's size; version checks then set
     * values older files lack. When the patch has no provider, type picks one from
     * secondaryEngine: 0 primary source, 1 secondary source, 2 the first voice of effect 0.
     */
    private static void readEffectParams(DataInputStream stream, ParamPatch patch, int type, int version) throws IOException {
        String effectName = readString(stream, readShort(stream));
        // Effects renamed or replaced in later file versions
        if (version <= 12) {
            if ("Compressor".equals(effectName)) {
                effectName = "Compressor (simple)";
            } else if ("Limiter".equals(effectName)) {
                effectName = "Limiter (simple)";
            }
        }
        if (version <= 19) {
            if ("Vibrato".equals(effectName)) {
                effectName = "Tremolo";
            }
        }
        // vocoderReplaced is set only for type 1 before version 29, and later forces fixed
        // equalizer parameters.
        boolean vocoderReplaced = false;
        if (type == 1 && version < 29) {
            if ("Vocoder A (8-Band)".equals(effectName) || "Vocoder B (8-Band)".equals(effectName) || "Vocoder C (8-Band)".equals(effectName) || "Vocoder D (8-Band)".equals(effectName)) {
                effectName = "Equalizer (2-Band)";
                vocoderReplaced = true;
            }
        }
        if (version < 31) {
            if ("Stereo Delay II".equals(effectName)) {
                effectName = "Stereo Delay";
            }
        }
        if (version < 32) {
            if ("Pitch Shifter".equals(effectName)) {
                effectName = "Dual Pitch Shifter";
            } else if ("X-Delay".equals(effectName)) {
                effectName = "LFO X-Delay";
            }
        }
        EfxProvider provider = patch.synthParams;
        if (provider == null) {
            if (type == 0) {
                provider = PlaybackSessionBase.secondaryEngine.getPrimarySource(0);
            } else if (type == 1) {
                provider = PlaybackSessionBase.secondaryEngine.getSecondarySource(0);
            } else if (type == 2) {
                provider = PlaybackSessionBase.secondaryEngine.getEffect(0).voices[0];
            }
        }
        patch.programIndex = provider.indexOfEffect(effectName);

        int maxParams = patch.cellWidth;
        // createBaseData resets the array first, so parameters the file lacks keep their reset
        // values.
        patch.createBaseData();
        byte[] params = patch.baseline;
        byte paramCount = (byte) stream.read();
        // The count is a signed byte; a negative value makes this allocation throw.
        byte[] buffer = new byte[paramCount];
        readFully(stream, buffer, 0, buffer.length);
        // Copies min(cellWidth, stored) bytes. With cellWidth 8 and 10 stored, 8 are kept and 2
        // dropped; with 5 stored, slots 5 to 7 keep their reset values.
        System.arraycopy(buffer, 0, params, 0, maxParams < buffer.length ? maxParams : paramCount);
        if (vocoderReplaced) {
            // A replaced vocoder gets fixed two-band equalizer values, overwriting whatever was
            // stored for it.
            params[0] = 50;
            params[1] = 50;
            params[3] = 0;
            params[4] = 100;
            params[2] = 1;
        }
        // Older files lack these two parameters; fill in per-effect defaults
        if (version < 12) {
            if ("Stereo Enhancer".equals(effectName)) {
                params[3] = 50;
                params[4] = 0;
            } else if (!"Chorus/Flanger".equals(effectName) && !"Phaser".equals(effectName) && !"Static Phaser".equals(effectName) && !"Reverb".equals(effectName) && !"Pitch Shifter".equals(effectName) && !"Auto Panner".equals(effectName) && !"Tremolo".equals(effectName)) {
                if (!"Equalizer (2-Band)".equals(effectName)) {
                    if ("Compressor (simple)".equals(effectName)) {
                        params[3] = 11;
                        params[4] = 0;
                    } else {
                        params[3] = 50;
                        params[4] = 50;
                    }
                } else {
                    params[3] = 0;
                    params[4] = 100;
                }
            } else {
                params[3] = 0;
                params[4] = 0;
            }
        }
        patch.baseline = params;

        int maxMod = patch.cellStride;
        patch.createExtraData();
        byte[] mod = patch.extra;
        byte modCount = (byte) stream.read();
        byte[] modBuffer = new byte[modCount];
        readFully(stream, modBuffer, 0, modBuffer.length);
        // Same trimming as for the parameters, using cellStride.
        System.arraycopy(modBuffer, 0, mod, 0, maxMod < modBuffer.length ? maxMod : modCount);
        patch.extra = mod;
        // For files before version 11, params[2] takes the third stored modulation byte. params is
        // the array already assigned to baseline, so this updates the patch.
        if (version < 11) {
            params[2] = modBuffer[2];
        }
        if (version < 28) {
            // mod is patch.extra, so both lines act on one array: mod[4] becomes 1 only when
            // mod[3] is 2, then mod[3] drops by one when it is 2 or more.
            mod[4] = isValueTwo(mod[3]);
            patch.extra[3] = decrementIfAboveOne(patch.extra[3]);
        }
    }

    /**
     * Writes the compact GPCR or GPCP project that loadFull reads: global values without the four
     * extended ones, then only part 0 of each slot, with no slot indexes and no note blocks. With
     * samples included, their embedded copies are relocated to outDir once everything else is
     * written. The stream is closed on every exit.
     */
    public static void writeSongCompact(SynthState state, DataOutputStream stream, String outDir, boolean includeSamples, StatusListener listener) {
        try {
            if (includeSamples) {
                writeAscii("GPCP", stream);
                writeShort((short) 46, stream);

                ArrayList<Annotation> entries = SampleCollector.listBankAndTrackSamples(state);
                writeEntries(entries, stream, listener);
            } else {
                writeAscii("GPCR", stream);
                writeShort((short) 46, stream);
            }
            writeBoolean(state.muteFlag, stream);
            writeBoolean(state.soloFlag, stream);
            writeBoolean(state.lockFlag, stream);
            writeBoolean(state.monitored, stream);
            writeFloat(state.masterVolume, stream);
            // Scene count and index are single bytes, and tempo a little-endian double.
            stream.write((byte) state.sceneCount);
            stream.write((byte) state.sceneIndex);
            writeDouble(state.tempo, stream);
            if (listener != null) {
                listener.onStart();
            }

            writeAscii("GPPS", stream);
            writeAscii("TSEQ", stream);
            // Only part 0 of the master slot is written; loadFull builds one-part slots.
            writeTunePatternBlock((GridView) state.master.parts[0], stream, listener);

            // Slot counts are single bytes, read back by loadFull as signed.
            stream.write((byte) state.tracks.length);
            for (SynthState.Slot slot : state.tracks) {
                writeAscii("DSEQ", stream);
                // Each DSEQ holds just the slot's mute and solo flags before the drum block,
                // matching loadFull.
                writeBoolean(slot.muted, stream);
                writeBoolean(slot.solo, stream);
                writeDrumPatternBlock((SynthTrack) slot.parts[0], stream, listener);
            }

            stream.write((byte) state.voices.length);
            for (SynthState.Slot slot : state.voices) {
                writeAscii("SSEQ", stream);
                writeBoolean(slot.muted, stream);
                writeBoolean(slot.solo, stream);
                writeSpecialPatternBlock((ChannelView2) slot.parts[0], stream, listener);
            }

            writeAscii("ESEQ", stream);
            writeFmPatternBlock((MultiTrack) state.scene.parts[0], stream, listener);

            writeAscii("MSEQ", stream);
            writeMelodyPatternBlock((MultiChannelView) state.fx.parts[0], stream, listener);

            if (includeSamples) {
                SamplePool.relocateEmbedded(SampleCollector.toSampleArrayFromBank(state), outDir);
            }
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the full GPPR or GPPP project that load reads: global values including the extended
     * playback fields, then for each section the slot index, part count, every part and a note
     * block. Every part is cast to the section's type, so slots must hold only that type. The
     * stream is closed on every exit.
     */
    public static void writeSongFull(SynthState state, DataOutputStream stream, String outDir, boolean includeSamples, StatusListener listener) {
        try {
            if (includeSamples) {
                writeAscii("GPPP", stream);
                writeShort((short) 46, stream);

                ArrayList<Annotation> entries = SampleCollector.listBankAndTrackSamples(state);
                writeEntries(entries, stream, listener);
            } else {
                writeAscii("GPPR", stream);
                writeShort((short) 46, stream);
            }
            writeBoolean(state.muteFlag, stream);
            writeBoolean(state.soloFlag, stream);
            writeBoolean(state.lockFlag, stream);
            writeBoolean(state.monitored, stream);
            writeFloat(state.masterVolume, stream);
            stream.write((byte) state.sceneCount);
            stream.write((byte) state.sceneIndex);
            writeDouble(state.tempo, stream);
            writeBoolean(state.fastOn, stream);
            writeDouble(state.startOffset, stream);
            writeDouble(state.targetPosition, stream);
            writeDouble(state.playheadTime, stream);
            if (listener != null) {
                listener.onStart();
            }

            writeAscii("GPPS", stream);
            writeAscii("TSEQ", stream);
            // Slot index and part count are single bytes; load resets an index at or above
            // threshold to 0.
            stream.write((byte) state.master.index);
            stream.write((byte) state.master.parts.length);
            for (BandLayout unit : state.master.parts) {
                GridView row = (GridView) unit;
                writeTunePatternBlock(row, stream, listener);
            }
            // Each section ends with its note block, which load reads with readNotes.
            writeSongNotesBlock(state.master.header, stream, listener);

            stream.write((byte) state.tracks.length);
            for (SynthState.Slot slot : state.tracks) {
                SynthState.Slot block = (SynthState.Slot) slot;
                writeAscii("DSEQ", stream);
                stream.write((byte) block.index);
                writeBoolean(block.muted, stream);
                writeBoolean(block.solo, stream);
                stream.write((byte) block.parts.length);
                for (BandLayout unit : block.parts) {
                    SynthTrack track = (SynthTrack) unit;
                    writeDrumPatternBlock(track, stream, listener);
                }
                writeSongNotesBlock(block.header, stream, listener);
            }

            stream.write((byte) state.voices.length);
            for (SynthState.Slot slot : state.voices) {
                SynthState.Slot block = (SynthState.Slot) slot;
                writeAscii("SSEQ", stream);
                stream.write((byte) block.index);
                writeBoolean(block.muted, stream);
                writeBoolean(block.solo, stream);
                stream.write((byte) block.parts.length);
                for (BandLayout unit : block.parts) {
                    ChannelView2 channel = (ChannelView2) unit;
                    writeSpecialPatternBlock(channel, stream, listener);
                }
                writeSongNotesBlock(block.header, stream, listener);
            }

            writeAscii("ESEQ", stream);
            SynthState.Slot fmBlock = state.scene;
            stream.write((byte) fmBlock.index);
            stream.write((byte) fmBlock.parts.length);
            for (BandLayout unit : fmBlock.parts) {
                MultiTrack track = (MultiTrack) unit;
                writeFmPatternBlock(track, stream, listener);
            }
            writeSongNotesBlock(fmBlock.header, stream, listener);

            writeAscii("MSEQ", stream);
            SynthState.Slot melodyBlock = state.fx;
            stream.write((byte) melodyBlock.index);
            stream.write((byte) melodyBlock.parts.length);
            for (BandLayout unit : melodyBlock.parts) {
                MultiChannelView track = (MultiChannelView) unit;
                writeMelodyPatternBlock(track, stream, listener);
            }
            writeSongNotesBlock(melodyBlock.header, stream, listener);

            if (includeSamples) {
                SamplePool.relocateEmbedded(SampleCollector.toSampleArrayFromBank(state), outDir);
            }
        } catch (IOException e) {
            throw wrapIoException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes the IEEE bits low byte first, the layout readDouble expects.
     */
    private static void writeDouble(double value, DataOutputStream stream) throws IOException {
        long asLong = Double.doubleToLongBits(value);
        byte[] data = new byte[]{
                (byte) (asLong & 255),
                (byte) ((asLong >> 8) & 255),
                (byte) ((asLong >> 16) & 255),
                (byte) ((asLong >> 24) & 255),
                (byte) ((asLong >> 32) & 255),
                (byte) ((asLong >> 40) & 255),
                (byte) ((asLong >> 48) & 255),
                (byte) ((asLong >> 56) & 255),};
        stream.write(data, 0, data.length);
    }

    /** The samples and settings bytes of a legacy instrument block, as read by readInstruments. */
    static class InstrumentBlock {
        final Annotation[] annotations;
        final byte[][] firstBytes;
        final byte[][] secondBytes;

        InstrumentBlock(Annotation[] annotations, byte[][] firstBytes, byte[][] secondBytes) {
            this.annotations = annotations;
            this.firstBytes = firstBytes;
            this.secondBytes = secondBytes;
        }
    }

    /**
     * Plain ParamPatch subclass used as a scratch target when a file holds more effects or
     * channels than the track has.
     */
    static class DefaultChannel extends ParamPatch {
        public DefaultChannel(int paramCount, int modCount, int defaultType, EfxProvider fallback) {
            super(paramCount, modCount, defaultType, fallback);
        }
    }

	/**
	 * Reads one project in the fixed file order: four-byte tag, version, the sample block (GPPP
	 * files only), per-line flags (before version 41), global values, then the GPPS, TSEQ, DSEQ,
	 * SSEQ, ESEQ and MSEQ sections. Every read depends on the previous one leaving the stream at
	 * the right byte, so steps cannot be reordered or skipped.
	 */
	public static SynthState load(ResettableInputStream input, String path, String filename, StatusListener listener) {

		SampleIdHolder envelope = new SampleIdHolder();
		// The same holder is handed to the sample, drum and channel readers.
		envelope.disable();
		
		try {
			
			boolean[] mutesByLine;
			boolean[] solosByLine;
			boolean[] locksByLine;
			boolean[] recordsByLine;
			
			// Builds the tag from four single reads. If the stream ends early, the bytes match
			// neither tag and the header is rejected.
			String fileType = "" + (char)input.read() + (char)input.read() + (char)input.read() + (char)input.read();
			boolean isMasterFile = true;
			// GPPR files carry no sample block. GPPP files do, and it is read right after the
			// version.
			if ("GPPR".equals(fileType)) {
				isMasterFile = false;
			} else if("GPPP".equals(fileType)) {
				isMasterFile = true;
			} else {
				throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + fileType);
			}

			// This version gates every field that follows, including those inside the drum,
			// channel and pattern readers.
			short dataVersion = readShort(input);
			
			// Versions up to 46 load. Anything newer is refused before any further data is read.
			if(dataVersion>46) {
				throw new FormatVersionException("The file you're trying to load is from a newer version of the application! Please update the application to the latest version.");
			}

			if(isMasterFile) {
				// The holder is already disabled, so samples are stored directly and no ids are
				// collected; load is single-pass.
				readSamplesBlock(input,path,listener,envelope);
			}


			// Every track instance in this load comes from this one sequencer.
			Sequencer3 sequencer = SecondaryPlaybackSession.secondaryWindow;

			//Global params

	        SynthState synthState = new SynthState();
	        
	        // filename names the state; path serves only as the directory for embedded samples.
	        synthState.name = filename;
	        
	        int maxLines = EmulatorCore.pageSize;
	        
	        //Track control flags
	        if(dataVersion<41) {
		        // Before version 41, the mute, solo, lock and record flags are stored once per
		        // line, pageSize entries each, in this order. Each drum slot later takes them by
		        // its index.
		        mutesByLine = new boolean[maxLines];
		        solosByLine = new boolean[maxLines];
		        locksByLine = new boolean[maxLines];
		        recordsByLine = new boolean[maxLines];
		        
		        readBoolArray(input,mutesByLine);
		        readBoolArray(input,solosByLine);
		        readBoolArray(input,locksByLine);
		        readBoolArray(input,recordsByLine);
		        
	        } else {
	        	// These arrays stay null from version 41 on. They are read only under the same
	        	// version<41 check further down.
	        	mutesByLine = null;
	        	solosByLine = null;
	        	locksByLine=null;
	        	recordsByLine=null;
	        }

	        // The four global flags, master volume and two bytes follow the optional per-line
	        // arrays in the order writeSongFull writes them.
	        synthState.muteFlag = readBoolean(input);
	        synthState.soloFlag = readBoolean(input);
	        synthState.lockFlag = readBoolean(input);
	        synthState.monitored = readBoolean(input);

	        synthState.masterVolume = readFloat(input);

	        synthState.sceneCount = (byte) input.read();
	        synthState.sceneIndex = (byte) input.read();
	        
	        if(dataVersion>=45) {
	        	synthState.tempo = readDouble(input);
	        }else {
	        	// Before version 45 no scale is stored. A version 44 file gets 16.0.
	        	synthState.tempo = 16.0;
	        }
	        
	        // Before version 43 the extended block is absent, so it loads as disabled with all
	        // values at 0.0.
	        if(dataVersion>=43) {
	        	synthState.fastOn = readBoolean(input);
	        	synthState.startOffset = readDouble(input);

	        	synthState.targetPosition = readDouble(input);
	        	synthState.playheadTime = readDouble(input);
	        }else {
	        	synthState.fastOn = false;
	        	synthState.startOffset = 0.0;

	        	synthState.targetPosition = 0.0;
	        	synthState.playheadTime = 0.0;
	        }
	        
	        // onStart is called after each global block, track and note block, so it fires many
	        // times per load.
	        if(listener!=null) listener.onStart();
	        
	        // The global values must end exactly at this chunk tag.
	        expectChunk(input,"GPPS");

	        
			//Grid Sequences

	        int bandCount = EmulatorCore.threshold;
	        
	        expectChunk(input,"TSEQ");

	        GridView snapshotMulti;
	        GridView gridView=null;
	        boolean isNewGrid;
	        
        	SynthState.Slot tGridSlot = new SynthState.Slot();
        	// readByte throws EOFException at end of stream; an index at or above bandCount is
        	// replaced by 0.
        	tGridSlot.index = zeroIfAtLeast(input.readByte(),bandCount);
        	// The part count is a signed byte read with readByte.
        	int tGridCount = input.readByte();
			tGridSlot.parts = new BandLayout[bandCount];
			
        	// Stored entries past bandCount must still be read to keep the stream aligned. They
        	// all go into one shared track created with false and are never kept.
        	for(int i = 0; i<tGridCount; i++) {
        		try {
	        		if(i<bandCount) {
	        			isNewGrid = true;
	        			snapshotMulti = sequencer.getSnapshotTrack(isNewGrid);
	        		} else {
	        			isNewGrid = false;
	        			// Surplus parts are read into one track fetched with false and reused.
	        			if(gridView==null) gridView = sequencer.getSnapshotTrack(isNewGrid);
	        			
	        			snapshotMulti = gridView;
	        		}

    					// readSettings reads the TPTN header and TTRK envelope into the track.
    					readSettings(input,snapshotMulti);

            			// Every index below bandCount is filled either here or in the catch, so a
            			// successful pass leaves no null slot there.
            			if(isNewGrid) tGridSlot.parts[i] = snapshotMulti;
        				
        			} catch (Exception e) {
        				// A track that fails to load is replaced by a fresh one and the error is noted
        				if(i<bandCount) {
	        				tGridSlot.parts[i] = sequencer.getSnapshotTrack(true);
	        				synthState.dirty = true;
        				}
        			}

        			if(listener!=null) listener.onStart();

        	}

        	// When a file holds fewer tracks than bandCount, the rest get fresh tracks. For
        	// example, 3 stored with bandCount 8 fills indexes 3 to 7.
        	if(tGridCount<bandCount) {
        		for(int i=tGridCount; i<bandCount; i++) {
        			tGridSlot.parts[i] = sequencer.getSnapshotTrack(true);
        			
        			if(listener!=null) listener.onStart();
        		}
        	}

        	
        	EventTimeline grid = new EventTimeline();
			// readNotes reads nothing before version 42, leaving the timeline empty.
			readNotes(input, grid, dataVersion);

        	if(listener!=null) listener.onStart();
        	
        	tGridSlot.header = grid;
        	
        	synthState.master = tGridSlot;


			//Drum Sequences

	        maxLines = EmulatorCore.pageSize;
	        // Slots at index pageSize or above are read into one shared scratch slot. They end up
	        // as null in the array, which is still sized to the stored count.
	        int bars = input.readByte();

	        // dseq is sized by the stored count, so indexes at pageSize or above exist but hold
	        // null.
	        SynthState.Slot[] dseq = new SynthState.Slot[bars];

	        SynthState.Slot snapshot2 = null;
	        SynthState.Slot template2;
	        
	        SynthTrack snapshot;
	        SynthTrack template;
	        
	        int loadOffset;
	        boolean isNewSlot;
	        
			for (int misc = 0; misc < bars; misc++) {
				expectChunk(input,"DSEQ");
				
				if(misc<maxLines) {
					template2 = new SynthState.Slot();
		        	
		        	loadOffset = misc;
		        	
		        	isNewSlot = true;
		        	
				} else {
					if(snapshot2==null) {
						snapshot2 = new SynthState.Slot();
					}
					
		        	template2 = snapshot2;
					
					loadOffset = misc;
					
					isNewSlot = false;
				}

				// Slot index, mute and solo come before the part count for every DSEQ, kept or
				// not.
				template2.index = zeroIfAtLeast(input.readByte(),bandCount);
				template2.muted = readBoolean(input);
				template2.solo = readBoolean(input);
	        	int tBarCount =  input.readByte();
	        	template2.parts = new BandLayout[bandCount];

	        	snapshot = null;
	        	
	        	for(int i = 0; i<tBarCount; i++) {
	        			try {
	        				if(isNewSlot && i<bandCount) {
	        					isNewGrid = true;
	        					// Kept parts get a fresh track for this slot; surplus parts and
	        					// parts of a discarded slot share one track fetched with false.
	        					template = sequencer.getInstrumentTrack(loadOffset,isNewGrid);
	        				} else {
	        					isNewGrid = false;
	        					if(snapshot==null) snapshot = sequencer.getInstrumentTrack(loadOffset,isNewGrid);
	        					template = snapshot;
	        				}

	        					// isNewGrid decides whether the sample is attached; scratch tracks
	        					// only consume their bytes.
	        					readDrumPattern(input, template,isNewGrid,dataVersion,listener, envelope);
	        					
	        					// Pre-41 files have no per-track flags, so the file-level per-line
	        					// values are applied here.
	        					if(dataVersion<41) {

	        						// Per-line flags are indexed by the slot, so every part of one
	        						// slot takes the same four values.
	        						template.muteFlag = mutesByLine[loadOffset];
	        						template.soloFlag = solosByLine[loadOffset];
	        						template.lockFlag = locksByLine[loadOffset];
	        						template.recordFlag = recordsByLine[loadOffset];
	        					}

	        					if(isNewGrid) template2.parts[i] = template;
	        					
	            			} catch (SampleException ex) {
	            				// A SampleLoadException cause aborts the whole load; other
	            				// failures in a kept part swap in a fresh track and mark the state
	            				// dirty.
	            				if(ex.getCause() instanceof SampleLoadException) {
	            					throw ex;
	            				} else if(isNewSlot && i<bandCount) {
	            					template2.parts[i] = sequencer.getInstrumentTrack(loadOffset,true);
	            					
	            					synthState.dirty = true;
	            				}
	            			} catch (Exception e) {
	                				if(isNewSlot && i<bandCount) {
	            						template2.parts[i] = sequencer.getInstrumentTrack(loadOffset,true);
	                					
	                					synthState.dirty = true;
	                				}
	            			}

	        			if(listener!=null) listener.onStart();
	        		
	        	}
	        	
	        	// Parts the file does not cover get fresh tracks for this slot.
	        	if(tBarCount<bandCount) {
	        		for(int i=tBarCount; i<bandCount; i++) {
	        			template2.parts[i] = sequencer.getInstrumentTrack(loadOffset,true);
	        			if(listener!=null) listener.onStart();
	        		}
	        	}
	        	
				
				// The note block is read even for a discarded slot, because skipping it would
				// misalign the following DSEQ chunk.
				if(isNewSlot) {
					grid = new EventTimeline();
	        		readNotes(input, grid, dataVersion);
	        		if(listener!=null) listener.onStart();

	        		dseq[loadOffset] = template2;
	        		dseq[loadOffset].header = grid;
				} else {
					// Read only to advance the stream. The result is dropped.
					readNotes(input, new EventTimeline(), dataVersion);
					dseq[loadOffset] = null;
				}
				

			}

			synthState.tracks = dseq;
			

			//Audio Sequences
			
	        bars = input.readByte();

	        // One 12-byte buffer is shared by every readChannel call in this section.
	        byte fn[] = new byte[12];
	        
	        // Audio slots use lineCount as their limit, not pageSize.
	        maxLines = EmulatorCore.lineCount;
	        
	        // fseq is sized by the stored count, like dseq.
	        SynthState.Slot[] fseq = new SynthState.Slot[bars];
	        
	        snapshot2 = null;
        	

			for (int guitarFrame = 0; guitarFrame < bars; guitarFrame++) {
				expectChunk(input,"SSEQ");

				if(guitarFrame<maxLines) {
					template2 = new SynthState.Slot();
		        	
		        	loadOffset = guitarFrame;
		        	
		        	isNewSlot = true;
		        	
				} else {
					if(snapshot2==null) {
						snapshot2 = new SynthState.Slot();
					}
					
		        	template2 = snapshot2;
					
					loadOffset = guitarFrame;
					
					isNewSlot = false;
				}

				
				// Same per-slot fields as for drum slots.
				template2.index = zeroIfAtLeast(input.readByte(),bandCount);
				template2.muted = readBoolean(input);
				template2.solo = readBoolean(input);
	        	int tBarCount =  input.readByte();
	        	template2.parts = new BandLayout[bandCount];

	        	
	        	ChannelView2 audioTrack = null;
	        	
	        	for(int i = 0; i<tBarCount; i++) {
	        		try {
	        				ChannelView2 currentChannel;
	        				if(isNewSlot && i<bandCount) {
	        					isNewGrid = true;
	        					currentChannel = sequencer.getAudioTrack(guitarFrame,isNewGrid);
	        				} else {
	        					isNewGrid = false;
	        					if(audioTrack==null) audioTrack = sequencer.getAudioTrack(guitarFrame,isNewGrid);
	        					currentChannel = audioTrack;
	        				}

							// fn is the scratch buffer whose 12-byte length bounds each per-step
							// array readChannel reads.
							readChannel(input, currentChannel, fn, isNewGrid, dataVersion, listener, envelope);

	        				if(isNewGrid) template2.parts[i] = currentChannel;
	
	        			} catch (SampleException ex) {
	        				if(ex.getCause() instanceof SampleLoadException) {
	        					throw ex;
	        				} else if(isNewSlot && i<bandCount) {
		        				template2.parts[i] = sequencer.getAudioTrack(guitarFrame,true);
			        				
			        			synthState.dirty = true;
	        				}
	        				
	            		} catch (Exception e) {
	        				if(isNewSlot && i<bandCount) {
		        				template2.parts[i] = sequencer.getAudioTrack(guitarFrame,true);
			                				
			        			synthState.dirty = true;
	        				}
	            		}

	        			
	        			if(listener!=null) listener.onStart();
	        			
	        	}
	        	
				if(tBarCount<bandCount) {
	        		for(int i=tBarCount; i<bandCount; i++) {
	        			template2.parts[i] = sequencer.getAudioTrack(guitarFrame,true);
	        			if(listener!=null) listener.onStart();
	        		}
	        	}
				
				if(isNewSlot) {
					grid = new EventTimeline();
	        		readNotes(input, grid, dataVersion);
	        		if(listener!=null) listener.onStart();

	        		fseq[guitarFrame] = template2;
	        		fseq[guitarFrame].header = grid;
				} else {
					readNotes(input, new EventTimeline(), dataVersion);
					
					fseq[guitarFrame] = null;
				}

			}
			
			synthState.voices = fseq;

			
			//FM Sequences
			
			expectChunk(input,"ESEQ");
			// The FM and melody sections hold a single slot each, with no slot count in the file.
			template2 = new SynthState.Slot();
			
			template2.index = zeroIfAtLeast(input.readByte(),bandCount);
        	// The FM part count is a signed byte; one scratch MultiTrack takes parts at bandCount
        	// or above.
        	int tBarCount = input.readByte();
        	template2.parts = new BandLayout[bandCount];
        	
        	MultiTrack fmTrack = null;
			for(int i = 0; i<tBarCount; i++) {
        		try {
        				MultiTrack currentFmTrack;
        				if(i<bandCount) {
        					isNewGrid = true;
        					currentFmTrack = sequencer.getControlSnapshot(isNewGrid);
        				} else {
        					isNewGrid = false;
        					if(fmTrack==null) fmTrack = sequencer.getControlSnapshot(isNewGrid);
        					currentFmTrack = fmTrack;
        				}

    					// readFmPattern reads the EPTN header, EGTK envelope and ETRK channels.
    					readFmPattern(input, currentFmTrack, dataVersion);

        				if(isNewGrid) template2.parts[i] = currentFmTrack;
        				
        			} catch (Exception e) {
        				if(i<bandCount) {
	        				template2.parts[i] = sequencer.getControlSnapshot(true);
	        				synthState.dirty = true;
        				}
        			}

        			if(listener!=null) listener.onStart();
        			
        	}
			
        	if(tBarCount<bandCount) {
        		for(int i=tBarCount; i<bandCount; i++) {
        			template2.parts[i] = sequencer.getControlSnapshot(true);
        			if(listener!=null) listener.onStart();
        		}
        	}
			
			grid = new EventTimeline();
			readNotes(input, grid, dataVersion);
			if(listener!=null) listener.onStart();

			template2.header = grid;
			
			synthState.scene = template2;

			
			//Melody Sequences
			
			expectChunk(input,"MSEQ");
			template2 = new SynthState.Slot();
			
			template2.index = zeroIfAtLeast(input.readByte(),bandCount);
        	tBarCount = input.readByte();
        	template2.parts = new BandLayout[bandCount];
        	
        	MultiChannelView multiChannel = null;
			for(int i = 0; i<tBarCount; i++) {
        		try {
        				MultiChannelView currentMultiChannel;
        				if(i<bandCount) {
        					isNewGrid = true;
        					currentMultiChannel = sequencer.getAuxTrack(isNewGrid);
        				} else {
        					isNewGrid = false;
        					if(multiChannel==null) multiChannel = sequencer.getAuxTrack(isNewGrid);
        					currentMultiChannel = multiChannel;
        				}

    					// readMelodyPattern reads the MPTN header, MMTK envelope and METR
    					// channels.
    					readMelodyPattern(input, currentMultiChannel, dataVersion);

        				if(isNewGrid) template2.parts[i] = currentMultiChannel;
        				
        			} catch (Exception e) {
        				if(i<bandCount) {
	        				template2.parts[i] = sequencer.getAuxTrack(true);
	        				synthState.dirty = true;
        				}
        			}

        			if(listener!=null) listener.onStart();
        			
        	}
			
        	if(tBarCount<bandCount) {
        		for(int i=tBarCount; i<bandCount; i++) {
        			template2.parts[i] = sequencer.getAuxTrack(true);
        			if(listener!=null) listener.onStart();
        		}
        	}
			
			grid = new EventTimeline();
			readNotes(input, grid, dataVersion);
			if(listener!=null) listener.onStart();

			template2.header = grid;
			
			synthState.fx = template2;
			
			{
				// Reached only when every section has loaded. Any exception above skips this call.
				SamplePool.endPending();
			}
			
			return synthState;
			
		} catch (IOException ex) {
			// IOExceptions are wrapped. Header and version errors are already runtime exceptions
			// and pass through unchanged.
			throw wrapIoException(ex);
		} finally {
			// The stream is closed on every exit, including failures. A close error is ignored so
			// it cannot replace the result or the original exception.
			try{input.close();} catch (IOException e){}
		}
	}

    /**
     * Little-endian: 0x01020304 goes out as 04 03 02 01, which readInt reverses.
     */
    private static void writeInt(int value, DataOutputStream stream) throws IOException {
        stream.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)}, 0, 4);
    }

    /**
     * Reads the compact GPCR or GPCP project written by writeSongCompact in one pass with a
     * disabled holder. Each section's slot holds a single part. The outer catch passes every
     * Throwable, including wrapped IOExceptions, through rethrow unchanged.
     */
    public static SynthState loadFull(ResettableInputStream handle, String path, String name, StatusListener statusListener) {
        try {
            SampleIdHolder sampleIdHolder = new SampleIdHolder();
            sampleIdHolder.disable();
            try {
                // determine the kind of file from its root chunk
                StringBuilder magicName = new StringBuilder();
                magicName.append((char) handle.read());
                magicName.append((char) handle.read());
                magicName.append((char) handle.read());
                magicName.append((char) handle.read());
                String header = magicName.toString();
                boolean isExported;
                if ("GPCR".equals(header)) {
                    isExported = false;
                } else if ("GPCP".equals(header)) {
                    isExported = true;
                } else {
                    throw new RuntimeException("ERROR: Corrupt File Header, unsupported root chunk:" + header);
                }

                // read version
                short format = readShort(handle);

                if (format > 46) {
                    throw new FormatVersionException("The file you're trying to load is from a newer version " +
                            "of the application! Please update the application to the latest version.");
                }

                if (isExported) {
                    readSamplesBlock(handle, path, statusListener, sampleIdHolder);
                }

                // system
                Sequencer3 system = SecondaryPlaybackSession.secondaryWindow;

                // create datastore
                SynthState session = new SynthState();
                session.name = name;

                // older formats keep the track flags in separate arrays
                int count = EmulatorCore.pageSize;
                boolean[] allMuteFlags = null;
                boolean[] allSoloFlags = null;
                boolean[] allLockFlags = null;
                boolean[] allRecordFlags = null;
                // Before version 41 the per-line flag arrays come first, pageSize entries each.
                if (format < 41) {
                    allMuteFlags = new boolean[count];
                    allSoloFlags = new boolean[count];
                    allLockFlags = new boolean[count];
                    allRecordFlags = new boolean[count];

                    readBoolArray(handle, allMuteFlags);
                    readBoolArray(handle, allSoloFlags);
                    readBoolArray(handle, allLockFlags);
                    readBoolArray(handle, allRecordFlags);
                }

                session.muteFlag = readBoolean(handle);
                session.soloFlag = readBoolean(handle);

                session.lockFlag = readBoolean(handle);
                session.monitored = readBoolean(handle);

                session.masterVolume = readFloat(handle);
                session.sceneCount = (byte) handle.read();
                session.sceneIndex = (byte) handle.read();

                // Tempo is stored from version 45; the compact format stores none of the extended
                // playback values, so they are reset below.
                if (format >= 45) {
                    session.tempo = readDouble(handle);
                } else {
                    session.tempo = 16.0;
                }

                session.fastOn = false;
                session.startOffset = 0.0;
                session.targetPosition = 0.0;
                session.playheadTime = 0.0;

                if (statusListener != null) {
                    statusListener.onStart();
                }

                expectChunk(handle, "GPPS");
                expectChunk(handle, "TSEQ");

                SynthState.Slot master = new SynthState.Slot();
                // Slots here hold a single part.
                master.parts = new BandLayout[1];
                try {
                    GridView snapshotSettings = system.getSnapshotTrack(true);
                    readSettings(handle, snapshotSettings);
                    master.parts[0] = snapshotSettings;
                } catch (Exception ex) {
                    master.parts[0] = system.getSnapshotTrack(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.master = master;

                int instrumentCount = EmulatorCore.pageSize;
                // The DSEQ count is a signed byte, so above 127 it reads as negative and the array
                // allocation throws.
                byte start = handle.readByte();
                SynthState.Slot[] instrumentSlots = new SynthState.Slot[start];
                SynthState.Slot buffer = null;
                for (int i = 0; i < start; i++) {
                    expectChunk(handle, "DSEQ");

                    SynthState.Slot item;
                    boolean used;
                    if (i < instrumentCount) {
                        item = new SynthState.Slot();
                        used = true;
                    } else {
                        // surplus tracks are read into a shared buffer and dropped
                        if (buffer == null) {
                            buffer = new SynthState.Slot();
                        }
                        item = buffer;
                        used = false;
                    }

                    item.muted = readBoolean(handle);
                    item.solo = readBoolean(handle);
                    item.parts = new BandLayout[1];

                    try {
                        // Every stored slot, kept or surplus, reads into a fresh track for index
                        // i; a surplus one is dropped with its slot.
                        SynthTrack track = system.getInstrumentTrack(i, true);

                        // read the settings and object data
                        readDrumPattern(handle, track, true, format, statusListener, sampleIdHolder);

                        // load the flags kept apart by older song formats
                        if (format < 41) {
                            // Per-line flags are taken by slot index for files before version 41.
                            track.muteFlag = allMuteFlags[i];
                            track.soloFlag = allSoloFlags[i];
                            track.lockFlag = allLockFlags[i];
                            track.recordFlag = allRecordFlags[i];
                        }

                        // set the track
                        item.parts[0] = track;
                    } catch (SampleException ex) {
                        if (ex.getCause() instanceof SampleLoadException) {
                            throw ex;
                        }
                        if (used) {
                            item.parts[0] = system.getInstrumentTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    } catch (Exception ex) {
                        if (used) {
                            item.parts[0] = system.getInstrumentTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    }

                    if (statusListener != null) {
                        statusListener.onStart();
                    }

                    if (used) {
                        instrumentSlots[i] = item;
                    } else {
                        instrumentSlots[i] = null;
                    }
                }

                session.tracks = instrumentSlots;

                // random is the 12-byte scratch buffer whose length bounds the per-step arrays
                // readChannel reads.
                byte[] random = new byte[12];
                int audioCount = EmulatorCore.lineCount;
                // Audio slots are limited by lineCount, as in load.
                byte audioStart = handle.readByte();
                SynthState.Slot[] audioSlots = new SynthState.Slot[audioStart];
                SynthState.Slot audioBuffer = null;
                for (int i = 0; i < audioStart; i++) {
                    expectChunk(handle, "SSEQ");

                    SynthState.Slot item;
                    boolean used;
                    // get in buffer
                    if (i < audioCount) {
                        item = new SynthState.Slot();
                        used = true;
                    } else {
                        if (audioBuffer == null) {
                            audioBuffer = new SynthState.Slot();
                        }
                        item = audioBuffer;
                        used = false;
                    }

                    item.muted = readBoolean(handle);
                    item.solo = readBoolean(handle);
                    item.parts = new BandLayout[1];

                    // read data into either buffer or existing track
                    try {
                        ChannelView2 track = system.getAudioTrack(i, true);
                        readChannel(handle, track, random, true, format, statusListener, sampleIdHolder);
                        item.parts[0] = track;
                    } catch (SampleException ex) {
                        if (ex.getCause() instanceof SampleLoadException) {
                            throw ex;
                        }
                        if (used) {
                            item.parts[0] = system.getAudioTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    } catch (Exception ex) {
                        if (used) {
                            item.parts[0] = system.getAudioTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    }

                    if (statusListener != null) {
                        statusListener.onStart();
                    }
                    // field data
                    if (used) {
                        audioSlots[i] = item;
                    } else {
                        audioSlots[i] = null;
                    }
                }

                session.voices = audioSlots;

                expectChunk(handle, "ESEQ");
                SynthState.Slot voices = new SynthState.Slot();
                voices.parts = new BandLayout[1];
                try {
                    MultiTrack track = system.getControlSnapshot(true);
                    readFmPattern(handle, track, format);

                    voices.parts[0] = track;
                } catch (Exception ex) {
                    voices.parts[0] = system.getControlSnapshot(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.scene = voices;

                expectChunk(handle, "MSEQ");
                SynthState.Slot scene = new SynthState.Slot();
                scene.parts = new BandLayout[1];
                try {
                    MultiChannelView track = system.getAuxTrack(true);
                    readMelodyPattern(handle, track, format);

                    scene.parts[0] = track;
                } catch (Exception ex) {
                    scene.parts[0] = system.getAuxTrack(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.fx = scene;

                // endPending runs only after all sections have been read.
                SamplePool.endPending();
                return session;
            } catch (IOException ioex) {
                throw wrapIoException(ioex);
            } finally {
                try {
                    handle.close();
                } catch (IOException ioex) { }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Low byte first, the order readShort expects.
     */
    private static void writeShort(short value, DataOutputStream stream) throws IOException {
        stream.write(new byte[]{(byte) value, (byte) (value >> 8)}, 0, 2);
    }

    /**
     * Fills timeline from an SNGT block. From version 44 each SNGE holds a type, position, pattern
     * byte and label, and events whose pattern byte is not below threshold are read and dropped.
     * Versions 42 and 43 store no labels and pair open and close events.
     */
    private static void readNotes(ResettableInputStream input, EventTimeline timeline, int version) throws IOException {
        if (version < 42) {
            return;
        }
        expectChunk(input, "SNGT");
        // Signed short count; a negative value reads no events.
        short count = readShort(input);
        if (version >= 44) {
            for (int i = 0; i < count; i++) {
                expectChunk(input, "SNGE");
                short type = readShort(input);
                double position = readDouble(input);
                byte channel = (byte) input.read();
                String label = readString(input, readShort(input));
                if (channel < EmulatorCore.threshold) {
                    BeatEvent event = new BeatEvent(type, position, label);
                    event.ptrnIdx = channel;
                    timeline.add(event);
                }
            }
        } else {
            // older formats store events as pairs: type 1 opens, type 0 closes, type 99 resets
            BeatEvent opening = null;
            BeatEvent closing = null;
            for (int i = 0; i < count; i++) {
                expectChunk(input, "SNGE");
                short type = readShort(input);
                double position = readDouble(input);
                byte channel = (byte) input.read();
                if (type != 0) {
                    if (type != 1) {
                        if (type == 99) {
                            new BeatEvent(type, position);
                            opening = null;
                            closing = null;
                        }
                    } else if (opening == null) {
                        // A second open event before its close is ignored, keeping the first.
                        opening = new BeatEvent(type, position);
                        opening.ptrnIdx = channel;
                    }
                } else if (opening != null) {
                    // A close with no pending open is dropped; otherwise it takes the open event's
                    // label.
                    closing = new BeatEvent(type, position, opening.label);
                    closing.ptrnIdx = channel;
                }
                // Both pattern bytes must be below threshold for the pair to be added, and the
                // pending pair is cleared either way.
                if (opening != null && closing != null) {
                    int openingChannel = opening.ptrnIdx;
                    int channelCount = EmulatorCore.threshold;
                    if (openingChannel < channelCount && closing.ptrnIdx < channelCount) {
                        timeline.add(opening);
                        timeline.add(closing);
                    }
                    opening = null;
                    closing = null;
                }
            }
        }
    }

    /**
     * Writes the float's IEEE bits low byte first, as readFloat expects; -2.0f, bits 0xC0000000,
     * goes out as 00 00 00 C0.
     */
    private static void writeFloat(float value, DataOutputStream stream) throws IOException {
        int intBits = Float.floatToIntBits(value);
        stream.write(new byte[]{(byte) intBits, (byte) (intBits >> 8), (byte) (intBits >> 16), (byte) (intBits >> 24)}, 0, 4);
    }

    /**
     * Reads an SPTN pattern and its STRK track into track, the layout writeSpecialPatternBlock
     * writes. Unlike the pattern reader in readSong, out-of-range counts throw IOException rather
     * than being skipped, with buffer's length as the limit for each per-step array. z decides
     * whether samples are attached.
     */
    private static void readChannel(ResettableInputStream input, ChannelView2 track, byte[] buffer, boolean z, short version, StatusListener listener, SampleIdHolder holder) throws IOException {
        expectChunk(input, "SPTN");
        track.numerator = (byte) input.read();
        track.setScale((byte) input.read());
        track.denominator = (byte) input.read();
        track.count = (byte) input.read();
        int switchCount = track.flags.length;
        // Signed switch count; switches past the array are consumed, and those past the stored
        // count keep their values.
        byte storedSwitches = (byte) input.read();
        for (int i = 0; i < storedSwitches; i++) {
            boolean value = readBoolean(input);
            if (i < switchCount) {
                track.flags[i] = value;
            }
        }
        expectChunk(input, "STRK");
        EqualizerPanel settings = track.panel;
        settings.muted = readBoolean(input);
        settings.volume = readInt(input);
        settings.solo = readBoolean(input);
        // Title, then channels, optional name and patch settings follow in
        // writeSpecialPatternBlock's order.
        settings.title = readString(input, readShort(input));
        try {
            readChannels(input, settings, z, version, listener, holder);
        } catch (SampleException ex) {
            // A sample failure resets the pattern before the exception continues.
            track.reset();
            throw ex;
        }
        readDrumSettings(input, settings, version);
        readPatchSettings(input, settings, true, true, version);
        byte groupCount = (byte) input.read();
        // The group count must not exceed the track's rows; a negative count reads no groups.
        if (groupCount > settings.cells.length) {
            throw new IOException("Corrupt step data: lane group count " + groupCount);
        }
        for (int i = 0; i < groupCount; i++) {
            byte laneCount = (byte) input.read();
            if (laneCount > settings.cells[i].length) {
                throw new IOException("Corrupt step data: lane count " + laneCount);
            }
            for (int j = 0; j < laneCount; j++) {
                RecentBuffer lane = settings.cells[i][j];
                int stepCount = readInt(input);
                byte storedSteps = (byte) input.read();
                byte capacity = lane.capacity;
                // stepCount is clamped to the lane's capacity and must then fit the buffer. A
                // stored 20 with capacity 16 becomes 16 and is then rejected by a 12-byte buffer;
                // a stored 8 passes.
                if (stepCount > capacity) {
                    stepCount = capacity;
                }
                if (stepCount < 0 || stepCount > buffer.length) {
                    throw new IOException("Corrupt step data: step count " + stepCount);
                }
                short[] positions = new short[stepCount];
                byte[] notes = new byte[stepCount];
                byte[] velocities = new byte[stepCount];
                byte[] extras = new byte[stepCount];
                // Every stored position is consumed; only the first stepCount are kept.
                for (int k = 0; k < storedSteps; k++) {
                    short position = readShort(input);
                    if (k < capacity && k < stepCount) {
                        positions[k] = position;
                    }
                }
                // Each byte array is a checked length byte and its bytes; stepCount bytes are then
                // copied from the shared buffer.
                readFully(input, buffer, 0, readStepLength(input, buffer));
                System.arraycopy(buffer, 0, notes, 0, stepCount);
                readFully(input, buffer, 0, readStepLength(input, buffer));
                System.arraycopy(buffer, 0, velocities, 0, stepCount);
                // A third byte array exists from version 38; older files get zeros.
                if (version >= 38) {
                    readFully(input, buffer, 0, readStepLength(input, buffer));
                    System.arraycopy(buffer, 0, extras, 0, stepCount);
                } else {
                    for (int k = 0; k < stepCount; k++) {
                        extras[k] = 0;
                    }
                }
                for (int k = 0; k < stepCount; k++) {
                    lane.add(positions[k], notes[k], velocities[k], extras[k]);
                }
                byte attributeLength = (byte) input.read();
                // The slot length must lie from 0 to the lane's slot count; a shorter run leaves
                // the tail unchanged.
                if (attributeLength < 0 || attributeLength > lane.slots.length) {
                    throw new IOException("Corrupt step data: attribute length " + attributeLength);
                }
                readFully(input, lane.slots, 0, attributeLength);
                if (version < 33) {
                    // Files before version 33 get slots[0] forced to -128.
                    lane.slots[0] = -128;
                }
            }
        }
        int effectCount = settings.steps.length;
        // Signed effect count; surplus effects go to a scratch patch made once with the track's
        // scale rows.
        byte storedEffects = (byte) input.read();
        DefaultChannel spare = null;
        for (int i = 0; i < storedEffects; i++) {
            ParamPatch patch;
            if (i < effectCount) {
                patch = settings.steps[i];
            } else {
                // surplus effects are read into a spare patch and dropped
                if (spare == null) {
                    spare = new DefaultChannel(8, 16, 2, null);
                    spare.setRowCount(track.scale);
                }
                patch = spare;
            }
            expectChunk(input, "IETR");
            readEffectBlock(input, patch, 2, version);
        }
    }

    /**
     * Reads one length byte and throws unless it lies from 0 to buffer.length, so the readFully
     * after it cannot overrun the buffer.
     */
    private static byte readStepLength(ResettableInputStream input, byte[] buffer) throws IOException {
        byte length = (byte) input.read();
        if (length < 0 || length > buffer.length) {
            throw new IOException("Corrupt step data: block length " + length);
        }
        return length;
    }

    /**
     * Writes tick, channel and note as little-endian ints, the 12 bytes readIntTriple reads back.
     */
    private static void writeTriplet(NoteKey triplet, DataOutputStream stream) throws IOException {
        writeInt(triplet.tick, stream);
        writeInt(triplet.channel, stream);
        writeInt(triplet.note, stream);
    }

    /**
     * Reads what writeTunePatternBlock writes: the TPTN header, with the second byte going through
     * setScale, then the TTRK envelope into track.grid.
     */
    private static void readSettings(ResettableInputStream input, GridView track) throws IOException {
        expectChunk(input, "TPTN");
        track.numerator = (byte) input.read();
        track.setScale((byte) input.read());
        track.denominator = (byte) input.read();
        expectChunk(input, "TTRK");
        readEnvelope(input, track.grid);
    }

    /**
     * Counterpart to readLabel: a short length of the serialized text, then one byte per char.
     */
    private static void writeTextValue(ChannelMap value, DataOutputStream stream) throws IOException {
        String stringValue = value.serialize();
        writeShort((short) stringValue.length(), stream);
        writeAscii(stringValue, stream);
    }

    // little-endian IEEE 754 double
    private static double readDouble(InputStream stream) throws IOException {
        int ch1 = stream.read();
        int ch2 = stream.read();
        int ch3 = stream.read();
        int ch4 = stream.read();
        int ch5 = stream.read();
        int ch6 = stream.read();
        int ch7 = stream.read();
        int ch8 = stream.read();
        // Any -1 from end of stream makes the OR negative, so a short read throws EOFException.
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }
        // ch8 needs no mask because read() returns 0 to 255 once the check has passed; ch1 is the
        // lowest byte.
        return Double.longBitsToDouble((long) (ch2 & 0xff) << 8 | ch1 & 0xff | (long) (ch3 & 0xff) << 16
                | (long) (ch4 & 0xff) << 24 | (long) (ch5 & 0xff) << 32 | (long) (ch6 & 0xff) << 40
                | (long) (ch7 & 0xff) << 48 | (long) ch8 << 56);
    }

    /**
     * Writes PatchData as a GMST file in the order readHeader reads it, with version 46. Counts
     * here are full ints, not bytes, so lists longer than 255 entries read back intact. The stream
     * is closed on every exit.
     */
    public static void save(PatchData data, DataOutputStream stream) {
        try {
            writeAscii("GMST", stream);
            writeShort((short) 46, stream);
            writeInt(data.startA, stream);
            writeInt(data.startB, stream);
            int lengthC = data.slotsC.length;
            writeInt(lengthC, stream);
            for (int i = 0; i < lengthC; i++) {
                writeTriplet(data.slotsC[i], stream);
            }
            writeTriplet(data.slotD, stream);
            int length = data.slotsE.length;
            writeInt(length, stream);
            for (int i = 0; i < length; i++) {
                writeTriplet(data.slotsE[i], stream);
            }
            writeTriplet(data.slotF, stream);
            writeTriplet(data.slotG, stream);
            stream.writeByte(data.byteH);
            stream.writeByte(data.byteI);
            stream.writeByte(data.byteJ);
            stream.writeByte(data.byteK);
            stream.writeByte(data.byteL);
            writeBoolean(data.boolM, stream);
            writeBoolean(data.boolN, stream);
            writeBoolean(data.boolO, stream);
            writeInt(data.countP, stream);
            // Each label is its serialized text behind a short length.
            writeTextValue(data.envQ, stream);
            writeTextValue(data.envR, stream);
            writeTextValue(data.envS, stream);
            writeTextValue(data.envT, stream);
        } catch (IOException ioex) {
            throw wrapIoException(ioex);
        } finally {
            try {
                stream.close();
            } catch (IOException ioex) {
            }
        }
    }

    // Reads a little-endian float.
    private static float readFloat(InputStream in) throws IOException {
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
    private static int readInt(InputStream is) throws IOException {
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

    /**
     * Writes one standalone pattern file: GSPP with its samples when consolidateInstruments is
     * set, GSPR otherwise. readSong with a header reads it back.
     */
    public static void exportPattern(TrackSet pattern, DataOutputStream dos, String destination, boolean consolidateInstruments, StatusListener listener) {
        try {
            ProjectFileIo.writePattern(pattern, dos, consolidateInstruments, true, listener);
            if (consolidateInstruments) {
                // Samples are relocated only after the whole pattern has been written without an
                // exception.
                SamplePool.relocateEmbedded(SampleCollector.toSampleArrayFromTrack(pattern), destination);
            }
        } catch (IOException e) {
            throw wrapIoException(e);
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
    private static short readShort(InputStream is) throws IOException {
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
                ProjectFileIo.writeEntries(SampleCollector.listTrackSamples(pattern), dos, listener);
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

        String name = pattern.title;
        int nameLength;
        // A null name and an empty name both store a length of 0 with no text after it.
        if (name != null && name.length() > 0) {
            nameLength = name.length();
            ProjectFileIo.writeShort((short) nameLength, dos);
            ProjectFileIo.writeAscii(pattern.title, dos);
        } else {
            ProjectFileIo.writeShort((short) 0, dos);
        }

        // Gain as a little-endian float, then endTick, position, scale and cursor as single bytes;
        // readSong sends the position byte through seekTo.
        ProjectFileIo.writeFloat(pattern.gain, dos);
        dos.write((byte) pattern.endTick);
        dos.write((byte) pattern.position);
        dos.write((byte) pattern.scale);
        dos.write((byte) pattern.cursor);
        // Same layout as writeBooleanArray: a length byte followed by one flag per element.
        int length = pattern.flags.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            ProjectFileIo.writeBoolean(pattern.flags[i], dos);
        }

        // The enabled flag sits between the flag array and the two selection arrays, the order
        // readSong reads.
        writeBoolean(pattern.enabled, dos);
        length = pattern.audioSelection.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.audioSelection[i], dos);
        }

        length = pattern.midiSelection.length;
        dos.write((byte) length);

        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.midiSelection[i], dos);
        }

        writeBooleanArray(dos, pattern.selectedA);
        writeBooleanArray(dos, pattern.selectedB);
        writeBooleanArray(dos, pattern.selectedC);
        writeBooleanArray(dos, pattern.selectedD);
        writeBoolean(pattern.ignoreA, dos);
        writeBoolean(pattern.ignoreB, dos);
        writeBoolean(pattern.ignoreC, dos);
        writeBoolean(pattern.ignoreD, dos);
        // The reader depends on this section order: PTRN, PTRK, the ATRK tracks, the STRK tracks,
        // ETRK, MTRK, then MMTR.
        ProjectFileIo.writeAscii("PTRK", dos);
        // The master track gets its parameter arrays and position rows of its cell table; readSong
        // reads it with readEnvelope from version 10.
        writeEnvelope(pattern.position, pattern.masterTrack, dos);
        int trackCount = pattern.audioTracks.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Terrain terrain = pattern.audioTracks[track];
            ProjectFileIo.writeAscii("ATRK", dos);
            // cachedStateA and cachedStateB fill the two booleans readSong reads into cachedStateA
            // and the open state.
            writeBoolean(terrain.cachedStateA, dos);
            writeBoolean(terrain.cachedStateB, dos);
            writeBoolean(terrain.muted, dos);
            // The swing int is read back only from version 39.
            writeInt(terrain.swingLevel, dos);
            writeBoolean(terrain.enabled, dos);
            dos.write((byte) terrain.cursor);
            writeBoolean(terrain.running, dos);
            // Sample name, optional name and parameter arrays follow, read by readInstrumentBlock,
            // readDrumSettings and readLfo.
            writeBundleName(dos, terrain);
            writeOptionalName(dos, terrain, true);
            writeLfo(terrain, dos);
            int blockCount = pattern.position;
            // The block count is repeated for each track. symbolSets must have at least blockCount
            // rows.
            dos.write((byte) blockCount);

            for (int block = 0; block < blockCount; block++) {
                int bufferCount = terrain.cells[block].length;
                dos.write((byte) bufferCount);

                for (int index = 0; index < bufferCount; index++) {
                    RecentBuffer buffer = terrain.cells[block][index];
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

            int insertCount = terrain.steps.length;
            dos.write((byte) insertCount);

            for (int insert = 0; insert < insertCount; insert++) {
                ParamPatch patch = terrain.steps[insert];
                ProjectFileIo.writeAscii("IETR", dos);
                // writeEffect adds a cell table with position rows, which readEffectBlock reads.
                writeEffect(pattern.position, patch, dos);
            }
        }

        trackCount = pattern.midiTracks.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            TileLayer layer = pattern.midiTracks[track];
            ProjectFileIo.writeAscii("STRK", dos);
            // highlighted and selected fill the booleans readSong reads into highlighted and the
            // open state.
            writeBoolean(layer.highlighted, dos);
            writeBoolean(layer.selected, dos);
            writeBoolean(layer.muted, dos);
            writeInt(layer.swingLevel, dos);
            writeBoolean(layer.running, dos);
            String label = layer.title;
            if (label != null && label.length() > 0) {
                int labelLength = label.length();
                writeShort((short) labelLength, dos);
                writeAscii(label, dos);
            } else {
                writeShort((short) 0, dos);
            }

            // writeParameters, writeOptionalName and writeTrackList match readChannels,
            // readDrumSettings and readPatchSettings in readSong.
            writeParameters(dos, layer);
            writeOptionalName(dos, layer, true);
            writeTrackList(layer, dos);
            int blockCount = pattern.position;
            dos.write((byte) blockCount);

            for (int block = 0; block < blockCount; block++) {
                int bufferCount = layer.cells[block].length;
                dos.write((byte) bufferCount);

                for (int index = 0; index < bufferCount; index++) {
                    RecentBuffer buffer = layer.cells[block][index];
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

                    // Tags, stamps and weights each go out as a count byte and raw bytes; readSong
                    // keeps at most 12 of each.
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

            int insertCount = layer.steps.length;
            dos.write((byte) insertCount);

            for (int insert = 0; insert < insertCount; insert++) {
                ParamPatch patch = layer.steps[insert];
                ProjectFileIo.writeAscii("IETR", dos);
                writeEffect(pattern.position, patch, dos);
            }
        }

        // Control and aux tracks are written with writeEffect, including their cell tables.
        trackCount = pattern.controlTracks.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Equalizer2Band equalizer = pattern.controlTracks[track];
            ProjectFileIo.writeAscii("ETRK", dos);
            writeEffect(pattern.position, equalizer, dos);
        }

        trackCount = pattern.auxTracks.length;
        dos.write((byte) trackCount);

        for (int track = 0; track < trackCount; track++) {
            Equalizer2Band equalizer = pattern.auxTracks[track];
            ProjectFileIo.writeAscii("MTRK", dos);
            writeEffect(pattern.position, equalizer, dos);
        }

        ProjectFileIo.writeAscii("MMTR", dos);
        // The master control is written with its cell table; readSong reads it from version 10
        // with readEnvelope.
        writeEnvelope(pattern.position, pattern.masterControl, dos);
    }

    /**
     * Reads three little-endian ints, 12 bytes in all, in the order tick, channel, note.
     */
    private static NoteKey readIntTriple(DataInputStream dis) throws IOException {
        NoteKey key = new NoteKey();
        key.tick = readInt(dis);
        key.channel = readInt(dis);
        key.note = readInt(dis);
        return key;
    }

    /**
     * Writes an arrangement as GSSP with samples or GSSR without: PTNS, a pattern count, each
     * pattern through writePattern without its own samples, then SONG with the moments.
     * readSongFile reads this, and the stream is closed on every exit.
     */
    public static void writeSong(Arrangement song, DataOutputStream dos, String destination, boolean consolidateInstruments, StatusListener listener) {
        try {
            if (consolidateInstruments) {
                ProjectFileIo.writeAscii("GSSP", dos);
                ProjectFileIo.writeShort((short) 46, dos);
                ProjectFileIo.writeEntries(SampleCollector.listArrangementSamples(song), dos, listener);
            } else {
                ProjectFileIo.writeAscii("GSSR", dos);
                ProjectFileIo.writeShort((short) 46, dos);
            }

            ProjectFileIo.writeAscii("PTNS", dos);
            // The pattern count takes one byte. Each pattern follows as a complete pattern block.
            dos.write((byte) song.tracks.length);
            TrackSet[] patterns = song.tracks;
            int patternCount = patterns.length;

            for (int i = 0; i < patternCount; i++) {
                // The listener is not passed in, so progress is reported here once per pattern,
                // plus once after the song entries: patternCount + 1 calls in total.
                ProjectFileIo.writePattern(patterns[i], dos, consolidateInstruments, false, null);
                if (listener != null) {
                    listener.onStart();
                }
            }

            ProjectFileIo.writeAscii("SONG", dos);
            int entryCount = song.events.length;
            // The entry count is a short, but each patternIndex is a single byte.
            ProjectFileIo.writeShort((short) entryCount, dos);
            PlaybackState[] entries = song.events;

            for (int i = 0; i < entryCount; i++) {
                PlaybackState entry = entries[i];
                // Each moment is three bytes: pattern index, immediate and keepPosition.
                dos.write((byte) entry.index);
                writeBoolean(entry.immediate, dos);
                writeBoolean(entry.keepPosition, dos);
            }

            if (listener != null) {
                listener.onStart();
            }
            if (consolidateInstruments) {
                // Embedded samples are relocated only after every block has been written.
                SamplePool.relocateEmbedded(SampleCollector.toSampleArrayFromArrangement(song), destination);
            }
        } catch (IOException e) {
            throw wrapIoException(e);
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
}
