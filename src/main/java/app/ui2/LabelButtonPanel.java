/*
 * Drives a panel of a main button, a side toggle, a secondary button, a value button and two text
 * labels from small integer states. Setters store a value in a field and post a runnable that
 * applies it later; the runnable reads the field at run time, so the latest value wins. The mode
 * set through setMainIndex decides how the main button and side toggle look. Through applyLabels
 * it also picks which pair of label texts is shown, and the checked flag chooses between texts in
 * mode 4. setModeChecked reads the stored mode at once, so the mode 10 rule uses whatever
 * setMainIndex stored last.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class LabelButtonPanel extends BasePanel
{
	public DynamicTextView titleLabel;
	public DynamicTextView primaryLabel;
	public String primaryText;
	public DynamicTextView secondaryLabel;
	public String secondaryText;
	public String altPrimaryText;
	public String altSecondaryText;
	public String offPrimaryText;
	public String offSecondaryText;
	public CustomButton secondaryButton;
	public CharSequence secondaryText0, secondaryText1, secondaryText2;
	int secondaryIndex;
	public CustomButton mainButton;
	public CharSequence specialText;
	/**
	 * Last value given to setMainIndex; read by applyMainState, applyLabels and setModeChecked.
	 */
	int mode;
	public Drawable mainIcon0, mainIcon1, mainIcon2, mainIcon3, mainIcon4, mainIcon5, mainIconSpecial;
	public CustomToggleButton sideToggle;
	public CharSequence sideText;
	public CharSequence sideTextAlt;
	public CharSequence sideTextSpecial;
	public Drawable sideIcon;
	public Drawable sideIconSpecial;
	public boolean checked;
	public CustomButton valueButton;
	public CharSequence valueText0, valueText1, valueText2, valueText3, valueText4;
	public boolean enabled = true;
	int valueIndex;
	
	public LabelButtonPanel()
	{
	}
	
	public void setValueIndex(int valueIndex)
	{
		this.valueIndex = valueIndex;
		valueButton.post(valueRunnable);
	}
	
	private Runnable valueRunnable = new Runnable()
	{
		public void run()
		{
			applyValueText(valueIndex);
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
			applySecondaryText(secondaryIndex);
		}
	};
	
	/**
	 * Values outside 0 to 2 leave secondaryButton unchanged.
	 */
	void applySecondaryText(int secondaryIndex)
	{
		switch(secondaryIndex)
		{
			case 0:
				secondaryButton.setText(secondaryText0);
				secondaryButton.setMaxLines(2);
				break;
			case 1:
				secondaryButton.setText(secondaryText1);
				secondaryButton.setMaxLines(2);
				break;
			case 2:
				secondaryButton.setText(secondaryText2);
				secondaryButton.setMaxLines(2);
				break;
		}
	}
	
	public void setButtonEnabled(boolean enabled)
	{
		this.enabled = enabled;
		valueButton.post(enabledRunnable);
	}
	
	private Runnable enabledRunnable = new Runnable()
	{
		public void run()
		{
			valueButton.setEnabled(enabled);
			// Re-applies the value text after the enabled state changes, using the index last
			// stored by setValueIndex.
			applyValueText(valueIndex);
		}
	};
	
	public void setModeChecked(boolean checked)
	{
		// the side toggle is never checked in mode 10
		if(mode == 10)
		{
			checked = false;
		}
		// Compared after the mode 10 override, so in mode 10 a call with true posts nothing once
		// checked is already false.
		if(checked != this.checked)
		{
			this.checked = checked;
			sideToggle.post(checkedRunnable);
		}
	}
	
	private Runnable checkedRunnable = new Runnable()
	{
		public void run()
		{
			sideToggle.setChecked(checked);
			applyLabels(checked);
		}
	};
	
	/**
	 * Indexes 0 to 4 pick a text and any other index keeps the current one; the line limit is not
	 * touched here.
	 */
	void applyValueText(int valueIndex)
	{
		switch(valueIndex)
		{
			case 0:
				valueButton.setText(valueText0);
				break;
			case 1:
				valueButton.setText(valueText1);
				break;
			case 2:
				valueButton.setText(valueText2);
				break;
			case 3:
				valueButton.setText(valueText3);
				break;
			case 4:
				valueButton.setText(valueText4);
				break;
		}	
	}
	
	public void setMainIndex(int mode)
	{
		this.mode = mode;
		mainButton.post(mainStateRunnable);
	}
	private Runnable mainStateRunnable = new Runnable()
	{
		public void run()
		{
			applyMainState(mode);
		}
	};
	
	/**
	 * Chooses the label pair from mode. Mode 4 shows the primary and secondary texts when checked
	 * and the off texts when not, mode 5 shows the alt texts, and every other mode shows the
	 * primary and secondary texts. Nothing changes when primaryLabel is null; otherwise
	 * secondaryLabel is dereferenced too, so both labels must be assigned together.
	 */
	public void applyLabels(boolean checked)
	{
		if(primaryLabel == null)
		{
			return;
		}
		
		switch(mode)
		{
			default:
				primaryLabel.setText(primaryText);
				secondaryLabel.setText(secondaryText);
				return;
				
			case 4:
				if(primaryLabel != null)
				{
					if(checked)
					{
						primaryLabel.setText(primaryText);
						secondaryLabel.setText(secondaryText);
					}
					else
					{
						primaryLabel.setText(offPrimaryText);
						secondaryLabel.setText(offSecondaryText);
					}
				}
				return;
				
			case 5:
				primaryLabel.setText(altPrimaryText);
				secondaryLabel.setText(altSecondaryText);
				return;
		}
		
	}
	
	/**
	 * Modes 0 to 4 differ only in the main icon, and mode 5 also swaps in sideTextAlt. Mode 10
	 * puts specialText on the main button and gives the side toggle its special icon, two lines
	 * and forceNormalButton. Any other mode leaves both buttons unchanged, but the labels are
	 * still refreshed.
	 */
	void applyMainState(int mode)
	{
		switch(mode)
		{
			case 0:
				mainButton.setBackground(mainIcon0);
				// Clears any text that mode 10 put on the main button.
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideText);
				sideToggle.setForceNormalButton(false);
				break;
			case 1:
				mainButton.setBackground(mainIcon1);
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideText);
				sideToggle.setForceNormalButton(false);
				break;
			case 2:
				mainButton.setBackground(mainIcon2);
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideText);
				sideToggle.setForceNormalButton(false);
				break;
			case 3:
				mainButton.setBackground(mainIcon3);
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideText);
				sideToggle.setForceNormalButton(false);
				break;
			case 4:
				mainButton.setBackground(mainIcon4);
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideText);
				sideToggle.setForceNormalButton(false);
				break;
			case 5:
				mainButton.setBackground(mainIcon5);
				mainButton.setText(null);
				sideToggle.setBackground(sideIcon);
				sideToggle.setMaxLines(1);
				sideToggle.setText(sideTextAlt);
				sideToggle.setForceNormalButton(false);
				break;
			case 10:
				mainButton.setBackground(mainIconSpecial);
				mainButton.setText(specialText);
				sideToggle.setBackground(sideIconSpecial);
				sideToggle.setMaxLines(2);
				sideToggle.setText(sideTextSpecial);
				sideToggle.setForceNormalButton(true);
				break;
		}
		// Uses the current checked field, so switching into or out of modes 4 and 5 updates the
		// label texts without a separate setModeChecked call.
		applyLabels(checked);
	}
}
