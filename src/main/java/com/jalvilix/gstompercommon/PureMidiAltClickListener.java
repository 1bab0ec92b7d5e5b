/*
 * Handles taps on a track's pure-MIDI toggle. It reads the toggle's new checked state and either
 * stores it in track.muted directly or defers to a dialog whose confirm and cancel callbacks both
 * hold this listener.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;

import com.jalvilix.android.common.view.CustomToggleButton;

import app.dialog.DialogUtils;
import app.display.Prefs;
import app.sequencer.Sequencer2;
import app.sequencer.TrackEngine;

/**
 * Track counterpart of the channel toggle. It shares the "showPureMidiConfirm" preference and
 * refreshes through the editor's onParamChanged.
 */
class PureMidiAltClickListener implements View.OnClickListener {
	final MorphGroupSetup owner;
	final TrackEngine track;
	final int index;
	final Resources resources;
	final Sequencer2 sequencer;
	final CustomToggleButton targetButton;
	
	PureMidiAltClickListener(MorphGroupSetup owner, TrackEngine track, int index, Resources resources, Sequencer2 sequencer, CustomToggleButton targetButton) {
		this.owner = owner;
		this.track = track;
		this.index = index;
		this.resources = resources;
		this.sequencer = sequencer;
		this.targetButton = targetButton;
	}
	
	@Override
	public void onClick(View v) {
		// Without an activity there is nothing to read preferences from or show a dialog on, so
		// the tap stops here.
		if (owner.activity3 == null) {
			return;
		}

		boolean newValue = ((CompoundButton) v).isChecked();
		boolean showConfirm = Prefs.getDefaultPrefs(owner.activity3).getBoolean("showPureMidiConfirm", true);
		// The dialog appears whenever the preference is on and the track is not muted yet,
		// whichever way the toggle moved; once the track is muted, changes apply directly.
		// Example: muted is false and the toggle becomes checked, so the dialog opens; confirm
		// stores true, cancel stores false and unchecks.
		if (showConfirm && !track.muted) {
			String channelLabel = BaseCommonScreen.getCaption(index);
			DialogUtils.showConfirmDialogWithCancel(
				owner.activity3,
				resources.getString(StringIds.pureMidiTitle, channelLabel),
				resources.getString(StringIds.pureMidiMessage, channelLabel),
				"showPureMidiConfirm",
				new PureMidiAltConfirmListener(this, newValue),
				new PureMidiAltCancelListener(this));
		} else {
			track.muted = newValue;
			sequencer.markChanged();
			owner.state.onParamChanged(index);
		}
	}
}
