package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

/**
 * Stores the state captured at click time, marks the sequence changed and redraws the track row
 * with the editor's onParamChanged.
 */
class PureMidiAltConfirmListener implements ConfirmCallback {
	final PureMidiAltClickListener clickListener;
	final boolean checked;
	
	PureMidiAltConfirmListener(PureMidiAltClickListener clickListener, boolean checked) {
		this.clickListener = clickListener;
		this.checked = checked;
	}
	
	@Override
	public void onConfirm() {
		clickListener.track.muted = checked;
		clickListener.sequencer.markChanged();
		clickListener.owner.state.onParamChanged(clickListener.index);
	}
}
