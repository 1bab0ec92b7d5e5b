/*
 * Background job that resolves a path to an Annotation and stores it on the loader's pending
 * selection. It then stores the loaded patch there too and, when auto preview is on, previews the
 * patch through the loader's engine. Any exception is reported as a load error naming the path,
 * and the progress dialog is dismissed on every path.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import plugin.PluginFactory;
import sampler.SamplePool;
import app.ui.StatusListener;

class SampleAssignTask implements Runnable {

    final SampleLoader loader;
    final String path;
    final StatusListener listener;

    SampleAssignTask(SampleLoader l, String fileName, StatusListener progressListener) {
        loader = l;
        path = fileName;
        listener = progressListener;
    }

    @Override
    public void run() {
        try {
            // Kind 22 reads sample info from the pool; other kinds go through PluginFactory.
            Annotation an =
                    loader.kind == 22
                            ? SamplePool.getSampleInfo(path)
                            : PluginFactory.fromPath(path);

            // sampleInfo is assigned before loading, so it stays set even if loadSample throws.
            loader.sel.sampleInfo = an;

            loader.sel.patch = sampler.SampleLoader.loadSample(an, listener);

            if (FileBrowserDialog.autoPreview) {
                loader.engine.play(loader.sel.patch);
            }
        } catch (Exception e) {
            loader.owner.sendErrorMessage("Unable to load Sample '" + path + "'!", e);
        } finally {
            loader.owner.progressDrawer.dismissDialog();
        }
    }
}
