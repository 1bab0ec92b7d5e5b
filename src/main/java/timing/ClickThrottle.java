package timing;

import android.os.SystemClock;

/**
 * Measures the time since it was made or last reset, e.g. between two taps.
 */
public class ClickThrottle
{
	private long start = SystemClock.uptimeMillis();

	public void reset()
	{
		start = SystemClock.uptimeMillis();
	}

	public long elapsedMillis()
	{
		return SystemClock.uptimeMillis() - start;
	}
}
