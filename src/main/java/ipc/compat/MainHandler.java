/*
 * Handler that runs on the looper passed in, optionally with a Callback, and also keeps a
 * reference to the main thread's Looper.
 */
package ipc.compat;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    /** The {@link Looper} associated with the main thread. */
    private final Looper mainLooper;

    public MainHandler(Looper looper) {
        super(looper);
        mainLooper = Looper.getMainLooper();
    }

    public MainHandler(Looper looper, Callback callback) {
        super(looper, callback);
        mainLooper = Looper.getMainLooper();
    }
};
