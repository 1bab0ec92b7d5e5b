package app.sequencer2;

import static org.junit.Assert.assertEquals;

import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import app.midi.ConfigSource;
import app.sequencer.EmulatorCore;
import app.sequencer.PatternPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sampler.AudioEncoder;
import sampler.FieldSource;

/** The song player sends its transport to the attached MIDI outputs when the settings ask for it. */
@RunWith(RobolectricTestRunner.class)
public class SequencerPanelMidiTest {
	private final byte startStop = EmulatorCore.controlE;
	private final int mixTick = EmulatorCore.mixChannel.tick;
	private final int mixCable = EmulatorCore.mixChannel.note;
	private final boolean autoLoad = PatternPlayer.autoLoad;

	/** An output that records the realtime bytes it sends. */
	static class Output extends ConfigSource {
		final List<Integer> sent = new ArrayList<>();
		@Override public void noteOn(int port, int channel, int note, int velocity) { }
		@Override public void noteOff(int port, int channel, int note, int velocity) { }
		@Override public void noteOnForDuration(int port, int channel, int note, int velocity, long duration) { }
		@Override public void programChange(int port, int channel, int program) { }
		@Override public void pitchBend(int port, int channel, int value) { }
		@Override public void controlChange(int port, int channel, int c, int v) { }
		@Override public void sendByte(int port, int b) { sent.add(b); }
	}

	@After
	public void tearDown() {
		EmulatorCore.controlE = startStop;
		EmulatorCore.mixChannel.tick = mixTick;
		EmulatorCore.mixChannel.note = mixCable;
		EmulatorCore.timerActive = false;
		PatternPlayer.autoLoad = autoLoad;
		PlaybackSessionBase.secondaryEngine = null;
		PlaybackSessionBase.primaryEngine = null;
		TertiaryPlaybackSession.tertiaryWindow = null;
	}

	@Test
	public void stoppingSendsMidiStopToTheAttachedOutputOnlyWhileItIsAttached() {
		PatternPlayer.autoLoad = false;
		AudioEncoder encoder = new AudioEncoder() {
			{
				channels = 2;
				setEncoding(1);
				setRates(44100, 44100);
			}
			@Override public boolean isReady() { return true; }
			@Override public void encodeChunk() { }
			@Override public void run() { }
		};
		// As GstBaseInitActivity builds the song player.
		PlaybackSessionBase.primaryEngine = encoder;
		SequencerPanel engine = new SequencerPanel();
		TertiaryPlaybackSession.tertiaryWindow = engine;
		FieldSource source = new FieldSource();
		source.initialize(encoder);
		source.setState(engine);
		PlaybackSessionBase.secondaryEngine = source;
		engine.initialize(encoder);
		// The settings: start/stop/continue out on, the global route on channel 0, out cable 0.
		EmulatorCore.controlE = 0x11;
		EmulatorCore.mixChannel.tick = 0;
		EmulatorCore.mixChannel.note = 0;

		Output out = new Output();
		engine.onDeviceAttached(out);
		engine.stopPlayback(true);
		assertEquals(List.of(0xFC), out.sent);

		engine.onDeviceDetached(out);
		engine.stopPlayback(true);
		assertEquals(1, out.sent.size());
	}
}
