/*
 * Handles selections in the GPU usage spinner. Mode 0 is stored and applied at once. Modes 1 and 2
 * first show a warning that cannot be dismissed without pressing a button. Its confirm listener
 * commits the mode, and its cancel listener moves the spinner back to the stored mode.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import app.audio.util.DeviceSupport;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.Prefs;

class GpuUsageSpinnerListener implements AdapterView.OnItemSelectedListener {
    final SpinnerRevealClickListener reveal;
    /**
     * The mode read when the spinner was revealed. It is the fallback when the preference is unset
     * and for unknown positions.
     */
    final int currentMode;
    final Spinner spinner;

    GpuUsageSpinnerListener(SpinnerRevealClickListener reveal, int currentMode, Spinner spinner) {
        this.reveal = reveal;
        this.currentMode = currentMode;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int mode;
        // Positions map straight to modes 0, 1 and 2.
        switch (position) {
            case 0: {
                mode = 0;
                break;
            }
            case 1: {
                mode = 1;
                break;
            }
            case 2: {
                mode = 2;
                break;
            }
            default: {
                mode = currentMode;
                break;
            }
        }
        // Returning on an unchanged mode keeps the selection made at reveal time, and the reset
        // done by the cancel listener, from reopening the dialog. For example, a stored 2 with
        // position 2 returns at once.
        int oldMode = reveal.prefs.getInt("gpuUsageOverride", currentMode);
        if (mode == oldMode)
            return;

        if (mode == 0) {
            // apply immediately without confirmation
            Prefs.Reader.Writer editor = reveal.prefs.edit();
            editor.putInt("gpuUsageOverride", mode);
            AppSettings.setThemeMode(mode, DeviceSupport.isProblematicDevice());
            editor.apply();
        } else {
            // show confirmation dialog
            Resources resources = reveal.screen.getResources();
            new ExtendedAlertBuilder(reveal.screen.activity)
                    .setIcon(DrawableIds.alertIcon)
                    .setTitle(resources.getString(StringIds.warningTitle))
                    .setMessage(resources.getString(StringIds.gpuUsageWarning,
                            AppSettings.languageCode))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(StringIds.continueButton),
                            new GpuUsageConfirmListener(this, mode))
                    .setNegativeButton(resources.getString(StringIds.cancelButton),
                            new GpuUsageCancelListener(this))
                    .show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
