/*
 * Controls an XY pad with two vertical sliders, axis labels, a step button, several toggles and
 * two panels that swap visibility. Every public setter stores values in fields and posts a
 * runnable to one of the views; the runnable reads the fields when it runs, so the latest values
 * are applied. setState is the bulk update: it upper-cases the title and labels, stores the
 * toggle, mode and pad flags, and posts stateRunnable. That runnable refreshes the labels, toggles
 * B, C and D, the step button, the progress bar and the pad icon together. updateLabels links a
 * missing axis label to disabling its slider and zeroing the related pad coordinate.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.xypad.XyPad;

import app.util.Locales;

public class XyPadPanel extends BasePanel
{
	public XyPad xyPad;
	
	public View primaryPanel;
	public View secondaryPanel;
	/**
	 * Chooses which of the two panels is visible; viewRunnable applies it.
	 */
	public boolean viewFlipped;
	public VerticalProgressBar progressX;
	public VerticalProgressBar progressY;
	public HorizontalProgressBar progressBar;
	public DynamicTextView titleLabel;
	String titleText;
	public DynamicTextView labelX;
	public DynamicTextView labelY;
	public VerticalSeekBar sliderX;
	public VerticalSeekBar sliderY;
	public CustomToggleButton toggleButton;
	public boolean toggleChecked;
	String labelTextX;
	String labelTextY;
	String labelTextZ;
	String labelTextW;
	int padIndex;
	public Drawable stepIcon0, stepIcon1, stepIcon2, stepIcon3, stepIcon4, stepIcon5, stepIcon6;
	public Drawable stepIconLit0, stepIconLit1, stepIconLit2, stepIconLit3, stepIconLit4, stepIconLit5, stepIconLit6;
	public Drawable stepIconLitAlt0, stepIconLitAlt1, stepIconLitAlt2, stepIconLitAlt3, stepIconLitAlt4, stepIconLitAlt5, stepIconLitAlt6;
	public Drawable secondaryIcon0, secondaryAltIcon0;
	public Drawable secondaryIcon1, secondaryAltIcon1;
	public CustomButton stepButton;
	/**
	 * Set only by setState. Mode 0 disables the step button and makes applyPadIcon use the plain
	 * icons, and 2 is the only mode in which toggle D is usable.
	 */
	int modeIndex;
	boolean secondaryActive;
	boolean progressVisible;
	public int selectedIndex = -1;
	/**
	 * These start true, so the first update with a null label runs the disabling branch. After
	 * that they record the slider state, so resets only happen when it changes.
	 */
	boolean xSliderActive = true;
	boolean ySliderActive = true;
	int secondaryIndex;
	public CustomButton secondaryButton;
	public CustomButton secondaryButtonB;
	
	public boolean toggleAChecked;
	public boolean toggleBChecked;
	public boolean toggleCChecked;
	public boolean toggleDChecked;
	public CustomToggleButton toggleA;
	public CustomToggleButton toggleB;
	public CustomToggleButton toggleC;
	public CustomToggleButton toggleD;
	
	public Drawable toggleBOnIcon;
	public Drawable toggleCOnIcon;
	public Drawable toggleDOnIcon;
	public Drawable toggleBOffIcon;
	public Drawable toggleCOffIcon;
	public Drawable toggleDOffIcon;
	
	boolean toggleBEnabled;
	boolean toggleCEnabled;

	public CustomButton sideButtonA;

	public XyPadPanel()
	{
	}
	
	private Runnable toggleRunnable = new Runnable()
	{
		public void run()
		{
			toggleButton.setChecked(toggleChecked);
		}
	};
	
	private Runnable viewRunnable = new Runnable()
	{
		public void run()
		{
			if(viewFlipped)
			{
				// GONE rather than INVISIBLE, so the hidden panel takes no layout space.
				primaryPanel.setVisibility(View.GONE);
				secondaryPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				primaryPanel.setVisibility(View.VISIBLE);
				secondaryPanel.setVisibility(View.GONE);
			}
		}
	};
	
	private Runnable labelsRunnable = new Runnable()
	{
		public void run()
		{
			// Also rewrites the title from titleText, which setLabels does not change, so it still
			// shows the title from the last setState.
			titleLabel.setText(titleText);
			updateLabels(labelTextX, labelTextY, labelTextZ, labelTextW);
		}
	};
	
	private Runnable stateRunnable = new Runnable()
	{
		public void run()
		{
			titleLabel.setText(titleText);
			updateLabels(labelTextX, labelTextY, labelTextZ, labelTextW);
			
			// A disabled toggle is forced unchecked, whatever toggleBChecked holds; the same rule
			// applies to C and D below.
			if(toggleBEnabled)
			{
				toggleB.setBackground(toggleBOnIcon);
				toggleB.setEnabled(true);
				toggleB.setChecked(toggleBChecked);
			}
			else
			{
				toggleB.setBackground(toggleBOffIcon);
				toggleB.setEnabled(false);
				toggleB.setChecked(false);
			}
			
			if(toggleCEnabled)
			{
				toggleC.setBackground(toggleCOnIcon);
				toggleC.setEnabled(true);
				toggleC.setChecked(toggleCChecked);
			}
			else
			{
				toggleC.setBackground(toggleCOffIcon);
				toggleC.setEnabled(false);
				toggleC.setChecked(false);
			}
			
			// toggle D is only available in mode 2
			if(modeIndex == 2)
			{
				toggleD.setBackground(toggleDOnIcon);
				toggleD.setEnabled(true);
				toggleD.setChecked(toggleDChecked);
			}
			else
			{
				toggleD.setBackground(toggleDOffIcon);
				toggleD.setEnabled(false);
				toggleD.setChecked(false);
			}
			
			if(modeIndex != 0)
			{
				stepButton.setEnabled(true);
			}
			else
			{
				stepButton.setEnabled(false);
			}
			
			// INVISIBLE keeps the progress bar's layout space while it is hidden.
			progressBar.setVisibility(!progressVisible? View.INVISIBLE : View.VISIBLE);
			// The pad icon depends on modeIndex, so it is redrawn here after the mode may have
			// changed.
			applyPadIcon(padIndex, secondaryActive);
		}
	};
	
	public void setState(String title, String labelX, String labelY, String labelZ, String labelW, boolean toggleBEnabled, boolean toggleBChecked, boolean toggleCEnabled, boolean toggleCChecked, int modeIndex, boolean toggleDChecked, int padIndex, boolean secondaryActive, boolean progressVisible)
	{
		if(title != null)
		{
			// non-breaking spaces and hyphens keep the title from wrapping
			titleText = title.replaceAll(" ", "\u00A0").replaceAll("-", "\u2011").toUpperCase(Locales.ENGLISH);
		}
		else
		{
			titleText = title;
		}
		// Each label is upper-cased with Locales.ENGLISH. Null is kept, because updateLabels
		// treats it as a disabled axis.
		this.labelTextX = (labelX != null) ? labelX.toUpperCase(Locales.ENGLISH) : labelX;
		this.labelTextY = (labelY != null) ? labelY.toUpperCase(Locales.ENGLISH) : labelY;
		this.labelTextZ = (labelZ != null) ? labelZ.toUpperCase(Locales.ENGLISH) : labelZ;
		this.labelTextW = (labelW != null) ? labelW.toUpperCase(Locales.ENGLISH) : labelW;
		this.toggleBEnabled = toggleBEnabled;
		this.toggleBChecked = toggleBChecked;
		this.toggleCEnabled = toggleCEnabled;
		this.toggleCChecked = toggleCChecked;
		this.modeIndex = modeIndex;
		this.toggleDChecked = toggleDChecked;
		this.padIndex = padIndex;
		this.secondaryActive = secondaryActive;
		this.progressVisible = progressVisible;
		// Fields are written before posting, so the runnable applies the values of this call or of
		// a later one.
		titleLabel.post(stateRunnable);
	}
	
	public void setLabels(String labelX, String labelY, String labelZ, String labelW)
	{
		this.labelTextX = (labelX != null) ? labelX.toUpperCase(Locales.ENGLISH) : labelX;
		this.labelTextY = (labelY != null) ? labelY.toUpperCase(Locales.ENGLISH) : labelY;
		this.labelTextZ = (labelZ != null) ? labelZ.toUpperCase(Locales.ENGLISH) : labelZ;
		this.labelTextW = (labelW != null) ? labelW.toUpperCase(Locales.ENGLISH) : labelW;
		titleLabel.post(labelsRunnable);
	}
	
	/**
	 * Only whether each argument is null is tested; the displayed text comes from the labelText
	 * fields, which both callers pass in.
	 */
	private void updateLabels(String labelX, String labelY, String labelZ, String labelW)
	{
		if(labelX != null)
		{
			XyPadPanel.this.labelX.setText(this.labelTextX);
			if(!xSliderActive)
			{
				xSliderActive = true;
				sliderX.setEnabled(true);
				XyPadPanel.this.labelX.setEnabled(true);
			}
		}
		else
		{
			// A null label shows a dash.
			XyPadPanel.this.labelX.setText("-");
			if(xSliderActive)
			{
				xSliderActive = false;
				sliderX.setProgress(0);
				sliderX.setEnabled(false);
				// The X slider pairs with the pad's Y coordinate here. Clearing the X label zeroes
				// the Y progress and keeps X, and dragY below follows xSliderActive.
				xyPad.setProgressXY(xyPad.getProgressX(), 0);
				XyPadPanel.this.labelX.setEnabled(false);
			}
		}
		
		if(labelY != null)
		{
			XyPadPanel.this.labelY.setText(this.labelTextY);
			if(!ySliderActive)
			{
				ySliderActive = true;
				sliderY.setEnabled(true);
				XyPadPanel.this.labelY.setEnabled(true);
			}
		}
		else
		{
			XyPadPanel.this.labelY.setText("-");
			if(ySliderActive)
			{
				ySliderActive = false;
				sliderY.setProgress(0);
				sliderY.setEnabled(false);
				// Likewise, clearing the Y label zeroes the pad's X progress and keeps its Y.
				xyPad.setProgressXY(0, xyPad.getProgressY());
				XyPadPanel.this.labelY.setEnabled(false);
			}
		}
		
		// These zeroings run on every update while the label stays null, not only when it changes.
		// A null Z clears the secondary Y, and a null W clears the secondary X.
		if(labelZ == null)
		{
			xyPad.setSecondaryProgressXY(xyPad.getSecondaryProgressX(), 0);
		}
		
		if(labelW == null)
		{
			xyPad.setSecondaryProgressXY(0, xyPad.getSecondaryProgressY());
		}
		
		xyPad.dragY = xSliderActive;
		xyPad.dragX = ySliderActive;
		// The pad stays enabled while at least one axis has a label; with both labels null it is
		// disabled.
		boolean active = xSliderActive || ySliderActive;
		xyPad.setEnabled(active);
	}

	public void setPadIndex(final int padIndex)
	{
		this.padIndex = padIndex;
		stepButton.post(padRunnable);
	}
	
	private Runnable padRunnable = new Runnable()
	{
		public void run()
		{
			applyPadIcon(padIndex, secondaryActive);
		}
	};
	
	private Runnable padRefreshRunnable = new Runnable()
	{
		public void run()
		{
			applyPadIcon(padIndex, secondaryActive); 
		}
	};
	
	public void setViewFlipped(boolean viewFlipped)
	{
		this.viewFlipped = viewFlipped;
		toggleButton.post(viewRunnable);
	}
	
	public void setToggleChecked(boolean toggleChecked)
	{
		if(toggleChecked != this.toggleChecked)
		{
			this.toggleChecked = toggleChecked;
			toggleButton.post(toggleRunnable);
		}
	}
	
	/**
	 * Posts only on a change; toggleAChecked starts false.
	 */
	public void setToggleA(boolean toggleA)
	{
		if(toggleA != this.toggleAChecked)
		{
			this.toggleAChecked = toggleA;
			this.toggleA.post(toggleARunnable);
		}
	}
	
	/**
	 * Mode 0 always uses the plain stepIcon set, whatever active is. In other modes, active picks
	 * the LitAlt icons and inactive picks the Lit icons. For example, modeIndex 2, padIndex 3 and
	 * active false give stepIconLit3. Indexes outside 0 to 6 leave the background unchanged.
	 */
	void applyPadIcon(int padIndex, boolean active)
	{
		boolean controlsEnabled = (modeIndex != 0);
		if(active)
		{
			switch(padIndex)
			{
				case 0:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt0 : stepIcon0);
					break;
					
				case 1:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt1 : stepIcon1);
					break;
					
				case 2:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt2 : stepIcon2);
					break;
					
				case 3:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt3 : stepIcon3);
					break;
					
				case 4:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt4 : stepIcon4);
					break;
					
				case 5:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt5 : stepIcon5);
					break;
					
				case 6:
					stepButton.setBackground(controlsEnabled? stepIconLitAlt6 : stepIcon6);
					break;
			}
		}
		else
		{
			switch(padIndex)
			{
				case 0:
					stepButton.setBackground(controlsEnabled? stepIconLit0 : stepIcon0);
					break;
					
				case 1:
					stepButton.setBackground(controlsEnabled? stepIconLit1 : stepIcon1);
					break;
					
				case 2:
					stepButton.setBackground(controlsEnabled? stepIconLit2 : stepIcon2);
					break;
					
				case 3:
					stepButton.setBackground(controlsEnabled? stepIconLit3 : stepIcon3);
					break;
					
				case 4:
					stepButton.setBackground(controlsEnabled? stepIconLit4 : stepIcon4);
					break;
					
				case 5:
					stepButton.setBackground(controlsEnabled? stepIconLit5 : stepIcon5);
					break;
					
				case 6:
					stepButton.setBackground(controlsEnabled? stepIconLit6 : stepIcon6);
					break;
			}
		}
	}
	
	/**
	 * Redraws the step icon with the stored padIndex and the current modeIndex.
	 */
	public void setSecondaryActive(boolean secondaryActive)
	{
		this.secondaryActive = secondaryActive;
		stepButton.post(padRefreshRunnable);
	}
	
	private Runnable toggleARunnable = new Runnable()
	{
		public void run()
		{
			toggleA.setChecked(toggleAChecked);
		}
	};
	
	public void setSecondaryIndex(int secondaryIndex)
	{
		this.secondaryIndex = secondaryIndex;
		secondaryButton.post(secondaryRunnable);
	}
	
	private Runnable secondaryRunnable = new Runnable()
	{
		public void run()
		{
			applySecondaryIcons(secondaryIndex);
		}
	};
	
	/**
	 * Index 0 marks secondaryButton on and turns secondary mode off on both sliders and the pad.
	 * Index 1 marks secondaryButtonB on and turns secondary mode on everywhere. Other values
	 * change nothing.
	 */
	public void applySecondaryIcons(int secondaryIndex)
	{
		switch(secondaryIndex)
		{
			case 0:
				secondaryButton.setBackground(secondaryIcon0);
				secondaryButtonB.setBackground(secondaryAltIcon0);
				secondaryButton.setVirtualOn(true);
				secondaryButtonB.setVirtualOn(false);
				sliderX.setSecondaryActive(false);
				sliderY.setSecondaryActive(false);
				xyPad.setSecondaryActive(false);
				break;
			case 1:
				secondaryButton.setBackground(secondaryIcon1);
				secondaryButtonB.setBackground(secondaryAltIcon1);
				secondaryButton.setVirtualOn(false);
				secondaryButtonB.setVirtualOn(true);
				sliderX.setSecondaryActive(true);
				sliderY.setSecondaryActive(true);
				xyPad.setSecondaryActive(true);
				break;
		}
		
	}
}
