/*
 * Checks that two tasks given to queue 7, one submitted and one posted, run in order. The first
 * finishes its 50 ms sleep before the second starts.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Saving and stopping the engine rely on the tasks of one queue running in order. */
public class BackgroundTasksTest {

	@Test
	public void tasksOfOneQueueRunOneAfterAnother() throws InterruptedException {
		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch finished = new CountDownLatch(1);
		BackgroundTasks.submit(7, new Runnable() {
			@Override
			public void run() {
				BackgroundTasks.sleep(50);
				done.add("save");
			}
		});
		BackgroundTasks.post(7, new Runnable() {
			@Override
			public void run() {
				done.add("stop");
				finished.countDown();
			}
		});
		// The latch bounds the wait at five seconds. The list is synchronized because the tasks
		// add to it off the test thread.
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("save", "stop"), done);
	}
}
