/*
 * Formats a label string and posts it to a text view; the container and the two meters are exposed
 * for other code to drive.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.DynamicTextView;

public class MeterLabel extends BasePanel {
    public View container;
    public VerticalProgressBar leftMeter;
    public VerticalProgressBar rightMeter;
    String labelValue;
    public DynamicTextView labelText;

    public void setLabel(String value){
        // non-breaking space and hyphen keep the label from wrapping
        if (value != null) {
            labelValue = value.replaceAll(" ", "\u00A0")
                    .replaceAll("-", "\u2011");
        } else {
            // A null value is passed through, so the text view is given null.
            labelValue = value;
        }
        labelText.post(labelRefresh);
    }

    private Runnable labelRefresh = new Runnable() {
        @Override
        public void run() {
            labelText.setText(labelValue);
        }
    };
}
