package com.jalvilix.android.common.rotaryknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import app.display.AppSettings;
import app.touch.ProgressHost;

/**
 * Base view holding the progress state of a rotary knob.
 */
public class CustomRotaryKnob extends View implements ProgressHost {

    /**
     * Creates the view without a default style.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CustomRotaryKnob(Context context, AttributeSet attrs) {
        // Goes through the three-argument constructor so the defaults are always set.
        this(context, attrs, 0);
    }

    /**
     * Creates the view.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public CustomRotaryKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // resetting defaults
        resetDefaults();

        suppressInvalidate = false;
        AppSettings.enableHardwareLayer(this);
    }

    /**
     * Invoked at object creation in order to initialize the defaults to the specified values.
     */
    private void resetDefaults() {
        // Default range is 0..100 with progress at 0.
        max = 100;
        progress = 0;
    }

    /**
     * Applies a progress value on the thread that created the view.
     */
    class ProgressRunnable implements Runnable {
        int progress;
        boolean fromUser;


        /**
         * Initializes the values to apply.
         * @param progress the progress value.
         * @param touched true if the change came from the user.
         */
        ProgressRunnable(int progress, boolean touched) {
            this.progress = progress;
            fromUser = touched;
        }

        /**
         * Applies the stored progress.
         */
        public void run() {
            applyProgress(progress, fromUser);
        }
    }

    /**
     * The parent view in a view hierarchy. Represents the next level up in the
     * view hierarchy; the ancestor (parent, grandparent, etc.) of this control.
     * May be null.
     */
    protected ViewParent parent;

    /** The identifier of the Thread on which the view was created */
    private long threadId = Thread.currentThread().getId();


    /**
     * Flag suppressing postInvalidate() calls while set.
     */
    private boolean suppressInvalidate;


    /** Handles the progress dispatching to assure that execution happens on the same thread */
    private synchronized void dispatchProgress(int progress, boolean fromUser) {
        // Calls on the constructing thread apply directly. Other threads hand off through post()
        // so onFractionChanged runs there.
        if (threadId == Thread.currentThread().getId()) {
            applyProgress(progress, fromUser);
        } else {
            post(new ProgressRunnable(progress, fromUser));
        }
    }

    /**
     * Converts the progress into a fraction of the range and passes it on.
     *
     * @param progress the progress value.
     * @param fromUser true if the change came from the user.
     */
    synchronized void applyProgress(int progress, boolean fromUser) {
        float fraction;
        // A max of 0 gives fraction 0 instead of dividing by zero. Otherwise progress 25 of max
        // 100 gives 0.25.
        if (max > 0) {
            fraction = (float) progress / max;
        } else {
            fraction = 0;
        }
        onFractionChanged(fraction, fromUser);
    }

    /**
     * Called when the progress fraction changed; does nothing here.
     *
     * @param fraction the progress as a fraction of the range.
     * @param fromUser true if the change came from the user.
     */
    void onFractionChanged(float fraction, boolean fromUser) {}


    /**
     * Sets a value to {@link #progress} and calls {@link #dispatchProgress(int, boolean)} to store or use it.
     *
     * @param progress the progress to set
     * @param fromUser is true if user is moving controller
     *
     * @see #getProgress()
     */
    synchronized void setProgressInternal(int progress, boolean fromUser) {

        // Clamped to [0, max]. Listeners are reached only when the value actually changes.
        if (progress < 0)
            progress = 0;

        if (progress > max)
            progress = max;

        if (progress != this.progress) {
            this.progress = progress;
            dispatchProgress(this.progress, fromUser);
        }
    }

    // max - the maximum value the progress can take.
    private int max;

    // current progress, a value between 0 and max inclusive.
    private int progress;

    /**
     * Dispatches last value from {@link #progress} with {@link #dispatchProgress(int, boolean)}.
     */
    protected void notifyCurrentProgress() {
        // Dispatches even though the value is unchanged, so the fraction is reapplied.
        dispatchProgress(progress, false);
    }

    /**
     * Returns the current maximum value of the progress range.
     *
     * @return the maximum progress this RotaryKnob can have
     * @see #setMax(int)
     */
    public synchronized int getMax() {
        return max;
    }

    /**
     * Returns the current progress.
     *
     * @return the current progress, between 0 and the maximum progress.
     * @see #setProgress(int)
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Invalidates the specified Drawable.
     *
     * @param who The drawable to invalidate.
     */
    @Override
    public void invalidateDrawable(final Drawable who) {
        if (verifyDrawable(who)) {
            invalidate();
        } else {
            super.invalidateDrawable(who);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas g) {
        super.onDraw(g);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        parent = getParent();
    }

    /**
     * Restores the progress from a saved state.
     * @param state the state returned by {@link #onSaveInstanceState()}.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // state must be the SavedState built by onSaveInstanceState. Restoring goes through
        // setProgress, so the value is clamped to the current max and reported with fromUser
        // false.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setProgress(ss.progress);
    }

    /**
     * Saves the current progress together with the state of the view.
     *
     * @return A Parcelable object containing the view's current dynamic internal state
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.progress = progress;
        return ss;
    }

    /**
     * progress is written after the super state and read back in the same order.
     */
    static class SavedState extends BaseSavedState {
        int progress;

        private SavedState(Parcel in) {
            super(in);
            progress = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    /**
     * Skipped while invalidation is suppressed.
     */
    @Override
    public void postInvalidate() {
        // suppressInvalidate is only ever set false here.
        if (!suppressInvalidate) {
            super.postInvalidate();
        }
    }

    /**
     * Sets the maximum value, clamping the progress to it.
     *
     * @param newMax the new maximum value
     */
    public synchronized void setMax(int newMax) {

        // A negative max becomes 0. If progress exceeds the new max, it is cut down. The position
        // is reported again with fromUser false, as its fraction of the range has changed.
        if (newMax < 0)
            newMax = 0;

        if (newMax != max) {
            max = newMax;
            postInvalidate();

            if (progress > newMax) {
                progress = newMax;
            }
            dispatchProgress(progress, false);
        }
    }

    /**
     * Sets the current progress to the specified value, clamped to the range.
     *
     * @param value the new progress.
     * @see #getProgress()
     */
    public synchronized void setProgress(int value) {

        // Same clamp as setProgressInternal, but the change is reported with fromUser false.
        if (value < 0)
            value = 0;

        if (value > max)
            value = max;

        if (value != progress) {
            progress = value;
            dispatchProgress(progress, false);
        }
    }

    /**
     * Only changes the visibility if it differs from the current one.
     * @param v the view's visibility.
     */
    @Override
    public void setVisibility(int v) {
        // Setting the same visibility again does nothing.
        if (getVisibility() != v) {
            super.setVisibility(v);
        }
    }

    @Override
    protected boolean verifyDrawable(final Drawable dr) {
        return super.verifyDrawable(dr);
    }
}
