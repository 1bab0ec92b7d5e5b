package app.timing;

import android.os.SystemClock;

/**
 * Due at most once per interval, counted from when it was made or last due.
 */
public class Throttle
{
	private final long interval;
	private long last = SystemClock.uptimeMillis();

	public Throttle(long interval)
	{
		this.interval = interval;
	}

	public boolean isDue()
	{
		long now = SystemClock.uptimeMillis();
		if (now - last < interval)
			return false;
		last = now;
		return true;
	}
}
