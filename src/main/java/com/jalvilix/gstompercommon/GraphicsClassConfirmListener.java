/*
 * Commits a confirmed graphics class override and resets the cache mode to -1, moving the cache
 * spinner to its -1 entry.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.display.Prefs;

class GraphicsClassConfirmListener implements DialogInterface.OnClickListener {
    final GraphicsClassSpinnerListener spinnerListener;
    final int mode;

    GraphicsClassConfirmListener(GraphicsClassSpinnerListener spinnerListener, int mode) {
        this.spinnerListener = spinnerListener;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.Reader.Writer editor = spinnerListener.reveal.prefs.edit();
        editor.putInt("graphicsClassOverride", mode);
        editor.apply();
        // The cache value is stored before the spinner moves, so the cache listener it fires can
        // find -1 and return without a dialog.
        editor.putInt("graphicsCacheMode", -1);
        editor.apply();
        spinnerListener.cacheSpinner.setSelection(0);
    }
}
