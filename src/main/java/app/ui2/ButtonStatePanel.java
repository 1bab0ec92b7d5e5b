/*
 * Holds the views and drawables of a panel with one toggle, seven slot buttons and five bottom
 * buttons, and keeps at most one slot button and one bottom button highlighted. Other code fills
 * the public fields. Each setter stores its value in a field and posts a Runnable to one of the
 * views, and that Runnable applies the field when it runs on the view's message-queue thread. The
 * Runnable reads the field when it runs, not when it is posted, so several calls made before it
 * runs all apply the latest value. The views used for posting must be assigned before any setter
 * is called, or the call throws NullPointerException.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonStatePanel extends BasePanel {
    /**
     * Its checked state is changed here only through toggleUpdater, which copies toggleChecked
     * into it.
     */
    public CustomToggleButton toggleButton;
    public DynamicTextView titleView;
    public DynamicTextView subtitleView;

    /**
     * The seven slot buttons; updateSlotBackgrounds gives at most one of them its active drawable
     * and turns it on with setVirtualOn, and turns the rest off.
     */
    public CustomButton slotButton1;
    public CustomButton slotButton2;
    public CustomButton slotButton3;
    public CustomButton slotButton4;
    public CustomButton slotButton5;
    public CustomButton slotButton6;
    public CustomButton slotButton7;

    /**
     * Inactive drawables, one for each slot button with the same number.
     */
    public Drawable slotBackground1;
    public Drawable slotBackground2;
    public Drawable slotBackground3;
    public Drawable slotBackground4;
    public Drawable slotBackground5;
    public Drawable slotBackground6;
    public Drawable slotBackground7;

    /**
     * Active drawables; slotActiveBackgroundN is only ever applied to slotButtonN.
     */
    public Drawable slotActiveBackground1;
    public Drawable slotActiveBackground2;
    public Drawable slotActiveBackground3;
    public Drawable slotActiveBackground4;
    public Drawable slotActiveBackground5;
    public Drawable slotActiveBackground6;
    public Drawable slotActiveBackground7;

    /**
     * The bottom buttons, highlighted one at a time by updateBottomBackgrounds.
     */
    public CustomButton bottomButton1;
    public CustomButton bottomButton2;
    public CustomButton bottomButton3;
    public CustomButton bottomButton4;
    public CustomButton bottomButton5;

    /**
     * Inactive bottom drawables, numbered by drawable pair rather than by button: bottomButton5
     * uses pair 3 and bottomButton3 uses pair 5.
     */
    public Drawable bottomBackground1;
    public Drawable bottomBackground2;
    public Drawable bottomBackground3;
    public Drawable bottomBackground4;
    public Drawable bottomBackground5;

    /**
     * Active bottom drawables, paired with buttons in the same crossed way as the inactive ones.
     */
    public Drawable bottomActiveBackground1;
    public Drawable bottomActiveBackground2;
    public Drawable bottomActiveBackground3;
    public Drawable bottomActiveBackground4;
    public Drawable bottomActiveBackground5;

    /**
     * Last value given to setToggleChecked. It starts false, so setToggleChecked(false) on a new
     * panel posts nothing. The field is public, so writing it directly changes what the next
     * setter call compares against.
     */
    public boolean toggleChecked;
    /**
     * Latest slot mode. modeUpdater reads it when it runs rather than when it is posted.
     */
    int mode;

    public void setToggleChecked(boolean toggleChecked) {
        // Posts only when the value changes, so repeated calls with the same value do no view
        // work.
        if (toggleChecked != this.toggleChecked) {
            this.toggleChecked = toggleChecked;
            // The post moves setChecked off the caller's thread and onto the toggle's message
            // queue.
            toggleButton.post(toggleUpdater);
        }
    }

    /**
     * A single instance is reused for every post, so if it is queued twice, both runs apply the
     * same current toggleChecked.
     */
    private Runnable toggleUpdater = new Runnable() {
        @Override
        public void run() {
            toggleButton.setChecked(toggleChecked);
        }
    };

    /**
     * Unlike setToggleChecked, this posts on every call, even when the mode is unchanged.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // slotButton1 only carries the post; the Runnable updates all seven slots.
        slotButton1.post(modeUpdater);
    }

    private Runnable modeUpdater = new Runnable() {
        @Override
        public void run() {
            updateSlotBackgrounds(mode);
        }
    };

    /**
     * Called directly, it changes the views at once on the calling thread; setMode reaches it
     * through the posted modeUpdater instead. Each case sets all seven backgrounds and on-flags,
     * so the result does not depend on the previous mode. A mode outside -1 to 6 matches no case
     * and leaves the slots as they were.
     */
    public void updateSlotBackgrounds(int mode) {
        switch (mode) {
            // Mode -1 gives every slot its inactive drawable and turns every slot off.
            case -1:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Modes do not follow slot order: 0 activates slot 4, 1 slot 5, 2 slot 6, 3 slot 3, 4
            // slot 2, 5 slot 1 and 6 slot 7. For example, setMode(2) ends with slotButton6 showing
            // slotActiveBackground6 and on, and the other six inactive and off.
            case 0:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotActiveBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(true);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 1 highlights slot 5.
            case 1:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotActiveBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(true);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 2 highlights slot 6.
            case 2:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotActiveBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(true);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 3 highlights slot 3.
            case 3:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotActiveBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(true);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 4 highlights slot 2.
            case 4:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotActiveBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(true);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 5 highlights slot 1.
            case 5:
                slotButton1.setBackground(slotActiveBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotBackground7);
                slotButton1.setVirtualOn(true);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(false);
                break;
            // Mode 6 highlights slot 7, the last slot.
            case 6:
                slotButton1.setBackground(slotBackground1);
                slotButton2.setBackground(slotBackground2);
                slotButton3.setBackground(slotBackground3);
                slotButton4.setBackground(slotBackground4);
                slotButton5.setBackground(slotBackground5);
                slotButton6.setBackground(slotBackground6);
                slotButton7.setBackground(slotActiveBackground7);
                slotButton1.setVirtualOn(false);
                slotButton2.setVirtualOn(false);
                slotButton3.setVirtualOn(false);
                slotButton4.setVirtualOn(false);
                slotButton5.setVirtualOn(false);
                slotButton6.setVirtualOn(false);
                slotButton7.setVirtualOn(true);
                break;
        }
    }

    /**
     * Latest bottom mode. bottomModeUpdater reads it when it runs.
     */
    int bottomMode;

    /**
     * Posts on every call. bottomButton5 only carries the post; the Runnable updates all five
     * bottom buttons.
     */
    public void setBottomMode(int mode) {
        this.bottomMode = mode;
        bottomButton5.post(bottomModeUpdater);
    }

    private Runnable bottomModeUpdater = new Runnable() {
        @Override
        public void run() {
            updateBottomBackgrounds(bottomMode);
        }
    };

    //bottomMode = (-2), (254) : bottom button 1
    //             (-1), (255) : bottom button 2
    //             (0)         : bottom button 5
    //             (1)         : bottom button 4
    //             (2)         : bottom button 3
    //             other values leave the buttons unchanged
    public void updateBottomBackgrounds(int mode) {
        // Each case resets all five buttons, so only the chosen one ends active and on. 254 and
        // 255 are the unsigned 8-bit forms of -2 and -1, and each of those pairs shares one case.
        switch (mode) {
            case -2:
            case 254:
                bottomButton1.setBackground(bottomActiveBackground1);
                bottomButton2.setBackground(bottomBackground2);
                // The calls run in button order 1, 2, 5, 4, 3 because bottomButton5 always takes
                // the third drawable pair and bottomButton3 the fifth.
                bottomButton5.setBackground(bottomBackground3);
                bottomButton4.setBackground(bottomBackground4);
                bottomButton3.setBackground(bottomBackground5);
                bottomButton1.setVirtualOn(true);
                bottomButton2.setVirtualOn(false);
                bottomButton5.setVirtualOn(false);
                bottomButton4.setVirtualOn(false);
                bottomButton3.setVirtualOn(false);
                break;
            // Either -1 or 255 highlights bottomButton2.
            case -1:
            case 255:
                bottomButton1.setBackground(bottomBackground1);
                bottomButton2.setBackground(bottomActiveBackground2);
                bottomButton5.setBackground(bottomBackground3);
                bottomButton4.setBackground(bottomBackground4);
                bottomButton3.setBackground(bottomBackground5);
                bottomButton1.setVirtualOn(false);
                bottomButton2.setVirtualOn(true);
                bottomButton5.setVirtualOn(false);
                bottomButton4.setVirtualOn(false);
                bottomButton3.setVirtualOn(false);
                break;
            // Mode 0 gives bottomButton5 bottomActiveBackground3.
            case 0:
                bottomButton1.setBackground(bottomBackground1);
                bottomButton2.setBackground(bottomBackground2);
                bottomButton5.setBackground(bottomActiveBackground3);
                bottomButton4.setBackground(bottomBackground4);
                bottomButton3.setBackground(bottomBackground5);
                bottomButton1.setVirtualOn(false);
                bottomButton2.setVirtualOn(false);
                bottomButton5.setVirtualOn(true);
                bottomButton4.setVirtualOn(false);
                bottomButton3.setVirtualOn(false);
                break;
            // Mode 1 highlights bottomButton4 with its own fourth pair.
            case 1:
                bottomButton1.setBackground(bottomBackground1);
                bottomButton2.setBackground(bottomBackground2);
                bottomButton5.setBackground(bottomBackground3);
                bottomButton4.setBackground(bottomActiveBackground4);
                bottomButton3.setBackground(bottomBackground5);
                bottomButton1.setVirtualOn(false);
                bottomButton2.setVirtualOn(false);
                bottomButton5.setVirtualOn(false);
                bottomButton4.setVirtualOn(true);
                bottomButton3.setVirtualOn(false);
                break;
            // Mode 2 gives bottomButton3 bottomActiveBackground5.
            case 2:
                bottomButton1.setBackground(bottomBackground1);
                bottomButton2.setBackground(bottomBackground2);
                bottomButton5.setBackground(bottomBackground3);
                bottomButton4.setBackground(bottomBackground4);
                bottomButton3.setBackground(bottomActiveBackground5);
                bottomButton1.setVirtualOn(false);
                bottomButton2.setVirtualOn(false);
                bottomButton5.setVirtualOn(false);
                bottomButton4.setVirtualOn(false);
                bottomButton3.setVirtualOn(true);
                break;
        }
    }
}
