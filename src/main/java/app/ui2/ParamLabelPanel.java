/*
 * Holds a label text view, a value text view and a slider for one parameter strip. setLabelMode
 * and setValueAndRefresh store a pending label or number and post a task to the text view. The
 * task formats or sets that pending value when it runs.
 */
package app.ui2;

import android.view.View;

import app.audio.util.NumberFormats;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ParamLabelPanel extends ProgressStrip {

    public ParamLabelPanel(int stripType)
    {
        super(stripType);
    }

    public CustomButton resetButton;
    public CustomButton incButton;
    public CustomButton toggleButton;

    public DynamicTextView labelText;
    public VerticalSeekBar valueSlider;
    public DynamicTextView valueText;

    public CharSequence labelLow;
    public CharSequence labelMid;
    public CharSequence labelHigh;



    public View indicatorView;



    /**
     * Only modes 1, 5 and 10 pick a label (low, mid or high). Any other mode leaves pendingText as
     * it was and reposts it, which is null until one of those modes has been seen.
     */
    public void setLabelMode(int valueMode) {
        switch (valueMode) {
            case 5:
                pendingText = labelMid;
                break;
            case 1:
                pendingText = labelLow;
                break;
            case 10:
                pendingText = labelHigh;
                break;
        }
        labelText.post(updateLabelTask);
    }

    public void setValueAndRefresh(float value)  {
        this.pendingValue = value;
        this.valueText.post(updateValueTask);
    }

    float pendingValue;
    CharSequence pendingText;

    private Runnable updateValueTask = new Runnable() {
        public void run() {
            refreshValueText(pendingValue);
        }
    };

    /**
     * Calls setText directly rather than posting, so callers must already be on the view's thread;
     * setValueAndRefresh posts it for everyone else.
     */
    public void refreshValueText(float value) {
        valueText.setText(NumberFormats.formatDecimal(value));
    }

    private Runnable updateLabelTask = new Runnable() {
        public void run() {
            labelText.setText(pendingText);
        }
    };

}
