/*
 * ArrangerFragment page for screenC that, on attach, also attaches a DemoPanel to the same view
 * group.
 */
package com.jalvilix.gstomperproducerdemo;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.ArrangerFragment;
import com.jalvilix.gstompercommon.GprdBaseActivity;

public class PagePanelA extends ArrangerFragment {

	public PagePanelA(GprdBaseActivity activity, int pageIndex) {
		super(activity, pageIndex);
	}

	/**
	 * Base setup runs first; each call then replaces panel with a new DemoPanel.
	 */
	@Override
	public void attachViewGroup(ViewGroup viewGroup) {
		super.attachViewGroup(viewGroup);
		panel = DemoPanel.create(activity3, progressDrawer);
		panel.attachViewGroup(viewGroup);
	}
}
