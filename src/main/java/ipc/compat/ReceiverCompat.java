/*
 * Registers a broadcast receiver in a way that works across API levels. On API 33 and later it
 * uses the three-argument registerReceiver with RECEIVER_EXPORTED, and earlier levels use the
 * two-argument form. It returns what registerReceiver returns, the first matching sticky broadcast
 * or null.
 */
package ipc.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

/** Compatibility access class for Context#registerReceiver(BroadcastReceiver, IntentFilter, int) */
public final class ReceiverCompat extends ContextCompat {

    @ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent registerReceiverCompat(Context context,
                                                BroadcastReceiver receiver,
                                                IntentFilter filter) {
        if (VersionChecks.isAtLeastTiramisu()) {
            // The inner check repeats the outer one, so this branch always passes
            // RECEIVER_EXPORTED.
            return context.registerReceiver(receiver, filter, VersionChecks.isAtLeastTiramisu()
                    ? Context.RECEIVER_EXPORTED
                    : 0);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
