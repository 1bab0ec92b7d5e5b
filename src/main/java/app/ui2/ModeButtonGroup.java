/*
 * Shows four buttons as a one-of-four selector. State 0 to 3 gives the chosen button its
 * highlighted background (bgFive to bgEight) and virtual-on flag. The other three buttons get
 * their normal backgrounds (bgOne to bgFour) and are turned off. setStateDelayed stores the state
 * and posts its application to buttonOne, so the views change later and only the latest pending
 * state is applied.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

public class ModeButtonGroup extends BasePanel {
    public CustomButton buttonOne;
    public CustomButton buttonTwo;
    public CustomButton buttonThree;
    public CustomButton buttonFour;
    public Drawable bgOne;
    public Drawable bgTwo;
    public Drawable bgThree;
    public Drawable bgFour;
    public Drawable bgFive;
    public Drawable bgSix;
    public Drawable bgSeven;
    public Drawable bgEight;

    /**
     * Controls whose timers refreshAll clears; the array can be null.
     */
    public RepeatButtonControl[] elements;
    public int pendingState;

    /**
     * Despite the name, it only clears each element's timers and does not touch the button views;
     * a null array is skipped.
     */
    public void refreshAll() {
        if (elements != null) {
            for (RepeatButtonControl element : elements) {
                element.clearTimers();
            }
        }
    }

    /**
     * The Runnable reads pendingState when it runs, so setStateDelayed(1) followed at once by
     * setStateDelayed(3) selects only buttonFour.
     */
    public void setStateDelayed(int state) {
        this.pendingState = state;
        this.buttonOne.post(this.stateRunnable);
    }

    private Runnable stateRunnable =new  Runnable() {

        @Override
        public void run() {
            applyState(pendingState);
        }
    };

    /**
     * Runs inline when called directly. Call it only where touching the views straight away is
     * allowed; otherwise use setStateDelayed.
     */
    void applyState(int state) {
        switch (state) {
            case 0:
                buttonOne.setBackground(bgFive);
                buttonTwo.setBackground(bgTwo);
                buttonThree.setBackground(bgThree);
                buttonFour.setBackground(bgFour);

                buttonOne.setVirtualOn(true);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                break;
            case 1:
                buttonOne.setBackground(bgOne);
                buttonTwo.setBackground(bgSix);
                buttonThree.setBackground(bgThree);
                buttonFour.setBackground(bgFour);

                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(true);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(false);
                break;
            case 2:
                buttonOne.setBackground(bgOne);
                buttonTwo.setBackground(bgTwo);
                buttonThree.setBackground(bgSeven);
                buttonFour.setBackground(bgFour);

                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(true);
                buttonFour.setVirtualOn(false);
                break;
            case 3:
                buttonOne.setBackground(bgOne);
                buttonTwo.setBackground(bgTwo);
                buttonThree.setBackground(bgThree);
                buttonFour.setBackground(bgEight);

                buttonOne.setVirtualOn(false);
                buttonTwo.setVirtualOn(false);
                buttonThree.setVirtualOn(false);
                buttonFour.setVirtualOn(true);
                break;
            // Any value outside 0 to 3 leaves every button's background and flag as they were.
            default:
                break;
        }
    }
}
