/*
 * Forwards the final export task's progress to its activity's progress drawer: a start advances it
 * by one, and each update sets the absolute value.
 */
package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

class FinalExportProgressListener implements StatusListener {

    final FinalInstantExportTask task;

    FinalExportProgressListener(final FinalInstantExportTask parent) {
        task = parent;
    }

    @Override
    public void onStart() {
        task.activity.progressDrawer.incrementProgress(1);
    }

    @Override
    public void onProgress(int progress) {
        task.activity.progressDrawer.setProgress(progress);
    }
}
