/*
 * A draggable knob view built on CustomRotaryKnob that turns touch drags and D-pad keys into
 * progress values. onTouchEvent records the starting point and progress on press. Each event then
 * goes to handleRelativeTouch or handleLinearTouch, which map the movement to a progress change
 * and pass it to setProgressInternal. When the base class reports the new fraction through
 * onFractionChanged, this class picks the matching skin image. onDraw paints the background skin,
 * then the base view, then the chosen knob image stretched to the bounds set in onSizeChanged.
 * onPressStart, onPressEnd and onKeyStep are empty hooks for subclasses.
 */
package com.jalvilix.android.common.rotaryknob;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.resources.ProgressBarAttrs;

/**
 * A rotary knob which the user can drag to select a value between 0 and
 * the maximum.
 */
public class AbsRotaryKnob extends CustomRotaryKnob {

    // alpha used when enabled; scaled by dimAlpha when disabled
    public static int maxAlpha = 255;

    /**
     * Covers the whole view. It is set in onSizeChanged and stays null until the first layout.
     */
    private Rect bounds;
    private Drawable backgroundSkin;
    private Drawable knobDrawable;
    /**
     * Frames of the knob, indexed by progress fraction from first (0) to last (1).
     */
    private Drawable[] skinDrawables;
    private Drawable disabledDrawable;

    // whether touch input is handled at all
    boolean enabledTouch = true;
    /**
     * Read only in the three-argument constructor, with a default of 0.5. The two-argument path
     * leaves it at 0, which makes a disabled background fully transparent.
     */
    private float dimAlpha;

    /**
     * startProgress is kept as a float so that moves worth less than one unit add up instead of
     * being lost to the int passed to setProgressInternal.
     */
    private float touchY, startProgress;
    private int keyIncrement = 1;

    /**
     * -1 means no value has been saved for the current press.
     */
    int savedProgress = -1;

    /**
     * When set, drag movements change the value 15 times more slowly.
     */
    public boolean relativeMode = false;

    /**
     * When set, the progress held at press time is put back on release.
     */
    public boolean restoreOnRelease = false;

    public AbsRotaryKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsRotaryKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // consuming styleAttributes
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                ProgressBarAttrs.KNOB_ATTRS, 0, 0);
        dimAlpha = styledAttributes.getFloat(ProgressBarAttrs.KNOB_DIM_ALPHA, 0.5f);
        styledAttributes.recycle();
    }

    private void disallowInterceptTouch() {
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private float largerMagnitude(float x, float y) {
        float xv = x < 0 ? -x : x;
        float yv = y < 0 ? -y : y;
        // Returns whichever argument has the larger absolute value, keeping its sign. On a tie it
        // returns the first argument.
        return yv > xv ? y : x;
    }

    private void handleRelativeTouch(MotionEvent event) {
        float progress = startProgress;

        float y = event.getY();
        // Moving up or right both give positive offsets, scaled down by 3.
        float offsetY = (touchY - y) / 3;
        touchY = y;

        float x = event.getX();
        float offsetX = (x - touchX) / 3;
        touchX = x;

        int max = getMax();
        int width = getWidth();
        float offset = largerMagnitude(offsetY, offsetX);
        // Example: max 100, width 200, drag up 30 px. The offset is 10, so the change is
        // 10/15*100/200, about 0.33. In linear mode the same drag adds 5.
        progress += offset / 15 * max / width;
        progress = progress > max ? max : progress < 0 ? 0 : progress;

        startProgress = progress;
        setProgressInternal((int) progress, true);
    }

    private float touchX;

    private void handleLinearTouch(MotionEvent event) {
        float progress = startProgress;

        float y = event.getY();
        float offsetY = (touchY - y) / 3;
        touchY = y;

        float x = event.getX();
        float offsetX = (x - touchX) / 3;
        touchX = x;

        float xOffset = largerMagnitude(offsetY, offsetX);
        int max = getMax();
        int width = getWidth();
        progress += xOffset * max / width;

        progress = progress > max ? max : progress < 0 ? 0 : progress;

        startProgress = progress;
        setProgressInternal((int) progress, true);
    }

    /**
     * Picks the skin drawable matching the given fraction of the range.
     * 
     * @param progress
     *            Fraction of the range in [0,1].
     * @param fromUser
     *            true if the change came from the user
     */
    @Override
    void onFractionChanged(float progress, boolean fromUser) {
        if (skinDrawables != null) {
            // Rounds to the nearest frame. With 5 frames, fraction 0.6 gives 0.6*4+0.5=2.9, so
            // index 2, and fraction 1 gives index 4.
            int knobIndex = (int) (progress * (skinDrawables.length - 1) + 0.5f);
            knobDrawable = skinDrawables[knobIndex];
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (backgroundSkin != null) {
            if (backgroundSkin.isStateful())
                backgroundSkin.setState(getDrawableState());

            // When disabled, the default dimAlpha gives 255*0.5, which is 127.
            backgroundSkin.setAlpha(isEnabled() ? maxAlpha : (int) (maxAlpha * dimAlpha));
        }

        if (disabledDrawable != null) {
            disabledDrawable.setAlpha(isEnabled() ? maxAlpha : (int) (maxAlpha * dimAlpha));
        }
    }

    /**
     * Gets the absolute key press increment of this RotaryKnob.
     * 
     * @return The absolute key press increment of this RotaryKnob. The value is
     *         from the non-negative integer domain.
     */
    public int getKeyProgressIncrement() {
        return keyIncrement;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who);
    }

    void onKeyStep() {
    }

    void onPressStart() {
    }

    void onPressEnd() {
    }

    public void setSkinDrawables(Drawable[] drawables, Drawable disabledDrawable) {
        skinDrawables = drawables;
        this.disabledDrawable = disabledDrawable;
        // The array must hold at least one drawable, because index 0 is read at once.
        knobDrawable = drawables[0];
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (backgroundSkin != null)
            backgroundSkin.draw(canvas);

        super.onDraw(canvas);

        if (knobDrawable != null) {
            if (bounds != null)
                knobDrawable.setBounds(bounds);

            knobDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int progress = getProgress();
        boolean triggerChange = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            // The new value is clamped to the range by setProgressInternal. Once at max, the key
            // goes to the default View handling instead of being consumed here.
            if (progress < getMax())
                setProgressInternal(progress + keyIncrement, triggerChange);
            else
                return super.onKeyDown(keyCode, event);
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (progress > 0)
                setProgressInternal(progress - keyIncrement, triggerChange);
            else
                return super.onKeyDown(keyCode, event);
            break;

        default:
            return super.onKeyDown(keyCode, event);
        }

        onKeyStep();

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bounds == null)
            bounds = new Rect(0, 0, w, h);
        else {
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = w;
            bounds.bottom = h;
        }

        if (backgroundSkin != null)
            backgroundSkin.setBounds(bounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning false leaves the event unconsumed.
        if (!(enabledTouch && isEnabled()))
            return false;

        int action = ev.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                setPressed(true);

                // Only the first press of a gesture saves a value. ACTION_UP resets it to -1.
                if (restoreOnRelease && savedProgress == -1) {
                    savedProgress = getProgress();
                }

                onPressStart();

                if (relativeMode) {
                    // The handler runs with the press point itself, so the offset is 0 and the
                    // progress is unchanged. setProgressInternal therefore dispatches nothing.
                    touchY = ev.getY();
                    touchX = ev.getX();
                    startProgress = getProgress();
                    handleRelativeTouch(ev);
                } else {
                    touchY = ev.getY();
                    touchX = ev.getX();
                    startProgress = getProgress();
                    handleLinearTouch(ev);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (relativeMode) {
                    handleRelativeTouch(ev);
                } else {
                    handleLinearTouch(ev);
                }
                // Stops the parent from taking over the drag, for example a scrolling container.
                disallowInterceptTouch();

                break;

            case MotionEvent.ACTION_UP:
                if (restoreOnRelease && savedProgress != -1)
                    setProgressInternal(savedProgress, true);
                else if (relativeMode) {
                    handleRelativeTouch(ev);
                } else {
                    handleLinearTouch(ev);
                }

                savedProgress = -1;

                onPressEnd();
                setPressed(false);
                invalidate();

                break;

            // Cancel neither restores nor clears savedProgress, so the older saved value survives
            // into the next press.
            case MotionEvent.ACTION_CANCEL:
                onPressEnd();
                setPressed(false);
                invalidate();
                break;
        }

        return true;
    }

    public void setBackgroundSkin(Drawable drawable) {
        backgroundSkin = drawable;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Dispatching again makes onFractionChanged pick a skin frame, which replaces the
            // disabled image set below.
            notifyCurrentProgress();
        } else {
            knobDrawable = disabledDrawable;
        }
    }

    /**
     * Sets the absolute key press increment for this RotaryKnob.
     * 
     * @param increment
     *            The key press increment. A negative value is converted
     *            into its non-negative counterpart.
     */
    public void setKeyProgressIncrement(int increment) {
        // A value of -5 is stored as 5.
        keyIncrement = increment < 0 ? -increment : increment;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);

        // Keeps the key step near one twentieth of the range, and the zero check avoids dividing
        // by 0. For max 1000 and step 1, 1000>20, so the step becomes 50. For max 10, round(0.5)
        // gives 1.
        if (keyIncrement == 0 || getMax() / keyIncrement > 20) {
            int increment = Math.round(getMax() / 20f);
            setKeyProgressIncrement(Math.max(1, increment));
        }
    }
}
