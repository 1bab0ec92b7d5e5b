/*
 * First OK of the dialog from createLfoParamDialog. It takes the page's selection and nulls the
 * field, so a repeat press returns early; an empty selection runs the pending callback and shows a
 * toast. A non-empty one is copied into an int array, its names are listed one per line, and a
 * second confirmation's OK hands the array and this listener's engine to ResetParamsApplyListener.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

import app.sequencer.TrackEngine;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;

class ResetParamsListener implements DialogInterface.OnClickListener {
	final ParamSelectPage page;
	final IntStringList params;
	final Resources resources;
	final TrackEngine engine;

	ResetParamsListener(final ParamSelectPage page, final IntStringList params, final Resources resources,
			final TrackEngine engine) {
		this.page = page;
		this.params = params;
		this.resources = resources;
		this.engine = engine;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		ArrayList<Integer> selectedIndices = page.selectedIndices;
		page.selectedIndices = null;
		if (selectedIndices == null)
			return;

		if (selectedIndices.isEmpty()) {
			page.clearPendingCallback();

			Toast.makeText(page.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
		} else {
			final int[] selectedIndicesA = new int[selectedIndices.size()];
			for (int i = 0; i < selectedIndices.size(); i++)
				selectedIndicesA[i] = selectedIndices.get(i);

			final StringBuffer tmp = new StringBuffer();
			// Rows come from the full 21-entry list, so position 0 is FX Send and position 1 is
			// Sample: Level.
			for (int i = 0; i < selectedIndicesA.length; i++) {
				tmp.append('\n');
				tmp.append(params.names[selectedIndicesA[i]]);
			}

			new ExtendedAlertBuilder(page.activity3).setTitle(
					resources.getString(StringIds.resetParamsConfirmTitle) + "?").setMessage(
							resources.getString(StringIds.resetParamsConfirmMessage, tmp.toString())
					).setPositiveButton(resources.getString(StringIds.ok), new ResetParamsApplyListener(this, selectedIndicesA)
					).setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.okListener
					).show();
		}
	}
}
