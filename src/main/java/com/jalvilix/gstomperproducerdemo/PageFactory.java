/*
 * Maps each page index to a new screen instance and passes the same index on; an index that
 * matches none of the fifteen tested ScreenManager values yields null.
 */
package com.jalvilix.gstomperproducerdemo;

import com.jalvilix.gstompercommon.FilterPage;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.ScreenManager;

import app.touch.BaseScreen;

public class PageFactory extends FilterPage {

	public PageFactory(GprdBaseActivity activity) {
		super(activity);
	}

	@Override
	protected BaseScreen buildScreen(int pageIndex) {
		// Checks run in order and the first match wins, so if two ScreenManager values were equal,
		// only the earlier branch could ever be built.
		if (pageIndex == ScreenManager.screenP) {
			// The two tutorial indices share TutorialScreen and differ only in the index given to
			// it.
			return new TutorialScreen(activity, ScreenManager.screenP);
		}
		else if (pageIndex == ScreenManager.screenQ) {
			return new TutorialScreen(activity, ScreenManager.screenQ);
		}
		else if (pageIndex == ScreenManager.gprdMixerId) {
			// The mixer index goes to PagePanelF; every branch below returns a PagePanel subclass,
			// except the one for screenB, which returns DemoScreen.
			return new PagePanelF(activity, ScreenManager.gprdMixerId);
		}
		else if (pageIndex == ScreenManager.screenS) {
			return new PagePanelG(activity, ScreenManager.screenS);
		}
		else if (pageIndex == ScreenManager.screenT) {
			return new PagePanelH(activity, ScreenManager.screenT);
		}
		else if (pageIndex == ScreenManager.screenU) {
			return new PagePanelJ(activity, ScreenManager.screenU);
		}
		else if (pageIndex == ScreenManager.screenV) {
			return new PagePanelC(activity, ScreenManager.screenV);
		}
		else if (pageIndex == ScreenManager.screenX) {
			return new PagePanelD(activity, ScreenManager.screenX);
		}
		else if (pageIndex == ScreenManager.screenW) {
			return new PagePanelI(activity, ScreenManager.screenW);
		}
		else if (pageIndex == ScreenManager.screenY) {
			return new PagePanelP(activity, ScreenManager.screenY);
		}
		else if (pageIndex == ScreenManager.screenZ) {
			return new PagePanelM(activity, ScreenManager.screenZ);
		}
		else if (pageIndex == ScreenManager.screenA) {
			return new PagePanelL(activity, ScreenManager.screenA);
		}
		else if (pageIndex == ScreenManager.screenB) {
			return new DemoScreen(activity, ScreenManager.screenB);
		}
		else if (pageIndex ==  ScreenManager.screenC) {
			return new PagePanelA(activity, ScreenManager.screenC);
		}
		else if (pageIndex ==  ScreenManager.screenD) {
			return new PagePanelB(activity, ScreenManager.screenD);
		}
		return null;
	}

}
