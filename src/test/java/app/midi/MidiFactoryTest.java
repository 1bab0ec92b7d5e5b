/*
 * Writes a drum pattern through MidiFactory to a temporary .mid file and reads it back, checking
 * resolution, track name, tempo, meter, channel and each note's on and off ticks. A second test
 * hand-builds MIDI bytes with running status and a sysex and checks what the reader makes of them,
 * and a third checks that a file without a MIDI header fails to load. setUp runs before each test
 * and installs a file helper on the shared AppSettings.userProfile, so every load goes through a
 * helper that uses the temporary path as given.
 */
package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.display.AppSettings;
import app.sound.MidiEvent;
import app.sound.EventTrack;
import app.sound.InvalidMidiDataException;
import app.sound.MidiSequence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A drum pattern's notes go to a .mid file through MidiFactory and come back through
 * MidiFactory.loadSequence with their channel, ticks, tempo and meter.
 */
public class MidiFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * resolvePath passes the path through unchanged, and openAsset always throws, so a load can
	 * only come from the real file.
	 */
	@Before
	public void setUp() {
		// The app's file helper, reading plain paths.
		AppSettings.userProfile = new app.util.DialogController() {
			@Override
			public String resolvePath(String path) {
				return path;
			}

			@Override
			protected String[] listAssets(String path) {
				return new String[0];
			}

			@Override
			protected InputStream openAsset(String path) throws IOException {
				throw new IOException(path);
			}
		};
	}

	@Test
	public void patternNotesSurviveAMidiFile() {
		// A 3/4 bar of kicks on the drum channel, one per beat at 96 ticks per beat, 24 ticks long.
		MidiSequence sequence = MidiFactory.createTempo(0f, 96);
		EventTrack out = sequence.createTrack();
		out.add(MidiFactory.createTrackName("Kick"));
		out.add(MidiFactory.createSetTempo(132f, 0));
		out.add(MidiFactory.createTimeSignature(new TimeSignature(3, 4), 0));
		// Each kick is added off before on, and both are read back in tick order; for example,
		// step 2 puts a note on at 192 with velocity 80 and its note off at 216.
		for (int step = 0; step < 3; step++) {
			out.add(MidiFactory.createNoteOff(9, 36, step * 96 + 24));
			out.add(MidiFactory.createNoteOn(9, 36, 100 - step * 10, step * 96));
		}
		String path = new File(folder.getRoot(), "pattern.mid").getPath();
		MidiFactory.saveToFile(sequence, path);

		MidiSequence loaded = MidiFactory.loadSequence(path);
		assertEquals(96, loaded.getResolution());
		assertEquals(96, MidiFactory.timing(loaded).ticksFor(120f));
		EventTrack in = loaded.getTracks()[0];
		assertEquals("Kick", MidiFactory.getTrackName(in));
		assertEquals(132f, MidiFactory.findTempo(in), 0.01f);
		TimeSignature meter = MidiFactory.findTimeSignature(in);
		assertEquals(3, meter.numerator);
		assertEquals(4, meter.getDenominator());
		assertEquals(9, MidiFactory.getChannel(in));
		assertEquals(3, MidiFactory.countNoteOn(in));
		int notes = 0;
		for (int i = 0; i < in.size(); i++) {
			MidiEvent event = in.get(i);
			if (MidiFactory.isNoteOn(event)) {
				assertEquals(notes * 96, event.tick());
				// The search starts at the event after this note on, so it finds this kick's own
				// off; for example, the second kick sounds at 96 and stops at 120.
				assertEquals(notes * 96 + 24, MidiFactory.findNoteOff(in, i + 1, 36).tick());
				notes++;
			}
		}
		assertEquals(3, notes);
		// No event uses key 37, so a search from the last event returns null.
		assertNull(MidiFactory.findNoteOff(in, in.size() - 1, 37));
	}

	@Test
	public void runningStatusAndSysexAreRead() throws IOException {
		// Type 0, 480 ticks: a note on, a sysex, then the note off as a running-status note on
		// with velocity 0.
		byte[] file = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0,
			'M', 'T', 'r', 'k', 0, 0, 0, 17,
			0, (byte) 0x92, 60, 64,
			0, (byte) 0xF0, 2, 0x7E, (byte) 0xF7,
			(byte) 0x83, 0x60, 60, 0,
			0, (byte) 0xFF, 0x2F, 0};
		File midi = folder.newFile("running.mid");
		try (FileOutputStream out = new FileOutputStream(midi)) {
			out.write(file);
		}
		EventTrack in = MidiFactory.loadSequence(midi.getPath()).getTracks()[0];
		assertEquals(1, MidiFactory.countNoteOn(in));
		assertEquals(2, MidiFactory.getChannel(in));
		assertEquals(480, MidiFactory.findNoteOff(in, 1, 60).tick());
	}

	@Test
	public void aFileThatIsNoMidiFails() throws IOException {
		File file = folder.newFile("notes.mid");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// These bytes do not start with the MIDI header.
			out.write("RIFF....WAVE".getBytes("US-ASCII"));
		}
		try {
			MidiFactory.loadSequence(file.getPath());
			fail();
		} catch (RuntimeException exc) {
			// loadSequence wraps the parse failure in a RuntimeException. fail() throws an
			// AssertionError, which is not a RuntimeException, so a load that wrongly succeeds is
			// not swallowed by this catch.
			assertTrue(exc.getCause() instanceof InvalidMidiDataException);
		}
	}
}
