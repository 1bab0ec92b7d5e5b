/*
 * Drives one text button whose background comes from an active trio (bgActiveA, B and C), filled
 * from one of two drawable sets by selectSet. setLabel and setButtonEnabled pick the current
 * background from that trio using altMode and labelAlt, or bgAltA when the button is disabled, and
 * then post a refresh. selectSet posts nothing itself, so a switch of set shows only on the next
 * setLabel or setButtonEnabled. Until selectSet runs, the active trio is null.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.ReleaseAwareTextButton;

public class LabelButtonState extends BasePanel {
    boolean buttonEnabled;
    public ReleaseAwareTextButton labelButton;
    public Drawable bgDefaultA;
    public Drawable bgAltA;
    public Drawable bgAltB;
    public Drawable bgAltC;
    public Drawable bgDefaultB;
    public Drawable bgAltD;
    public Drawable bgAltE;
    Drawable currentBg;
    /**
     * Active trio filled by selectSet: A is for normal mode, B for alt mode with plain text, and C
     * for alt mode with alt text.
     */
    Drawable bgActiveA;
    Drawable bgActiveB;
    Drawable bgActiveC;
    String labelText;
    boolean labelAlt;
    boolean altMode;
    boolean useFirstSet;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            labelButton.setEnabled(buttonEnabled);
            labelButton.setText(labelText);
            labelButton.setBackground(currentBg);
        }
    };

    public void applyDefaultSet() {
        selectSet(useFirstSet);
    }

    /**
     * For example, setLabel(true, "X", true) on an enabled button shows bgActiveC with the text
     * "X". On a disabled button, the text and labelAlt are dropped and bgAltA is shown. The posted
     * Runnable sets the background and text but not the enabled state.
     */
    public void setLabel(boolean altMode, String text, boolean altText) {
        this.altMode = altMode;
        if (buttonEnabled) {
            if (altMode) {
                if (altText) {
                    currentBg = bgActiveC;
                } else {
                    currentBg = bgActiveB;
                }
            } else {
                currentBg = bgActiveA;
            }
            labelText = text;
            labelAlt = altText;
        } else {
            currentBg = bgAltA;
            labelText = null;
            labelAlt = false;
        }
        labelButton.post(resetRunnable);
    }

    private Runnable resetRunnable =new  Runnable() {

        @Override
        public void run() {
            labelButton.setBackground(currentBg);
            labelButton.setText(labelText);
        }
    };

    /**
     * When enabling, it reuses altMode and labelAlt from the last setLabel but does not restore
     * text cleared by an earlier disable. Its Runnable also pushes the enabled flag.
     */
    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        if (enabled) {
            if (altMode) {
                if (labelAlt) {
                    currentBg = bgActiveC;
                } else {
                    currentBg = bgActiveB;
                }
            } else {
                currentBg = bgActiveA;
            }
        } else {
            labelText = null;
            currentBg = bgAltA;
        }
        labelButton.post(refreshRunnable);
    }

    /**
     * useFirst maps the trio to bgDefaultA, bgAltB and bgAltD; otherwise to bgDefaultB, bgAltC and
     * bgAltE.
     */
    public void selectSet(boolean useFirst) {
        useFirstSet = useFirst;
        if (useFirst) {
            bgActiveA = bgDefaultA;
            bgActiveB = bgAltB;
            bgActiveC = bgAltD;
        } else {
            bgActiveA = bgDefaultB;
            bgActiveB = bgAltC;
            bgActiveC = bgAltE;
        }
    }
}
