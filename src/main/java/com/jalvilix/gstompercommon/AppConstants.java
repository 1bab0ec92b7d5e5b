/*
 * Declares a final class with no fields, methods or constants.
 */
package com.jalvilix.gstompercommon;

public final class AppConstants {
}
