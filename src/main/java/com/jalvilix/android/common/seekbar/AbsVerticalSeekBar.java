/*
 * Vertical seek bar on top of VerticalProgressBar, mirroring the horizontal one with the axis
 * turned: progress grows upward, the top/bottom padding and skin insets come from the view width,
 * and the thumb is a square whose side is the width. D-pad keys, absolute track touches, relative
 * drags and fine drags all feed setProgressInternal. The onProgressChanged callback then moves the
 * thumb along the height. The thumb drawable is swapped among primary, secondary and disabled
 * variants as the enabled or secondary state changes, and the padding factors take effect at the
 * next onSizeChanged.
 */
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.resources.ProgressBarAttrs;

public class AbsVerticalSeekBar extends VerticalProgressBar
{
    
    /**
     * Static, so it turns on relative dragging for every vertical seek bar; reverseDrag does the
     * same for one instance.
     */
    public static boolean invertedTouch = false; 
    /**
     * Static alpha for the enabled progress drawables; disabled ones get it times
     * disabledAlphaFactor, truncated to int.
     */
    public static int enabledAlpha = 255;    
    private static final Rect EMPTY_BOUNDS = new Rect();

    /**
     * Currently drawn thumb, chosen by updateThumbState from the three variants below.
     */
    private Drawable thumb;
    private Drawable thumbPrim;
    private Drawable thumbSec;
    private Drawable thumbDisabled;
    /**
     * Set by positionThumb to half the view width; onDraw shifts the thumb up by it so the thumb's
     * centre marks the progress.
     */
    private int thumbOffset;
    
    /**
     * Multiplied by the view width in onSizeChanged: the short-side factor gives skinOffsetX and
     * the long-side factor gives skinOffsetY.
     */
    protected float shortSideSkinPaddingFactor;
    protected float longSideSkinPaddingFactor;
    int skinOffsetX, skinOffsetY;
    private Drawable backgroundSkin;

    
    /**
     * Added to progress only for track touches inside the paddings, not for the clamped ends.
     */
    float trackOffset;
    /**
     * Fraction of the view width used for both top and bottom padding.
     */
    float verticalPaddingFactor = 0.0f;
    /**
     * Read from the style (default 0.5) only by the three-argument constructor; otherwise it stays
     * 0.
     */
    private float disabledAlphaFactor;
    
    boolean touchEnabled = true;
    
    private int keyProgressIncrement = 1;
    /**
     * lastTouchY anchors relative drags. dragProgress keeps fractional progress so slow drags
     * accumulate across int truncation.
     */
    private float lastTouchY;
    private float dragProgress;

    
    /**
     * -1 means empty; with snapOnUp it stores the touch-down progress for ACTION_UP to restore.
     */
    int pendingProgress = -1;
    
    public boolean fineMode = false;
    public boolean reverseDrag = false;
    public boolean snapOnUp = false;
    
    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attributes are read only from ATTRS, with no default style.
        TypedArray a = context.obtainStyledAttributes(attrs, ProgressBarAttrs.ATTRS, 0 /* defStyleAttr */, 0 /* defStyleRes */);

        disabledAlphaFactor = a.getFloat(ProgressBarAttrs.DISABLED_ALPHA, 0.5f);
        
        a.recycle();
    }

    public AbsVerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	@Override
    protected boolean verifyDrawable(Drawable who)
    {
		// Lets the thumb's invalidations redraw this view.
		return who == thumb || super.verifyDrawable(who);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // Skin first, then progress, then thumb, so each is painted over the one before.
        if (backgroundSkin != null)
        {
            canvas.save();
            canvas.translate(skinOffsetX, skinOffsetY);
            backgroundSkin.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);

        if (thumb != null)
        {
            canvas.save();
            
            // Shifting up by thumbOffset centres the thumb vertically on the point from
            // positionThumb.
            canvas.translate(leftPadding, topPadding - thumbOffset);
            thumb.draw(canvas);
            
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int progress = getProgress();

        switch (keyCode)
        {
            // Up adds and Down subtracts keyProgressIncrement; at the limits the key goes to super
            // unconsumed.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (progress < getMax())
                {
                    setProgressInternal(progress + keyProgressIncrement, true);
                    onKeyProgressChanged();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (progress > 0)
                {
                    setProgressInternal(progress - keyProgressIncrement, true);
                    onKeyProgressChanged();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is the clamped drawable width and at least the thumb's intrinsic width; height is
        // the clamped drawable height; paddings are added before resolveSize.
        Drawable d = getCurrentDrawable();

        int dw = 0;
        int dh = 0;
        Drawable thumb = this.thumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();

        if (d != null)
        {
            dw = Math.max(minWidth, Math.min(maxWidth, d.getIntrinsicWidth()));
            dw = Math.max(thumbWidth, dw);
            dh = Math.max(minHeight, Math.min(maxHeight, d.getIntrinsicHeight()));
        }

        dw += leftPadding + rightPadding;
        dh += topPadding + bottomPadding;

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Drawable bg = getCurrentDrawable();

        // E.g. w = 40 and factor 0.25 give 10 px of top and bottom padding, computed before the
        // bounds below use it.
        topPadding = bottomPadding = (int) (verticalPaddingFactor * w);

        if (bg != null)
        {
            bg.setBounds(0, 0, w - leftPadding - rightPadding, h - topPadding - bottomPadding);
        }

        skinOffsetX = (int) (shortSideSkinPaddingFactor * w);
        skinOffsetY = (int) (longSideSkinPaddingFactor * w);
        
        if (backgroundSkin != null)
        {
            // The skin is inset by each offset on both sides.
            backgroundSkin.setBounds(0, 0, w - skinOffsetX - skinOffsetX, h - skinOffsetY - skinOffsetY);
        }

        // The thumb is placed again because the track height has changed.
        updateThumbPosition(w, h);
    }
    
    protected Drawable getThumb()
    {
        return thumb;
    }
    
    protected Rect getThumbBounds()
    {
        return thumb == null ? EMPTY_BOUNDS : thumb.getBounds();
    }

    public int getKeyProgressIncrement()
    {
        return keyProgressIncrement;
    }
    
    public int getThumbOffset()
    {
        return thumbOffset;
    }
        
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Disabled or touch-disabled bars do not consume the event.
        if (!touchEnabled || !isEnabled())
        {
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                
                if (snapOnUp)
                {
                    // Stores only when nothing is pending, so the first touch-down value is kept.
                    if (pendingProgress == -1)
                    {
                        pendingProgress = getProgress();
                    }
                }
                onTouchStart();
                // Relative modes record the touch-down y and the current progress; the call that
                // follows moves by zero.
                if (fineMode)
                {
                    lastTouchY = event.getY();
                    dragProgress = getProgress();

                    handleFineDrag(event);
                }
                else if (invertedTouch || reverseDrag)
                {
                    lastTouchY = event.getY();
                    dragProgress = getProgress();

                    handleDrag(event);
                }
                else
                {
                    handleTrackTouch(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (fineMode)
                {
                    handleFineDrag(event);
                }
                else if (invertedTouch || reverseDrag)
                {
                    handleDrag(event);
                }
                else
                {
                    handleTrackTouch(event);
                }
                // After a move, the parent is stopped from intercepting, so a scroll container
                // does not steal the drag.
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_UP:
                // snapOnUp restores the touch-down progress instead of applying the release point.
                if (snapOnUp && pendingProgress != -1)
                {
                    setProgressInternal(pendingProgress, true);
                }
                else if (fineMode)
                {
                    handleFineDrag(event);
                }
                else if (invertedTouch || reverseDrag)
                {
                    handleDrag(event);
                }
                else
                {
                    handleTrackTouch(event);
                }
                pendingProgress = -1;
                onTouchEnd();
                setPressed(false);
                invalidate();
                break;

            // Cancel applies no progress and does not clear pendingProgress.
            case MotionEvent.ACTION_CANCEL:
                onTouchEnd();
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }
    
    @Override
    void onProgressChanged(float x, boolean thumbUpdate)
    {
        Drawable thumb = this.thumb;
        if (thumb != null)
        {
            // The value passed in is the 0..1 fraction, placed along the height.
            positionThumb(getHeight(), thumb, x);
            invalidate();
        }
    }
    
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        Drawable primaryDrawable = getProgressDrawable();
        if (primaryDrawable != null)
        {
            primaryDrawable.setAlpha(isEnabled() ? enabledAlpha : (int) (enabledAlpha * disabledAlphaFactor));
        }
        Drawable primaryDrawablePrim = getProgressDrawablePrim();
        if (primaryDrawablePrim != null)
        {
            // Not set again when it is the same object as the main progress drawable.
            if (primaryDrawablePrim != primaryDrawable)
            {
                primaryDrawablePrim.setAlpha(isEnabled() ? enabledAlpha : (int) (enabledAlpha * disabledAlphaFactor));
            }
        }
        Drawable primaryDrawableSec = getProgressDrawableSec();
        if (primaryDrawableSec != null)
        {
            if (primaryDrawableSec != primaryDrawable)
            {
                primaryDrawableSec.setAlpha(isEnabled() ? enabledAlpha : (int) (enabledAlpha * disabledAlphaFactor));
            }
        }
        if (thumbDisabled != null)
        {
            // The disabled thumb always keeps the reduced alpha.
            thumbDisabled.setAlpha((int) (enabledAlpha * disabledAlphaFactor));
        }

        Drawable thumb = this.thumb;
        // A stateful thumb mirrors the view's drawable state, e.g. pressed.
        if (thumb != null && thumb.isStateful())
        {
            int[] state = getDrawableState();
            thumb.setState(state);
        }
    }
    
    /**
     * Empty hooks called on key steps and at touch start and end, for package subclasses.
     */
    void onKeyProgressChanged()
    {
    }
    
    void onTouchEnd()
    {
    }
    
    void onTouchStart()
    {
    }
    
    private void disallowParentIntercept()
    {
        if (parentView != null)
        {
            parentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateThumbPosition(int w, int h)
    {
        int progress = getProgress();

        Drawable d = thumb;
        int max;

        // E.g. progress 30 with max 120 gives 0.25; max <= 0 gives 0 instead of a division by
        // zero.
        float scale = ((max = getMax()) > 0) ? (float) progress / max : 0;

        if (d != null)
        {
            positionThumb(h, d, scale);
        }
    }
    
    private void handleFineDrag(MotionEvent event)
    {
        float dragFactor = 15.0f;
        float p = dragProgress;
        float y = event.getY();
        // Screen y grows downward, so the sign is flipped to make an upward move increase
        // progress. E.g. height 300, max 100, 45 px up: 45 / 15 = 3, then 3 * 100 / 300 = +1.0.
        float delta = -(y - lastTouchY);
        lastTouchY = y;
        int max = getMax();
        float delta2 = delta / dragFactor;
        float delta3 = delta2 * max / getHeight();

        float p_new = p + delta3;

        float max2 = max;

        // Clamping keeps dragProgress within [0, max].
        if (p_new > max2)
        {
            p_new = max2;
        }
        else if (p_new < 0.0f)
        {
            p_new = 0.0f;
        }
        
        dragProgress = p_new;
        setProgressInternal((int) p_new, true);
    }

    private void handleDrag(MotionEvent event)
    {
        float p = dragProgress;
        float y = event.getY();
        // Flipped sign as in the fine drag; the full height spans the whole range, e.g. height
        // 200, max 100, 50 px up gives +25.
        float delta = -(y - lastTouchY);
        lastTouchY = y;
        int max = getMax();
        float delta2 = delta * max / getHeight();

        float p_new = p + delta2;

        float max2 = max;

        if (p_new > max2)
        {
            p_new = max2;
        }
        else if (p_new < 0.0f)
        {
            p_new = 0.0f;
        }
        
        dragProgress = p_new;
        setProgressInternal((int) p_new, true);
    }
    
    private void handleTrackTouch(MotionEvent event)
    {
        int height = getHeight();
        int available = height - topPadding - bottomPadding;
        // y is measured from the bottom edge. E.g. height 220, padding 10, event y 155: y = 65,
        // scale = (65 - 10) / 200 = 0.275, so max 100 gives 27 plus trackOffset.
        int y = height - (int) event.getY();
        
        final float scale;
        float offset = 0;
        if (y < bottomPadding)
        {
            scale = 0;
        }
        else
        if (y > (height - topPadding))
        {
            scale = 1;
        }
        else
        {
            offset = trackOffset;
            scale = (float) (y - bottomPadding) / (float) available;
        }

        setProgressInternal((int) (offset + scale * getMax()), true);
    }

    protected void positionThumb(int parentHeight, Drawable thumb, float scale)
    {
        // The thumb's side equals the view width. E.g. height 220, padding 10, width 40: available
        // = 200. Scale 0.25 gives top = 0.75 * 200 = 150, and onDraw shifts it by -10 to 140..180,
        // centred 60 px above the bottom, which is 10 + 0.25 * 200.
        int thumbHeight = getWidth(); 
        thumbOffset = thumbHeight / 2;
        int available = (int) (parentHeight - topPadding - bottomPadding  - thumbHeight + thumbOffset * 2);
        int top = (int) ((1 - scale) * available);
        thumb.setBounds(0, top, thumbHeight, top + thumbHeight);
    }
    
    private void updateThumbState()
    {
        Drawable d;
        if (isEnabled())
        {
            // Enabled bars take the secondary or primary thumb, disabled bars take thumbDisabled;
            // a null choice leaves the thumb unchanged.
            d = secondaryActive ? thumbSec : thumbPrim;
        }
        else
        {
            d = thumbDisabled;
        }
        if (d != null && d != thumb)
        {
            setThumb(d);
        }
    }

    private void setThumb(Drawable thumb)
    {
        boolean needUpdate;
        // Clearing the old callback stops the old thumb from invalidating this view; only
        // replacing an existing thumb triggers repositioning.
        if (this.thumb != null && thumb != this.thumb)
        {
            this.thumb.setCallback(null);
            needUpdate = true;
        }
        else
        {
            needUpdate = false;
        }

        if (thumb != null)
        {
            thumb.setCallback(this);
        }

        this.thumb = thumb;

        invalidate();

        if (needUpdate)
        {
            updateThumbPosition(getWidth(), getHeight());
        }
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        updateThumbState();
    }
    
    @Override
    public void setSecondaryActive(boolean secondaryActive)
    {
        super.setSecondaryActive(secondaryActive);
        updateThumbState();
    }

    public void setBackgroundSkin(Drawable bg)
    {
        backgroundSkin = bg;        
    }

    public void setKeyProgressIncrement(int count)
    {
        // Negative steps are made positive; a step of 0 is later replaced by setMax.
        keyProgressIncrement = count < 0 ? -count : count;
    }
    
    public void setLongSideSkinPaddingFactor(float longSideSkinPaddingFactor)
    {
        this.longSideSkinPaddingFactor = longSideSkinPaddingFactor;
    }

    public synchronized void setMax(int max)
    {
        super.setMax(max);
        // Keeps the key range at about 20 presses, e.g. max 1000 with step 1 becomes a step of 50;
        // the zero check also avoids dividing by zero.
        if (keyProgressIncrement == 0 || getMax() / keyProgressIncrement > 20)
        {
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }

    public void setShortSideSkinPaddingFactor(float shortSideSkinPaddingFactor)
    {
        this.shortSideSkinPaddingFactor = shortSideSkinPaddingFactor;
    }
    
    public void setThumbDisabled(Drawable thumbDisabled)
    {
        this.thumbDisabled = thumbDisabled;
        updateThumbState();
    }

    public void setThumbOffset(int thumbOffset)
    {
        // The next positionThumb call replaces this value.
        this.thumbOffset = thumbOffset;
        invalidate();
    }

    public void setThumbPrim(Drawable thumbPrim)
    {
        this.thumbPrim = thumbPrim;
        updateThumbState();
    }

    public void setThumbSec(Drawable thumbSec)
    {
        this.thumbSec = thumbSec;
        updateThumbState();
    }
    
    public void setVerticalPaddingFactor(float paddingFactor)
    {
        // Takes effect only at the next onSizeChanged, which multiplies it by the width.
        verticalPaddingFactor = paddingFactor;
    }
    
}
