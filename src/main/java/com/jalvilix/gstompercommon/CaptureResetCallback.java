/*
 * Confirm callback that, when confirmed, calls onLoadFinished on the state of the capture task's
 * owner.
 */
package com.jalvilix.gstompercommon;

import app.ui.ConfirmCallback;

class CaptureResetCallback implements ConfirmCallback {

    final CaptureTask task;

    CaptureResetCallback(CaptureTask t) {
        task = t;
    }

    @Override
    public void onConfirm() {
        task.owner.state.onLoadFinished();
    }
}
