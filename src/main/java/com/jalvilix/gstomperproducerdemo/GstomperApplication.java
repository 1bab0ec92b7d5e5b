package com.jalvilix.gstomperproducerdemo;

import com.jalvilix.gstompercommon.BaseApplication;

/**
 * The producer demo's application: everything it does (storage folders, asset loader, house ads)
 * comes from BaseApplication. The manifest names it.
 */
public class GstomperApplication extends BaseApplication {
}
