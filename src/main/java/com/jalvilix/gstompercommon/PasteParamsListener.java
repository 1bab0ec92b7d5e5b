/*
 * Handles OK on the paste-parameters selection list. It takes the helper's row positions and sets
 * the field to null. If no row is checked, it fires the callback and shows a toast. Otherwise it
 * shows the chosen names in a confirmation whose OK goes to PasteParamsConfirmListener.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

import app.dialog.ExtendedAlertBuilder;
import app.sequencer.ChannelView2;
import app.curve.Curve;
import app.dialog.DialogUtils;

class PasteParamsListener implements DialogInterface.OnClickListener
{
    final ParamDialogHelper helper;
    final IntStringList labels;
    final Resources resources;
    final ChannelView2 channel;
    /**
     * This curve was created when the paste intro dialog was accepted. It is not used here and is
     * only read by the confirm listener.
     */
    final Curve curve;

    PasteParamsListener(ParamDialogHelper helper, IntStringList params, Resources res, ChannelView2 chan, Curve crv)
    {
        this.helper = helper;
        labels = params;
        resources = res;
        channel = chan;
        curve = crv;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button)
    {
        final ParamDialogHelper helper = this.helper;
        ArrayList<Integer> selected = helper.selectedPositions;
        // The shared field is cleared before it is tested, so a second OK press finds null and
        // returns early.
        helper.selectedPositions = null;
        if (selected == null)
        {
            return;
        }
        if (selected.isEmpty())
        {
            // The callback fires on an empty selection as well, before the warning toast.
            helper.releaseCallback();
            Toast.makeText(helper.activity3, "No Parameter selected", Toast.LENGTH_LONG).show();
        }
        else
        {
            int duplicateBandsSelected = selected.size();
            // The row positions are copied into an int array for the confirm listener. For
            // example, rows {0, 2} become ids only later, through labels.values.
            final int[] duplicateBands = new int[duplicateBandsSelected];
            for (int i = 0; i < selected.size(); i++)
            {
                int value = selected.get(i);
                duplicateBands[i] = value;
            }

            StringBuffer paramsBuffer = new StringBuffer();
            for (int i = 0; i < duplicateBandsSelected; i++)
            {
                // The newline before each name gives one parameter per line in the message,
                // starting on a new line.
                paramsBuffer.append('\n');
                paramsBuffer.append(labels.names[duplicateBands[i]]);
            }

            new ExtendedAlertBuilder(helper.activity3)
                    .setTitle(resources.getString(StringIds.pasteParams) + "?")
                    .setMessage(resources.getString(StringIds.pasteParamsMessage, paramsBuffer.toString()))
                    .setPositiveButton(resources.getString(StringIds.ok), new PasteParamsConfirmListener(this, duplicateBands))
                    .setNegativeButton(resources.getString(StringIds.cancel), DialogUtils.cancelListener).show();
        }


    }
}
