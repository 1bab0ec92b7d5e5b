/*
 * Long-press handler for an effect slot's side button, installed by wireStepSlots. For target 2
 * with an effect loaded, it shows a dialog that names the send slot and its current effect. The
 * dialog's positive button goes through StepDialogClickListener to chooseStepEffect in silent
 * mode.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;

import app.dialog.ExtendedAlertBuilder;
import app.sequencer.ParamPatch;
import app.touch.BaseScreen;
import app.ui2.XyPadPanel;
import sampler.EfxProvider;

class StepLongClickListener implements View.OnLongClickListener {

	final PatternPanelBase panel;
	final int target;
	final XyPadPanel slot;
	final int index;
	final Resources resources;
	StepLongClickListener(PatternPanelBase panel, int target, XyPadPanel slot,
			int index, Resources resources) {
		this.panel = panel;
		this.target = target;
		this.slot = slot;
		this.index = index;
		this.resources = resources;
	}

	@Override
	public boolean onLongClick(View v) {

		// Mode 3 returns false, so the long press is not consumed; every other early exit returns
		// true.
		if (target == 3) {
			return false;
		}
		ParamPatch[] notes = panel.state.getTrackNotes(slot.selectedIndex,
				target);

		if (notes == null) {
			return true;
		}
		EfxProvider steps = notes[index].synthParams;

		if (!steps.hasEffect()) {
			return true;
		}

		if (target != 2) {
			return true;
		}
		String header = resources.getString(StringIds.O3);
		new ExtendedAlertBuilder(panel.activity3).setTitle(resources.getString(
				StringIds.N9, header, panel.sendTitle(index)))
				.setMessage(resources.getString(StringIds.M9,
						panel.sendTitle(index),
						steps.getCurrentEffect().getDisplayName()))
				.setPositiveButton(resources.getString(StringIds.s6),
						new StepDialogClickListener(this))
				.setNegativeButton(resources.getString(StringIds.y0), BaseScreen.cancelListener)
				.show();
		return true;
	}
}
