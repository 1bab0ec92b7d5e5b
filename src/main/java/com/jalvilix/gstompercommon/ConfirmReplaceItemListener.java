/*
 * Applies a confirmed set: it closes the parameter menu and calls copyBaseByte on the parent's
 * layer with each chosen row's value from labels.values.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ConfirmReplaceItemListener implements DialogInterface.OnClickListener
{
	final int[] selection;
	final ConfirmReplaceListener parent;

	ConfirmReplaceItemListener(ConfirmReplaceListener parent, int[] selection)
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
			parent.layer.copyBaseByte(parent.labels.values[which2]);
			// This runs per row, so the editor is notified once for every chosen row.
			parent.menu.state.notifyParamsChanged();
		}
	}
}
