/*
 * Screen manager that builds a root layout fitted to the display and swaps one page at a time into
 * its page container. The constructor picks a plain layout, one with a side bar, or one with a top
 * bar, sizing bars and label weights from ScreenMetrics. displayPage releases the old page,
 * attaches the new one, shows it after a delay and hands it to the bar. navigateTo and
 * restoreLastPage use a static pool of page ids as a back stack, and lastPageId makes showPage
 * reopen the most recent page.
 */
package com.jalvilix.gstompercommon;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvilix.android.common.view.VerticalLabelBox;

import app.collections.IntList;
import app.display.ScreenMetrics;
import app.touch.BaseScreen;

public abstract class PageHostPanel extends ScreenManager {
	public BaseScreen currentPage;
	public View rootView;

	/**
	 * Static, so the back stack and lastPageId are shared by all instances and outlive any one
	 * panel.
	 */
	private static IntList pagePool = new IntList(20);
	/**
	 * Zero means no page has been displayed yet.
	 */
	private static int lastPageId = 0;
	protected abstract void attachPage(View root, BaseScreen target, int rootId);

	protected abstract int getWideLayoutId();

	protected abstract int getSideLayoutId();

	View topPanelView = null;
	View bottomPanelView = null;

	protected PageHostPanel(BaseActivity activity, int defaultLayoutId, int hostLayoutId, int sideLayoutId, int contentHostId, boolean allowSideBars) {
		super(activity);

		final LayoutInflater inflater = LayoutInflater.from(activity);

		// letterboxed screens get an extra bar on top or at the side
		if (ScreenMetrics.letterboxed) {
			final int aspectBarHeight = ScreenMetrics.aspectInsetLow;
			final int aspectBarOverlap = ScreenMetrics.aspectInsetHigh;

			final float aspectLow = ScreenMetrics.aspectPctLow;
			final float aspectHigh = ScreenMetrics.aspectPctHigh;

			float secondArm = 16f;
			
			// The top bar is used only when side bars are allowed and aspectLow is at least 12.5;
			// otherwise a side bar or plain padding is used.
			if (aspectLow < 12.5f || !allowSideBars) {
				// A side bar needs side bars allowed and aspectHigh above 9.8; its width is twice
				// aspectInsetHigh.
				if (aspectHigh > 9.8f && allowSideBars) {
					final int sideMenuWidth = aspectBarOverlap*2;
					final int contentHeight = ScreenMetrics.contentHeight;

					float secondRarm = secondArm;
					
					// Example: aspectHigh 20 gives 11 - (5 / 2.6 * 0.65) = 9.75; the floor of 2 is
					// reached only at aspectHigh 51 or more.
					if (aspectHigh >= 17.6f) {
						secondRarm = 11.0f - ((aspectHigh - 15.0f) / 2.6f * 0.65f);
						if (secondRarm < 2) {
							secondRarm = 2;
						}
					} else if (aspectHigh >= 15.0f) {
						secondRarm = 11.0f;
					} else if (aspectHigh >= 12.4) {
						secondRarm = 13.50f;
					}

					rootView = inflater.inflate(sideLayoutId, null);
					rootView.setPadding(0, aspectBarHeight, 0, aspectBarHeight);

					final int viewLayoutId = getSideLayoutId();

					final View contentHost = rootView.findViewById(contentHostId);
					// Weight 1 with width 0 lets the content fill the width left beside the side
					// bar.
					LinearLayout.LayoutParams contentSizer = (LinearLayout.LayoutParams) contentHost.getLayoutParams();
					contentSizer.weight = 1;
					contentSizer.width = 0;

					final LinearLayout sideBar = (LinearLayout) inflater.inflate(viewLayoutId, null);
					ViewGroup.LayoutParams barBounds = new ViewGroup.LayoutParams(sideMenuWidth, ViewGroup.LayoutParams.MATCH_PARENT);
					sideBar.setLayoutParams(barBounds);

					final VerticalLabelBox topHkView = (VerticalLabelBox) sideBar.findViewById(ViewIds.side_bar_label_box);
					BaseCommonScreen.setLabelBoxLeft(topHkView);
					// If the label box has no LinearLayout params, the exception is caught and its
					// weight stays as inflated.
					try { 
						contentSizer = (LinearLayout.LayoutParams) topHkView.getLayoutParams();
						contentSizer.weight = secondRarm;
						topHkView.setLayoutParams(contentSizer);
					} catch (Exception e) {
					}

					((ViewGroup) rootView).addView(sideBar, 0);
					// Stored so displayPage attaches each page to the side bar with 3.
					bottomPanelView = sideBar;
				} else {
					// Plain layout, padded on all sides.
					rootView = inflater.inflate(defaultLayoutId, null);
					rootView.setPadding(aspectBarOverlap, aspectBarHeight, aspectBarOverlap, aspectBarHeight);
				}
			} else {
				final int topMenuHeight = aspectBarHeight;
				final int contentHeight = ScreenMetrics.contentHeight;

				int topRarm;
				int viewTop;

				topRarm = topMenuHeight;
				secondArm = 14;

				// Example: aspectBarHeight 90 and aspectLow 30 give topRarm 120, viewTop 60 and
				// secondArm 14 + 17.5 / 1.75 * 8 = 94.
				if (aspectLow >= 24.0f) {
					topRarm += aspectBarHeight / 3;
					viewTop = aspectBarHeight * 2 / 3;
					secondArm += (aspectLow - 12.5f) / 1.75f * 8;
				} else if (aspectLow >= 16f) {
					topRarm += aspectBarHeight / 2;
					viewTop = aspectBarHeight / 2;
					secondArm = 30;
				} else if (aspectLow >= 14.25f) {
					// The compound assignment truncates the float sum: with aspectBarHeight 90,
					// topRarm becomes 157 from 157.5.
					topRarm += aspectBarHeight * .75f;
					viewTop = aspectBarHeight / 4;
					secondArm = 22;
				} else {
					topRarm += aspectBarHeight * 15 / 16;
					viewTop = aspectBarHeight / 16;
				}

				rootView = inflater.inflate(hostLayoutId, null);
				rootView.setPadding(aspectBarOverlap, viewTop, aspectBarOverlap, 0);

				final int viewLayoutId = getWideLayoutId();

				final LinearLayout topBar = (LinearLayout) inflater.inflate(viewLayoutId, null);
				ViewGroup.LayoutParams barBounds = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topRarm);
				topBar.setLayoutParams(barBounds);

				final View topHkView = topBar.findViewById(ViewIds.top_bar_label);
				try {
					LinearLayout.LayoutParams contentSizer = (LinearLayout.LayoutParams) topHkView.getLayoutParams();
					contentSizer.weight = secondArm;
					topHkView.setLayoutParams(contentSizer);
				} catch (Exception e) {
				}

				final View contentHost = rootView.findViewById(contentHostId);
				LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) contentHost.getLayoutParams();
				newLayoutParams.weight = 1;
				// Height 0 with weight 1 lets the content fill the height the top bar leaves.
				newLayoutParams.height = 0;

				final View hostTopHk = topBar.findViewById(ViewIds.top_bar_label_box);
				BaseCommonScreen.setLabelBoxBottom(hostTopHk);

				((ViewGroup) rootView).addView(topBar);
				// Stored so displayPage attaches each page to the top bar with 2.
				topPanelView = topBar;
			}
			// Black background fills the letterbox padding.
			rootView.setBackgroundColor(Color.BLACK);
		} else {
			rootView = inflater.inflate(defaultLayoutId, null);
		}
	}

	/**
	 * Returns whether the current page handled back; currentPage must not be null.
	 */
	public boolean popPage() {
		if (currentPage.handleBackPressed()) {
			currentPage.onBackPressed();
			return true;
		} else {
			return false;
		}
	}

	public void close() {
		releaseCurrentPage();
	}

	protected void releaseCurrentPage() {
		if (currentPage != null) {
			currentPage.pause();
			currentPage.release();
			currentPage = null;
		}
	}

	/**
	 * Once any page has been shown, the requested id is ignored and the last displayed page is
	 * shown again.
	 */
	public void showPage(int id) {
	    if (lastPageId != 0) {
	        id = lastPageId;
	    }
		displayPage(id);
	}

	/**
	 * Gives the page the panel's touch state, adds its root view and attaches it; does nothing
	 * when there is no page.
	 */
	protected void attachPageViews(ViewGroup contentHost, ViewGroup viewRoot) {
		if (currentPage != null) {
			currentPage.touchHandler = viewState;
			contentHost.addView(currentPage.rootView);
			currentPage.attachViewGroup(viewRoot);
		}
	}

    public boolean isPoolEmpty() {
    	return pagePool.size == 0;
    }

	/**
	 * Order matters: the old page is paused and released before the new one is created, and the
	 * container is emptied before the new page's view is added.
	 */
	protected void displayPage(int pageId) {
		releaseCurrentPage();
		currentPage = createHiddenView(pageId);

		final ViewGroup contentHost = (ViewGroup) rootView.findViewById(ViewIds.page_container);
		contentHost.removeAllViews();
		attachPageViews(contentHost, contentHost);

		lastPageId = pageId;

		final BaseScreen screen = currentPage;
             
		// Makes the captured screen visible after 100 ms, so a page replaced within the delay is
		// still the one changed.
		handler.postDelayed(new Runnable() {
			@Override
        	public void run() {
        		if (screen != null) {
        			final View screenView = screen.rootView;
            		if (screenView != null) {
            			screenView.setVisibility(View.VISIBLE);
            		}
        		}
        	}
        }, 100);

		// Only one bar exists, because the constructor sets at most one of the two.
		if (topPanelView != null) {
			attachPage(topPanelView, currentPage, 2);
		} else if (bottomPanelView != null) {
			attachPage(bottomPanelView, currentPage, 3);
		}
		activity.getBaseApplication().showInterstitial(activity);
	}

	/**
	 * Pops the newest id and displays it without pushing; callers can check isPoolEmpty first.
	 */
	public void restoreLastPage() {
		final int pageId = pagePool.last();
		pagePool.removeLast();
        displayPage(pageId);
	}

	/**
	 * lastPageId is pushed even while it is still 0.
	 */
	public void navigateTo(int id) {
		// The page left behind goes on the pool, so restoreLastPage can step back to it.
		pagePool.add(lastPageId);
		displayPage(id);
	}
}
