/*
 * When the user confirms the save error, ends the load state of the task's owning editor.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class EditorSaveErrorCallback implements ConfirmCallback {

    final EditorSampleSaveTask task;

    EditorSaveErrorCallback(EditorSampleSaveTask t) {
        task = t;
    }

    @Override
    public void onConfirm() {
        task.owner.state.onLoadFinished();
    }
}
