/*
 * Applies the confirmed reset. It fires the helper's callback, then for each chosen row maps the
 * position to a parameter id through labels.values and calls clearParameter on the channel. The
 * display is refreshed after each parameter.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ResetParamsConfirmListener implements DialogInterface.OnClickListener
{
    final HelperResetParamsListener listener;
    final int[] positions;

    ResetParamsConfirmListener(HelperResetParamsListener encl, int[] pos)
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
            listener.channel.clearParameter(kind);
            listener.helper.state.refreshDisplay();
        }
    }
}
