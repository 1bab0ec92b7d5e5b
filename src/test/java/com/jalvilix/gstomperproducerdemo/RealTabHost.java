package com.jalvilix.gstomperproducerdemo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run, as on a device: Robolectric's default shadow of it keeps
 * the tabs without their title views and shows every tab's content at once.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The tab's own spec, which holds its title. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
