/*
 * Reports save progress for SampleSaveTask: each started step advances the editor's bar by one,
 * and progress values go to setProgressValue.
 */
package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

class ProgressListener implements StatusListener {

    final SampleSaveTask task;

    ProgressListener(SampleSaveTask task) {
        this.task = task;
    }

    @Override
    public void onStart()
    {
        task.editor.progressDrawer.incrementProgress(1);
    }

    @Override
    public void onProgress(int value)
    {
        task.editor.progressDrawer.setProgressValue(value);
    }
}
