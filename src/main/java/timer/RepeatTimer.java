package timer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Calls its callback on the timer thread, not on the UI thread: first delay ms after it is made
 * or restarted, then every delay ms, count times in all, or until cancelled when repeat is set.
 */
public class RepeatTimer
{
	private static Handler timerHandler;

	private final Handler handler = timerHandler();
	private final int delay;
	private final int count;
	private final boolean repeat;
	private final TimerCallback callback;
	private int fired;
	private boolean cancelled;
	private long next;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (RepeatTimer.this)
			{
				if (cancelled)
					return;
				// The next tick is queued first, so the callback may cancel it. Ticks keep their
				// times, so a late tick does not delay the ones after it.
				if (repeat || ++fired < count)
				{
					next += delay;
					handler.postAtTime(this, next);
				}
			}
			callback.onTimer();
		}
	};

	public RepeatTimer(int delay, TimerCallback callback)
	{
		this(delay, 1, callback, false);
	}

	public RepeatTimer(int delay, int count, TimerCallback callback)
	{
		this(delay, count, callback, false);
	}

	public RepeatTimer(int delay, int count, TimerCallback callback, boolean repeat)
	{
		this.delay = delay;
		this.count = count;
		this.repeat = repeat;
		this.callback = callback;
		restart();
	}

	/**
	 * Starts the count again from now, also after the timer has finished or was cancelled.
	 */
	public synchronized void restart()
	{
		handler.removeCallbacks(tick);
		cancelled = false;
		fired = 0;
		next = SystemClock.uptimeMillis() + delay;
		handler.postAtTime(tick, next);
	}

	public synchronized void cancel()
	{
		cancelled = true;
		handler.removeCallbacks(tick);
	}

	public void stop()
	{
		cancel();
	}

	private static synchronized Handler timerHandler()
	{
		// A new thread also when the old one has ended, e.g. when the host quit its looper.
		if (timerHandler == null || !timerHandler.getLooper().getThread().isAlive())
		{
			HandlerThread thread = new HandlerThread("RepeatTimer");
			thread.start();
			timerHandler = new Handler(thread.getLooper());
		}
		return timerHandler;
	}
}
