/*
 * Yes button of the reset dialog: calls applyEffect with confirmPending true, which applies index
 * -1 directly without the chooser or notice.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ConfirmYesClickListener implements DialogInterface.OnClickListener
{
    final ConfirmLongClickListener owner;

    ConfirmYesClickListener(ConfirmLongClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.outer.applyEffect(owner.index, owner.mode, owner.pad,true);
    }
}
