package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

/**
 * Forwards save and reload progress for an EditorSampleSaveTask to the owner's progress drawer.
 */
class SaveProgressListener implements StatusListener {

    final EditorSampleSaveTask task;

    SaveProgressListener(EditorSampleSaveTask tk) {
        task = tk;
    }

    @Override
    public void onStart() {
        task.owner.progressDrawer.incrementProgress(1);
    }

    @Override
    public void onProgress(int i) {
        task.owner.progressDrawer.setProgress(i);
    }
}
