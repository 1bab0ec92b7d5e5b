/*
 * Runnable that releases the owner's active task, refreshes tracks with true and 0, and finishes
 * loading. On any exception it releases the task again and schedules a CaptureResetCallback. On
 * both paths the finally block creates a RepeatTimer with 500 and a CaptureClearDelayed for this
 * task.
 */
package com.jalvilix.gstompercommon;

import timer.RepeatTimer;

class CaptureTask implements Runnable {

    final BaseEditorActivity owner;
    final int mode;

    CaptureTask(BaseEditorActivity o, int m) {
        owner = o;
        mode = m;
    }

    @Override
    public void run() {
        try {
            owner.releaseActiveTask();

            owner.state.refreshTracks(true, 0);
            owner.state.onLoadFinished();
        } catch (Exception e) {
            owner.releaseActiveTask();

            owner.scheduleCallback(new CaptureResetCallback(this));
        } finally {
            new RepeatTimer(500, new CaptureClearDelayed(this));
        }
    }

}
