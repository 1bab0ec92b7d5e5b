/*
 * Final OK of the env flow: runs the page's pending callback, then calls copyBaseByte on the
 * engine for each chosen parameter id, mapped from list position through values, notifying the
 * state after each.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class EnvParamsApplyListener implements DialogInterface.OnClickListener {
	final EnvParamsListener outer;
	final int[] indices;
	
	EnvParamsApplyListener(final EnvParamsListener outer, final int[] indices) {
		this.outer = outer;
		this.indices = indices;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	    outer.page.clearPendingCallback();
	    
		for (int i = 0; i < indices.length; i++) {
			final int index = indices[i];
			int param = outer.params.values[index];
			outer.engine.copyBaseByte(param);
			outer.page.state.notifyParamsChanged();
		}
	}
}
