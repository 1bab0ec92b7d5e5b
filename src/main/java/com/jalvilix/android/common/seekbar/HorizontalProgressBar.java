package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RemoteViews;

/**
 * Customized horizontal progress bar implementation.
 */
@RemoteViews.RemoteView
public class HorizontalProgressBar extends CustomProgressBar {
    /**
     * Customized horizontal progress bar implementation.
     *
     * @param context The view context.
     * @param attrs Attributes associated with the view in the parent layout.
     */
    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Registers the drawable callback and raises the maximum height to the drawable's minimum
     * height when needed.
     *
     * @param progressDrawable Drawable for the progress bar.
     */
    @Override
    protected void applyMinimumSize(Drawable progressDrawable) {
		// Makes drawable invalidations reach this view. Raising maxHeight to the drawable's
		// minimum height keeps onMeasure from clamping it smaller, and requestLayout re-measures.
		if (progressDrawable != null) {
			progressDrawable.setCallback(this);

			int dh = progressDrawable.getMinimumHeight();

			if (maxHeight < dh) {
				maxHeight = dh;
				requestLayout();
			}
		}
	}


    /**
     * Sets up the style definition when instantiating the horizontal progress bar.
     *
     * @param context The view context.
     * @param attrs The set of attributes for the view.
     * @param defStyle Style resource for the view.
     */
	public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
}
