/*
 * Renders the song editor's patterns offline and checks the files left in a temporary directory: a
 * mixed WAV, one WAV per chosen track, and a MIDI file. Setup installs a static asset source and a
 * real output engine on the shared playback session, then wires editor and engine to each other.
 * Teardown stops the output and clears those statics. Each WAV is judged by its header's data
 * length and its loudest sample.
 */
package app.sequencer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.PlaybackSessionBase;
import app.display.AppSettings;
import app.midi.MidiFactory;
import app.midi.MidiParamTables;
import app.sequencer.ChannelView2;
import app.sequencer.RecentBuffer;
import app.sequencer.SynthTrack;
import app.sound.EventTrack;
import app.sound.MidiEvent;
import app.sound.ShortMessage;
import app.util.DialogController;
import com.jalvilix.audio.AudioTrackOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioWriter;
import sampler.WrappedSource;

/** The song rendered offline into WAV files and written as MIDI, wired as GprdBaseInitActivity wires the editor. */
@RunWith(RobolectricTestRunner.class)
public class ExportRenderTest {

	private PatternEditor editor;
	private File dir;

	@Before
	public void setUp() throws IOException {
		// Paths are used as given, and assets are read from the project's source asset folder, so
		// the editor loads its bundled data without a device.
		AppSettings.userProfile = new DialogController() {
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
				return new FileInputStream("src/main/assets/" + path);
			}
		};
		AudioTrackOutput.outputSampleRate = 44100;
		AudioTrackOutput engine = new AudioTrackOutput();
		engine.prepare();
		PlaybackSessionBase.primaryEngine = engine;
		editor = new PatternEditor();
		WrappedSource source = new WrappedSource();
		source.initialize(engine);
		source.setSource(editor);
		PlaybackSessionBase.secondaryEngine = source;
		// The engine pulls audio through the wrapped source, which pulls from the editor, and the
		// editor is given the engine back; both directions are set before any render.
		engine.setEncoderState(source);
		editor.initialize(engine);
		engine.setSourceState(editor);
		engine.setListener(editor);
		dir = Files.createTempDirectory("export").toFile();
	}

	@After
	public void tearDown() {
		// the output's worker thread stops (it would play on through the later tests)
		if (PlaybackSessionBase.primaryEngine != null) {
			PlaybackSessionBase.primaryEngine.encodeChunk();
		}
		// Clearing these statics keeps a later test from reaching this engine or rendering at this
		// sample rate.
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		AudioTrackOutput.outputSampleRate = -1;
		AppSettings.userProfile = null;
	}

	private AudioWriter.ExportSettings settings() {
		AudioWriter.ExportSettings settings = new AudioWriter.ExportSettings();
		settings.channels = 2;
		settings.bitDepth = 16;
		settings.sampleRate = 44100;
		settings.postProcess = 2;
		// Two channels at 16 bits match what frames assumes, four bytes a frame. The label names
		// the output files, and details is the directory they are written to, which the tests then
		// read.
		settings.label = "song";
		settings.details = dir.getPath();
		return settings;
	}

	/** the frames of a 16-bit stereo WAV and its loudest sample */
	private static int[] frames(File wav) throws IOException {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		int peak = 0;
		// Samples start at byte 44, after a canonical WAV header. Each pair is one little-endian
		// short: the low byte is masked, and the high byte is shifted with its sign.
		for (int i = 44; i + 1 < bytes.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8))));
		}
		RandomAccessFile in = new RandomAccessFile(wav, "r");
		// Bytes 40 to 43 hold the data chunk's size in little-endian order, hence the byte
		// reversal; dividing by four bytes a frame gives the frame count.
		in.seek(40);
		int length = Integer.reverseBytes(in.readInt());
		in.close();
		return new int[] {length / 4, peak};
	}

	@Test
	public void mixExportRendersOnePassOfThePatternThroughTheEngine() throws IOException {
		// one bank of 16 steps at 4 per beat and the song's default 128 BPM lasts 1.875 s
		((ChannelView2) editor.audioTracks[0].currentPattern).panel.cells[0][0].add((short) 4, (byte) 60, (byte) 100, (byte) 0);
		editor.prepareAudioExport();
		editor.exportSelection(settings(), false, false, new int[0], new int[] {0}, false, 1);
		int[] wav = frames(new File(dir, "song.wav"));
		// Four beats at 128 BPM is 4 × 60 / 128 = 1.875 s, or 82687.5 frames at 44.1 kHz, so two
		// frames of slack cover rounding. A peak above 100 shows the note was heard.
		assertEquals(1.875 * 44100, wav[0], 2);
		assertTrue(wav[1] > 100);
		assertTrue(!new File(dir, "tmp.rec").exists());
	}

	@Test
	public void perTrackExportWritesAFileForEachTrackWithItsRepeatsAndTail() throws IOException {
		editor.prepareAudioExport();
		// Instrument track 1 and audio track 0 each get a file, named T02 and VT01. Two repeats
		// make each at least two passes, 165375 frames.
		editor.exportSelection(settings(), true, false, new int[] {1}, new int[] {0}, true, 2);
		assertEquals(2, editor.getExportProgress());
		assertTrue(frames(new File(dir, "song_T02.wav"))[0] >= 2 * 1.875 * 44100);
		assertTrue(frames(new File(dir, "song_VT01.wav"))[0] >= 2 * 1.875 * 44100);
	}

	@Test
	public void midiExportWritesTheDrumHitsOfEachRepeat() {
		MidiParamTables.populateDrumMap();
		RecentBuffer cell = ((SynthTrack) editor.instrumentTracks[2].currentPattern).synth.cells[0][4];
		cell.active = true;
		cell.setMode((byte) 90);
		// Only instrument track 2 is written, in two repeats at 96 ticks a quarter note; its notes
		// are read from the second track of the file.
		editor.exportRange("beat", dir.getPath(), 2, 0, new int[] {2}, new int[0], 96, 0);
		EventTrack track = MidiFactory.loadSequence(new File(dir, "beat.mid").getPath()).getTracks()[1];
		int ons = 0;
		for (int i = 0; i < track.size(); i++) {
			MidiEvent event = track.get(i);
			if (MidiFactory.isNoteOn(event)) {
				ShortMessage message = (ShortMessage) event.getMessage();
				// step 4 of 16 at 24 ticks a step, in each 384-tick pass; T03 is the snare of the drum map
				assertEquals(96 + 384 * ons, event.tick());
				assertEquals(38, message.getData1());
				assertEquals(90, message.getData2());
				// Channel 9, counted from zero, is the General MIDI percussion channel, and the
				// velocity is the 90 set on the cell.
				assertEquals(9, message.getChannel());
				ons++;
			}
		}
		assertEquals(2, ons);
	}
}
