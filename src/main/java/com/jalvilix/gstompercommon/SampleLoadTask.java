/*
 * Background job that prepares the loader's track with a resolved sample. It passes the progress
 * listener only when a conversion dialog was opened. When auto preview is on it updates the slot's
 * instrument with 127 and false. Failures are reported with the path, and the progress dialog is
 * dismissed on every path.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import app.ui.StatusListener;

class SampleLoadTask implements Runnable {

    final SampleFileLoader loader;
    final Annotation an;
    final StatusListener listener;
    final String path;
    final boolean updateProgress;

    SampleLoadTask(SampleFileLoader l, Annotation resolvedPath, boolean isConvert, StatusListener progressListener, String fileName) {
        loader = l;
        an = resolvedPath;
        updateProgress = isConvert;
        listener = progressListener;
        path = fileName;
    }

    @Override
    public void run() {
        try {
            loader.track.prepareTrack(an, updateProgress ? listener : null);

            if (FileBrowserDialog.autoPreview) {
                loader.owner.state.updateInstrument(loader.slot, (byte) 127, false);
            }
        } catch (Exception e) {
            loader.owner.sendErrorMessage("Unable to load Sample '" + path + "'!", e);
        } finally {
            loader.owner.progressDrawer.dismissDialog();
        }
    }
}
