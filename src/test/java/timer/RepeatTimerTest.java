/*
 * Drives RepeatTimer through Robolectric's shadow looper for the timer's own thread. A counted
 * timer fires at each delay and then stops, a repeating one fires until cancelled, and restart()
 * moves the next firing. The shared callback records the tick count and the looper each tick ran
 * on.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Timers tick on their own thread, driven by Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
public class RepeatTimerTest {

	private int ticks;
	private Looper tickLooper;

	private final TimerCallback counter = new TimerCallback() {
		@Override
		public void onTimer() {
			ticks++;
			tickLooper = Looper.myLooper();
		}
	};

	/**
	 * Looked up only after a timer is built; the test fails if no live thread named RepeatTimer
	 * has a looper.
	 */
	private static ShadowLooper timerLooper() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("RepeatTimer") && looper.getThread().isAlive()) {
				return shadowOf(looper);
			}
		}
		throw new AssertionError("no timer thread");
	}

	@Test
	public void firesCountTimesAtItsDelayThenStops() {
		new RepeatTimer(100, 3, counter);
		ShadowLooper timer = timerLooper();
		// The first tick is due at 100 ms, so 99 ms gives none and one more millisecond gives it.
		timer.idleFor(99, TimeUnit.MILLISECONDS);
		assertEquals(0, ticks);
		timer.idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(1, ticks);
		assertNotSame(Looper.getMainLooper(), tickLooper);
		timer.idleFor(100, TimeUnit.MILLISECONDS);
		assertEquals(2, ticks);
		timer.idleFor(100, TimeUnit.MILLISECONDS);
		assertEquals(3, ticks);
		timer.idleFor(1000, TimeUnit.MILLISECONDS);
		assertEquals(3, ticks);
	}

	@Test
	public void repeatingTimerFiresUntilCancelled() {
		RepeatTimer repeating = new RepeatTimer(50, 1, counter, true);
		ShadowLooper timer = timerLooper();
		timer.idleFor(500, TimeUnit.MILLISECONDS);
		// 500 ms at a 50 ms period is 10 ticks; the count of 1 does not stop a timer built with
		// the true flag.
		assertEquals(10, ticks);
		repeating.cancel();
		timer.idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(10, ticks);
	}

	@Test
	public void restartCountsTheDelayFromNow() {
		RepeatTimer oneShot = new RepeatTimer(100, 1, counter);
		ShadowLooper timer = timerLooper();
		timer.idleFor(60, TimeUnit.MILLISECONDS);
		// Restarting at 60 ms moves the tick from 100 to 160 ms, so nothing fires by 120 ms and
		// the tick comes at 160 ms.
		oneShot.restart();
		timer.idleFor(60, TimeUnit.MILLISECONDS);
		assertEquals(0, ticks);
		timer.idleFor(40, TimeUnit.MILLISECONDS);
		assertEquals(1, ticks);
	}
}
