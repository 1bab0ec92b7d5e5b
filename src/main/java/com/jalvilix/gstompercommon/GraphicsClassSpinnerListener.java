/*
 * Handles selections in the graphics class spinner, keyed on graphicsClassOverride. The -1 entry
 * is stored at once. Classes 0 to 3 open a warning that needs a button press: confirming stores
 * the class and resets the cache mode, and cancelling returns the spinner to the stored class. It
 * mirrors the cache spinner's listener, and on confirm each side resets the other.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.Prefs;

class GraphicsClassSpinnerListener implements AdapterView.OnItemSelectedListener {
    final GraphicsSpinnerRevealClickListener reveal;
    /**
     * The class mode read at reveal time. It is the fallback for an unset preference and for
     * unknown positions.
     */
    final int currentMode;
    /**
     * The cache spinner, handed to the confirm listener so it can move that spinner back to -1.
     */
    final Spinner cacheSpinner;
    final Spinner classSpinner;

    GraphicsClassSpinnerListener(GraphicsSpinnerRevealClickListener reveal, int currentMode,
                                 Spinner cacheSpinner, Spinner classSpinner) {
        this.reveal = reveal;
        this.currentMode = currentMode;
        this.cacheSpinner = cacheSpinner;
        this.classSpinner = classSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int mode;
        // Each mode is its position minus one, e.g. position 3 gives class 2.
        switch (position) {
            case 0: {
                mode = -1;
                break;
            }
            case 1: {
                mode = 0;
                break;
            }
            case 2: {
                mode = 1;
                break;
            }
            case 3: {
                mode = 2;
                break;
            }
            case 4: {
                mode = 3;
                break;
            }
            default: {
                mode = currentMode;
                break;
            }
        }
        // Unchanged modes return early. This keeps the reveal's initial selection, the cancel
        // reset and the cache confirm's reset from opening a dialog.
        int oldMode = reveal.prefs.getInt("graphicsClassOverride", currentMode);
        if (mode == oldMode)
            return;

        // Choosing -1 leaves the stored cache mode as it is.
        if (mode == -1) {
            // apply immediately without confirmation
            Prefs.Reader.Writer editor = reveal.prefs.edit();
            editor.putInt("graphicsClassOverride", mode);
            editor.apply();
        } else {
            // show confirmation dialog
            Resources resources = reveal.screen.getResources();
            new ExtendedAlertBuilder(reveal.screen.activity)
                    .setIcon(DrawableIds.alertIcon)
                    .setTitle(resources.getString(StringIds.warningTitle))
                    .setMessage(resources.getString(StringIds.graphicsClassWarning,
                            AppSettings.languageCode))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(StringIds.continueButton),
                            new GraphicsClassConfirmListener(this, mode))
                    .setNegativeButton(resources.getString(StringIds.cancelButton),
                            new GraphicsClassCancelListener(this))
                    .show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
