package com.jalvilix.gstomperproducerdemo;

/**
 * Portrait main screen. All behaviour comes from LauncherActivity.
 */
public class GstomperMainPortrait extends LauncherActivity {
}
