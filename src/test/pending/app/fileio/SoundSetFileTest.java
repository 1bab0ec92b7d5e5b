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

/** A sound set saved as the app saves a bounced set reads back with its samples and flags. */
@RunWith(RobolectricTestRunner.class)
public class SoundSetFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private PatternEditor appState;

	@Before
	public void setUp() {
		// the engine as GprdBaseInitActivity.startAudioThread starts it
		AudioTrackOutput.outputSampleRate = 44100;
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
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		AudioTrackOutput.outputSampleRate = -1;
	}

	@Test
	public void bouncedSetKeepsSamplesSelectionsAndFlags() {
		TrackSet kit = PatternPlayer.createDefaultSettings();
		FlagSet2 flags = new FlagSet2(true);
		flags.flag5 = false;
		kit.settings = flags;
		kit.audioTracks[0].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/BD.wav"));
		kit.audioTracks[1].setTrackSimple(PluginFactory.fromPath("factorysamples:TR-909/SD.wav"));
		kit.selectedB[1] = true;
		kit.ignoreC = true;
		String path = new File(dir.getRoot(), "Kit.gsn").getAbsolutePath();

		SampleFileHelper.saveBouncedSet(kit, path, false, null);
		TrackSet back = SampleFileHelper.loadBouncedSet(path, null);

		assertEquals("factorysamples:TR-909/BD.wav", back.audioTracks[0].track.path);
		assertEquals("factorysamples:TR-909/SD.wav", back.audioTracks[1].track.path);
		assertTrue(back.selectedB[1]);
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
		assertFalse("factorysamples:TR-909/BD.wav".equals(first.synth.track == null ? null : first.synth.track.path));

		FlagSet sounds = new FlagSet(false);
		sounds.includeSounds = true;
		StateApplier.apply(kit, sounds, 0, appState);
		assertEquals("factorysamples:TR-909/BD.wav", first.synth.track.path);
		assertFalse(sounds.flag1);
	}
}
