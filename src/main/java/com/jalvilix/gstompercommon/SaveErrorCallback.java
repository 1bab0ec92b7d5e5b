/*
 * Updates the engine's metronome once finishSampleTask has reset the playback engine after a
 * failed capture save.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class SaveErrorCallback implements ConfirmCallback {

    final SampleSaveTask task;

    SaveErrorCallback(SampleSaveTask sampleSaveTask) {
        this.task = sampleSaveTask;
    }

    @Override
    public void onConfirm() {
        task.editor.engine.updateMetronome();
    }
}
