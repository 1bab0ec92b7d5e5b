package com.jalvilix.gstomperproducerdemo;

/**
 * Landscape main screen opened by GstomperInit. All behaviour comes from LauncherActivity.
 */
public class GstomperMainLandscape extends LauncherActivity {
}
