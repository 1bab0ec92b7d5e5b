package com.jalvilix.android.common.rotaryknob;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.touch.KnobControl;

/**
 * Custom drawn rotary knob control with a hint popup.
 */
public class RotaryKnob extends AbsRotaryKnob implements KnobControl {

    /**
     * Removes the hint popup.
     */
    @Override
    public void release() {
        // popup is null in edit mode.
        popup.removeHint();
    }

    /**
     * Receives progress and touch tracking notifications from a RotaryKnob.
     */
    public interface OnRotaryKnobChangeListener {
        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those
         * that occurred programmatically.
         *
         * @param RotaryKnob
         *            The AbsRotaryKnob whose progress has changed
         * @param progress
         *            The current progress level. This will be in the range 0..max where
         *            max
         *            was set by {@link AbsRotaryKnob#setMax(int)}. (The default value for
         *            max is 100.)
         * @param fromUser
         *            True if the progress change was initiated by the user.
         */
        void onProgressChanged(RotaryKnob RotaryKnob, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture.
         *
         * @param RotaryKnob
         *            The RotaryKnob in which the touch gesture began
         */
        void onStartTrackingTouch(RotaryKnob RotaryKnob);

        /**
         * Notification that the user has finished a touch gesture.
         *
         * @param RotaryKnob
         *            The RotaryKnob in which the touch gesture began
         */
        void onStopTrackingTouch(RotaryKnob RotaryKnob);
    }

    private OnRotaryKnobChangeListener listener;

    private RotaryKnobHintPopup popup;

    public RotaryKnob(Context context, AttributeSet attrs) {
        // The default style is seekBarStyle. This route also runs the AbsRotaryKnob constructor
        // that reads dimAlpha.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public RotaryKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor no popup is created, so popup stays null.
        if (isInEditMode()) {
            return;
        }

        popup = new RotaryKnobHintPopup(context, this);
    }

    @Override
    void onFractionChanged(float progress, boolean fromUser) {
        // The frame is updated before the listener runs. The listener gets the integer progress,
        // not the fraction.
        super.onFractionChanged(progress, fromUser);

        if (listener != null)
            listener.onProgressChanged(this, getProgress(), fromUser);
    }

    /**
     * Sets a listener to receive notifications of changes to the RotaryKnob's
     * progress level. Also provides notifications of when the user starts and
     * stops a touch gesture within the RotaryKnob.
     *
     * @param l
     *            The listener to notify
     */
    public void setOnRotaryKnobChangeListener(OnRotaryKnobChangeListener l) {
        listener = l;
    }

    /**
     * Returns the current change listener.
     *
     * @return current listener
     */
    public OnRotaryKnobChangeListener getOnRotaryKnobChangeListener() {
        return listener;
    }

    @Override
    void onPressStart() {
        // Called on ACTION_DOWN. onPressEnd follows on both up and cancel.
        if (listener != null)
            listener.onStartTrackingTouch(this);
    }

    @Override
    void onPressEnd() {
        if (listener != null)
            listener.onStopTrackingTouch(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The edit-mode check comes first because popup is null there.
        if (!isInEditMode() && popup.isShowing()) {
            popup.updateLayout();
        }
    }

    /**
     * Shows the given text in the hint popup.
     *
     * @param message the String to show
     */
    public void showTooltip(String message) {
        // showText does nothing while the popup has no container.
        popup.showText(message);
    }

    /**
     * Schedules hiding of the hint popup.
     */
    public void hideTooltip() {
        popup.scheduleHide();
    }

    public void setupTooltip(ViewGroup parent, Typeface font) {
        // The last argument passes 0, the position value that places hints above the knob first.
        popup.showWithDefaultScale(parent, font, 0);
    }
}
