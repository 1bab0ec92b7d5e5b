/*
 * Commits a confirmed graphics cache mode and clears the class override to -1, moving the class
 * spinner to its first entry.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.display.Prefs;

class GraphicsCacheConfirmListener implements DialogInterface.OnClickListener {
    final GraphicsCacheSpinnerListener spinnerListener;
    final int mode;

    GraphicsCacheConfirmListener(GraphicsCacheSpinnerListener spinnerListener, int mode) {
        this.spinnerListener = spinnerListener;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.Reader.Writer editor = spinnerListener.reveal.prefs.edit();
        editor.putInt("graphicsCacheMode", mode);
        editor.apply();
        // Both values are written before the spinner moves, so the class listener it fires can
        // find -1 stored and return without a dialog.
        editor.putInt("graphicsClassOverride", -1);
        editor.apply();
        spinnerListener.classSpinner.setSelection(0);
    }
}
