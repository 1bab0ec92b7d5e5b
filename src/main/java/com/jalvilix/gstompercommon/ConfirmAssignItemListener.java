/*
 * Applies a confirmed assign: it closes the parameter menu, then, for each chosen row, passes that
 * row's value from labels.values to the layer's shiftCellsRight.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ConfirmAssignItemListener implements DialogInterface.OnClickListener
{
	final int[] selection;
	final ConfirmAssignListener parent;

	ConfirmAssignItemListener(ConfirmAssignListener parent, int[] selection)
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
			parent.layer.shiftCellsRight(parent.labels.values[which2]);
			// This runs once per row, so choosing three rows notifies the editor three times.
			parent.menu.state.notifyParamsChanged();
		}
	}
}
