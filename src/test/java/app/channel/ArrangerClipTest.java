package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import app.core.PlaybackSessionBase;
import app.display.AppSettings;
import app.display.SkinLoader;
import app.core.SecondaryPlaybackSession;
import app.sequencer.BeatEvent;
import app.sequencer.EventTimeline;
import app.sequencer.Sequencer2;
import app.sequencer.Sequencer3;
import app.ui2.ArrangerTrackRow;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.GprdArrangerTrack;
import com.jalvilix.gstompercommon.Skins;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sampler.AudioEncoder;
import sampler.WrappedSource;

/**
 * Clips of the song arranger: a clip placed on a track's lane puts its start and end into that
 * track's timeline once, and moving a clip re-sorts the timeline before it is played.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrangerClipTest {

	/** A 44.1 kHz stereo 16-bit output that plays nothing. */
	static class Output extends AudioEncoder {
		Output() {
			channels = 2;
			setEncoding(1);
			setRates(44100, 44100);
			allocateBuffers(frameSize);
			resetBuffers();
			prepare();
		}

		@Override public boolean isReady() { return true; }
		@Override public void encodeChunk() {}
		@Override public void run() {}
	}

	private Sequencer2 track;
	private ArrangerTrackRow row;
	private GprdArrangerTrack lane;

	@Before
	public void buildTrackRow() {
		Output output = new Output();
		PlaybackSessionBase.primaryEngine = output;
		WrappedSource engine = new WrappedSource();
		engine.initialize(output);
		PlaybackSessionBase.secondaryEngine = engine;
		Sequencer3 song = new Sequencer3();
		SecondaryPlaybackSession.secondaryWindow = song;
		engine.setSource(song);
		track = new Sequencer2(song);
		track.configure(output, 4, 0);
		track.initSequencer();

		Context context = RuntimeEnvironment.getApplication();
		// Clip shapes come from the skin, which a screen opens before it shows.
		AppSettings.openScreen(context, Skins.class, null);
		lane = new GprdArrangerTrack(context, null);
		row = new ArrangerTrackRow();
		row.setup(new CustomPaddingButton(context, null), new ColorDrawable(0), new ColorDrawable(1),
				new CustomToggleButton(context, null), new CustomToggleButton(context, null), lane, track);
	}

	@After
	public void closeSkin() {
		SkinLoader.release();
		PlaybackSessionBase.primaryEngine = null;
		PlaybackSessionBase.secondaryEngine = null;
		SecondaryPlaybackSession.secondaryWindow = null;
	}

	private ButtonInstance clip(int pattern, double start, double end) {
		BeatEvent.BeatEventPair range = BeatEvent.createPair(pattern, start, end);
		return new ButtonInstance(row, row.createClip(range.on, range.off), track);
	}

	@Test
	public void aPlacedClipEntersTheTimelineOnceWithItsEndMarker() {
		EventTimeline timeline = track.timeline;
		ButtonInstance first = clip(2, 4.0, 8.0);
		first.attach();
		first.attach();
		assertEquals(1, lane.getChildCount());
		// on, off and the end marker, which sits at the last event's time
		assertEquals(3, timeline.size());
		assertEquals(1, timeline.get(0).cmd);
		assertEquals(2, timeline.get(0).ptrnIdx);
		assertEquals(0, timeline.get(1).cmd);
		assertEquals(99, timeline.get(2).cmd);
		assertEquals(8.0, timeline.get(2).beatTime, 0.0);

		// A duplicate stays out of the timeline until it is attached itself.
		ButtonInstance copy = first.duplicateShifted(8.0);
		assertEquals(3, timeline.size());
		copy.attach();
		assertEquals(5, timeline.size());
		assertEquals(16.0, timeline.get(4).beatTime, 0.0);
	}

	@Test
	public void aMovedClipIsReSortedBeforeItPlays() {
		EventTimeline timeline = track.timeline;
		ButtonInstance early = clip(1, 0.0, 4.0);
		ButtonInstance late = clip(3, 8.0, 12.0);
		early.attach();
		late.attach();

		// Moving the late clip 10 beats back clamps it at 0 and keeps its length of 4.
		row.moveClip(late.button, -10.0);
		assertEquals(0.0, late.button.xRange.beatTime, 0.0);
		assertEquals(4.0, late.button.yRange.beatTime, 0.0);
		EventTimeline.TimelineOps.normalize(timeline);
		for (int i = 1; i < timeline.size(); i++) {
			assertTrue("event " + i, timeline.get(i).beatTime >= timeline.get(i - 1).beatTime);
		}
		assertEquals(99, timeline.get(timeline.size() - 1).cmd);
		assertEquals(4.0, timeline.get(timeline.size() - 1).beatTime, 0.0);
	}
}
