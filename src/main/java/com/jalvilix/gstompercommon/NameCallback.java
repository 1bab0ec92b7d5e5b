/*
 * Takes the file name chosen in the file browser and routes it to exportSampleFile. Indexed
 * exports need a slot: a valid preset slot is used at once, otherwise the slot picker opens and
 * IndexedNameCallback finishes the export.
 */
package com.jalvilix.gstompercommon;

import app.sequencer.EmulatorCore;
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
            // A slot from 0 to EmulatorCore.threshold minus one is used directly. Any other
            // value, negative included, opens the slot picker.
            if (slot >= 0 && slot < EmulatorCore.threshold) {
                activity.exportSampleFile(name, exportType, slot, bitDepth);
            } else {
                activity.selectSlot(new IndexedNameCallback(this, name));
            }
        } else {
            // Non-indexed exports skip the slot check and always pass -1 in place of a slot.
            activity.exportSampleFile(name, exportType, -1, bitDepth);
        }
    }
}
