/*
 * Holds the views for one parameter, its mode button group and the index given to the constructor.
 * textRunnable copies textValue into the tooltip text view when it runs.
 */
package app.ui2;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;

public class ParamControl extends BasePanel {
    public DynamicTextView valueText;
    public DynamicSolidTwWithToolTip toolTipText;
    public CustomButton actionButton;
    public ModeButtonGroup modeGroup;

    String textValue;
    private int index;

    public ParamControl(int index) {
        this.index = index;
    }

    private Runnable textRunnable = new Runnable() {
        @Override
        public void run() {
            toolTipText.setText(textValue);
        }
    };
}
