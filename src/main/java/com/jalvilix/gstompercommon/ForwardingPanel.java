package com.jalvilix.gstompercommon;

import android.view.View;
import android.view.ViewGroup;

import app.display.SkinLoader;
import app.display.TintDrawables;
import app.ui2.ModeButtonGroup;
import app.ui2.RepeatButtonControl;

import com.jalvilix.android.common.view.CustomButton;

/**
 * Screen part that shares the state and context of another screen and hands view registration to
 * it rather than keeping its own.
 */
public class ForwardingPanel extends BaseGameScreen
{
	protected BaseGameScreen delegate;
	
	public ForwardingPanel(BaseGameScreen baseGameScreen)
	{
		// The second constructor argument is passed as null, so this panel takes only the activity
		// from the screen it forwards to.
		super(baseGameScreen.activity3, null);
		
		rootView = baseGameScreen.rootView;
		container = baseGameScreen.container;
		
		// Held until release(); addLockable dereferences it, so addLockable must not be called
		// after release().
		delegate = baseGameScreen;
	}
	
    @Override
	public void release()
	{
    	super.release();
    	
    	// Dropping the reference lets the forwarded-to screen be collected; any later addLockable
    	// call then fails with a NullPointerException.
    	delegate = null;
    }
	
    @Override
	public void attachViewGroup(ViewGroup baseContentView)
    {
		super.attachViewGroup(baseContentView);
    }
    
    @Override
	public void addLockable(View view)
    {
        // Registered views end up on the delegate, not on this panel.
        delegate.addLockable(view);
    }
    
    /**
     * Captions for one button row: four mode buttons plus sixteen slots, with slot1 going to
     * slotButton1 and so on.
     */
    static class ButtonLabels
    {
    	String first;
    	String second;
    	String third;
    	String fourth;
    	String slot1;
    	String slot2;
    	String slot3;
    	String slot4;
    	String slot5;
    	String slot6;
    	String slot7;
    	String slot8;
    	String slot9;
    	String slot10;
    	String slot11;
    	String slot12;
    	String slot13;
    	String slot14;
    	String slot15;
    	String slot16;
    }
    
	/**
	 * Builds the controls of the row found under findView(i): four mode buttons, then sixteen slot
	 * buttons.
	 */
	ModeButtonGroup createButtonRow(int i, ButtonLabels labels)
	{
		ModeButtonGroup holder = new ModeButtonGroup();
		View childView = findView(i);
		
		// Earlier registrations of the four mode buttons are dropped before the buttons are set up
		// and registered again below.
		dropView(childView.findViewById(ViewIds.firstRowButton));
		dropView(childView.findViewById(ViewIds.secondRowButton));
		dropView(childView.findViewById(ViewIds.thirdRowButton));
		dropView(childView.findViewById(ViewIds.fourthRowButton));
		
		holder.firstButton = (CustomButton)childView.findViewById(ViewIds.firstRowButton);
		holder.firstButton.setPressedStateAware(false);
		// Each button loads its own off/on pair; the holder keeps both so the background can be
		// switched later, starting from off.
		holder.firstOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.firstOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.firstButton.setBackground(holder.firstOffBackground);
		holder.firstButton.setCustomWidthTextBoxFactor(0.3f);
		holder.firstButton.setText(labels.first);
		addLockable(holder.firstButton);
		holder.secondButton = (CustomButton)childView.findViewById(ViewIds.secondRowButton);
		holder.secondButton.setPressedStateAware(false);
		holder.secondOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.secondOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.secondButton.setBackground(holder.secondOffBackground);
		holder.secondButton.setCustomWidthTextBoxFactor(0.3f);
		holder.secondButton.setText(labels.second);
		addLockable(holder.secondButton);
		holder.thirdButton = (CustomButton)childView.findViewById(ViewIds.thirdRowButton);
		holder.thirdButton.setPressedStateAware(false);
		holder.thirdOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.thirdOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.thirdButton.setBackground(holder.thirdOffBackground);
		holder.thirdButton.setCustomWidthTextBoxFactor(0.3f);
		holder.thirdButton.setText(labels.third);
		addLockable(holder.thirdButton);
		holder.fourthButton = (CustomButton)childView.findViewById(ViewIds.fourthRowButton);
		holder.fourthButton.setPressedStateAware(false);
		holder.fourthOffBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.fourthOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.fourthButton.setBackground(holder.fourthOffBackground);
		holder.fourthButton.setCustomWidthTextBoxFactor(0.3f);
		holder.fourthButton.setText(labels.fourth);
		addLockable(holder.fourthButton);
		
		// Array position 0 holds slotButton1 and position 15 holds slotButton16, in label order.
		holder.slotButtons = new RepeatButtonControl[]{createSlotButton(childView, ViewIds.slotButton1, labels.slot1),
				createSlotButton(childView, ViewIds.slotButton2, labels.slot2),
				createSlotButton(childView, ViewIds.slotButton3, labels.slot3),
				createSlotButton(childView, ViewIds.slotButton4, labels.slot4),
				createSlotButton(childView, ViewIds.slotButton5, labels.slot5),
				createSlotButton(childView, ViewIds.slotButton6, labels.slot6),
				createSlotButton(childView, ViewIds.slotButton7, labels.slot7),
				createSlotButton(childView, ViewIds.slotButton8, labels.slot8),
				createSlotButton(childView, ViewIds.slotButton9, labels.slot9),
				createSlotButton(childView, ViewIds.slotButton10, labels.slot10),
				createSlotButton(childView, ViewIds.slotButton11, labels.slot11),
				createSlotButton(childView, ViewIds.slotButton12, labels.slot12),
				createSlotButton(childView, ViewIds.slotButton13, labels.slot13),
				createSlotButton(childView, ViewIds.slotButton14, labels.slot14),
				createSlotButton(childView, ViewIds.slotButton15, labels.slot15),
				createSlotButton(childView, ViewIds.slotButton16, labels.slot16)};
		
		return holder;
	}
	
	/**
	 * Sets up one slot button by id under view, keeps its six state backgrounds in the holder,
	 * starts it on the off background and registers it.
	 */
	RepeatButtonControl createSlotButton(View view, int id, String caption)
	{
		RepeatButtonControl holder = new RepeatButtonControl();
		View root = view.findViewById(ViewIds.slotButton1);
		dropView(root);
		holder.button = (CustomButton)view.findViewById(id);
		holder.button.setPressedStateAware(false);
		holder.onBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);
		holder.offBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		holder.pslotEopBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eop_lc.9.png"), null);
		holder.pslotEobBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eob_lc.9.png"), null);
		holder.pslotEobkpBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eobkp_lc.9.png"), null);
		holder.disabledBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"), null);
		holder.button.setBackground(holder.offBackground);
		holder.button.setCustomWidthTextBoxFactor(0.3f);
		holder.button.setText(caption);
		addLockable(holder.button);
		return holder;
	}
}
