package app.tasks;

import timer.TimerCallback;

/**
 * Calls its callback every period ms until cancelled. The end callback, when given, is called
 * once after the last tick, on this thread.
 */
public class PlaybackThread extends Thread
{
	private final TimerCallback callback;
	private final TimerCallback endCallback;
	private final long period;
	private volatile boolean running = true;

	public PlaybackThread(TimerCallback callback, long period)
	{
		this(callback, null, period);
	}

	public PlaybackThread(TimerCallback callback, TimerCallback endCallback, long period)
	{
		this.callback = callback;
		this.endCallback = endCallback;
		this.period = period;
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				Thread.sleep(period);
			}
			catch (InterruptedException e)
			{
				// cancel interrupts the wait
			}
			if (running)
				callback.onTimer();
		}
		if (endCallback != null)
			endCallback.onTimer();
	}

	/**
	 * Safe to call from the callback itself; no tick follows.
	 */
	public void cancel()
	{
		running = false;
		interrupt();
	}
}
