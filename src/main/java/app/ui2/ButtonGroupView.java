/*
 * Holds three mutually exclusive buttons, an icon button, a label button and several toggles, each
 * with the drawables or texts it can show. Each public setter stores the wanted value in a field
 * and posts a Runnable to the target view, so the visible change happens later on that view's
 * message queue. Each Runnable reads its field when it runs, not when it is posted, so two quick
 * calls both end up applying the latest value. The toggle setters also compare against the cached
 * value and post nothing when it is unchanged. setMode turns one number into the pair of stage
 * toggles.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

@SuppressWarnings("ucd")
public class ButtonGroupView extends BasePanel
{
    /**
     * Its message queue also carries the state change for all three buttons, because
     * setButtonState posts there.
     */
    public CustomButton firstButton;

    /**
     * The first button's selected and unselected backgrounds; applyButtonState swaps between them,
     * and the second and third pairs work the same way.
     */
    public Drawable firstOnBackground;
    public Drawable firstOffBackground;

    public CustomButton secondButton;

    public Drawable secondOnBackground;
    public Drawable secondOffBackground;

    public CustomButton thirdButton;

    public Drawable thirdOnBackground;
    public Drawable thirdOffBackground;

    public DynamicTextView topText;
    public DynamicTextView bottomText;

    public CustomButton iconButton;

    /**
     * Backgrounds for the icon button, chosen by index 0 to 6 in applyIcon.
     */
    public Drawable iconDrawable0;
    public Drawable iconDrawable1;
    public Drawable iconDrawable2;
    public Drawable iconDrawable3;
    public Drawable iconDrawable4;
    public Drawable iconDrawable5;
    public Drawable iconDrawable6;

    public CustomButton labelButton;

    /**
     * Texts for the label button, chosen by index 1 to 16 in applyLabel; no index selects a label
     * for 0.
     */
    public CharSequence firstLabel;
    public CharSequence secondLabel;
    public CharSequence thirdLabel;
    public CharSequence fourthLabel;
    public CharSequence fifthLabel;
    public CharSequence sixthLabel;
    public CharSequence seventhLabel;
    public CharSequence eighthLabel;
    public CharSequence ninthLabel;
    public CharSequence tenthLabel;
    public CharSequence eleventhLabel;
    public CharSequence twelfthLabel;
    public CharSequence thirteenthLabel;
    public CharSequence fourteenthLabel;
    public CharSequence fifteenthLabel;
    public CharSequence sixteenthLabel;

    public CustomToggleButton extraToggle;

    /**
     * Cached wanted state of extraToggle, compared in setExtraToggle to skip repeats; it is set
     * before the toggle itself changes.
     */
    public boolean extraToggleChecked;
    /**
     * Written by the setters and read only when the matching Runnable runs, so only the last value
     * written before the run is applied.
     */
    int pendingButtonState;
    int pendingIconIndex;
    int pendingLabelIndex;
    public CustomToggleButton firstStageToggle;
    public boolean firstStageChecked;
    public CustomToggleButton secondStageToggle;
    public boolean secondStageChecked;
    public CustomToggleButton modeToggle;
    public boolean modeValue;

    /**
     * Reads pendingButtonState at run time instead of capturing it, so the same instance can be
     * posted again and again.
     */
    private Runnable buttonStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            applyButtonState(pendingButtonState);
        }
    };

    private Runnable iconRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            applyIcon(pendingIconIndex);
        }
    };

    private Runnable labelRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            applyLabel(pendingLabelIndex);
        }
    };

    private Runnable extraToggleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            extraToggle.setChecked(extraToggleChecked);
        }
    };

    private Runnable firstStageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            firstStageToggle.setChecked(firstStageChecked);
        }
    };

    private Runnable secondStageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            secondStageToggle.setChecked(secondStageChecked);
        }
    };

    private Runnable modeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            modeToggle.setChecked(modeValue);
        }
    };

    /**
     * Only indexes 3 and 4 limit the button to one line; every other handled index allows two. For
     * example, applyLabel(3) shows thirdLabel on one line and applyLabel(5) shows fifthLabel on up
     * to two. Indexes outside 1 to 16, including 0, leave text and line count unchanged.
     */
    void applyLabel(int index)
    {
        switch(index)
        {
        case 1:
            labelButton.setText(firstLabel);
            labelButton.setMaxLines(2);
            break;
        case 2:
            labelButton.setText(secondLabel);
            labelButton.setMaxLines(2);
            break;
        case 3:
            labelButton.setText(thirdLabel);
            labelButton.setMaxLines(1);
            break;
        case 4:
            labelButton.setText(fourthLabel);
            labelButton.setMaxLines(1);
            break;
        case 5:
            labelButton.setText(fifthLabel);
            labelButton.setMaxLines(2);
            break;
        case 6:
            labelButton.setText(sixthLabel);
            labelButton.setMaxLines(2);
            break;
        case 7:
            labelButton.setText(seventhLabel);
            labelButton.setMaxLines(2);
            break;
        case 8:
            labelButton.setText(eighthLabel);
            labelButton.setMaxLines(2);
            break;
        case 9:
            labelButton.setText(ninthLabel);
            labelButton.setMaxLines(2);
            break;
        case 10:
            labelButton.setText(tenthLabel);
            labelButton.setMaxLines(2);
            break;
        case 11:
            labelButton.setText(eleventhLabel);
            labelButton.setMaxLines(2);
            break;
        case 12:
            labelButton.setText(twelfthLabel);
            labelButton.setMaxLines(2);
            break;
        case 13:
            labelButton.setText(thirteenthLabel);
            labelButton.setMaxLines(2);
            break;
        case 14:
            labelButton.setText(fourteenthLabel);
            labelButton.setMaxLines(2);
            break;
        case 15:
            labelButton.setText(fifteenthLabel);
            labelButton.setMaxLines(2);
            break;
        case 16:
            labelButton.setText(sixteenthLabel);
            labelButton.setMaxLines(2);
            break;
        }
    }

    /**
     * Stores the index and posts labelRunnable, so the text change runs later on the label
     * button's message queue.
     */
    public void setLabelIndex(int index)
    {
        pendingLabelIndex = index;
        labelButton.post(labelRunnable);
    }

    /**
     * Indexes outside 0 to 6 leave the current background in place.
     */
    void applyIcon(int index)
    {
        switch(index)
        {
        case 0:
            iconButton.setBackground(iconDrawable0);
            break;
        case 1:
            iconButton.setBackground(iconDrawable1);
            break;
        case 2:
            iconButton.setBackground(iconDrawable2);
            break;
        case 3:
            iconButton.setBackground(iconDrawable3);
            break;
        case 4:
            iconButton.setBackground(iconDrawable4);
            break;
        case 5:
            iconButton.setBackground(iconDrawable5);
            break;
        case 6:
            iconButton.setBackground(iconDrawable6);
            break;
        }
    }

    public void setIconIndex(int index)
    {
        pendingIconIndex = index;
        iconButton.post(iconRunnable);
    }

    /**
     * Posts through firstButton even though the Runnable updates all three buttons.
     */
    public void setButtonState(int state)
    {
        pendingButtonState = state;
        firstButton.post(buttonStateRunnable);
    }

    /**
     * Acts like a radio group: the selected button gets its on background and virtual on, and the
     * other two get their off backgrounds and virtual off. For example, state 1 lights only
     * secondButton. Any state other than 0, 1 or 2 changes nothing.
     */
    public void applyButtonState(int state)
    {
        switch(state)
        {
        case 0:
            firstButton.setBackground(firstOnBackground);
            secondButton.setBackground(secondOffBackground);
            thirdButton.setBackground(thirdOffBackground);
            firstButton.setVirtualOn(true);
            secondButton.setVirtualOn(false);
            thirdButton.setVirtualOn(false);
            break;
        case 1:
            firstButton.setBackground(firstOffBackground);
            secondButton.setBackground(secondOnBackground);
            thirdButton.setBackground(thirdOffBackground);
            firstButton.setVirtualOn(false);
            secondButton.setVirtualOn(true);
            thirdButton.setVirtualOn(false);
            break;
        case 2:
            firstButton.setBackground(firstOffBackground);
            secondButton.setBackground(secondOffBackground);
            thirdButton.setBackground(thirdOnBackground);
            firstButton.setVirtualOn(false);
            secondButton.setVirtualOn(false);
            thirdButton.setVirtualOn(true);
            break;
        }
    }

    /**
     * Returns early when the value equals the cached one, so repeated calls post nothing; the
     * cache changes at once, before the toggle is updated.
     */
    void setSecondStage(boolean b)
    {
        if(b == secondStageChecked) return;

        secondStageChecked = b;
        secondStageToggle.post(secondStageRunnable);
    }

    public void setModeToggle(boolean b)
    {
        if(b == modeValue) return;

        modeValue = b;
        modeToggle.post(modeRunnable);
    }

    void setFirstStage(boolean b)
    {
        if(b == firstStageChecked) return;

        firstStageChecked = b;
        firstStageToggle.post(firstStageRunnable);
    }

    public void setExtraToggle(boolean b)
    {
        if(b == extraToggleChecked) return;

        extraToggleChecked = b;
        extraToggle.post(extraToggleRunnable);
    }

    /**
     * Mode 1 checks only the first stage, mode 2 checks both, and every other value, including 0
     * and negatives, clears both. The default branch comes first, but cases 1 and 2 still match by
     * value.
     */
    public void setMode(int mode)
    {
        switch(mode)
        {
        default:
            setFirstStage(false);
            setSecondStage(false);
            break;
        case 1:
            setFirstStage(true);
            setSecondStage(false);
            break;
        case 2:
            setFirstStage(true);
            setSecondStage(true);
            break;
        }
    }
}
