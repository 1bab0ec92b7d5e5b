/*
 * Builds an abstract step-grid page: 17 note rows of 16 step cells, 12 track buttons, a cluster of
 * corner controls, a play/mode button and a defaults dialog. attachViewGroup drives the setup in a
 * fixed order. Each setup method styles its views with skin drawables and then hands the finished
 * controller objects to the shared `state` through a bind call. release undoes those bindings. The
 * defaults dialog edits static MidiSetup fields directly and saves each change to the default
 * preferences straight away, so the running sequencer and the stored defaults stay in step.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.ReleaseAwarePaddingButton;
import com.jalvilix.android.common.view.ReleaseAwareTextButton;

import app.ui2.CounterPanel;
import app.ui2.LabelButtonControl;
import app.ui2.LabelButtonState;
import app.ui2.SlotPanel;
import app.ui2.TriStateButtonControl;
import app.ui2.ValueButtonController;
import app.sequencer.EmulatorCore;
import app.sequencer.Sequencer2;
import app.sequencer2.MidiSetup;
import app.display.AppSettings;
import app.display.ColorTint;
import app.display.Prefs;
import app.display.Prefs.Reader.Writer;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.touch.BaseScreen;
import app.dialog.ExtendedAlertBuilder;
import listener.SeekBarListener;

public abstract class PseqGridPageBase extends MorphGroupSetup {
	/**
	 * Holds the open defaults dialog. It is non-null from creation until dismissal, and
	 * showDefaultsDialog uses it to refuse a second copy.
	 */
	Dialog defaultsDialog = null;

	public PseqGridPageBase(GprdBaseActivity startActivity, int layout) {
		super(startActivity, layout);
	}

	/**
	 * Turns one grid row into a SlotPanel. Child 0 of the root layout becomes the row's label
	 * button, and each of children 1 to 16 becomes a step cell with its own LabelButtonState.
	 * Every Drawable array argument is read at indices 0 to 15, so each must hold at least 16
	 * entries; loadNoteDrawables and createColoredDrawables make exactly 16. padLabel may be null,
	 * and it is stored as the row prefix without being checked.
	 */
	private SlotPanel noteRow(int root, View refAnchor,
				String padLabel,
				Drawable paddingBack, 
				Drawable[] layerBack,
				Drawable[] layerBack2,
				Drawable[] noteBack,
				Drawable[] noteBack2,
				Drawable[] noteBackDyn,
				Drawable[] noteBackDyn2,
				Drawable[] padding, 				
				Drawable background, 
				Typeface font, 
				int fontSize) {
		SlotPanel row = new SlotPanel();
		// The cast to LinearLayout throws ClassCastException if the root view is another kind of
		// ViewGroup, even though only ViewGroup methods are used afterwards.
		ViewGroup page_grid = (LinearLayout) findView(root);
		// refAnchor is optional. When it is null the row has no container and no background is
		// set.
		if (refAnchor != null) {
			row.container = refAnchor;
			refAnchor.setBackground(background);
		}
		// child 0 is the row's label button, children 1 to 16 are the step cells
		ReleaseAwarePaddingButton first = (ReleaseAwarePaddingButton) page_grid
				.getChildAt(0);
		// Right gravity plus the padding factors keep the label text next to the first step cell.
		first.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		first.setCustomTextBoxFactor(0.793f);
		first.setRightPaddingFactor(0.15f);
		first.setTextColors(
				AppSettings.headerColor, 
				AppSettings.footerColor, 
				AppSettings.highlightColor);
		first.setBackground(paddingBack);
		row.padButton = first;
		row.prefix = padLabel;
		// Registered with addUnlockable, as each step cell is below, so the base class can reach
		// these buttons later.
		addUnlockable(first); 
		LabelButtonState[] cells = new LabelButtonState[16];
		// Child index i maps to array slot i - 1. For example, child 1 reads noteBack[0] and fills
		// cells[0], and child 16 reads noteBack[15] and fills cells[15].
		for (int i = 1; i < 17; i++) {
			int targetIndex = i - 1;
			ReleaseAwareTextButton button = (ReleaseAwareTextButton) page_grid
					.getChildAt(i);
			button.setBackground(noteBack[targetIndex]);
			button.setTextColor(Color.WHITE);
			button.setTypeface(font, fontSize);
			addUnlockable(button); 
			// Each cell state gets six alternative backgrounds for this slot. applyDefaultSet is
			// called once these six are assigned.
			LabelButtonState cellState = new LabelButtonState();
			cellState.bgAltC = layerBack[targetIndex];
			cellState.bgAltB = layerBack2[targetIndex];
			cellState.bgDefaultB = noteBack[targetIndex];
			cellState.bgDefaultA = noteBack2[targetIndex];
			cellState.bgAltE = noteBackDyn[targetIndex];
			cellState.bgAltD = noteBackDyn2[targetIndex];
			cellState.applyDefaultSet();
			// bgAltA is filled only after applyDefaultSet has run.
			cellState.bgAltA = padding[targetIndex];
			cellState.labelButton = button;
			cells[targetIndex] = cellState;
		}
		// Cells are stored in column order, so labelButtons[k] is the step button at child k + 1.
		row.labelButtons = cells;
		return row;
	}

	/**
	 * Builds the controller for one track: a CustomButton showing the label and a tooltip text
	 * view that holds the value. The eight state backgrounds are skin images, each wrapped by
	 * TintDrawables.createLayered with no overlay layer.
	 */
	private ValueButtonController setupTrackButton(int receiver, String label, 
			int backRoot) {
		ValueButtonController device = new ValueButtonController(10);			
		dropView(findView(receiver));
		releaseView(findView(backRoot));
		// The button is looked up again after dropView and releaseView have run on the two ids.
		CustomButton button6 = (CustomButton) findView(receiver);
		button6.setPressedStateAware(false);
		device.button = button6;
		button6.setText(label);
		DynamicSolidTwWithToolTip populate8 = (DynamicSolidTwWithToolTip) findView(
				backRoot);
		device.tipView = populate8;
		// The selected label drawable comes from styling the tooltip view itself, while the
		// unselected one is a shared label-box drawable for style 0.
		device.selectedLabelDrawable = styleSolidTextView(populate8, 0);
		device.unselectedLabelDrawable = BaseCommonScreen
				.getLabelBoxDrawable(0);
		device.hoverDrawable = TintDrawables.createLayered(
				SkinLoader.getDrawable("rbutton_playsound.9.png"), null); 
		device.pressedDrawable = TintDrawables.createLayered(
				SkinLoader.getDrawable("rbutton_disabled.9.png"), null); 
		device.disabledDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_off.9.png"), null); 
		device.virtualIdleDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on.9.png"), null);  
		device.primaryDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), null); 
		device.virtualActiveDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), null); 
		device.tertiaryDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_solo.9.png"), null);  
		device.secondaryDrawable 
				= TintDrawables.createLayered(SkinLoader.getDrawable("rbutton_on_and_mute.9.png"), null); 																																																		
		return device;
	}
	
	/**
	 * Fills two counter panels and one toggle panel. They go to setupLongClick only after every
	 * field is set, because that call binds them to state.
	 */
	private void setupCornerCtrls() {
		// Fills every field before setupLongClick runs, as the Javadoc requires. Up/down style
		// buttons get a two-state skin background plus an arrow icon layer. The mode, action and
		// option buttons get three-state backgrounds that include a disabled image.
		Resources resources = getResources();
		LabelButtonControl toggleCtrls = new LabelButtonControl();
		CounterPanel hcsetup = new CounterPanel();
		CounterPanel tpanlist = new CounterPanel();
		// The two counter panels are built the same way: a decrement button, an increment button
		// and a value text placed in a framed background. They differ only in arrow images and
		// background style (1 for hcsetup, 0 for tpanlist).
		hcsetup.decButton = (CustomButton) findView(ViewIds.hcsetupDownButton);
		hcsetup.decButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", 
				"rbutton_off_lc.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_ppansmall_tleft.png", 
				false)));
		hcsetup.incButton = (CustomButton) findView(ViewIds.hcsetupUpButton);
		hcsetup.incButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", 
				"rbutton_off_lc.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_ppansmall_tright.png", 
				false)));
		hcsetup.counterText = (DynamicTextView) findView(ViewIds.hcsetupValue);
		BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.hcsetupFrame), 
				hcsetup.counterText, 1);
		toggleCtrls.primaryButton = (CustomButton) findView(ViewIds.modeButton);
		toggleCtrls.primaryButton.setBackground(TintDrawables.createLayered(SkinLoader
				.createThreeStateDrawable(
						"rbutton_on_lc.9.png", 
						"rbutton_off_lc.9.png", 
						"rbutton_disabled_lc.9.png", 
						false), 
				null));
		toggleCtrls.primaryButton.setText(resources.getString(StringIds.modeButtonText));
		toggleCtrls.secondaryButton = (CustomButton) findView(ViewIds.actionButton);
		toggleCtrls.secondaryButton.setBackground(TintDrawables.createLayered(SkinLoader
				.createThreeStateDrawable(
						"rbutton_on.9.png", 
						"rbutton_off.9.png", 
						"rbutton_disabled.9.png", 
						false),
				null));
		toggleCtrls.secondaryButton.setText(resources.getString(StringIds.actionButtonText));
		toggleCtrls.resetButton = (CustomButton) findView(ViewIds.optionButton);
		toggleCtrls.resetButton.setBackground(TintDrawables.createLayered(SkinLoader
				.createThreeStateDrawable(
						"rbutton_on.9.png", 
						"rbutton_off.9.png", 
						"rbutton_disabled.9.png", 
						false),
				null));
		toggleCtrls.resetButton.setText(resources.getString(StringIds.optionButtonText));
		tpanlist.decButton = (CustomButton) findView(ViewIds.tpanDownButton);
		tpanlist.decButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", 
				"rbutton_off_lc.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_ppansmall_tdown.png", 
				false)));
		tpanlist.incButton = (CustomButton) findView(ViewIds.tpanUpButton);
		tpanlist.incButton
				.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
						"rbutton_on_lc.9.png", 
						"rbutton_off_lc.9.png", 
						false),
						TintDrawables.createDefaultStateDrawable(
						"rbutton_ppansmall_tup.png", 
						false)));
		tpanlist.counterText = (DynamicTextView) findView(ViewIds.tpanValue);
		BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.tpanFrame), 
				tpanlist.counterText, 0);
		toggleCtrls.downButton = (CustomButton) findView(ViewIds.valueDownButton);
		toggleCtrls.downButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on.9.png", 
				"rbutton_off.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_ppansmall_tdown.png", 
				false)));
		toggleCtrls.upButton = (CustomButton) findView(ViewIds.valueUpButton);
		toggleCtrls.upButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on.9.png", 
				"rbutton_off.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_ppansmall_tup.png", 
				false)));
		toggleCtrls.valueText = (DynamicTextView) findView(ViewIds.valueText);
		BaseCommonScreen.setScreenButtonBackground(findView(ViewIds.valueFrame), 
				toggleCtrls.valueText, 0);
		// The two panels are stored as plain views with no styling here.
		toggleCtrls.leftPanel = findView(ViewIds.panelView);
		toggleCtrls.rightPanel = findView(ViewIds.altPanelView);
		toggleCtrls.toggle = (CustomToggleButton) findView(ViewIds.toggleButton);
		toggleCtrls.toggle
				.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
						"rbutton_on.9.png", 
						"rbutton_off.9.png", 
						true), 
				null));
		toggleCtrls.toggle.setMaxLines(2);
		toggleCtrls.toggle.setText(resources.getString(StringIds.boardToggleText));
		// The multi-state button gets three text strings and no text of its own here. Whatever
		// binds the controls chooses which of the three to show.
		toggleCtrls.textButton = (CustomButton) findView(ViewIds.multiStateButton);
		toggleCtrls.textDefault = resources.getString(StringIds.multiStateText1);
		toggleCtrls.textFirst = resources.getString(StringIds.multiStateText2);
		toggleCtrls.textSecond = resources.getString(StringIds.multiStateText3);
		toggleCtrls.textButton.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on.9.png", 
				"rbutton_off.9.png", 
				false),
				null));
		toggleCtrls.textButton.setMaxLines(2);
		toggleCtrls.navButton1 = (CustomButton) findView(ViewIds.scrollDownButton);
		toggleCtrls.navButton1.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", 
				"rbutton_off_lc.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_cmnland_tdown.png", 
				false)));
		toggleCtrls.navButton2 = (CustomButton) findView(ViewIds.scrollUpButton);
		toggleCtrls.navButton2.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", 
				"rbutton_off_lc.9.png", 
				false),
				TintDrawables.createDefaultStateDrawable(
				"rbutton_cmnland_tup.png", 
				false)));
		// Unlike the other buttons, navButton3 uses the three-state drawable directly, without a
		// createLayered wrapper.
		toggleCtrls.navButton3 = (CustomButton) findView(ViewIds.extraButton);
		toggleCtrls.navButton3.setBackground(SkinLoader.createThreeStateDrawable("rbutton_on.9.png", 
				"rbutton_off.9.png", "rbutton_disabled.9.png", false));
		toggleCtrls.navButton3.setMaxLines(2);
		toggleCtrls.navButton3.setText(resources.getString(StringIds.extraButtonText));
		// navButton3 starts disabled and gets no listener in this method.
		toggleCtrls.navButton3.setEnabled(false);
		setupLongClick(toggleCtrls, hcsetup, tpanlist);
	}

	/**
	 * Loads the shared cell backgrounds once and builds all 17 rows from them. Rows with a label
	 * use the full-note background and gradient colours 4 and 5. Rows without a label (2, 4, 7, 9,
	 * 11, 14 and 16) use the half-note background and colours 1 and 2. Every row uses colour 3 for
	 * its padding cells and the same active-row drawable as its frame background.
	 */
	private void setupNoteBoard() {
		Resources res = getResources();
		// These four arrays are passed unchanged to all 17 rows, so the same 16 LayerDrawable
		// instances per array are assigned to the matching column in every row.
		Drawable[] grid_back = loadNoteDrawables(
				"grid_note.9.png");
		Drawable[] grid_back2 = loadNoteDrawables(
				"grid_note2.9.png");
		Drawable[] grid_back_sel = loadNoteDrawables(
				"grid_note_sel.9.png");
		Drawable[] grid_back_sel2 = loadNoteDrawables(
				"grid_note_sel2.9.png");
		// One Drawable instance is used as the background of every row frame.
		Drawable ngr_hacks = SkinLoader.getDrawable(
				"grid_activerow.9.png", true);
		Typeface font = AppSettings.typefaceBold;
		// The screen density value from AppSettings is passed on to noteRow as the font size for
		// every step cell.
		int gridrow = AppSettings.screenDensity;
		int[] gcolours = AppSettings.gradientColors;

		// Each call below builds fresh coloured arrays with createColoredDrawables, so coloured
		// backgrounds are never shared between rows.
		SlotPanel row1 = noteRow(ViewIds.noteRow1,
				findView(ViewIds.noteRow1Frame), res.getString(StringIds.noteLabel1), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row2 = noteRow(ViewIds.noteRow2,
				findView(ViewIds.noteRow2Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row3 = noteRow(ViewIds.noteRow3,
				findView(ViewIds.noteRow3Frame),
				res.getString(StringIds.noteLabel2), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row4 = noteRow(ViewIds.noteRow4,
				findView(ViewIds.noteRow4Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row5 = noteRow(ViewIds.noteRow5,
				findView(ViewIds.noteRow5Frame),
				res.getString(StringIds.noteLabel3), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row6 = noteRow(ViewIds.noteRow6,
				findView(ViewIds.noteRow6Frame),
				res.getString(StringIds.noteLabel4), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row7 = noteRow(ViewIds.noteRow7,
				findView(ViewIds.noteRow7Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row8 = noteRow(ViewIds.noteRow8,
				findView(ViewIds.noteRow8Frame),
				res.getString(StringIds.noteLabel5), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row9 = noteRow(ViewIds.noteRow9,
				findView(ViewIds.noteRow9Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row10 = noteRow(ViewIds.noteRow10,
				findView(ViewIds.noteRow10Frame),
				res.getString(StringIds.noteLabel6), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row11 = noteRow(ViewIds.noteRow11,
				findView(ViewIds.noteRow11Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row12 = noteRow(ViewIds.noteRow12,
				findView(ViewIds.noteRow12Frame),
				res.getString(StringIds.noteLabel7), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row13 = noteRow(ViewIds.noteRow13,
				findView(ViewIds.noteRow13Frame),
				res.getString(StringIds.noteLabel1), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row14 = noteRow(ViewIds.noteRow14,
				findView(ViewIds.noteRow14Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row15 = noteRow(ViewIds.noteRow15,
				findView(ViewIds.noteRow15Frame),
				res.getString(StringIds.noteLabel2), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row16 = noteRow(ViewIds.noteRow16,
				findView(ViewIds.noteRow16Frame), null, 
				SkinLoader.getDrawable(
						"grid_halfnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[1]), 
				createColoredDrawables(
						gcolours[2]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		SlotPanel row17 = noteRow(ViewIds.noteRow17,
				findView(ViewIds.noteRow17Frame),
				res.getString(StringIds.noteLabel3), 
				SkinLoader.getDrawable(
						"grid_fullnote_off.9.png", true), 
				grid_back, grid_back2, 
				createColoredDrawables(
						gcolours[4]), 
				createColoredDrawables(
						gcolours[5]), 
				grid_back_sel, grid_back_sel2, 
				createColoredDrawables(gcolours[3]),
				ngr_hacks, font, gridrow);
		// Position in this array is the row index that bindRows receives. row1 is index 0 and
		// row17 is index 16, so the order must match the layout from top to bottom.
		SlotPanel[] rows = { row1, row2,
				row3, row4,
				row5, row6, row7,
				row8, row9,
				row10, row11,
				row12, row13,
				row14, row15,
				row16, row17 };
		state.bindRows(rows);
	}

	/**
	 * Wraps the edit panel view in a holder tied to the same state object, then binds that holder
	 * back to the state.
	 */
	private void setupRows() {
	    state.bindEditPanel(
				createPanelHolder(
						findView(ViewIds.editPanel), 
						state
				)
		);
	}

	/**
	 * Prepares a three-state play button with matching backgrounds and labels for its first,
	 * second and third states. setupPlayButton then wires its click and hands it to the state.
	 */
	private void setupStartic() {
		Resources resources = getResources();
		TriStateButtonControl button = new TriStateButtonControl();
		button.button = (CustomButton) findView(ViewIds.playButton);
		button.button.setPressedStateAware(false);
		button.firstBackground = TintDrawables
				.createLayered(SkinLoader.getDrawable("rbutton_mute.9.png"), 
				null);
		button.thirdBackground = TintDrawables
				.createLayered(SkinLoader.getDrawable("rbutton_solo.9.png"), 
				null);
		button.secondBackground = TintDrawables.createLayered(
				SkinLoader.getDrawable("rbutton_on.9.png"), null);
		button.firstLabel = resources.getString(StringIds.muteLabel);
		button.thirdLabel = resources.getString(StringIds.soloLabel);
		button.secondLabel = resources.getString(StringIds.onLabel);
		setupPlayButton(button);
	}

	/**
	 * Configures one option in the mode menu dialog. If the state is already in the target display
	 * mode, the option is disabled and gets no listener. Otherwise a click switches to that mode
	 * and dismisses the dialog. For example, with displayMode 2, option 2 is greyed out and
	 * options 1 and 3 stay active.
	 */
	private void setupDigitButton(int root, int target, View transform,
			Dialog traceback) {
		CustomButton select = (CustomButton) transform.findViewById(root);
		select.setBackground(TintDrawables.createLayered(SkinLoader
				.createThreeStateDrawable("rbutton_on.9.png",
						"rbutton_off.9.png", "rbutton_on.9.png", false), null));
		select.setTextColors(AppSettings.trackColors[0],
				AppSettings.borderColors[0], AppSettings.trackColors[0]);
		select.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		select.setUseDefaultPaddingX(true);
		// A disabled button here has no click listener at all, so it can never change the mode.
		if (state.displayMode == target)
			select.setEnabled(false);
		else {
			// The listener captures target and traceback, which is why these parameters must be
			// effectively final.
			select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					state.setDisplayMode(target);
					traceback.dismiss();
				}
			});
		}
	}

	/**
	 * Returns 16 independent LayerDrawables built from the same skin image, one for each step
	 * column, so each cell has its own drawable object.
	 */
	Drawable[] loadNoteDrawables(String pfilename) {
		Resources res = getResources();
		Drawable[] bg = new Drawable[16];
		for (int i = 0; i < 16; i++)
			bg[i] = createNoteDrawable(pfilename, res);
		return bg;
	}

	/**
	 * Builds a two-layer cell background: a GradientDrawable shape filled with the given colour,
	 * and the shared overlay tinted by ColorTint.tintFilter. The shape resource must be a
	 * GradientDrawable, or the cast throws.
	 */
	Drawable createColoredDrawable(int pcolor, Resources pres) {
		Drawable s13 = SkinLoader.getDrawableById(DrawableIds.gridCellShape); 
		((GradientDrawable) s13).setColor(pcolor);
		// Only the overlay layer gets the colour filter, so the fill colour set above shows
		// through untinted.
		Drawable k1 = SkinLoader.getDrawableById(DrawableIds.gridCellOverlay); 
		k1.setColorFilter(ColorTint.tintFilter);
		Drawable[] dio = new Drawable[] { s13, k1 }; 
		return new LayerDrawable(dio);
	}

	/**
	 * Same layering as createColoredDrawable, but the bottom layer is a skin image loaded by file
	 * name rather than a coloured shape.
	 */
	Drawable createNoteDrawable(String pfilename, Resources pres) {
		Drawable s13 = SkinLoader.getDrawable(pfilename, true);
		Drawable k1 = SkinLoader.getDrawableById(DrawableIds.gridCellOverlay); 
		k1.setColorFilter(ColorTint.tintFilter);
		Drawable[] dio = new Drawable[] { s13, k1 }; 
		return new LayerDrawable(dio);
	}

	/**
	 * Builds the 12 track controllers in a fixed order, disables those at or above the emulator's
	 * line count, and binds the array to the state.
	 */
	void setupButtons() {
		Resources res = getResources();
		// Returns before touching any view when there are no resources, so no track views are
		// bound in that case.
		if (res == null)
			return;
		// Holds a format string id. Each label is res.getString(format, name), so the track name
		// is put into the shared format.
		int gridrow = StringIds.trackLabelFormat;
		ValueButtonController[] devices = {
				setupTrackButton(ViewIds.trackButton1, res.getString(
						gridrow,
						res.getString(StringIds.trackName1)), ViewIds.trackValue1),
				setupTrackButton(ViewIds.trackButton2, res.getString(
						gridrow,
						res.getString(StringIds.trackName2)), ViewIds.trackValue2),
				setupTrackButton(ViewIds.trackButton3, res.getString(
						gridrow,
						res.getString(StringIds.trackName3)), ViewIds.trackValue3),
				setupTrackButton(ViewIds.trackButton4, res.getString(
						gridrow,
						res.getString(StringIds.trackName4)), ViewIds.trackValue4),
				setupTrackButton(ViewIds.trackButton5, res.getString(
						gridrow,
						res.getString(StringIds.trackName5)), ViewIds.trackValue5),
				setupTrackButton(ViewIds.trackButton6, res.getString(
						gridrow,
						res.getString(StringIds.trackName6)), ViewIds.trackValue6),
				setupTrackButton(ViewIds.trackButton7, res.getString(
						gridrow,
						res.getString(StringIds.trackName7)), ViewIds.trackValue7),
				setupTrackButton(ViewIds.trackButton8, res.getString(
						gridrow,
						res.getString(StringIds.trackName8)), ViewIds.trackValue8),
				setupTrackButton(ViewIds.trackButton9, res.getString(
						gridrow,
						res.getString(StringIds.trackName9)), ViewIds.trackValue9),
				setupTrackButton(ViewIds.trackButton10, res.getString(
						gridrow,
						res.getString(StringIds.trackName10)), ViewIds.trackValue10),
				setupTrackButton(ViewIds.trackButton11, res.getString(
						gridrow,
						res.getString(StringIds.trackName11)), ViewIds.trackValue11),
				setupTrackButton(ViewIds.trackButton12, res.getString(
						gridrow,
						res.getString(StringIds.trackName12)), ViewIds.trackValue12) };
		// tracks beyond the available line count are disabled and show a dash
		for (int i = 0; i < 12; i++) {
			// For example, with lineCount 8, tracks 0 to 7 stay enabled and tracks 8 to 11 show
			// "-". With lineCount 12 or more, all stay enabled.
			int targetFlag = EmulatorCore.lineCount;
			boolean targetEnable = i < targetFlag;
			devices[i].setEnabledFlag(i < targetFlag);
			if (!targetEnable)
				devices[i].setLabelText("-");
		}
		// The array index is the track index that bindTrackViews receives.
		state.bindTrackViews(devices);
	}

	/**
	 * Adds a long-press action to the primary button, then binds the three control groups to the
	 * state. The listener only reads the selected track when the press happens, so it always acts
	 * on the current selection.
	 */
	public void setupLongClick(LabelButtonControl toggleCtrls, 
			CounterPanel hcsetup, CounterPanel tpanlist) {
		toggleCtrls.primaryButton
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						// getSelectedTrack may return null, and that case is treated like any
						// track that is not type 1.
						Sequencer2 sequencer = state
								.getSelectedTrack();
						if (sequencer != null
								&& sequencer.sequencerType == 1) {
							showThirdDialog(sequencer);
							return true;
						} else
							return false;
					}
				});
		state.bindTransportButtons(
				toggleCtrls, hcsetup, tpanlist);
	}

	/**
	 * When MidiSetup.drumEnabled is set, the click cycles to the state's next display mode in
	 * place. Otherwise it opens the mode menu so the user can pick one. The flag is read on each
	 * click, not when the listener is created.
	 */
	void setupPlayButton(TriStateButtonControl classes) {
		classes.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MidiSetup.drumEnabled)
					state
							.setDisplayMode(state
									.nextMode());
				else
					showMenuDialog();
			}
		});
		// The control is handed to the state after its listener is set, so the button is fully
		// wired when the state takes it.
		state.setDisplayModel(classes);
	}

	/**
	 * Opens the defaults dialog. Each control in it writes its value straight into a static
	 * MidiSetup field and saves it to the default preferences with apply(). Nothing is applied on
	 * close, so every change takes effect as soon as it is made.
	 */
	void showDefaultsDialog() {
		// Only one instance can be open at a time. A second call while the dialog is showing does
		// nothing.
		if (defaultsDialog != null)
			return;
		LayoutInflater layoutInflater = LayoutInflater.from(activity3);
		View dlgLayout = layoutInflater.inflate(
				LayoutIds.defaultsDialog, null);
		BaseCommonScreen
				.applyFrameBackground(
				dlgLayout.findViewById(ViewIds.defaultsFrame1));
		BaseCommonScreen
				.applyFrameBackground(
				dlgLayout.findViewById(ViewIds.defaultsFrame2));
		// A single preferences reader is shared by every listener below. Each write opens its own
		// editor.
		final Prefs.Reader prefs = Prefs
				.getDefaultPrefs(activity3);
		boolean stateN = MidiSetup.globalEnabled;
		RadioButton finc = (RadioButton) dlgLayout
				.findViewById(ViewIds.touchMoveOnRadio);
		RadioButton linc = (RadioButton) dlgLayout
				.findViewById(ViewIds.touchMoveOffRadio);
		// Exactly one of the two radios starts checked, matching the current global flag. Their
		// click listeners then set the flag to true or false and save it under the same key.
		finc.setChecked(stateN);
		linc.setChecked(!stateN);
		finc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MidiSetup.globalEnabled = true;
				Writer editor = prefs.edit();
				editor.putBoolean(
						"tonalGridSingleNoteTouchMoveDrp",
						MidiSetup.globalEnabled);
				editor.apply();
			}
		});
		linc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MidiSetup.globalEnabled = false;
				Writer editor = prefs.edit();
				editor.putBoolean(
						"tonalGridSingleNoteTouchMoveDrp",
						MidiSetup.globalEnabled);
				editor.apply();
			}
		});
		dlgLayout.findViewById(ViewIds.noteLenSection)
				.setVisibility(View.VISIBLE);
		// The note length is kept in the range 1 to 32 and shown on a SeekBar whose progress runs
		// from 0 to 31. For example, a stored length of 16 is shown as progress 15.
		final short noteLen = MidiSetup.portCount;
		final TextView valTx = (TextView) dlgLayout
				.findViewById(ViewIds.noteLenValue);
		valTx.setText(String.valueOf(noteLen));
		final SeekBar seekBar = (SeekBar) dlgLayout
				.findViewById(ViewIds.noteLenSeekBar);
		seekBar.setMax(31);
		seekBar.setProgress(noteLen - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress calls made by the up and down buttons report fromUser as false, so
				// they skip this block. Those buttons save the value themselves, and only a drag
				// saves here.
				if (fromUser) {
					short value = (short) (progress + 1);
					MidiSetup.portCount = value;
					valTx.setText(String.valueOf(value));
					Writer editor = prefs.edit();
					editor.putInt("pseqDefaultNoteLen", value);
					editor.apply();
				}
			}
		});
		dlgLayout.findViewById(ViewIds.noteLenDownButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View btn) {
						// The arithmetic is done on an int and cast back to short. The lower clamp
						// keeps the value at least 1. For example, 1 minus 1 gives 0, which is
						// clamped back to 1.
						short value = (short) ((short)MidiSetup.portCount - 1);
						if (value < 1)
							value = 1;
						MidiSetup.portCount = value;
						valTx.setText(String.valueOf(value));
						// Keeps the seek bar's position in step with the value set by the button.
						seekBar.setProgress(value - 1);
						Writer editor = prefs.edit();
						editor.putInt("pseqDefaultNoteLen", value);
						editor.apply();
					}
				});
		dlgLayout.findViewById(ViewIds.noteLenUpButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View btn) {
						// The upper clamp matches the seek bar's maximum: 32 plus 1 would be 33,
						// which is stored as 32, or progress 31.
						short value = (short) ((short)MidiSetup.portCount + 1);
						if (value > 32)
							value = 32;
						MidiSetup.portCount = value;
						valTx.setText(String.valueOf(value));
						seekBar.setProgress(value - 1);
						Writer editor = prefs.edit();
						editor.putInt("pseqDefaultNoteLen", value);
						editor.apply();
					}
				});
		// Velocity uses the same scheme in the range 1 to 127: progress 0 to 126 maps to value
		// progress + 1, so a stored 100 is shown as progress 99.
		final byte noteVel = MidiSetup.tickOffset;
		final TextView noteVelValTx = (TextView) dlgLayout
				.findViewById(ViewIds.velocityValue);
		noteVelValTx.setText(String.valueOf(noteVel));
		final SeekBar noteVelSeekBar = (SeekBar) dlgLayout
				.findViewById(ViewIds.velocitySeekBar);
		noteVelSeekBar.setMax(126);
		noteVelSeekBar.setProgress(noteVel - 1);
		noteVelSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					// The largest progress, 126, gives 127, which still fits in a signed byte
					// without wrapping.
					byte value = (byte) (progress + 1);
					MidiSetup.tickOffset = value;
					noteVelValTx.setText(String.valueOf(value));
					Writer editor = prefs.edit();
					editor.putInt("pseqDefaultVelocity", value);
					editor.apply();
				}
			}
		});
		dlgLayout.findViewById(ViewIds.velocityDownButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View btn) {
						// Working on an int means the clamp sees the real result before it is
						// narrowed to a byte. 1 minus 1 gives 0, which is clamped back to 1.
						int value = MidiSetup.tickOffset;
						value--;
						if (value < 1)
							value = 1;
						MidiSetup.tickOffset = (byte)value;
						noteVelValTx.setText(String.valueOf(value));
						noteVelSeekBar.setProgress(value - 1);
						Writer editor = prefs.edit();
						editor.putInt("pseqDefaultVelocity", value);
						editor.apply();
					}
				});
		dlgLayout.findViewById(ViewIds.velocityUpButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View btn) {
						// 127 plus 1 gives 128 as an int. It is clamped back to 127 before the
						// byte cast, so the cast cannot wrap to a negative value.
						int value = MidiSetup.tickOffset;
						value++;
						if (value > 127)
							value = 127;
						MidiSetup.tickOffset = (byte)value;
						noteVelValTx.setText(String.valueOf(value));
						noteVelSeekBar.setProgress(value - 1);
						Writer editor = prefs.edit();
						editor.putInt("pseqDefaultVelocity", value);
						editor.apply();
					}
				});
		final CheckBox checkBox = (CheckBox) dlgLayout
				.findViewById(ViewIds.playOnTouchCheckBox);
		// The box is checked before the listener is attached, so setting its starting state does
		// not cause a preference write.
		checkBox.setChecked(MidiSetup.latencyEnabled);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				MidiSetup.latencyEnabled = isChecked;

				final Writer editor = prefs.edit();
				editor.putBoolean("pseqPlayOnTouchGrid", isChecked);
				editor.apply();
			}
		});
		// The dialog is stored in the field before it is shown, so a fast second call already sees
		// it and returns.
		Dialog dialog = new ExtendedAlertBuilder(
				activity3).setView(dlgLayout).create();
		defaultsDialog = dialog;
		// Clearing the field on dismiss lets the dialog be opened again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				defaultsDialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * Shows the mode menu with three options for display modes 1, 2 and 3. Each option closes the
	 * dialog once it is picked.
	 */
	void showMenuDialog() {
		View sirButtons = showLayoutDialog(LayoutIds.modeMenu);
		// A null layout means no dialog was made, so nothing is wired or shown.
		if (sirButtons == null)
			return;
		// Reads the dialog that showLayoutDialog has just stored in layoutDialog, so it must be
		// read after that call and before any other dialog replaces it.
		Dialog dlg1 = layoutDialog;
		setupDigitButton(ViewIds.modeOption1, 1, sirButtons,
				dlg1);
		setupDigitButton(ViewIds.modeOption2, 2, sirButtons, dlg1);
		setupDigitButton(ViewIds.modeOption3, 3, sirButtons,
				dlg1);
		dlg1.show();
	}

	/**
	 * The superclass is released first. Then the rows, track views and other views bound during
	 * attachViewGroup are unbound from the state.
	 */
	@Override
	public void release() {
		super.release();
		// Unbinding is skipped when there is no state.
		if (state != null) {
			state.unbindRows();
			state.unbindTrackViews();
			state.unbindViews();
		}
	}

	/**
	 * Sets up the whole page after the views are attached. Frames, margins and label boxes are
	 * styled first. Then the note board, corner controls, edit panel, track buttons and play
	 * button are built, and each binds its controllers to the state as it finishes.
	 * setupDynamicText runs last, after every button has its text.
	 */
	@Override
	public void attachViewGroup(ViewGroup owner) {
		// Runs before any findView lookup in this method.
		super.attachViewGroup(owner);
		Resources resources = getResources();
		setupProgressBar();
		BaseCommonScreen.applyDefaultFrame(
				findView(ViewIds.gridFrame), null);
		BaseScreen.applyMargins(findView(ViewIds.gridContainer),
				0, BaseCommonScreen.thinPadding, 0, 0);
		BaseScreen.applyMargins(findView(ViewIds.bottomBar),
				0, 0, 0, BaseCommonScreen.strokeWidth);
		// The grid layout gets the default layout treatment before its label boxes are styled: two
		// on the left and six along the bottom.
		layoutDefault(findView(ViewIds.gridLayout));
		BaseCommonScreen
				.setLabelBoxLeft(findView(ViewIds.labelBoxLeft1));
		BaseCommonScreen
				.setLabelBoxLeft(findView(ViewIds.labelBoxLeft2));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom1));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom2));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom3));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom4));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom5));
		BaseCommonScreen
				.setLabelBoxBottom(findView(ViewIds.labelBoxBottom6));
		// Each of these calls binds its own part of the state: rows, transport controls, the edit
		// panel, track views and the display model, in that order.
		setupNoteBoard();
		setupCornerCtrls();
		setupRows();
		setupButtons();
		setupStartic();
		// The defaults button opens showDefaultsDialog. Repeated taps while the dialog is open do
		// nothing because of that method's guard.
		CustomButton s3 = (CustomButton) findView(
				ViewIds.defaultsButton);
		s3.setBackground(TintDrawables.createLayered(SkinLoader.createStateDrawable(
				"rbutton_on.9.png", 
				"rbutton_off.9.png", 
				false),
				null));
		s3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDefaultsDialog();
			}
		});
		s3.setMaxLines(2);
		s3.setText(resources.getString(StringIds.defaultsButtonText));
		// Called with the page's callback once all texts and backgrounds are in place.
		setupDynamicText(findView(ViewIds.gridContainer), true,
				callback);
	}

	/**
	 * Returns 16 separately built coloured cell backgrounds, all in the same colour, so each of a
	 * row's 16 cells gets its own LayerDrawable.
	 */
	Drawable[] createColoredDrawables(int k6) {
		Resources res = getResources();
		Drawable[] rit = new Drawable[16];
		for (int i = 0; i < 16; i++)
			rit[i] = createColoredDrawable(k6, res);
		return rit;
	}
}
