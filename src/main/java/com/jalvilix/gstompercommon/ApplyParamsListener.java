/*
 * First OK of the apply-curve flow opened by createApplyDialog. It takes the page's selection and
 * nulls the field, so a repeat press does nothing; an empty selection runs the pending callback
 * and shows a toast. Otherwise it copies the positions into an array, lists their names, and opens
 * a second confirmation whose OK is an ApplyParamsApplyListener holding that array plus this
 * listener's track and curve.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

import app.curve.Curve;
import app.sequencer.SynthTrack;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;

class ApplyParamsListener implements DialogInterface.OnClickListener {
	final ParamSelectPage page;
	final IntStringList params;
	final Resources resources;
	final SynthTrack track;
	final Curve curve;

	ApplyParamsListener(final ParamSelectPage page, final IntStringList params, final Resources resources,
			final SynthTrack track, final Curve curve) {
		this.page = page;
		this.params = params;
		this.resources = resources;
		this.track = track;
		this.curve = curve;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		ArrayList<Integer> selectedIndices = page.selectedIndices;
		// Null here means no dialog armed a selection, or it was already consumed.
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

			// Each name gets a leading line break, e.g. positions 0 and 3 of the 12-entry list
			// give a break, Sample: Level, a break, Sample: Start Point, which fills the confirm
			// message's format argument.
			final StringBuffer tmp = new StringBuffer();
			for (int i = 0; i < selectedIndicesA.length; i++) {
				tmp.append('\n');
				tmp.append(params.names[selectedIndicesA[i]]);
			}

			new ExtendedAlertBuilder(page.activity3).setTitle(
					resources.getString(StringIds.applyParamsTitle) + "?").setMessage(
							resources.getString(StringIds.applyParamsConfirmMessage, tmp.toString())
					).setPositiveButton(resources.getString(StringIds.ok), new ApplyParamsApplyListener(this, selectedIndicesA)
					).setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.okListener
					).show();
		}
	}
}
