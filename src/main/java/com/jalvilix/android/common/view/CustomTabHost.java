package com.jalvilix.android.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.jalvilix.gstompercommon.DrawableIds;

/**
 * TabHost with helpers to build tabs from content view ids and give each new tab a common
 * background.
 */
public class CustomTabHost extends TabHost {
	
	public CustomTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomTabHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TabHost.setup() must run before any tab is added.
	 */
	public void initTabs() {
		setup();
	}

	public void hideTab(int index) {
		getTabWidget().getChildTabViewAt(index).setVisibility(View.GONE);
	}
	
	/**
	 * contentViewId must be a view inside this host's tab content.
	 */
	public void addContentTab(int contentViewId, String tabTag, String tabText) {
		TabHost.TabSpec theSpec = newTabSpec(tabTag);		
		theSpec.setIndicator(tabText);
		theSpec.setContent(contentViewId);
		
		addTab(theSpec);
		
		try {
			TabWidget tabWidget = getTabWidget();
			
			// get the view of the last tab
			int tabNum = tabWidget.getTabCount();
			// The tab just added is always the last one.
			View v = tabWidget.getChildTabViewAt(tabNum-1);
		
			// set the background for that tab
			v.setBackgroundResource(DrawableIds.tabBackground);
			// light titles on the dark art, white on the picked tab's lighter art
			TextView title = (TextView) v.findViewById(android.R.id.title);
			title.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
					new int[] { Color.WHITE, 0xFFB8BCC4 }));
			// a title of three lines makes the row of tabs taller: each tab as high as the tallest title
			title.setMaxHeight(Integer.MAX_VALUE);
			v.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		} catch (Exception e) {
			// ignored, the tab keeps its default background
		}
	}
	
	public void setCurrentTabHostTab(int index) {
		setCurrentTab(index);
	}

	public void setCurrentTabHostTabByTag(String tag) {
		setCurrentTabByTag(tag);
	}

	/**
	 * Adapter that forwards each tab change, identified by the tab's tag, to onTabSelected.
	 */
	public abstract static class TabChangeListener implements OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			onTabSelected(tabId);
		}
		
		public abstract void onTabSelected(String tabId);
	}
	
	/**
	 * TabHost keeps one change listener, so this replaces any set before.
	 */
	public void setOnTabChangedAdapter(TabChangeListener listener) {
		super.setOnTabChangedListener(listener);
	}
}
