package app.sequencer;

import static org.junit.Assert.assertEquals;

import app.midi.ConfigSource;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The song transport (Sequencer3): it sends the tracks' events and its start and stop to the MIDI
 * outputs, snaps recorded pattern changes to bar lines, and as an effect of the audio engine takes
 * the master track's tempo events while sounding nothing.
 */
public class SongTransportTest {

	/** Writes each call it gets as one line. */
	static class Output extends ConfigSource {
		final List<String> sent = new ArrayList<String>();

		@Override public void noteOn(int port, int channel, int note, int velocity) { sent.add("on " + port + " " + channel + " " + note + " " + velocity); }
		@Override public void noteOff(int port, int channel, int note, int velocity) { sent.add("off " + port + " " + channel + " " + note); }
		@Override public void noteOnForDuration(int port, int channel, int note, int velocity, long duration) { sent.add("dur"); }
		@Override public void programChange(int port, int channel, int program) { sent.add("pc " + port + " " + channel + " " + program); }
		@Override public void pitchBend(int port, int channel, int value) { sent.add("bend " + port + " " + channel + " " + value); }
		@Override public void controlChange(int port, int channel, int c, int v) { sent.add("cc " + port + " " + channel + " " + c + " " + v); }
		@Override public void sendByte(int port, int b) { sent.add("byte " + port + " " + b); }
	}

	/** A route that goes out on cable port and channel: a route holds its channel in tick, its out cable in note. */
	private static NoteKey key(int port, int channel) {
		NoteKey key = new NoteKey();
		key.tick = channel;
		key.note = port;
		return key;
	}

	@Test
	public void trackEventsGoToTheTargetAndAValidFallback() {
		Sequencer3 song = new Sequencer3();
		Output out = new Output();
		song.midiOutputs.add(out);

		song.drawFrame(key(1, 2), NoteKey.sentinel, 3, 7, 100);
		song.drawFrame(key(0, 9), key(1, 3), 2, 36, 0);
		song.drawFrame(key(0, 0), NoteKey.sentinel, 1, 60, 0);
		song.drawFrame(key(0, 0), NoteKey.sentinel, 4, 5, -1);
		song.drawFrame(key(0, 0), NoteKey.sentinel, 5, MidiParamTables.encodeShortRange((short) 100, -100, 100), -1);

		assertEquals("[cc 1 2 7 100, off 0 9 36, off 1 3 36, off 0 0 60, pc 0 0 5, bend 0 0 16383]", out.sent.toString());
	}

	@Test
	public void startAndStopGoOutAsRealtimeBytesOnTheMixPort() {
		Sequencer3 song = new Sequencer3();
		Output out = new Output();
		song.midiOutputs.add(out);
		NoteKey saved = new NoteKey();
		saved.copyFrom(EmulatorCore.mixChannel);
		try {
			song.sendControl(102);
			assertEquals(0, out.sent.size());

			EmulatorCore.mixChannel.copyFrom(key(3, 0));
			song.sendControl(102);
			song.sendControl(103);
			assertEquals("[byte 3 250, byte 3 252]", out.sent.toString());
		} finally {
			EmulatorCore.mixChannel.copyFrom(saved);
		}
	}

	@Test
	public void recordedChangesSnapToTheNextBarLine() {
		Sequencer3 song = new Sequencer3();
		song.setTimeSignature(1, 3);

		song.seekTo(3.0000000004);
		assertEquals(3.0, song.getQuantizedTime(), 0.0);
		song.seekTo(3.2);
		assertEquals(6.0, song.getQuantizedTime(), 0.0);
		assertEquals(9.0, song.getFormattedRate(7.5), 0.0);
	}

	@Test
	public void queuedTempoEventsApplyWhenTheEngineRendersTheTransport() {
		Sequencer3 song = new Sequencer3();
		song.setMode(5);
		assertEquals(5, song.trackIndex);

		CellState tempo = new CellState();
		tempo.kind = 4;
		tempo.start = 0;
		tempo.value = FixedPoint.floatToShort(90f);
		song.enqueue(tempo);
		float[][] buffers = { { 0.5f, 0.5f }, { -0.5f, 0.5f } };

		song.render(buffers, 2, 0L);

		assertEquals(90.0, song.getBpm(), 0.001);
		assertEquals(0.0f, buffers[0][0] + buffers[0][1] + buffers[1][0] + buffers[1][1], 0.0f);
	}
}
