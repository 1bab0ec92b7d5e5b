/*
 * Holds the state of a small button panel and pushes it onto its views: each setter stores a value
 * in a field, then posts a Runnable through a view so the widget is changed on the UI thread. Each
 * Runnable reads its field when it runs, not when it is posted, so quick repeated calls show the
 * latest value.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonPanel
extends BasePanel
	{

	public boolean enabled;
	public boolean overlayVisible = false;

	boolean lockState;
	boolean activeState;
	/**
	 * Starts at -1 so the first setCount with any non-negative value, such as 0, passes the
	 * equality check in setCount and updates the label.
	 */
	int count = -1;

	public CustomButton enableButton;
	public CustomToggleButton lockToggle;
	public CustomToggleButton activeToggle;
	public CustomButton upButton;
	public CustomButton downButton;
	public CustomButton clearButton;
	public CustomButton resetButton;
	public View overlayView;
	public DynamicTextView countLabel;
	
	private Runnable enabledUpdater = new Runnable()
		{ public void run() { enableButton.setEnabled(enabled); } };
	
	/**
	 * Shows or hides the overlay and enables downButton only while the overlay is hidden, so the
	 * two always change together.
	 */
	private Runnable visibilityUpdater = new Runnable()
		{ public void run() { overlayView.setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
		  downButton.setEnabled(!overlayVisible); } };
		
	private Runnable checkedUpdater = new Runnable()
		{ public void run() { activeToggle.setChecked(activeState); } };
	
	private Runnable toggleUpdater = new Runnable()
		{ public void run() { lockToggle.setChecked(lockState); } };
	
	private Runnable countUpdater = new Runnable()
		{ public void run() { countLabel.setText(String.valueOf(count)); } };

	public void setLockState(boolean enabled)
		{
		lockState = enabled;
		
		lockToggle.post(toggleUpdater);
		}
		
	public void setButtonEnabled(boolean e)
		{
		// Skips the post when nothing changed; because enabled starts false, a first call with
		// false posts nothing.
		if (e == enabled) return;
		enabled = e;

		enableButton.post(enabledUpdater);
		}
	
	public void setActive(boolean active)
		{
		activeState = active;
		
		activeToggle.post(checkedUpdater);
		}

	public void setOverlayVisible(boolean visible)
		{
		overlayVisible = visible;
		
		activeToggle.post(visibilityUpdater);
		}
	
	public void setCount(int newCount)
		{
		if (newCount == count) return;
		count = newCount;

		countLabel.post(countUpdater);
		}
	}
