/*
 * Positive-button handler for the folder confirmation in RecordClickListener; it starts a capture
 * with that listener's export settings.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class RecordConfirmListener implements DialogInterface.OnClickListener {

    final RecordClickListener click;

    RecordConfirmListener(RecordClickListener c) {
        click = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        click.owner.captureSample(click.settings);
    }
}
