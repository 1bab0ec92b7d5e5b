/*
 * Sets up the row of action buttons on a game screen and the seven small popup dialogs those
 * buttons open. attachViewGroup runs the base attachment and some layout helpers, then
 * initButtons. initButtons fills a MultiStateButtonGroup with views, drawables and labels, wires
 * click and long-click listeners, and hands the group to the shared state object. A long click
 * opens one dialog. Each dialog button calls state or the static LinkedModeState, either directly
 * or through setVolume, and then dismisses the dialog. Every dialog has its own field, which is
 * non-null only while that dialog is shown and stops it being opened twice.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;

import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.sequencer2.LinkedModeState;
import app.ui2.MultiStateButtonGroup;

public abstract class DialogScreen extends BaseGameScreen {
	/**
	 * Each field holds the dialog currently on screen, or null. The matching show method returns
	 * early while the field is non-null, and the dismiss listener that method installs sets it
	 * back to null.
	 */
	Dialog volumeDialog = null;
	Dialog saveDialog = null;
	Dialog lengthDialog = null;
	Dialog quantizeDialog = null;
	Dialog editDialog = null;
	Dialog saveAsDialog = null;
	Dialog copyDialog = null;
	
	public DialogScreen(GprdBaseActivity activity, int resId) {
		super(activity, resId);
	}
	
	/**
	 * Looks up views with findView, so it must run after the screen's views are attached;
	 * attachViewGroup calls it last. The finished group goes to state only at the end, after every
	 * drawable, label and listener is set.
	 */
	void initButtons() {
		Resources res = getResources();
		
		// Collects every button view plus drawables and label strings that are stored on the group
		// rather than applied here, such as the on and off images of the first three buttons.
		MultiStateButtonGroup bg = new MultiStateButtonGroup();
		
		// button 1 normal
        bg.firstButton = (CustomButton) findView(ViewIds.firstButton);
        // The first three buttons are not pressed-state aware and get no background here; their on
        // and off images are kept on the group instead.
        bg.firstButton.setPressedStateAware(false);
		bg.firstOn = SkinLoader.getDrawable("rbutton_off_lc.9.png");
		bg.firstOff = SkinLoader.getDrawable("rbutton_on_lc.9.png");
        bg.firstButton.setMaxLines(2);
        // All nine buttons in this method share the two-line limit and this text box factor.
        bg.firstButton.setCustomTextBoxFactor(0.30650663f);
		// Every button takes colour slot 2 of each palette. The first three use trackColors for
		// the third colour, where the other buttons use textColors.
		bg.firstButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.trackColors[2]);
		bg.firstButton.setText(res.getString(StringIds.volumeLabel));

        // button 2 normal
        bg.secondButton = (CustomButton) findView(ViewIds.secondButton);
        bg.secondButton.setPressedStateAware(false);
		bg.secondOff = SkinLoader.getDrawable("rbutton_off_lc.9.png");
		bg.secondOn = SkinLoader.getDrawable("rbutton_on_lc.9.png");
        bg.secondButton.setMaxLines(2);
        bg.secondButton.setCustomTextBoxFactor(0.30650663f);
		bg.secondButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.trackColors[2]);
		bg.secondButton.setText(res.getString(StringIds.songLinkLabel));
		
		// button 3 normal
        bg.thirdButton = (CustomButton) findView(ViewIds.thirdButton);
        bg.thirdButton.setPressedStateAware(false);
		bg.thirdOn = SkinLoader.getDrawable("rbutton_off_lc.9.png");
		bg.thirdOff = SkinLoader.getDrawable("rbutton_on_lc.9.png");
        bg.thirdButton.setMaxLines(2);
        bg.thirdButton.setCustomTextBoxFactor(0.30650663f);
		bg.thirdButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.trackColors[2]);
		bg.thirdButton.setText(res.getString(StringIds.lengthLabel));
		
		// text button
        bg.textButton = (CustomButton) findView(ViewIds.textButton);
		// The text button keeps two state drawables on the group, idle and active, with the active
		// pair using the _lcsel images. Neither is installed as its background here, and it is
		// given no text here.
		bg.idleDrawable = SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false);
		bg.activeDrawable = SkinLoader.createStateDrawable(
				"rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false);
		// The tooltip is attached to the screen's container and uses the screen typeface.
		bg.textButton.initToolTip(container, getTypeface());		
        bg.textButton.setMaxLines(2);
        bg.textButton.setCustomTextBoxFactor(0.30650663f);
		bg.textButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		
		// Each label is the labelFormat string filled with one of four label strings. The results
		// are stored on the group and are not shown on any button here.
		bg.labelZero = res.getString(StringIds.labelFormat,
                res.getString(StringIds.labelZero));
		bg.labelOne = res.getString(StringIds.labelFormat,
                res.getString(StringIds.labelOne));
		bg.labelTwo = res.getString(StringIds.labelFormat,
                res.getString(StringIds.labelTwo));
		bg.labelThree = res.getString(StringIds.labelFormat,
                res.getString(StringIds.labelThree));
		
		// toggle button
        bg.toggle = (CustomToggleButton) findView(ViewIds.toggleButton);
		// Unlike the other buttons, the toggle uses the plain on and off images with the
		// createStateDrawable flag true, wrapped by TintDrawables.createLayered with a null second
		// argument.
		bg.toggle.setBackground(TintDrawables.createLayered(
				SkinLoader.createStateDrawable(
						"rbutton_on.9.png",
						"rbutton_off.9.png", true),
				null));
		bg.toggle.setMaxLines(2);
		bg.toggle.setCustomTextBoxFactor(0.30650663f);
		bg.toggle.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		bg.toggle.setText(res.getString(StringIds.toggleLabel));
				
        bg.stateButton = (CustomButton) findView(ViewIds.stateButton);
		// The state button's off drawable is a state drawable, while its on, alt and disabled
		// drawables are single images; all four are stored on the group.
		bg.stateOffDrawable = SkinLoader.createStateDrawable(
				"rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false); 
		bg.stateOnDrawable = SkinLoader.getDrawable("rbutton_on_lc.9.png");
		bg.stateAltDrawable = SkinLoader.getDrawable("rbutton_on_lc_lcsel.9.png");
		bg.disabledDrawable = SkinLoader.getDrawable("rbutton_disabled_lc.9.png");
		bg.stateButton.setMaxLines(2);
		bg.stateButton.setCustomTextBoxFactor(0.30650663f);
		bg.stateButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		bg.stateButton.setText(res.getString(StringIds.quantizeLabel));
		// The state button starts disabled. Its background is set to the disabled image directly,
		// because none of its stored drawables is installed as its background here.
		bg.stateButton.setEnabled(false);
		bg.stateButton.setBackground(bg.disabledDrawable);
		
        bg.enableButton = (CustomButton) findView(ViewIds.enableButton);
		// The enable, aux and last buttons get a three-state background that includes the disabled
		// image, and, unlike the state button, no explicit background change when they are
		// disabled below.
		bg.enableButton.setBackground(
				SkinLoader.createThreeStateDrawable(
						"rbutton_on_lc.9.png",
						"rbutton_off_lc.9.png",
						"rbutton_disabled_lc.9.png", false));
		bg.enableButton.setMaxLines(2);
		bg.enableButton.setCustomTextBoxFactor(0.30650663f);
		bg.enableButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		bg.enableButton.setText(res.getString(StringIds.editLabel));
		bg.enableButton.setEnabled(false);
		
        bg.auxButton = (CustomButton) findView(ViewIds.auxButton);
		bg.auxButton.setBackground(
				SkinLoader.createThreeStateDrawable(
						"rbutton_on_lc.9.png",
						"rbutton_off_lc.9.png",
						"rbutton_disabled_lc.9.png", false));
		bg.auxButton.setMaxLines(2);
		bg.auxButton.setCustomTextBoxFactor(0.30650663f);
		bg.auxButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		bg.auxButton.setText(res.getString(StringIds.saveAsLabel));
		bg.auxButton.setEnabled(false);

        bg.lastButton = (CustomButton) findView(ViewIds.lastButton);
		bg.lastButton.setBackground(
				SkinLoader.createThreeStateDrawable(
						"rbutton_on_lc.9.png",
						"rbutton_off_lc.9.png",
						"rbutton_disabled_lc.9.png", false));
		bg.lastButton.setMaxLines(2);
		bg.lastButton.setCustomTextBoxFactor(0.30650663f);
		bg.lastButton.setTextColors(
				AppSettings.trackColors[2],
				AppSettings.borderColors[2],
				AppSettings.textColors[2]);
		bg.lastButton.setText(res.getString(StringIds.copyLabel));
		bg.lastButton.setEnabled(false);
		
        // Returning true consumes the long press, so Android does not also fire a click on
        // release. Each long-press listener here only opens its dialog.
        bg.firstButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showVolumeDialog();
				return true;
			}
		});

        bg.secondButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showSaveDialog();
				return true;
			}
		});
		
        bg.thirdButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showLengthDialog();
				return true;
			}
		});

        bg.stateButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showQuantizeDialog();
				return true;
			}
		});

        // The toggle switches song mode: the tracks play the clips of their arranger lanes.
        bg.toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state.automationEnabled = ((CustomToggleButton) v).isChecked();
			}
		});

        // For the enable, aux and last buttons, a plain click runs the same action as the first
        // button of the dialog their long click opens. For example, scheduleRefresh runs both here
        // and in the edit dialog.
        bg.enableButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				state.scheduleRefresh();
			}
		});
		
        bg.enableButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showEditDialog();
				return true;
			}
		});

        bg.auxButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				state.runIfAllowed(v.getContext());
			}
		});
		
        bg.auxButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {				
				showSaveAsDialog();
				return true;
			}
		});
		
        bg.lastButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				state.showOverwriteDialog(v.getContext());
			}
		});
		
        bg.lastButton.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog();
				return true;
			}
		});
				
		state.setButtonGroup(bg);
	}
	
	void showEditDialog() {
		// A repeated long press while the edit dialog is still shown is ignored, so at most one
		// instance exists.
		if (editDialog != null) {
			return;
		}
		
		// The layout is inflated with no parent, and the shared frame background is applied to its
		// dialogFrame child. Every dialog below is built the same way.
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.editDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        // The dialog's first button reuses the enableButton id and repeats the main button's click
        // action; the second button starts the timer instead.
        CustomButton b1 = BaseCommonScreen.findButton(v, ViewIds.enableButton);
        b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				state.scheduleRefresh();
				// Dismissing through hideEditDialog also triggers the dismiss listener, and that
				// listener is what clears editDialog.
				hideEditDialog();
			}
		});
		
        CustomButton b2 = BaseCommonScreen.findButton(v, ViewIds.fullRefreshButton);
        b2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				state.startTimer();
				hideEditDialog();
			}
		});
		
		editDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		// This listener runs for every dismissal, whether it comes from a hide helper or from the
		// dialog itself. It is the only place the field is reset, so the next long press can build
		// a fresh dialog.
		editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				editDialog = null;
	        }
		});
		editDialog.show();
	}
	
	void showCopyDialog() {
		if (copyDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.copyDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        CustomButton b1 = BaseCommonScreen.findButton(v, ViewIds.lastButton);
        b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				state.showOverwriteDialog(v.getContext());
				hideCopyDialog();
			}
		});
		
        // The copy dialog's second button calls showOverwriteAllDialog where the first calls
        // showOverwriteDialog, and both then close the dialog.
        CustomButton b2 = BaseCommonScreen.findButton(v, ViewIds.overwriteAllButton);
        b2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				state.showOverwriteAllDialog(v.getContext());
				hideCopyDialog();
			}
		});
		
		copyDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		copyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				copyDialog = null;
	        }
		});
		copyDialog.show();
	}
	
	void showSaveDialog() {
		if (saveDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.saveDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        CustomButton bf = BaseCommonScreen.findButton(v, ViewIds.enableLinkButton);
        bf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// The change to the static LinkedModeState comes before applyLinkState and
				// refreshView. The disable button and every length-dialog button use this same
				// order.
				LinkedModeState.enableLinkedMode();
				state.applyLinkState();
				state.refreshView();
				hideSaveDialog();
			}
		});
		
        CustomButton bs = BaseCommonScreen.findButton(v, ViewIds.disableLinkButton);
        bs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				LinkedModeState.disableLinkedMode();
				state.applyLinkState();
				state.refreshView();
				hideSaveDialog();
			}
		});
		
        CustomButton bc = BaseCommonScreen.findButton(v, ViewIds.linkOptionsButton);
        bc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				state.showLinkOptions(v.getContext());
				hideSaveDialog();
			}
		});
		
		saveDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		saveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				saveDialog = null;
	        }
		});
		saveDialog.show();
	} 
	
	void showVolumeDialog() {
		if (volumeDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.volumeDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        CustomButton bz = BaseCommonScreen.findButton(v, ViewIds.fullRangeButton);
        bz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				double maxLen = state.getMaxTrackLength();
				// divider sets a floor of 1.0 on the threshold, because the ternary picks the
				// larger of the rate and 1.0. With rate 0.5 and a longest track of 2.0, 2.0 >=
				// 1.0, so the range becomes 0 to 2.0. With rate 2.5 and the same length, 2.0 <
				// 2.5, so the range is reset.
				double divider = 1.0;
				double actualVolume = state.getRate();
				
				// whole length when it reaches the minimum (at least 1.0), else reset
				if (maxLen >= (actualVolume < divider ? divider : actualVolume)) {
					state.startOffset = 0;
					state.targetPosition = maxLen;
				} else {
					state.resetRange();
				}
				
				// onRangeChanged runs after either branch.
				state.onRangeChanged();
				hideVolumeDialog();
			}
		});
		
        CustomButton bs = BaseCommonScreen.findButton(v, ViewIds.linkedRangeButton);
        bs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Without channels the range is left untouched and onRangeChanged is not called,
				// but the dialog still closes.
				if (LinkedModeState.hasChannels()) {
					state.startOffset = LinkedModeState.minLanePan();
					state.targetPosition = LinkedModeState.maxLaneVolume();	
					state.onRangeChanged();
				}
					
				hideVolumeDialog();
			}
		});
		
        CustomButton bp = BaseCommonScreen.findButton(v, ViewIds.seekStartButton);
        bp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// The three seek buttons go through setVolume. This one seeks to startOffset,
				// which the full-range or linked-range buttons may have set.
				setVolume(state.startOffset);
				hideVolumeDialog();
			}
		});
		
        CustomButton bn = BaseCommonScreen.findButton(v, ViewIds.seekTargetButton);
        bn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				setVolume(state.targetPosition);
				hideVolumeDialog();
			}
		});
		
        CustomButton bm = BaseCommonScreen.findButton(v, ViewIds.seekEndButton);
        bm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Seeks to the longest track length, the same end the full-range button uses.
				setVolume(state.getMaxTrackLength());
				hideVolumeDialog();
			}
		});
		
		volumeDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				volumeDialog = null;
	        }
		});
		volumeDialog.show();
	}

	void showQuantizeDialog() {
		if (quantizeDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.quantizeDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        CustomButton r1 = BaseCommonScreen.findButton(v, ViewIds.applyAllButton);
        r1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Each apply button sets the mode before beginEdit and finishes with endEdit, so
				// the linked-state clear and the range change both fall between those two calls.
				LinkedModeState.setMode(1);
				state.beginEdit();
				LinkedModeState.clearLinkedState();
				// Apply-all covers 0 to getMaxTrackLength, while the range button below uses the
				// stored startOffset and targetPosition.
				state.applyRange(0, state.getMaxTrackLength());
				state.endEdit();
				hideQuantizeDialog();
			}
		});
		
        CustomButton r2 = BaseCommonScreen.findButton(v, ViewIds.applyRangeButton);
        r2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				LinkedModeState.setMode(1);
				state.beginEdit();
				LinkedModeState.clearLinkedState();
				state.applyRange(state.startOffset, state.targetPosition);
				state.endEdit();
				hideQuantizeDialog();
			}
		});
		
        CustomButton r4 = BaseCommonScreen.findButton(v, ViewIds.applyDefaultButton);
        r4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				LinkedModeState.setMode(1);
				state.beginEdit();
				// The default action does not clear the linked state, unlike the other three
				// buttons.
				state.applyDefault();		
				state.endEdit();
				hideQuantizeDialog();
			}
		});
		
        CustomButton r3 = BaseCommonScreen.findButton(v, ViewIds.applyOffButton);
        r3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Mode 0 only clears the linked state and applies no range.
				LinkedModeState.setMode(0);
				state.beginEdit();
				LinkedModeState.clearLinkedState();
				state.endEdit();
				hideQuantizeDialog();
			}
		});
		
		quantizeDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		quantizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				quantizeDialog = null;
	        }
		});
		quantizeDialog.show();
	}
	
	void showSaveAsDialog() {
		if (saveAsDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.saveAsDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        // The three buttons start a run, a playback that may warn, or a plain playback. Each is
        // given the clicked view's context and then closes the dialog.
        CustomButton r1 = BaseCommonScreen.findButton(v, ViewIds.runButton);
        r1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				state.runIfAllowed(v.getContext());
				hideSaveAsDialog();
			}
		});
		
        CustomButton r2 = BaseCommonScreen.findButton(v, ViewIds.playOrWarnButton);
        r2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				state.startPlaybackOrWarn(v.getContext());
				hideSaveAsDialog();
			}
		});
		
		CustomButton r3 = BaseCommonScreen.findButton(v, ViewIds.playButton);
        r3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				state.startPlayback(v.getContext());
				hideSaveAsDialog();
			}
		});
		
		saveAsDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		saveAsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				saveAsDialog = null;
	        }
		});
		saveAsDialog.show();
	}
	
	void showLengthDialog() {
		if (lengthDialog != null) {
			return;
		}
		
		LayoutInflater mInflater = LayoutInflater.from(activity3);
		View v = mInflater.inflate(LayoutIds.lengthDialog, null);
		BaseCommonScreen.applyFrameBackground(v.findViewById(ViewIds.dialogFrame));
		
        // Each length button changes the static LinkedModeState and then calls applyLinkState and
        // refreshView, the same sequence as the link buttons of the save dialog.
        CustomButton r4 = BaseCommonScreen.findButton(v, ViewIds.increaseLengthButton);
        r4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				LinkedModeState.increaseLength();
				state.applyLinkState();
				state.refreshView();
				hideLengthDialog();
			}
		});
		
        CustomButton r3 = BaseCommonScreen.findButton(v, ViewIds.decreaseLengthButton);
        r3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				LinkedModeState.decreaseLength();
				state.applyLinkState();
				state.refreshView();
				hideLengthDialog();
			}
		});
		
        CustomButton r2 = BaseCommonScreen.findButton(v, ViewIds.doubleLengthButton);
        r2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				LinkedModeState.doubleLength();
				state.applyLinkState();
				state.refreshView();
				hideLengthDialog();
			}
		});
		
        CustomButton r1 = BaseCommonScreen.findButton(v, ViewIds.halveLengthButton);
        r1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				LinkedModeState.halveLength();
				state.applyLinkState();
				state.refreshView();
				hideLengthDialog();
			}
		});
		
		lengthDialog = new ExtendedAlertBuilder(activity3).setView(v).create();
		lengthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				lengthDialog = null;
	        }
		});
		lengthDialog.show();
	} 
	
	/**
	 * Only dismisses the dialog; the field is cleared by the dismiss listener set in
	 * showEditDialog. Calling it with no dialog shown does nothing, and the other hide helpers
	 * behave the same way.
	 */
	protected void hideEditDialog() {
		if (editDialog != null) {
			editDialog.dismiss();
		}
	}
	
	protected void hideCopyDialog() {
		if (copyDialog != null) {
			copyDialog.dismiss();
		}
	}
	
	protected void hideSaveDialog() {
		if (saveDialog != null) {
			saveDialog.dismiss();
		}
	}
	
	protected void hideVolumeDialog() {
		if (volumeDialog != null) {
			volumeDialog.dismiss();
		}
	}
	
	protected void hideQuantizeDialog() {
		if (quantizeDialog != null) {
			quantizeDialog.dismiss();
		}
	}
	
	protected void hideSaveAsDialog() {
		if (saveAsDialog != null) {
			saveAsDialog.dismiss();
		}
	}
	
	protected void hideLengthDialog() {
		if (lengthDialog != null) {
			lengthDialog.dismiss();
		}
	}
	
	/**
	 * Clamps zero or negative positions to 0, so 2.5 seeks to 2.5 and -3 seeks to 0. NaN also
	 * seeks to 0, because the comparison is false. The arranger position and markers are updated
	 * only after the seek.
	 */
	void setVolume(double volume) {
		if (volume > 0) {
			state.seekTo(volume);
		} else {
			state.seekTo(0);
		}
		
		state.updateArrangerPosition();
		state.updateMarkers(true);
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	public void attachViewGroup(ViewGroup container) {
		super.attachViewGroup(container);
		
		setupProgressBar();
		BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.labelBox));  
		layoutBottom(rootView);
		
		initButtons();
	}
}
