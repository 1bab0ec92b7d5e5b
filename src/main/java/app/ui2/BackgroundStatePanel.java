/*
 * Holds a toggle and two rows of views, one for keys and one for steps, and repaints them from
 * state kept in fields. Each setter stores the new state and posts a runnable to one of the views,
 * so the background changes happen when that view's message queue runs the runnable. The runnables
 * read the fields when they run, so several setter calls made before one runs show only the last
 * state.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomLinearLayout;
import com.jalvilix.android.common.view.CustomToggleButton;

public class BackgroundStatePanel extends BasePanel {

	public CustomLinearLayout container;
	public View[] keyViews;
	public CustomButton leftButton;
    public CustomButton rightButton;
    public View[] stepViews;
    public CustomToggleButton toggle;

    public boolean highlighted, checked;
    public Drawable onBackground, offBackground;
	public Drawable selectedKeyDrawable, unselectedKeyDrawable;
	public Drawable selectedStepDrawable, mutedStepDrawable, onDrawable, offDrawable, defaultDrawable;

	int selectedKey;
	int selectedStep;

	boolean stepMuted;
	boolean[] stepStates;

	public void setStep(int index, boolean muted, boolean[] states) {
		selectedStep = index;
		stepMuted = muted;
		stepStates = states;
        // stepViews must hold at least one view, since the update is posted through the first one.
        stepViews[0].post(stepUpdater);
	}

	public void setChecked(boolean checked) {
        // The update is only posted when the value changes, so repeated calls with the same state
        // cost nothing.
        if (checked != this.checked) {
            this.checked = checked;
            toggle.post(checkUpdater);
        }
	}

	public void setSelectedKey(int key) {
		selectedKey = key;
		// keyViews must hold at least one view. The runnable repaints every key, not just the old
		// and new selection.
		keyViews[0].post(keyUpdater);
	}

	private Runnable keyUpdater = new Runnable() {

		@Override
		public void run() {
			// Exactly one key gets the selected drawable when selectedKey is in range; a key index
			// outside 0..length-1 leaves every key unselected.
			int M = keyViews.length;
			for (int n = 0; n < M; n++) {
				keyViews[n].setBackground(n == selectedKey ? selectedKeyDrawable : unselectedKeyDrawable);
			}
		}
	};

	/**
	 * When muted, the selected step shows selectedStepDrawable and the others show
	 * mutedStepDrawable. Otherwise the selected step shows defaultDrawable and each other step
	 * shows onDrawable or offDrawable from stepStates[n]. For example, with 4 steps, step 1
	 * selected, not muted and states {true,false,false,true}, the drawables are on, default, off,
	 * on. stepStates is only read when not muted and must then be at least as long as stepViews.
	 */
	private Runnable stepUpdater = new Runnable() {

		@Override
		public void run() {
			int M = stepViews.length;
			View view;
			for (int n = 0; n < M; n++) {
                view = stepViews[n];
				if (n == selectedStep) {
                    view.setBackground(stepMuted ? selectedStepDrawable : defaultDrawable);
				} else {
					if (stepMuted) {
						view.setBackground(mutedStepDrawable);
					} else {
                        view.setBackground(stepStates[n] ? onDrawable : offDrawable);
					}
				}
			}
		}
	};

    private Runnable backgroundUpdater = new Runnable() {
        @Override
        public void run() {
            Drawable drawable = highlighted ? onBackground : offBackground;
            toggle.setBackground(drawable);
        }
    };

    private Runnable checkUpdater = new Runnable() {
        @Override
        public void run() {
            toggle.setChecked(checked);
        }
    };
}
