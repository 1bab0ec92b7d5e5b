package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RemoteViews;

/**
 * Customized vertical progress bar implementation.
 */
@RemoteViews.RemoteView
public class VerticalProgressBar extends CustomProgressBar {
    /**
     * Customized vertical progress bar implementation.
     *
     * @param context The view context.
     * @param attrs Attributes associated with the view in the parent layout.
     */
    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Registers the drawable callback and raises the maximum width to the drawable's minimum
     * width when needed.
     *
     * @param progressDrawable Drawable for the progress bar.
     */
	@Override
	protected void applyMinimumSize(Drawable progressDrawable) {
	    // Makes drawable invalidations reach this view. Raising maxWidth to the drawable's minimum
	    // width keeps onMeasure from clamping it smaller, and requestLayout re-measures.
	    if (progressDrawable != null) {
	    	progressDrawable.setCallback(this);

	        int dw = progressDrawable.getMinimumWidth();

	        if (maxWidth < dw) {
	        	maxWidth = dw;
	        	requestLayout();
	        }
	    }
	}


    /**
     * Sets up the style definition when instantiating the progress bar.
     *
     * @param context The view context.
     * @param attrs The set of attributes for the view.
     * @param defStyle Style resource for the view.
     */
    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
