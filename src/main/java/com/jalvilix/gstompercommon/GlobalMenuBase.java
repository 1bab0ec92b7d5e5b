/*
 * Builds a global menu dialog over a pattern editor's instrument, audio, master and control
 * tracks, and wires the on-screen buttons that open it. Each bulk action runs in three steps: a
 * multi-choice list dialog lists the parameters, a confirm dialog names the ones picked, and an
 * apply listener turns each picked row index back into a track and a parameter to change. The list
 * dialogs and their listeners share the selectedItems field. Each builder resets it, each row
 * click refills it, and the first listener takes it and sets it to null. Range, copy mode and the
 * BPM-automation flag live as statics on EmulatorCore, so the range dialog must run before the
 * assign step reads them.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomPaddingToggleButton;
import com.jalvilix.android.common.view.CustomToggleButton;

import app.curve.Curve;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.display.Prefs;
import ui.list.TextArrayAdapter;
import app.sequencer.ChannelView2;
import app.sequencer.Layer;
import app.sequencer.MultiChannelView;
import app.sequencer.MultiTrack;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.sequencer.SynthTrack;
import app.sequencer.GridView;
import app.sequencer2.PatternEditor;
import app.dialog.DialogUtils;
import app.ui2.CheckboxGroup;

import java.util.ArrayList;

/**
 * Abstract screen that owns the global menu and every dialog and listener reached from it. The
 * inner listener classes reach the screen's state, activity3 and dismissMenu through their stored
 * menu reference.
 */
public abstract class GlobalMenuBase extends BaseGameScreen
{
	/**
	 * The open global menu, or null. showMenu returns early while it is set, and the menu's
	 * dismiss listener clears it, so only one menu can be open at a time.
	 */
	Dialog menuDialog = null;
	/**
	 * Row indices ticked in the most recent multi-choice list, in ascending order. A fresh list is
	 * assigned each time a list dialog is built. A confirm listener takes it and sets it to null,
	 * so a second press on the same OK button finds null and does nothing.
	 */
	ArrayList<Integer> selectedItems;

	public GlobalMenuBase(GprdBaseActivity activity3, int resId) {
		super(activity3, resId);
	}
	
	/**
	 * Styles each control found in the layout and collects them into one CheckboxGroup before
	 * handing the group on. It calls findView, so it can only run once the view group is attached,
	 * which is why attachViewGroup calls it last.
	 */
	private void initButtons() {
        Resources res = getResources();

        CheckboxGroup checkboxGroup = new CheckboxGroup();

        checkboxGroup.buttonOne = (CustomButton)this.findView(ViewIds.buttonOne);
		// Each plain button gets a layered background: a state drawable built from the on and off
		// nine-patches, with no foreground layer. The toggle buttons further down pass true as the
		// last argument where these pass false.
		Drawable bgOffActive = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false);
		checkboxGroup.buttonOne.setBackground(TintDrawables.createLayered(bgOffActive, null));
		checkboxGroup.buttonOne.setCustomWidthTextBoxFactor(0.284f);
		checkboxGroup.buttonOne.setTextColors(AppSettings.borderColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		checkboxGroup.buttonOne.setText(res.getString(StringIds.buttonOneLabel));

        checkboxGroup.buttonTwo = (CustomButton)this.findView(ViewIds.buttonTwo);
		Drawable bgOnActive = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false);
		checkboxGroup.buttonTwo.setBackground(TintDrawables.createLayered(bgOnActive, null));
		checkboxGroup.buttonTwo.setCustomWidthTextBoxFactor(0.284f);
		checkboxGroup.buttonTwo.setTextColors(AppSettings.borderColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		checkboxGroup.buttonTwo.setText(res.getString(StringIds.buttonTwoLabel));

		checkboxGroup.paddingButton = (CustomPaddingButton)findView(ViewIds.menuButton);
		int layerId = 2;
		Drawable bgGlobal = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false);
		// The menu button stacks a tinted foreground icon from tint layer 2 over the shared
		// background. The plain buttons have nothing over their background.
		Drawable fgGlobal = TintDrawables.createStateDrawable(layerId, "rbutton_cmnland_tmenu.png", false);
		checkboxGroup.paddingButton.setBackground(TintDrawables.createLayered(bgGlobal, fgGlobal));
		BaseCommonScreen.setupPaddedButton(checkboxGroup.paddingButton, res.getString(StringIds.menuButtonLabel));
		checkboxGroup.paddingButton.setCustomTextBoxFactor(0.3f);

        checkboxGroup.toggleOne = (CustomToggleButton)findView(ViewIds.toggleOne);
		Drawable bgOnSel = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true);
		checkboxGroup.toggleOne.setBackground(TintDrawables.createLayered(bgOnSel, null));
		checkboxGroup.toggleOne.setMaxLines(2);
		checkboxGroup.toggleOne.setCustomTextBoxFactor(0.30650663f);
		checkboxGroup.toggleOne.setTextColors(AppSettings.borderColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		checkboxGroup.toggleOne.setText(res.getString(StringIds.toggleOneLabel));

        checkboxGroup.buttonThree = (CustomButton)this.findView(ViewIds.buttonThree);
		Drawable bgBase = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false);
		checkboxGroup.buttonThree.setBackground(TintDrawables.createLayered(bgBase, null));
		checkboxGroup.buttonThree.setMaxLines(2);
		checkboxGroup.buttonThree.setCustomTextBoxFactor(0.30650663f);
		checkboxGroup.buttonThree.setTextColors(AppSettings.borderColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		// Buttons three and four fill a two-line format string with their own name, which is why
		// they allow two lines of text.
		checkboxGroup.buttonThree.setText(res.getString(StringIds.twoLineLabelFormat, res.getString(StringIds.buttonThreeName)));

		checkboxGroup.buttonFour = (CustomButton)this.findView(ViewIds.buttonFour);
		Drawable bgAlt = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", false);
		checkboxGroup.buttonFour.setBackground(TintDrawables.createLayered(bgAlt, null));
		checkboxGroup.buttonFour.setMaxLines(2);
		checkboxGroup.buttonFour.setCustomTextBoxFactor(0.30650663f);
		checkboxGroup.buttonFour.setTextColors(AppSettings.borderColors[2], AppSettings.trackColors[2], AppSettings.textColors[2]);
		checkboxGroup.buttonFour.setText(res.getString(StringIds.twoLineLabelFormat, res.getString(StringIds.buttonFourName)));

        checkboxGroup.togglePaddingOne = (CustomPaddingToggleButton)findView(ViewIds.lockToggleOne);
		int layerToggleOne = 2;
		Drawable bgToggleOneBase = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true);
		Drawable fgToggleOneSel = TintDrawables.createStateDrawable(layerToggleOne, "rbutton_cmnland_tlockmaster.png", true);
		checkboxGroup.togglePaddingOne.setBackground(TintDrawables.createLayered(bgToggleOneBase, fgToggleOneSel));
		BaseCommonScreen.setupPaddedToggle(checkboxGroup.togglePaddingOne, res.getString(StringIds.lockOneLabel));

        checkboxGroup.togglePaddingTwo = (CustomPaddingToggleButton)findView(ViewIds.lockToggleTwo);
		int layerToggleTwo = 2;
		Drawable bgToggleTwoBase = SkinLoader.createStateDrawable("rbutton_on.9.png", "rbutton_off.9.png", true);
		Drawable fgToggleTwoSel = TintDrawables.createStateDrawable(layerToggleTwo, "rbutton_cmnland_tlockmaster.png", true);
		checkboxGroup.togglePaddingTwo.setBackground(TintDrawables.createLayered(bgToggleTwoBase, fgToggleTwoSel));
		BaseCommonScreen.setupPaddedToggle(checkboxGroup.togglePaddingTwo, res.getString(StringIds.lockTwoLabel));

        checkboxGroup.togglePaddingThree = (CustomPaddingToggleButton)findView(ViewIds.lockToggleThree);
		// Unlike the other two lock toggles, this one gets a tooltip in the screen's typeface. It
		// also gets separate off and on drawables stored on the group.
		checkboxGroup.togglePaddingThree.initToolTip(container, getTypeface());

		// Both drawables use the lock icon as the foreground. They differ only in the background
		// nine-patches: the _lc pair for off, and the _lc_lcsel pair for on.
		checkboxGroup.offDrawable = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), TintDrawables.createStateDrawable(2, "rbutton_cmnland_tlockmaster.png", true));
		checkboxGroup.onDrawable = TintDrawables.createLayered(SkinLoader.createStateDrawable("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), TintDrawables.createStateDrawable(2, "rbutton_cmnland_tlockmaster.png", true));

		// This setup call comes after the tooltip and the two extra drawables are set on the
		// group, so the toggle is fully prepared when it is labelled.
		BaseCommonScreen.setupPaddedToggle(checkboxGroup.togglePaddingThree, res.getString(StringIds.lockThreeLabel));

		// Binding happens last so that every field of the group, including both extra drawables,
		// is filled before the state controller receives it.
		bindButtons(checkboxGroup);
	}
	
	/**
	 * Builds the first step of the Clear action. When AppSettings.locked is set it returns a
	 * message-only dialog with just Cancel, so nothing can be cleared. Otherwise it returns a
	 * multi-choice list whose OK button starts ItemsClearListener.
	 */
	Dialog buildResetDialog() {
		// The list is replaced even on the locked path, so any selection left over from an earlier
		// dialog is dropped.
		selectedItems = new ArrayList<Integer>();
		
		Resources resources = getResources();
		
		if (AppSettings.locked) {
            return new ExtendedAlertBuilder(activity3)
            .setTitle(resources.getString(StringIds.clearLockedTitle))
            .setMessage(resources.getString(StringIds.clearLockedMessage))
            .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
            .create();
		}
		else {

            final ItemsClearListener listener;

            // This local copy shadows the field and is read only to get the two track arrays.
            PatternEditor state = this.state;

            Sequencer2[] instrumentTracks = state.instrumentTracks;
            Sequencer2[] audioTracks = state.audioTracks;

            final int instrumentCount = instrumentTracks.length;
            final int audioCount = audioTracks.length;

            final String suffixA = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.firstParamName));
            final String suffixB = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.secondParamName));
    		
            // Layout: two rows per track (instrument tracks first, then audio tracks), then BPM,
            // master with suffix A, and master with suffix B. With 2 instrument and 3 audio tracks
            // the array holds 5*2+3 = 13 rows: 0-3 instrument, 4-9 audio, 10 BPM, 11-12 master.
            // ApplyClearListener decodes indices by this exact order.
            final String[] items = new String[(instrumentCount + audioCount) * 2 + 3];

            // j advances by two per track, so track i owns rows 2i and 2i+1, with the suffix A row
            // first.
            for (int i = 0, j = 0; i < instrumentCount; i++, j += 2) {
        		items[j] = BaseCommonScreen.getCaption(i) + suffixA;
        		items[j + 1] = BaseCommonScreen.getCaption(i) + suffixB;
            }
            // Audio rows begin right after the last instrument row, at instrumentCount*2, and use
            // the audio label text rather than the instrument caption.
            for (int i = 0, j = instrumentCount * 2; i < audioCount; i++, j += 2) {
        		items[j] = BaseCommonScreen.getLabelText(i) + suffixA;
        		items[j + 1] = BaseCommonScreen.getLabelText(i) + suffixB;
        	}

        	int offset = (instrumentCount + audioCount) * 2;
        	items[offset] = resources.getString(StringIds.bpmLabel);
        	String xstr = resources.getString(StringIds.masterLabel);
        	items[offset + 1] = xstr + suffixA;
        	items[offset + 2] = xstr + suffixB;
        	
            ListView listView = new ListView(activity3);
            // Multiple-choice mode keeps the checked state inside the ListView. The click listener
            // reads it back from there instead of tracking clicks itself.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemsCanFocus(false);
            listView.setFastScrollEnabled(false);
            listView.setCacheColorHint(0);
            TextArrayAdapter adapter = new TextArrayAdapter(activity3, LayoutIds.multiChoiceItem, ViewIds.multiChoiceText, items);
            listView.setAdapter(adapter);
            // Each click rebuilds selectedItems from scratch by scanning every row's checked
            // state. The list therefore matches what is currently ticked, and unticking a row
            // removes it.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		try {
            			selectedItems.clear();
                		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                		for (int i = 0; i < items.length; i++) {
                			if (checkedPositions.get(i) == true) {
                				selectedItems.add(Integer.valueOf(i));
                			}
                    	}
            		}
            		catch (NullPointerException npe) {
            			
            		}
            	}
            });

            // The items array is passed on so the confirm step can show each chosen row's label by
            // its index.
            listener = new ItemsClearListener(this, items, resources, instrumentCount, audioCount, audioTracks, instrumentTracks);
    		
            return new ExtendedAlertBuilder(activity3)
            .setTitle(resources.getString(StringIds.clearTitle))
            .setView(listView)
            .setPositiveButton(resources.getString(StringIds.ok), listener)
            .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
            .create();
		}
	}
	
	/**
	 * Builds a single-choice track picker. byItem true leads to the activate confirm dialogs and
	 * false to the deactivate ones. Rows are every instrument caption, then every audio label,
	 * then one master row.
	 */
	Dialog buildAutomationDialog(final boolean byItem) {
		Resources resources = getResources();
		
		// Counts come from SettingsLimits, but the confirm dialogs index state.instrumentTracks and
		// state.audioTracks. They must not exceed those arrays' lengths.
		final int instrumentCount = EmulatorCore.pageSize;
		final int audioCount = EmulatorCore.lineCount;

		String[] items = new String[instrumentCount + audioCount + 1];

		for (int i = 0; i < instrumentCount; i++) {
			items[i] = BaseCommonScreen.getCaption(i);
		}
        for (int i = 0, j = instrumentCount; i < audioCount; i++, j += 1) {
			items[j] = BaseCommonScreen.getLabelText(i);
    	}
    	
    	items[instrumentCount + audioCount] = resources.getString(StringIds.masterLabel);
    	
		return new ExtendedAlertBuilder(activity3)
    	.setTitle(byItem ? resources.getString(StringIds.selectTitleOn) : resources.getString(StringIds.selectTitleOff))
    	.setAdapter(new TextArrayAdapter(activity3, LayoutIds.singleChoiceItem, ViewIds.singleChoiceText, items), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			int instrId = -1;
    			int audioId = -1;

    			// Maps the row to a track kind by range. With pageSize 4 and lineCount 2: row 6 is
    			// past 5, so it is master and both ids stay -1; row 5 is past 3, so audioId is 1;
    			// row 2 gives instrId 2.
    			if (item > instrumentCount + audioCount - 1) {
    				// master entry: both indices stay -1
    			}
    			else if (item > instrumentCount - 1) {
    				audioId = item - instrumentCount;
    			}
    			else {
    				instrId = item;
    			}
    			
				// The -1 sentinels pick the branch. Instrument tracks go to the SynthTrack
				// dialogs, audio tracks to the ChannelView2 dialogs, and the master row to the
				// control-track dialogs.
				if (instrId != -1) {
					if (byItem) buildConfirmItemDialog(instrId).show();
					else buildConfirmItemAltDialog(instrId).show();
				}
				else if (audioId != -1) {
					if (byItem) buildConfirmResetItemDialog(audioId).show();
					else buildConfirmResetItemAltDialog(audioId).show();
				}
				else {
					if (byItem) buildConfirmResetDialog().show();
					else buildConfirmResetAltDialog().show();
				}
    		}
    	}).create();
	}
	
	/**
	 * Builds the first step of the Send action. It lists three rows per track and hands the picks
	 * to ItemsPositiveAltListener, which confirms them and then shifts cells through
	 * ApplyItemChangesAltListener.
	 */
	Dialog buildSendDialog() {
		selectedItems = new ArrayList<Integer>();
		
        final ItemsPositiveAltListener listener;

		Resources resources = getResources();
		
        PatternEditor state = this.state;

        Sequencer2[] instrumentTracks = state.instrumentTracks;
		Sequencer2[] audioTracks = state.audioTracks;
		
		final int instrumentCount = instrumentTracks.length;
		final int audioCount = audioTracks.length;

        final String suffixA = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.firstParamName));
        final String suffixB = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.secondParamName));
        final String suffixC = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.thirdParamName));
		
        // Layout: three rows per track (suffixes A, B, C), then BPM, the multi-track row, master A
        // and master B. With 2 instrument and 3 audio tracks that is 5*3+4 = 19 rows, and the
        // trailing block starts at 15. ApplyItemChangesAltListener subtracts that same 15 to get
        // cases 0 to 3.
        final String[] items = new String[(instrumentCount + audioCount) * 3 + 4];

        for (int i = 0, j = 0; i < instrumentCount; i++, j += 3) {
    		items[j] = BaseCommonScreen.getCaption(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getCaption(i) + suffixB;
    		items[j + 2] = BaseCommonScreen.getCaption(i) + suffixC;
        }
        for (int i = 0, j = instrumentCount * 3; i < audioCount; i++, j += 3) {
    		items[j] = BaseCommonScreen.getLabelText(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getLabelText(i) + suffixB;
    		items[j + 2] = BaseCommonScreen.getLabelText(i) + suffixC;
    	}

    	// offset is the first index past all track rows, and the four trailing rows take offset to
    	// offset+3 in the order the apply switch expects.
    	int offset = (instrumentCount + audioCount) * 3;
    	items[offset] = resources.getString(StringIds.bpmLabel);
    	items[offset + 1] = resources.getString(StringIds.multiTrackLabel);
    	
    	String xstr = resources.getString(StringIds.masterLabel);
    	items[offset + 2] = xstr + suffixA;
    	items[offset + 3] = xstr + suffixB;
    	
        ListView listView = new ListView(activity3);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        TextArrayAdapter adapter = new TextArrayAdapter(activity3, LayoutIds.multiChoiceItem, ViewIds.multiChoiceText, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		try {
        			selectedItems.clear();
            		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            		for (int i = 0; i < items.length; i++) {
            			if (checkedPositions.get(i) == true) {
            				selectedItems.add(Integer.valueOf(i));
            			}
                	}
        		}
        		catch (NullPointerException npe) {
        			
        		}
        	}
        });

        listener = new ItemsPositiveAltListener(this, items, resources, instrumentCount, audioCount, audioTracks, instrumentTracks);
		
        String strTitle = resources.getString(StringIds.sendTitle);
        
        return new ExtendedAlertBuilder(activity3)
        .setTitle(strTitle)
        .setView(listView)
        .setPositiveButton(resources.getString(StringIds.ok), listener)
        .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
        .create();
	}

	/**
	 * Asks to activate parameter 27 on one instrument track. The message shows its current
	 * automation value. track must be a valid index into state.instrumentTracks.
	 */
	Dialog buildConfirmItemDialog(final int track) {
		Resources resources = getResources();

		// The current pattern of an instrument track is cast to SynthTrack. This needs every
		// instrument track's current pattern to be one.
		final SynthTrack synthTrack = (SynthTrack)state.instrumentTracks[track].currentPattern;
		String title = resources.getString(StringIds.confirmOnTitle);
		String caption = BaseCommonScreen.getCaption(track);
		String fullTitle = caption + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOnMessage, caption + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(synthTrack.getLevel(27))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The global menu is closed before the change, so the user returns to the editor
				// and not to the menu.
				dismissMenu();
				synthTrack.activate(27);
				state.markModified();
				PatternEditor controller = state;
				// The track row is redrawn only when instrument tracks are the selected type (0).
				// Otherwise the change is only marked as modified.
				if (controller.selectedTrackType == 0) {
					controller.refreshTrack(track, 0);
				}
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Same dialog as buildConfirmItemDialog but with the off title and message, and it deactivates
	 * parameter 27. track must be a valid index into state.instrumentTracks.
	 */
	Dialog buildConfirmItemAltDialog(final int track) {
		Resources resources = getResources();

		final SynthTrack synthTrack = (SynthTrack)state.instrumentTracks[track].currentPattern;
		String title = resources.getString(StringIds.confirmOffTitle);
		String caption = BaseCommonScreen.getCaption(track);
		String fullTitle = caption + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOffMessage, caption + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(synthTrack.getLevel(27))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMenu();
				synthTrack.deactivate(27);
				state.markModified();
				PatternEditor controller = state;
				if (controller.selectedTrackType == 0) {
					controller.refreshTrack(track, 0);
				}
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Builds the first step of the Copy action. It uses the same nineteen-style three-per-track
	 * layout as buildSendDialog, but OK goes to ItemsPositiveListener, whose apply step copies the
	 * base values rather than shifting cells.
	 */
	Dialog buildCopyDialog() {
		selectedItems = new ArrayList<Integer>();

        final ItemsPositiveListener listener;

		Resources resources = getResources();

        PatternEditor state = this.state;

        Sequencer2[] instrumentTracks = state.instrumentTracks;
		Sequencer2[] audioTracks = state.audioTracks;

		final int instrumentCount = instrumentTracks.length;
		final int audioCount = audioTracks.length;

        final String suffixA = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.firstParamName));
        final String suffixB = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.secondParamName));
        final String suffixC = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.thirdParamName));

        // The row order must match ApplyItemChangesListener's decoding: three per track, then BPM,
        // multi-track, master A and master B.
        final String[] items = new String[(instrumentCount + audioCount) * 3 + 4];

        for (int i = 0, j = 0; i < instrumentCount; i++, j += 3) {
    		items[j] = BaseCommonScreen.getCaption(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getCaption(i) + suffixB;
    		items[j + 2] = BaseCommonScreen.getCaption(i) + suffixC;
        }
        for (int i = 0, j = instrumentCount * 3; i < audioCount; i++, j += 3) {
    		items[j] = BaseCommonScreen.getLabelText(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getLabelText(i) + suffixB;
    		items[j + 2] = BaseCommonScreen.getLabelText(i) + suffixC;
    	}

    	int offset = (instrumentCount + audioCount) * 3;
    	items[offset] = resources.getString(StringIds.bpmLabel);
    	items[offset + 1] = resources.getString(StringIds.multiTrackLabel);

    	String xstr = resources.getString(StringIds.masterLabel);
    	items[offset + 2] = xstr + suffixA;
    	items[offset + 3] = xstr + suffixB;

        ListView listView = new ListView(activity3);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        TextArrayAdapter adapter = new TextArrayAdapter(activity3, LayoutIds.multiChoiceItem, ViewIds.multiChoiceText, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		try {
        			selectedItems.clear();
            		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            		for (int i = 0; i < items.length; i++) {
            			if (checkedPositions.get(i) == true) {
            				selectedItems.add(Integer.valueOf(i));
            			}
                	}
        		}
        		catch (NullPointerException npe) {

        		}
        	}
        });

        listener = new ItemsPositiveListener(this, items, resources, instrumentCount, audioCount, audioTracks, instrumentTracks);

        return new ExtendedAlertBuilder(activity3)
        .setTitle(resources.getString(StringIds.copyTitle))
        .setView(listView)
        .setPositiveButton(resources.getString(StringIds.ok), listener)
        .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
        .create();
	}

	/**
	 * Confirms activating parameter 1 on the master control track. The current pattern of
	 * state.controlTrack must be a MultiChannelView.
	 */
	Dialog buildConfirmResetDialog() {
		Resources resources = getResources();

		final MultiChannelView master = (MultiChannelView)state.controlTrack.currentPattern;
		String title = resources.getString(StringIds.confirmOnTitle);
		int masterLabelId = StringIds.masterLabel;
		String fullTitle = resources.getString(masterLabelId) + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOnMessage, resources.getString(masterLabelId) + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(master.valueAt(1))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMenu();
				master.activate(1);
				state.markModified();
				// After the change, master parameter selection is reset with the arguments 0, 0
				// and -1, then the master view is redrawn. Unlike the track dialogs, this redraw
				// does not depend on which track type is selected.
				state.selectMasterParameter(0, (byte) 0, -1);
				state.refreshMasterView();
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Counterpart of buildConfirmResetDialog that deactivates parameter 1 on the master control
	 * track, with the same reselect and redraw afterwards.
	 */
	Dialog buildConfirmResetAltDialog() {
		Resources resources = getResources();

		final MultiChannelView master = (MultiChannelView)state.controlTrack.currentPattern;
		String title = resources.getString(StringIds.confirmOffTitle);
		int masterLabelId = StringIds.masterLabel;
		String fullTitle = resources.getString(masterLabelId) + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOffMessage, resources.getString(masterLabelId) + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(master.valueAt(1))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMenu();
				master.deactivate(1);
				state.markModified();
				state.selectMasterParameter(0, (byte) 0, -1);
				state.refreshMasterView();
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Asks to activate parameter 1 on one audio track. track must be a valid index into
	 * state.audioTracks.
	 */
	Dialog buildConfirmResetItemDialog(final int track) {
		Resources resources = getResources();

		// The audio track's current pattern is cast to ChannelView2, and parameter 1 is the value
		// shown and then activated.
		final ChannelView2 channel = (ChannelView2)state.audioTracks[track].currentPattern;
		String title = resources.getString(StringIds.confirmOnTitle);
		String caption = BaseCommonScreen.getLabelText(track);
		String fullTitle = caption + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOnMessage, caption + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(channel.getLevel(1))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMenu();
				channel.activate(1);
				state.markModified();
				PatternEditor controller = state;
				// The redraw runs only when audio tracks are the selected type (1), mirroring the
				// instrument dialogs' check against 0.
				if (controller.selectedTrackType == 1) {
					controller.refreshTrack(track, 1);
				}
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Counterpart of buildConfirmResetItemDialog that deactivates parameter 1 on one audio track.
	 * track must be a valid index into state.audioTracks.
	 */
	Dialog buildConfirmResetItemAltDialog(final int track) {
		Resources resources = getResources();

		final ChannelView2 channel = (ChannelView2)state.audioTracks[track].currentPattern;
		String title = resources.getString(StringIds.confirmOffTitle);
		String caption = BaseCommonScreen.getLabelText(track);
		String fullTitle = caption + ": " + title + "?";

		return new ExtendedAlertBuilder(activity3)
		.setTitle(fullTitle)
		.setMessage(resources.getString(StringIds.confirmOffMessage, caption + ": " + resources.getString(StringIds.firstParamName),
				Byte.valueOf(channel.getLevel(1))))
		.setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMenu();
				channel.deactivate(1);
				state.markModified();
				PatternEditor controller = state;
				if (controller.selectedTrackType == 1) {
					controller.refreshTrack(track, 1);
				}
			}
		})
		.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
		.create();
	}

	/**
	 * Opens the global menu from the padded menu button and passes the whole group to the state
	 * controller. release undoes that through releaseControls.
	 */
	void bindButtons(CheckboxGroup checkboxGroup) {
		checkboxGroup.paddingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenu();
			}
		});
		state.bindControls(checkboxGroup);
	}
	
	/**
	 * Confirm step of the Send action. It reads the picks, lists their labels, and on OK passes a
	 * snapshot of the indices to ApplyItemChangesAltListener.
	 */
	class ItemsPositiveAltListener implements DialogInterface.OnClickListener	{

		final GlobalMenuBase menu;
		final String[] names;
		final Resources resources;
		final int instrumentCount;
		final int audioCount;
		final Sequencer2[] audioTracks;
		final Sequencer2[] instrumentTracks;
		
		ItemsPositiveAltListener(GlobalMenuBase menu, String[] names, Resources resources,
								 int instrumentCount, int audioCount, Sequencer2[] audioTracks, Sequencer2[] instrumentTracks) {

			this.menu = menu;
			this.names = names;
			this.resources = resources;
			this.instrumentCount = instrumentCount;
			this.audioCount = audioCount;
			this.audioTracks = audioTracks;
			this.instrumentTracks = instrumentTracks;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The list is read and the field is set to null in one step. Later row clicks in the
			// still-open list write to the new list or hit null, and cannot change this snapshot.
			ArrayList<Integer> selectedItems = menu.selectedItems;
			menu.selectedItems = null;
			
			if (selectedItems == null) return;
			// With nothing ticked, the menu is closed and a toast is shown in place of a confirm
			// dialog.
			if (selectedItems.isEmpty()) {
				menu.dismissMenu();
				Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			}
			else {
				final int selectedSize = selectedItems.size();
				final int codes[] = new int[selectedSize];
				// The indices are copied into an int array so the apply step keeps a fixed set
				// even if selectedItems is replaced later.
				for (int i = 0; i < selectedItems.size(); i++) {
					codes[i] = selectedItems.get(i).intValue();
				}
				
				StringBuffer strBuffer = new StringBuffer();
				
				// Each label goes on its own line. Indices are in the items array's order, so the
				// message lists rows top to bottom.
				for (int i = 0; i < selectedSize; i++) {
					int codeId = codes[i];
					strBuffer.append('\n');
					strBuffer.append(names[codeId]);
				}
				
				String confMsg = resources.getString(StringIds.sendConfirmMessage, strBuffer.toString());
				
				new ExtendedAlertBuilder(menu.activity3)
		    	.setTitle(resources.getString(StringIds.sendTitle) + "?")
		    	.setMessage(confMsg)
		    	.setPositiveButton(resources.getString(StringIds.ok), new ApplyItemChangesAltListener(this, codes))
		    	.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
			}
		}
	}
	
	/**
	 * Apply step of the Send action. For each row index it finds the owning track by dividing by
	 * three and the parameter by the remainder, then shifts that parameter's cells.
	 */
	class ApplyItemChangesAltListener implements DialogInterface.OnClickListener	{
		
		final ItemsPositiveAltListener listener;
		final int codes[];
		
		ApplyItemChangesAltListener(ItemsPositiveAltListener listener, int[] codes) {
			this.listener = listener;
			this.codes = codes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			listener.menu.dismissMenu();
			
			for (int i = 0; i < codes.length; i++) {
				
				int codeId = codes[i];
				
				// divCode is the track slot. With 2 instrument and 3 audio tracks, code 7 gives
				// slot 2 (the first audio track, remainder 1), and code 16 gives slot 5, which is
				// past the last track at 4.
				int divCode = codeId / 3;
				if (divCode > (listener.instrumentCount + listener.audioCount - 1)) {
					// For the trailing rows, subtracting the total track rows gives 0 BPM, 1
					// multi-track, 2 master A, 3 master B. With 5 tracks, code 16 becomes 16-15 =
					// 1.
					int codeRemainder = codeId - ((listener.instrumentCount + listener.audioCount) * 3);
				switch (codeRemainder) {
					case 0:
						Layer automationGrid = ((GridView)listener.menu.state.masterTrack.currentPattern).grid;
						// BPM changes run only when BPM automation is allowed. Otherwise a prompt
						// asks to enable it, and EnableAutomationAltListener makes the same shift
						// if the user agrees, after this loop has gone on without it.
						if (EmulatorCore.bpmAutomationAllowed) {
							automationGrid.shiftCellsLeft(0);
							listener.menu.state.markModified();	}
				        else {
				        	new ExtendedAlertBuilder(listener.menu.activity3)
					    	.setTitle(listener.resources.getString(StringIds.enableFeatureTitle, listener.resources.getString(StringIds.automationLabel)))
					    	.setMessage(listener.resources.getString(StringIds.enableFeatureMessage,
																	 listener.resources.getString(StringIds.bpmLabel),
																	 listener.resources.getString(StringIds.automationLabel)))
														 
											.setPositiveButton(listener.resources.getString(StringIds.ok),
											new EnableAutomationAltListener(this, automationGrid))
							
											.setNegativeButton(listener.resources.getString(StringIds.cancel),
											DialogUtils.cancelListener).show();
				        }
						break;
					case 1:
						Layer rhythmTrack = ((MultiTrack)listener.menu.state.auxTrack.currentPattern).header;
						rhythmTrack.shiftCellsRight(0);
						listener.menu.state.markModified();
						break;
					case 2:
						// Master A and master B both work on the control pattern's master layer,
						// with column 1 for A and column 0 for B.
						Layer rhythmChannel1 = ((MultiChannelView)listener.menu.state.controlTrack.currentPattern).master;
						rhythmChannel1.shiftCellsRight(1);
						listener.menu.state.markModified();
						break;
					case 3:
						Layer rhythmChannel2 = ((MultiChannelView)listener.menu.state.controlTrack.currentPattern).master;
						rhythmChannel2.shiftCellsRight(0);
						listener.menu.state.markModified();
						break;
				}}
				else if (divCode > (listener.instrumentCount - 1)) {
					// For audio slots the remainder selects panel parameter 1, 2 or 3. codeId is
					// never negative here, so the remainder is 0 to 2 and the -1 default is not
					// reached.
					int r = codeId % 3;
					int s = divCode - listener.instrumentCount;
					Layer channel = ((ChannelView2)listener.audioTracks[s].currentPattern).panel;
					int codeRemainder;
					switch(r) {
						case 0:
							codeRemainder = 1;
							break;
						case 1:
							codeRemainder = 2;
							break;
						case 2:
							codeRemainder = 3;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					channel.shiftCellsRight(codeRemainder);
					listener.menu.state.markModified();
				}
				else {
					// For instrument slots the remainder selects synth layer parameter 27, 2 or 9,
					// in the order of suffixes A, B and C.
					int r = codeId % 3;
					int s = divCode;
					SynthTrack synthTrack = (SynthTrack)listener.instrumentTracks[s].currentPattern;
					int codeRemainder;
					switch(r) {
						case 0:
							codeRemainder = 27;
							break;
						case 1:
							codeRemainder = 2;
							break;
						case 2:
							codeRemainder = 9;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					Layer layer = synthTrack.synth;
					layer.shiftCellsRight(codeRemainder);
					listener.menu.state.markModified();
				}
			}
		}
	}
	
	/**
	 * Runs when the user agrees to enable BPM automation from the Send step. It stores the
	 * setting, then makes the grid shift that was skipped.
	 */
	class EnableAutomationAltListener implements DialogInterface.OnClickListener	{
			
		final ApplyItemChangesAltListener parent;
		final Layer layer;
			
		EnableAutomationAltListener(ApplyItemChangesAltListener parent, Layer layer) {
			this.parent = parent;
			this.layer = layer;
		}
			
		@Override
		public void onClick(DialogInterface dialog, int item) {
			Prefs.Reader pcur = Prefs.getDefaultPrefs(parent.listener.menu.activity3);
			// The static flag is set before it is saved, so the stored preference and the
			// in-memory flag match. Later BPM rows then skip the prompt.
			EmulatorCore.bpmAutomationAllowed = true;
			
			Prefs.Reader.Writer pedit = pcur.edit();
				
			pedit.putBoolean("allwBpmAutomation", EmulatorCore.bpmAutomationAllowed);
			pedit.apply();

			layer.shiftCellsLeft(0);
			parent.listener.menu.state.markModified();
		}
	}
	
	/**
	 * Confirm step of the assign (range copy) action opened by buildAssignDialog. It expects two
	 * rows per track and hands the picks to ApplyCopyListener.
	 */
	class ItemsCopyListener implements DialogInterface.OnClickListener	{

		final GlobalMenuBase menu;
		final String[] names;
		final Resources resources;
		final int instrumentCount;
		final int audioCount;
		final Sequencer2[] audioTracks;
		final Sequencer2[] instrumentTracks;
		
		ItemsCopyListener(GlobalMenuBase menu, String[] names, Resources resources,
						  int instrumentCount, int audioCount, Sequencer2[] audioTracks, Sequencer2[] instrumentTracks) {

			this.menu = menu;
			this.names = names;
			this.resources = resources;
			this.instrumentCount = instrumentCount;
			this.audioCount = audioCount;
			this.audioTracks = audioTracks;
			this.instrumentTracks = instrumentTracks;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			ArrayList<Integer> selectedItems = menu.selectedItems;
			menu.selectedItems = null;
			
			if (selectedItems == null) return;
			if (selectedItems.isEmpty()) {
				menu.dismissMenu();
				Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			}
			else {
				final int selectedSize = selectedItems.size();
				final int codes[] = new int[selectedSize];
				for (int i = 0; i < selectedItems.size(); i++) {
					codes[i] = selectedItems.get(i).intValue();
				}
				
				StringBuffer strBuffer = new StringBuffer();
				
				for (int i = 0; i < selectedSize; i++) {
					int codeId = codes[i];
					strBuffer.append('\n');
					strBuffer.append(names[codeId]);
				}
				
				String confMsg = resources.getString(StringIds.assignConfirmMessage, strBuffer.toString());
				
				new ExtendedAlertBuilder(menu.activity3)
		    	.setTitle(resources.getString(StringIds.assignTitle) + "?")
		    	.setMessage(confMsg)
		    	.setPositiveButton(resources.getString(StringIds.ok), new ApplyCopyListener(this, codes))
		    	.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
			}
		}
	}
	
	/**
	 * Apply step of the assign action. It copies the stored step range of each picked parameter
	 * using EmulatorCore.copyMode. rangeStart and rangeEnd are the values last set through
	 * showViewConfirm.
	 */
	class ApplyCopyListener implements DialogInterface.OnClickListener	{
		
		final ItemsCopyListener listener;
		final int codes[];
		
		ApplyCopyListener(ItemsCopyListener listener, int[] codes) {
			this.listener = listener;
			this.codes = codes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			listener.menu.dismissMenu();
			
			for (int i = 0; i < codes.length; i++) {
				int j = codes[i];
				// divCode here is the row within the pair (0 for suffix A, 1 for B) and offsetCode
				// is the track slot. Code 11 with 5 tracks gives slot 5, the master pair, with
				// divCode 1.
				int divCode = j % 2;
				int offsetCode = j / 2;

				if (offsetCode > (listener.instrumentCount + listener.audioCount - 1)) {
					// Master rows map suffix A to parameter 1 and suffix B to parameter 0. Audio
					// rows use 1 and 2, instrument rows use 27 and 2.
					int r = divCode == 0 ? 1 : 0;
					PatternEditor state = listener.menu.state;
					((MultiChannelView)state.controlTrack.currentPattern).copyRange(r, EmulatorCore.copyMode,
							EmulatorCore.rangeStart, state.activePattern, EmulatorCore.rangeEnd);
				}
				else if (offsetCode > (listener.instrumentCount - 1)) {
					int s = offsetCode - listener.instrumentCount;
					int r = divCode == 0 ? 1 : 2;
					((ChannelView2)listener.audioTracks[s].currentPattern).copyRange(r, EmulatorCore.copyMode,
							EmulatorCore.rangeStart, listener.menu.state.activePattern, EmulatorCore.rangeEnd);
				}
				else {
					int r = divCode == 0 ? 27 : 2;
					((SynthTrack)listener.instrumentTracks[offsetCode].currentPattern).copyRange(r, EmulatorCore.copyMode,
							EmulatorCore.rangeStart, listener.menu.state.activePattern, EmulatorCore.rangeEnd);
				}
				// Modification is marked once per picked row, after whichever branch ran.
				listener.menu.state.markModified();
			}
		}
	}
	
	/**
	 * Confirm step of the Clear action. It lists the picked labels and, on OK, passes the indices
	 * to ApplyClearListener.
	 */
	class ItemsClearListener implements DialogInterface.OnClickListener	{

		final GlobalMenuBase menu;
		final String[] names;
		final Resources resources;
		final int instrumentCount;
		final int audioCount;
		final Sequencer2[] audioTracks;
		final Sequencer2[] instrumentTracks;
		
		ItemsClearListener(GlobalMenuBase menu, String[] names, Resources resources,
						   int instrumentCount, int audioCount, Sequencer2[] audioTracks, Sequencer2[] instrumentTracks) {

			this.menu = menu;
			this.names = names;
			this.resources = resources;
			this.instrumentCount = instrumentCount;
			this.audioCount = audioCount;
			this.audioTracks = audioTracks;
			this.instrumentTracks = instrumentTracks;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			ArrayList<Integer> selectedItems = menu.selectedItems;
			menu.selectedItems = null;
			
			if (selectedItems == null) return;
			if (selectedItems.isEmpty()) {
				menu.dismissMenu();
				Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			}
			else {
				final int selectedSize = selectedItems.size();
				final int codes[] = new int[selectedSize];
				for (int i = 0; i < selectedItems.size(); i++) {
					codes[i] = selectedItems.get(i).intValue();
				}
				
				StringBuffer strBuffer = new StringBuffer();
				
				for (int i = 0; i < selectedSize; i++) {
					int codeId = codes[i];
					strBuffer.append('\n');
					strBuffer.append(names[codeId]);
				}
				
				String confMsg = resources.getString(StringIds.clearConfirmMessage, strBuffer.toString());
				
				new ExtendedAlertBuilder(menu.activity3)
		    	.setTitle(resources.getString(StringIds.clearConfirmTitle) + "?")
		    	.setMessage(confMsg)
		    	.setPositiveButton(resources.getString(StringIds.ok), new ApplyClearListener(this, codes))
		    	.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
			}
		}
	}
	
	/**
	 * Apply step of the Clear action. It decodes indices by pairs, matching buildResetDialog's two
	 * rows per track followed by BPM, master A and master B.
	 */
	class ApplyClearListener implements DialogInterface.OnClickListener	{
		
		final ItemsClearListener listener;
		final int codes[];
		
		ApplyClearListener(ItemsClearListener listener, int[] codes) {
			this.listener = listener;
			this.codes = codes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			listener.menu.dismissMenu();
			
			for (int i = 0; i < codes.length; i++) {
				int j = codes[i];
				
				int divCode = j / 2;

				int codeRemainder;
				
				if (divCode > (listener.instrumentCount + listener.audioCount - 1)) {
					// Trailing rows: 0 is BPM, 1 is master A, 2 is master B. With 5 tracks, code
					// 11 gives 11-10 = 1.
					codeRemainder = j - (listener.instrumentCount + listener.audioCount) * 2;
					switch (codeRemainder) {
						case 0:
				            // Clearing the BPM grid's parameter 0 needs BPM automation to be
				            // allowed. If it is not, EnableAutomationClearListener makes the clear
				            // after the user agrees.
				            if (EmulatorCore.bpmAutomationAllowed) {
				            	((GridView)listener.menu.state.masterTrack.currentPattern).clearParameter(0);
				            	listener.menu.state.markModified();	}
				            else {
				            	new ExtendedAlertBuilder(listener.menu.activity3)
					        	.setTitle(listener.resources.getString(StringIds.enableFeatureTitle, listener.resources.getString(StringIds.automationLabel)))
		        				.setMessage(listener.resources.getString(StringIds.enableFeatureMessage,
		        															 listener.resources.getString(StringIds.bpmLabel),
		        															 listener.resources.getString(StringIds.automationLabel)))
											 
					        	.setPositiveButton(listener.resources.getString(StringIds.ok),
					        	new EnableAutomationClearListener(this))
					
					        	.setNegativeButton(listener.resources.getString(StringIds.cancel),
					        	DialogUtils.cancelListener).show();
				            }
							break;
						case 1:
							((MultiChannelView)listener.menu.state.controlTrack.currentPattern).setMasterLevel(1);
							listener.menu.state.markModified();
							break;
						case 2:
							((MultiChannelView)listener.menu.state.controlTrack.currentPattern).setMasterLevel(0);
							listener.menu.state.markModified();
							break;
					}
				}
				else if (divCode > (listener.instrumentCount - 1)) {
					// An even index is the audio track's suffix A row (parameter 1) and an odd
					// index its suffix B row (parameter 2).
					int r = j % 2;
					int s = divCode - listener.instrumentCount;
					ChannelView2 channel = (ChannelView2)listener.audioTracks[s].currentPattern;
					switch(r) {
						case 0:
							codeRemainder = 1;
							break;
						case 1:
							codeRemainder = 2;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					channel.clearParameter(codeRemainder);
					listener.menu.state.markModified();
				}
				else {
					// Instrument pairs map to parameters 27 and 2, the same two used as A and B in
					// the assign and curve steps.
					int r = j % 2;
					int s = divCode;
					SynthTrack synthTrack = (SynthTrack)listener.instrumentTracks[s].currentPattern;
					switch(r) {
						case 0:
							codeRemainder = 27;
							break;
						case 1:
							codeRemainder = 2;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					synthTrack.clearParameter(codeRemainder);
					listener.menu.state.markModified();
				}
			}
		}
	}
	
	/**
	 * Stores the enabled BPM-automation setting and then clears the master grid's parameter 0. It
	 * reads the grid from the current state when clicked, not from a stored reference.
	 */
	class EnableAutomationClearListener implements DialogInterface.OnClickListener	{
		
		final ApplyClearListener parent;
		
		EnableAutomationClearListener(ApplyClearListener parent) {
			this.parent = parent;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			Prefs.Reader pcur = Prefs.getDefaultPrefs(parent.listener.menu.activity3);
			EmulatorCore.bpmAutomationAllowed = true;
			
			Prefs.Reader.Writer pedit = pcur.edit();
				
			pedit.putBoolean("allwBpmAutomation", EmulatorCore.bpmAutomationAllowed);
			pedit.apply();

			((GridView)parent.listener.menu.state.masterTrack.currentPattern).clearParameter(0);
			parent.listener.menu.state.markModified();
		}
	}
	
	/**
	 * Confirm step of the Copy action started from buildCopyDialog. It lists the labels and hands
	 * a snapshot of the indices to ApplyItemChangesListener.
	 */
	class ItemsPositiveListener implements DialogInterface.OnClickListener	{

		final GlobalMenuBase menu;
		final String[] names;
		final Resources resources;
		final int instrumentCount;
		final int audioCount;
		final Sequencer2[] audioTracks;
		final Sequencer2[] instrumentTracks;
		
		ItemsPositiveListener(GlobalMenuBase menu, String[] names, Resources resources,
							  int instrumentCount, int audioCount, Sequencer2[] audioTracks, Sequencer2[] instrumentTracks) {

			this.menu = menu;
			this.names = names;
			this.resources = resources;
			this.instrumentCount = instrumentCount;
			this.audioCount = audioCount;
			this.audioTracks = audioTracks;
			this.instrumentTracks = instrumentTracks;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			ArrayList<Integer> selectedItems = menu.selectedItems;
			menu.selectedItems = null;
			
			if (selectedItems == null) return;
			if (selectedItems.isEmpty()) {
				menu.dismissMenu();
				Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			}
			else {
				final int selectedSize = selectedItems.size();
				final int codes[] = new int[selectedSize];
				for (int i = 0; i < selectedItems.size(); i++) {
					codes[i] = selectedItems.get(i).intValue();
				}
				
				StringBuffer strBuffer = new StringBuffer();
				
				for (int i = 0; i < selectedSize; i++) {
					int codeId = codes[i];
					strBuffer.append('\n');
					strBuffer.append(names[codeId]);
				}
				
				String confMsg = resources.getString(StringIds.copyConfirmMessage, strBuffer.toString());
				
				new ExtendedAlertBuilder(menu.activity3)
		    	.setTitle(resources.getString(StringIds.copyConfirmTitle) + "?")
		    	.setMessage(confMsg)
		    	.setPositiveButton(resources.getString(StringIds.ok), new ApplyItemChangesListener(this, codes))
		    	.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
			}
		}
	}
	
	/**
	 * Apply step of the Copy action. It decodes three rows per track exactly as
	 * ApplyItemChangesAltListener does, but calls copyBaseByte or copyBaseToCells in place of the
	 * shift calls.
	 */
	class ApplyItemChangesListener implements DialogInterface.OnClickListener	{
		
		final ItemsPositiveListener listener;
		final int codes[];
		
		ApplyItemChangesListener(ItemsPositiveListener listener, int[] codes) {
			this.listener = listener;
			this.codes = codes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			listener.menu.dismissMenu();
			
			for (int i = 0; i < codes.length; i++) {
				
				int codeId = codes[i];
				
				int divCode = codeId / 3;
				if (divCode > (listener.instrumentCount + listener.audioCount - 1)) {
					// Trailing block order is BPM, multi-track, master A, master B. With 5 tracks,
					// code 18 gives 18-15 = 3, the master B row, which copies column 0.
					int codeRemainder = codeId - ((listener.instrumentCount + listener.audioCount) * 3);
				switch (codeRemainder) {
					case 0:
						Layer automationGrid = ((GridView)listener.menu.state.masterTrack.currentPattern).grid;
						// The BPM row follows the same gate as in the Send action. When automation
						// is not allowed, the copy is made later by EnableAutomationListener.
						if (EmulatorCore.bpmAutomationAllowed) {
							automationGrid.copyBaseToCells(0);
							listener.menu.state.markModified();	}
				        else {
				        	new ExtendedAlertBuilder(listener.menu.activity3)
					    	.setTitle(listener.resources.getString(StringIds.enableFeatureTitle, listener.resources.getString(StringIds.automationLabel)))
					    	.setMessage(listener.resources.getString(StringIds.enableFeatureMessage,
																	 listener.resources.getString(StringIds.bpmLabel),
																	 listener.resources.getString(StringIds.automationLabel)))
														 
											.setPositiveButton(listener.resources.getString(StringIds.ok),
											new EnableAutomationListener(this, automationGrid))
							
											.setNegativeButton(listener.resources.getString(StringIds.cancel),
											DialogUtils.cancelListener).show();
				        }
						break;
					case 1:
						Layer rhythmTrack = ((MultiTrack)listener.menu.state.auxTrack.currentPattern).header;
						rhythmTrack.copyBaseByte(0);
						listener.menu.state.markModified();
						break;
					case 2:
						Layer rhythmChannel1 = ((MultiChannelView)listener.menu.state.controlTrack.currentPattern).master;
						rhythmChannel1.copyBaseByte(1);
						listener.menu.state.markModified();
						break;
					case 3:
						Layer rhythmChannel2 = ((MultiChannelView)listener.menu.state.controlTrack.currentPattern).master;
						rhythmChannel2.copyBaseByte(0);
						listener.menu.state.markModified();
						break;
				}}
				else if (divCode > (listener.instrumentCount - 1)) {
					// Audio remainder 0, 1 or 2 selects panel column 1, 2 or 3. It is passed to
					// copyBaseByte on the channel's panel layer.
					int r = codeId % 3;
					int s = divCode - listener.instrumentCount;
					Layer channel = ((ChannelView2)listener.audioTracks[s].currentPattern).panel;
					int codeRemainder;
					switch(r) {
						case 0:
							codeRemainder = 1;
							break;
						case 1:
							codeRemainder = 2;
							break;
						case 2:
							codeRemainder = 3;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					channel.copyBaseByte(codeRemainder);
					listener.menu.state.markModified();
				}
				else {
					// Instrument remainder 0, 1 or 2 selects synth column 27, 2 or 9, the same
					// mapping as the Send action.
					int r = codeId % 3;
					int s = divCode;
					SynthTrack synthTrack = (SynthTrack)listener.instrumentTracks[s].currentPattern;
					int codeRemainder;
					switch(r) {
						case 0:
							codeRemainder = 27;
							break;
						case 1:
							codeRemainder = 2;
							break;
						case 2:
							codeRemainder = 9;
							break;
						default:
							codeRemainder = -1;
							break;
					}
					Layer layer = synthTrack.synth;
					layer.copyBaseByte(codeRemainder);
					listener.menu.state.markModified();
				}
			}
		}
	}
	
	/**
	 * Stores the enabled BPM-automation setting, then copies into the grid layer captured when the
	 * prompt was built.
	 */
	class EnableAutomationListener implements DialogInterface.OnClickListener	{
		
		final ApplyItemChangesListener parent;
		final Layer layer;
		
		EnableAutomationListener(ApplyItemChangesListener parent, Layer layer) {
			this.parent = parent;
			this.layer = layer;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			Prefs.Reader pcur = Prefs.getDefaultPrefs(parent.listener.menu.activity3);
			EmulatorCore.bpmAutomationAllowed = true;
			
			Prefs.Reader.Writer pedit = pcur.edit();
				
			pedit.putBoolean("allwBpmAutomation", EmulatorCore.bpmAutomationAllowed);
			pedit.apply();

			layer.copyBaseToCells(0);
			parent.listener.menu.state.markModified();
		}
	}
	
    /**
     * First step of the curve action. It shows the modulation view and, on OK, creates a Curve and
     * opens the parameter list for it.
     */
    void showViewDialog() {
    	Resources res = getResources();
        
		View contentView = createModulationView();
        String i = res.getString(StringIds.curveTitle);
        new ExtendedAlertBuilder(activity3)
        .setTitle(i)
		.setView(contentView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
				// The curve is created when OK is pressed, not when the dialog opens, and the same
				// object is then used for every parameter picked in the next step.
				final Curve curve = EmulatorCore.createFilter();

				buildSourceDialog(curve);
        	}
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener)
        .show();
    }
		
	void showViewConfirm() {
		Resources res = getResources();
		
        // The step count comes from the selected track's current pattern numerator, or 16 when no
        // track is selected. The view starts from the stored range.
        View contentView = createStepRangeView(state.getSelectedTrack() != null ? state.getSelectedTrack().currentPattern.numerator : 16,
                EmulatorCore.rangeStart, EmulatorCore.rangeEnd, new StepRangeListener() {
            // Each change is written straight into the EmulatorCore statics, which
            // ApplyCopyListener and ApplyWithSourceListener read later.
            public void onRange(int start, int end) {
                EmulatorCore.rangeStart = start;
                EmulatorCore.rangeEnd = end;
            }
        });
        String i = res.getString(StringIds.assignTitle);
        new ExtendedAlertBuilder(activity3)
        .setTitle(i)
        .setView(contentView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
				// OK goes on to the parameter list for the range copy, using whatever range the
				// listener last stored.
				buildAssignDialog();
        	}
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.cancelListener)
        .show();
	}
	
	/**
	 * Second step of the curve action. It lists two rows per track and two master rows, with no
	 * BPM or multi-track row, and on OK passes the picks and the curve to ItemsWithSourceListener.
	 */
	void buildSourceDialog(final Curve curve) {
		selectedItems = new ArrayList<Integer>();
		
        final ItemsWithSourceListener listener;

		Resources resources = getResources();
		
        PatternEditor state = this.state;

		Sequencer2[] instrumentTracks = state.instrumentTracks;
		Sequencer2[] audioTracks = state.audioTracks;
		final int instrumentCount = instrumentTracks.length;
		final int audioCount = audioTracks.length;

        final String suffixA = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.firstParamName));
        final String suffixB = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.secondParamName));
		
        // With 2 instrument and 3 audio tracks this holds 5*2+2 = 12 rows. Rows 10 and 11 are
        // master A and B, which ApplyWithSourceListener sends to control parameters 1 and 0.
        final String[] items = new String[(instrumentCount + audioCount) * 2 + 2];

        for (int i = 0, j = 0; i < instrumentCount; i++, j += 2) {
    		items[j] = BaseCommonScreen.getCaption(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getCaption(i) + suffixB;
        }
        for (int i = 0, j = instrumentCount * 2; i < audioCount; i++, j += 2) {
    		items[j] = BaseCommonScreen.getLabelText(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getLabelText(i) + suffixB;
    	}

    	int offset = (instrumentCount + audioCount) * 2;
    	
    	String xstr = resources.getString(StringIds.masterLabel);
    	items[offset] = xstr + suffixA;
    	items[offset + 1] = xstr + suffixB;
    	
        ListView listView = new ListView(activity3);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        TextArrayAdapter adapter = new TextArrayAdapter(activity3, LayoutIds.multiChoiceItem, ViewIds.multiChoiceText, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		try {
        			selectedItems.clear();
            		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            		for (int i = 0; i < items.length; i++) {
            			if (checkedPositions.get(i) == true) {
            				selectedItems.add(Integer.valueOf(i));
            			}
                	}
        		}
        		catch (NullPointerException npe) {
        			
        		}
        	}
        });

        listener = new ItemsWithSourceListener(this, items, resources, instrumentCount, audioCount, curve, audioTracks, instrumentTracks);
		
        new ExtendedAlertBuilder(activity3)
        .setTitle(resources.getString(StringIds.curveTitle))
        .setView(listView)
        .setPositiveButton(resources.getString(StringIds.ok), listener)
        .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener)
        .show();
	}
	
	/**
	 * Confirm step of the curve action. It carries the Curve from showViewDialog through to
	 * ApplyWithSourceListener.
	 */
	class ItemsWithSourceListener implements DialogInterface.OnClickListener	{

		final GlobalMenuBase menu;
		final String[] names;
		final Resources resources;
		final int instrumentCount;
		final int audioCount;
		final Curve curve;
		final Sequencer2[] audioTracks;
		final Sequencer2[] instrumentTracks;
		
		ItemsWithSourceListener(GlobalMenuBase menu, String[] names, Resources resources,
								int instrumentCount, int audioCount, Curve curve,
								Sequencer2[] audioTracks, Sequencer2[] instrumentTracks) {

			this.menu = menu;
			this.names = names;
			this.resources = resources;
			this.instrumentCount = instrumentCount;
			this.audioCount = audioCount;
			this.curve = curve;
			this.audioTracks = audioTracks;
			this.instrumentTracks = instrumentTracks;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			ArrayList<Integer> selectedItems = menu.selectedItems;
			menu.selectedItems = null;
			
			if (selectedItems == null) return;
			if (selectedItems.isEmpty()) {
				menu.dismissMenu();
				Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			}
			else {
				final int selectedSize = selectedItems.size();
				final int codes[] = new int[selectedSize];
				for (int i = 0; i < selectedItems.size(); i++) {
					codes[i] = selectedItems.get(i).intValue();
				}
				
				StringBuffer strBuffer = new StringBuffer();
				
				for (int i = 0; i < selectedSize; i++) {
					int codeId = codes[i];
					strBuffer.append('\n');
					strBuffer.append(names[codeId]);
				}
				
				String confMsg = resources.getString(StringIds.curveConfirmMessage, strBuffer.toString());
				
				new ExtendedAlertBuilder(menu.activity3)
		    	.setTitle(resources.getString(StringIds.curveTitle) + "?")
		    	.setMessage(confMsg)
		    	.setPositiveButton(resources.getString(StringIds.ok), new ApplyWithSourceListener(this, codes))
		    	.setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
			}
		}
	}
	
	/**
	 * Apply step of the curve action. For each picked row it applies the curve over the stored
	 * step range of the active pattern, using the same pair decoding and parameter numbers as
	 * ApplyCopyListener.
	 */
	class ApplyWithSourceListener implements DialogInterface.OnClickListener	{
		
		final ItemsWithSourceListener listener;
		final int codes[];
		
		ApplyWithSourceListener(ItemsWithSourceListener listener, int[] codes) {
			this.listener = listener;
			this.codes = codes;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			listener.menu.dismissMenu();
			
			for (int i = 0; i < codes.length; i++) {
				int j = codes[i];
				// divCode 0 is the suffix A row of a pair and 1 the suffix B row. With 5 tracks,
				// code 10 gives slot 5, the master pair, which applies to parameter 1.
				int divCode = j % 2;
				int offsetCode = j / 2;
				
				if (offsetCode > (listener.instrumentCount + listener.audioCount - 1)) {
					int r = divCode == 0 ? 1 : 0;
					PatternEditor state = listener.menu.state;
					((MultiChannelView)state.controlTrack.currentPattern).applyCurve(r, listener.curve,
							EmulatorCore.rangeStart, state.activePattern, EmulatorCore.rangeEnd);
				}
				else if (offsetCode > (listener.instrumentCount - 1)) {
					int s = offsetCode - listener.instrumentCount;
					int r = divCode == 0 ? 1 : 2;
					((ChannelView2)listener.audioTracks[s].currentPattern).applyCurve(r, listener.curve,
							EmulatorCore.rangeStart, listener.menu.state.activePattern, EmulatorCore.rangeEnd);
				}
				else {
					int r = divCode == 0 ? 27 : 2;
					int s = offsetCode;
					((SynthTrack)listener.instrumentTracks[s].currentPattern).applyCurve(r, listener.curve,
							EmulatorCore.rangeStart, listener.menu.state.activePattern, EmulatorCore.rangeEnd);
				}
				listener.menu.state.markModified();
			}
		}
	}
	
	/**
	 * Builds the parameter list for the range copy reached from showViewConfirm. It uses two rows
	 * per track and two master rows, and OK goes to ItemsCopyListener.
	 */
	void buildAssignDialog() {
		selectedItems = new ArrayList<Integer>();
		
        final ItemsCopyListener listener;

        Resources resources = getResources();
        
        PatternEditor state = this.state;

        Sequencer2[] instrumentTracks = state.instrumentTracks;
		Sequencer2[] audioTracks = state.audioTracks;
		
		final int instrumentCount = instrumentTracks.length;
		final int audioCount = audioTracks.length;

        final String suffixA = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.firstParamName));
        final String suffixB = resources.getString(StringIds.suffixFormat, resources.getString(StringIds.secondParamName));
		
        // The row layout must match ApplyCopyListener's decoding: pairs per track, with the master
        // pair last.
        final String[] items = new String[(instrumentCount + audioCount) * 2 + 2];

        for (int i = 0, j = 0; i < instrumentCount; i++, j += 2) {
    		items[j] = BaseCommonScreen.getCaption(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getCaption(i) + suffixB;
        }
        for (int i = 0, j = instrumentCount * 2; i < audioCount; i++, j += 2) {
    		items[j] = BaseCommonScreen.getLabelText(i) + suffixA;
    		items[j + 1] = BaseCommonScreen.getLabelText(i) + suffixB;
    	}

    	int offset = (instrumentCount + audioCount) * 2;
    	
    	String xstr = resources.getString(StringIds.masterLabel);
    	items[offset] = xstr + suffixA;
    	items[offset + 1] = xstr + suffixB;
    	
        ListView listView = new ListView(activity3);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        TextArrayAdapter adapter = new TextArrayAdapter(activity3, LayoutIds.multiChoiceItem, ViewIds.multiChoiceText, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		try {
        			selectedItems.clear();
            		SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            		for (int i = 0; i < items.length; i++) {
            			if (checkedPositions.get(i) == true) {
            				selectedItems.add(Integer.valueOf(i));
            			}
                	}
        		}
        		catch (NullPointerException npe) {
        			
        		}
        	}
        });

        listener = new ItemsCopyListener(this, items, resources, instrumentCount, audioCount, audioTracks, instrumentTracks);
        
        new ExtendedAlertBuilder(activity3)
        .setTitle(resources.getString(StringIds.assignTitle))
        .setView(listView)
        .setPositiveButton(resources.getString(StringIds.ok), listener)
        .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
	}

    /**
     * Inflates and shows the global menu, wiring each entry to its dialog. It returns at once if a
     * menu is already open.
     */
    void showMenu() {
    	if (menuDialog != null) return;

        LayoutInflater factory = LayoutInflater.from(activity3);

        final View dialogView = factory.inflate
        (LayoutIds.globalMenu, null);

        View contentFrame = dialogView.findViewById(ViewIds.menuFrame);
        BaseCommonScreen.applyFrameBackground(contentFrame);

        View sendItem = BaseCommonScreen.findButton(dialogView, ViewIds.sendItem);
        sendItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Dialog dialog = buildSendDialog();
            	dialog.show();
            }
        });
        
        View copyItem = BaseCommonScreen.findButton(dialogView, ViewIds.copyItem);
        copyItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Dialog dialog = buildCopyDialog();
            	dialog.show();
            }
        });
        
        View clearItem = BaseCommonScreen.findButton(dialogView, ViewIds.clearItem);
        clearItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Dialog dialog = buildResetDialog();
            	dialog.show();
            }
        });
        
	    View viewItem = BaseCommonScreen.findButton(dialogView, ViewIds.viewItem);
	    viewItem.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		showViewDialog();
	    	}
	    });
		
		// These groups are made visible here, so the inflated layout shows them whatever their
		// starting visibility.
		View groupLayout = dialogView.findViewById(ViewIds.viewGroup);
		groupLayout.setVisibility(View.VISIBLE);
		
		View viewGlobalItem = BaseCommonScreen.findButton(dialogView, ViewIds.viewGlobalItem);
		viewGlobalItem.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		showViewConfirm();
	    	}
	    });
		
	    View groupResetLayout = dialogView.findViewById(ViewIds.resetGroup);
	    groupResetLayout.setVisibility(View.VISIBLE);

		// Clear by parameter and clear by channel both open the track picker, with byItem set to
		// true and false.
		View clearItemByParm = BaseCommonScreen.findButton(dialogView, ViewIds.clearByParam);
		clearItemByParm.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Dialog dialog = buildAutomationDialog(true);
	        	dialog.show();
	        }
	    });
		
		View groupByParmLayout = dialogView.findViewById(ViewIds.byParamGroup);
		groupByParmLayout.setVisibility(View.VISIBLE);
		
		View clearItemByChannel = BaseCommonScreen.findButton(dialogView, ViewIds.clearByChannel);
		clearItemByChannel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Dialog dialog = buildAutomationDialog(false);
	        	dialog.show();
	        }
	    });
		
		View groupByChannelLayout = dialogView.findViewById(ViewIds.byChannelGroup);
		groupByChannelLayout.setVisibility(View.VISIBLE);
		
	    ExtendedAlertBuilder builder = new ExtendedAlertBuilder(activity3);
	    builder.setView(dialogView);
	    
	    menuDialog = builder.create();
	    // Clearing the field on dismiss lets showMenu open the menu again. It also makes later
	    // dismissMenu calls do nothing.
	    menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	public void onDismiss(DialogInterface dialog) {
        		menuDialog = null;
        	}
	    });
	    menuDialog.show();
    }
	
	/**
	 * Closes the global menu if it is open. Each apply and confirm step calls this before changing
	 * tracks.
	 */
	protected void dismissMenu() {
		if (menuDialog != null) menuDialog.dismiss();
	}

	@Override
	public void release() {
		super.release();
		
		// Undoes state.bindControls from bindButtons. It is skipped when no state is set.
		if (state != null) state.releaseControls();
	}

	@Override
	public void attachViewGroup(ViewGroup view) {
		// Base setup and the progress bar come first, and initButtons last, because initButtons looks up
		// views through findView.
		super.attachViewGroup(view);
		
		setupProgressBar();
		
		BaseCommonScreen.setLabelBoxBottom(findView(ViewIds.labelBox));
	
		// Bottom layout is applied to the root view before initButtons looks up and styles the
		// controls.
		layoutBottom(rootView);

		initButtons();
	}

}
