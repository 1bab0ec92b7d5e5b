/*
 * Shows a per-track parameter menu with five actions: assign, set, remove, send and clear. For
 * each action it builds a multiple-choice list of parameter names from
 * DialogPage.createLabels(mode). Every list dialog resets the shared selectedIndices, and its
 * item-click handler rebuilds that list from the checked rows. The OK button hands this screen to
 * a Confirm listener, which reads and nulls the list and asks once more; the matching item
 * listener then edits the track after calling dismissMenu. Send and clear show an extra prompt
 * before their list, and activeDialog keeps more than one menu from opening at a time.
 */
package com.jalvilix.gstompercommon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import app.dialog.ExtendedAlertBuilder;
import app.sequencer.ChannelView2;
import app.sequencer.Layer;
import app.sequencer.MultiChannelView;
import app.sequencer.EmulatorCore;
import app.sequencer.SynthTrack;
import app.sequencer2.MidiSetup;
import app.touch.BaseScreen;
import app.curve.Curve;
import ui.list.TextArrayAdapter;

public class ParameterSelectionMenu extends BaseGameScreen
{
	/**
	 * Holds the open menu dialog, or null. showMenu refuses to open another while this is set, and
	 * the menu's dismiss listener clears it.
	 */
	Dialog activeDialog = null;
	/**
	 * The screen this menu was created for. addLockable forwards to it, and release sets it to
	 * null.
	 */
	protected BaseGameScreen target;

	public ParameterSelectionMenu(BaseGameScreen target)
	{
		// The menu shares the target's activity, layout id and container instead of having its
		// own.
		super(target.activity3, null);
		layoutId = target.layoutId;
		container = target.container;
		this.target = target;
	}

	Dialog createRemoveDialog(final int trackIndex, final int mode)
	{
		// The list is reset before the demo check, so even the demo dialog leaves an empty,
		// non-null selection.
		selectedIndices = new ArrayList<Integer>();
		final Resources resources = getResources();
		// In demo mode only a message with a cancel button is returned, so no remove can be
		// confirmed. The other list dialogs here do not check this flag.
		if(MidiSetup.demoMode)
		{
			return new ExtendedAlertBuilder(activity3).setTitle(
					resources.getString(StringIds.demoTitle)).setMessage(
					resources.getString(StringIds.demoMessage)).setNegativeButton(
					resources.getString(StringIds.cancel), BaseScreen.cancelListener).create();
		}
		else
		{
			// labels.names fills the rows and labels.values gives each row's value to the item
			// listener; a row's position is its index into both arrays.
			final IntStringList labels = DialogPage.createLabels(mode);
			final ListView listView = new ListView(activity3);
			// Multiple choice keeps several rows checked at once, and the checked state is held by
			// the ListView, which the click handler queries.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(false);
			listView.setCacheColorHint(0);
			TextArrayAdapter mAdapter = new TextArrayAdapter(activity3, LayoutIds.checkedListItem, ViewIds.listItemText, labels.names);
	        listView.setAdapter(mAdapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					// A NullPointerException here, such as from clear() once a confirm listener
					// has set selectedIndices to null, is swallowed and the click changes nothing.
					try
					{
						// The list is rebuilt from scratch on each click from the checked
						// positions, in ascending order. For example, if rows 3 and then 1 are
						// checked, the result is [1, 3].
						selectedIndices.clear();
						final SparseBooleanArray checked = listView.getCheckedItemPositions();
						for(int i = 0; i<labels.size; i++)
						{
							if(checked.get(i))
							{
								selectedIndices.add(i);
							}						
						}
					}
					catch(NullPointerException e)
					{
						// no action
					}									
				}
			});
	        
			// OK passes this screen so that ConfirmRemoveListener can read selectedIndices and the
			// item listener can later call dismissMenu.
			return new ExtendedAlertBuilder(activity3).setTitle(
				buildTitle(trackIndex, mode, 
					resources.getString(StringIds.removeSelectTitle))).
					setView(listView).
					setPositiveButton(resources.getString(StringIds.ok), 
							new ConfirmRemoveListener(this, labels, resources, mode, trackIndex)).
					setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
					create();
		}
	}
	
	/**
	 * Positions checked in the most recently built list dialog. All five list builders share it,
	 * so building a new list discards the previous selection, and each confirm listener sets it to
	 * null once read.
	 */
	ArrayList<Integer> selectedIndices;
	
	Dialog createAssignDialog(final int trackIndex, final int mode)
	{
		// The layer chosen below depends on mode: the synth of an instrument pattern, the panel of
		// an audio pattern, or the master of the control pattern.
		selectedIndices = new ArrayList<Integer>();
		final Resources resources = getResources();
		// mode 0: instrument track, 1: audio track, otherwise the control track
		final Layer layer = (mode == 0) ? ((SynthTrack)state.instrumentTracks[trackIndex].currentPattern).synth : ((mode == 1) ? ((ChannelView2)state.audioTracks[trackIndex].currentPattern).panel : ((MultiChannelView)state.controlTrack.currentPattern).master);
		final IntStringList labels = DialogPage.createLabels(mode);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		TextArrayAdapter mAdapter = new TextArrayAdapter(activity3, LayoutIds.checkedListItem, ViewIds.listItemText, labels.names);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				try
				{
					selectedIndices.clear();
					final SparseBooleanArray checked = listView.getCheckedItemPositions();
					for(int i = 0; i<labels.size; i++)
					{
						if(checked.get(i))
						{
							selectedIndices.add(i);
						}						
					}
				}
				catch(NullPointerException e)
				{
					// no action
				}
			}
		});
        
		// OK passes the layer resolved when this dialog was built, so confirming later acts on
		// that layer even if the track's currentPattern has since changed.
		return new ExtendedAlertBuilder(activity3).setTitle(
			buildTitle(trackIndex, mode, 
				resources.getString(StringIds.assignTitle))).
				setView(listView).
				setPositiveButton(resources.getString(StringIds.ok), 
						new ConfirmAssignListener(this, labels, resources, layer)).
				setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
				create();
	}
	
	/**
	 * Prefixes the message with a track name: the caption for mode 0, the label text for mode 1,
	 * and the master track title for any other mode, giving "name: message".
	 */
	protected String buildTitle(int trackIndex, int mode, String message)
	{
		final Resources resources = getResources();
		final String title = (mode == 0) ? BaseCommonScreen.getCaption(trackIndex) : ((mode == 1) ? BaseCommonScreen.getLabelText(trackIndex) : resources.getString(StringIds.masterTrackTitle));
		return title + ": " + message;
	}
	
	Dialog createSetDialog(final int trackIndex, final int mode)
	{
		selectedIndices = new ArrayList<Integer>();
		final Resources resources = getResources();
		// This picks the same layer as the assign dialog does, resolved once now from the track's
		// current pattern.
		final Layer layer = (mode == 0) ? ((SynthTrack)state.instrumentTracks[trackIndex].currentPattern).synth : ((mode == 1) ? ((ChannelView2)state.audioTracks[trackIndex].currentPattern).panel : ((MultiChannelView)state.controlTrack.currentPattern).master);
		final IntStringList labels = DialogPage.createLabels(mode);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		TextArrayAdapter mAdapter = new TextArrayAdapter(activity3, LayoutIds.checkedListItem, ViewIds.listItemText, labels.names);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				try
				{
					selectedIndices.clear();
					final SparseBooleanArray checked = listView.getCheckedItemPositions();
					for(int i = 0; i<labels.size; i++)
					{
						if(checked.get(i))
						{
							selectedIndices.add(i);
						}						
					}
				}
				catch(NullPointerException e)
				{
					// no action
				}
			}
		});
        
		// Set confirms through ConfirmReplaceListener, whose item listener calls copyBaseByte on
		// the layer instead of shiftCellsRight.
		return new ExtendedAlertBuilder(activity3).setTitle(
			buildTitle(trackIndex, mode, 
				resources.getString(StringIds.setSelectTitle))).
				setView(listView).
				setPositiveButton(resources.getString(StringIds.ok), 
						new ConfirmReplaceListener(this, labels, resources, layer)).
				setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
				create();
	}
	
	void showMenu(final int trackIndex, final int mode)
	{
		// Guards against stacked menus: a second call while a menu is open does nothing.
		if(activeDialog!=null)
			return;
		
		final LayoutInflater inflater = LayoutInflater.from(activity3);
		final View menuLayout = inflater.inflate(LayoutIds.parameterMenu, null);
		final View frame = menuLayout.findViewById(ViewIds.menuFrame);
		BaseCommonScreen.applyFrameBackground(frame);
		
		BaseCommonScreen.findButton(menuLayout, ViewIds.assignItem).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Each press builds a fresh list dialog, which also resets selectedIndices, so
				// checks from an earlier list are not carried over.
				final Dialog dialog = createAssignDialog(trackIndex, mode);
				dialog.show();
			}
		});
		
		BaseCommonScreen.findButton(menuLayout, ViewIds.setItem).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Dialog dialog = createSetDialog(trackIndex, mode);
				dialog.show();
			}
		});
		
		BaseCommonScreen.findButton(menuLayout, ViewIds.removeItem).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final Dialog dialog = createRemoveDialog(trackIndex, mode);
				dialog.show();
			}
		});
		
		BaseCommonScreen.findButton(menuLayout, ViewIds.sendItem).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Send and clear open a prompt first; their list dialogs are built only after that
				// prompt's OK.
				showSendPrompt(trackIndex, mode);
			}
		});
		
		// Both separators around the clear button are made visible here, whatever the layout sets
		// for them.
		menuLayout.findViewById(ViewIds.separatorAbove).setVisibility(View.VISIBLE);
		
		BaseCommonScreen.findButton(menuLayout, ViewIds.clearItem).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showClearPrompt(trackIndex, mode);
			}
		});
		
		menuLayout.findViewById(ViewIds.separatorBelow).setVisibility(View.VISIBLE);
		
		final Dialog dialog = new ExtendedAlertBuilder(activity3).setView(menuLayout).create();
		// Stored before the dialog is shown so that dismissMenu, called from any item listener,
		// can close this menu. The dismiss listener below resets it so the menu can open again.
		activeDialog = dialog;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				activeDialog = null;				
			}
		});
		
		dialog.show();
		
	}
	
	/**
	 * A prompt comes before the list. Each OK creates a new curve from
	 * EmulatorCore.createFilter(), and every selected parameter uses that curve.
	 */
	void showSendPrompt(final int trackIndex, final int mode)
	{
		final Resources resources = getResources();
		// The prompt shows the view from createModulationView; the send list itself is built only
		// in the OK handler.
		final View sendView = createModulationView();
		
		new ExtendedAlertBuilder(activity3).setTitle(
				buildTitle(trackIndex, mode, 
					resources.getString(StringIds.sendTitle))).
					setView(sendView).
					setPositiveButton(resources.getString(StringIds.ok), 
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							createSendDialog(trackIndex, mode, EmulatorCore.createFilter());
						}}).
					setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
					show();
	}
	
	void createSendDialog(final int trackIndex, final int mode, final Curve curve)
	{
		// Unlike the assign, set and remove builders, this one shows its dialog itself and returns
		// nothing.
		selectedIndices = new ArrayList<Integer>();
		final Resources resources = getResources();
		final IntStringList labels = DialogPage.createLabels(mode);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		TextArrayAdapter mAdapter = new TextArrayAdapter(activity3, LayoutIds.checkedListItem, ViewIds.listItemText, labels.names);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				try
				{
					selectedIndices.clear();
					final SparseBooleanArray checked = listView.getCheckedItemPositions();
					for(int i = 0; i<labels.size; i++)
					{
						if(checked.get(i))
						{
							selectedIndices.add(i);
						}						
					}
				}
				catch(NullPointerException e)
				{
					// no action
				}
			}
		});
        
        // The curve is stored by ConfirmSendListener and reaches every selected row through
        // ConfirmSendItemListener.
        new ExtendedAlertBuilder(activity3).setTitle(
    			buildTitle(trackIndex, mode, 
    				resources.getString(StringIds.sendTitle))).
					setView(listView).
					setPositiveButton(resources.getString(StringIds.ok), 
							new ConfirmSendListener(this, labels, resources, mode, trackIndex, curve)).
					setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
					show();
	}
	
	void showClearPrompt(final int trackIndex, final int mode)
	{
		final Resources resources = getResources();
		// The prompt shows the view from createRandomRangeView, and the clear list opens only
		// after its OK.
		final View clearView = createRandomRangeView();
		
		new ExtendedAlertBuilder(activity3).setTitle(
				buildTitle(trackIndex, mode, 
					resources.getString(StringIds.clearTitle))).
					setView(clearView).
					setPositiveButton(resources.getString(StringIds.ok), 
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							createClearDialog(trackIndex, mode);
						}}).
					setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
					show();
	}
	
	void createClearDialog(final int trackIndex, final int mode)
	{
		// Resetting here replaces any selection left from another list dialog.
		selectedIndices = new ArrayList<Integer>();
		final Resources resources = getResources();
		final IntStringList labels = DialogPage.createLabels(mode);
		final ListView listView = new ListView(activity3);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		TextArrayAdapter mAdapter = new TextArrayAdapter(activity3, LayoutIds.checkedListItem, ViewIds.listItemText, labels.names);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				try
				{
					selectedIndices.clear();
					final SparseBooleanArray checked = listView.getCheckedItemPositions();
					for(int i = 0; i<labels.size; i++)
					{
						if(checked.get(i))
						{
							selectedIndices.add(i);
						}						
					}
				}
				catch(NullPointerException e)
				{
					// no action
				}
			}
		});
        
        // ConfirmClearListener receives mode and trackIndex rather than a layer, because the clear
        // step looks up its target pattern at confirm time.
        new ExtendedAlertBuilder(activity3).setTitle(
    			buildTitle(trackIndex, mode, 
    				resources.getString(StringIds.clearTitle))).
					setView(listView).
					setPositiveButton(resources.getString(StringIds.ok), 
							new ConfirmClearListener(this, labels, resources, mode, trackIndex)).
					setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
					show();
	}
	
	/**
	 * Closes the menu opened by showMenu, if any. Item listeners call this first, and the menu's
	 * dismiss listener then clears activeDialog.
	 */
	protected void dismissMenu()
	{
		if(activeDialog!=null)
			activeDialog.dismiss();
	}
	
	@Override
	public void release()
	{
		// The base class is released first, then the reference to the target screen is dropped.
		super.release();
		target = null;
	}
	
	@Override
	public void attachViewGroup(ViewGroup content)
	{
		super.attachViewGroup(content);
	}
	
	@Override
	public void addLockable(View mainView)
	{
		// Lockable views are registered on the target screen, not on this menu.
		target.addLockable(mainView);
	}

}
