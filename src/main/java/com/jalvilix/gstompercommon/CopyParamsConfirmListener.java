/*
 * Performs the confirmed Copy step. It fires the helper's callback, then for each selected row
 * reads the parameter id from labels.values and passes it to the equalizer panel's copyBaseByte.
 * The display is refreshed after each one.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class CopyParamsConfirmListener implements DialogInterface.OnClickListener
{
    final CopyParamsListener listener;
    final int[] positions;

    CopyParamsConfirmListener(CopyParamsListener encl, int[] pos)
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
            listener.equalizer.copyBaseByte(kind);
            listener.helper.state.refreshDisplay();
        }
    }
}
