/*
 * Drives a fader strip's main button and repeat button from three flags: latched, released and
 * forcedOn. cycleLatch, forceOn and resetState change the flags and then call updateRepeat.
 * updateRepeat turns the flags into one of three looks for the main button: blinking through a
 * RepeatTimer, steady on or off, or disabled. It also picks a look for the repeat button: held,
 * off, or disabled. Every visual change is queued as a Runnable posted to its button, and each
 * Runnable reads the shared fields when it runs. The other buttons only have their enabled flag
 * pushed the same way.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;

import timer.RepeatTimer;
import timer.TimerCallback;

public class FaderControl extends BasePanel {
    public VerticalSeekBar seekBar;
    public VerticalProgressBar meter;
    public DynamicSolidTextView label;
    public CustomButton lowerButton;
    public CustomButton upperButton;
    public CustomButton middleButton;
    public CustomButton mainButton;
    public CustomButton primaryButton;
    public CustomButton secondButton;
    public CustomButton repeatButton;
    public CustomButton rangeButtonA;
    public CustomButton rangeButtonB;
    public CustomButton rangeButtonC;
    public CustomButton rangeButtonD;
    public boolean altIconOn;
    public Drawable offBg;
    public Drawable onBg;
    public Drawable altOnBg;
    public Drawable altOnBgActive;
    public Drawable disabledBg;
    public Drawable repeatOffBg;
    public Drawable repeatOnBg;
    public Drawable repeatDisabledBg;
    /**
     * forcedOn, latched and released are the inputs that updateRepeat reads; change them through
     * cycleLatch, forceOn or resetState so that the buttons are refreshed.
     */
    public boolean forcedOn;
    public boolean latched;
    public boolean released;
    /**
     * Phase of the main button: lit when true. The timer toggles it while blinking, and setUpState
     * sets it directly.
     */
    boolean upState;
    /**
     * Not null only while the main button blinks; setUpState and stopRepeat cancel it and set it
     * back to null.
     */
    private RepeatTimer repeatTimer;
    boolean enabledState = true;
    boolean repeatHeld;
    boolean repeatEnabled = true;
    boolean primaryEnabled = true;
    public boolean rangeEnabled = false;
    public boolean lowerEnabled = false;
    public boolean upperEnabled = false;

    /**
     * When enabled, altIconOn picks the background pair (altOnBg/altOnBgActive or offBg/onBg) and
     * upState picks the lit or unlit member; the virtual-on flag follows upState. When disabled,
     * it shows disabledBg and always reports off.
     */
    private Runnable mainRefresh = new Runnable() {
        @Override
        public void run() {
            if (enabledState) {
                mainButton.setEnabled(true);
                if (altIconOn) {
                    Drawable bg = upState ? altOnBgActive : altOnBg;
                    mainButton.setBackground(bg);
                } else {
                    Drawable bg = upState ? onBg : offBg;
                    mainButton.setBackground(bg);
                }
                mainButton.setVirtualOn(upState);
            } else {
                mainButton.setEnabled(false);
                mainButton.setBackground(disabledBg);
                mainButton.setVirtualOn(false);
            }
        }
    };

    /**
     * Each timer tick flips upState, which makes the main button blink.
     */
    private TimerCallback repeatListener = new TimerCallback() {
        @Override
        public void onTimer() {
            flipUpState();
        }
    };

    /**
     * Mirrors mainRefresh for the repeat button: repeatHeld chooses between repeatOnBg and
     * repeatOffBg while enabled, and the disabled look ignores repeatHeld.
     */
    private Runnable repeatRefresh = new Runnable() {
        @Override
        public void run() {
            if (repeatEnabled) {
                repeatButton.setEnabled(true);
                Drawable bg = repeatHeld ? repeatOnBg : repeatOffBg;
                repeatButton.setBackground(bg);
                repeatButton.setVirtualOn(repeatHeld);
            } else {
                repeatButton.setEnabled(false);
                repeatButton.setBackground(repeatDisabledBg);
                repeatButton.setVirtualOn(false);
            }
        }
    };

    private Runnable primaryRefresh = new Runnable() {
        @Override
        public void run() {
            primaryButton.setEnabled(primaryEnabled);
        }
    };

    /**
     * Only rangeButtonA and rangeButtonC are toggled here; rangeButtonB and rangeButtonD are left
     * as they are.
     */
    Runnable rangeRefresh = new Runnable() {
        @Override
        public void run() {
            rangeButtonA.setEnabled(rangeEnabled);
            rangeButtonC.setEnabled(rangeEnabled);
        }
    };

    Runnable lowerRefresh = new Runnable() {
        @Override
        public void run() {
            lowerButton.setEnabled(lowerEnabled);
        }
    };

    Runnable upperRefresh = new Runnable() {
        @Override
        public void run() {
            upperButton.setEnabled(upperEnabled);
        }
    };

    /**
     * Alternates between latched and released. Starting from all false, the first call latches, so
     * the main button is steady on if rangeEnabled or forcedOn is set, or else disabled. The
     * second call releases, so the main button blinks and, without forcedOn, the repeat button is
     * disabled.
     */
    public void cycleLatch() {
        if (latched) {
            latched = false;
            released = true;
        } else {
            latched = true;
            released = false;
        }
        updateRepeat();
    }

    /**
     * Sets released as well, so updateRepeat makes the main button blink and shows the repeat
     * button as held, whatever latched is.
     */
    public void forceOn() {
        forcedOn = true;
        released = true;
        updateRepeat();
    }

    public void setPrimaryEnabled(boolean enabled) {
        this.primaryEnabled = enabled;
        this.primaryButton.post(this.primaryRefresh);
    }

    public void setUpperEnabled(boolean enabled) {
        this.upperEnabled = enabled;
        this.upperButton.post(this.upperRefresh);
    }

    public void setLowerEnabled(boolean enabled) {
        this.lowerEnabled = enabled;
        this.lowerButton.post(this.lowerRefresh);
    }

    public void setAltIcon(boolean altIcon) {
        if (this.altIconOn != altIcon) {
            this.altIconOn = altIcon;
            this.mainButton.post(this.mainRefresh);
        }
    }

    /**
     * Makes no post of its own: the look changes at the first timer tick through flipUpState. When
     * a timer already exists it is kept, so calling this again does not restart the blink.
     */
    public void startRepeat() {
        this.enabledState = true;
        if (repeatTimer == null) {
            // The RepeatTimer arguments are passed as they are; repeatListener receives its ticks.
            repeatTimer = new RepeatTimer(250, 3, repeatListener, true);
        }
    }

    /**
     * Cancels any running blink first, so a tick that arrives later cannot overwrite the steady
     * state set here.
     */
    public void setUpState(boolean upState) {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
        this.upState = upState;
        this.enabledState = true;
        this.mainButton.post(this.mainRefresh);
    }

    /**
     * Cancels the blink and shows the disabled look, with the virtual flag forced off.
     */
    public void stopRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
        this.enabledState = false;
        this.mainButton.post(this.mainRefresh);
    }

    /**
     * Always re-enables the repeat button, undoing any earlier releaseRepeat.
     */
    public void setRepeatHeld(boolean held) {
        this.repeatHeld = held;
        this.repeatEnabled = true;
        this.repeatButton.post(this.repeatRefresh);
    }

    public void releaseRepeat() {
        this.repeatEnabled = false;
        this.repeatButton.post(this.repeatRefresh);
    }

    /**
     * With all three flags cleared, updateRepeat shows the main button steady off if rangeEnabled
     * is set, or else disabled, and sets the repeat button to not held.
     */
    public void resetState() {
        this.latched = false;
        this.forcedOn = false;
        this.released = false;
        updateRepeat();
    }

    /**
     * Called from the timer callback; posting keeps the view update on the button's queue instead
     * of the timer's thread.
     */
    void flipUpState() {
        this.upState = !upState;
        this.mainButton.post(this.mainRefresh);
    }

    public void updateRepeat() {
        // released: the main button blinks; otherwise it shows the latch state or is disabled
        if (released) {
            startRepeat();
        } else {
            if (rangeEnabled || forcedOn) {
                setUpState(latched);
            } else {
                stopRepeat();
            }
        }
        // While latched or released, the repeat button is held only under forcedOn and is disabled
        // otherwise. In the idle state it stays enabled and shows forcedOn as its held flag.
        if (released || latched) {
            if (forcedOn) {
                setRepeatHeld(true);
            } else {
                releaseRepeat();
            }
        } else {
            setRepeatHeld(forcedOn);
        }
    }

    /**
     * Only refreshes the range buttons. The main button's choice between steady and disabled
     * depends on rangeEnabled, but it changes only at the next updateRepeat.
     */
    public void setRangeEnabled(boolean enabled) {
        this.rangeEnabled = enabled;
        this.rangeButtonA.post(rangeRefresh);
    }
}
