package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

/**
 * Handles the first stage of a choice load — shows a slot picker before loading.
 */
class ChoiceClickListener implements DialogInterface.OnClickListener {
    final GprdBaseActivity activity;
    final ExportDialogActivity exporter;
    final String name;

    ChoiceClickListener(GprdBaseActivity activity, ExportDialogActivity exporter, String name) {
        this.activity = activity;
        this.exporter = exporter;
        this.name = name;
    }

    /**
     * The slot is chosen only after the user confirms. The path is passed on to the picker
     * callback, which loads the scene.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        exporter.selectSlot(new ChoiceIndexListener(this));
    }
}
