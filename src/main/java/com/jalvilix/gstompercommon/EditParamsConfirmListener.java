/*
 * Carries out the confirmed Edit action. It fires the helper's callback, then for each selected
 * row maps the position to a parameter id through labels.values and calls shiftCellsRight on the
 * equalizer panel. The display is refreshed after each call.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class EditParamsConfirmListener implements DialogInterface.OnClickListener
{
    final EditParamsListener listener;
    final int[] positions;

    EditParamsConfirmListener(EditParamsListener encl, int[] pos)
    {
        listener = encl;
        positions = pos;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button)
    {
        listener.helper.releaseCallback();
        for (int i = 0; i < positions.length; i++)
        {
            int paramIndex = positions[i];
            int kind = listener.labels.values[paramIndex];
            listener.equalizer.shiftCellsRight(kind);
            listener.helper.state.refreshDisplay();
        }
    }
}
