/*
 * Makes a height-scaled text view that is horizontally centered and styled as a button. It reports
 * itself through a release listener when isHeld is called.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import app.display.AppSettings;

public class ReleaseAwareTextButton extends DynamicSolidTextView implements Releasable {
	
	private ReleaseListener releaseListener;
		
	public ReleaseAwareTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public ReleaseAwareTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		AppSettings.enableHardwareLayer(this);
	}
	
	/**
	 * Calls the listener's onRelease with this view and returns true, or returns false when no
	 * listener is set.
	 */
	@Override
	public boolean isHeld() {
		if (releaseListener != null) {
			releaseListener.onRelease(this);			
			return true;
		}
		
		return false;
	}

	@Override
	public void setOnReleaseListener(ReleaseListener listener) {
		releaseListener = listener;
	}
}
