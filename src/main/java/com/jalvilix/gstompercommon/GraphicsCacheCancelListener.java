/*
 * When the cache warning is cancelled, moves the cache spinner back to the stored
 * graphicsCacheMode, falling back to the mode read at reveal time.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class GraphicsCacheCancelListener implements DialogInterface.OnClickListener {
    final GraphicsCacheSpinnerListener spinnerListener;

    GraphicsCacheCancelListener(GraphicsCacheSpinnerListener spinnerListener) {
        this.spinnerListener = spinnerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int originalMode = spinnerListener.reveal.prefs.getInt("graphicsCacheMode", spinnerListener.currentMode);
        // Stored values -1, 1 and 2 map to positions 0, 1 and 2. Any other value, 0 included,
        // leaves the selection as it is.
        if (originalMode == -1)
            spinnerListener.cacheSpinner.setSelection(0);
        else if (originalMode == 1)
            spinnerListener.cacheSpinner.setSelection(1);
        else if (originalMode == 2)
            spinnerListener.cacheSpinner.setSelection(2);
    }
}
