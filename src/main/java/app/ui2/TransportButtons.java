/*
 * Drives a row of transport buttons: one state number sets which buttons are enabled or visible, a
 * highlight flag swaps the backgrounds of the next and third buttons, and two toggles mirror
 * cached flags. setPressed picks among three backgrounds for the press button, and
 * schedulePressReset returns it to the off background after a delay. Every visual change is posted
 * to a view, and each Runnable reads its shared fields when it runs.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

@SuppressWarnings("ucd")
public class TransportButtons extends BasePanel
{
    public CustomButton prevButton;
    public CustomButton nextButton;

    public boolean highlighted;
    public Drawable nextBackground;
    public Drawable nextHighlightBackground;

    public CustomButton thirdButton;

    public Drawable thirdBackground;
    public Drawable thirdHighlightBackground;

    public CustomButton fourthButton;
    public CustomButton fifthButton;
    public CustomPaddingButton firstPaddingButton;
    public CustomPaddingButton secondPaddingButton;
    public CustomToggleButton firstToggle;
    public boolean firstToggleChecked;
    public CustomToggleButton secondToggle;
    public boolean secondToggleChecked;

    public Drawable drawableOff;
    public Drawable drawableOn;

    public Drawable drawablePressed;

    public ReleaseAwareButton pressButton;

    /**
     * currentDrawable is chosen by setPressed and applied by updateBackground; state is set by
     * setState and read by updateState.
     */
    Drawable currentDrawable;
    int state;

    /**
     * After the delay in milliseconds, clearPressed sets the off background and clears pressed, so
     * a later setPressed(true) is not skipped as a repeat.
     */
    public void schedulePressReset(long delay)
    {
        pressButton.postDelayed(clearPressed, delay);
    }

    private Runnable updateState = new Runnable()
    {
        @Override
        public void run()
        {
            // State 0 disables prev; 3 disables fifth; 2 disables fourth; 1 hides next and shows
            // third instead. next and third are never visible at once in these states. Any other
            // value leaves everything as it was.
            switch(state)
            {
            case 0:
                prevButton.setEnabled(false);
                nextButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.GONE);
                fourthButton.setEnabled(true);
                fifthButton.setEnabled(true);
                break;
            case 3:
                prevButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.GONE);
                fourthButton.setEnabled(true);
                fifthButton.setEnabled(false);
                break;
            case 2:
                prevButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.GONE);
                fourthButton.setEnabled(false);
                fifthButton.setEnabled(true);
                break;
            case 1:
                prevButton.setEnabled(true);
                nextButton.setVisibility(View.GONE);
                thirdButton.setVisibility(View.VISIBLE);
                fourthButton.setEnabled(true);
                fifthButton.setEnabled(true);
                break;
            }
        }
    };

    /**
     * Posts through prevButton, although the Runnable touches all five buttons.
     */
    public void setState(int state)
    {
        this.state = state;
        prevButton.post(updateState);
    }

    private Runnable updateBackground = new Runnable()
    {
        @Override
        public void run()
        {
            pressButton.setBackground(currentDrawable);
        }
    };

    /**
     * Last requested press state; setPressed compares against it, and both setPressed(false) and
     * clearPressed reset it.
     */
    private boolean pressed = false;

    private Runnable clearPressed = new Runnable()
    {
        @Override
        public void run()
        {
            pressButton.setBackground(drawableOff);
            pressed = false;
        }
    };

    private Runnable updateFirstToggle = new Runnable()
    {
        @Override
        public void run()
        {
            firstToggle.setChecked(firstToggleChecked);
        }
    };

    private Runnable updateSecondToggle = new Runnable()
    {
        @Override
        public void run()
        {
            secondToggle.setChecked(secondToggleChecked);
        }
    };

    private Runnable updateHighlight = new Runnable()
    {
        @Override
        public void run()
        {
            Drawable d = highlighted?nextHighlightBackground:nextBackground;
            nextButton.setBackground(d);
            d = highlighted?thirdHighlightBackground:thirdBackground;
            thirdButton.setBackground(d);
        }
    };

    /**
     * The flag is stored even when nextButton is still null; in that case nothing is posted, and
     * the stored value is used by the next post.
     */
    public void setHighlight(boolean b)
    {
        this.highlighted = b;

        if(nextButton!=null)
        {
            nextButton.post(updateHighlight);
        }
    }

    /**
     * Posts only when the value changes; the cache updates before the toggle does.
     */
    public void setSecondToggle(boolean b)
    {
        if(b != this.secondToggleChecked)
        {
            this.secondToggleChecked = b;
            secondToggle.post(updateSecondToggle);
        }
    }

    public void setFirstToggle(boolean b)
    {
        if(b != this.firstToggleChecked)
        {
            this.firstToggleChecked = b;
            firstToggle.post(updateFirstToggle);
        }
    }

    /**
     * Acts only on a change. Turning on chooses drawablePressed if the button is already held
     * down, checked with the view's pressed state, and drawableOn otherwise; turning off chooses
     * drawableOff. The choice is made here, and the posted Runnable only applies currentDrawable.
     */
    public void setPressed(boolean b)
    {
        if(b != pressed)
        {
            if(b)
            {
                pressed = true;
                if(pressButton.isPressed())
                {
                    currentDrawable = drawablePressed;
                }
                else
                {
                    currentDrawable = drawableOn;
                }
            }
            else
            {
                pressed = false;
                currentDrawable = drawableOff;
            }
            pressButton.post(updateBackground);
        }
    }
}
