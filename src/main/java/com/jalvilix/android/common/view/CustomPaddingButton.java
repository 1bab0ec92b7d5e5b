/*
 * Sets the button's padding as fractions of its own size: left and right factors are multiplied by
 * the width, top and bottom by the height, and each result is rounded to whole pixels. A setter
 * that changes a factor works out from the sum of all four whether padding is enabled, and applies
 * it at once if so. Size changes and new backgrounds apply it again. While the sum is zero or
 * less, the padding stays as the superclass leaves it.
 */
package com.jalvilix.android.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Button whose padding is a fraction of its own size. Left/right factors scale with width,
 * top/bottom with height, and they are reapplied whenever size or background changes.
 */
public class CustomPaddingButton extends CustomButton {

    private boolean paddingEnabled = false;
    private float leftPaddingFactor = 0f;
    private float rightPaddingFactor = 0f;
    private float topPaddingFactor = 0f;
    private float bottomPaddingFactor = 0f;

    /**
     * Adding 0.5 before the int cast rounds non-negative products to the nearest pixel, e.g.
     * factor 0.1 on width 125 gives 12.5 + 0.5 = 13 px.
     */
    private void applyPadding(float lengthX, float lengthY) {
        int leftPadding = (int)(leftPaddingFactor*lengthX+0.5f);
        int rightPadding = (int)(rightPaddingFactor*lengthX+0.5f);
        int topPadding = (int)(topPaddingFactor*lengthY+0.5f);
        int bottomPadding = (int)(bottomPaddingFactor*lengthY+0.5f);

        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		 super.onSizeChanged(w, h, oldw, oldh);

        // Runs after super, whose text sizing may set x padding when default x padding is used, so
        // these factors take its place.
        if (paddingEnabled) applyPadding(w, h);
	}

    @SuppressLint("NewApi")
    @Override
    public void setBackground(Drawable background) {
        // A new background brings its drawable's own padding, so the factors are applied again
        // after it.
        super.setBackground(background);

        if (paddingEnabled) applyPadding(getWidth(), getHeight());
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);

        if (paddingEnabled) applyPadding(getWidth(), getHeight());
    }

    public CustomPaddingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPaddingButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setBottomPaddingFactor(float paddingFactor) {
        if (paddingFactor != bottomPaddingFactor) {
            bottomPaddingFactor = paddingFactor;

            // The new value stands in for the field in the sum. If the sum turns zero, nothing is
            // applied, so padding set earlier stays: setting the only non-zero factor back to 0
            // keeps the old pixels.
            paddingEnabled = ((leftPaddingFactor + rightPaddingFactor + topPaddingFactor + paddingFactor) > 0);

            if (paddingEnabled) applyPadding(getWidth(), getHeight());
        }
    }

    public void setLeftPaddingFactor(float paddingFactor) {
        if (paddingFactor != leftPaddingFactor) {
            leftPaddingFactor = paddingFactor;

            paddingEnabled = ((paddingFactor + rightPaddingFactor + topPaddingFactor + bottomPaddingFactor) > 0);

            if (paddingEnabled) applyPadding(getWidth(), getHeight());
        }
    }

    public void setRightPaddingFactor(float paddingFactor) {
        if (paddingFactor != rightPaddingFactor) {
            rightPaddingFactor = paddingFactor;

            paddingEnabled = ((leftPaddingFactor + paddingFactor + topPaddingFactor + bottomPaddingFactor) > 0);

            if (paddingEnabled) applyPadding(getWidth(), getHeight());
        }
    }

    public void setTopPaddingFactor(float paddingFactor) {
        if (paddingFactor != topPaddingFactor) {
            topPaddingFactor = paddingFactor;

            paddingEnabled = ((leftPaddingFactor + rightPaddingFactor + paddingFactor + bottomPaddingFactor) > 0);

            if (paddingEnabled) applyPadding(getWidth(), getHeight());
        }
    }
}
