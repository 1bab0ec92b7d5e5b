package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timer.TimerCallback;

/**
 * The memory watch: samples load only while they fit in the free memory less an 8 MiB reserve,
 * and nothing loads once memory use passes 98 percent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSessionTest {

	private int firstRuns;
	private int secondRuns;

	/** The app's start (other tests) leaves the watch running. */
	@Before
	@After
	public void release() {
		PlaybackSession.releaseSession();
	}

	@Test
	public void samplesMustFitInFreeMemoryLessTheReserve() {
		// Before the first reading every size passes.
		assertTrue(PlaybackSession.isWithinLimit(Integer.MAX_VALUE));

		PlaybackSession.bufferOffset = 10000;
		assertEquals(1808, PlaybackSession.bufferLimit());
		assertTrue(PlaybackSession.isWithinLimit(1808 * 1024 - 1));
		assertFalse(PlaybackSession.isWithinLimit(1808 * 1024));

		PlaybackSession.bufferOffset = 8192;
		assertFalse(PlaybackSession.isWithinLimit(0));

		PlaybackSession.playbackPosition = 98;
		assertFalse(PlaybackSession.isOverHeat());
		PlaybackSession.playbackPosition = 99;
		assertTrue(PlaybackSession.isOverHeat());
	}

	@Test
	public void theWatchStartsOnceAndReleaseStopsAndResetsIt() {
		PlaybackSession.startListening(new TimerCallback() {
			@Override
			public void onTimer() {
				firstRuns++;
			}
		});
		PlaybackSession.startListening(new TimerCallback() {
			@Override
			public void onTimer() {
				secondRuns++;
			}
		});
		PlaybackSession.stopListening();
		assertEquals(1, firstRuns);
		assertEquals(0, secondRuns);
		assertTrue(PlaybackSession.isListening());

		PlaybackSession.bufferOffset = 10000;
		PlaybackSession.playbackPosition = 99;
		PlaybackSession.releaseSession();
		assertFalse(PlaybackSession.isListening());
		assertTrue(PlaybackSession.isWithinLimit(Integer.MAX_VALUE));
		assertFalse(PlaybackSession.isOverHeat());
	}
}
