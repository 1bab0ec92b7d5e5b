/*
 * Holds a level slider, a meter, two toggles, a press button and a label, and updates the power
 * and mute toggles' checked states and whether the slider is enabled. Each setter posts a Runnable
 * only when its value changes, and the Runnable applies the field as it stands when it runs on
 * that view's message-queue thread.
 */
package app.ui2;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;

public class SliderTogglePanel extends BasePanel {
    public VerticalSeekBar levelSlider;
    public VerticalProgressBar levelMeter;
    public CustomToggleButton powerToggle;
    public CustomToggleButton muteToggle;
    public ReleaseAwareButton pressButton;
    public DynamicSolidTextView labelView;

    /**
     * Both start false, so setting either one to false on a new panel posts nothing.
     */
    public boolean powerChecked;
    public boolean muteChecked;
    public int selectedIndex = -1;


    public void setMuteChecked(boolean muteChecked) {
        if (muteChecked != this.muteChecked) {
            this.muteChecked = muteChecked;
            muteToggle.post(updateMuteToggle);
        }
    }

    private Runnable updateMuteToggle = new Runnable() {
        @Override
        public void run() {
            muteToggle.setChecked(muteChecked);
        }
    };

    public void setPowerChecked(boolean powerChecked) {
        if (powerChecked != this.powerChecked) {
            this.powerChecked = powerChecked;
            powerToggle.post(updatePowerToggle);
        }
    }

    private Runnable updatePowerToggle = new Runnable() {
        @Override
        public void run() {
            powerToggle.setChecked(powerChecked);
        }
    };

    /**
     * Starts true, so only a call with false posts anything until the value has changed.
     */
    boolean sliderEnabled = true;

    public void setSliderEnabled(boolean sliderEnabled) {
        if (sliderEnabled != this.sliderEnabled) {
            this.sliderEnabled = sliderEnabled;
            levelSlider.post(updateSliderEnabled);
        }
    }

    private Runnable updateSliderEnabled = new Runnable() {
        @Override
        public void run() {
            levelSlider.setEnabled(sliderEnabled);
            // The label is enabled and disabled together with the slider.
            labelView.setEnabled(sliderEnabled);
        }
    };
}
