/*
 * Final OK of the reset flow: runs the pending callback, then applies EmulatorCore.defaultCurve to
 * each chosen parameter from applyScope to applyTarget, read at this moment rather than when the
 * dialog opened, notifying the state per parameter.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.EmulatorCore;

class ResetLfoApplyListener implements DialogInterface.OnClickListener {
	final ResetLfoListener outer;
	final int[] indices;
	
	ResetLfoApplyListener(final ResetLfoListener outer, final int[] indices) {
		this.outer = outer;
		this.indices = indices;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	    outer.page.clearPendingCallback();
	    
		for (int i = 0; i < indices.length; i++) {
			final int index = indices[i];
			int param = outer.params.values[index];
			outer.track.applyCurve(param, EmulatorCore.defaultCurve, EmulatorCore.applyScope, outer.page.state.bankIndex3,
					EmulatorCore.applyTarget);
			outer.page.state.notifyParamsChanged();
		}
	}
}
