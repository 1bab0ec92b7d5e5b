/*
 * Confirm callback for the channel humanize dialog. It stores the swing step captured at click
 * time on the listener's panel, marks the sequencer changed and relabels the button as the direct
 * path in HumanizeTimingClickListener does.
 */
package com.jalvilix.gstompercommon;

import app.sequencer.Sequencer;
import app.ui.ConfirmCallback;

class HumanizeTimingConfirmListener implements ConfirmCallback {
	final HumanizeTimingClickListener clickListener;
	final int value;
	
	HumanizeTimingConfirmListener(HumanizeTimingClickListener clickListener, int value) {
		this.clickListener = clickListener;
		this.value = value;
	}
	
	@Override
	public void onConfirm() {
		clickListener.panel.swingLevel = value;
		clickListener.sequencer.markChanged();
		BaseCommonScreen.setButtonState(clickListener.targetButton,
			clickListener.panel.swingLevel != 0,
			(clickListener.panel.swingLevel == 0) ? clickListener.resources.getString(R.string.no_label) : clickListener.resources.getString(R.string.label_ratio_fmt,
			Sequencer.ratioLabels[clickListener.panel.swingLevel]));
	}
}
