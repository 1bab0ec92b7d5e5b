/*
 * Makes a TextView whose text size is 72% of its height in pixels, reapplied whenever the height
 * changes. setText always uses the NORMAL buffer type, and setTypeface records the style it was
 * given.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DynamicSolidTextView extends TextView {
	// Base class for TextViews whose text size follows their height

	private int typefaceStyle;

	public DynamicSolidTextView(Context context) {
		super(context);
	}

	public DynamicSolidTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicSolidTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextSizeFromHeight(int h) {
		// For example, a height of 50 gives 36 px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, h*0.72f);
	}

	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
        // Width-only changes keep the current size.
        if (h != oldh) setTextSizeFromHeight(h);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// The requested buffer type is ignored.
		super.setText(text, defaultBufferType);
	}
	
	static BufferType defaultBufferType = TextView.BufferType.NORMAL;

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		
		typefaceStyle = style;
	}

}
