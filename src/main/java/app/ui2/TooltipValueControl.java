/*
 * Shows a value with a tooltip next to a button whose background is chosen from flags, extended
 * mode, pressed state and disabled state. setFlags and release recompute the background through
 * updateBackground. press puts on a temporary pressed look until release. setEnabledState
 * overrides the background with the disabled look and re-enables through updateBackground.
 * setDisplayText stores a shortened display text and a separate tooltip text. Widget changes are
 * posted to the UI thread except in showTooltip, which calls the view directly.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;

import app.util.TextSpacing;

public class TooltipValueControl extends BasePanel {
    public DynamicSolidTwWithToolTip valueView;
    public CustomButton button;
    public Drawable plainOff;
    public Drawable plainOn;
    public Drawable secondaryFlagOff;
    public Drawable primaryFlagOff;
    public Drawable secondaryFlagOn;
    public Drawable primaryFlagOn;
    public Drawable extendedOff;
    public Drawable extendedPrimaryOff;
    public Drawable extendedSecondaryOff;
    public Drawable extendedPrimaryOn;
    public Drawable extendedSecondaryOn;
    public Drawable extendedTertiaryOn;
    public Drawable pressedDefault;
    public Drawable disabledState;
    public Drawable enabledHighlight;
    public Drawable disabledBackground;
    boolean highlighted;
    boolean virtualOn;
    Drawable currentBackground;
    public boolean enabled;
    String displayText;
    String tooltipText;
    /**
     * Makes press and release work as a pair: a second press before release, or a release with no
     * press, changes nothing.
     */
    private boolean pressed = false;
    private boolean secondaryFlag;
    private boolean primaryFlag;
    private boolean tertiaryFlag;
    private boolean extendedMode;
    private boolean disabled;
    /**
     * The limit passed to TextSpacing.abbreviate for the display text; it is set only by the
     * constructor.
     */
    private int maxLength;

    private Runnable enabledRunnable = new Runnable() {
        @Override
        public void run() {
            button.setEnabled(enabled);
        }
    };

    private Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            button.setBackground(currentBackground);
            button.setVirtualOn(virtualOn);
        }
    };

    /**
     * Shows enabledHighlight only when highlighted and enabled are both true, so disabling removes
     * the highlight look even if highlighted stays true.
     */
    private Runnable highlightRunnable = new Runnable() {
        @Override
        public void run() {
            Drawable d = highlighted && enabled ? enabledHighlight : disabledBackground;
            valueView.setBackground(d);
        }
    };

    private Runnable textRunnable = new Runnable() {
        @Override
        public void run() {
            valueView.setText(displayText);
        }
    };

    public TooltipValueControl(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * In extended mode while the button reports itself pressed, the plain on or off look is used,
     * chosen by tertiaryFlag; otherwise pressedDefault is used. virtualOn is left at its previous
     * value.
     */
    public void press() {
        if (!pressed) {
            pressed = true;
            if (extendedMode && button.isPressed()) {
                currentBackground = tertiaryFlag ? plainOn : plainOff;
            } else {
                currentBackground = pressedDefault;
            }
            button.post(backgroundRunnable);
        }
    }

    public void release() {
        if (pressed) {
            pressed = false;
            updateBackground();
        }
    }

    public void setFlags(boolean primary, boolean secondary, boolean tertiary, boolean extended) {
        primaryFlag = primary;
        secondaryFlag = secondary;
        tertiaryFlag = tertiary;
        extendedMode = extended;
        updateBackground();
    }

    public void setHighlighted(boolean flag) {
        highlighted = flag;
        valueView.post(highlightRunnable);
    }

    /**
     * Disabling sets disabledState directly and does not change virtualOn; enabling clears
     * disabled before updateBackground runs, so the flag-based look comes back.
     */
    public void setEnabledState(boolean active) {
        enabled = active;
        disabled = !active;
        if (active) {
            updateBackground();
        } else {
            currentBackground = disabledState;
            button.post(backgroundRunnable);
        }
        button.post(enabledRunnable);
        valueView.post(highlightRunnable);
    }

    /**
     * Runs on the caller's thread. It sets the tooltip only when the two TextSpacing results
     * differ, and does nothing before the first setDisplayText because displayText is still null.
     */
    public void showTooltip() {
        if (displayText != null && !displayText.equals(tooltipText)) {
            valueView.setToolTipMessage(tooltipText);
        }
    }

    /**
     * Primary wins over secondary, which wins over tertiary alone; tertiary then picks the on or
     * off variant. For example, extended mode with primary false, secondary true and tertiary true
     * gives extendedSecondaryOn. A disabled control always ends on disabledState, but virtualOn
     * still follows tertiaryFlag.
     */
    void updateBackground() {
        if (extendedMode) {
            if (primaryFlag) {
                currentBackground = tertiaryFlag ? extendedPrimaryOn : extendedPrimaryOff;
            } else if (secondaryFlag) {
                currentBackground = tertiaryFlag ? extendedSecondaryOn : extendedSecondaryOff;
            } else if (tertiaryFlag) {
                currentBackground = extendedTertiaryOn;
            } else {
                currentBackground = extendedOff;
            }
        } else {
            if (primaryFlag) {
                currentBackground = tertiaryFlag ? primaryFlagOn : primaryFlagOff;
            } else if (secondaryFlag) {
                currentBackground = tertiaryFlag ? secondaryFlagOn : secondaryFlagOff;
            } else if (tertiaryFlag) {
                currentBackground = plainOn;
            } else {
                currentBackground = plainOff;
            }
        }
        if (disabled) {
            currentBackground = disabledState;
        }
        virtualOn = tertiaryFlag;
        button.post(backgroundRunnable);
    }

    /**
     * Both texts come from the raw input: the display text is shortened to maxLength, and the
     * tooltip text is built separately for showTooltip to compare against.
     */
    public void setDisplayText(String t) {
        displayText = TextSpacing.abbreviate(t, maxLength, "..");
        tooltipText = TextSpacing.toSpecialSpaces(t);
        valueView.post(textRunnable);
    }
}
