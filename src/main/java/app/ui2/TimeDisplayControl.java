/*
 * Manages a toggle and a time field that has up and down buttons inside a container. Each setter
 * stores state in a field and posts a Runnable that applies it on the UI thread.
 * setControlsEnabled enables or disables the two buttons and the text together and swaps the
 * container background. setCheckedState and setTime do nothing while their target view field is
 * still null.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class TimeDisplayControl extends BasePanel {
    public CustomToggleButton toggle;
    public Drawable toggleOffBackground;
    public Drawable toggleOnBackground;
    public CustomButton upButton;
    public CustomButton downButton;
    public DynamicTextView timeText;
    public View container;
    public CustomPaddingButton button;
    public Drawable offBackground; // off state background
    public Drawable onBackground;  // on state background
    public Drawable containerOffBackground;
    public Drawable containerOnBackground;
    public boolean checked;
    /**
     * Starts true while checked starts false, so the first setControlsEnabled(true) still posts,
     * because that setter does not compare values.
     */
    public boolean enabled = true;
    public boolean buttonActive;
    boolean toggleActive;
    int hour;
    int minute;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            toggle.setChecked(checked);
        }
    };

    private Runnable toggleBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = toggleActive ? toggleOnBackground : toggleOffBackground;
            toggle.setBackground(d);
        }
    };

    /**
     * Posted on upButton only to reach the UI thread, it updates all three controls and the
     * container in one pass so they never show mixed states.
     */
    private Runnable enabledRunnable = new Runnable() {
        @Override
        public void run() {
            upButton.setEnabled(enabled);
            timeText.setEnabled(enabled);
            downButton.setEnabled(enabled);
            Drawable d = enabled ? containerOnBackground : containerOffBackground;
            container.setBackground(d);
        }
    };

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            String hh = String.valueOf(hour+1);
            if (hh.length() < 2) {
                hh = "0" + hh;
            }
            String mm = String.valueOf(minute+1);
            String timeStamp = mm + ":" + hh;
            timeText.setText(timeStamp);
        }
    };

    private Runnable buttonBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = buttonActive ? onBackground : offBackground;
            button.setBackground(d);
        }
    };

    public TimeDisplayControl() {
    }

    public void setControlsEnabled(boolean active) {
        enabled = active;
        upButton.post(enabledRunnable);
    }

    public void setToggleActive(boolean active) {
        toggleActive = active;
        toggle.post(toggleBackgroundRunnable);
    }

    /**
     * The null guard lets callers invoke this before toggle is assigned; the equality check then
     * skips unchanged values.
     */
    public void setCheckedState(boolean isChecked) {
        if (toggle == null) return;
        if (isChecked != checked) {
            checked = isChecked;
            toggle.post(checkRunnable);
        }
    }

    /**
     * Stores both parts before the single post, so the Runnable formats a matching hour and minute
     * pair.
     */
    public void setTime(int hh, int mm) {
        if (timeText == null) return;
        hour = hh;
        minute = mm;
        timeText.post(timeRunnable);
    }
}
