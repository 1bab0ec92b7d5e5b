package com.jalvilix.android.common.xypad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import app.display.AppSettings;
import app.touch.ProgressHost;

/**
 * Base view holding the X/Y progress state of a pad, after CustomRotaryKnob: a primary and a
 * secondary position, each 0..max per axis. Subclasses place their thumbs from the fractions
 * handed to positionPrimaryThumbs and positionSecondaryThumbs.
 */
public class CustomXyPad extends View implements ProgressHost {

    protected int padLeft;
    protected int padTop;
    protected int padRight;
    protected int padBottom;

    /**
     * The parent, taken when the pad is attached; asked not to intercept once a drag moves.
     */
    protected ViewParent viewParent;

    /**
     * Set with the bars overlay: the secondary thumbs are drawn faded over the primary ones.
     */
    protected boolean secondaryDimmed = false;

    private int maxX = 100;
    private int maxY = 100;
    private int progressX;
    private int progressY;
    private int secondaryProgressX;
    private int secondaryProgressY;

    /** The identifier of the Thread on which the view was created */
    private final long threadId = Thread.currentThread().getId();

    private final ProgressRunnable progressRunnable = new ProgressRunnable();

    /**
     * Applies the last posted progress on the thread that created the view.
     */
    class ProgressRunnable implements Runnable {
        boolean fromUser;

        public void run() {
            applyProgress(fromUser);
        }
    }

    public CustomXyPad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomXyPad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        AppSettings.enableHardwareLayer(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        viewParent = getParent();
    }

    /**
     * A max of 0 gives fraction 0 instead of dividing by zero.
     */
    private static float fraction(int progress, int max) {
        return max > 0 ? (float) progress / max : 0;
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : (value > max ? max : value);
    }

    synchronized void applyProgress(boolean fromUser) {
        positionPrimaryThumbs(fraction(progressX, maxX), fraction(progressY, maxY), fromUser);
    }

    /**
     * Clamps both values to their range. Only a change is passed on, applied directly on the
     * creating thread and posted from any other.
     */
    synchronized void updateProgress(int x, int y, boolean fromUser) {
        x = clamp(x, maxX);
        y = clamp(y, maxY);

        if (x != progressX || y != progressY) {
            progressX = x;
            progressY = y;

            if (threadId == Thread.currentThread().getId()) {
                applyProgress(fromUser);
            } else {
                progressRunnable.fromUser = fromUser;
                post(progressRunnable);
            }
        }
    }

    /**
     * Called with the primary position as fractions of the ranges; does nothing here.
     */
    void positionPrimaryThumbs(float x, float y, boolean fromUser) {}

    /**
     * Called with the secondary position as fractions of the ranges; does nothing here.
     */
    void positionSecondaryThumbs(float x, float y) {}

    public synchronized int getMaxX() {
        return maxX;
    }

    public synchronized int getMaxY() {
        return maxY;
    }

    public synchronized int getProgressX() {
        return progressX;
    }

    public synchronized int getProgressY() {
        return progressY;
    }

    public synchronized int getSecondaryProgressX() {
        return secondaryProgressX;
    }

    public synchronized int getSecondaryProgressY() {
        return secondaryProgressY;
    }

    /**
     * The secondary thumbs are always drawn here; a subclass without them leaves them null.
     */
    public boolean isSecondaryVisible() {
        return true;
    }

    /**
     * Sets the primary position from code, reported with fromUser false.
     */
    public void setProgressXY(int x, int y) {
        updateProgress(x, y, false);
    }

    public synchronized void setSecondaryProgressXY(int x, int y) {
        secondaryProgressX = clamp(x, maxX);
        secondaryProgressY = clamp(y, maxY);

        positionSecondaryThumbs(fraction(secondaryProgressX, maxX), fraction(secondaryProgressY, maxY));
    }

    public void setBarsOverlay(boolean overlay) {
        secondaryDimmed = overlay;
        refreshDrawableState();
    }

    /**
     * Insets the travel of the thumbs by the same padding on every side.
     */
    public void setThumbPadding(int padding) {
        padLeft = padTop = padRight = padBottom = padding;
        applyProgress(false);
        positionSecondaryThumbs(fraction(secondaryProgressX, maxX), fraction(secondaryProgressY, maxY));
    }
}
