/*
 * File-browser callback that resolves a chosen path and shows determinate progress only when kind
 * is 5 and the pool has not loaded the path. It then submits a SampleLoadTask with argument 3,
 * which prepares the loader's track for its slot.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.TrackEngine;
import sampler.SamplePool;
import app.tasks.BackgroundTasks;

class SampleFileLoader implements FileBrowserDialog.FileCallback {

    final BaseEditorActivity owner;
    final int kind;
    final TrackEngine track;
    final int slot;

    SampleFileLoader(BaseEditorActivity o, int k, TrackEngine t, int s) {
        owner = o;
        kind = k;
        track = t;
        slot = s;
    }

    @Override
    public void accept(final String path) {
        Annotation an = kind == 22
                ? SamplePool.getSampleInfo(path)
                : PluginFactory.fromPath(path);

        // For other kinds, or for paths already loaded, no dialog is opened and the task passes no
        // listener on.
        boolean isConvert = (kind == 5) && !SamplePool.isLoaded(an.path);

        if (isConvert) {
            owner.progressDrawer.showDeterminate(100);
        }

        SampleLoadProgressListener listener = new SampleLoadProgressListener(this);

        Runnable t = new SampleLoadTask(this, an, isConvert, listener, path);

        BackgroundTasks.submit(3, t);
    }
}
