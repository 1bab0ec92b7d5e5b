/*
 * Holds a padded button and two drawables; backgroundUpdater shows onDrawable while pressed is
 * true and offDrawable otherwise.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomPaddingButton;

/**
 * <p>Button whose background depends on its pressed state.</p>
 */
public class PaddingButtonControl extends BasePanel {

    public CustomPaddingButton pressButton;

    public Drawable offDrawable;
    public Drawable onDrawable;

    public boolean pressed;

    private Runnable backgroundUpdater = new Runnable() {
        @Override
        public void run() {
            // pressed is read when the Runnable runs, not when it is queued.
            Drawable drawable = pressed ? onDrawable : offDrawable;

            pressButton.setBackground(drawable);
        }
    };
}
