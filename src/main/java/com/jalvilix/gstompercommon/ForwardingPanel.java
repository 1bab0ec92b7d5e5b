/*
 * Sets up a panel that shares another screen's activity, root view and container, and passes every
 * lockable control it creates back to that screen. createButtonRow takes one child view chosen by
 * index and fills a ModeButtonGroup with four mode buttons and sixteen slot buttons, building the
 * slot buttons through createSlotButton. Each button gets its own layered off/on backgrounds from
 * the skin, text box factor 0.3 and a caption from ButtonLabels, and is then handed to
 * addLockable. Since addLockable goes through delegate, both builders must run after construction
 * and before release().
 */
package com.jalvilix.gstompercommon;

import android.view.View;
import android.view.ViewGroup;

import app.display.SkinLoader;
import app.display.TintDrawables;
import app.ui2.ModeButtonGroup;
import app.ui2.RepeatButtonControl;

import com.jalvilix.android.common.view.CustomButton;

public class ForwardingPanel extends BaseGameScreen
{
	/**
	 * The wrapped screen; every addLockable call is sent to it, and its activity, rootView and
	 * container are reused by this panel.
	 */
	protected BaseGameScreen delegate;
	
	public ForwardingPanel(BaseGameScreen baseGameScreen)
	{
		// The base class gets the wrapped screen's activity3 and null, and the view fields are
		// then copied by hand, so this panel works on the same view tree as the wrapped screen.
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
        // The view goes only to the wrapped screen and is not registered with this panel's base
        // class.
        delegate.addLockable(view);
    }
    
    /**
     * Caption holder: first to fourth label the four mode buttons, and slot1 to slot16 label slot
     * buttons 1 to 16 in order; each value goes to setText unchanged.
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
	 * The i argument picks the child view through findView. Each mode button gets an off
	 * background that is applied now and an on background that is kept: buttonOne pairs bgOne with
	 * bgFive, and buttonTwo pairs bgTwo with bgSix. createLayered runs once per button, so no two
	 * buttons share a drawable instance.
	 */
	ModeButtonGroup createButtonRow(int i, ButtonLabels labels)
	{
		ModeButtonGroup holder = new ModeButtonGroup();
		View childView = findView(i);
		
		// dropView is applied to all four mode buttons before any of them is looked up again and
		// configured.
		dropView(childView.findViewById(ViewIds.firstRowButton));
		dropView(childView.findViewById(ViewIds.secondRowButton));
		dropView(childView.findViewById(ViewIds.thirdRowButton));
		dropView(childView.findViewById(ViewIds.fourthRowButton));
		
		holder.buttonOne = (CustomButton)childView.findViewById(ViewIds.firstRowButton);
		holder.buttonOne.setPressedStateAware(false);
		holder.bgOne = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.bgFive = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.buttonOne.setBackground(holder.bgOne);
		holder.buttonOne.setCustomWidthTextBoxFactor(0.3f);
		holder.buttonOne.setText(labels.first);
		addLockable(holder.buttonOne);
		holder.buttonTwo = (CustomButton)childView.findViewById(ViewIds.secondRowButton);
		holder.buttonTwo.setPressedStateAware(false);
		holder.bgTwo = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.bgSix = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.buttonTwo.setBackground(holder.bgTwo);
		holder.buttonTwo.setCustomWidthTextBoxFactor(0.3f);
		holder.buttonTwo.setText(labels.second);
		addLockable(holder.buttonTwo);
		holder.buttonThree = (CustomButton)childView.findViewById(ViewIds.thirdRowButton);
		holder.buttonThree.setPressedStateAware(false);
		holder.bgThree = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.bgSeven = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.buttonThree.setBackground(holder.bgThree);
		holder.buttonThree.setCustomWidthTextBoxFactor(0.3f);
		holder.buttonThree.setText(labels.third);
		addLockable(holder.buttonThree);
		holder.buttonFour = (CustomButton)childView.findViewById(ViewIds.fourthRowButton);
		holder.buttonFour.setPressedStateAware(false);
		holder.bgFour = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null);
		holder.bgEight = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);
		holder.buttonFour.setBackground(holder.bgFour);
		holder.buttonFour.setCustomWidthTextBoxFactor(0.3f);
		holder.buttonFour.setText(labels.fourth);
		addLockable(holder.buttonFour);
		
		// Array index n holds slotButton n+1 with label slot n+1, so index 0 is slotButton1 and
		// slot1, and index 15 is slotButton16 and slot16.
		holder.elements = new RepeatButtonControl[]{createSlotButton(childView, ViewIds.slotButton1, labels.slot1),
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
	 * Finds the button by id inside view, runs dropView on it, and then finds it again. It builds
	 * six separate backgrounds for the slot's states, shows offBackground at first, and registers
	 * the button through addLockable.
	 */
	RepeatButtonControl createSlotButton(View view, int id, String caption)
	{
		RepeatButtonControl holder = new RepeatButtonControl();
		View root = view.findViewById(id);
		dropView(root);
		holder.button = (CustomButton)view.findViewById(id);
		holder.button.setPressedStateAware(false);
		holder.lockedOnBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_lc.9.png"), null);
		holder.offBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off_lc.9.png"), null);
		holder.midBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eop_lc.9.png"), null);
		holder.highOneBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eob_lc.9.png"), null);
		holder.highTwoBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_pslot_eobkp_lc.9.png"), null);
		holder.idleBackground = TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_disabled_lc.9.png"), null);
		holder.button.setBackground(holder.offBackground);
		holder.button.setCustomWidthTextBoxFactor(0.3f);
		holder.button.setText(caption);
		addLockable(holder.button);
		return holder;
	}
}
