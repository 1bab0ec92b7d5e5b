/*
 * A Handler bound to the Looper of whichever thread constructs it.
 */
package app.display;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler
{
	public MainHandler()
	{
		super(Looper.myLooper());
	}
}
