package com.jalvilix.gstomperproducerdemo;

/**
 * Portrait main screen. All behaviour comes from GstomperMainBase.
 */
public class GstomperMainPortrait extends GstomperMainBase {
}
