package com.jalvilix.gstompercommon;

import app.sequencer.Sequencer;
import app.ui.ConfirmCallback;

/**
 * Writes the level chosen at click time to the track. The sequence is marked changed and the
 * button is refreshed exactly as in the direct path.
 */
class HumanizeTimingAltConfirmListener implements ConfirmCallback {
	final HumanizeTimingAltClickListener clickListener;
	final int value;
	
	HumanizeTimingAltConfirmListener(HumanizeTimingAltClickListener clickListener, int value) {
		this.clickListener = clickListener;
		this.value = value;
	}
	
	@Override
	public void onConfirm() {
		clickListener.track.swingLevel = value;
		clickListener.sequencer.markChanged();
		BaseCommonScreen.setButtonState(clickListener.targetButton,
			clickListener.track.swingLevel != 0,
			(clickListener.track.swingLevel == 0) ? clickListener.resources.getString(StringIds.off) : clickListener.resources.getString(StringIds.valueFormat,
			Sequencer.ratioLabels[clickListener.track.swingLevel]));
	}
}
