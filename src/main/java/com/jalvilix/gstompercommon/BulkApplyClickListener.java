/*
 * Asks the user to confirm resetting one section's track routes. The title, message and button
 * labels come from string resources. The positive button hands off to BulkApplyPositiveListener,
 * which does the work.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;

class BulkApplyClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final Resources resources;
    final int section;
    final ListView list;

    BulkApplyClickListener(SettingsScreenBase screen, Resources resources, int section, ListView list) {
        this.screen = screen;
        this.resources = resources;
        this.section = section;
        this.list = list;
    }

    @Override
    public void onClick(View v) {
        // The screen's activity hosts the dialog. The section chooses the message argument through
        // getTrackDialogTitleRes, and the title gets a trailing question mark. Cancelling only
        // closes the dialog through the shared listener.
        new ExtendedAlertBuilder(screen.activity)
                .setTitle(resources.getString(StringIds.resetTitle) + "?")
                .setMessage(resources.getString(StringIds.resetMessage,
                        resources.getString(screen.getTrackDialogTitleRes(section))))
                .setPositiveButton(resources.getString(StringIds.confirmButton),
                        new BulkApplyPositiveListener(this))
                .setNegativeButton(resources.getString(StringIds.cancelButton),
                        DialogUtils.cancelListener)
                .show();
    }
}
