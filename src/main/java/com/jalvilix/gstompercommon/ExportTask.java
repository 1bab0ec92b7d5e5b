/*
 * Exports one slot in the background under the editor's global busy flag. If the flag can't be
 * acquired, run returns at once and no end timer starts; otherwise the export runs, any exception
 * becomes an error message, and a RepeatTimer with 600 hands over to ExportEndListener.
 */
package com.jalvilix.gstompercommon;

import android.os.Handler;
import timer.RepeatTimer;
import sampler.AudioWriter.ExportSettings;

class ExportTask implements Runnable {

    final ExportDialogActivity activity;
    final ExportSettings settings;
    final int index;
    final boolean notify;
    final Handler handler;


    ExportTask(final ExportDialogActivity activity, final ExportSettings settings, final int index,
               final boolean notify, final Handler handler) {

        this.activity = activity;
        this.settings = settings;
        this.index = index;
        this.notify = notify;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (BaseEditorActivity.tryAcquireBusy()) {
            try {
                activity.state.exportSlot(settings, index);
            } catch (final Exception e) {
                activity.sendErrorMessage("Unable to export " + settings.label + "'!", e);
            } finally {
                new RepeatTimer(600, new ExportEndListener(this));
                BaseEditorActivity.resetBusyFlag();
            }
        }
    }
}
