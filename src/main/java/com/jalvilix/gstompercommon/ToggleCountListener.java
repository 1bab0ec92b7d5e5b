/*
 * Refreshes the multi toggle's count text whenever PreferenceChecker reports a new count while
 * that mode is enabled.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;

import com.jalvilix.android.common.view.CustomToggleButton;

import prefs.PreferenceChecker;

class ToggleCountListener implements PreferenceChecker.CountListener {
	
	final ControlPanelScreen screen;
	final CustomToggleButton button;
	final Resources resources;

	ToggleCountListener(ControlPanelScreen screen, CustomToggleButton multiToggle, final Resources res) {
		this.screen = screen;
		this.button = multiToggle;
		this.resources = res;
	}

	@Override
	public void onCountChanged(int value) {
		if (PreferenceChecker.isEnabled()) {
			button.post(new UpdateCountTextTask(this, value));
		}
	}

}
