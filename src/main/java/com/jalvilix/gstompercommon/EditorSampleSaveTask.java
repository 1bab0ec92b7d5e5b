/*
 * Saves a captured sample for BaseEditorActivity on whatever thread runs this task, then, unless
 * skipLoad is set, reads the saved file back and hands it to the owner. Progress of both steps
 * goes to one SaveProgressListener bound to this task. A failure is reported and routed to
 * EditorSaveErrorCallback, and a SaveResultDialog is timed in every case.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import app.fileio.SampleFileHelper;
import plugin.Annotation;
import plugin.PluginFactory;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SampleLoader;
import timer.RepeatTimer;

class EditorSampleSaveTask implements Runnable {

    final boolean skipLoad;
    final AudioWriter.ExportSettings settings;
    final BaseEditorActivity owner;
    final int result;
    final Resources resources;

    EditorSampleSaveTask(BaseEditorActivity o, boolean b, AudioWriter.ExportSettings s, int i, Resources res) {
        owner = o;
        skipLoad = b;
        settings = s;
        result = i;
        resources = res;
    }

    @Override
    public void run() {
        try {
            SaveProgressListener listener = new SaveProgressListener(this);

            owner.releaseActiveTask();

            owner.state.createPresetSample(listener);

            owner.state.onLoadFinished();

            // With skipLoad set, the task ends after onLoadFinished; otherwise the file is found
            // again from the details and label of the settings.
            if (!skipLoad) {
                AudioWriter.ExportSettings s = settings;

                Annotation an = PluginFactory.fromPath(SampleFileHelper.joinPath(s.details, s.label) + SampleFileHelper.getFolderExtension(8));

                Sample sample = SampleLoader.loadSample(an, listener);

                BaseEditorActivity o = owner;
                o.onSampleLoaded(sample, an, true);
            }
        } catch (Exception e) {
            AudioWriter.ExportSettings s = settings;

            // The path in the message is built as on the load step; the task is also released
            // here, so a failure in any step still leaves none active.
            owner.sendErrorMessage("Unable to save captured sample: " + SampleFileHelper.joinPath(s.details, s.label) + "'!", e);

            owner.releaseActiveTask();

            owner.scheduleCallback(new EditorSaveErrorCallback(this));
        } finally {
            // Runs after success and after failure alike.
            new RepeatTimer(500, new SaveResultDialog(this));
        }
    }

}
