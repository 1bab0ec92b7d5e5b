/*
 * Closes the instant export's progress dialog and reports how the export ended. The task's mode
 * picks the reason text, which is placed into a shared title and message template for an info
 * message. The handler then receives an empty message 0 on every path.
 */
package com.jalvilix.gstompercommon;

import timer.TimerCallback;

class ExportFinishDialog implements TimerCallback {

    final FinalInstantExportTask task;

    ExportFinishDialog(final FinalInstantExportTask parent) {
        task = parent;
    }

    @Override
    public void onTimer() {
        task.activity.progressDrawer.dismissDialog();
        // Only modes 1, 2, 3 and 99 show a message; any other mode shows nothing but still reaches
        // the handler message below.
        switch (task.mode) {
            case 1:
                task.activity.sendInfoMessageWithCheck(
                        task.resources.getString(StringIds.exportDoneTitle, task.resources.getString(StringIds.instantExportName)),
                        task.resources.getString(StringIds.exportDoneMessage, task.resources.getString(StringIds.instantExportEndReason1)), true);
                break;
            case 2:
                task.activity.sendInfoMessageWithCheck(
                        task.resources.getString(StringIds.exportDoneTitle, task.resources.getString(StringIds.instantExportName)),
                        task.resources.getString(StringIds.exportDoneMessage, task.resources.getString(StringIds.instantExportEndReason2)), true);
                break;
            case 3:
                // Only this reason string is given an argument, the number 15.
                task.activity.sendInfoMessageWithCheck(
                        task.resources.getString(StringIds.exportDoneTitle, task.resources.getString(StringIds.instantExportName)),
                        task.resources.getString(StringIds.exportDoneMessage, task.resources.getString(StringIds.instantExportEndReason3, 15)), true);
                break;
            case 99:
                task.activity.sendInfoMessageWithCheck(
                        task.resources.getString(StringIds.exportDoneTitle, task.resources.getString(StringIds.instantExportName)),
                        task.resources.getString(StringIds.exportDoneMessage, task.resources.getString(StringIds.instantExportEndReason99)), true);
                break;
        }
        task.handler.sendEmptyMessage(0);
    }
}
