/*
 * Exports a selection in the background under the editor's global busy flag, carrying every option
 * exportSelection needs plus the export type, bit depth and handler that SaveEndListener reads
 * later. If the busy flag is taken, run does nothing at all. On success without withMessage, run
 * sends detailed file messages itself; with withMessage, that is left to the job SaveEndListener
 * posts. Any exception becomes an error message.
 */
package com.jalvilix.gstompercommon;

import android.os.Handler;
import timer.RepeatTimer;
import app.sequencer2.MidiSetup;
import sampler.AudioWriter.ExportSettings;

class SaveTask implements Runnable {

    final ExportDialogActivity activity;
    final ExportSettings settings;
    final boolean flag;
    final boolean withMessage;
    final int[] indicesA;
    final int[] indicesB;
    final boolean flagB;
    final int mode;
    final int exportType;
    final int bitDepth;
    final Handler handler;

    SaveTask(final ExportDialogActivity activity, final ExportSettings settings,
             final boolean flag, final boolean withMessage,
             final int[] indicesA, final int[] indicesB, boolean flagB,
             final int mode, final int exportType, final int bitDepth, final Handler handler) {

        this.activity = activity;
        this.settings = settings;
        this.flag = flag;
        this.withMessage = withMessage;
        this.indicesA = indicesA;
        this.indicesB = indicesB;
        this.flagB = flagB;
        this.mode = mode;
        this.exportType = exportType;
        this.bitDepth = bitDepth;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (BaseEditorActivity.tryAcquireBusy()) {
            try {
                // landscapeLayout is set only around exportSelection. If exportSelection throws,
                // the finally block below still resets it.
                BaseCommonScreen.landscapeLayout = true;
                activity.state.exportSelection(settings, flag, withMessage, indicesA, indicesB, flagB, mode);
                BaseCommonScreen.landscapeLayout = false;
                if (! withMessage) {
                    activity.sendFileMessagesDetailed(settings.label, settings.details, flag, indicesA, indicesB, flag);
                }
            } catch (final Exception e) {
                // The target id passed to describeTarget follows withMessage: 9 when it is set, 8
                // otherwise.
                int id = withMessage ? 9 : 8;
                activity.sendErrorMessage("Unable to export " + MidiSetup.describeTarget(settings.label, id, flag, withMessage, indicesA, indicesB) + "'!", e);
            } finally {
                BaseCommonScreen.landscapeLayout = false;
                // Created in finally, before the busy flag is reset, so SaveEndListener runs after
                // failures as well as successes.
                new RepeatTimer(600, new SaveEndListener(this));
                BaseEditorActivity.resetBusyFlag();
            }
        }
    }
}
