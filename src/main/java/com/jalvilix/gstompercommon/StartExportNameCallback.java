/*
 * Starts an instant export once the user has picked a file name. Resources are released first;
 * then a preference that defaults to true decides whether a confirmation dialog with a checkbox is
 * shown. Both paths end alike: the name without extension becomes the label, its parent path the
 * details, and instantExportTask runs with the shared settings.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import app.filebrowser.FileBrowserDialog;
import app.dialog.DialogUtils;
import app.display.Prefs;
import app.fileio.SampleFileHelper;
import sampler.AudioWriter.ExportSettings;

class StartExportNameCallback implements FileBrowserDialog.FileCallback {

    final ExportDialogActivity activity;
    final Resources resources;
    final ExportSettings settings;

    StartExportNameCallback(final ExportDialogActivity activity, final Resources resources,
                            final ExportSettings settings) {
        this.activity = activity;
        this.resources = resources;
        this.settings = settings;
    }

    @Override
    public void accept(String name) {
        activity.releaseResources3();
        if (Prefs.getDefaultPrefs(activity.activity3).getBoolean("showStartInstExpConfirm", true)) {
            // The same preference key is handed to the dialog, the message is given the number 15,
            // and confirmation continues through ConfirmedNameCallback.
            DialogUtils.showConfirmDialogWithCheckbox(activity.activity3,
                    resources.getString(StringIds.startInstantExportTitle, resources.getString(StringIds.instantExportName)),
                    resources.getString(StringIds.startInstantExportMessage,
                            resources.getString(StringIds.instantExportName),
                            15),
                    "showStartInstExpConfirm", new ConfirmedNameCallback(this, name), false);
        } else {
            settings.label = SampleFileHelper.getNameWithoutExtension(name);
            settings.details = SampleFileHelper.getParentPath(name);
            activity.instantExportTask(settings);
        }
    }
}
