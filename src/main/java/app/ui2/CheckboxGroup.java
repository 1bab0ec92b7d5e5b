/*
 * Keeps the wanted checked state of four toggle buttons and one background choice, and hands each
 * change to its view by posting a Runnable to it. The setters run inline, while the view change
 * happens later when the posted Runnable runs. Each Runnable reads its field when it runs, not
 * when it is posted, so several quick calls in a row end with the last value shown.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomPaddingToggleButton;
import com.jalvilix.android.common.view.CustomToggleButton;

public class CheckboxGroup extends BasePanel {
    public CustomToggleButton toggleOne;
    public CustomPaddingToggleButton togglePaddingOne;
    public CustomPaddingToggleButton togglePaddingTwo;
    public CustomPaddingToggleButton togglePaddingThree;
    public CustomPaddingButton paddingButton;
    public CustomButton buttonOne;
    public CustomButton buttonTwo;
    public CustomButton buttonThree;
    public CustomButton buttonFour;
    /**
     * Wanted checked states; the Runnables below copy them onto the views, so these fields may
     * lead the views until the posted work runs.
     */
    public boolean toggleOneChecked;
    public boolean toggleTwoChecked;
    public boolean toggleThreeChecked;
    public boolean toggleFourChecked;
    public boolean altBackground;
    public Drawable offDrawable;
    public Drawable onDrawable;

    /**
     * The guard skips the post when the cached value already matches, so repeated calls with the
     * same value cost nothing.
     */
    public void setToggleOne(boolean value) {
        if (value != toggleOneChecked) {
            this.toggleOneChecked = value;
            this.toggleOne.post(this.toggleOneRunnable);
        }
    }

    /**
     * toggleThreeChecked drives togglePaddingTwo, not a button named three; the numbering of
     * states and padding buttons is offset by one.
     */
    public void setToggleThree(boolean value) {
        if (value != toggleThreeChecked) {
            this.toggleThreeChecked = value;
            this.togglePaddingTwo.post(this.toggleThreeRunnable);
        }
    }

    /**
     * toggleTwoChecked drives togglePaddingOne, in the same offset as setToggleThree.
     */
    public void setToggleTwo(boolean value) {
        if (value != toggleTwoChecked) {
            this.toggleTwoChecked = value;
            this.togglePaddingOne.post(this.toggleTwoRunnable);
        }
    }

    /**
     * Unlike the first three setters, this one has no change guard and posts on every call, even
     * when the value is unchanged.
     */
    public void setToggleFour(boolean value) {
        this.toggleFourChecked = value;
        this.togglePaddingThree.post(this.toggleFourRunnable);
    }

    /**
     * Posts to togglePaddingThree, the same button that setToggleFour checks, so this one button
     * carries both a checked state and a swappable background.
     */
    public void setAltBackground(boolean alt) {
        this.altBackground = alt;
        this.togglePaddingThree.post(this.backgroundRunnable);
    }

    private Runnable toggleOneRunnable = new Runnable() {
        @Override
        public void run() {
            toggleOne.setChecked(toggleOneChecked);
        }
    };

    private Runnable toggleTwoRunnable = new Runnable() {
        @Override
        public void run() {
            togglePaddingOne.setChecked(toggleTwoChecked);
        }
    };

    private Runnable toggleThreeRunnable = new Runnable() {
        @Override
        public void run() {
            togglePaddingTwo.setChecked(toggleThreeChecked);
        }
    };

    private Runnable toggleFourRunnable = new Runnable() {
        @Override
        public void run() {
            togglePaddingThree.setChecked(toggleFourChecked);
        }
    };

    /**
     * Chooses onDrawable when altBackground is true and offDrawable otherwise, reading the flag
     * when it runs so that only the latest setAltBackground value is applied.
     */
    private Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (altBackground) {
                togglePaddingThree.setBackground(onDrawable);
            } else {
                togglePaddingThree.setBackground(offDrawable);
            }
        }
    };
}
