package app.fileio;

import app.sequencer.BandLayout;
import app.sequencer.ChannelView;
import app.sequencer.ChannelView2;
import app.sequencer.DrumTrack;
import app.sequencer.GridView;
import app.sequencer.InstrumentTrack;
import app.sequencer.LineTrack;
import app.sequencer.MultiChannelView;
import app.sequencer.ParamPatch;
import app.sequencer.SongNote;
import app.sequencer.SongNotes;
import app.sequencer.SpecialTrack;
import app.sequencer.SynthTrack;
import app.sequencer.TSBuffer;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import audio.meter.AudioFileIo;
import engine.AudioEngine;
import sampler.EfxProvider;
import sampler.SampleBuffer;
import sampler.SamplePool;
import plugin.Annotation;
import plugin.PluginFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProjectFileIo {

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

    private static void writeDrumPatternBlock(SynthTrack pattern, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("DPTN", stream);
        stream.write((byte) pattern.index);
        stream.write((byte) pattern.bars);
        stream.write((byte) pattern.color);
        stream.write((byte) pattern.swing);
        int length = pattern.rowEnabled.length;
        stream.write((byte) length);
        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.rowEnabled[i], stream);
        }
        writeBoolean(pattern.autoFill, stream);
        writeBoolean(pattern.humanize, stream);
        writeBoolean(pattern.syncLength, stream);
        writeBoolean(pattern.locked, stream);

        writeAscii("DTRK", stream);
        DrumTrack track = pattern.track;
        writeBoolean(track.muted, stream);
        writeInt(track.volume, stream);
        writeBoolean(track.solo, stream);
        stream.write((byte) track.chokeGroup);
        writeBoolean(track.polyphonic, stream);
        writeInstrumentPlugin(stream, track);
        writeOptionalName(stream, track, true);
        writeTrackState(track, stream);
        int bars = pattern.bars;
        stream.write((byte) bars);
        for (int i = 0; i < bars; i++) {
            int rowLength = track.cells[i].length;
            stream.write((byte) rowLength);
            for (int j = 0; j < rowLength; j++) {
                TSBuffer cell = track.cells[i][j];
                writeBoolean(cell.enabled, stream);
                writeBoolean(cell.accent, stream);
                stream.write(cell.velocity);
                stream.write(cell.pan);
                stream.write(cell.pitch);
                int stepCount = cell.steps.length;
                stream.write((byte) stepCount);
                stream.write(cell.steps, 0, stepCount);
            }
        }
        int effectCount = track.effects.length;
        stream.write((byte) effectCount);
        for (int i = 0; i < effectCount; i++) {
            ParamPatch effect = track.effects[i];
            writeAscii("IETR", stream);
            writeEffect(pattern.bars, effect, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void readDrumPattern(ResettableInputStream stream, SynthTrack pattern, boolean attachPlugin, short version, StatusListener listener, SampleLoadReport report) throws IOException {
        expectChunk(stream, "DPTN");
        pattern.index = (byte) stream.read();
        pattern.setBars((byte) stream.read());
        pattern.color = (byte) stream.read();
        pattern.swing = (byte) stream.read();
        int length = pattern.rowEnabled.length;
        byte rowCount = (byte) stream.read();
        for (int i = 0; i < rowCount; i++) {
            boolean enabled = readBoolean(stream);
            if (i < length) {
                pattern.rowEnabled[i] = enabled;
            }
        }
        if (version >= 41) {
            pattern.autoFill = readBoolean(stream);
            pattern.humanize = readBoolean(stream);
            pattern.syncLength = readBoolean(stream);
            pattern.locked = readBoolean(stream);
        }

        expectChunk(stream, "DTRK");
        DrumTrack track = pattern.track;
        track.muted = readBoolean(stream);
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
        readOptionalName(stream, track, version);
        readTrackState(stream, track);
        byte barCount = (byte) stream.read();
        for (int i = 0; i < barCount; i++) {
            byte cellCount = (byte) stream.read();
            for (int j = 0; j < cellCount; j++) {
                TSBuffer cell = null;
                if (i < track.cells.length && j < track.cells[i].length) {
                    cell = track.cells[i][j];
                }
                boolean enabled = readBoolean(stream);
                boolean accent = readBoolean(stream);
                byte velocity = (byte) stream.read();
                byte pan = (byte) stream.read();
                byte pitch = (byte) stream.read();
                byte stepCount = (byte) stream.read();
                byte[] steps = new byte[stepCount > 0 ? stepCount : 0];
                readFully(stream, steps, 0, steps.length);
                if (cell != null) {
                    cell.enabled = enabled;
                    cell.accent = accent;
                    cell.velocity = velocity;
                    cell.pan = pan;
                    cell.pitch = pitch;
                    System.arraycopy(steps, 0, cell.steps, 0, Math.min(steps.length, cell.steps.length));
                }
            }
        }
        int effectCount = track.effects.length;
        byte storedCount = (byte) stream.read();
        // Stored effects beyond the available slots are read into a throwaway channel
        DefaultChannel overflow = null;
        for (int i = 0; i < storedCount; i++) {
            ParamPatch cell;
            if (i < effectCount) {
                cell = track.effects[i];
            } else {
                if (overflow == null) {
                    overflow = new DefaultChannel(8, 16, 2, null);
                    overflow.setBars(pattern.bars);
                }
                cell = overflow;
            }
            expectChunk(stream, "IETR");
            readEffectBlock(stream, cell, 2, version);
        }
    }

    private static void writeSpecialPatternBlock(ChannelView2 pattern, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("SPTN", stream);
        stream.write((byte) pattern.index);
        stream.write((byte) pattern.bars);
        stream.write((byte) pattern.color);
        stream.write((byte) pattern.swing);
        int length = pattern.rowEnabled.length;
        stream.write((byte) length);
        for (int i = 0; i < length; i++) {
            writeBoolean(pattern.rowEnabled[i], stream);
        }

        writeAscii("STRK", stream);
        SpecialTrack track = pattern.track;
        writeBoolean(track.muted, stream);
        writeInt(track.volume, stream);
        writeBoolean(track.solo, stream);
        String sampleName = track.sampleName;
        if (sampleName != null && sampleName.length() > 0) {
            writeShort((short) sampleName.length(), stream);
            writeAscii(sampleName, stream);
        } else {
            writeShort((short) 0, stream);
        }
        writeSamplerHeader(stream, track);
        writeOptionalName(stream, track, true);
        writeSamplerState(track, stream);
        int bars = pattern.bars;
        stream.write((byte) bars);
        for (int i = 0; i < bars; i++) {
            int rowLength = track.cells[i].length;
            stream.write((byte) rowLength);
            for (int j = 0; j < rowLength; j++) {
                TSBuffer cell = track.cells[i][j];
                writeInt(cell.noteCount, stream);
                int noteCount = cell.noteCount;
                byte countByte = (byte) noteCount;
                stream.write(countByte);
                if (noteCount > 0) {
                    for (int k = 0; k < noteCount; k++) {
                        writeShort(cell.notes[k], stream);
                    }
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.velocities, 0, noteCount);
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.lengths, 0, noteCount);
                }
                stream.write(countByte);
                if (noteCount > 0) {
                    stream.write(cell.offsets, 0, noteCount);
                }
                int stepCount = cell.steps.length;
                stream.write((byte) stepCount);
                stream.write(cell.steps, 0, stepCount);
            }
        }
        int effectCount = track.effects.length;
        stream.write((byte) effectCount);
        for (int i = 0; i < effectCount; i++) {
            ParamPatch effect = track.effects[i];
            writeAscii("IETR", stream);
            writeEffect(pattern.bars, effect, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void writeTunePatternBlock(GridView track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("TPTN", stream);
        stream.write((byte) track.index);
        stream.write((byte) track.bars);
        stream.write((byte) track.color);

        writeAscii("TTRK", stream);
        writeEnvelope(track.bars, track.tuneTrack, stream);

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void readInstrumentPlugin(DataInputStream stream, InstrumentTrack track, boolean attach, StatusListener listener, SampleLoadReport report) throws IOException {
        String pluginName = readString(stream, readShort(stream));
        Annotation plugin;
        try {
            plugin = PluginFactory.create(pluginName);
        } catch (RuntimeException ex) {
            plugin = PluginFactory.createDefault();
        }
        track.plugin = plugin;
        if (attach) {
            attachPlugin(plugin, track, listener, report);
        }
    }

    private static void readSampleSection(ResettableInputStream stream, String sampleDir, StatusListener listener, SampleLoadReport report) throws IOException {
        expectChunk(stream, "SMPS");
        short count = readShort(stream);
        HashMap<String, SampleBuffer> samples = SamplePool.createSampleMap(sampleDir, count);
        for (int i = 0; i < count; i++) {
            expectChunk(stream, "SMPL");
            String sampleName = readString(stream, readShort(stream));
            if (isBuiltIn(sampleName)) {
                skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                if (report.isScanOnly() && !SamplePool.contains(sampleName)) {
                    report.reportMissing(sampleName);
                }
            } else if (report.isScanOnly()) {
                skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                if (SamplePool.contains(SamplePool.toLocalName(sampleName))) {
                    report.reportAvailable(sampleName);
                } else {
                    report.reportMissing(sampleName);
                }
            } else {
                String localName = SamplePool.toLocalName(sampleName);
                if (SamplePool.contains(localName)) {
                    // Already present locally: skip the embedded copy
                    skipBytes(stream, AudioFileIo.readHeader(stream).dataLength);
                    samples.put(localName, SamplePool.get(localName));
                } else {
                    samples.put(localName, new SampleBuffer(stream, false, null));
                    if (listener != null && report.isTracked(sampleName)) {
                        report.markLoaded(sampleName);
                        listener.onStart();
                    }
                }
            }
        }
    }

    private static void writeSongNotesBlock(SongNotes notes, DataOutputStream stream, StatusListener listener) throws IOException {
        SongNotes.Sorter.sort(notes);
        writeAscii("SNGT", stream);
        int count = notes.size();
        writeShort((short) count, stream);
        for (int i = 0; i < count; i++) {
            SongNote note = notes.get(i);
            writeAscii("SNGE", stream);
            writeShort((short) note.bar, stream);
            writeDouble(note.beat, stream);
            stream.write((byte) note.color);
            writeShort((short) note.text.length(), stream);
            writeAscii(note.text, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void writeFmPatternBlock(LineTrack track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("EPTN", stream);
        stream.write((byte) track.index);
        stream.write((byte) track.bars);
        stream.write((byte) track.color);

        writeAscii("EGTK", stream);
        writeEnvelope(track.bars, track.fmTrack, stream);
        stream.write((byte) track.effects.length);
        for (ChannelView channel : track.effects) {
            writeAscii("ETRK", stream);
            writeEffect(track.bars, channel, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void readFmPattern(ResettableInputStream stream, LineTrack track, short version) throws IOException {
        expectChunk(stream, "EPTN");
        track.index = (byte) stream.read();
        track.setBars((byte) stream.read());
        track.color = (byte) stream.read();

        expectChunk(stream, "EGTK");
        readEnvelope(stream, track.fmTrack);
        byte count = (byte) stream.read();
        DefaultChannel overflow = null;
        for (byte i = 0; i < count; ) {
            ParamPatch cell;
            if (i < track.effects.length) {
                cell = track.effects[i];
            } else {
                if (overflow == null) {
                    overflow = new DefaultChannel(8, 16, 0, null);
                    overflow.setBars(track.bars);
                }
                cell = overflow;
            }
            expectChunk(stream, "ETRK");
            readEffectBlock(stream, cell, 0, version);
            i = (byte) (i + 1);
        }
    }

    private static void writeMelodyPatternBlock(MultiChannelView track, DataOutputStream stream, StatusListener listener) throws IOException {
        writeAscii("MPTN", stream);
        stream.write((byte) track.index);
        stream.write((byte) track.bars);
        stream.write((byte) track.color);

        writeAscii("MMTK", stream);
        writeEnvelope(track.bars, track.melodyTrack, stream);
        stream.write((byte) track.effects.length);
        for (ChannelView channel : track.effects) {
            writeAscii("METR", stream);
            writeEffect(track.bars, channel, stream);
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    private static void readMelodyPattern(ResettableInputStream stream, MultiChannelView track, short version) throws IOException {
        expectChunk(stream, "MPTN");
        track.index = (byte) stream.read();
        track.setBars((byte) stream.read());
        track.color = (byte) stream.read();

        expectChunk(stream, "MMTK");
        readEnvelope(stream, track.melodyTrack);
        byte count = (byte) stream.read();
        DefaultChannel overflow = null;
        for (byte i = 0; i < count; ) {
            ParamPatch cell;
            if (i < track.effects.length) {
                cell = track.effects[i];
            } else {
                if (overflow == null) {
                    overflow = new DefaultChannel(8, 16, 1, null);
                    overflow.setBars(track.bars);
                }
                cell = overflow;
            }
            expectChunk(stream, "METR");
            readEffectBlock(stream, cell, 1, version);
            i = (byte) (i + 1);
        }
    }

    private static void readEffectBlock(DataInputStream stream, ParamPatch channel, int type, int version) throws IOException {
        readEffectParams(stream, channel, type, version);
        readEffectSettings(stream, channel);
    }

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
        EfxProvider provider = patch.provider;
        if (provider == null) {
            if (type == 0) {
                provider = AudioEngine.instance.getFmProvider(0);
            } else if (type == 1) {
                provider = AudioEngine.instance.getMelodyProvider(0);
            } else if (type == 2) {
                provider = AudioEngine.instance.getInstrumentRack(0).providers[0];
            }
        }
        patch.effect = provider.getEffect(effectName);

        int maxParams = patch.paramCount;
        patch.resetParams();
        byte[] params = patch.params;
        byte paramCount = (byte) stream.read();
        byte[] buffer = new byte[paramCount];
        readFully(stream, buffer, 0, buffer.length);
        System.arraycopy(buffer, 0, params, 0, maxParams < buffer.length ? maxParams : paramCount);
        if (vocoderReplaced) {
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
        patch.params = params;

        int maxMod = patch.modCount;
        patch.resetMods();
        byte[] mod = patch.mods;
        byte modCount = (byte) stream.read();
        byte[] modBuffer = new byte[modCount];
        readFully(stream, modBuffer, 0, modBuffer.length);
        System.arraycopy(modBuffer, 0, mod, 0, maxMod < modBuffer.length ? maxMod : modCount);
        patch.mods = mod;
        if (version < 11) {
            params[2] = modBuffer[2];
        }
        if (version < 28) {
            mod[4] = legacyModeFlag(mod[3]);
            patch.mods[3] = convertLegacyMode(patch.mods[3]);
        }
    }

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
            writeBoolean(state.loopEnabled, stream);
            writeBoolean(state.metronomeEnabled, stream);
            writeBoolean(state.countInEnabled, stream);
            writeBoolean(state.followEnabled, stream);
            writeFloat(state.tempo, stream);
            stream.write((byte) state.beatsPerBar);
            stream.write((byte) state.stepsPerBeat);
            writeDouble(state.swing, stream);
            if (listener != null) {
                listener.onStart();
            }

            writeAscii("GPPS", stream);
            writeAscii("TSEQ", stream);
            writeTunePatternBlock((GridView) state.tuneSlot.patterns[0], stream, listener);

            stream.write((byte) state.drumSlots.length);
            for (SynthState.Slot slot : state.drumSlots) {
                writeAscii("DSEQ", stream);
                writeBoolean(slot.muted, stream);
                writeBoolean(slot.solo, stream);
                writeDrumPatternBlock((SynthTrack) slot.patterns[0], stream, listener);
            }

            stream.write((byte) state.specialSlots.length);
            for (SynthState.Slot slot : state.specialSlots) {
                writeAscii("SSEQ", stream);
                writeBoolean(slot.muted, stream);
                writeBoolean(slot.solo, stream);
                writeSpecialPatternBlock((ChannelView2) slot.patterns[0], stream, listener);
            }

            writeAscii("ESEQ", stream);
            writeFmPatternBlock((LineTrack) state.fmSlot.patterns[0], stream, listener);

            writeAscii("MSEQ", stream);
            writeMelodyPatternBlock((MultiChannelView) state.melodySlot.patterns[0], stream, listener);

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
            writeBoolean(state.loopEnabled, stream);
            writeBoolean(state.metronomeEnabled, stream);
            writeBoolean(state.countInEnabled, stream);
            writeBoolean(state.followEnabled, stream);
            writeFloat(state.tempo, stream);
            stream.write((byte) state.beatsPerBar);
            stream.write((byte) state.stepsPerBeat);
            writeDouble(state.swing, stream);
            writeBoolean(state.loopRangeEnabled, stream);
            writeDouble(state.loopStart, stream);
            writeDouble(state.loopEnd, stream);
            writeDouble(state.playhead, stream);
            if (listener != null) {
                listener.onStart();
            }

            writeAscii("GPPS", stream);
            writeAscii("TSEQ", stream);
            stream.write((byte) state.tuneSlot.selected);
            stream.write((byte) state.tuneSlot.patterns.length);
            for (BandLayout unit : state.tuneSlot.patterns) {
                GridView row = (GridView) unit;
                writeTunePatternBlock(row, stream, listener);
            }
            writeSongNotesBlock(state.tuneSlot.songNotes, stream, listener);

            stream.write((byte) state.drumSlots.length);
            for (SynthState.Slot slot : state.drumSlots) {
                SynthState.Slot block = (SynthState.Slot) slot;
                writeAscii("DSEQ", stream);
                stream.write((byte) block.selected);
                writeBoolean(block.muted, stream);
                writeBoolean(block.solo, stream);
                stream.write((byte) block.patterns.length);
                for (BandLayout unit : block.patterns) {
                    SynthTrack track = (SynthTrack) unit;
                    writeDrumPatternBlock(track, stream, listener);
                }
                writeSongNotesBlock(block.songNotes, stream, listener);
            }

            stream.write((byte) state.specialSlots.length);
            for (SynthState.Slot slot : state.specialSlots) {
                SynthState.Slot block = (SynthState.Slot) slot;
                writeAscii("SSEQ", stream);
                stream.write((byte) block.selected);
                writeBoolean(block.muted, stream);
                writeBoolean(block.solo, stream);
                stream.write((byte) block.patterns.length);
                for (BandLayout unit : block.patterns) {
                    ChannelView2 channel = (ChannelView2) unit;
                    writeSpecialPatternBlock(channel, stream, listener);
                }
                writeSongNotesBlock(block.songNotes, stream, listener);
            }

            writeAscii("ESEQ", stream);
            SynthState.Slot fmBlock = state.fmSlot;
            stream.write((byte) fmBlock.selected);
            stream.write((byte) fmBlock.patterns.length);
            for (BandLayout unit : fmBlock.patterns) {
                LineTrack track = (LineTrack) unit;
                writeFmPatternBlock(track, stream, listener);
            }
            writeSongNotesBlock(fmBlock.songNotes, stream, listener);

            writeAscii("MSEQ", stream);
            SynthState.Slot melodyBlock = state.melodySlot;
            stream.write((byte) melodyBlock.selected);
            stream.write((byte) melodyBlock.patterns.length);
            for (BandLayout unit : melodyBlock.patterns) {
                MultiChannelView track = (MultiChannelView) unit;
                writeMelodyPatternBlock(track, stream, listener);
            }
            writeSongNotesBlock(melodyBlock.songNotes, stream, listener);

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

    static class DefaultChannel extends ParamPatch {
        public DefaultChannel(int paramCount, int modCount, int defaultType, EfxProvider fallback) {
            super(paramCount, modCount, defaultType, fallback);
        }
    }
}
