/*
 * When the class warning is cancelled, moves the class spinner back to the stored
 * graphicsClassOverride, or to the mode read at reveal time when none is stored.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class GraphicsClassCancelListener implements DialogInterface.OnClickListener {
    final GraphicsClassSpinnerListener spinnerListener;

    GraphicsClassCancelListener(GraphicsClassSpinnerListener spinnerListener) {
        this.spinnerListener = spinnerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int originalMode = spinnerListener.reveal.prefs.getInt("graphicsClassOverride", spinnerListener.currentMode);
        // Stored modes -1 to 3 sit one position higher, e.g. 2 selects position 3. Any other value
        // leaves the selection unchanged.
        if (originalMode == -1)
            spinnerListener.classSpinner.setSelection(0);
        else if (originalMode == 0)
            spinnerListener.classSpinner.setSelection(1);
        else if (originalMode == 1)
            spinnerListener.classSpinner.setSelection(2);
        else if (originalMode == 2)
            spinnerListener.classSpinner.setSelection(3);
        else if (originalMode == 3)
            spinnerListener.classSpinner.setSelection(4);
    }
}
