/*
 * Runs after a slot export's delay: it closes the progress dialog and, only when the task asked
 * for notification, posts an ExportJob for that one slot to the task's handler.
 */
package com.jalvilix.gstompercommon;

import android.os.Message;
import timer.TimerCallback;

class ExportEndListener implements TimerCallback {

    final ExportTask task;

    ExportEndListener(final ExportTask parent) {
        task = parent;
    }

    @Override
    public void onTimer() {
        task.activity.progressDrawer.dismissDialog();
        if (task.notify) {
            final Message msg = new Message();
            final ExportDialogActivity.ExportJob job = new ExportDialogActivity.ExportJob();
            job.settings = task.settings;
            job.fileType = 10;
            job.kitIndices = new int[] {task.index};
            // The slot index goes into both kitIndices and targetTrack, while synthIndices stays
            // empty.
            job.synthIndices = new int[] {};
            job.targetTrack = task.index;
            job.mode = 0;
            msg.obj = job;
            task.handler.sendMessage(msg);
        }
    }
}
