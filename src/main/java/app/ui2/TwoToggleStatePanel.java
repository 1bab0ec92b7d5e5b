/*
 * Maps a state index from 0 to 3 onto two toggles, as two bits: bit 0 checks the first toggle and
 * bit 1 checks the second. The update is posted through the first toggle.
 */
package app.ui2;

import com.jalvilix.android.common.view.CustomToggleButton;

public class TwoToggleStatePanel extends ProgressStrip {
	
	public MeterLabel[] zoneToggles;
	public CustomToggleButton firstToggle;
	public CustomToggleButton secondToggle;
	
	public TwoToggleStatePanel(int atrackIndex) {
		super(atrackIndex);
	}
	
	int stateIndex;

	public void setStateIndex(int index) {
		stateIndex = index;
		firstToggle.post(updater);
	}
	
	private Runnable updater = new Runnable() {
		
		@Override
		public void run() {
			// For example, 2 checks only the second toggle and 3 checks both. Values outside 0 to
			// 3 leave both toggles as they were.
			switch (stateIndex) {
			case 0:
				firstToggle.setChecked(false);
				secondToggle.setChecked(false);
				break;
			case 1:
				firstToggle.setChecked(true);
				secondToggle.setChecked(false);
				break;
			case 2:
				firstToggle.setChecked(false);
				secondToggle.setChecked(true);
				break;
			case 3:
				firstToggle.setChecked(true);
				secondToggle.setChecked(true);
				break;
			}
		}
	};
}
