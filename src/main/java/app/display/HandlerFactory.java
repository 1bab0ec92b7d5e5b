/*
 * Builds Handlers. newMainHandler binds to the Looper of the calling thread, which need not be the
 * main thread, and newHandler wraps a given Looper and callback.
 */
package app.display;

import android.os.Handler;
import android.os.Looper;

public class HandlerFactory
{
	public static Handler newMainHandler()
	{
		return new Handler(Looper.myLooper());
	}

	public static Handler newHandler(Looper looper, Handler.Callback callback)
	{
		return new Handler(looper, callback);
	}
}
