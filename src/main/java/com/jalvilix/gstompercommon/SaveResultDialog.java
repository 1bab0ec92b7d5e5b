/*
 * Timer callback that dismisses the progress dialog, shows a message for the save task's result
 * code, and then clears the owner's scheduled callback. Codes 1, 2, 3, 4 and 99 each pick their
 * own result string inside the same title and message templates; any other code shows nothing.
 */
package com.jalvilix.gstompercommon;

import timer.TimerCallback;

class SaveResultDialog implements TimerCallback {

    final EditorSampleSaveTask task;

    SaveResultDialog(EditorSampleSaveTask tk) {
        task = tk;
    }

    @Override
    public void onTimer() {
        task.owner.progressDrawer.dismissDialog();

        // Every message uses the same capture title; only the inner result string differs, and
        // each call passes true to sendInfoMessageWithCheck.
        switch (task.result) {
            case 1:
                task.owner.sendInfoMessageWithCheck(
                        task.resources.getString(R.string.captureResultTitle, task.resources.getString(R.string.captureName)),
                        task.resources.getString(R.string.captureResultMessage, task.resources.getString(R.string.captureResultCode1)),
                        true
                );
                break;
            case 2:
                task.owner.sendInfoMessageWithCheck(
                        task.resources.getString(R.string.captureResultTitle, task.resources.getString(R.string.captureName)),
                        task.resources.getString(R.string.captureResultMessage, task.resources.getString(R.string.captureResultCode2)),
                        true
                );
                break;
            case 3:
                // Code 3 is the only case whose result string takes an argument, the number 15.
                task.owner.sendInfoMessageWithCheck(
                        task.resources.getString(R.string.captureResultTitle, task.resources.getString(R.string.captureName)),
                        task.resources.getString(R.string.captureResultMessage, task.resources.getString(R.string.captureResultCode3, 15)),
                        true
                );
                break;
            case 4:
                task.owner.sendInfoMessageWithCheck(
                        task.resources.getString(R.string.captureResultTitle, task.resources.getString(R.string.captureName)),
                        task.resources.getString(R.string.captureResultMessage, task.resources.getString(R.string.captureResultCode4)),
                        true
                );
                break;
            case 99:
                task.owner.sendInfoMessageWithCheck(
                        task.resources.getString(R.string.captureResultTitle, task.resources.getString(R.string.captureName)),
                        task.resources.getString(R.string.captureResultMessage, task.resources.getString(R.string.captureResultCode99)),
                        true
                );
                break;
            // Other codes show no message but still reach the callback reset below.
            default:
                break;
        }

        // The null callback is scheduled after any message, whatever the result code.
        task.owner.scheduleCallback(null);
    }
}
