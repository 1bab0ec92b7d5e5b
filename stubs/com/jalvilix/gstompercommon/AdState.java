package com.jalvilix.gstompercommon;

/**
 * Stand-in for the purchase state that switches the house ads off (BaseApplication.showInterstitial).
 * There is no store here, so it answers unpaid: ads are not suppressed unless a test sets
 * {@link #suppressed}.
 */
final class AdState {

    static boolean suppressed;

    private AdState() {
    }

    static boolean isSuppressed() {
        return suppressed;
    }
}
