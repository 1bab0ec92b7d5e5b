/*
 * Gives MixerScreen's attach, used for screenX, an extra step: a DemoPanel is created and attached
 * to the same view group.
 */
package com.jalvilix.gstomperproducerdemo;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.MixerScreen;

public class PagePanelD extends MixerScreen {
	
	public PagePanelD(GprdBaseActivity activity, int pageIndex) {
		super(activity, pageIndex);
	}

	/**
	 * The base attach completes before the demo panel receives the group.
	 */
	@Override
	public void attachViewGroup(ViewGroup viewGroup) {
		super.attachViewGroup(viewGroup);
		panel = DemoPanel.create(activity3, progressDrawer);
		panel.attachViewGroup(viewGroup);
	}
}
