package ipc.compat;

import android.os.Build;

/**
 * Backport of {@code PendingIntent#FLAG_MUTABLE}.
 *
 * <p>The value of {@link #FLAG_MUTABLE_COMPAT} is:
 *
 * <ul>
 *   <li>{@code PendingIntent.FLAG_MUTABLE} on Android API level 31 and higher
 *   <li>0 on earlier versions
 * </ul>
 *
 * <pre class="prettyprint">{@code
 * PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
 *     PendingIntentFlags.FLAG_MUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
 *
 * }</pre>
 */
public final class PendingIntentFlags {

    /**
     * Backport of {@code PendingIntent#FLAG_MUTABLE}.
     */
    public static final int FLAG_MUTABLE_COMPAT = Build.VERSION.SDK_INT >= 31 ? 1 << 25 : 0;
}
