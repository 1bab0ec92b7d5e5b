/*
 * Builds the multi-select parameter dialogs for one instrument track and routes the picks to
 * listener classes that change it. Every list dialog resets selectedIndices, its item click
 * handler rebuilds the list from the checked rows, and the OK listener takes and nulls it before
 * asking for a second confirmation whose OK edits each chosen parameter. The apply and reset flows
 * first show a settings view (modulation, or a step range stored in EmulatorCore) before the list.
 * Each callback set as pendingCallback is run at most once, by clearPendingCallback.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.sequencer.EmulatorCore;
import app.ui.ConfirmCallback;
import ui.list.TextArrayAdapter;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;
import app.display.AppSettings;
import app.curve.Curve;

import java.util.ArrayList;

/**
 * Shares the delegate's views instead of holding its own; each dialog reads its track from
 * state.instrumentTracks by orientation.
 */
public class ParamSelectPage extends BaseGameScreen {

	/**
	 * Reuses the delegate's activity, root view and container, so changes made here are
	 * visible to the delegate.
	 */
	public ParamSelectPage(BaseGameScreen _delegate) {
		// The shared fields are assigned after super returns, so the superclass constructor sees
		// them unset.
		super(_delegate.activity3, null);
		this.rootView = _delegate.rootView;
		this.container = _delegate.container;
		this.delegate = _delegate;
	}
	
	/**
	 * Receives forwarded view attach events. It is cleared by release, so addLockable must not
	 * run after that.
	 */
	protected BaseGameScreen delegate;
	
	/**
	 * List positions checked in the open parameter dialog. Each dialog builder replaces this with
	 * an empty list, the item click handler refills it, and the first OK listener nulls it after
	 * reading, so null means no selection is armed.
	 */
	ArrayList<Integer> selectedIndices;

	/**
	 * Set through setPendingCallback; run once and then cleared by clearPendingCallback.
	 */
	private ConfirmCallback pendingCallback;
	
	/**
	 * Passes false, so callers get all 21 entries, with FX Send first.
	 */
	private IntStringList buildSampleParamList(int paramCount) {
		return buildParamList(paramCount, false);
	}
	
	/**
	 * Row i shows names[i] and edits parameter values[i]. With skipFxSend true, only the 12 level,
	 * pitch, filter, depth and rate entries are added; false adds 9 more, among them FX Send,
	 * reverse, roll, types, destinations and note number.
	 */
	private IntStringList buildParamList(int paramCount, boolean skipFxSend) {
		// list capacity depends on which parameters are left out
		int length = skipFxSend ? paramCount - 21 : paramCount - 12;
		// With paramCount 33 the capacity is 12 when skipping and 21 otherwise, the exact number
		// of add calls below.
		IntStringList params = new IntStringList(length);

		// Entry order fixes row order, so the positions stored in selectedIndices depend on it;
		// e.g. with skipFxSend true, row 0 is id 1, Sample: Level.
		if (!skipFxSend)
			params.add(9, "FX Send");
		params.add(1, "Sample: Level");
		params.add(31, "Sample: Panorama");
		params.add(0, "Sample: Accent Amount");
		params.add(3, "Sample: Start Point");
		params.add(4, "Sample: Length");
		params.add(5, "Sample: Pitch");
		params.add(32, "Sample: Speed");
		if (!skipFxSend) {
			params.add(6, "Sample: Reverse");
			params.add(15, "Sample: Roll");
			params.add(10, "Filter: Type");
		}
		params.add(11, "Filter: Cutoff");
		params.add(12, "Filter: Resonance");
		if (!skipFxSend) {
			params.add(7, "Mod Env: Destination (Amp, Filter, Pitch)");
			params.add(8, "Mod Env: Type");
			params.add(13, "Mod Env: Reverse");
		}
		params.add(16, "Mod Env: Depth");
		if (!skipFxSend)
			params.add(28, "Mod LFO: Destination (Amp, Filter, Pitch)");
		params.add(29, "Mod LFO: Rate");
		params.add(30, "Mod LFO: Depth");
		if (!skipFxSend)
			params.add(14, "Note No");

		return params;
	}
	
	/**
	 * Returns, without showing, a dialog listing the 12-entry set; its OK goes to
	 * ResetModEnvListener, whose final step clears each chosen parameter of the track.
	 */
	Dialog createSampleParamDialog(final int orientation) {
		// The selection is armed first, so this also happens when the restricted notice is
		// returned instead.
		selectedIndices = new ArrayList<Integer>();

		final Resources r = getResources();
		
		// In restricted mode only a notice with a cancel button is returned; no list or listener
		// is built.
		if (AppSettings.restricted)
			return new ExtendedAlertBuilder(activity3)
        		.setTitle(r.getString(StringIds.restrictedTitle))
        		.setMessage(r.getString(StringIds.restrictedMessage))
            	.setNegativeButton(r.getString(StringIds.cancel),
        	    	DialogUtils.okListener)
        	    .create(); 
		
		// orientation indexes state.instrumentTracks; the current pattern must be a SynthTrack or
		// the cast throws.
		final SynthTrack currentTrack = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		// The synth's cellWidth is the paramCount that sizes the list.
		final IntStringList params = buildParamList(currentTrack.synth.cellWidth, true);

		final ListView listView = new ListView(activity3);
		// Multiple choice mode makes the ListView keep the checked rows that
		// getCheckedItemPositions reports below.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new TextArrayAdapter(activity3, LayoutIds.paramListItem, ViewIds.paramListItemText, params.names));
		
		// Rebuilds the whole selection on every tap instead of toggling one entry, so unchecking
		// drops a row and positions stay in ascending order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				try {
					// If an OK listener has already nulled selectedIndices, clear throws and the
					// catch leaves the field null, so later taps change nothing.
					selectedIndices.clear();
					SparseBooleanArray chk = listView.getCheckedItemPositions();

					// E.g. with rows 0 and 3 checked the list becomes [0, 3], which the listener
					// maps to ids 1 and 3.
					for (int i = 0; i < params.size; i++)
					{
						if (chk.get(i)) {
							selectedIndices.add(i);							
						}
					}
				}
				catch (NullPointerException e) {
				}
			}
		});
				        	
    	String broadcastTitle = r.getString(StringIds.resetModEnvTitle);
    	// The title is the track's caption, a colon, then the action name.
    	String msg = BaseCommonScreen.getCaption(orientation) + ": " + broadcastTitle;
    	
        // Created but not shown; the caller must show it.
        return new ExtendedAlertBuilder(activity3)
        	.setTitle(msg)
        	.setView(listView)
        	.setPositiveButton(r.getString(StringIds.ok),
        	    new ResetModEnvListener(this, params, r, currentTrack)
        	)
        	.setNegativeButton(r.getString(StringIds.cancel),
        	    DialogUtils.okListener)
        	    .create(); 		
	}

	/**
	 * Returns an unshown dialog listing all 21 entries; its OK goes to EnvParamsListener, which
	 * calls copyBaseByte on the track's engine for each pick.
	 */
	Dialog createEnvParamDialog(final int orientation) {
		selectedIndices = new ArrayList<Integer>();

		final Resources r = getResources();

		final SynthTrack currentTrack = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		// The engine, not the track, is handed to the listener.
		final TrackEngine currentSynth = currentTrack.synth;  
		final IntStringList params = buildSampleParamList(currentSynth.cellWidth);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new TextArrayAdapter(activity3, LayoutIds.paramListItem, ViewIds.paramListItemText, params.names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				try {
					selectedIndices.clear();
					SparseBooleanArray chk = listView.getCheckedItemPositions();

					for (int i = 0; i < params.size; i++)
					{
						if (chk.get(i)) {
							selectedIndices.add(i);							
						}
					}
				}
				catch (NullPointerException e) {
				}
			}
		});
		
	    	String broadcastTitle = r.getString(StringIds.envParamsTitle);
	    	String msg = BaseCommonScreen.getCaption(orientation) + ": " + broadcastTitle;
	    	
        return new ExtendedAlertBuilder(activity3)
        	.setTitle(msg)
        	.setView(listView)
        	.setPositiveButton(r.getString(StringIds.ok),
        	    new EnvParamsListener(this, params, r, currentSynth)
        	)
        	.setNegativeButton(r.getString(StringIds.cancel),
        	    DialogUtils.okListener)
        	    .create();
	}

	/**
	 * Like createEnvParamDialog, but its OK goes to ResetParamsListener, whose final step calls
	 * shiftCellsRight for each chosen id, and the title uses resetParamsTitle.
	 */
	Dialog createLfoParamDialog(final int orientation) {
		selectedIndices = new ArrayList<Integer>();

		final Resources r = getResources();

		final SynthTrack currentTrack = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		final TrackEngine currentSynth = currentTrack.synth; 
		final IntStringList params = buildSampleParamList(currentSynth.cellWidth);
  	
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new TextArrayAdapter(activity3, LayoutIds.paramListItem, ViewIds.paramListItemText, params.names));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				try {
					selectedIndices.clear();
					SparseBooleanArray chk = listView.getCheckedItemPositions();

					for (int i = 0; i < params.size; i++)
					{
						if (chk.get(i)) {
							selectedIndices.add(i);							
						}
					}
				}
				catch (NullPointerException e) {
				}
			}
		});
				        	
    	String broadcastTitle = r.getString(StringIds.resetParamsTitle);
    	String msg = BaseCommonScreen.getCaption(orientation) + ": " + broadcastTitle;
    	
        return new ExtendedAlertBuilder(activity3)
        	.setTitle(msg)
        	.setView(listView)
        	.setPositiveButton(r.getString(StringIds.ok),
        	    new ResetParamsListener(this, params, r, currentSynth)
        	)
        	.setNegativeButton(r.getString(StringIds.cancel),
        	    DialogUtils.okListener)
        	    .create();
	}

	/**
	 * Replaces any callback not yet run; the old one is dropped without running.
	 */
	public void setPendingCallback(final ConfirmCallback c) {
		pendingCallback = c;
	}

	/**
	 * Step one of the apply-curve flow: shows the modulation view, and its OK builds the curve and
	 * opens the parameter list. It is shown at once, unlike the create methods that return a
	 * Dialog.
	 */
	void showCopyConfirmDialog(final int orientation) {
	    final Resources r = getResources();
	    final View checkBoxLayout = createModulationView();

		String msg = r.getString(StringIds.applyParamsTitle);
    	msg = BaseCommonScreen.getCaption(orientation) + ": " + msg;

    	new ExtendedAlertBuilder(activity3).setTitle(msg).setView(checkBoxLayout).setPositiveButton(
    			r.getString(StringIds.ok),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// The curve is built from the modulation settings when this OK is pressed,
    					// not when the dialog opened. It is passed unchanged to the final apply step.
    					final Curve input = EmulatorCore.createFilter();
    					createApplyDialog(orientation, input);
    				}
    			}).setNegativeButton(r.getString(StringIds.cancel), DialogUtils.okListener).show();
	}
	
	/**
	 * Shows the 12-entry list for the track; its OK passes params, track and the given curve to
	 * ApplyParamsListener, whose final step applies the curve from EmulatorCore.applyScope to
	 * applyTarget.
	 */
	void createApplyDialog(final int orientation, final Curve input) {
		// Re-armed here because this dialog opens from another dialog's OK.
		selectedIndices = new ArrayList<Integer>();

		final Resources r = getResources();
		
		final SynthTrack currentTrack = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		final IntStringList params = buildParamList(currentTrack.synth.cellWidth, true);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new TextArrayAdapter(activity3, LayoutIds.paramListItem, ViewIds.paramListItemText, params.names));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				try {
					selectedIndices.clear();
					SparseBooleanArray chk = listView.getCheckedItemPositions();

					for (int i = 0; i < params.size; i++)
					{
						if (chk.get(i)) {
							selectedIndices.add(i);							
						}
					}
				}
				catch (NullPointerException e) {
				}
			}
		});
		
    	String broadcastTitle = r.getString(StringIds.applyParamsTitle);
    	String msg = BaseCommonScreen.getCaption(orientation) + ": " + broadcastTitle;
    	
        new ExtendedAlertBuilder(activity3)
        	.setTitle(msg)
        	.setView(listView)
        	.setPositiveButton(r.getString(StringIds.ok),
        	    new ApplyParamsListener(this, params, r, currentTrack, input)
        	)
        	.setNegativeButton(r.getString(StringIds.cancel),
        	    DialogUtils.okListener)
        	    .show();
	}

	/**
	 * Step one of the reset flow: the step-range view writes EmulatorCore.applyScope and
	 * applyTarget as it changes, and OK opens createResetDialog, whose final step reads them.
	 */
	void showResetConfirmDialog(final int orientation) {
	    final Resources r = getResources();
	    final View checkBoxLayout = createResetConfirmView(orientation);

		String msg = r.getString(StringIds.resetTitle);
    	msg = BaseCommonScreen.getCaption(orientation) + ": " + msg;

    	new ExtendedAlertBuilder(activity3).setTitle(msg).setView(checkBoxLayout).setPositiveButton(
    			r.getString(StringIds.ok),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					createResetDialog(orientation);
    				}
    			}).setNegativeButton(r.getString(StringIds.cancel), DialogUtils.okListener).show();
	}
	
	/**
	 * The steps of track orientation's pattern that the reset and apply steps cover.
	 */
	View createResetConfirmView(final int orientation) {
		SynthTrack track = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		// Starts from the last stored range, so the view reopens with the previous choice; start
		// goes to applyScope and end to applyTarget, both static and also read by the apply-curve
		// flow.
		return createStepRangeView(track.numerator, EmulatorCore.applyScope, EmulatorCore.applyTarget, new StepRangeListener() {
			public void onRange(int start, int end) {
				EmulatorCore.applyScope = start;
				EmulatorCore.applyTarget = end;
			}
		});
	}

	/**
	 * One check box: whether the clear also empties the track's steps, or only resets its levels.
	 */
	View createClearConfirmView() {
		CheckBox stepsBox = new CheckBox(activity3);
		stepsBox.setText(getResources().getString(R.string.clearStepsOption));
		// Any nonzero clearOption shows as checked; the listener only ever stores 1 or 0.
		stepsBox.setChecked(EmulatorCore.clearOption != 0);
		stepsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EmulatorCore.clearOption = isChecked ? 1 : 0;
			}
		});
		return stepsBox;
	}

	/**
	 * Shows the 12-entry list; its OK goes to ResetLfoListener, whose final step applies
	 * EmulatorCore.defaultCurve to each pick over the stored step range.
	 */
	void createResetDialog(final int orientation) {
		selectedIndices = new ArrayList<Integer>();

		final Resources r = getResources();
		
		final SynthTrack currentTrack = (SynthTrack) state.instrumentTracks[orientation].currentPattern;
		final IntStringList params = buildParamList(currentTrack.synth.cellWidth, true);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new TextArrayAdapter(activity3, LayoutIds.paramListItem, ViewIds.paramListItemText, params.names));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				try {
					selectedIndices.clear();
					SparseBooleanArray chk = listView.getCheckedItemPositions();

					for (int i = 0; i < params.size; i++)
					{
						if (chk.get(i)) {
							selectedIndices.add(i);							
						}
					}
				}
				catch (NullPointerException e) {
				}
			}
		});
				        	
    	String broadcastTitle = r.getString(StringIds.resetTitle);
    	String msg = BaseCommonScreen.getCaption(orientation) + ": " + broadcastTitle;
    	
        new ExtendedAlertBuilder(activity3)
        	.setTitle(msg)
        	.setView(listView)
        	.setPositiveButton(r.getString(StringIds.ok),
        	    new ResetLfoListener(this, params, r, currentTrack)
        	)
        	.setNegativeButton(r.getString(StringIds.cancel),
        	    DialogUtils.okListener)
        	    .show();
	}
	
	/**
	 * Asks once and clears directly, with no parameter list and no second confirmation. The title
	 * uses formatLabel with the sequencer's selected index, type and pattern instead of
	 * getCaption.
	 */
	public void showClearDialog(final int orientation) {
	    final Resources r = getResources();
	    final View checkBoxLayout = createClearConfirmView();
		final Sequencer2 currentSeq = state.instrumentTracks[orientation];
		// Sequencer and track are captured when the dialog opens, so the clear hits this track
		// even if the current pattern changes before OK.
		final SynthTrack currentTrack = (SynthTrack) currentSeq.currentPattern;

		String msg = r.getString(StringIds.clearTitle);
		msg = BaseGameScreen.formatLabel(currentSeq.selectedIndex, currentSeq.sequencerType, currentSeq.getCurrentPattern(), r) + ": " + msg;

		new ExtendedAlertBuilder(activity3).setTitle(msg).setView(checkBoxLayout).setPositiveButton(
				r.getString(StringIds.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The pending callback runs before clearTrack.
						clearPendingCallback();
	                	// clearOption is read at OK, so the check box state at that moment
	                	// decides.
	                	state.clearTrack(currentTrack, EmulatorCore.clearOption);
	                }
				}).setNegativeButton(r.getString(StringIds.cancel), DialogUtils.okListener).show();
	}

    /**
     * Runs the callback and then nulls it, so a second call does nothing. Every final apply
     * listener calls this, as does each first-stage listener on an empty selection, and the clear
     * OK.
     */
    protected void clearPendingCallback() {
    	if (pendingCallback != null) {
    		pendingCallback.onConfirm();
    		pendingCallback = null;
    	}
    }
    
	@Override
	public void release() {
		super.release();
		
		delegate = null;
	}

	@Override
	public void attachViewGroup(final ViewGroup group) {
		super.attachViewGroup(group);
	}
	
	@Override
	public void addLockable(View v) {
		delegate.addLockable(v);
	}
}
