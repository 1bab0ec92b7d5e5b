/*
 * Pairs a toggle with a press button and mirrors a cached checked flag onto the toggle by posting
 * to it, skipping calls that repeat the cached value.
 */
package app.ui2;

import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

@SuppressWarnings("ucd")
public class ToggleHolder extends BasePanel
{
    public CustomToggleButton toggle;
    public ReleaseAwareButton pressButton;
    public boolean checked;
    private Runnable postChecked = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.setChecked(checked);
        }
    };

    /**
     * Starts at -1 until a caller assigns it.
     */
    public int index = -1;

    public void setChecked(boolean b)
    {
        if(b == checked) return;

        checked = b;
        toggle.post(postChecked);
    }
}
