/*
 * Builds screens by page index: each of the two tutorial indices gets a TutorialScreen bound to
 * that same index, and any other index yields null.
 */
package com.jalvilix.gstomperproducerdemo;

import com.jalvilix.gstompercommon.BaseGprdPanel;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.ScreenManager;

import app.touch.BaseScreen;

public class CompactPageFactory extends BaseGprdPanel {

	public CompactPageFactory(GprdBaseActivity activity) {
		super(activity);
	}

	@Override
	protected BaseScreen buildScreen(int pageIndex) {
		if (pageIndex == ScreenManager.screenP) {
			return new TutorialScreen(activity, ScreenManager.screenP);
		}
		else if (pageIndex == ScreenManager.screenQ) {
			return new TutorialScreen(activity, ScreenManager.screenQ);
		}
		return null;
	}

}
