/*
 * Applies a confirmed remove to each chosen row. After closing the parameter menu, it maps the row
 * to labels.values and calls onStepOn on the current instrument or audio pattern, or
 * setMasterLevel on the control pattern. It notifies the editor after each row.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.ChannelView2;
import app.sequencer.MultiChannelView;
import app.sequencer.SynthTrack;
import app.sequencer2.PatternEditor;

class ConfirmRemoveItemListener implements DialogInterface.OnClickListener
{
	final int[] selection;
	final ConfirmRemoveListener parent;

	ConfirmRemoveItemListener(ConfirmRemoveListener parent, int[] selection)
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
			// Mode 0 uses the instrument track at trackIndex, mode 1 the audio track at
			// trackIndex, and any other value the control track, ignoring trackIndex.
			switch(parent.mode)
			{
			case 0:
			{
				final PatternEditor state = parent.menu.state;
				final SynthTrack view = (SynthTrack)state.instrumentTracks[parent.trackIndex].currentPattern;
				// Only the row value is passed here; unlike clear and send, no mask, bank or curve
				// is involved.
				view.onStepOn(value);
				break;
			}
			case 1:
			{
				final PatternEditor state = parent.menu.state;
				final ChannelView2 view = (ChannelView2)state.audioTracks[parent.trackIndex].currentPattern;
				view.onStepOn(value);
				break;
			}
			default:
			{
				final PatternEditor state = parent.menu.state;
				final MultiChannelView view = (MultiChannelView)state.controlTrack.currentPattern;
				view.setMasterLevel(value);
				break;
			}				
			}				
			// Notification happens inside the loop, so it fires once per chosen row.
			parent.menu.state.notifyParamsChanged();
		}
	}
}
