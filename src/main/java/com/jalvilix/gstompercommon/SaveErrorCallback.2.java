package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

/**
 * Confirm action queued after a failed save; ends the screen's loading state.
 */
class SaveErrorCallback implements ConfirmCallback {

    final SampleSaveTask task;

    SaveErrorCallback(SampleSaveTask t) {
        task = t;
    }

    @Override
    public void onConfirm() {
        task.owner.screen.onLoadFinished();
    }
}
