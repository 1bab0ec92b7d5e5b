/*
 * Gives one button a steady or blinking look from a set of flags. updateState stores the flags,
 * then either starts a RepeatTimer for the pending case, starts another for the clicks case, or
 * stops a timer and draws the steady look through applyState. Every timer tick goes through
 * timerListener to toggleState, which flips virtualOn and swaps between the locked-on and off
 * backgrounds. setActive(false) cancels both timers and shows the idle background. All drawing
 * goes through applyStateRunnable posted on the button.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

import timer.RepeatTimer;
import timer.TimerCallback;

public class RepeatButtonControl extends BasePanel {
    public CustomButton button;
    public Drawable offBackground;
    public Drawable highOneBackground;
    public Drawable highTwoBackground;
    public Drawable idleBackground;
    public Drawable midBackground;
    public Drawable lockedOnBackground;
    boolean hasPartial;
    boolean hasCount;
    boolean countHigh;
    boolean locked;
    boolean released;
    Drawable currentBackground;
    boolean virtualOn;
    /**
     * Null whenever no timer of that kind is running; the cancel methods reset it to null so
     * updateState can start a fresh one.
     */
    private RepeatTimer repeatTimer;
    public boolean enabled;
    private RepeatTimer holdTimer;

    private Runnable applyStateRunnable = new Runnable() {
        @Override
        public void run() {
            button.setBackground(currentBackground);
            button.setVirtualOn(virtualOn);
        }
    };

    private TimerCallback timerListener = new TimerCallback() {
        @Override
        public void onTimer() {
            toggleState();
        }
    };

    private Runnable applyEnabledRunnable = new Runnable() {
        @Override
        public void run() {
            button.setEnabled(enabled);
        }
    };

    public RepeatButtonControl() {
    }

    public void clearTimers() {
        cancelRepeat();
        cancelHold();
    }

    void cancelRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    void cancelHold() {
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
    }

    /**
     * Enabling redraws from the stored flags; disabling stops both timers first so no later tick
     * overwrites the idle look. The enabled change is posted in both cases, after the background
     * post.
     */
    public void setActive(boolean active) {
        enabled = active;
        if (active) {
            applyState();
        } else {
            cancelRepeat();
            cancelHold();
            virtualOn = false;
            currentBackground = idleBackground;
            button.post(applyStateRunnable);
        }
        button.post(applyEnabledRunnable);
    }

    public void updateState(boolean locked, boolean hasPartial, boolean hasCount, boolean countHigh, boolean pending, boolean released, int clicks) {
        this.hasPartial = hasPartial;
        this.hasCount = hasCount;
        this.countHigh = countHigh;
        this.locked = locked;
        this.released = released;

        // Each timer branch cancels the other timer before starting its own, so after either
        // branch at most one timer exists.
        if (locked && pending) {
            cancelHold();
            // A timer that is already running is kept, and virtualOn is only seeded when it
            // starts, so repeated updates do not restart the blink.
            if (repeatTimer == null) {
                virtualOn = true;
                repeatTimer = new RepeatTimer(125, 1, timerListener, true);
            }
        } else if (locked && clicks > 0) {
            cancelRepeat();
            if (holdTimer == null) {
                // Seeds the phase from the click count: with clicks 1 it starts false and the
                // first tick shows lockedOnBackground; with clicks 2 it starts true and the first
                // tick shows offBackground.
                virtualOn = clicks > 1;
                holdTimer = new RepeatTimer(250, 1, timerListener, true);
            }
        } else {
            if (repeatTimer != null) {
                cancelRepeat();
            } else if (holdTimer != null) {
                cancelHold();
            }
            // A disabled control is re-enabled here, and setActive(true) draws through applyState
            // itself.
            if (!enabled) {
                setActive(true);
            } else {
                applyState();
            }
        }
    }

    // flips between the locked-on and off look on each timer tick
    void toggleState() {
        virtualOn = !virtualOn;
        currentBackground = virtualOn ? lockedOnBackground : offBackground;
        button.post(applyStateRunnable);
    }

    /**
     * Locked always shows lockedOnBackground, with virtualOn true unless released. Otherwise, for
     * example, hasPartial true, hasCount true and countHigh false gives highOneBackground, and
     * hasPartial false gives offBackground whatever the other two flags are.
     */
    void applyState() {
        if (locked) {
            currentBackground = lockedOnBackground;
            virtualOn = !released;
        } else {
            if (hasPartial) {
                if (hasCount) {
                    currentBackground = countHigh ? highTwoBackground : highOneBackground;
                } else {
                    currentBackground = midBackground;
                }
            } else {
                currentBackground = offBackground;
            }
            virtualOn = false;
        }
        button.post(applyStateRunnable);
    }
}
