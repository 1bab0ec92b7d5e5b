/*
 * Makes a button without text that reports itself through a release listener when isHeld is
 * called.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;

class ReleaseAwareButtonNoText extends CustomButtonNoText implements Releasable {

	private ReleaseListener releaseListener;

	public ReleaseAwareButtonNoText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public ReleaseAwareButtonNoText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Calls the listener's onRelease with this button and returns true, or returns false when no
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
