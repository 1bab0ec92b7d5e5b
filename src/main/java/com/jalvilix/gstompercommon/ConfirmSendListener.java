/*
 * Handles OK on the send list. It takes the checked rows from ParameterSelectionMenu and shows a
 * toast when there are none. Otherwise it opens a second confirmation that lists the names. It
 * carries the curve created when the send prompt was accepted, along with mode and trackIndex, for
 * ConfirmSendItemListener to use on the pattern that is current at confirm time.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

import app.dialog.ExtendedAlertBuilder;
import app.touch.BaseScreen;
import app.curve.Curve;

class ConfirmSendListener implements DialogInterface.OnClickListener
{
	final IntStringList labels;
	final Resources resources;
	/**
	 * This curve is handed unchanged to every selected row by ConfirmSendItemListener.
	 */
	final Curve curve;
	final int mode;
	final int trackIndex;
	final ParameterSelectionMenu menu;
	ConfirmSendListener(ParameterSelectionMenu menu, IntStringList labels, Resources resources, int mode, int trackIndex, Curve curve)
	{
		this.menu = menu;
		this.labels = labels;
		this.resources = resources;
		this.mode = mode;
		this.trackIndex = trackIndex;
		this.curve = curve;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		final ArrayList<Integer> selection = menu.selectedIndices;
		// Reading and nulling the shared list together makes a repeated OK find null and return
		// without effect.
		menu.selectedIndices = null;
		if(selection == null)
		{
			return;
		}
		if(selection.isEmpty())
		{
			// no selection
			menu.dismissMenu();
			Toast.makeText(menu.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
			return;
		}
		else
		{
			final int size = selection.size();
			// The rows are copied into an int array that the item listener owns, since the shared
			// field has just been set to null.
			final int[] selection2 = new int[size];
			for(int i = 0; i<selection.size(); i++)
			{
				selection2[i] = selection.get(i);
			}
						
			// A line break precedes every name, so rows 0 and 3 named A and D give a line break,
			// A, a line break, D as the sendMessage argument.
			final StringBuffer buf = new StringBuffer();
			for(int i = 0; i<size; i++)
			{
				buf.append('\n');	// 0x0a
				buf.append(labels.names[selection2[i]]);
			}
		new ExtendedAlertBuilder(menu.activity3).setTitle(resources.getString(StringIds.sendTitle) + "?").setMessage(resources.getString(StringIds.sendMessage, buf.toString())).
		setPositiveButton(resources.getString(StringIds.ok), new ConfirmSendItemListener(this, selection2)).
		setNegativeButton(resources.getString(StringIds.cancel), BaseScreen.cancelListener).
		show();
		}
	}
	
}
