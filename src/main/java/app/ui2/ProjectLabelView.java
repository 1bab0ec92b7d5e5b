/*
 * Shows one project row: a name, a numbered version text, a toggle with its own background, and an
 * action button whose look depends on two flags. Setters store values in fields and post Runnables
 * to the views, and each Runnable reads those fields when it runs. The enabled and selected flags
 * are shared: updateAction reads both, and updateCaption reads selected.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.RoundingUtils;

import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

@SuppressWarnings("ucd")
public class ProjectLabelView extends BasePanel
{
    public Drawable toggleOnBackground;
    public Drawable toggleOffBackground;

    public View container;

    public CustomPaddingButton actionButton;

    public DynamicTextView toggleText;
    public String offText;
    public String onText;

    public DynamicTextView nameText;
    public DynamicTextView numberText;

    public CustomToggleButton toggle;
    public boolean checkedState;

    public Drawable onBackground;
    public Drawable offBackground;
    public Drawable altOnBackground;
    public Drawable altOffBackground;

    public String labelOn;
    public String labelOff;

    /**
     * setSelected changes selected but posts only the caption, so the action button reflects the
     * new value on the next setActionState.
     */
    boolean enabled;
    boolean selected;
    boolean highlighted;

    String projectName;
    int indexNumber;
    float versionValue;

    /**
     * Picks one of four backgrounds: enabled chooses between the on and off pairs, and selected
     * chooses the alternate drawable within a pair.
     */
    private Runnable updateAction = new Runnable()
    {
        @Override
        public void run()
        {
            if(enabled)
            {
                Drawable d = selected?altOnBackground:onBackground;
                actionButton.setBackground(d);
                actionButton.setText(labelOn);
            }
            else
            {
                Drawable d = selected?altOffBackground:offBackground;
                actionButton.setBackground(d);
                actionButton.setText(labelOff);
            }
        }
    };

    private Runnable updateCaption = new Runnable()
    {
        @Override
        public void run()
        {
            String s = selected?onText:offText;
            toggleText.setText(s);
        }
    };

    private Runnable updateName = new Runnable()
    {
        @Override
        public void run()
        {
            nameText.setText(projectName);
        }
    };

    /**
     * Reused on every number update instead of building a new string each time.
     */
    StringBuffer numberBuffer = new StringBuffer();

    /**
     * Builds position plus one, a dot, and the rounded version plus one, then pads the fraction to
     * three digits. For example, if the buffer reads 1.1.5, the dot is third from the end, so one
     * zero is added, giving 1.1.50... no: two from end gets two zeros, three from end gets one, so
     * 1.1.5 becomes 1.1.500 and 1.1.25 becomes 1.1.250.
     */
    private Runnable updateNumber = new Runnable()
    {
        @Override
        public void run()
        {
            numberBuffer.delete(0, numberBuffer.length());
            numberBuffer.append(indexNumber+1);
            numberBuffer.append('.');
            numberBuffer.append(RoundingUtils.roundFloat(versionValue+1f, 3));
            int len = numberBuffer.length();
            if(numberBuffer.charAt(len-2)=='.')
            {
                numberBuffer.append('0');
                numberBuffer.append('0');
            }
            else if(numberBuffer.charAt(len-3)=='.')
            {
                numberBuffer.append('0');
            }

            numberText.setText(numberBuffer);
        }
    };

    private Runnable updateToggleBackground = new Runnable()
    {
        @Override
        public void run()
        {
            Drawable d = highlighted?toggleOnBackground:toggleOffBackground;
            toggle.setBackground(d);
        }
    };

    private Runnable updateToggle = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.setChecked(checkedState);
        }
    };

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Skips unchanged values; checkedState changes before the toggle does.
     */
    public void setToggle(boolean b)
    {
        if(b == checkedState) return;

        checkedState = b;
        toggle.post(updateToggle);
    }

    public void setActionState(boolean enabled, boolean selected)
    {
        this.enabled = enabled;
        this.selected = selected;
        actionButton.post(updateAction);
    }

    /**
     * Always posts, even when the value is unchanged.
     */
    public void setHighlighted(boolean b)
    {
        highlighted = b;
        toggle.post(updateToggleBackground);
    }

    /**
     * A null or empty name becomes a placeholder. Names longer than 25 characters keep their first
     * 22 plus three dots, so a 30-character name becomes 25 characters.
     */
    public void setProjectName(String s)
    {
        if(s==null || s.length()==0)
        {
            projectName = "<unnamed project>";
        }
        else
        {
            if(s.length()>25)
            {
                projectName = s.substring(0,22)+"...";
            }
            else
            {
                projectName = s;
            }
        }
        nameText.post(updateName);
    }

    /**
     * Stores both values, which updateNumber reads and formats when it runs.
     */
    public void setVersion(int position, float version)
    {
        this.indexNumber = position;
        this.versionValue = version;
        numberText.post(updateNumber);
    }

    public void setSelected(boolean b)
    {
        selected = b;
        toggleText.post(updateCaption);
    }
}
