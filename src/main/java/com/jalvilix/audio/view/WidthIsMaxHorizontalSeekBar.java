package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;

/**
 * Horizontal seek bar whose maximum is its own width in pixels, so each pixel of travel is one
 * step. The maximum follows every width change.
 */
public class WidthIsMaxHorizontalSeekBar extends HorizontalSeekBar {

    public WidthIsMaxHorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The maximum is set first, so the thumb is placed against the new range.
        if (w != oldw) setMax(w);

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
