/*
 * Holds the many controls of one control panel and keeps two groups of three toggles in step with
 * a numeric mode. setMode and setAltMode read their argument as a bit set: 1 is low, 2 is high, 4
 * is mid. They set the matching flags and post a runnable that checks each toggle to match. The
 * sample lock toggle's background switches with the auto-preview flag through its own posted
 * runnable. resetSliders extends the parent reset to the two extra sliders.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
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

	public VerticalSeekBar mainSeekBar;
	public DynamicTextView mainValueText;
	public String mainLabel;
	public String mainAltLabel;
	public VerticalSeekBar seekBarTwo;
	public DynamicTextView valueTextTwo;
	public VerticalSeekBar seekBarThree;
	public DynamicTextView valueTextThree;
	public VerticalSeekBar seekBarFour;
	public DynamicTextView valueTextFour;
	public CustomToggleButton panToggle;
	public VerticalSeekBar seekBarFive;
	public DynamicTextView valueTextFive;
	public VerticalSeekBar gainSeekBar;
	public DynamicTextView gainValueText;
	public View bankFrame;
	public View bankText;
	public CustomToggleButton bankToggle;
	public CustomToggleButton sampleLockToggle;
	public Drawable sampleLockSelectedBackground;
	public Drawable sampleLockBackground;
	public DynamicTextView swapLabel;
	public View swapFrame;
	public DynamicTextView extraDetailText;
	public CustomToggleButton invertToggle;
	public VerticalSeekBar voiceFilterSeekBar;
	public DynamicTextView voiceFilterText;
	public VerticalSeekBar voiceAmountSeekBar;
	public DynamicTextView voiceAmountText;
	public CustomToggleButton voiceThumpToggle;
	public CustomToggleButton voiceSawToggle;
	public CustomToggleButton voiceGapToggle;
	public VerticalSeekBar voicePadSeekBar;
	public DynamicTextView voicePadText;
	public CustomToggleButton voicePitchToggle;
	public CustomToggleButton voiceTailToggle;
	public CustomToggleButton voiceRateToggle;
	public CustomButton modBypassButton;
	public Drawable envelopeLinearBackground;
	public Drawable envelopeExponentialBackground;
	public CustomToggleButton panInvertToggle;
	public CustomToggleButton lfoRateToggle;
	public Drawable lfoRateBackground;
	public Drawable lfoRateSelectedBackground;
	public CustomButton lfoWaveButton;
	public Drawable triangleBackground;
	public Drawable sawBackground;
	public Drawable pulseBackground;
	public Drawable randomBackground;
	public Drawable randomSmoothBackground;
	public Drawable triplePeakBackground;
	public Drawable sineBackground;
	public Drawable triangleSelectedBackground;
	public Drawable sawSelectedBackground;
	public Drawable pulseSelectedBackground;
	public Drawable randomSelectedBackground;
	public Drawable randomSmoothSelectedBackground;
	public Drawable triplePeakSelectedBackground;
	public Drawable sineSelectedBackground;
	public CustomButton polyphonyButton;
	public Drawable polyphonyOffBackground;
	public Drawable polyphonyOnBackground;
	public Drawable polyphonyOffSelectedBackground;
	public Drawable polyphonyOnSelectedBackground;
	public String polyphonyOneText;
	public String polyphonyTwoText;
	public String polyphonyThreeText;
	public String polyphonyFourText;
	public String polyphonyFiveText;
	public String polyphonySixText;
	public String polyphonySevenText;
	public String polyphonyEightText;
	public View padContainer;
	public View padLabelContainer;
	public CustomToggleButton toneToggle;
	public VerticalSeekBar toneSeekBar;
	public DynamicTextView toneValueText;
	public VerticalSeekBar durationSeekBar;
	public DynamicTextView durationValueText;
	public String toneCaption;
	public String durationCaption;
	public String modeCaptionOne;
	public String modeCaptionTwo;
	public String modeCaptionThree;
	public CustomButton maxVoicesButton;
	public CustomButton hybridVoicesButton;
	public CustomButton stopVelocityButton;
	public CustomButton stopNoteButton;
	public CustomButton monoSharpButton;
	public CustomButton stopGhostButton;
	public CustomButton stopTrackButton;
	public CustomButton stopAllButton;
	public Drawable maxVoicesOffBackground;
	public Drawable hybridVoicesOffBackground;
	public Drawable stopVelocityOffBackground;
	public Drawable stopNoteOffBackground;
	public Drawable monoSharpOffBackground;
	public Drawable stopGhostOffBackground;
	public Drawable stopTrackOffBackground;
	public Drawable stopAllOffBackground;
	public Drawable maxVoicesOnBackground;
	public Drawable hybridVoicesOnBackground;
	public Drawable stopVelocityOnBackground;
	public Drawable stopNoteOnBackground;
	public Drawable monoSharpOnBackground;
	public Drawable stopGhostOnBackground;
	public Drawable stopTrackOnBackground;
	public Drawable stopAllOnBackground;
	public CustomToggleButton autoPanToggle;
	public CustomToggleButton retoneToggle;
	public CustomButton cycleButton;
	public Drawable cycleOffBackground;
	public Drawable cycleOnBackground;
	public Drawable cycleOffSelectedBackground;
	public Drawable cycleOnSelectedBackground;
	public String cycleFirstText;
	public String cycleSecondText;
	public String cycleThirdText;

	/**
	 * The index is only passed on to ControlPanel.
	 */
	public ModeTogglePanel(int index) {
		super(index);
	}

	/**
	 * The flags are written by setMode and setAltMode and read by the runnables when they run, so
	 * they show the last mode set before the UI update.
	 */
	public boolean lowFlag, midFlag, highFlag;
	public boolean lowAltFlag, midAltFlag, highAltFlag;

	/**
	 * All three toggles are set in one runnable so they change together, never leaving a mix of
	 * old and new mode.
	 */
	private Runnable flagsRunnable = new Runnable() {

		@Override
		public void run() {
			lowToggle.setChecked(lowFlag);
			midToggle.setChecked(midFlag);
			highToggle.setChecked(highFlag);
		}
	};

	/**
	 * Same as flagsRunnable, for the alternate toggles and flags.
	 */
	private Runnable altFlagsRunnable = new Runnable() {

		@Override
		public void run() {
			lowAltToggle.setChecked(lowAltFlag);
			midAltToggle.setChecked(midAltFlag);
			highAltToggle.setChecked(highAltFlag);
		}
	};

	public void setAltMode(byte INDX) {
		// All flags are cleared first, so any value outside 1 to 7, including 0 and negatives,
		// leaves all three toggles unchecked.
		lowAltFlag = highAltFlag = midAltFlag = false;
		// For example, INDX 5 is 1 + 4 and checks low and mid, and INDX 6 is 2 + 4 and checks high
		// and mid.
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
		// Posted through lowAltToggle, but the runnable updates all three alternate toggles.
		lowAltToggle.post(altFlagsRunnable);
	}

	public void setMode(byte INDX) {
		// As in setAltMode, all flags are cleared first, so 0 or any value outside 1 to 7 unchecks
		// everything. For example, INDX 3 is 1 + 2 and checks low and high.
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
		// Posted through lowToggle, but the runnable updates all three toggles.
		lowToggle.post(flagsRunnable);
	}

	boolean autoPreview;

	/**
	 * Only the background is swapped here; the toggle's checked state is not changed.
	 */
	private Runnable autoPreviewRunnable = new Runnable() {

		@Override
		public void run() {
			sampleLockToggle.setBackground(autoPreview ? sampleLockSelectedBackground : sampleLockBackground);
		}
	};

	/**
	 * While auto preview is on, the sample lock toggle shows its long-click marker as selected.
	 */
	public void updateAutoPreview(boolean enabled) {
		// The flag is stored before posting, so the runnable always reads the latest value, even
		// if several calls come before it runs.
		autoPreview = enabled;
		sampleLockToggle.post(autoPreviewRunnable);
	}

	@Override
	public void resetSliders() {
		// The parent's sliders are reset first, then the upper and lower sliders, which belong
		// only to this panel.
		super.resetSliders();
		upperSlider.reset();
		lowerSlider.reset();
	}
}
