/*
 * Confirm path of the channel pure-MIDI dialog: stores the state captured at click time in
 * panel.muted, marks the sequencer changed and refreshes through onAudioParamChanged.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class PureMidiConfirmListener implements ConfirmCallback {
	final PureMidiClickListener clickListener;
	final boolean checked;
	
	PureMidiConfirmListener(PureMidiClickListener clickListener, boolean checked) {
		this.clickListener = clickListener;
		this.checked = checked;
	}
	
	@Override
	public void onConfirm() {
		clickListener.panel.muted = checked;
		clickListener.sequencer.markChanged();
		clickListener.owner.state.onAudioParamChanged(clickListener.index);
	}
}
