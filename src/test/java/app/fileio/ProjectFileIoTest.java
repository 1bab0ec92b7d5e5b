/*
 * Writes and reads back the app's bounced sound sets, pattern sets and projects through
 * SampleFileHelper, and applies a kit through StateApplier, all against a live PatternEditor.
 * setUp builds the playback engine first. It makes an AudioTrackOutput the primary engine, a
 * WrappedSource over the PatternEditor the secondary engine, and the editor the secondary window.
 * tearDown stops the output and clears these statics, so later tests start without an engine.
 */
package app.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.sequencer.PatternPlayer;
import app.sequencer.SynthTrack;
import app.sequencer.TrackSet;
import app.sequencer2.PatternEditor;
import com.jalvilix.audio.AudioTrackOutput;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import plugin.PluginFactory;
import sampler.WrappedSource;

/** The app's file formats, each written and read back by the app's own writers and readers. */
@RunWith(RobolectricTestRunner.class)
public class ProjectFileIoTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private PatternEditor appState;

	@Before
	public void setUp() {
		// the engine as GprdBaseInitActivity.startAudioThread starts it
		AudioTrackOutput.outputSampleRate = 44100;
		// The encoder, source and editor are linked both ways. The source wraps the encoder and
		// the editor, and the encoder takes the source as its encoder state and the editor as its
		// source state and listener. finishInit runs last, after all the links exist.
		AudioTrackOutput encoder = new AudioTrackOutput();
		encoder.prepare();
		PlaybackSessionBase.primaryEngine = encoder;
		appState = new PatternEditor();
		SecondaryPlaybackSession.secondaryWindow = appState;
		WrappedSource source = new WrappedSource();
		source.initialize(encoder);
		source.setSource(appState);
		PlaybackSessionBase.secondaryEngine = source;
		encoder.setEncoderState(source);
		appState.initialize(encoder);
		encoder.setSourceState(appState);
		encoder.setListener(appState);
		appState.finishInit();
	}

	@After
	public void tearDown() {
		// the output's worker thread stops (it would play on through the later tests)
		if (PlaybackSessionBase.primaryEngine != null) {
			PlaybackSessionBase.primaryEngine.encodeChunk();
		}
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
		// Puts the sample rate back to -1, undoing the 44100 set in setUp.
		AudioTrackOutput.outputSampleRate = -1;
	}

	private String path(String name) {
		// Returns an absolute path in the per-test temporary folder. The file's base name becomes
		// the saved set or project name, as the Kit and Song asserts show.
		return new File(dir.getRoot(), name).getAbsolutePath();
	}

	/** A sound set saved as the app saves a bounced set reads back with its samples and flags. */
	@Test
	public void bouncedSetKeepsSamplesSelectionsAndFlags() {
		TrackSet kit = PatternPlayer.createDefaultSettings();
		FlagSet2 flags = new FlagSet2(true);
		// flag5 is turned off while flag8 keeps what FlagSet2(true) gave it, so the round trip
		// must preserve one false flag and one true flag.
		flags.flag5 = false;
		kit.settings = flags;
		kit.audioTracks[0].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/BD.wav"));
		kit.audioTracks[1].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/SD.wav"));
		kit.selectedB[1] = true;
		kit.ignoreC = true;
		String path = path("Kit.gsn");

		SampleFileHelper.saveBouncedSet(kit, path, false, null);
		TrackSet back = SampleFileHelper.loadBouncedSet(path, null);

		assertEquals("factorysamples:TR-909/BD.wav", back.audioTracks[0].track.path);
		assertEquals("factorysamples:TR-909/SD.wav", back.audioTracks[1].track.path);
		assertTrue(back.selectedB[1]);
		// Track 0's selectedB stays false, so the loaded set does not mark every track as
		// selected.
		assertFalse(back.selectedB[0]);
		assertTrue(back.ignoreC);
		assertFalse(back.settings.flag5);
		assertTrue(back.settings.flag8);
		assertEquals("Kit", back.album);
	}

	/** The start's preload: a kit applied with the sound group switch gives the instrument tracks its samples. */
	@Test
	public void soundGroupSwitchAppliesTheKitSounds() {
		TrackSet kit = PatternPlayer.createDefaultSettings();
		kit.audioTracks[0].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/BD.wav"));
		FlagSet none = new FlagSet(false);
		StateApplier.apply(kit, none, 0, appState);
		SynthTrack first = (SynthTrack) appState.instrumentTracks[0].getPatternAt(0, true);
		// Without includeSounds, the first pattern of instrument track 0 must not take the kit's
		// BD sample; a pattern with no track reads as null here.
		assertFalse("factorysamples:TR-909/BD.wav".equals(first.synth.track == null ? null : first.synth.track.path));

		FlagSet sounds = new FlagSet(false);
		sounds.includeSounds = true;
		StateApplier.apply(kit, sounds, 0, appState);
		// first was fetched before the second apply, so the sample must reach the existing
		// pattern's synth rather than a new pattern.
		assertEquals("factorysamples:TR-909/BD.wav", first.synth.track.path);
		// Applying the kit leaves flag1 of the passed FlagSet false.
		assertFalse(sounds.flag1);
	}

	/** A pattern set keeps its timing, its track switches and its synth track titles. */
	@Test
	public void patternSetKeepsTimingAndTrackState() {
		TrackSet set = PatternPlayer.createDefaultSettings();
		// 133.5 is exact in a float, so it is compared with zero tolerance.
		set.gain = 133.5f;
		set.endTick = 12;
		set.cursor = 66;
		set.flags[0] = true;
		set.audioTracks[1].cachedStateA = true;
		set.audioTracks[1].swingLevel = 3;
		set.audioTracks[1].enabled = false;
		set.midiTracks[0].title = "Lead";
		set.midiTracks[0].highlighted = true;
		String path = path("Set.gsp");

		SampleFileHelper.saveSoundSet(set, path, false, null);
		TrackSet back = SampleFileHelper.loadSoundSet(path, null);

		assertEquals(133.5f, back.gain, 0f);
		assertEquals(12, back.endTick);
		assertEquals(66, back.cursor);
		assertTrue(back.flags[0]);
		assertTrue(back.audioTracks[1].cachedStateA);
		// Track 0 is checked as well, so a value saved for track 1 must not show up on another
		// track.
		assertFalse(back.audioTracks[0].cachedStateA);
		assertEquals(3, back.audioTracks[1].swingLevel);
		assertFalse(back.audioTracks[1].enabled);
		assertEquals("Lead", back.midiTracks[0].title);
		assertTrue(back.midiTracks[0].highlighted);
	}

	/** A project keeps each pattern's header and its drum track's mixer values. */
	@Test
	public void projectKeepsPatternHeadersAndDrumTrack() {
		SynthTrack pattern = (SynthTrack) appState.instrumentTracks[0].getPatternAt(0, true);
		pattern.numerator = 12;
		pattern.count = 5;
		// flags[2] is inverted rather than set, so the saved value differs from the default
		// whatever that default is; flag keeps the value for the check.
		pattern.flags[2] = !pattern.flags[2];
		pattern.synth.volume = 77;
		pattern.synth.solo = true;
		pattern.synth.chokeGroup = 3;
		boolean flag = pattern.flags[2];
		SynthState project = new SynthState();
		// The project is a snapshot taken from appState after the edits; back.tracks[0].parts[0]
		// below is the first pattern of that same instrument track.
		project.save(appState);
		String path = path("Song.gpp");

		SampleFileHelper.saveSample(project, path, false, null);
		SynthState back = SampleFileHelper.loadSampleFile(path, null);

		SynthTrack loaded = (SynthTrack) back.tracks[0].parts[0];
		assertEquals(12, loaded.numerator);
		assertEquals(5, loaded.count);
		assertEquals(flag, loaded.flags[2]);
		assertEquals(77, loaded.synth.volume);
		assertTrue(loaded.synth.solo);
		assertEquals(3, loaded.synth.chokeGroup);
		assertEquals("Song", back.name);
	}
}
