/*
 * Timer callback that, when it fires, clears the scheduled callback of its capture task's owner by
 * passing null to scheduleCallback.
 */
package com.jalvilix.gstompercommon;

import timer.TimerCallback;

class CaptureClearDelayed implements TimerCallback {

    final CaptureTask task;

    CaptureClearDelayed(CaptureTask t) {
        task = t;
    }

    @Override
    public void onTimer() {
        CaptureTask t = task;

        int mode = t.mode;

        t.owner.scheduleCallback(null);
    }

}
