/*
 * Background job that loads a resolved sample set into the loader's track and records the slot as
 * last loaded. It stores the path in BaseEditorActivity.pendingText and, when auto preview is on,
 * updates the slot's instrument with 127. It then finishes the sample set. Errors are reported
 * with the path, and the progress dialog is always dismissed.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import app.ui.StatusListener;

class SampleSetLoadTask implements Runnable {

    final SampleSetLoader loader;
    final Annotation an;
    final boolean updateProgress;
    final StatusListener listener;
    final String path;

    SampleSetLoadTask(SampleSetLoader l, Annotation resolvedPath, boolean isConvert, StatusListener progressListener, String fileName) {
        loader = l;
        an = resolvedPath;
        updateProgress = isConvert;
        listener = progressListener;
        path = fileName;
    }

    @Override
    public void run() {
        try {
            loader.track.loadTrack(an, updateProgress ? listener : null);

            loader.owner.state.setLastLoaded(loader.slot);

            BaseEditorActivity.pendingText = path;

            if (FileBrowserDialog.autoPreview) {
                loader.owner.state.updateInstrument(loader.slot, (byte) 127, false);
            }

            // finishSampleSet runs last and is skipped if any earlier step throws.
            loader.owner.state.finishSampleSet();
        } catch (Exception e) {
            loader.owner.sendErrorMessage("Unable to load Sample '" + path + "'!", e);
        } finally {
            loader.owner.progressDrawer.dismissDialog();
        }
    }
}
