/*
 * Handles selections in the graphics cache spinner, keyed on graphicsCacheMode. The -1 entry is
 * stored at once. Modes 1 and 2 open a warning that needs a button press: confirming stores the
 * mode and clears the class override, and cancelling moves the spinner back. This listener shares
 * the reveal listener's prefs and screen with the class spinner's listener.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.Prefs;

class GraphicsCacheSpinnerListener implements AdapterView.OnItemSelectedListener {
    final GraphicsSpinnerRevealClickListener reveal;
    /**
     * The cache mode read at reveal time. It is the fallback for an unset preference and for
     * unknown positions.
     */
    final int currentMode;
    /**
     * The class spinner, passed on so the confirm listener can reset it.
     */
    final Spinner classSpinner;
    final Spinner cacheSpinner;

    GraphicsCacheSpinnerListener(GraphicsSpinnerRevealClickListener reveal, int currentMode,
                                 Spinner classSpinner, Spinner cacheSpinner) {
        this.reveal = reveal;
        this.currentMode = currentMode;
        this.classSpinner = classSpinner;
        this.cacheSpinner = cacheSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int mode;
        // Position 0 gives -1, and positions 1 and 2 keep their number. No position yields mode 0.
        switch (position) {
            case 0: {
                mode = -1;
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
        // Equal modes return early. So the selection made at reveal, the cancel reset, and the
        // class confirm moving this spinner to position 0 after storing -1 all open no dialog.
        int oldMode = reveal.prefs.getInt("graphicsCacheMode", currentMode);
        if (mode == oldMode)
            return;

        // Choosing -1 leaves the class override untouched.
        if (mode == -1) {
            // apply immediately without confirmation
            Prefs.Reader.Writer editor = reveal.prefs.edit();
            editor.putInt("graphicsCacheMode", mode);
            editor.apply();
        } else {
            // show confirmation dialog
            Resources resources = reveal.screen.getResources();
            new ExtendedAlertBuilder(reveal.screen.activity)
                    .setIcon(DrawableIds.alertIcon)
                    .setTitle(resources.getString(StringIds.warningTitle))
                    .setMessage(resources.getString(StringIds.graphicsCacheWarning,
                            AppSettings.languageCode))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(StringIds.continueButton),
                            new GraphicsCacheConfirmListener(this, mode))
                    .setNegativeButton(resources.getString(StringIds.cancelButton),
                            new GraphicsCacheCancelListener(this))
                    .show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
