/*
 * Mirrors a set of knob, slider, meter, toggle and button views. Each setter stores its state in a
 * field and then posts a Runnable to the matching view, so the drawable and text changes happen
 * later on that view's thread. Each posted task reads the field as it is when it runs, not as it
 * was when posted. setActive reapplies every enabled flag and background together through
 * enableTask. When the panel is active, that task rebuilds the mode, upper and lower buttons from
 * the stored state; when inactive, it shows idle drawables and offLabel. The press button has its
 * own flag, which both setPressed and the delayed releaseTask change.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import app.sequencer.EmulatorCore;
import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

public class KnobPanel extends ProgressStrip
{

    public Drawable holdDrawable;

    public boolean firstChecked, secondaryChecked;
    boolean modeFlag;

    public String label0, label1, label2,offLabel;

    int modeValue = -1;
    boolean upperState, lowerState;

    public RotaryKnob knob;
    public ReleaseAwareButton pressButton;
    public VerticalSeekBar slider;
    public VerticalProgressBar meter;

    public CustomToggleButton firstToggle;
    public CustomToggleButton secondToggle;

    public CustomButton modeButton;

    public CustomButton upperButton;
    public CustomButton lowerButton;

    public CustomButton extraButtonA;
    public CustomButton extraButtonB;
    public CustomButton extraButtonC;
    public CustomButton extraButtonD;

    public Drawable releasedDrawable, pressedDrawable;
    public Drawable firstToggleOn, firstToggleOff;
    public Drawable secondToggleOff, secondToggleOn;
    public Drawable lowerOn, upperOn, lowerOff, upperOff;

    public Drawable modeOff, modeAlt0, modeOn, modeAlt;

    public Drawable modeIdleDrawable, upperIdle, lowerIdle;

    Drawable currentPressDrawable;

    public KnobPanel(int stripType)
    {
        super(stripType);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The active field read by enableTask is inherited, since KnobPanel does not declare it,
        // so the super call must run before the task is posted.
        this.slider.post(enableTask);
    }

    public void scheduleRelease(long delayMs) {
        // Pairs with setPressed: after delayMs the button falls back to releasedDrawable and the
        // pressed flag is cleared, so a later setPressed(true) is not skipped as a duplicate.
        this.pressButton.postDelayed(releaseTask, delayMs);
    }

    Runnable enableTask = new Runnable() {
        public void run() {

            KnobPanel.this.knob.setEnabled(active);
            KnobPanel.this.slider.setEnabled(active);
            KnobPanel.this.meter.setEnabled(active);
            KnobPanel.this.pressButton.setEnabled(active);
            KnobPanel.this.firstToggle.setEnabled(active);
            KnobPanel.this.secondToggle.setEnabled(active);
            KnobPanel.this.modeButton.setEnabled(active);

            KnobPanel.this.upperButton.setEnabled(active);
            KnobPanel.this.lowerButton.setEnabled(active);
            extraButtonA.setEnabled(active);
            extraButtonB.setEnabled(active);
            extraButtonC.setEnabled(active);
            extraButtonD.setEnabled(active);

            // While active, the stored modeValue, modeFlag, upperState and lowerState are pushed
            // back to the views, so state set while the panel was inactive still shows once it
            // becomes active again.
            if (active) {
                KnobPanel.this.firstToggle.setBackground(firstToggleOn);
                KnobPanel.this.secondToggle.setBackground(secondToggleOn);
                updateModeButton(modeValue, modeFlag);

                Drawable drawable;
                drawable = (upperState ? upperOn : upperOff);
                KnobPanel.this.upperButton.setBackground(drawable);
                KnobPanel.this.upperButton.setVirtualOn(upperState);

                drawable = (lowerState ? lowerOn : lowerOff);
                KnobPanel.this.lowerButton.setBackground(drawable);
                KnobPanel.this.lowerButton.setVirtualOn(lowerState);

            } else {
                // While inactive, the stored mode, upper and lower states are left untouched; only
                // the views switch to idle drawables, with the virtual-on flags cleared.
                KnobPanel.this.firstToggle.setBackground(firstToggleOff);
                KnobPanel.this.secondToggle.setBackground(secondToggleOff);
                KnobPanel.this.modeButton.setBackground(modeIdleDrawable);
                KnobPanel.this.modeButton.setText(offLabel);
                KnobPanel.this.upperButton.setBackground(upperIdle);
                KnobPanel.this.upperButton.setVirtualOn(false);
                KnobPanel.this.lowerButton.setBackground(lowerIdle);
                KnobPanel.this.lowerButton.setVirtualOn(false);
            }
        }
    };

    private Runnable pressDrawableTask = new Runnable() {
        public void run() {
            pressButton.setBackground(currentPressDrawable);
        }
    };

    private boolean pressed = false;

    /**
     * Acts only when the value changes, so repeated calls with the same value post nothing.
     */
    public void setPressed(boolean value) {

        if (value != this.pressed) {
            if (value) {
                this.pressed = true;

                // A press is drawn with pressedDrawable only if the view itself is being touched;
                // a press set from elsewhere shows holdDrawable instead.
                if (pressButton.isPressed()) {
                    currentPressDrawable = pressedDrawable;
                } else {
                    currentPressDrawable = holdDrawable;
                }

            } else {
                this.pressed = false;
                currentPressDrawable = releasedDrawable;
            }
            pressButton.post(pressDrawableTask);
        }
    }

    /**
     * Sets the drawable directly rather than through currentPressDrawable, and clears pressed
     * without going through setPressed.
     */
    private Runnable releaseTask = new Runnable() {
        public void run() {
            pressButton.setBackground(releasedDrawable);
            pressed = false;
        }
    };

    public int selectedMode = -1;
    public int selectedIndex = -1;

    /**
     * Valid range is 0 up to EmulatorCore.pageSize minus one; the default -1 means nothing is
     * selected.
     */
    public boolean isSelectedModeValid() {
        return selectedMode >= 0 && selectedMode < EmulatorCore.pageSize;
    }

    /**
     * Same check as above, but against EmulatorCore.lineCount.
     */
    public boolean isSelectedIndexValid() {
        return selectedIndex >= 0 && selectedIndex < EmulatorCore.lineCount;
    }

    private Runnable modeTask = new Runnable() {
        public void run() {
            updateModeButton(modeValue, modeFlag);
        }
    };

    public void setModeValue(int modeValue) {
        this.modeValue = modeValue;
        modeButton.post(modeTask);
    }

    /**
     * Unlike setModeValue, this also replaces modeFlag; both post the same modeTask, which reads
     * the two fields when it runs.
     */
    public void setModeValueAndFlag(int modeValue, boolean altStyle) {
        this.modeValue = modeValue;
        this.modeFlag = altStyle;
        modeButton.post(modeTask);
    }

    /**
     * -1 is the off state, showing offLabel with modeOn or modeOff; 0, 1 and 2 show label0, label1
     * or label2 with modeAlt or modeAlt0 and mark the button on. For example, value 1 with
     * secondaryState false gives modeAlt0 and label1.
     */
    void updateModeButton(int value, boolean secondaryState) {
        Drawable drawable;
        // Values outside -1 to 2 match no case, so the button keeps whatever it showed before.
        switch (value) {
            case -1:
                drawable = (secondaryState ? modeOn : modeOff);
                modeButton.setBackground(drawable);
                modeButton.setText(offLabel);
                modeButton.setVirtualOn(false);
                break;
            case 0:
                drawable = (secondaryState ? modeAlt : modeAlt0);
                modeButton.setBackground(drawable);
                modeButton.setText(label0);
                modeButton.setVirtualOn(true);
                break;
            case 1:
                drawable = (secondaryState ? modeAlt : modeAlt0);
                modeButton.setBackground(drawable);
                modeButton.setText(label1);
                modeButton.setVirtualOn(true);
                break;
            case 2:
                drawable = (secondaryState ? modeAlt : modeAlt0);
                modeButton.setBackground(drawable);
                modeButton.setText(label2);
                modeButton.setVirtualOn(true);
                break;
        }
    }

    /**
     * Stores the state even while the panel is inactive; the posted task applies it right away,
     * and enableTask applies it again when the panel becomes active.
     */
    public void setUpperState(boolean upperState) {
        this.upperState = upperState;
        upperButton.post(upperTask);
    }

    private Runnable upperTask = new Runnable() {
        public void run() {
            Drawable drawable = (upperState ? upperOn : upperOff);
            upperButton.setBackground(drawable);
            upperButton.setVirtualOn(upperState);
        }
    };

    public void setLowerState(boolean lowerState) {
        this.lowerState = lowerState;
        lowerButton.post(lowerTask);
    }

    private Runnable lowerTask = new Runnable() {
        public void run() {
            Drawable drawable = (lowerState ? lowerOn : lowerOff);
            lowerButton.setBackground(drawable);
            lowerButton.setVirtualOn(lowerState);
        }
    };

    /**
     * Only the checked state is updated here; the toggle backgrounds are set by enableTask alone.
     */
    public void setFirstChecked(boolean val) {
        this.firstChecked = val;
        this.firstToggle.post(firstCheckTask);
    }

    private Runnable firstCheckTask = new Runnable() {
        public void run() {
            firstToggle.setChecked(firstChecked);
        }
    };

    public void setSecondChecked(boolean val) {
        this.secondaryChecked = val;
        this.secondToggle.post(secondCheckTask);
    }

    private Runnable secondCheckTask = new Runnable() {
        public void run() {
            secondToggle.setChecked(secondaryChecked);
        }
    };
}
