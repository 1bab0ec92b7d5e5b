package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.touch.KnobControl;

/**
 * HorizontalWheel related functionality.
 * Draws the thumb repeatedly to both sides as an endless wheel, with an optional overlay mask
 * on top.
 */
public class HorizontalWheel extends AbsHorizontalSeekBar implements KnobControl {
	/**
	 * No methods. getOnWheelChangeListener always returns null and setOnWheelChangeListener
	 * ignores its argument.
	 */
	public interface OnWheelChangeListener {

	}

    // Manages the wheel updates
    private SeekBarHelper helper;

    private Drawable overlayMask;
    private Drawable thumbCenterOverlay;


    /**
     * Customized horizontal wheel implementation.
     *
     * @param context The view context.
     * @param attrs Attributes associated with the view in the parent layout.
     */
    public HorizontalWheel(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }


    /**
     * Takes the helper's label away.
     */
    @Override
	public void release() {
		helper.reset();
	}


    /**
     * Progress change callback.
     *
     * @param progress Current relative progress.
     * @param fromUser True when change initiated by user action.
     */
    @Override
    void onProgressChanged(float progress, boolean fromUser) {
		super.onProgressChanged(progress, fromUser);
    }


    /**
     * Applicable getter method.
     * Currently not implemented.
     *
     * @return Current wheel change listener.
     */
    public OnWheelChangeListener getOnWheelChangeListener() {
		return null;
	}


    /**
     * Applicable setter method.
     * Currently not implemented.
     *
     * @param l Change listener for the wheel.
     */
    public void setOnWheelChangeListener(OnWheelChangeListener l) {
    }

    @Override
    void onTouchStart() {

    }


	/**
     * Sets up the wheel and repeating image for the wheel elements.
	 *
	 * @param canvas Canvas to draw the seek bar.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Drawable thumb = getThumb();

        if (thumb != null) {
            int thumbOffset = getThumbOffset();

            // The center thumb is shifted left by the thumb offset, relative to the left padding.
            int x = leftPadding - thumbOffset;
            float y = topPadding;

            int wheelWidth = getThumbBounds().width();

            canvas.save();
            canvas.translate(x, y);

			// Draw first thumb with its center overlay
			thumb.draw(canvas);
			if (thumbCenterOverlay != null) {
				thumbCenterOverlay.draw(canvas);
			}

            canvas.restore();

            // Number of repeating wheel elements to draw on each side of the main wheel
            int borderSpacers = ((int) (((float) getWidth() / (float) wheelWidth))) + 1;

            // Draw all the underlying wheel images
			for (int i = 1; i <= borderSpacers; i++) {
				canvas.save();
				canvas.translate(x - (wheelWidth * i), y);
				thumb.draw(canvas);
				canvas.restore();

				canvas.save();
				canvas.translate(x + (wheelWidth * i), y);
				thumb.draw(canvas);
				canvas.restore();
			}
        }

        // Draw the overlay mask on top of the wheel
        if (overlayMask != null) {
			canvas.save();
			
			// Shifted down by skinOffsetY. onSizeChanged makes the mask 2 * skinOffsetY shorter
			// than the view, so it is inset equally at top and bottom; for example, h=100 and
			// offset 8 spans y 8 to 92.
			canvas.translate(0, skinOffsetY);
			overlayMask.draw(canvas);
			
			canvas.restore();
		}
    }


    /**
     * Lets the helper update its layout when required.
     *
     * @param changed True if the size of the view has changed.
     * @param l Left position, relative to parent.
     * @param t Top position, relative to parent.
     * @param r Right position, relative to parent.
     * @param b Bottom position, relative to parent.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!isInEditMode() && helper.needsLayout()) {
            helper.updateLayout();
        }
	}


	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// The mask keeps the bounds it was given until the next size change.
		if (overlayMask!=null) {
			// Auto-resize drawable to view-bounds
			overlayMask.setBounds(0, 0, w, h - skinOffsetY - skinOffsetY);
		}
	}


	@Override
	void onTouchEnd() {
		
	}


	@Override
	protected void positionThumb(int left, Drawable thumb, float offset) {
		// The thumb is positioned first, so the overlay copies the thumb's final bounds.
		super.positionThumb(left, thumb, offset);

		if(thumbCenterOverlay != null) {
			Rect bounds = thumb.getBounds();
			thumbCenterOverlay.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}
    
    
    /**
     * Applicable setter method, to define an overlay drawn on top of the wheel.
     * 
     * @param overlayMask Overlay mask drawn over the wheel.
     */
    public void setOverlayMask(Drawable overlayMask) {
		// Bounds are not set here; onSizeChanged sets them.
		this.overlayMask = overlayMask;
	}
    
    
    /**
     * Applicable setter method, to define an overlay drawn over the center thumb, following its
     * bounds.
     * 
     * @param centerOverlay Overlay for the center thumb.
     */
    public void setThumbCenterOverlay(Drawable centerOverlay) {
		this.thumbCenterOverlay = centerOverlay;
	}


    /**
     * Instantiates the wheel.
     *
     * @param context The view context.
     * @param attrs The set of attributes for the view.
     * @param defStyle Style resource for the view.
     */
    public HorizontalWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        reverseDrag = true;

        if (!isInEditMode()) {
            helper = new SeekBarHelper(context, this);
        }
    }
}
