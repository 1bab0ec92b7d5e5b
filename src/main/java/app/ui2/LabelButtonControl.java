/*
 * Holds a row of buttons, a toggle, a value label and two side panels, and updates them through
 * setters. Each setter stores the new state in a field and posts a matching Runnable to one of the
 * views. Each Runnable reads its field when it runs on the UI thread, not when it is posted, so
 * several calls made before it runs all end in the latest value. setPrimaryEnabled and
 * setValueText skip the post when the value is unchanged; the other setters post on every call.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class LabelButtonControl extends BasePanel {

    public CustomButton textButton;
    public CustomToggleButton toggle;

    public DynamicTextView valueText;

    public CustomButton upButton;
    public CustomButton downButton;
    public CustomButton resetButton;

    public View leftPanel;
    public View rightPanel;

    public CustomButton primaryButton;
    public CustomButton secondaryButton;

    public CustomButton navButton1;
    public CustomButton navButton2;
    public CustomButton navButton3;

    public CharSequence textFirst;
    public CharSequence textSecond;
    public CharSequence textDefault;

    public boolean primaryEnabled;
    public boolean panelVisible = false;

    int textMode;

    boolean toggleState;

    /**
     * Starts at -1, so the first setValueText call with any other number posts an update, while a
     * first call with -1 posts nothing.
     */
    int value = -1;

    private Runnable enabledUpdater = new Runnable() {
        @Override
        public void run() {
            navButton3.setEnabled(primaryEnabled);
        }
    };

    private Runnable visibilityUpdater = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the panels' space in the layout while hidden; the
            // primary and secondary buttons are enabled only while the panels are hidden.
            leftPanel.setVisibility(panelVisible ? View.VISIBLE : View.INVISIBLE);
            rightPanel.setVisibility(panelVisible ? View.VISIBLE : View.INVISIBLE);

            secondaryButton.setEnabled(!panelVisible);
            primaryButton.setEnabled(!panelVisible);
        }
    };

    private Runnable textUpdater = new Runnable() {
        @Override
        public void run() {
            applyTextMode(textMode);
        }
    };

    private Runnable checkedUpdater = new Runnable() {
        @Override
        public void run() {
            toggle.setChecked(toggleState);
        }
    };

    private Runnable valueTextUpdater = new Runnable() {
        @Override
        public void run() {
            valueText.setText(String.valueOf(value));
        }
    };

    public void setPrimaryEnabled(boolean enabled) {
        // primaryEnabled starts false, so a first call with false posts nothing and navButton3
        // keeps whatever enabled state it already had.
        if (enabled != primaryEnabled) {
            primaryEnabled = enabled;
            navButton3.post(enabledUpdater);
        }
    }

    public void setToggleChecked(boolean checked) {
        toggleState = checked;
        toggle.post(checkedUpdater);
    }

    public void setTextMode(int mode) {
        textMode = mode;
        textButton.post(textUpdater);
    }

    void applyTextMode(int mode) {

        // Modes other than 0, 1 and 2 leave the text and scale as they were; mode 2 also narrows
        // the glyphs to 95% of their width.
        switch (mode) {
            case 1:
                textButton.setText(textFirst);
                textButton.setTextScaleX(1.0f);
                break;
            case 2:
                textButton.setText(textSecond);
                textButton.setTextScaleX(0.95f);
                break;
            case 0:
                textButton.setText(textDefault);
                textButton.setTextScaleX(1.0f);
                break;
        }
    }

    public void setPanelVisible(boolean visible) {
        panelVisible = visible;
        resetButton.post(visibilityUpdater);
    }

    public void setValueText(int value) {
        if (value != this.value) {
            this.value = value;
            valueText.post(valueTextUpdater);
        }
    }
}
