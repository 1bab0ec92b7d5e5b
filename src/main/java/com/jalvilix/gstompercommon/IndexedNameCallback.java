/*
 * Receives the slot picked in the slot picker and exports the remembered file name there, reusing
 * the parent's export type and bit depth.
 */
package com.jalvilix.gstompercommon;

import app.ui.IndexCallback;

class IndexedNameCallback implements IndexCallback {

    final NameCallback task;
    final String name;

    IndexedNameCallback(final NameCallback parent, String name) {
        this.task = parent;
        this.name = name;
    }

    @Override
    public void onIndex(int index) {
        task.activity.exportSampleFile(name, task.exportType, index, task.bitDepth);
    }
}
