/*
 * Adds nothing to OrientationActivity; it only provides a separate activity class for the portrait
 * wait screen.
 */
package com.jalvilix.gstompercommon;

public class PleaseWaitPortrait extends OrientationActivity {
}
