package com.jalvilix.gstomperproducerdemo;

/**
 * Landscape main screen opened by GstomperInit. All behaviour comes from GstomperMainBase.
 */
public class GstomperMainLandscape extends GstomperMainBase {
}
