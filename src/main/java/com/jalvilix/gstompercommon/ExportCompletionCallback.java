/*
 * Timer callback that finishes an instant export. It closes the progress dialog on the task's
 * screen and shows a done message naming the export target picked by the task's mode. It then
 * sends message 0 to the task's handler, which the WeakHandler built in onPatternLoaded turns into
 * hiding the progress overlay.
 */
package com.jalvilix.gstompercommon;

import timer.TimerCallback;

class ExportCompletionCallback implements TimerCallback {
    final InstantExportTask task;

    ExportCompletionCallback(InstantExportTask task) {
        this.task = task;
    }

    @Override
    public void onTimer() {
        task.screen.progressDrawer.dismissDialog();
        // Modes other than 1, 2, 3 and 99 show no message, but the dialog is still dismissed and
        // the handler still signalled.
        switch (task.mode) {
            case 1:
                task.screen.sendInfoMessageWithCheck(task.resources.getString(StringIds.done_title_format, task.resources.getString(StringIds.instant_export)), task.resources.getString(StringIds.saved_to_format, task.resources.getString(StringIds.instant_export_target_1)), true);
                break;
            case 2:
                task.screen.sendInfoMessageWithCheck(task.resources.getString(StringIds.done_title_format, task.resources.getString(StringIds.instant_export)), task.resources.getString(StringIds.saved_to_format, task.resources.getString(StringIds.instant_export_target_2)), true);
                break;
            case 3:
                // Only mode 3's target string takes a format argument, the value 15.
                task.screen.sendInfoMessageWithCheck(task.resources.getString(StringIds.done_title_format, task.resources.getString(StringIds.instant_export)), task.resources.getString(StringIds.saved_to_format, task.resources.getString(StringIds.instant_export_target_3, 15)), true);
                break;
            case 99:
                task.screen.sendInfoMessageWithCheck(task.resources.getString(StringIds.done_title_format, task.resources.getString(StringIds.instant_export)), task.resources.getString(StringIds.saved_to_format, task.resources.getString(StringIds.instant_export_target_99)), true);
                break;
        }
        task.handler.sendEmptyMessage(0);
    }

}
