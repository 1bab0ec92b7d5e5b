/*
 * Handles taps on a channel's pure-MIDI toggle. It stores the toggle's new checked state in
 * panel.muted, first asking through a confirm/cancel dialog when the panel is not muted yet and
 * the "showPureMidiConfirm" preference is on. Direct changes refresh through onAudioParamChanged.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;

import com.jalvilix.android.common.view.CustomToggleButton;

import app.dialog.DialogUtils;
import app.display.Prefs;
import app.sequencer.EqualizerPanel;
import app.sequencer.Sequencer2;

class PureMidiClickListener implements View.OnClickListener {
	final MorphGroupSetup owner;
	final EqualizerPanel panel;
	final int index;
	final Resources resources;
	final Sequencer2 sequencer;
	final CustomToggleButton targetButton;
	
	PureMidiClickListener(MorphGroupSetup owner, EqualizerPanel panel, int index, Resources resources, Sequencer2 sequencer, CustomToggleButton targetButton) {
		this.owner = owner;
		this.panel = panel;
		this.index = index;
		this.resources = resources;
		this.sequencer = sequencer;
		this.targetButton = targetButton;
	}
	
	@Override
	public void onClick(View v) {
		// With no activity there is neither a preference source nor a dialog host, so the tap is
		// ignored.
		if (owner.activity3 == null) {
			return;
		}

		boolean newValue = ((CompoundButton) v).isChecked();
		boolean showConfirm = Prefs.getDefaultPrefs(owner.activity3).getBoolean("showPureMidiConfirm", true);
		// Confirmation depends only on the current muted flag, not on the direction of the tap. An
		// unmuted panel always asks while the preference is on.
		if (showConfirm && !panel.muted) {
			String channelLabel = BaseCommonScreen.getLabelText(index);
			DialogUtils.showConfirmDialogWithCancel(
				owner.activity3,
				resources.getString(StringIds.pureMidiTitle, channelLabel),
				resources.getString(StringIds.pureMidiMessage, channelLabel),
				"showPureMidiConfirm",
				new PureMidiConfirmListener(this, newValue),
				new PureMidiCancelListener(this));
		} else {
			panel.muted = newValue;
			sequencer.markChanged();
			owner.state.onAudioParamChanged(index);
		}
	}
}
