/*
 * Applies a shared static typeface and text color to each new height-scaled text view from every
 * constructor, after the superclass is set up. Because the defaults are read at construction,
 * setDefaultTypeface and defaultTextColor must be set before views are created.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class DynamicTextView extends DynamicSolidTextView {
	// This is the basic class for dynamically sized TextViews

	private static Typeface defaultTypeface = null;
	private static int defaultTypefaceStyle = 0;
	
	/**
	 * Read only in applyDefaultStyle, so existing views keep the color they started with.
	 */
	public static int defaultTextColor = 0xFFBEBEBE;

	public DynamicTextView(Context context) {
		super(context);
		
		applyDefaultStyle();
	}

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		applyDefaultStyle();
	}

	public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyDefaultStyle();
	}

	private void applyDefaultStyle() {
		if (defaultTypeface != null) {
			// Goes through DynamicSolidTextView.setTypeface, which records the style.
			setTypeface(defaultTypeface, defaultTypefaceStyle);
		}
		
		setTextColor(defaultTextColor);
	}

	public static void setDefaultTypeface(Typeface typeface, int typefaceStyle) {
		defaultTypeface = typeface;
		defaultTypefaceStyle = typefaceStyle;
	}
		
}
