/*
 * Confirm callback for the track humanize dialog. It applies the swing step captured at click time
 * to the listener's track, marks the sequencer changed and relabels the button just as the click
 * listener's direct path does.
 */
package com.jalvilix.gstompercommon;

import app.sequencer.Sequencer;
import app.ui.ConfirmCallback;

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
			(clickListener.track.swingLevel == 0) ? clickListener.resources.getString(R.string.no_label) : clickListener.resources.getString(R.string.label_ratio_fmt,
			Sequencer.ratioLabels[clickListener.track.swingLevel]));
	}
}
