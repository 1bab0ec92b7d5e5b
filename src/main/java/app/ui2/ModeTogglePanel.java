package app.ui2;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ModeTogglePanel extends ControlPanel {

    public CustomToggleButton lowToggle;
	public CustomToggleButton highToggle;
	public CustomToggleButton midToggle;
	public VerticalSeekBar upperSlider;
	public DynamicTextView upperLabel;
	public CustomToggleButton lowAltToggle;
	public CustomToggleButton highAltToggle;
	public CustomToggleButton midAltToggle;
	public VerticalSeekBar lowerSlider;
	public DynamicTextView lowerLabel;

	public ModeTogglePanel(int index) {
		super(index);
	}

	public boolean lowFlag, midFlag, highFlag;
	public boolean lowAltFlag, midAltFlag, highAltFlag;

	private Runnable flagsRunnable = new Runnable() {

		@Override
		public void run() {
			lowToggle.setChecked(lowFlag);
			midToggle.setChecked(midFlag);
			highToggle.setChecked(highFlag);
		}
	};

	private Runnable altFlagsRunnable = new Runnable() {

		@Override
		public void run() {
			lowAltToggle.setChecked(lowAltFlag);
			midAltToggle.setChecked(midAltFlag);
			highAltToggle.setChecked(highAltFlag);
		}
	};

	/**
	 * Bit 1 turns on low, bit 2 high and bit 4 mid, so 5 means low plus mid. Any value outside
	 * 1..7, including 0, leaves all three off.
	 */
	public void setAltMode(byte INDX) {
		// All flags are cleared first, so no flag from the previous mode survives.
		lowAltFlag = highAltFlag = midAltFlag = false;
		switch (INDX) {
		case 1:
			lowAltFlag = true;
			break;
		case 2:
			highAltFlag = true;
			break;
		case 3:
			lowAltFlag = true;
			highAltFlag = true;
			break;
		case 4:
			midAltFlag = true;
			break;
		case 5:
			lowAltFlag = true;
			midAltFlag = true;
			break;
		case 6:
			highAltFlag = true;
			midAltFlag = true;
			break;
		case 7:
			lowAltFlag = true;
			highAltFlag = true;
			midAltFlag = true;
			break;
		}
		// The toggles are set later on the view's thread from the fields. A second call before
		// that runs replaces the first.
		lowAltToggle.post(altFlagsRunnable);
	}

	/**
	 * This uses the same bit mapping as setAltMode: 1 low, 2 high, 4 mid. Values outside 1..7
	 * clear all three.
	 */
	public void setMode(byte INDX) {
		lowFlag = highFlag = midFlag = false;
		switch (INDX) {
		case 1:
			lowFlag = true;
			break;
		case 2:
			highFlag = true;
			break;
		case 3:
			lowFlag = true;
			highFlag = true;
			break;
		case 4:
			midFlag = true;
			break;
		case 5:
			lowFlag = true;
			midFlag = true;
			break;
		case 6:
			highFlag = true;
			midFlag = true;
			break;
		case 7:
			lowFlag = true;
			highFlag = true;
			midFlag = true;
			break;
		}
		lowToggle.post(flagsRunnable);
	}

	@Override
	public void resetSliders() {
		super.resetSliders();
		upperSlider.reset();
		lowerSlider.reset();
	}
}
