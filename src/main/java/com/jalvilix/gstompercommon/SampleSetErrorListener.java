/*
 * Positive-button handler for the no-file dialog in SampleSetLoader; it invokes the loader's
 * confirm callback.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class SampleSetErrorListener implements DialogInterface.OnClickListener {

    final SampleSetLoader loader;

    SampleSetErrorListener(SampleSetLoader l) {
        loader = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loader.callback.onConfirm();
    }
}
