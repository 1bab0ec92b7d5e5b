/*
 * Makes a LinearLayout that reports itself through a release listener when isHeld is called.
 */
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class ReleaseAwareLinearLayout extends LinearLayout implements Releasable {
	
	private ReleaseListener releaseListener;

	public ReleaseAwareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReleaseAwareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Calls the listener's onRelease with this layout and returns true, or returns false when no
     * listener is set. The listener is called on every call, not once.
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
