/*
 * Runs after a selection export's delay: it clears the activity's exportingAudio flag, closes the
 * progress dialog and, only when withMessage is set, posts an ExportJob to the task's handler.
 */
package com.jalvilix.gstompercommon;

import android.os.Message;
import timer.TimerCallback;

class SaveEndListener implements TimerCallback {

    final SaveTask task;

    SaveEndListener(final SaveTask parent) {
        task = parent;
    }

    @Override
    public void onTimer() {
        task.activity.exportingAudio = false;
        task.activity.progressDrawer.dismissDialog();
        if (task.withMessage) {
            final Message msg = new Message();
            final ExportDialogActivity.ExportJob job = new ExportDialogActivity.ExportJob();
            job.settings = task.settings;
            job.fileType = 9;
            job.kitIndices = task.indicesA;
            job.synthIndices = task.indicesB;
            // The job's fields come from differently named task fields: exportType becomes
            // targetTrack and bitDepth becomes mode.
            job.targetTrack = task.exportType;
            job.mode = task.bitDepth;
            msg.obj = job;
            task.handler.sendMessage(msg);
        }
    }
}
