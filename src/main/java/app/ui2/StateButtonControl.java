/*
 * Switches a button among three background drawables and keeps a toggle's checked state, each
 * through a setter that stores the value and posts a Runnable that reads it later on the UI
 * thread.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

/**
 * <p>Button control with three background states and a toggle.</p>
 */
public class StateButtonControl extends BasePanel {

    public CustomButton stateButton;
    public CustomToggleButton toggle;

    public DynamicTextView labelA;
    public DynamicTextView labelB;
    public DynamicTextView labelC;
    public DynamicTextView labelD;
    public DynamicTextView labelE;

    public Drawable drawableOff;
    public Drawable drawableOne;
    public Drawable drawableTwo;

    public boolean toggled;

    int backgroundMode;

    private Runnable backgroundUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads backgroundMode at run time, so several calls made before the post runs all
            // apply the last mode.
            applyBackgroundMode(backgroundMode);
        }
    };

    private Runnable checkedUpdater = new Runnable() {
        @Override
        public void run() {
            toggle.setChecked(toggled);
        }
    };

    public void setBackgroundMode(int mode) {
        // There is no change check, so every call posts; a mode outside 0 to 2 leaves the current
        // background in place.
        backgroundMode = mode;
        stateButton.post(backgroundUpdater);
    }

    void applyBackgroundMode(int mode) {
        switch (mode) {
            case 1:
                stateButton.setBackground(drawableOne);
                break;
            case 2:
                stateButton.setBackground(drawableTwo);
                break;
            case 0:
                stateButton.setBackground(drawableOff);
                break;
        }
    }

    public void setToggleChecked(boolean toggled) {
        // toggled starts false, so a first call with false posts nothing and the toggle keeps its
        // current checked state.
        if (toggled != this.toggled) {
            this.toggled = toggled;
            toggle.post(checkedUpdater);
        }
    }
}
