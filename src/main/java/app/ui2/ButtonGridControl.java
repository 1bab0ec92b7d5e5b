/*
 * Drives a grid of eight buttons, three toggles, three panels and a mode label from state that
 * callers set. Each public setter stores its value in a field and posts a Runnable to one of the
 * views with View.post, so the widget change runs later on the UI thread. Each Runnable reads the
 * fields when it runs, not when it is posted, so quick repeated calls land on the latest value.
 * setMode feeds applyMode, which marks at most one of the eight buttons as on and picks one of two
 * label and key pairs.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonGridControl extends BasePanel {
    public CustomToggleButton mainToggle;
    public CustomToggleButton firstToggle;
    public CustomToggleButton secondToggle;
    public CustomButton buttonOne;
    public CustomButton buttonTwo;
    public CustomButton buttonThree;
    public CustomButton buttonFour;
    public CustomButton buttonFive;
    public CustomButton buttonSix;
    public CustomButton buttonSeven;
    public CustomButton buttonEight;
    public View mainPanel;
    public View sidePanel;
    public View altPanel;
    public DynamicTextView valueText;
    public DynamicTextView modeText;
    public String defaultLabel;
    public String alternateLabel;
    public String currentLabel;
    public String extraLabel;
    public String defaultKey;
    public String alternateKey;
    public Drawable buttonOneOff;
    public Drawable buttonTwoOff;
    public Drawable buttonThreeOff;
    public Drawable buttonFourOff;
    public Drawable buttonFiveOff;
    public Drawable buttonSixOff;
    public Drawable buttonSevenOff;
    public Drawable buttonEightOff;
    public Drawable buttonOneOn;
    public Drawable buttonTwoOn;
    public Drawable buttonThreeOn;
    public Drawable buttonFourOn;
    public Drawable buttonFiveOn;
    public Drawable buttonSixOn;
    public Drawable buttonSevenOn;
    public Drawable buttonEightOn;
    /**
     * These flags hold the last value a caller asked for, not what the widget shows; the setters
     * compare against them, so a change made directly on a toggle is not seen here.
     */
    public boolean mainChecked;
    public boolean firstChecked;
    public boolean secondChecked;
    public boolean altModeActive;
    /**
     * Read by modeRunnable at run time, so it must be set before the post, as setMode does.
     */
    int mode;

    /**
     * Posted by setMainChecked; applies whatever mainChecked holds when it runs on the UI thread.
     */
    private Runnable mainCheckRunnable = new Runnable() {
        @Override
        public void run() {
            mainToggle.setChecked(mainChecked);
        }
    };

    /**
     * Swaps the two normal panels against the alternate one: true shows only altPanel, false shows
     * mainPanel and sidePanel and hides altPanel.
     */
    private Runnable panelRunnable = new Runnable() {
        @Override
        public void run() {
            if (altModeActive) {
                mainPanel.setVisibility(View.GONE);
                sidePanel.setVisibility(View.GONE);
                altPanel.setVisibility(View.VISIBLE);
            } else {
                mainPanel.setVisibility(View.VISIBLE);
                sidePanel.setVisibility(View.VISIBLE);
                altPanel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Passes the field and not a captured value, so setMode(3) followed by setMode(5) before the
     * first post runs makes both posted runs apply mode 5.
     */
    private Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            applyMode(mode);
        }
    };

    private Runnable firstCheckRunnable = new Runnable() {
        @Override
        public void run() {
            firstToggle.setChecked(firstChecked);
        }
    };

    private Runnable secondCheckRunnable = new Runnable() {
        @Override
        public void run() {
            secondToggle.setChecked(secondChecked);
        }
    };

    public ButtonGridControl() {
    }

    /**
     * Posts only when the value differs from the stored one; since the field starts false, a first
     * call with false posts nothing and the toggle keeps the state it already has.
     */
    public void setMainChecked(boolean isChecked) {
        if (isChecked != mainChecked) {
            mainChecked = isChecked;
            mainToggle.post(mainCheckRunnable);
        }
    }

    public void setFirstChecked(boolean isChecked) {
        if (isChecked != firstChecked) {
            firstChecked = isChecked;
            firstToggle.post(firstCheckRunnable);
        }
    }

    public void setSecondChecked(boolean isChecked) {
        if (isChecked != secondChecked) {
            secondChecked = isChecked;
            secondToggle.post(secondCheckRunnable);
        }
    }

    /**
     * No equality check here, so every call posts panelRunnable; it is posted on mainToggle only
     * to reach the UI thread, although it changes the three panels.
     */
    public void setAltModeActive(boolean active) {
        altModeActive = active;
        mainToggle.post(panelRunnable);
    }

    /**
     * Also posts on every call, even for an unchanged mode; the Runnable rereads the field, so the
     * latest mode wins.
     */
    public void setMode(int mode) {
        this.mode = mode;
        buttonOne.post(modeRunnable);
    }

    /**
     * Maps a mode to one highlighted button, setting both the background and the virtual on flag
     * so the two never disagree. The order is not left to right: 1 lights buttonFour, 2
     * buttonThree, 3 buttonTwo, 4 buttonOne, then 5 to 8 light buttons Five to Eight. Any value
     * outside 0 to 8 falls to default and changes nothing, so the grid keeps its previous look.
     */
    void applyMode(int mode) {
        switch (mode) {
            // Mode 0 puts every button in its off background and clears every virtual on flag,
            // with the default label.
            case 0:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                // modeText gets the display label while currentLabel gets the matching key;
                // currentLabel is public and not read in this class.
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 1: only buttonFour is on.
            case 1:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOn);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(true);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 2: only buttonThree is on.
            case 2:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOn);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(true);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 3: only buttonTwo is on.
            case 3:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOn);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(true);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 4: only buttonOne is on.
            case 4:
                buttonOne.setBackground(buttonOneOn);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(true);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 5: only buttonFive is on, and this is one of just two modes that switch to the
            // alternate label and key.
            case 5:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOn);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(true);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                // For example, after setMode(5) the text shows alternateLabel and currentLabel
                // becomes alternateKey; a later setMode(7) sets them back to defaultLabel and
                // defaultKey.
                modeText.setText(alternateLabel);
                currentLabel = alternateKey;
                break;
            // Mode 6: only buttonSix is on, and like mode 5 it uses the alternate label and key.
            case 6:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOn);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(true);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(false);
                modeText.setText(alternateLabel);
                currentLabel = alternateKey;
                break;
            // Mode 7: only buttonSeven is on, back on the default label.
            case 7:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOn);
                buttonEight.setBackground(buttonEightOff);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(true);
                buttonEight.setVirtualOn(false);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            // Mode 8: only buttonEight is on, with the default label.
            case 8:
                buttonOne.setBackground(buttonOneOff);
                buttonTwo.setBackground(buttonTwoOff);
                buttonThree.setBackground(buttonThreeOff);
                buttonFour.setBackground(buttonFourOff);
                buttonFive.setBackground(buttonFiveOff);
                buttonSix.setBackground(buttonSixOff);
                buttonSeven.setBackground(buttonSevenOff);
                buttonEight.setBackground(buttonEightOn);
                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                buttonFive.setVirtualOn(false);
                buttonSix.setVirtualOn(false);
                buttonSeven.setVirtualOn(false);
                buttonEight.setVirtualOn(true);
                modeText.setText(defaultLabel);
                currentLabel = defaultKey;
                break;
            default:
                break;
        }
    }
}
