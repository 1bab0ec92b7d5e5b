/*
 * Groups a channel's widgets (sub-panels, sliders, XY pads, texts, buttons and toggles) under one
 * panel and drives the title, a step button, an action button and five toggles. Each setter stores
 * its value in a field and posts a Runnable to the affected view; the Runnable reads the field
 * when it runs on that view's message queue. Toggle setters cache the checked state and skip
 * unchanged values. The title is shortened on the calling side with the length limit given to the
 * constructor, so the posted Runnable only sets the text.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.TextSpacing;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.xypad.XyPad;

@SuppressWarnings("ucd")
public class ChannelPanel extends BasePanel
{
    public ButtonGroupView buttonGroup;
    public VerticalSeekBar buttonGroupFirstSlider;
    public VerticalSeekBar buttonGroupSecondSlider;

    public SlotControlView slotControl;
    public VerticalSeekBar slotFirstSlider;
    public VerticalSeekBar slotSecondSlider;
    public VerticalSeekBar slotThirdSlider;

    public LabelButtonPanel firstLabelPanel;
    public LabelButtonPanel secondLabelPanel;
    public ButtonStatePanel buttonStatePanel;
    public VerticalSeekBar labelPanelFirstSlider;
    public VerticalSeekBar labelPanelSecondSlider;
    public HorizontalSeekBar labelPanelFirstHorizontalSlider;
    public HorizontalSeekBar labelPanelSecondHorizontalSlider;

    public ButtonBarPanel buttonBar;
    public VerticalSeekBar buttonBarSlider;
    public HorizontalSeekBar buttonBarHorizontalSlider;

    public ButtonGridControl firstButtonGrid;
    public XyPad xyPad;
    public VerticalSeekBar firstGridFirstSlider;
    public VerticalSeekBar firstGridSecondSlider;

    public StateButtonControl firstStateControl;
    public VerticalSeekBar firstControlFirstSlider;
    public VerticalSeekBar firstControlSecondSlider;
    public VerticalSeekBar firstControlThirdSlider;
    public VerticalSeekBar firstControlFourthSlider;
    public VerticalSeekBar firstControlFifthSlider;

    public ButtonGridControl secondButtonGrid;
    public XyPad xyPadAlt;
    public VerticalSeekBar secondGridFirstSlider;
    public VerticalSeekBar secondGridSecondSlider;

    public StateButtonControl secondStateControl;
    public VerticalSeekBar secondControlFirstSlider;
    public VerticalSeekBar secondControlSecondSlider;
    public VerticalSeekBar secondControlThirdSlider;
    public VerticalSeekBar secondControlFourthSlider;
    public VerticalSeekBar secondControlFifthSlider;

    public StateButtonControl thirdStateControl;
    public VerticalSeekBar thirdControlFirstSlider;
    public VerticalSeekBar thirdControlSecondSlider;
    public VerticalSeekBar thirdControlThirdSlider;
    public VerticalSeekBar thirdControlFourthSlider;
    public VerticalSeekBar thirdControlFifthSlider;

    public View rootView;

    public DynamicTextView titleText;

    /**
     * lastTitle keeps the string last passed to setTitle, for the repeat check, and titleValue
     * keeps the shortened text that postTitle shows.
     */
    String lastTitle;
    String titleValue;

    public CustomToggleButton firstToggle;
    public VerticalSeekBar firstSectionFirstSlider;
    public VerticalSeekBar firstSectionSecondSlider;
    public DynamicTextView firstSectionFirstText;
    public DynamicTextView firstSectionSecondText;
    public VerticalSeekBar firstSectionThirdSlider;
    public DynamicTextView firstSectionThirdText;

    /**
     * applyStep uses drawableStep0 only at level 0 and drawableStep1 at both levels 1 and 2, with
     * one text per level.
     */
    public CustomButton stepButton;
    public Drawable drawableStep0;
    public Drawable drawableStep1;
    public CharSequence textStep0;
    public CharSequence textStep1;
    public CharSequence textStep2;

    public CustomToggleButton secondToggle;
    public VerticalSeekBar secondSectionFirstSlider;
    public DynamicTextView secondSectionFirstText;
    public VerticalSeekBar secondSectionSecondSlider;
    public DynamicTextView secondSectionSecondText;

    /**
     * applyRow uses drawableOff with textOff for row -1 and drawableOn with one of the three step
     * labels for rows 0 to 2.
     */
    public CustomButton actionButton;
    public Drawable drawableOff;
    public Drawable drawableOn;
    public CharSequence textOff;
    public CharSequence textStep0Label;
    public CharSequence textStep1Label;
    public CharSequence textStep2Label;

    public LabelSelector labelSelector;
    public VerticalSeekBar labelSelectorSlider;
    public CustomToggleButton thirdToggle;
    public CustomToggleButton fourthToggle;
    public CustomToggleButton fifthToggle;

    private Runnable postTitle = new Runnable()
    {
        @Override
        public void run()
        {
            titleText.setText(titleValue);
        }
    };

    private Runnable postRow = new Runnable()
    {
        @Override
        public void run()
        {
            applyRow(pendingRowIndex);
        }
    };

    /**
     * Written by setRowIndex and read by postRow when it runs, so only the latest index is
     * applied.
     */
    int pendingRowIndex;

    /**
     * Rows 0, 1 and 2 differ only in the label shown; all three use the on background and virtual
     * on. Row -1 switches to the off look. Any other value leaves the button unchanged.
     */
    void applyRow(int index)
    {
        switch(index)
        {
        case 0:
            actionButton.setBackground(drawableOn);
            actionButton.setText(textStep0Label);
            actionButton.setVirtualOn(true);
            break;
        case 1:
            actionButton.setBackground(drawableOn);
            actionButton.setText(textStep1Label);
            actionButton.setVirtualOn(true);
            break;
        case 2:
            actionButton.setBackground(drawableOn);
            actionButton.setText(textStep2Label);
            actionButton.setVirtualOn(true);
            break;
        case -1:
            actionButton.setBackground(drawableOff);
            actionButton.setText(textOff);
            actionButton.setVirtualOn(false);
            break;
        }
    }

    /**
     * Field initializers, including the Runnables declared below this constructor, run before its
     * body, so every Runnable exists once construction ends.
     */
    public ChannelPanel(int maxLength)
    {
        this.maxLength = maxLength;
    }

    private Runnable postFirstToggle = new Runnable()
    {
        @Override
        public void run()
        {
            firstToggle.setChecked(firstToggleChecked);
        }
    };

    /**
     * Maximum title length passed to TextSpacing.abbreviate in setTitle.
     */
    private int maxLength;

    /**
     * Compares by reference with ==, so an equal String held in a different object still counts as
     * new and posts again. The shortening happens here, before posting.
     */
    public void setTitle(String s)
    {
        // lastTitle starts as null, so a first call with null returns here and posts nothing.
        if(s==lastTitle) return;

        titleValue = TextSpacing.abbreviate(s, maxLength, "..");
        lastTitle = s;

        titleText.post(postTitle);
    }

    int pendingStepLevel;

    private Runnable postStep = new Runnable()
    {
        @Override
        public void run()
        {
            applyStep(pendingStepLevel);
        }
    };

    /**
     * Level 0 shows the off look; levels 1 and 2 share the on background and virtual on, and only
     * level 2 allows a two-line label. Other values change nothing.
     */
    void applyStep(int index)
    {
        switch(index)
        {
        case 0:
            stepButton.setBackground(drawableStep0);
            stepButton.setText(textStep0);
            stepButton.setMaxLines(1);
            stepButton.setVirtualOn(false);
            break;
        case 1:
            stepButton.setBackground(drawableStep1);
            stepButton.setText(textStep1);
            stepButton.setMaxLines(1);
            stepButton.setVirtualOn(true);
            break;
        case 2:
            stepButton.setBackground(drawableStep1);
            stepButton.setText(textStep2);
            stepButton.setMaxLines(2);
            stepButton.setVirtualOn(true);
            break;
        }
    }

    /**
     * Posts through stepButton so the change runs on its message queue; only the last stored level
     * is applied.
     */
    public void setStepIndex(int index)
    {
        pendingStepLevel = index;
        stepButton.post(postStep);
    }

    public void setRowIndex(int index)
    {
        pendingRowIndex = index;
        actionButton.post(postRow);
    }

    /**
     * Cached wanted state of firstToggle; it changes before the toggle does.
     */
    public boolean firstToggleChecked;

    public void setFirstToggle(boolean b)
    {
        if(b == firstToggleChecked) return;
        firstToggleChecked = b;
        firstToggle.post(postFirstToggle);
    }

    private Runnable postSecondToggle = new Runnable()
    {
        @Override
        public void run()
        {
            secondToggle.setChecked(secondToggleChecked);
        }
    };

    public boolean secondToggleChecked;

    /**
     * Same skip-if-unchanged pattern as setFirstToggle.
     */
    public void setSecondToggle(boolean b)
    {
        if(b == secondToggleChecked) return;
        secondToggleChecked = b;
        secondToggle.post(postSecondToggle);
    }

    private Runnable postFourthToggleEnabled = new Runnable()
    {
        @Override
        public void run()
        {
            fourthToggle.setEnabled(fourthToggleEnabled);
        }
    };

    public boolean fourthToggleEnabled;

    /**
     * Unlike the checked setters, this has no equality check, so every call posts the enabled
     * update.
     */
    public void setFourthToggleEnabled(boolean b)
    {
        fourthToggleEnabled = b;
        fourthToggle.post(postFourthToggleEnabled);
    }

    private Runnable postFourthToggle = new Runnable()
    {
        @Override
        public void run()
        {
            fourthToggle.setChecked(fourthToggleChecked);
        }
    };

    public boolean fourthToggleChecked;

    /**
     * Skips unchanged values; the checked state is cached apart from fourthToggleEnabled, so
     * disabling the toggle does not clear it.
     */
    public void setFourthToggle(boolean b)
    {
        if(b== fourthToggleChecked) return;
        fourthToggleChecked = b;
        fourthToggle.post(postFourthToggle);
    }

    private Runnable postThirdToggle = new Runnable()
    {
        @Override
        public void run()
        {
            thirdToggle.setChecked(thirdToggleChecked);
        }
    };

    public boolean thirdToggleChecked;

    /**
     * Same pattern: cache the value, then post only on a change.
     */
    public void setThirdToggle(boolean b)
    {
        if(b == thirdToggleChecked) return;
        thirdToggleChecked = b;
        thirdToggle.post(postThirdToggle);
    }

    private Runnable postFifthToggle = new Runnable()
    {
        @Override
        public void run()
        {
            fifthToggle.setChecked(fifthToggleChecked);
        }
    };

    public boolean fifthToggleChecked;

    /**
     * Same skip-if-unchanged pattern, posting to fifthToggle.
     */
    public void setFifthToggle(boolean b)
    {
        if(b == fifthToggleChecked) return;
        fifthToggleChecked = b;
        fifthToggle.post(postFifthToggle);
    }
}
