/*
 * Answers the overwrite prompt: holds the four copy choices already read from the dialog and, on
 * click, runs the copy with the first listener's panel, track and pattern index; the button index
 * is not used.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class CopyConfirmYesListener implements DialogInterface.OnClickListener
{
	final CopyConfirmListener listener;
	final boolean checkedA;
	final boolean checkedB;
	final boolean checkedC;
	final boolean checkedD;

	CopyConfirmYesListener(CopyConfirmListener listener, boolean checkedA, boolean checkedB, boolean checkedC, boolean checkedD)
	{
		this.listener = listener;
		this.checkedA = checkedA;
		this.checkedB = checkedB;
		this.checkedC = checkedC;
		this.checkedD = checkedD;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		listener.owner.createNewPattern(listener.sequencer, listener.currentPattern, checkedA, checkedB, checkedC, checkedD);
	}
}
