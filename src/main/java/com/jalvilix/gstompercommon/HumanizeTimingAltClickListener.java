/*
 * Handles a click on a track's humanize-timing button. It takes the track's next swing step and
 * either applies it at once or hands it to a confirm dialog. That dialog's callback,
 * HumanizeTimingAltConfirmListener, reads this listener's fields to apply the same value. Applying
 * stores swingLevel, marks the sequencer changed and relabels targetButton.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;

import app.dialog.DialogUtils;
import app.display.Prefs;
import app.sequencer.Sequencer;
import app.sequencer.Sequencer2;
import app.sequencer.TrackEngine;

class HumanizeTimingAltClickListener implements View.OnClickListener {
	final MorphGroupSetup owner;
	final TrackEngine track;
	final int index;
	final Resources resources;
	final Sequencer2 sequencer;
	final CustomButton targetButton;
	
	HumanizeTimingAltClickListener(MorphGroupSetup owner, TrackEngine track, int index, Resources resources, Sequencer2 sequencer, CustomButton targetButton) {
		this.owner = owner;
		this.track = track;
		this.index = index;
		this.resources = resources;
		this.sequencer = sequencer;
		this.targetButton = targetButton;
	}
	
	@Override
	public void onClick(View v) {
		final int newValue = track.nextSwing();
		
		boolean showConfirm = Prefs.getDefaultPrefs(owner.activity3).getBoolean("showHumanizeTimingConfirm", true);
		// Only a step from 0 to a nonzero level asks first. For example, 0 to 2 opens the dialog,
		// while 2 to 3 or 2 to 0 is applied directly.
		boolean needsConfirm = (track.swingLevel == 0) && newValue != 0;
		if (showConfirm && needsConfirm) {
			String channelLabel = BaseCommonScreen.getCaption(index);
			DialogUtils.showConfirmDialogWithCheckbox(
				owner.activity3,
				resources.getString(StringIds.humanizeTitle, channelLabel),
				resources.getString(StringIds.humanizeMessage, channelLabel),
				"showHumanizeTimingConfirm",
				new HumanizeTimingAltConfirmListener(this, newValue),
				true);
		} else {
			track.swingLevel = newValue;
			sequencer.markChanged();
			// The button shows as on with the ratioLabels entry for the level, or the no-label
			// text at 0, so swingLevel must be a valid index into Sequencer.ratioLabels.
			BaseCommonScreen.setButtonState(targetButton,
				track.swingLevel != 0,
				(track.swingLevel == 0) ? resources.getString(R.string.no_label) : resources.getString(R.string.label_ratio_fmt, Sequencer.ratioLabels[track.swingLevel]));
		}
	}
}
