package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;
import widget.WheelListener;

/**
 * Vertical counterpart of HorizontalWheel: draws the thumb repeatedly above and below as an
 * endless wheel, with an optional overlay mask on top. A drag is reported to the wheel listener
 * as press, value changes and release; the value text shows in the helper's label.
 */
public class VerticalWheel extends AbsVerticalSeekBar implements KnobControl {

    // Manages the value label
    private SeekBarHelper helper;

    private WheelListener listener;

    private Drawable overlayMask;
    private Drawable thumbCenterOverlay;


    public VerticalWheel(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        reverseDrag = true;

        if (!isInEditMode()) {
            helper = new SeekBarHelper(context, this);
        }
    }

    /**
     * Shows the last value text again.
     */
    public void refresh() {
        helper.refresh();
    }

    /**
     * Takes the value label away.
     */
    @Override
    public void release() {
        helper.reset();
    }

    public void setOnWheelChangeListener(WheelListener l) {
        listener = l;
    }

    @Override
    void onProgressChanged(float progress, boolean fromUser) {
        super.onProgressChanged(progress, fromUser);

        if (listener != null) {
            listener.onWheelChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    void onTouchStart() {
        if (listener != null) {
            listener.onWheelPressed(this);
        }
    }

    @Override
    void onTouchEnd() {
        if (listener != null) {
            listener.onWheelReleased(this);
        }
    }

    /**
     * Attaches the value label to the given root, in the given font.
     */
    public void attachPopup(ViewGroup labelRoot, Typeface font) {
        helper.applyFont(labelRoot, font, 0);
    }

    public void setValueText(String text) {
        helper.setLabel(text);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Drawable thumb = getThumb();

        if (thumb != null) {
            int thumbOffset = getThumbOffset();

            // The center thumb is shifted up by the thumb offset, relative to the top padding.
            float x = leftPadding;
            int y = topPadding - thumbOffset;

            int wheelHeight = getThumbBounds().height();

            canvas.save();
            canvas.translate(x, y);

            thumb.draw(canvas);
            if (thumbCenterOverlay != null) {
                thumbCenterOverlay.draw(canvas);
            }

            canvas.restore();

            // Number of repeating wheel elements to draw on each side of the main wheel
            int borderSpacers = wheelHeight > 0 ? getHeight() / wheelHeight + 1 : 0;

            for (int i = 1; i <= borderSpacers; i++) {
                canvas.save();
                canvas.translate(x, y - (wheelHeight * i));
                thumb.draw(canvas);
                canvas.restore();

                canvas.save();
                canvas.translate(x, y + (wheelHeight * i));
                thumb.draw(canvas);
                canvas.restore();
            }
        }

        // Draw the overlay mask on top of the wheel, inset by skinOffsetX at the sides
        if (overlayMask != null) {
            canvas.save();
            canvas.translate(skinOffsetX, 0);
            overlayMask.draw(canvas);
            canvas.restore();
        }
    }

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

        if (overlayMask != null) {
            overlayMask.setBounds(0, 0, w - skinOffsetX - skinOffsetX, h);
        }
    }

    @Override
    protected void positionThumb(int parentHeight, Drawable thumb, float scale) {
        super.positionThumb(parentHeight, thumb, scale);

        if (thumbCenterOverlay != null) {
            Rect bounds = thumb.getBounds();
            thumbCenterOverlay.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Bounds are set at the next size change.
     */
    public void setOverlayMask(Drawable overlayMask) {
        this.overlayMask = overlayMask;
    }

    public void setThumbCenterOverlay(Drawable centerOverlay) {
        this.thumbCenterOverlay = centerOverlay;
    }
}
