/*
 * Horizontal seek bar on top of HorizontalProgressBar: it draws an optional background skin behind
 * the progress drawable and a thumb drawable above it, and turns D-pad keys and touch into
 * progress through setProgressInternal. Touch follows one of three paths: absolute position on the
 * track, a relative drag, or a fine drag slowed by a factor of 15. After a progress change, the
 * onProgressChanged callback moves the thumb. onSizeChanged derives the left/right padding and
 * skin insets from the view height, so the padding and skin factors only take effect at the next
 * size change. The drawn thumb is chosen from the primary, secondary and disabled variants
 * whenever the enabled or secondary state, or one of those drawables, changes.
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

public class AbsHorizontalSeekBar extends HorizontalProgressBar
{
    
    /**
     * Static, so setting it switches every horizontal seek bar to relative dragging at once;
     * reverseDrag does the same for a single instance.
     */
    public static boolean invertedTouch = false; 
    /**
     * Static alpha for the progress drawables while enabled; when disabled they get this times
     * disabledAlphaFactor, truncated, e.g. 255 * 0.5 = 127.5 becomes 127.
     */
    public static int enabledAlpha = 255;    
    /**
     * Shared rectangle returned by getThumbBounds when there is no thumb, so callers never receive
     * null.
     */
    private static final Rect EMPTY_BOUNDS = new Rect();

    /**
     * The drawable actually drawn; updateThumbState sets it to one of thumbPrim, thumbSec or
     * thumbDisabled.
     */
    private Drawable thumb;
    private Drawable thumbPrim;
    private Drawable thumbSec;
    private Drawable thumbDisabled;
    /**
     * positionThumb sets this to half the view height, and onDraw shifts the thumb left by it so
     * the thumb's centre, not its left edge, sits on the progress point.
     */
    private int thumbOffset;
    
    /**
     * Both factors are multiplied by the view height in onSizeChanged: the long-side factor gives
     * skinOffsetX and the short-side factor gives skinOffsetY.
     */
    protected float shortSideSkinPaddingFactor;
    protected float longSideSkinPaddingFactor;
    /**
     * Inset of the background skin on each side; the skin's bounds shrink by twice each offset.
     */
    int skinOffsetX, skinOffsetY;
    private Drawable backgroundSkin;

    
    /**
     * Added to the computed progress only when a track touch lands between the paddings, not when
     * it is clamped to either end.
     */
    float trackOffset;
    /**
     * Fraction of the view height used for both left and right padding; 0 means no padding.
     */
    private float horizontalPaddingFactor = 0.0f;
    /**
     * Only the three-argument constructor reads this from the style (default 0.5); the
     * two-argument one leaves Java's default of 0.
     */
    private float disabledAlphaFactor;
    
    /**
     * When false, onTouchEvent returns false at once, so the event is not consumed here.
     */
    boolean touchEnabled = true;
    
    /**
     * Progress step for each D-pad press; setMax may replace it so the full range takes about 20
     * presses.
     */
    private int keyProgressIncrement = 1;
    /**
     * lastTouchX is the anchor for relative drags. dragProgress holds the fractional progress, so
     * many small moves add up instead of each being lost to the int cast in setProgressInternal.
     */
    private float lastTouchX;
    private float dragProgress;

    
    /**
     * -1 means no stored value; with snapOnUp it holds the progress seen at ACTION_DOWN until
     * ACTION_UP restores it.
     */
    int pendingProgress = -1;
    
    /**
     * fineMode takes precedence over reverseDrag in every touch case, and reverseDrag selects the
     * same relative drag as invertedTouch.
     */
    public boolean fineMode = false;
    public boolean reverseDrag = false;
    public boolean snapOnUp = false;

    public AbsHorizontalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Only ATTRS is resolved, with no default style attribute or resource.
        TypedArray a = context.obtainStyledAttributes(attrs, ProgressBarAttrs.ATTRS, 0 /* defStyleAttr */, 0 /* defStyleRes */);

        disabledAlphaFactor = a.getFloat(ProgressBarAttrs.DISABLED_ALPHA, 0.5f);
        
        // The TypedArray must be recycled after reading; its value has already been copied into
        // disabledAlphaFactor.
        a.recycle();
    }

    public AbsHorizontalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	@Override
    protected boolean verifyDrawable(Drawable who)
    {
		// Accepting the thumb lets its own invalidation requests redraw this view; setThumb
		// registers the view as the thumb's callback.
		return who == thumb || super.verifyDrawable(who);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // The skin is drawn first, translated by its insets, so it sits behind the progress drawn
        // by super.onDraw.
        if (backgroundSkin != null)
        {
            canvas.save();
            canvas.translate(skinOffsetX, skinOffsetY);
            backgroundSkin.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);

        // The thumb is drawn last, so it is on top. The shift by -thumbOffset centres it on the
        // point that positionThumb computed.
        if (thumb != null)
        {
            canvas.save();
            
            canvas.translate(leftPadding - thumbOffset, topPadding);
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
            // Up raises progress and Down lowers it by keyProgressIncrement; at max or at 0 the
            // key is passed to super instead of being consumed.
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
        // Width is the drawable's intrinsic width clamped to [minWidth, maxWidth] and at least the
        // thumb's intrinsic width; height is clamped the same way; the paddings are added before
        // resolveSize. With no drawable, only the paddings are requested.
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

        // Padding comes from the height, e.g. h = 40 and factor 0.25 give 10 px on each side; it
        // must be set before the bounds below are computed from it.
        leftPadding = rightPadding = (int) (horizontalPaddingFactor * h);

        if (bg != null)
        {
            // The progress drawable fills the space inside the paddings.
            bg.setBounds(0, 0, w - leftPadding - rightPadding, h - topPadding - bottomPadding);
        }

        skinOffsetX = (int) (longSideSkinPaddingFactor * h);
        skinOffsetY = (int) (shortSideSkinPaddingFactor * h);
        
        if (backgroundSkin != null)
        {
            // The skin is inset by the same offset on both sides of each axis.
            backgroundSkin.setBounds(0, 0, w - skinOffsetX - skinOffsetX, h - skinOffsetY - skinOffsetY);
        }

        // The new size changes the track length, so the thumb is placed again from the current
        // progress.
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
        // A disabled or touch-disabled bar consumes nothing, so the parent may handle the gesture.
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
                    // The progress is stored only if nothing is pending, so the first stored value
                    // survives until it is cleared.
                    if (pendingProgress == -1)
                    {
                        pendingProgress = getProgress();
                    }
                }
                onTouchStart();
                // The relative modes need the touch-down x and the current progress as the
                // starting point; the call that follows then moves by zero.
                if (fineMode)
                {
                    lastTouchX = event.getX();
                    dragProgress = getProgress();

                    handleFineDrag(event);
                }
                else if (invertedTouch || reverseDrag)
                {
                    lastTouchX = event.getX();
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
                // Once the finger moves, the parent is asked not to intercept, so a scrolling
                // container does not take over the drag.
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_UP:
                // With snapOnUp, the progress stored at touch-down is applied instead of the
                // release position, so the bar returns to where it started.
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

            // Cancel applies no progress and leaves pendingProgress as it is, so with snapOnUp the
            // next ACTION_DOWN keeps the earlier stored value.
            case MotionEvent.ACTION_CANCEL:
                onTouchEnd();
                setPressed(false);
                invalidate();
                break;
        }
        // Every event that reaches the switch, including ones it has no case for, counts as
        // consumed.
        return true;
    }
    
    @Override
    void onProgressChanged(float x, boolean thumbUpdate)
    {
        Drawable thumb = this.thumb;
        if (thumb != null)
        {
            // The value passed in is used directly as the 0..1 fraction along the track.
            positionThumb(getWidth(), thumb, x);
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
            // Each progress drawable gets the full or the reduced alpha according to isEnabled.
            primaryDrawable.setAlpha(isEnabled() ? enabledAlpha : (int) (enabledAlpha * disabledAlphaFactor));
        }
        Drawable primaryDrawablePrim = getProgressDrawablePrim();
        if (primaryDrawablePrim != null)
        {
            // Skipped when it is the same object as the main progress drawable, which has already
            // been set.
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
            // The disabled thumb always carries the reduced alpha, whatever the current state.
            thumbDisabled.setAlpha((int) (enabledAlpha * disabledAlphaFactor));
        }

        Drawable thumb = this.thumb;
        // A stateful thumb, such as a selector, follows the view's pressed and enabled states.
        if (thumb != null && thumb.isStateful())
        {
            int[] state = getDrawableState();
            thumb.setState(state);
        }
    }
    
    /**
     * Empty hooks: a key step, and the start and end of a touch, call them so package subclasses
     * can react.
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
        // parentView may be null, in which case no parent is told anything.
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

        // Progress becomes a fraction of max, e.g. 30 of 120 gives 0.25; max <= 0 gives 0, which
        // avoids dividing by zero.
        float scale = ((max = getMax()) > 0) ? (float) progress / max : 0;

        if (d != null)
        {
            positionThumb(w, d, scale);
        }
    }
    
    private void handleFineDrag(MotionEvent event)
    {
        // The finger's x change is divided by 15, then scaled so the whole width equals max. E.g.
        // width 300, max 100, move 45 px: 45 / 15 = 3, then 3 * 100 / 300 = +1.0.
        float dragFactor = 15.0f;
        float p = dragProgress;
        float x = event.getX();
        float delta = x - lastTouchX;
        lastTouchX = x;
        int max = getMax();
        float delta2 = delta / dragFactor;
        float delta3 = delta2 * max / getWidth();

        float p_new = p + delta3;

        float max2 = max;

        // Clamping keeps dragProgress in [0, max], so reversing the drag at an end responds at
        // once.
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

    /**
     * A drag across the full view width spans the whole range, e.g. width 200, max 100, move 50 px
     * gives +25 progress from the running dragProgress.
     */
    private void handleDrag(MotionEvent event)
    {
        float p = dragProgress;
        float x = event.getX();
        float delta = x - lastTouchX;
        lastTouchX = x;
        int max = getMax();
        float delta2 = delta * max / getWidth();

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
    
    /**
     * Maps the absolute touch x onto the padded track. E.g. width 220, padding 10, x 65: available
     * = 200, scale = (65 - 10) / 200 = 0.275, and with max 100 progress is 27 plus trackOffset.
     * Touches outside the paddings clamp to 0 or max.
     */
    private void handleTrackTouch(MotionEvent event)
    {
        int width = getWidth();
        int available = width - leftPadding - rightPadding;
        int x = (int) event.getX();
        
        final float scale;
        float offset = 0;
        if (x < rightPadding)
        {
            scale = 0;
        }
        else
        if (x > (width - leftPadding))
        {
            scale = 1;
        }
        else
        {
            offset = trackOffset;
            scale = (float) (x - rightPadding) / (float) available;
        }

        setProgressInternal((int) (offset + scale * getMax()), true);
    }

    protected void positionThumb(int parentWidth, Drawable thumb, float scale)
    {
        // The thumb is a square whose side is the view height. E.g. width 220, padding 10, height
        // 40: offset 20, available = 220 - 20 - 40 + 40 = 200. Scale 0.5 gives bounds 100..140,
        // which onDraw shifts by 10 - 20 to 90..130, centred at 110 = 10 + 100.
        int thumbWidth = getHeight(); 
        thumbOffset = thumbWidth / 2;
        int available = parentWidth - leftPadding - rightPadding - thumbWidth  + thumbOffset * 2;
        int left = (int) (scale * available);
        thumb.setBounds(left, 0, left + thumbWidth, thumbWidth);
    }
    
    private void updateThumbState()
    {
        Drawable d;
        if (isEnabled())
        {
            // Enabled bars pick the secondary or primary thumb; disabled bars pick thumbDisabled.
            // A null choice keeps the current thumb.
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
        // The old thumb's callback is cleared so it no longer invalidates this view. Only
        // replacing an existing thumb repositions; a first thumb is placed at the next size or
        // progress change.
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

    public void setHorizontalPaddingFactor(float paddingFactor)
    {
        horizontalPaddingFactor = paddingFactor;
    }
    
    public void setKeyProgressIncrement(int count)
    {
        // The sign is dropped; 0 is stored as 0, and setMax then replaces it.
        keyProgressIncrement = count < 0 ? -count : count;
    }
    
    public void setLongSideSkinPaddingFactor(float longSideSkinPaddingFactor)
    {
        this.longSideSkinPaddingFactor = longSideSkinPaddingFactor;
    }

    public synchronized void setMax(int max)
    {
        super.setMax(max);
        // If the step would need more than 20 presses, it becomes about max / 20, at least 1. E.g.
        // max 1000 with step 1 gives 1000 > 20, so the step becomes 50.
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
        // positionThumb overwrites this value on its next call.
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
    
}
