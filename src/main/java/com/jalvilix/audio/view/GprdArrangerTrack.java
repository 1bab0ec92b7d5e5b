/*
 * Stores the value passed to clickAt or longClickAt in pressValue, then fires the matching click
 * or long-click listener, so listeners can read the value for that press.
 */
package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GprdArrangerTrack extends FrameLayout {

    public double pressValue = 0;

    public GprdArrangerTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public GprdArrangerTrack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean clickAt(double value) {
        pressValue = value;
        return performClick();
    }

    public boolean longClickAt(double value) {
        pressValue = value;
        return performLongClick();
    }
}
