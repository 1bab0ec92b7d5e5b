/*
 * Drives one parameter cell: a main button showing a value, a side button, an alt button, and
 * views for highlight, label and indicator. Public setters store state in fields and post
 * Runnables to the views that read those fields when they run. Several setters skip the post when
 * the value has not changed. startFastTimer and startSlowTimer each cancel the other timer and set
 * repeating. Every time the timer fires, active flips and the main button restyles, so the button
 * alternates between two looks. setActiveState stops both timers and fixes the style.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import app.audio.util.NumberFormats;
import timer.RepeatTimer;
import timer.TimerCallback;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomPaddingButton;

public class ParameterPanel extends BasePanel {

    public boolean selectedState;
    boolean secondaryState;
    public boolean altState;
    public boolean labelVisible;
    public boolean indicatorVisible;

    public CustomPaddingButton mainButton;
    public CustomPaddingButton sideButton;
    public CustomPaddingButton altButton;

    public View labelView;
    public View indicatorView;

    public Drawable mainDrawableA;
    public Drawable mainDrawableB;
    public Drawable mainDrawableC;
    public Drawable mainDrawableD;
    public Drawable mainDrawableE;
    public Drawable mainDrawableF;

    public Drawable sideDrawableA;
    public Drawable sideDrawableB;
    public Drawable sideDrawableC;
    public Drawable sideDrawableD;
    public Drawable sideDrawableE;
    public Drawable sideDrawableF;

    public View highlightView;
    public HorizontalProgressBar levelBar;

    public boolean altStyle;

    boolean highlighted;
    public int highlightColor, plainColor;

    private Runnable highlightTask = new Runnable() {
        public void run() {
            highlightView.setBackgroundColor(highlighted ? highlightColor : plainColor);
        }
    };

    /**
     * Posts unconditionally; setHighlightedIfChanged is the variant that skips an unchanged value.
     */
    public void setHighlighted(boolean val) {
        this.highlighted = val;
        this.highlightView.post(highlightTask);
    }

    private Runnable selectedTask = new Runnable() {
        public void run() {
            Drawable drawable = selectedState ? sideDrawableB : sideDrawableA;
            sideButton.setBackground(drawable);
        }
    };

    /**
     * Chooses among three looks. Active and not repeating gives the centred single-line layout
     * with drawable A, or D when altStyle is set. Active and repeating, or inactive, gives the
     * bottom-right layout with B/E or C/F. For example, active=false with altStyle=false gives
     * mainDrawableC, bottom-right.
     */
    private Runnable styleTask = new Runnable() {
        public void run() {
            Drawable drawable;
            if (active) {
                if (repeating) {
                    if (altStyle) {
                        drawable = mainDrawableE;
                    } else {
                        drawable = mainDrawableB;
                    }
                    mainButton.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    mainButton.setCustomTextBoxFactor(0.265f);
                    mainButton.setBottomPaddingFactor(0.155f);
                    mainButton.setRightPaddingFactor(0.117f);
                } else {
                    if (altStyle) {
                        drawable = mainDrawableD;
                    } else {
                        drawable = mainDrawableA;
                    }
                    // The -1 factors and zero padding undo the bottom-right settings that the
                    // other branches apply.
                    mainButton.setBottomPaddingFactor(-1f);
                    mainButton.setRightPaddingFactor(-1f);
                    mainButton.setGravity(Gravity.CENTER);
                    mainButton.setPadding(0, 0, 0, 0);
                    mainButton.setMaxLines(1);
                    mainButton.setCustomTextBoxFactor(0.46f);
                }
            }
            else {
                if (altStyle) {
                    drawable = mainDrawableF;
                } else {
                    drawable = mainDrawableC;
                }
                mainButton.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                mainButton.setCustomTextBoxFactor(0.265f);
                mainButton.setBottomPaddingFactor(0.155f);
                mainButton.setRightPaddingFactor(0.117f);
            }
            mainButton.setBackground(drawable);
            mainButton.setVirtualOn(active);
        }
    };

    private RepeatTimer fastTimer;

    /**
     * The two timers are mutually exclusive: the slow one is cancelled first, and an existing fast
     * timer is kept rather than replaced, so a second call changes nothing.
     */
    public void startFastTimer() {
        cancelSlowTimer();
        if (this.fastTimer == null) {
            repeating = true;
            this.fastTimer = new RepeatTimer(125, 1, timerListener, true);
        }
    }

    void cancelFastTimer() {
        if (this.fastTimer != null) {
            this.fastTimer.cancel();
            this.fastTimer = null;
        }
    }

    private RepeatTimer slowTimer;

    void cancelSlowTimer() {
        if (this.slowTimer != null) {
            this.slowTimer.cancel();
            this.slowTimer = null;
        }
    }

    public void startSlowTimer() {
        cancelFastTimer();
        if (this.slowTimer == null) {
            repeating = true;
            this.slowTimer = new RepeatTimer(250, 1, timerListener, true);
        }
    }

    public boolean active, repeating;

    /**
     * Stops any running timer and clears repeating before storing active, so the style applied
     * next is the steady one and no later tick flips it back.
     */
    public void setActiveState(boolean active) {
        cancelSlowTimer();
        cancelFastTimer();
        repeating = false;
        this.active = active;
        mainButton.post(styleTask);
    }

    /**
     * Posting only on a change avoids redundant background updates; selectedState is read by
     * selectedTask when it runs.
     */
    public void setSelectedState(boolean selectedState) {
        if (this.selectedState != selectedState) {
            this.selectedState = selectedState;
            sideButton.post(selectedTask);
        }
    }

    /**
     * Unlike setAltState, this posts even when the value is unchanged.
     */
    public void setSecondaryState(boolean secondaryState) {
        this.secondaryState = secondaryState;
        altButton.post(stateTask);
    }

    public void setAltState(boolean altState) {
        if (this.altState != altState) {
            this.altState = altState;
            altButton.post(stateTask);
        }
    }

    private TimerCallback timerListener = new TimerCallback() {
        @Override
        public void onTimer() {
            toggleActive();
        }
    };

    /**
     * Called from the timer callback, so the flip and the restyle happen on every tick until a
     * timer is cancelled.
     */
    void toggleActive() {
        active = !active;
        mainButton.post(styleTask);
    }

    String valueString;

    private Runnable labelTask = new Runnable() {
        public void run() {
            mainButton.setText(valueString);
        }
    };

    public void setValueText(float value) {
        // -1 is a sentinel shown as "-"; any other value is formatted by NumberFormats.
        if (value == -1) {
            valueString = "-";
        } else {
            valueString = NumberFormats.formatDecimalOptionalPad(value, false);
        }
        mainButton.post(labelTask);
    }

    public void setHighlightedIfChanged(boolean highlighted) {
        if (highlighted != this.highlighted) {
            setHighlighted(highlighted);
        }
    }

    /**
     * altState and secondaryState together pick one of four drawables: neither gives C, secondary
     * only gives E, alt only gives D, and both give F. Only secondaryState sets the virtual-on
     * flag.
     */
    private Runnable stateTask = new Runnable() {
        public void run() {
            Drawable drawable;
            if (altState) {
                if (secondaryState) {
                    drawable = sideDrawableF;
                } else {
                    drawable = sideDrawableD;
                }
            }
            else {
                if (secondaryState) {
                    drawable = sideDrawableE;
                } else {
                    drawable = sideDrawableC;
                }
            }
            altButton.setBackground(drawable);
            altButton.setVirtualOn(secondaryState);
        }
    };

    public void setLabelVisible(boolean labelVisible) {
        if (this.labelVisible != labelVisible) {
            this.labelVisible = labelVisible;
            labelView.post(labelVisibleTask);
        }
    }

    private Runnable labelVisibleTask = new Runnable() {
        public void run() {
            // INVISIBLE rather than GONE, so the label keeps its space in the layout.
            labelView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
        }
    };

    public void setIndicatorVisible(boolean indicatorVisible) {
        if (this.indicatorVisible != indicatorVisible) {
            this.indicatorVisible = indicatorVisible;
            indicatorView.post(indicatorTask);
        }
    }

    /**
     * As with the label, the hidden indicator keeps its layout space.
     */
    private Runnable indicatorTask = new Runnable() {
        public void run() {
            indicatorView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
        }
    };
}
