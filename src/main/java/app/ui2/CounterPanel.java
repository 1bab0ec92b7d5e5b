/*
 * Keeps a signed counter that the increment and decrement methods change, and shows it in a text
 * view by posting the text update to that view. Each change also starts or restarts a one-shot
 * RepeatTimer whose callback resets the counter to zero and drops the timer reference. The
 * formatted text sits in a shared field that the posted task reads when it runs, so only the
 * latest value is drawn.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import timer.RepeatTimer;
import timer.TimerCallback;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class CounterPanel extends BasePanel
{

    public CustomButton incButton;
    public CustomButton decButton;
    public DynamicTextView counterText;
    public View indicatorView;

    public boolean enabled = true;
    public Drawable indicatorOnDrawable;
    public Drawable indicatorOffDrawable;

    int counter = 0;

    String valueString;

    RepeatTimer resetTimer;

    private TimerCallback timerListener = new TimerCallback() {
        @Override
        public void onTimer() {
            resetCounter();
            resetTimer = null;
        }
    };


    private Runnable textTask = new Runnable() {
        public void run() {
            counterText.setText(valueString);
        }
    };

    /**
     * Reuses a running timer by restarting it, so a burst of changes pushes the reset back instead
     * of stacking timers; after it fires, the callback nulls the field and the next change builds
     * a new one.
     */
    void restartResetTimer() {
        if (resetTimer != null) {
            resetTimer.restart();
        }
        else {
            resetTimer = new RepeatTimer(3000, 1, timerListener);
        }
    }

    public void updateText() {
        // Positive values get an explicit plus sign, while zero and negatives use the plain form:
        // 3 gives "+3", 0 gives "0", and -2 gives "-2".
        valueString = (counter > 0 ? "+" + String.valueOf(counter) : String.valueOf(counter));
        counterText.post(textTask);
    }

    public void resetCounter() {
        this.counter = 0;
        updateText();
    }

    public void decrement() {
        decrementBy(1);
    }


    public void decrementBy(int delta) {
        this.counter -= delta;
        updateText();
        restartResetTimer();
    }

    public void increment() {
        incrementBy(1);
    }

    public void incrementBy(int delta) {
        this.counter += delta;
        updateText();
        restartResetTimer();
    }

    private Runnable enableTask = new Runnable() {
        public void run() {
            incButton.setEnabled(enabled);
            decButton.setEnabled(enabled);

            if (indicatorView != null)
                indicatorView.setBackground(enabled ? indicatorOnDrawable : indicatorOffDrawable);
        }
    };
}
