/*
 * Holds the sliders, buttons and text views of a panel and updates three things: the action
 * button's text from a mode, the power toggle's checked state, and whether the pan slider is
 * enabled. Each setter stores its value in a field and posts a Runnable to a view, and that
 * Runnable reads the field when it runs on the view's message-queue thread.
 */
package app.ui2;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;

public class SeekBarPanel extends BasePanel {
    public VerticalSeekBar levelSlider;
    public CustomButton actionButton;
    public CustomToggleButton powerToggle;
    public VerticalSeekBar panSlider;
    public VerticalSeekBar depthSlider;
    public DynamicSolidTextView titleView;
    public DynamicSolidTextView valueView;
    public DynamicSolidTextView unitView;
    public CharSequence textOn;
    public CharSequence textOff;

    public boolean toggleChecked;

    int mode;

    public void setMode(int mode) {
        this.mode = mode;
        // Posts on every call, even when the mode is unchanged.
        actionButton.post(updateText);
    }

    public void setToggleChecked(boolean toggleChecked) {
        // Posts only on a change. toggleChecked starts false, so setting it to false on a new
        // panel does nothing.
        if (toggleChecked != this.toggleChecked) {
            this.toggleChecked = toggleChecked;
            powerToggle.post(updateToggle);
        }
    }

    private Runnable updateToggle = new Runnable() {
        @Override
        public void run() {
            powerToggle.setChecked(toggleChecked);
        }
    };

    private Runnable updateText = new Runnable() {
        @Override
        public void run() {
            updateButtonText(mode);
        }
    };

    // mode 0 shows textOff, mode 1 shows textOn, any other mode leaves the text as it is
    void updateButtonText(int mode) {
        switch (mode) {
            case 0:
                actionButton.setText(textOff);
                break;
            case 1:
                actionButton.setText(textOn);
        }
    }

    /**
     * Starts true, so setPanEnabled(true) on a new panel posts nothing.
     */
    boolean panEnabled = true;

    public void setPanEnabled(boolean panEnabled) {
        if (panEnabled != this.panEnabled) {
            this.panEnabled = panEnabled;
            panSlider.post(updatePanEnabled);
        }
    }

    private Runnable updatePanEnabled = new Runnable() {
        @Override
        public void run() {
            // The value view is enabled and disabled together with the pan slider.
            panSlider.setEnabled(panEnabled);
            valueView.setEnabled(panEnabled);
        }
    };
}
