/*
 * Renders the final instant export, reporting progress through a FinalExportProgressListener, then
 * sends the file messages for the saved label and parent path. Whether or not this succeeds, a
 * RepeatTimer with 500 later runs ExportFinishDialog, which reads this task's mode to report how
 * the export ended.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.os.Handler;
import app.ui.StatusListener;
import timer.RepeatTimer;
import app.sequencer2.MidiSetup;
import sampler.AudioWriter.ExportSettings;

class FinalInstantExportTask implements Runnable {

    final ExportDialogActivity activity;
    final ExportSettings settings;
    final Handler handler;
    final int mode;
    final Resources resources;

    FinalInstantExportTask(final ExportDialogActivity parent, final ExportSettings settings, final Handler handler,
                           final int mode, final Resources resources) {
        this.activity = parent;
        this.settings = settings;
        this.handler = handler;
        this.mode = mode;
        this.resources = resources;
    }

    @Override
    public void run() {
        try {
            // The active task is released before rendering starts, and again in the catch block
            // when rendering fails.
            activity.releaseActiveTask();
            final StatusListener viewListener = new FinalExportProgressListener(this);
            activity.state.renderInstantExport(viewListener);
            activity.sendFileMessages(settings.label, settings.details, false, null, null);
        } catch (final Exception e) {
            // With settings present, the message names the target through describeTarget with id
            // 8; without settings, a fixed text says the file name is unknown.
            String name = settings != null ? "Unable to save final instant export "
                    + MidiSetup.describeTarget(settings.label, 8, false, false, null, null) + "'!" : "Unable to save final instant export : Filename unknown";
            activity.sendErrorMessage(name, e);
            activity.releaseActiveTask();
            handler.sendEmptyMessage(0);
        } finally {
            // shows the completion message after a short delay
            new RepeatTimer(500, new ExportFinishDialog(this));
        }
    }
}
