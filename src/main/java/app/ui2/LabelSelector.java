/*
 * Shows a mode and a level as text on two buttons and mirrors two checked states onto toggles. The
 * setters store the value in a field and post a Runnable to the owning view, and the Runnable
 * reads the field when it runs on the UI thread. Mode values 0 to 3 and level values 1 to 4 each
 * pick one of four labels. Values outside those ranges leave the button text as it was.
 */
package app.ui2;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class LabelSelector extends BasePanel {
    public CustomButton labelButton;
    public CustomToggleButton stateToggle;
    public CharSequence offLabel;
    public CharSequence firstLabel;
    public CharSequence secondLabel;
    public CharSequence thirdLabel;
    public DynamicTextView valueText;
    public CharSequence levelOneLabel;
    public CharSequence levelTwoLabel;
    public CharSequence levelThreeLabel;
    public CharSequence levelFourLabel;
    public CustomToggleButton lockToggle;
    public CustomButton valueButton;
    public boolean locked;
    public boolean checked;
    /**
     * Both start at 0; mode 0 selects offLabel, but level 0 has no case, so a level never set
     * shows no level label.
     */
    int mode;
    int level;

    private Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            showModeLabel(mode);
        }
    };

    private Runnable levelRunnable = new Runnable() {
        @Override
        public void run() {
            showLevelLabel(level);
        }
    };

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            stateToggle.setChecked(checked);
        }
    };

    private Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            lockToggle.setChecked(locked);
        }
    };

    public LabelSelector() {
    }

    public void setMode(int mode) {
        this.mode = mode;
        labelButton.post(modeRunnable);
    }

    /**
     * For example, mode 2 sets secondLabel; mode 4 or -1 matches no case and the previous text
     * stays.
     */
    void showModeLabel(int mode) {
        switch (mode) {
            case 0:
                labelButton.setText(offLabel);
                break;
            case 1:
                labelButton.setText(firstLabel);
                break;
            case 2:
                labelButton.setText(secondLabel);
                break;
            case 3:
                labelButton.setText(thirdLabel);
                break;
        }
    }

    /**
     * Posts on every call, even when the level is unchanged; levelRunnable reads the field, so
     * only the latest level is shown.
     */
    public void setLevel(int level) {
        this.level = level;
        valueButton.post(levelRunnable);
    }

    void showLevelLabel(int level) {
        switch (level) {
            case 1:
                valueButton.setText(levelOneLabel);
                break;
            case 2:
                valueButton.setText(levelTwoLabel);
                break;
            case 3:
                valueButton.setText(levelThreeLabel);
                break;
            case 4:
                valueButton.setText(levelFourLabel);
                break;
        }
    }

    /**
     * Skips the post when the value matches the stored one; the field starts false, so an initial
     * call with false does nothing.
     */
    public void setCheckedState(boolean isChecked) {
        if (isChecked != checked) {
            this.checked = isChecked;
            stateToggle.post(checkRunnable);
        }
    }

    public void setLockedState(boolean isLocked) {
        if (isLocked != locked) {
            this.locked = isLocked;
            lockToggle.post(lockRunnable);
        }
    }
}
