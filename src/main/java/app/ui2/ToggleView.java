/*
 * Switches a view's background among four drawables according to two flags, toggled and pressed.
 * Every setter stores its flag and posts the same task, which reads both flags when it runs.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ToggleView extends BasePanel {

    public Drawable offPressedDrawable;
    public Drawable onPressedDrawable;
    public Drawable offIdleDrawable;
    public Drawable onIdleDrawable;

    public View targetView;

    // state
    boolean pressed;
    boolean toggled;
    
    public ToggleView(View view) {
        super();

        targetView = view;

        // Starts untoggled, so the off drawables are used until activate or setToggled(true) is
        // called.
        toggled = false;
    }

    /**
     * Does the same as setToggled(true), and deactivate does the same as setToggled(false).
     */
    public void activate() {
        toggled = true;

        targetView.post(updateBackgroundTask);
    }

    public void deactivate() {
        toggled = false;

        targetView.post(updateBackgroundTask);
    }

    public void setPressed(boolean value) {
        pressed = value;

        targetView.post(updateBackgroundTask);
    }

    public void setToggled(boolean value) {
        toggled = value;

        targetView.post(updateBackgroundTask);
    }

    private Runnable updateBackgroundTask = new Runnable() {
        public void run() {
            // Toggled selects the on pair and untoggled the off pair; pressed then chooses the
            // pressed or idle drawable within that pair.
            if (toggled) {
                Drawable newBackground = pressed ? onPressedDrawable : onIdleDrawable;

                targetView.setBackground(newBackground);
            }
            else {
                Drawable newBackground = pressed ? offPressedDrawable : offIdleDrawable;

                targetView.setBackground(newBackground);
            }
        }
    };
}
