/*
 * Runs the Clear action after the user confirms it. It fires the helper's callback first. Then,
 * for each chosen row, it reads the parameter id from labels.values and calls setBandNote on the
 * channel with the low threshold, the mask settings and the current bank.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.EmulatorCore;

class ClearParamsConfirmListener implements DialogInterface.OnClickListener
{
    final ClearParamsListener listener;
    final int[] positions;

    ClearParamsConfirmListener(ClearParamsListener encl, int[] pos)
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
            listener.channel.setBandNote(kind, EmulatorCore.lowThreshold, EmulatorCore.maskEnabled, listener.helper.state.bankIndex3, EmulatorCore.mask);
            // The display is refreshed inside the loop, once for each parameter.
            listener.helper.state.refreshDisplay();
        }
    }
}
