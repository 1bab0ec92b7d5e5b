/*
 * Groups meters, spectrum and phase-scope views, two label arrays and a toggle; the only state
 * managed here is the toggle's checked state, which is set through a posted Runnable.
 */
package app.ui2;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.audio.view.SpectrumVisualizer;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;

public class VisualizerPanel extends BasePanel {

    public VerticalProgressBar levelMeter;
    public HorizontalProgressBar balanceMeter;
    public ReleaseAwareButton pressButton;
    public StereoPhaseScopeVisualizer phaseScope;
    public CustomToggleButton toggleButton;
    public SpectrumVisualizer spectrumLeft;
    public SpectrumVisualizer spectrumRight;

    /**
     * Both arrays are null until assigned.
     */
    public DynamicTextView[] valueLabels;
    public DynamicTextView[] nameLabels;

    public boolean checked;

    public int selected = -1;

    private Runnable checkedUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads checked when it runs, so only the newest value reaches the button.
            toggleButton.setChecked(checked);
        }
    };

    public void setToggleChecked(boolean checked) {
        // Skips the post when checked is unchanged; because checked starts false, a first call
        // with false posts nothing.
        if (checked != this.checked) {
            this.checked = checked;
            toggleButton.post(checkedUpdater);
        }
    }
}
