package com.jalvilix.gstompercommon;

import app.sequencer.SettingsLimits;
import app.filebrowser.FileBrowserDialog;

class NameCallback implements FileBrowserDialog.FileCallback {

    final ExportDialogActivity activity;
    final boolean indexed;
    final int slot;
    final int exportType;
    final int bitDepth;

    NameCallback(final ExportDialogActivity activity, final boolean indexed, final int slot,
                 final int exportType, final int bitDepth) {

        this.activity = activity;
        this.indexed = indexed;
        this.slot = slot;
        this.exportType = exportType;
        this.bitDepth = bitDepth;
    }

    @Override
    public void accept(String name) {
        if (indexed) {
            // A slot from 0 to SettingsLimits.threshold minus one is used directly. Any other
            // value, negative included, opens the slot picker.
            if (slot >= 0 && slot < SettingsLimits.threshold) {
                activity.exportSampleFile(name, exportType, slot, bitDepth);
            } else {
                activity.showSlotPicker(new IndexedNameCallback(this, name));
            }
        } else {
            // Exports that are not indexed always pass -1 as the slot.
            activity.exportSampleFile(name, exportType, -1, bitDepth);
        }
    }
}
