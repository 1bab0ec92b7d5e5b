/*
 * Wraps one toggle, copying its checked and enabled state from fields through posted Runnables.
 */
package app.ui2;

import com.jalvilix.android.common.view.CustomToggleButton;

/**
 * <p>General checkbox button.</p>
 */
public class ToggleButtonControl extends BasePanel {

    public CustomToggleButton toggle;
    /**
     * Stays false until setEnabledState is called.
     */
    boolean enabledState;

    public boolean checked;

    private Runnable checkedUpdater = new Runnable() {
        @Override
        public void run() {
            toggle.setChecked(checked);
        }
    };

    private Runnable enabledUpdater = new Runnable() {
        @Override
        public void run() {
            toggle.setEnabled(enabledState);
        }
    };

    public void setChecked(boolean checked) {
        // checked starts false, so a first call with false posts nothing; setEnabledState has no
        // such check and posts on every call.
        if (checked != this.checked) {
            this.checked = checked;
            toggle.post(checkedUpdater);
        }
    }

    public void setEnabledState(boolean state) {
        enabledState = state;
        toggle.post(enabledUpdater);
    }
}
