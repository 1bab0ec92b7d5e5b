/*
 * Finishes an instant export once the user confirms: it splits the chosen path into a bare name
 * and its parent path, stores both in the parent's shared settings, then starts the export.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;
import app.fileio.SampleFileHelper;

class ConfirmedNameCallback implements ConfirmCallback {

    final StartExportNameCallback task;
    final String name;

    ConfirmedNameCallback(final StartExportNameCallback parent, final String name) {
        this.task = parent;
        this.name = name;
    }

    @Override
    public void onConfirm() {
        task.settings.label = SampleFileHelper.getNameWithoutExtension(name);
        task.settings.details = SampleFileHelper.getParentPath(name);
        task.activity.instantExportTask(task.settings);
    }
};
