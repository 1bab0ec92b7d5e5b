/*
 * Status listener that passes engine export progress to the screen's progress drawer: a start adds
 * one step, and each progress call sets the shown percentage.
 */
package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

class ExportProgressListener implements StatusListener {
    final InstantExportTask task;

    ExportProgressListener(InstantExportTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {
        task.screen.progressDrawer.incrementProgress(1);
    }

    @Override
    public void onProgress(int percent) {
        task.screen.progressDrawer.setProgress(percent);
    }

}
