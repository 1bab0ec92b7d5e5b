/*
 * Clears every entry of the held channel map, then saves the section and redraws its route names.
 * Saving after the clear means the stored mappings are empty too.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ConfirmResetPositiveListener implements DialogInterface.OnClickListener {
    final ConfirmResetClickListener clickListener;

    ConfirmResetPositiveListener(ConfirmResetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.map.clearAll();
        clickListener.screen.saveMidiMappings(clickListener.section);
        clickListener.screen.setRouteNames(clickListener.list, clickListener.section);
    }
}
