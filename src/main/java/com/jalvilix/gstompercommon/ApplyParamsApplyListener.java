/*
 * Final OK of the apply-curve flow: runs the page's pending callback, then applies outer.curve to
 * each chosen parameter across EmulatorCore's shared step range, notifying the state once per
 * parameter.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.EmulatorCore;

class ApplyParamsApplyListener implements DialogInterface.OnClickListener {
	final ApplyParamsListener outer;
	final int[] indices;
	
	ApplyParamsApplyListener(final ApplyParamsListener outer, final int[] indices) {
		this.outer = outer;
		this.indices = indices;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	    outer.page.clearPendingCallback();
	    
		for (int i = 0; i < indices.length; i++) {
			final int index = indices[i];
			// Indices are list positions; values maps each one to the parameter id that applyCurve
			// edits.
			int param = outer.params.values[index];
			outer.track.applyCurve(param, outer.curve, EmulatorCore.applyScope, outer.page.state.bankIndex3,
					EmulatorCore.applyTarget);
			outer.page.state.notifyParamsChanged();
		}
	}
}
