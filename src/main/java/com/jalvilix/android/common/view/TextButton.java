/*
 * Makes a height-scaled text view that is built with the platform button style, centers its text
 * horizontally and goes through AppSettings' hardware-layer setup.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import app.display.AppSettings;

public class TextButton extends DynamicSolidTextView {
		
	public TextButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public TextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER_HORIZONTAL);

		AppSettings.enableHardwareLayer(this);
	}
	
}
