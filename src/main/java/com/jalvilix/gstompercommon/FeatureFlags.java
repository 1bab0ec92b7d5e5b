/*
 * Exposes one static flag, false at start, through isEnabled.
 */
package com.jalvilix.gstompercommon;

public class FeatureFlags {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

}
