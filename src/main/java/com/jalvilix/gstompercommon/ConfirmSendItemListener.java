/*
 * Applies a confirmed send to each chosen row. It closes the parameter menu and maps the row to
 * labels.values. It then calls noteOnAt, setControlValue or setMasterGroup on the current pattern
 * of the track that the parent's mode selects, passing the parent's curve, and notifies the
 * editor.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.ChannelView2;
import app.sequencer.MultiChannelView;
import app.sequencer.EmulatorCore;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

class ConfirmSendItemListener implements DialogInterface.OnClickListener
{
	final int[] selection;
	final ConfirmSendListener parent;

	ConfirmSendItemListener(ConfirmSendListener parent, int[] selection)
	{
		this.parent = parent;
		this.selection = selection;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		parent.menu.dismissMenu();
		for(int i = 0; i<selection.length; i++)
		{
			final int which2 = selection[i];
			final int value = parent.labels.values[which2];
			// Mode 0 is the instrument track at trackIndex and mode 1 the audio track at
			// trackIndex. Any other mode is the control track, and trackIndex is not used there.
			switch(parent.mode)
			{
			case 0:
			{
				final PatternEditor state = parent.menu.state;
				final SynthTrack view = (SynthTrack)state.instrumentTracks[parent.trackIndex].currentPattern;
				// Every row receives the same curve object, the one stored in the parent when the
				// send list was built.
				view.noteOnAt(value, parent.curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
				break;
			}
			case 1:
			{
				final PatternEditor state = parent.menu.state;
				final ChannelView2 view = (ChannelView2)state.audioTracks[parent.trackIndex].currentPattern;
				view.setControlValue(value, parent.curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
				break;
			}
			default:
			{
				final PatternEditor state = parent.menu.state;
				final MultiChannelView view = (MultiChannelView)state.controlTrack.currentPattern;
				view.setMasterGroup(value, parent.curve, EmulatorCore.maskEnabled, state.bankIndex3, EmulatorCore.mask);
				break;
			}				
			}
			// Notification happens once for every chosen row, not once per confirmation.
			parent.menu.state.notifyParamsChanged();
		}
	}
}
