package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import timer.TimerCallback;

/** The ticking thread of the waveform editor and the XY pad: it calls back until cancelled. */
public class PlaybackThreadTest {

	private PlaybackThread thread;
	private volatile int ticks;
	private volatile int ends;

	@Test
	public void callsBackEveryPeriodUntilCancelledThenEnds() throws InterruptedException {
		thread = new PlaybackThread(new TimerCallback() {
			@Override
			public void onTimer() {
				// Cancelled from its own callback, as the callers stop it.
				if (++ticks == 3) {
					thread.cancel();
				}
			}
		}, new TimerCallback() {
			@Override
			public void onTimer() {
				ends++;
			}
		}, 10L);
		long start = System.nanoTime();
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(3, ticks);
		assertEquals(1, ends);
		assertFalse((System.nanoTime() - start) / 1000000L < 30);
	}
}
