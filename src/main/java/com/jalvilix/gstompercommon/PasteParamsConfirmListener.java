/*
 * Carries out the confirmed Paste action. It fires the helper's callback first. Then, for each
 * selected row, it reads the parameter id from labels.values and calls setControlValue on the
 * channel with the curve created earlier, the mask settings and the current bank.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.sequencer.EmulatorCore;

class PasteParamsConfirmListener implements DialogInterface.OnClickListener
{
    final PasteParamsListener listener;
    final int[] positions;

    PasteParamsConfirmListener(PasteParamsListener encl, int[] pos)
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
            listener.channel.setControlValue(kind, listener.curve, EmulatorCore.maskEnabled, listener.helper.state.bankIndex3, EmulatorCore.mask);
            // The refresh runs inside the loop, once for every pasted parameter.
            listener.helper.state.refreshDisplay();
        }
    }
}
