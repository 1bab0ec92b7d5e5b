/*
 * Asks the user to confirm clearing one section's MIDI channel map. The map and list are held here
 * so ConfirmResetPositiveListener can clear, save and redraw them once the positive button is
 * pressed.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import app.dialog.ExtendedAlertBuilder;
import app.midi.ChannelMap;
import app.dialog.DialogUtils;

class ConfirmResetClickListener implements View.OnClickListener {
    final SettingsScreenBase screen;
    final Resources resources;
    final int section;
    final ChannelMap map;
    final ListView list;

    ConfirmResetClickListener(SettingsScreenBase screen, Resources resources, int section,
                              ChannelMap map, ListView list) {
        this.screen = screen;
        this.resources = resources;
        this.section = section;
        this.map = map;
        this.list = list;
    }

    @Override
    public void onClick(View v) {
        // The title and message reuse the reset strings, with the section's MIDI title as the
        // message argument. The negative button only dismisses the dialog through the shared
        // cancel listener.
        new ExtendedAlertBuilder(screen.activity)
                .setTitle(resources.getString(StringIds.resetTitle) + "?")
                .setMessage(resources.getString(StringIds.resetMessage,
                        resources.getString(SettingsScreenBase.midiSectionTitleRes(section))))
                .setPositiveButton(resources.getString(StringIds.confirmButton),
                        new ConfirmResetPositiveListener(this))
                .setNegativeButton(resources.getString(StringIds.cancelButton),
                        DialogUtils.cancelListener)
                .show();
    }
}
