/*
 * Cancel path of the channel pure-MIDI dialog: sets the panel's muted flag to false and unchecks
 * the toggle, without markChanged or a refresh.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class PureMidiCancelListener implements ConfirmCallback {
	final PureMidiClickListener clickListener;
	
	PureMidiCancelListener(PureMidiClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onConfirm() {
		clickListener.panel.muted = false;
		clickListener.targetButton.setChecked(false);
	}
}
