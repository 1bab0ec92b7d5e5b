/*
 * Switches a section between a normal and a special layout by mode and sets toggle backgrounds and
 * checked states. Each setter stores a field and posts a Runnable to a view, and the Runnable
 * reads the field on the UI thread. A mode from 1 to 5 checks exactly the matching mode toggle.
 * Modes 3, 4 and 5 show the special layout, and any other value shows the normal one. The active
 * setters choose an on or off background for their toggle.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvilix.android.common.view.CustomLinearLayout;
import com.jalvilix.android.common.view.CustomToggleButton;

public class SectionPanel extends BasePanel {
    public LinearLayout topSection;
    public CustomToggleButton modeOneToggle;
    public CustomLinearLayout normalPanel;
    public LinearLayout specialPanel;
    public LinearLayout weightedSection;
    public float normalWeight;
    public float specialWeight;
    public CustomToggleButton modeTwoToggle;
    public CustomToggleButton modeThreeToggle;
    public CustomToggleButton modeFourToggle;
    public CustomToggleButton modeFiveToggle;
    public CustomToggleButton topToggle;
    public boolean topChecked;
    public CustomToggleButton sideToggle;
    public boolean sideChecked;
    public Drawable sideOnBackground;
    public Drawable sideOffBackground;
    public Drawable topOnBackground;
    public Drawable topOffBackground;
    public Drawable modeTwoOnBackground;
    public Drawable modeTwoOffBackground;
    public Drawable modeOneOnBackground;
    public Drawable modeOneOffBackground;
    boolean sideActive;
    boolean modeTwoActive;
    boolean modeOneActive;
    boolean topActive;
    /**
     * Starts at 0, and setMode skips equal values, so a first setMode(0) posts nothing and the
     * layout stays as first built.
     */
    int mode;
    private Runnable sideBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = sideActive ? sideOnBackground : sideOffBackground;
            sideToggle.setBackground(d);
        }
    };

    private Runnable sideCheckRunnable = new Runnable() {
        @Override
        public void run() {
            sideToggle.setChecked(sideChecked);
        }
    };

    private Runnable modeTwoBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = modeTwoActive ? modeTwoOnBackground : modeTwoOffBackground;
            modeTwoToggle.setBackground(d);
        }
    };

    private Runnable modeOneBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = modeOneActive ? modeOneOnBackground : modeOneOffBackground;
            modeOneToggle.setBackground(d);
        }
    };

    /**
     * Copies mode once into m so that all five toggles and the layout choice in one run use the
     * same value.
     */
    private Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            int m = mode;
            // Mode 0, or any value above 5, leaves all five mode toggles unchecked.
            modeOneToggle.setChecked(m == 1);
            modeTwoToggle.setChecked(m == 2);
            modeThreeToggle.setChecked(m == 3);
            modeFourToggle.setChecked(m == 4);
            modeFiveToggle.setChecked(m == 5);
            // The special layout hides both normalPanel and topSection and uses specialWeight for
            // weightedSection.
            if (m == 3 || m == 4 || m == 5) {
                normalPanel.setVisibility(View.GONE);
                specialPanel.setVisibility(View.VISIBLE);
                topSection.setVisibility(View.GONE);
                // The cast needs weightedSection to sit in a LinearLayout. Calling setLayoutParams
                // again after changing the weight makes the view lay out again with the new
                // weight.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) weightedSection.getLayoutParams();
                lp.weight = specialWeight;
                weightedSection.setLayoutParams(lp);
            } else {
                topSection.setVisibility(View.VISIBLE);
                normalPanel.setVisibility(View.VISIBLE);
                specialPanel.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) weightedSection.getLayoutParams();
                lp.weight = normalWeight;
                weightedSection.setLayoutParams(lp);
            }
        }
    };

    private Runnable topCheckRunnable = new Runnable() {
        @Override
        public void run() {
            topToggle.setChecked(topChecked);
        }
    };

    private Runnable topBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = topActive ? topOnBackground : topOffBackground;
            topToggle.setBackground(d);
        }
    };

    public SectionPanel() {
    }

    /**
     * No equality check, so each call posts a background update even when the flag is unchanged;
     * setModeOneActive and setTopActive behave the same way.
     */
    public void setModeTwoActive(boolean active) {
        modeTwoActive = active;
        modeTwoToggle.post(modeTwoBackgroundRunnable);
    }

    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            weightedSection.post(modeRunnable);
        }
    }

    public void setModeOneActive(boolean active) {
        modeOneActive = active;
        modeOneToggle.post(modeOneBackgroundRunnable);
    }

    public void setTopActive(boolean active) {
        topActive = active;
        topToggle.post(topBackgroundRunnable);
    }

    /**
     * Posts only on a real change; the field starts false, so an initial false call does nothing.
     */
    public void setTopChecked(boolean checked) {
        if (checked != topChecked) {
            topChecked = checked;
            topToggle.post(topCheckRunnable);
        }
    }
}
