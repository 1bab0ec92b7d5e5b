package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button subclass used as a label: not clickable, long-clickable or focusable, styled from
 * textViewStyle.
 */
public class CustomTextView extends CustomButton {
	
	public CustomTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setClickable(false);
		setLongClickable(false);
		setFocusable(false);
	}

	@Override
	protected void updateTextColor() {
	  // plain text view: text color does not follow the button state
	}

}
