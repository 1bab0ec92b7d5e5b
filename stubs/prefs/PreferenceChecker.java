package prefs;

import android.content.Context;

/**
 * Stand-in: static state of the shared-session option that the tempo dialog and the settings
 * screen switch (on, second option, full mode), with the count of session members it reports.
 * The network session engine behind it is not part of this app, so the count stays at what
 * setCount gives it and nothing is blocked.
 */
public final class PreferenceChecker
{
	/** Told of progress while the option is on. */
	public interface ProgressListener
	{
		void onProgress(int progress);
	}

	/** Told when the member count changes. */
	public interface CountListener
	{
		void onCountChanged(int value);
	}

	private static boolean enabled;
	private static boolean active;
	private static boolean secondaryEnabled;
	private static boolean fullMode;
	private static int count;
	private static ProgressListener listener;
	private static CountListener countListener;

	private PreferenceChecker() {}

	public static void reset()
	{
		enabled = active = secondaryEnabled = fullMode = false;
		count = 0;
		listener = null;
		countListener = null;
	}

	/** Settings are read by their owners; nothing of this option is stored. */
	public static void loadPreferences(Object settings, Context context)
	{
		count = 0;
	}

	public static boolean isSupported() { return true; }

	/** The app is in front and may take part. */
	public static boolean isReady() { return active; }

	public static boolean isActive() { return active; }

	public static void setActive(boolean on) { active = on; }

	public static boolean isEnabled() { return enabled; }

	/** Switches the option and reports its member count; returns whether the option is on now. */
	public static boolean setEnabled(boolean on)
	{
		enabled = on;
		setCount(on ? count : 0);
		return enabled;
	}

	public static boolean isSecondaryEnabled() { return secondaryEnabled; }

	public static void setSecondaryEnabled(boolean on) { secondaryEnabled = on; }

	public static boolean isFullMode() { return fullMode; }

	public static void setFullMode(boolean on) { fullMode = on; }

	/** Actions that need the session are never blocked here. */
	public static boolean isBlocked() { return false; }

	public static int getCount() { return count; }

	public static void setCount(int value)
	{
		count = value;
		CountListener l = countListener;
		if (l != null)
			l.onCountChanged(value);
		ProgressListener p = listener;
		if (p != null)
			p.onProgress(value);
	}

	public static void setListener(ProgressListener l) { listener = l; }

	public static void setCountListener(CountListener l) { countListener = l; }
}
