/*
 * File-browser callback that resolves a chosen path to an Annotation and shows determinate
 * progress only when a conversion is needed. It then submits an IndexedSampleLoadTask through
 * BackgroundTasks with argument 3, which fills the panel row at the stored index.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.EqualizerPanel;
import sampler.EfxPipeline;
import sampler.SamplePool;
import app.tasks.BackgroundTasks;

class IndexedSampleLoader implements FileBrowserDialog.FileCallback {

    final BaseEditorActivity owner;
    final int kind;
    final int index;
    final EqualizerPanel panel;
    final int row;
    final EfxPipeline player;

    IndexedSampleLoader(BaseEditorActivity o, int k, int i, EqualizerPanel p, int r, EfxPipeline e) {
        owner = o;
        kind = k;
        index = i;
        panel = p;
        row = r;
        player = e;
    }

    @Override
    public void accept(final String path) {
        // Kind 22 reads sample info from the pool; every other kind goes through PluginFactory.
        Annotation an =
                kind == 22
                        ? SamplePool.getSampleInfo(path)
                        : PluginFactory.fromPath(path);

        // Progress is shown only for kind 5 when the pool has not already loaded the resolved
        // path; the task then gets the listener, and otherwise it gets null.
        boolean isConvert = (kind == 5)
                && !SamplePool.isLoaded(an.path);

        if (isConvert) {
            owner.progressDrawer.showDeterminate(100);
        }

        IndexedSampleProgressListener listener = new IndexedSampleProgressListener(this);

        Runnable t = new IndexedSampleLoadTask(this, an, isConvert, listener, path);

        BackgroundTasks.submit(3, t);
    }
}
