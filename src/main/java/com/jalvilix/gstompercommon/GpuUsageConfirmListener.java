/*
 * Commits a GPU usage mode confirmed in the warning dialog: it stores the mode under
 * gpuUsageOverride and applies it as the theme mode along with the problematic-device flag.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.audio.util.DeviceSupport;
import app.display.AppSettings;
import app.display.Prefs;

class GpuUsageConfirmListener implements DialogInterface.OnClickListener {
    final GpuUsageSpinnerListener spinnerListener;
    /**
     * The spinner's chosen mode, fixed when the dialog was built.
     */
    final int mode;

    GpuUsageConfirmListener(GpuUsageSpinnerListener spinnerListener, int mode) {
        this.spinnerListener = spinnerListener;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.Reader.Writer editor = spinnerListener.reveal.prefs.edit();
        editor.putInt("gpuUsageOverride", mode);
        AppSettings.setThemeMode(mode, DeviceSupport.isProblematicDevice());
        editor.apply();
    }
}
