/*
 * Background work after a capture is stopped. It cancels the shared timer, installs a
 * ProgressListener on the engine and updates the metronome. Unless direct is set, it reloads the
 * captured file, named by settings.details, settings.label and the folder 8 extension, into the
 * sample editor. On failure it reports the path, cancels the timer again and resets the engine
 * with SaveErrorCallback. Every run ends by creating a RepeatTimer of 500 with
 * SaveFinishedCallback.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;

import app.fileio.SampleFileHelper;
import plugin.Annotation;
import plugin.PluginFactory;
import timer.RepeatTimer;
import app.ui.StatusListener;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SampleLoader;

class SampleSaveTask implements Runnable {

    final EditorActivityBase editor;
    final boolean direct;
    final AudioWriter.ExportSettings settings;
    final int kind;
    final Resources resources;

    SampleSaveTask(EditorActivityBase editor, boolean direct, AudioWriter.ExportSettings settings, int kind, Resources resources) {
        this.editor = editor;
        this.direct = direct;
        this.settings = settings;
        this.kind = kind;
        this.resources = resources;
    }

    @Override
    public void run()
    {
        try
        {
            StatusListener listener;

            listener = new ProgressListener(this);

            // Runs before the listener is installed, stopping the shared timer thread under the
            // same getRootView check as startTimer.
            editor.cancelSaveTask();

            editor.engine.setSaveListener(listener);

            editor.engine.updateMetronome();

            if(!direct)
            {
                Annotation activePlugin;
                Sample sample;

                activePlugin=PluginFactory.fromPath(SampleFileHelper.joinPath(settings.details,settings.label)+ SampleFileHelper.getFolderExtension(8));
                sample=SampleLoader.loadSample(activePlugin,listener);

                editor.sendToSampleEditor(sample,activePlugin,true);
            }
        }
        catch(Exception e)
        {
            editor.sendErrorMessage("Unable to save captured sample: "+SampleFileHelper.joinPath(settings.details,settings.label)+"'!",e);

            editor.cancelSaveTask();

            editor.finishSampleTask(new SaveErrorCallback(this));

            return;
        }

        finally
        {
            // finally runs even after the catch returns, so a failed save also reaches
            // SaveFinishedCallback.
            new RepeatTimer(500,new SaveFinishedCallback(this));
        }
    }
}
