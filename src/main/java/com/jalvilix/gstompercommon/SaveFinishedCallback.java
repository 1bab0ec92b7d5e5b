/*
 * Ends a capture save when its timer fires. It closes the progress bar, shows a saved-capture
 * message whose note depends on the task's kind, and resets the playback engine with no follow-up
 * callback.
 */
package com.jalvilix.gstompercommon;

import timer.TimerCallback;

class SaveFinishedCallback implements TimerCallback {

    final SampleSaveTask task;

    SaveFinishedCallback(SampleSaveTask task) {
        this.task = task;
    }

    @Override
    public void onTimer()
    {
        task.editor.progressDrawer.dismissDialog();

        // kind is the sourceSlot given to saveCapturedSample. Kinds 1, 2, 3, 4 and 99 each choose
        // a note string, with kind 3 formatting its note with 15; every message shares the same
        // title and is sent with the check flag true. Any other kind shows nothing but still
        // closes the bar and resets.
        switch(task.kind)
        {
            case 1:
                task.editor.sendInfoMessageWithCheck(task.resources.getString(StringIds.captureSavedTitle,task.resources.getString(StringIds.sampleCapture)), task.resources.getString(StringIds.captureSavedMessage, task.resources.getString(StringIds.captureDrumNote)),true);
                break;

            case 2:
                task.editor.sendInfoMessageWithCheck(task.resources.getString(StringIds.captureSavedTitle,task.resources.getString(StringIds.sampleCapture)), task.resources.getString(StringIds.captureSavedMessage, task.resources.getString(StringIds.captureSynthNote)),true);
                break;

            case 3:
                task.editor.sendInfoMessageWithCheck(task.resources.getString(StringIds.captureSavedTitle,task.resources.getString(StringIds.sampleCapture)),
                        task.resources.getString(StringIds.captureSavedMessage,
                                task.resources.getString(StringIds.captureLimitNote, 15)),true);
                break;

            case 4:
                task.editor.sendInfoMessageWithCheck(task.resources.getString(StringIds.captureSavedTitle,task.resources.getString(StringIds.sampleCapture)), task.resources.getString(StringIds.captureSavedMessage, task.resources.getString(StringIds.captureFileNote)),true);
                break;

            case 99:
                task.editor.sendInfoMessageWithCheck(task.resources.getString(StringIds.captureSavedTitle,task.resources.getString(StringIds.sampleCapture)), task.resources.getString(StringIds.captureSavedMessage, task.resources.getString(StringIds.captureOtherNote)),true);
                break;

            default:
                // Nothing.
        }

        // Runs for every kind, including after a failed save, where SampleSaveTask has already
        // called finishSampleTask once with SaveErrorCallback.
        task.editor.finishSampleTask(null);
    }
}
