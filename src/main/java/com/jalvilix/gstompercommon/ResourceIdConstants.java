/*
 * Holds three consecutive integer constants, each one greater than the previous.
 */
package com.jalvilix.gstompercommon;

public final class ResourceIdConstants {

    public static final int FIRST_RES_ID = 2131034145;
    public static final int SECOND_RES_ID = 2131034146;
    public static final int THIRD_RES_ID = 2131034147;
}
