/*
 * Shows meter info text, a set of values with a label, and an expanded or collapsed layout. Each
 * public setter only stores its inputs in fields and then posts a Runnable to a view. That
 * Runnable reads the fields when it runs on the view's message queue, so if a setter is called
 * again before the posted task runs, only the latest values are shown. Text and value updates are
 * posted to infoHost, while the layout update is posted to the inherited resetButton.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

import app.sequencer.MeterCalculator;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class InfoPanel extends ModeButtonPanel {

    public View lowerPane;
    public View footerView;
    public View collapsedView;
    public View upperPane;
    public View infoHost;
    public DynamicTextView nameView;
    public DynamicTextView detailView;
    public DynamicTextView extraView;
    public DynamicTextView valueLabel;
    public CustomButton actionButton;
    public View controlOne;
    public View controlTwo;
    public View controlThree;
    public View controlFour;

    /**
     * These fields are written by the setters and read later by the posted tasks, not at the time
     * of the call.
     */
    String nameText;
    String detailText;
    String extraText;
    int firstValue;
    int secondValue;
    int thirdValue;
    int fourthValue;

    String labelText;

    boolean expanded;

    /**
     * Feeds the four stored numbers into inherited ModeButtonPanel methods, with the fourth one
     * choosing the mode through applyMode, and then sets the label text.
     */
    private Runnable updateValuesTask = new Runnable() {
        public void run() {
            setSignedValue(firstValue);
            setTwoDigitValue(secondValue);
            setValueText(thirdValue);

            applyMode(fourthValue);

            valueLabel.setText(labelText);
        }
    };

    private Runnable updateTextTask = new Runnable() {
        public void run() {
            nameView.setText(nameText);
            detailView.setText(detailText);
            extraView.setText(extraText);
        }
    };

    private Runnable updateLayoutTask = new Runnable() {
        public void run() {
            // The expanded layout shows controls one and three and makes two and four INVISIBLE
            // rather than GONE, so they still take up their space. Each weight change is written
            // back through setLayoutParams, because changing the params object alone does not
            // cause a new layout pass.
            if (expanded) {
                controlOne.setVisibility(View.VISIBLE);
                controlTwo.setVisibility(View.INVISIBLE);
                controlThree.setVisibility(View.VISIBLE);
                controlFour.setVisibility(View.INVISIBLE);
                collapsedView.setVisibility(View.GONE);

                LinearLayout.LayoutParams upperLayoutParams = (LinearLayout.LayoutParams) upperPane.getLayoutParams();
                upperLayoutParams.weight = 46.5f;
                upperPane.setLayoutParams(upperLayoutParams);

                LinearLayout.LayoutParams lowerLayoutParams = (LinearLayout.LayoutParams) lowerPane.getLayoutParams();
                lowerLayoutParams.weight = 45.0f;
                lowerPane.setLayoutParams(lowerLayoutParams);
            }
            else {
                controlOne.setVisibility(View.GONE);
                controlTwo.setVisibility(View.GONE);
                controlThree.setVisibility(View.GONE);
                controlFour.setVisibility(View.GONE);
                collapsedView.setVisibility(View.VISIBLE);

                // The collapsed layout hides all four controls and shrinks the two panes from
                // weights 46.5/45.0 down to 15.65/14.15.
                LinearLayout.LayoutParams upperLayoutParams = (LinearLayout.LayoutParams) upperPane.getLayoutParams();
                upperLayoutParams.weight = 15.650001f;
                upperPane.setLayoutParams(upperLayoutParams);

                LinearLayout.LayoutParams lowerLayoutParams = (LinearLayout.LayoutParams) lowerPane.getLayoutParams();
                lowerLayoutParams.weight = 14.150001f;
                lowerPane.setLayoutParams(lowerLayoutParams);
            }
        }
    };

    /**
     * A null info shows "?" for both name and detail and leaves extra empty. For example,
     * numerator 7, denominator 8 and text "x" give the name "7" and the detail "8" followed by a
     * thin space (U+2009) and "x". A null subText becomes an empty string.
     */
    public void setInfo(MeterCalculator.MeterInfo info) {
        if (info == null) {
            detailText = "?";
            nameText = "?";
            extraText = "";
        }
        else {
            nameText = String.valueOf(info.numerator);
            detailText = String.valueOf(info.denominator);
            if (info.text != null) {
                detailText += "\u2009" + info.text;
            }
            extraText = (info.subText != null) ? info.subText : "";
        }

        infoHost.post(updateTextTask);
    }

    /**
     * Only posts the task; the weights and visibilities change when updateLayoutTask runs.
     */
    public void setExpanded(boolean value) {
        expanded = value;

        resetButton.post(updateLayoutTask);
    }

    public void setValues(int v1, int v2, int v3, int v4, String lb) {
        firstValue = v1;
        secondValue = v2;
        thirdValue = v3;
        fourthValue = v4;
        labelText = lb;

        infoHost.post(updateValuesTask);
    }

    /**
     * Uses -1 as the first value, which setSignedValue receives when the task runs.
     */
    public void setValuesWithFirst(int v2, int v3, int v4, String lb) {
        setValues(-1, v2, v3, v4, lb);
    }

    public InfoPanel() {
    }
}
