package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class GpuUsageCancelListener implements DialogInterface.OnClickListener {
    final GpuUsageSpinnerListener spinnerListener;

    GpuUsageCancelListener(GpuUsageSpinnerListener spinnerListener) {
        this.spinnerListener = spinnerListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int originalMode = spinnerListener.reveal.prefs.getInt("gpuUsageOverride", spinnerListener.currentMode);
        // Restores the spinner to the stored mode, defaulting to the reveal-time mode. Mode equals
        // position here, and modes outside 0..2 leave the selection alone.
        if (originalMode == 0)
            spinnerListener.spinner.setSelection(0);
        else if (originalMode == 1)
            spinnerListener.spinner.setSelection(1);
        else if (originalMode == 2)
            spinnerListener.spinner.setSelection(2);
    }
}
