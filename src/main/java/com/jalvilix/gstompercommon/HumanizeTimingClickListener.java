/*
 * Handles a click on a channel's humanize-timing button. It takes the panel's next swing step and
 * either applies it at once or hands it to a confirm dialog whose callback,
 * HumanizeTimingConfirmListener, reads this listener's fields to apply the same value. Applying
 * stores swingLevel on the panel, marks the sequencer changed and relabels targetButton.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;

import app.dialog.DialogUtils;
import app.display.Prefs;
import app.sequencer.Sequencer;
import app.sequencer.EqualizerPanel;
import app.sequencer.Sequencer2;

class HumanizeTimingClickListener implements View.OnClickListener {
	final MorphGroupSetup owner;
	final EqualizerPanel panel;
	final int index;
	final Resources resources;
	final Sequencer2 sequencer;
	final CustomButton targetButton;
	
	HumanizeTimingClickListener(MorphGroupSetup owner, EqualizerPanel panel, int index, Resources resources, Sequencer2 sequencer, CustomButton targetButton) {
		this.owner = owner;
		this.panel = panel;
		this.index = index;
		this.resources = resources;
		this.sequencer = sequencer;
		this.targetButton = targetButton;
	}
	
	@Override
	public void onClick(View v) {
		final int newValue = panel.nextSwing();
		
		boolean showConfirm = Prefs.getDefaultPrefs(owner.activity3).getBoolean("showHumanizeTimingConfirm", true);
		// Only turning humanize on from 0 asks first. For example, 0 to 1 opens the dialog when
		// the preference is on (default true), while 1 to 0 is applied directly.
		boolean needsConfirm = (panel.swingLevel == 0) && newValue != 0;
		if (showConfirm && needsConfirm) {
			String channelLabel = BaseCommonScreen.getLabelText(index);
			DialogUtils.showConfirmDialogWithCheckbox(
				owner.activity3,
				resources.getString(StringIds.humanizeTitle, channelLabel),
				resources.getString(StringIds.humanizeMessage, channelLabel),
				"showHumanizeTimingConfirm",
				new HumanizeTimingConfirmListener(this, newValue),
				true);
		} else {
			panel.swingLevel = newValue;
			sequencer.markChanged();
			// swingLevel indexes Sequencer.ratioLabels for the button text, so any nonzero level
			// must be within that array; level 0 shows the no-label text and an unchecked state.
			BaseCommonScreen.setButtonState(targetButton,
				panel.swingLevel != 0,
				(panel.swingLevel == 0) ? resources.getString(R.string.no_label) : resources.getString(R.string.label_ratio_fmt, Sequencer.ratioLabels[panel.swingLevel]));
		}
	}
}
