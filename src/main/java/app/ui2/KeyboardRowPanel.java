/*
 * Drives a row of keyboard key buttons plus a panel and two toggles whose visibility depends on a
 * mode. Note pitches are mapped to key slots relative to the current octave: key = pitch -
 * (octaveOffset + 1) * 12, and only slots 0 to 16 are pressed or released. Setting the octave
 * posts a new octave label and relabels and releases every key. The visibility mode decides which
 * toggle may be on: in mode 0 only the primary toggle can be set, in mode 1 only the secondary
 * one, and any other mode forces both to off.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalWheel;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

public class KeyboardRowPanel extends BasePanel {

    public View panel;
    public CustomButton leftButton;
    public CustomButton rightButton;
    public CustomButton prevButton;
    public CustomButton nextButton;
    public PaddingButtonController[] keys;
    public CustomButton actionButton;
    public CustomTextView octaveLabel;

    public VerticalWheel wheelOne;
    public VerticalWheel wheelTwo;
    public VerticalWheel wheelThree;
    public ReleaseAwareButton primaryToggleButton;
    public CustomToggleButton secondaryToggle;
    int visibilityMode;
    public boolean primaryOn;
    public boolean secondaryOn;
    
	public void pressKey(byte PIT, long delay) {
        // For example, with octaveOffset 3, pitch 60 gives 60 - 48 = 12 and presses keys[12];
        // pitch 47 gives -1 and is ignored.
        int KEY = PIT - (octaveOffset + 1) * 12;
        if ((KEY < 0) || (KEY > 16)) {
            return;
        }
        keys[KEY].pressAfter(delay);
	}

	public void releaseAll(long delay) {
        for (PaddingButtonController control : keys) {
            control.releaseAfter(delay);
        }
	}

	public void releaseKey(byte PIT, long delay) {
        int KEY = PIT - (octaveOffset + 1) * 12;
        if ((KEY < 0) || (KEY > 16)) {
            return;
        }
        keys[KEY].releaseAfter(delay);
	}
	
	public void setSecondaryOn(boolean flag) {
		// In any mode other than 1 the flag is forced to false, so a request to turn the toggle on
		// is turned into off.
		if (visibilityMode != 1) {
			flag = false;
		}
		// The update is only posted when the stored state changes.
		if (flag != secondaryOn) {
			secondaryOn = flag;
			secondaryToggle.post(secondaryUpdater);
		}
	}
	
	public void setPrimaryOn(boolean flag) {
		// In any mode other than 0 the flag is forced to false.
		if (visibilityMode != 0) {
			flag = false;
		}
		if (flag != primaryOn) {
			primaryOn = flag;
			primaryToggleButton.post(primaryUpdater);
		}
	}
	
	public void setVisibilityMode(int state) {
        // Before panel is set, the call is ignored and visibilityMode keeps its old value, so the
        // on/off setters also keep their old mode.
        if (panel == null) {
            return;
        }
        visibilityMode = state;
		panel.post(visibilityUpdater);
	}
	
	private Runnable primaryUpdater = new Runnable() {
		@Override
		public void run() {
			primaryToggleButton.setPressed(primaryOn);
		}
	};

	private Runnable secondaryUpdater = new Runnable() {
		@Override
		public void run() {
			secondaryToggle.setChecked(secondaryOn);
		}
	};
	
	private Runnable visibilityUpdater = new Runnable() {
		
		@Override
		public void run() {
			// Modes other than 0, 1 and 2 leave every visibility as it was.
			switch (visibilityMode) {
			case 0:
				panel.setVisibility(View.GONE);
				primaryToggleButton.setVisibility(View.VISIBLE);
				secondaryToggle.setVisibility(View.GONE);
				break;
			case 1:
				panel.setVisibility(View.GONE);
				primaryToggleButton.setVisibility(View.GONE);
				secondaryToggle.setVisibility(View.VISIBLE);
				break;
			case 2:
				panel.setVisibility(View.VISIBLE);
				primaryToggleButton.setVisibility(View.GONE);
				secondaryToggle.setVisibility(View.GONE);
				break;
			}
		}
	};

	public void setAllExpanded(boolean flag) {
        for (PaddingButtonController control : keys) {
            control.setExpanded(flag);
        }
	}

	/**
	 * Each key gets a pitch of (offset + 1) * 12 + n, and its label number is that pitch's octave,
	 * pitch / 12 - 1. For example, offset 3 gives pitch 48 for key 0 (label 3) and 60 for key 12
	 * (label 4). Pitches above 127 wrap negative in the byte cast. Each key is also released
	 * immediately.
	 */
	void updateKeyLabels(int offset) {
        int ctoff = offset + 1;
        PaddingButtonController controller;
        int n, m = keys.length;
        for (n = 0; n < m; n++) {
            controller = keys[n];
            byte pitch = (byte) (ctoff * 12 + n);
            int octaveNumber = ((pitch - pitch % 12) / 12) - 1;
            controller.setLabelNumber(octaveNumber);
            controller.releaseAfter(0);
        }
    }

	/**
	 * Starts at -1 so the first setOctave with any other number updates the label and keys. Before
	 * any setOctave, pressKey and releaseKey treat the pitch as the key index.
	 */
	int octaveOffset = -1;
	public void setOctave(int num) {
		if (num != octaveOffset) {
			octaveOffset = num;
			octaveLabel.post(octaveUpdater);
            updateKeyLabels(num);
        }
	}
	
	private Runnable octaveUpdater = new Runnable() {
		
		@Override
		public void run() {
			octaveLabel.setText(String.valueOf(octaveOffset));
		}
	};
}
