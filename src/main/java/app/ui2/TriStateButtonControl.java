/*
 * Puts one button into one of three fixed looks, each made of a background, a label and a virtual
 * on flag. Only the second look sets the button on. Each look is stored in three pending fields,
 * and one posted Runnable applies all three together on the UI thread.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

public class TriStateButtonControl extends BasePanel {
    public CustomButton button;
    public Drawable firstBackground;
    public Drawable secondBackground;
    public Drawable thirdBackground;
    public String firstLabel;
    public String secondLabel;
    public String thirdLabel;
    Drawable pendingBackground;
    CharSequence pendingText;
    boolean pendingVirtualOn;

    private Runnable applyRunnable = new Runnable() {
        @Override
        public void run() {
            button.setBackground(pendingBackground);
            button.setText(pendingText);
            button.setVirtualOn(pendingVirtualOn);
        }
    };

    public TriStateButtonControl() {
    }

    public void showFirst() {
        applyState(firstBackground, firstLabel, false);
    }

    public void showSecond() {
        applyState(secondBackground, secondLabel, true);
    }

    public void showThird() {
        applyState(thirdBackground, thirdLabel, false);
    }

    /**
     * The pending fields are read when the Runnable runs, so showFirst followed by showThird
     * before it runs applies the third look twice.
     */
    void applyState(Drawable background, CharSequence label, boolean virtualOn) {
        pendingBackground = background;
        pendingText = label;
        pendingVirtualOn = virtualOn;
        button.post(applyRunnable);
    }
}
