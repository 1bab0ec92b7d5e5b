/*
 * Positive-button handler for the dialog StepLongClickListener shows: it calls chooseStepEffect on
 * that listener's panel with its index, target and slot in silent mode, so no picker opens.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class StepDialogClickListener implements DialogInterface.OnClickListener {
	final StepLongClickListener owner;
	StepDialogClickListener(StepLongClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		StepLongClickListener listener = owner;
		listener.panel.chooseStepEffect(listener.index, listener.target,
				listener.slot, true);
	}
}
