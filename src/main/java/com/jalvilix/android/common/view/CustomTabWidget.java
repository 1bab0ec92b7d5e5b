/*
 * Adds nothing to TabWidget except the two constructors that layout inflation calls with
 * attributes.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabWidget;

public class CustomTabWidget extends TabWidget {
	
	public CustomTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
