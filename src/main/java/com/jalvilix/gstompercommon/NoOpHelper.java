/*
 * Supplies a static method that takes no arguments and does nothing.
 */
package com.jalvilix.gstompercommon;

public final class NoOpHelper {
    public static void doNothing() {}
}
