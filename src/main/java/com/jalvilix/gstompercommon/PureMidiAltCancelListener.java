/*
 * Cancel path of the track pure-MIDI dialog: clears the track's muted flag and unchecks the
 * toggle, with no markChanged or row refresh.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class PureMidiAltCancelListener implements ConfirmCallback {
	final PureMidiAltClickListener clickListener;
	
	PureMidiAltCancelListener(PureMidiAltClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onConfirm() {
		clickListener.track.muted = false;
		clickListener.targetButton.setChecked(false);
	}
}
