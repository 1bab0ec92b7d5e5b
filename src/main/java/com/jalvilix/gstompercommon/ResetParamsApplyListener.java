/*
 * Final OK of the flow from createLfoParamDialog: runs the pending callback, then calls
 * shiftCellsRight on the engine once per chosen parameter id, mapped from list position through
 * values, notifying the state each time.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ResetParamsApplyListener implements DialogInterface.OnClickListener {
	final ResetParamsListener outer;
	final int[] indices;
	
	ResetParamsApplyListener(final ResetParamsListener outer, final int[] indices) {
		this.outer = outer;
		this.indices = indices;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	    outer.page.clearPendingCallback();
	    
		for (int i = 0; i < indices.length; i++) {
			final int index = indices[i];
			int param = outer.params.values[index];
			outer.engine.shiftCellsRight(param);
			outer.page.state.notifyParamsChanged();
		}
	}
}
