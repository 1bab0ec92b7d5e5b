/*
 * A strip made of a value text with a tooltip, two mode buttons, a progress bar and four rows of
 * controls. When active, mode 0 lights the primary button and shows rows one and two, and mode 1
 * lights the secondary button and shows rows three and four. When inactive, both buttons and the
 * bar are disabled, the bar is reset to zero and the mode 0 rows are shown. Setters store state in
 * fields and post Runnables that apply that state to the views when they run.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.TextSpacing;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;

public abstract class ProgressStrip extends BasePanel {

    public DynamicTextView titleView;
    public DynamicSolidTwWithToolTip valueView;
    public CustomButton primaryButton;
    public CustomButton secondaryButton;
    public CustomButton extraButton;
    public HorizontalProgressBar progressBar;
    public Drawable primaryIdleBackground;
    public Drawable primaryActiveBackground;
    public Drawable primaryDisabledBackground;
    public Drawable secondaryIdleBackground;
    public Drawable secondaryActiveBackground;
    public Drawable secondaryDisabledBackground;
    public Drawable idleBackground;
    public Drawable activeBackground;
    public View firstRow;
    public View secondRow;
    public View thirdRow;
    public View fourthRow;

    /**
     * This field is optional; notifyChanged does nothing while it is null.
     */
    public ModeButtonGroup listener;

    /**
     * Set once in the constructor and passed to TextSpacing.abbreviate as its second argument.
     */
    private int kind;
    /**
     * fullText holds the abbreviated form shown in valueView. shortText holds the whole value
     * after space conversion and is used as the tooltip.
     */
    String fullText;
    String shortText;

    // state
    public int mode;
    /**
     * Starts true, so the controls task enables everything until setActive(false) is called.
     */
    public boolean active = true;
    boolean highlighted;

    public ProgressStrip(int program) {
        super();
        kind = program;
    }

    public void notifyChanged() {
        if (listener != null) {
            listener.refreshAll();
        }
    }

    public boolean isFirstMode() {
        return (mode == 0);
    }

    public void setMode(int newMode) {
        mode = newMode;

        // Posts only the controls task, because the value background does not depend on mode.
        primaryButton.post(updateControlsTask);
    }

    public void setActive(boolean value) {
        active = value;

        // Both tasks are posted, because the controls and the value background both depend on
        // active.
        primaryButton.post(updateControlsTask);
        valueView.post(updateBackgroundTask);
    }

    public void setHighlighted(boolean value) {
        highlighted = value;
        valueView.post(updateBackgroundTask);
    }

    public void commitShortText() {
        // Sets a tooltip only when the displayed text differs from the spaced full value, for
        // example when abbreviation cut it. Before any call to setFullText, fullText is null and
        // nothing happens.
        if ((fullText != null) && (!fullText.equals(shortText))) {
            valueView.setToolTipMessage(shortText);
        }
    }

    public void setFullText(String value) {
        fullText = TextSpacing.abbreviate(value, kind, "..");
        shortText = TextSpacing.toSpecialSpaces(value);

        valueView.post(updateTextTask);
    }

    private Runnable updateTextTask = new Runnable() {
        public void run() {
            valueView.setText(fullText);
        }
    };

    Runnable updateBackgroundTask = new Runnable() {
        public void run() {
            // The active background needs highlighted and active both true; any other combination
            // uses idleBackground.
            Drawable newBackground = highlighted && active ? activeBackground
                    : idleBackground;

            valueView.setBackground(newBackground);
        }
    };

    private Runnable updateControlsTask = new Runnable() {
        public void run() {
            if (active) {
                primaryButton.setEnabled(true);
                secondaryButton.setEnabled(true);
                progressBar.setEnabled(true);

                // If the strip is active and mode is neither 0 nor 1, the buttons are enabled but
                // their backgrounds and the row visibilities keep whatever was last set.
                if (mode == 0) {
                    primaryButton.setBackground(primaryActiveBackground);
                    primaryButton.setVirtualOn(true);
                    secondaryButton.setBackground(secondaryIdleBackground);
                    secondaryButton.setVirtualOn(false);

                    firstRow.setVisibility(View.VISIBLE);
                    secondRow.setVisibility(View.VISIBLE);
                    thirdRow.setVisibility(View.GONE);
                    fourthRow.setVisibility(View.GONE);
                }
                else if (mode == 1) {
                    primaryButton.setBackground(primaryIdleBackground);
                    primaryButton.setVirtualOn(false);
                    secondaryButton.setBackground(secondaryActiveBackground);
                    secondaryButton.setVirtualOn(true);

                    firstRow.setVisibility(View.GONE);
                    secondRow.setVisibility(View.GONE);
                    thirdRow.setVisibility(View.VISIBLE);
                    fourthRow.setVisibility(View.VISIBLE);
                }
            }
            else {
                primaryButton.setEnabled(false);
                primaryButton.setBackground(primaryDisabledBackground);
                primaryButton.setVirtualOn(false);
                secondaryButton.setEnabled(false);
                secondaryButton.setBackground(secondaryDisabledBackground);
                secondaryButton.setVirtualOn(false);
                progressBar.setEnabled(false);
                // Clears the bar so that a disabled strip shows no leftover progress.
                progressBar.setProgress(0);

                firstRow.setVisibility(View.VISIBLE);
                secondRow.setVisibility(View.VISIBLE);
                thirdRow.setVisibility(View.GONE);
                fourthRow.setVisibility(View.GONE);
            }
        }
    };
}
