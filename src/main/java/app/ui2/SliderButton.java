/*
 * Drives a toggle button whose background is picked from active or inactive drawable sets,
 * together with a vertical seek bar scaled to 0..256. setHighlighted or refresh copies one set
 * into the current* fields. updateState, setValue and applyState then choose a background and pass
 * it to showBackground, which stores it and posts a task that applies it along with currentText.
 * The enabled flag gates the background choice in updateState and every progress setter. Changes
 * to enabled or seekEnabled are posted separately to the button and the seek bar.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import app.sequencer.Sequencer;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomPaddingButton;

public class SliderButton extends BasePanel {

    // toggle button and its backgrounds
    public CustomPaddingButton toggleButton;
    public Drawable activeUpDrawable;
    public Drawable inactiveUpDrawable;
    /**
     * The current* fields stay null until setHighlighted or refresh has run at least once, so that
     * must happen before updateState or applyState uses them.
     */
    Drawable currentUpDrawable;
    public Drawable idleDrawable;
    public Drawable activeOnDrawable;
    public Drawable inactiveOnDrawable;
    Drawable currentOnDrawable;
    public Drawable activeOffDrawable;
    public Drawable inactiveOffDrawable;
    Drawable currentOffDrawable;
    public Drawable activeHoldDrawable;
    public Drawable inactiveHoldDrawable;
    Drawable currentHoldDrawable;
    public Drawable activeTapDrawable;
    public Drawable inactiveTapDrawable;
    Drawable currentTapDrawable;
    public Drawable pressedDrawable;
    public Drawable selectedDrawable;
    public String defaultText;
    public String textPrefix;

    // slider
    public VerticalSeekBar seekBar;

    // state
    boolean highlighted;
    boolean enabled;
    boolean seekEnabled;
    
    /**
     * Both fields are read by updateBackgroundTask when it runs, so the last values stored before
     * it runs are the ones shown.
     */
    String currentText;
    Drawable pendingBackground;

    private Runnable updateSeekTask = new Runnable() {
        public void run() {
            seekBar.setEnabled(seekEnabled);
            if (!seekEnabled) {
                seekBar.setProgress(0);
            }
        }
    };

    private Runnable updateEnabledTask = new Runnable() {
        public void run() {
            // Also disables and resets the seek bar, because setEnabledState can clear seekEnabled
            // as well as enabled.
            toggleButton.setEnabled(enabled);
            seekBar.setEnabled(seekEnabled);
            if (!seekEnabled) {
                seekBar.setProgress(0);
            }
        }
    };

    private Runnable updateBackgroundTask = new Runnable() {
        public void run() {
            toggleButton.setBackground(pendingBackground);
            toggleButton.setText(currentText);
        }
    };

    public SliderButton() {
    }

    /**
     * Picks the drawable set again from the stored highlight flag without repainting the button.
     * The new set appears on the next showBackground call.
     */
    public void refresh() {
        setHighlighted(highlighted);
    }

    /**
     * Only changes which drawables are current; nothing is posted here.
     */
    public void setHighlighted(boolean value) {
        highlighted = value;

        if (highlighted) {
            currentUpDrawable = activeUpDrawable;
            currentOnDrawable = activeOnDrawable;
            currentOffDrawable = activeOffDrawable;
            currentHoldDrawable = activeHoldDrawable;
            currentTapDrawable = activeTapDrawable;
        }
        else {
            currentUpDrawable = inactiveUpDrawable;
            currentOnDrawable = inactiveOnDrawable;
            currentOffDrawable = inactiveOffDrawable;
            currentHoldDrawable = inactiveHoldDrawable;
            currentTapDrawable = inactiveTapDrawable;
        }
    }

    public void setSeekEnabled(boolean value) {
        seekEnabled = value;
        seekBar.post(updateSeekTask);
    }

    /**
     * Resets the text to defaultText. A disabled button shows the idle drawable. When silenced,
     * stuck with hold gives Hold, stuck alone gives On, hold alone gives Off, and neither gives
     * Up. When not silenced, hold gives Hold if stuck and otherwise Up, and without hold stuck
     * gives On and otherwise Up.
     */
    public void updateState(boolean stuck, boolean hold, boolean silenced) {
        currentText = defaultText;

        if (!enabled) {
            showBackground(idleDrawable);
            return;
        }

        if (silenced) {
            if (stuck) {
                showBackground(hold ? currentHoldDrawable : currentOnDrawable);
            }
            else {
                showBackground(hold ? currentOffDrawable : currentUpDrawable);
            }
        }
        else if (hold) {
            showBackground(stuck ? currentHoldDrawable : currentUpDrawable);
        }
        else {
            showBackground(stuck ? currentOnDrawable : currentUpDrawable);
        }
    }

    /**
     * When the value is valid and there is a prefix, the text is the prefix plus the value, so
     * prefix "P" and value 12 give "P12". Otherwise the text is null. Stuck shows the pressed
     * drawable regardless of validity. enabled follows valid, and the enable task is posted only
     * when that actually changes it.
     */
    public void setValue(boolean stuck, boolean valid, int value) {
        if (valid && (textPrefix != null)) {
            currentText = textPrefix + String.valueOf(value);
        }
        else {
            currentText = null;
        }

        if (stuck) {
            showBackground(pressedDrawable);
        }
        else {
            if (!valid) {
                showBackground(idleDrawable);
            }
            else {
                showBackground(selectedDrawable);
            }
        }
        
        if (enabled != valid) {
            enabled = valid;
            toggleButton.post(updateEnabledTask);
        }
    }
    
    public void applyState(boolean stuck, boolean hold, boolean silenced, boolean pressed) {
        updateState(stuck, hold, silenced);

        if (pressed) {
            // This overrides the background just chosen by updateState. Both posted tasks read
            // pendingBackground when they run, so the tap drawable is what ends up shown.
            showBackground(currentTapDrawable);
        }
    }

    public void setVolumeProgress(int vol) {
        if (enabled) {
            // Maps a label index onto 0..256 using integer division, so index 29 gives 29*256/58 =
            // 128.
            int value = Sequencer.getLabelIndex(vol) * 256 / 58;
            seekBar.setProgress(value);
        }
    }
    
    public void setEnabledState(boolean value) {
        enabled = value;
        // Disabling also clears seekEnabled, so the posted task disables the seek bar and zeroes
        // it. Enabling does not turn seeking back on.
        if (!enabled) {
            seekEnabled = false;
        }
        toggleButton.post(updateEnabledTask);
    }

    public void setPanProgress(int pan) {
        if (enabled) {
            // Pan 31 maps to 256. Integer division truncates, so pan 15 gives 3840/31 = 123.
            int value = pan * 256 / 31;
            seekBar.setProgress(value);
        }
    }

    public void setOffsetProgress(int offset) {
        if (enabled) {
            // Offset 1 maps to 0 and offset 127 to 256. Offset 64 gives 63*256/126 = 128.
            int value = (offset - 1) * 256 / 126;
            seekBar.setProgress(value);
        }
    }

    public void showBackground(Drawable newBackground) {
        pendingBackground = newBackground;

        toggleButton.post(updateBackgroundTask);
    }
}
