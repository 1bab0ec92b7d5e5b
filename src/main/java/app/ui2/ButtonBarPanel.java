/*
 * Holds a bar of mode, value and slot buttons plus three mutually exclusive buttons, and updates
 * their icons, text and checked state from plain values. Each public setter stores its argument in
 * a field and posts a runnable to the matching view. That runnable later reads the field and calls
 * an apply method, which maps the number to drawables or text through a switch. Because the
 * runnable reads the field when it runs, several setter calls before it runs all apply the most
 * recent value. The drawables, labels and view fields are public and are dereferenced by the
 * setters and runnables, so they must be assigned before use.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class ButtonBarPanel extends BasePanel
{
	/**
	 * Last value passed to setModeIndex; modeRunnable reads it when it runs, not when it is
	 * posted.
	 */
	int modeIndex;
	public boolean toggleState;
	public DynamicTextView labelTop;
	public DynamicTextView labelBottom;
	public DynamicTextView labelExtra;
	
	public Drawable buttonAIconA, modeIcon0, modeIcon1, modeIcon2;
	public Drawable buttonAIconB, buttonDIconA, buttonDIconB;
	public Drawable buttonGIconA, buttonGIconB;
	
	public CharSequence slotLabel1, slotLabel2, slotLabel3, slotLabel4, slotLabel5, slotLabel6, slotLabel7, slotLabel8, slotLabel9, slotLabel10, slotLabel11, slotLabel12, slotLabel13, slotLabel14, slotLabel15, slotLabel16, slotLabel17, slotLabel18, slotLabel19, slotLabel20, slotLabel21, slotLabel22;
	int slotIndex;
	
	public CustomButton modeButton;
	public CustomToggleButton modeToggle;
	public CustomButton valueButton;
	public CustomButton slotButton;
	public CustomButton buttonA, buttonD, buttonG;
	
	int valueIndex;
	public CharSequence valueTextLine1;
	public CharSequence valueTextLine2;
	public CharSequence valueTextLine3;
	
	/**
	 * Case chosen for applyButtonStates, kept here so the posted runnable can read it.
	 */
	int buttonAState;
	
	public ButtonBarPanel()
	{
	}
	
	private Runnable buttonAStateRunnable = new Runnable()
	{
		public void run()
		{
			applyButtonStates(buttonAState);
		}
	};
	
	/**
	 * Lights exactly one of buttonA, buttonD and buttonG. The chosen button gets its A icon and
	 * virtual-on, and the other two get their B icon and off. Only 3, 4 and 5 are handled; any
	 * other value, such as 0, leaves all three buttons as they were.
	 */
	public void applyButtonStates(final int buttonAState)
	{
		switch(buttonAState)
		{
			case 3:
				buttonA.setBackground(buttonAIconA);
				buttonD.setBackground(buttonDIconB);
				buttonG.setBackground(buttonGIconB);
				buttonA.setVirtualOn(true);
				buttonD.setVirtualOn(false);
				buttonG.setVirtualOn(false);
				break;
			case 4:
				buttonA.setBackground(buttonAIconB);
				buttonD.setBackground(buttonDIconA);
				buttonG.setBackground(buttonGIconB);
				buttonA.setVirtualOn(false);
				buttonD.setVirtualOn(true);
				buttonG.setVirtualOn(false);
				break;
			case 5:
				buttonA.setBackground(buttonAIconB);
				buttonD.setBackground(buttonDIconB);
				buttonG.setBackground(buttonGIconA);
				buttonA.setVirtualOn(false);
				buttonD.setVirtualOn(false);
				buttonG.setVirtualOn(true);
				break;
		}
	}
	
	public void setButtonAState(int buttonAState)
	{
		this.buttonAState = buttonAState;
		// The change is deferred through post. If setButtonAState(4) and then setButtonAState(5)
		// both happen before the first queued run, each run reads the field and applies 5.
		buttonA.post(buttonAStateRunnable);
	}
	
	private Runnable slotRunnable = new Runnable()
	{
		public void run()
		{
			applySlotLabel(slotIndex);
		}
	};
	
	/**
	 * Shows the label for slots 1 to 22 on slotButton; slots 3 and 4 are limited to one line and
	 * all others to two. Index 0, negatives or anything above 22 leave the button untouched.
	 */
	void applySlotLabel(int slotIndex)
	{
		switch(slotIndex)
		{
			case 1:
				slotButton.setText(slotLabel1);
				slotButton.setMaxLines(2);
				break;
			case 2:
				slotButton.setText(slotLabel2);
				slotButton.setMaxLines(2);
				break;
			case 3:
				slotButton.setText(slotLabel3);
				slotButton.setMaxLines(1);
				break;
			case 4:
				slotButton.setText(slotLabel4);
				slotButton.setMaxLines(1);
				break;
			case 5:
				slotButton.setText(slotLabel5);
				slotButton.setMaxLines(2);
				break;
			case 6:
				slotButton.setText(slotLabel6);
				slotButton.setMaxLines(2);
				break;
			case 7:
				slotButton.setText(slotLabel7);
				slotButton.setMaxLines(2);
				break;
			case 8:
				slotButton.setText(slotLabel8);
				slotButton.setMaxLines(2);
				break;
			case 9:
				slotButton.setText(slotLabel9);
				slotButton.setMaxLines(2);
				break;
			case 10:
				slotButton.setText(slotLabel10);
				slotButton.setMaxLines(2);
				break;
			case 11:
				slotButton.setText(slotLabel11);
				slotButton.setMaxLines(2);
				break;
			case 12:
				slotButton.setText(slotLabel12);
				slotButton.setMaxLines(2);
				break;
			case 13:
				slotButton.setText(slotLabel13);
				slotButton.setMaxLines(2);
				break;
			case 14:
				slotButton.setText(slotLabel14);
				slotButton.setMaxLines(2);
				break;
			case 15:
				slotButton.setText(slotLabel15);
				slotButton.setMaxLines(2);
				break;
			case 16:
				slotButton.setText(slotLabel16);
				slotButton.setMaxLines(2);
				break;
			case 17:
				slotButton.setText(slotLabel17);
				slotButton.setMaxLines(2);
				break;
			case 18:
				slotButton.setText(slotLabel18);
				slotButton.setMaxLines(2);
				break;
			case 19:
				slotButton.setText(slotLabel19);
				slotButton.setMaxLines(2);
				break;
			case 20:
				slotButton.setText(slotLabel20);
				slotButton.setMaxLines(2);
				break;
			case 21:
				slotButton.setText(slotLabel21);
				slotButton.setMaxLines(2);
				break;
			case 22:
				slotButton.setText(slotLabel22);
				slotButton.setMaxLines(2);
				break;
		}
	}
	
	public void setSlotIndex(int slotIndex)
	{
		this.slotIndex = slotIndex;
		slotButton.post(slotRunnable);
	}
	
	private Runnable toggleRunnable = new Runnable()
	{
		public void run()
		{
			modeToggle.setChecked(toggleState);
		}
	};
	
	private Runnable modeRunnable = new Runnable()
	{
		public void run()
		{
			applyModeIcon(modeIndex);
		}
	};
	
	private Runnable valueRunnable = new Runnable()
	{
		public void run()
		{
			applyValueText(valueIndex);
		}
	};
	
	/**
	 * Index 1 allows two lines for valueTextLine2, while 0 and 2 keep one line. Other indexes
	 * change nothing.
	 */
	void applyValueText(int valueIndex)
	{
		switch(valueIndex)
		{
			case 0:
				valueButton.setMaxLines(1);
				valueButton.setText(valueTextLine1);
				break;
			case 1:
				valueButton.setMaxLines(2);
				valueButton.setText(valueTextLine2);
				break;
			case 2:
				valueButton.setMaxLines(1);
				valueButton.setText(valueTextLine3);
				break;
		}
		
	}
	
	/**
	 * Values outside 0 to 2 keep the current modeButton background.
	 */
	void applyModeIcon(int modeIndex)
	{
		switch(modeIndex)
		{
			case 0:
				modeButton.setBackground(modeIcon0);
				break;
			case 1:
				modeButton.setBackground(modeIcon1);
				break;
			case 2:
				modeButton.setBackground(modeIcon2);
				break;
		}	
	}
	
	public void setModeIndex(final int modeIndex)
	{
		this.modeIndex = modeIndex;
		modeButton.post(modeRunnable);
	}
	
	public void setValueIndex(int valueIndex)
	{
		this.valueIndex = valueIndex;
		valueButton.post(valueRunnable);
	}
	
	/**
	 * Posts only when the state changes, so repeated calls with the same value queue nothing.
	 * Since toggleState starts false, a first call with false is skipped as well.
	 */
	public void setToggleState(boolean toggleState)
	{
		if(toggleState != this.toggleState)
		{
			this.toggleState = toggleState;
			modeToggle.post(toggleRunnable);
		}	
	}
	
	
}
