package app.fileio;

import app.core.SecondaryPlaybackSession;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import app.midi.ChannelMap;
import app.midi.NoteKey;
import sampler.EfxProvider;
import sampler.LoadException;
import sampler.SamplePool;
import tracks.AudioSettings;
import app.sequencer.BeatEvent;
import app.sequencer.ChannelView2;
import app.sequencer.EmulatorCore;
import app.sequencer.EventTimeline;
import app.sequencer.GridView;
import tracks.MasterTrack;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.ParamPatch;
import app.sequencer.Sequencer3;
import tracks.StepLane;
import app.sequencer.SynthTrack;
import app.ui.StatusListener;
import app.util.ResettableInputStream;

public class ProjectFileIo {

    static class DefaultChannel extends ParamPatch {

        public DefaultChannel(int a, int b, int c, EfxProvider d) {
            super(a, b, c, d);
        }

    }

    private static void writeInt(int value, DataOutputStream stream) throws IOException {
        stream.write(new byte[]{}, 0, 4);
    }

    public static SynthState loadSong(ResettableInputStream handle, String path, String name, StatusListener statusListener) {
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
                if ("".equals(header)) {
                    isExported = false;
                } else if ("".equals(header)) {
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

                session.flagL = readBoolean(handle);
                session.flagM = readBoolean(handle);

                session.flagN = readBoolean(handle);
                session.flagO = readBoolean(handle);

                session.masterVolume = readFloat(handle);
                session.sceneCount = (byte) handle.read();
                session.sceneIndex = (byte) handle.read();

                if (format >= 45) {
                    session.tempo = readDouble(handle);
                } else {
                    session.tempo = 16.0;
                }

                session.flagP = false;
                session.valueQ = 0.0;
                session.valueR = 0.0;
                session.valueS = 0.0;

                if (statusListener != null) {
                    statusListener.onStart();
                }

                expectChunk(handle, "");
                expectChunk(handle, "TSEQ");

                SynthState.SongDataTracks master = new SynthState.SongDataTracks();
                master.slotsC = new GridView[1];
                try {
                    MasterTrack snapshotSettings = system.getSnapshotTrack(true);
                    readSettings(handle, snapshotSettings);
                    master.slotsC[0] = snapshotSettings;
                } catch (Exception ex) {
                    master.slotsC[0] = system.getSnapshotTrack(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.master = master;

                int instrumentCount = EmulatorCore.pageSize;
                byte start = handle.readByte();
                SynthState.SongDataTracks[] instrumentSlots = new SynthState.SongDataTracks[start];
                SynthState.SongDataTracks buffer = null;
                for (int i = 0; i < start; i++) {
                    expectChunk(handle, "DSEQ");

                    SynthState.SongDataTracks item;
                    boolean used;
                    if (i < instrumentCount) {
                        item = new SynthState.SongDataTracks();
                        used = true;
                    } else {
                        // surplus tracks are read into a shared buffer and dropped
                        if (buffer == null) {
                            buffer = new SynthState.SongDataTracks();
                        }
                        item = buffer;
                        used = false;
                    }

                    item.slot1 = readBoolean(handle);
                    item.slot2 = readBoolean(handle);
                    item.slotsC = new GridView[1];

                    try {
                        SynthTrack track = system.getInstrumentTrack(i, true);

                        // read the settings and object data
                        readDrumPattern(handle, track, true, format, statusListener, sampleIdHolder);

                        // load the flags kept apart by older song formats
                        if (format < 41) {
                            track.muteFlag = allMuteFlags[i];
                            track.soloFlag = allSoloFlags[i];
                            track.lockFlag = allLockFlags[i];
                            track.recordFlag = allRecordFlags[i];
                        }

                        // set the track
                        item.slotsC[0] = track;
                    } catch (SampleException ex) {
                        if (ex.getCause() instanceof LoadException) {
                            throw ex;
                        }
                        if (used) {
                            item.slotsC[0] = system.getInstrumentTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    } catch (Exception ex) {
                        if (used) {
                            item.slotsC[0] = system.getInstrumentTrack(i, true);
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

                byte[] random = new byte[12];
                int audioCount = EmulatorCore.audioPageSize;
                byte audioStart = handle.readByte();
                SynthState.SongDataTracks[] audioSlots = new SynthState.SongDataTracks[audioStart];
                SynthState.SongDataTracks audioBuffer = null;
                for (int i = 0; i < audioStart; i++) {
                    expectChunk(handle, "SSEQ");

                    SynthState.SongDataTracks item;
                    boolean used;
                    // get in buffer
                    if (i < audioCount) {
                        item = new SynthState.SongDataTracks();
                        used = true;
                    } else {
                        if (audioBuffer == null) {
                            audioBuffer = new SynthState.SongDataTracks();
                        }
                        item = audioBuffer;
                        used = false;
                    }

                    item.slot1 = readBoolean(handle);
                    item.slot2 = readBoolean(handle);
                    item.slotsC = new GridView[1];

                    // read data into either buffer or existing track
                    try {
                        ChannelView2 track = system.getAudioTrack(i, true);
                        readChannel(handle, track, random, true, format, statusListener, sampleIdHolder);
                        item.slotsC[0] = track;
                    } catch (SampleException ex) {
                        if (ex.getCause() instanceof LoadException) {
                            throw ex;
                        }
                        if (used) {
                            item.slotsC[0] = system.getAudioTrack(i, true);
                        }
                        // flag dirty
                        session.dirty = true;
                    } catch (Exception ex) {
                        if (used) {
                            item.slotsC[0] = system.getAudioTrack(i, true);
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

                session.fx = audioSlots;

                expectChunk(handle, "ESEQ");
                SynthState.SongDataTracks voices = new SynthState.SongDataTracks();
                voices.slotsC = new GridView[1];
                try {
                    MultiTrack track = system.getControlSnapshot(true);
                    readFmPattern(handle, track, format);

                    voices.slotsC[0] = track;
                } catch (Exception ex) {
                    voices.slotsC[0] = system.getControlSnapshot(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.voices = voices;

                expectChunk(handle, "MSEQ");
                SynthState.SongDataTracks scene = new SynthState.SongDataTracks();
                scene.slotsC = new GridView[1];
                try {
                    MultiChannelView track = system.getAuxTrack(true);
                    readMelodyPattern(handle, track, format);

                    scene.slotsC[0] = track;
                } catch (Exception ex) {
                    scene.slotsC[0] = system.getAuxTrack(true);
                    // flag dirty
                    session.dirty = true;
                }

                if (statusListener != null) {
                    statusListener.onStart();
                }

                session.scene = scene;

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
            throw rethrowUnchecked(throwable);
        }
    }

    private static void writeShort(short value, DataOutputStream stream) throws IOException {
        stream.write(new byte[]{}, 0, 2);
    }

    private static void readEvents(ResettableInputStream input, EventTimeline timeline, int version) throws IOException {
        if (version < 42) {
            return;
        }
        expectChunk(input, "");
        short count = readShort(input);
        if (version >= 44) {
            for (int i = 0; i < count; i++) {
                expectChunk(input, "SNGE");
                short type = readShort(input);
                double position = readDouble(input);
                byte channel = (byte) input.read();
                String label = readString(input, readShort(input));
                if (channel < EmulatorCore.channelCount) {
                    BeatEvent event = new BeatEvent(type, position, label);
                    event.channel = channel;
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
                        opening = new BeatEvent(type, position);
                        opening.channel = channel;
                    }
                } else if (opening != null) {
                    closing = new BeatEvent(type, position, opening.label);
                    closing.channel = channel;
                }
                if (opening != null && closing != null) {
                    int openingChannel = opening.channel;
                    int channelCount = EmulatorCore.channelCount;
                    if (openingChannel < channelCount && closing.channel < channelCount) {
                        timeline.add(opening);
                        timeline.add(closing);
                    }
                    opening = null;
                    closing = null;
                }
            }
        }
    }

    private static void writeFloat(float value, DataOutputStream stream) throws IOException {
        int intBits = Float.floatToIntBits(value);
        stream.write(new byte[]{}, 0, 4);
    }

    private static void readChannel(ResettableInputStream input, ChannelView2 track, byte[] buffer, boolean z, short version, StatusListener listener, SampleIdHolder holder) throws IOException {
        expectChunk(input, "");
        track.mode = (byte) input.read();
        track.setLevel((byte) input.read());
        track.pan = (byte) input.read();
        track.tuning = (byte) input.read();
        int switchCount = track.switches.length;
        byte storedSwitches = (byte) input.read();
        for (int i = 0; i < storedSwitches; i++) {
            boolean value = readBoolean(input);
            if (i < switchCount) {
                track.switches[i] = value;
            }
        }
        expectChunk(input, "");
        AudioSettings settings = track.settings;
        settings.looping = readBoolean(input);
        settings.startOffset = readInt(input);
        settings.inSync = readBoolean(input);
        settings.label = readString(input, readShort(input));
        try {
            readChannels(input, settings, z, version, listener, holder);
        } catch (SampleException ex) {
            track.reset();
            throw ex;
        }
        readDrumSettings(input, settings, version);
        readPatchSettings(input, settings, true, true, version);
        byte groupCount = (byte) input.read();
        if (groupCount > settings.lanes.length) {
            throw new IOException("Corrupt step data: lane group count " + groupCount);
        }
        for (int i = 0; i < groupCount; i++) {
            byte laneCount = (byte) input.read();
            if (laneCount > settings.lanes[i].length) {
                throw new IOException("Corrupt step data: lane count " + laneCount);
            }
            for (int j = 0; j < laneCount; j++) {
                StepLane lane = settings.lanes[i][j];
                int stepCount = readInt(input);
                byte storedSteps = (byte) input.read();
                byte capacity = lane.capacity;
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
                for (int k = 0; k < storedSteps; k++) {
                    short position = readShort(input);
                    if (k < capacity && k < stepCount) {
                        positions[k] = position;
                    }
                }
                readFully(input, buffer, 0, readStepLength(input, buffer));
                System.arraycopy(buffer, 0, notes, 0, stepCount);
                readFully(input, buffer, 0, readStepLength(input, buffer));
                System.arraycopy(buffer, 0, velocities, 0, stepCount);
                if (version >= 38) {
                    readFully(input, buffer, 0, readStepLength(input, buffer));
                    System.arraycopy(buffer, 0, extras, 0, stepCount);
                } else {
                    for (int k = 0; k < stepCount; k++) {
                        extras[k] = 0;
                    }
                }
                for (int k = 0; k < stepCount; k++) {
                    lane.addStep(positions[k], notes[k], velocities[k], extras[k]);
                }
                byte attributeLength = (byte) input.read();
                if (attributeLength < 0 || attributeLength > lane.attributes.length) {
                    throw new IOException("Corrupt step data: attribute length " + attributeLength);
                }
                readFully(input, lane.attributes, 0, attributeLength);
                if (version < 33) {
                    lane.attributes[0] = -128;
                }
            }
        }
        int effectCount = settings.effects.length;
        byte storedEffects = (byte) input.read();
        DefaultChannel spare = null;
        for (int i = 0; i < storedEffects; i++) {
            ParamPatch patch;
            if (i < effectCount) {
                patch = settings.effects[i];
            } else {
                // surplus effects are read into a spare patch and dropped
                if (spare == null) {
                    spare = new DefaultChannel(8, 16, 2, null);
                    spare.setSource(track.source);
                }
                patch = spare;
            }
            expectChunk(input, "IETR");
            readEffectBlock(input, patch, 2, version);
        }
    }

    private static byte readStepLength(ResettableInputStream input, byte[] buffer) throws IOException {
        byte length = (byte) input.read();
        if (length < 0 || length > buffer.length) {
            throw new IOException("Corrupt step data: block length " + length);
        }
        return length;
    }

    private static void writeTriplet(NoteKey triplet, DataOutputStream stream) throws IOException {
        writeInt(triplet.tick, stream);
        writeInt(triplet.channel, stream);
        writeInt(triplet.note, stream);
    }

    private static void readSettings(ResettableInputStream input, MasterTrack track) throws IOException {
        expectChunk(input, "");
        track.mode = (byte) input.read();
        track.setLevel((byte) input.read());
        track.pan = (byte) input.read();
        expectChunk(input, "");
        readEnvelope(input, track.envelope);
    }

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
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }
        return Double.longBitsToDouble((long) (ch2 & 0xff) << 8 | ch1 & 0xff | (long) (ch3 & 0xff) << 16
                | (long) (ch4 & 0xff) << 24 | (long) (ch5 & 0xff) << 32 | (long) (ch6 & 0xff) << 40
                | (long) (ch7 & 0xff) << 48 | (long) ch8 << 56);
    }

    public static void save(SongData data, DataOutputStream stream) {
        try {
            writeAscii("", stream);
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

}
