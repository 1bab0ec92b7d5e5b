package timer;

/**
 * Called by RepeatTimer, and by PlaybackThread, on their own thread.
 */
public interface TimerCallback
{
	void onTimer();
}
