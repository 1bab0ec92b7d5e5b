/*
 * Reports whether the device runs API level 33 (Tiramisu) or later.
 */
package ipc.compat;

import android.os.Build;

final class VersionChecks {

    static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
