/*
 * Asks the user to confirm loading default MIDI mappings for one section, naming that section
 * through midiSectionTitleRes. Confirming runs ConfirmApplyPositiveListener, and cancelling only
 * closes the dialog.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;

class ConfirmApplyClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final Resources resources;
    final int section;
    final ListView list;

    ConfirmApplyClickListener(SettingsScreenBase screen, Resources resources, int section, ListView list) {
        this.screen = screen;
        this.resources = resources;
        this.section = section;
        this.list = list;
    }

    @Override
    public void onClick(View v) {
        // The title gets a trailing question mark, and the section's title string fills the
        // message's format argument.
        new ExtendedAlertBuilder(screen.activity)
                .setTitle(resources.getString(StringIds.loadDefaultsTitle) + "?")
                .setMessage(resources.getString(StringIds.loadDefaultsMessage,
                        resources.getString(SettingsScreenBase.midiSectionTitleRes(section))))
                .setPositiveButton(resources.getString(StringIds.confirmButton),
                        new ConfirmApplyPositiveListener(this))
                .setNegativeButton(resources.getString(StringIds.cancelButton),
                        DialogUtils.cancelListener)
                .show();
    }
}
