package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import app.display.SkinLoader;

/**
 * Vertical counterpart of HorizontalLabelBox: a side label in the shared default typeface and
 * colour, reading from bottom to top. Its text height is reduced by the skin scale.
 */
public class VerticalLabelBox extends VerticalDynamicSolidTextView {

	public VerticalLabelBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		applyDefaultStyle();
	}

	public VerticalLabelBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyDefaultStyle();
	}

	private static Typeface defaultTypeface = null;
	private static int defaultTypefaceStyle = 0;
	
	public static int defaultTextColor = 0xFF999999;

	private void applyDefaultStyle() {
		if (defaultTypeface != null) {
			setTypeface(defaultTypeface, defaultTypefaceStyle);
		}
		
		setTextColor(defaultTextColor);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	}

	public static void setDefaultTypeface(Typeface typeface, int typefaceStyle) {
		defaultTypeface = typeface;
		defaultTypefaceStyle = typefaceStyle;
	}
		
	/*
	 * Scale the text to the view width, less the value of SkinLoader.getScale()
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Replaces the size set by the superclass in the line above.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float)w-SkinLoader.getScale())*0.72f);
	}

}
