/*
 * Background job that puts a resolved sample into one row of an equalizer panel. It either
 * replaces the entry at the loader's index or creates a new entry when the index equals the row's
 * size. It previews the frame's source when auto preview is on, reports failures through the
 * owner, and dismisses the progress dialog on every path.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import plugin.Annotation;
import app.sequencer.EqualizerPanel;
import app.sequencer.Frame;
import app.ui.StatusListener;

class IndexedSampleLoadTask implements Runnable {

    final IndexedSampleLoader loader;
    final Annotation an;
    final boolean updateProgress;
    final StatusListener listener;
    final String path;

    IndexedSampleLoadTask(IndexedSampleLoader l, Annotation resolvedPath, boolean isConvert, StatusListener progressListener, String fileName) {
        loader = l;
        an = resolvedPath;
        updateProgress = isConvert;
        listener = progressListener;
        path = fileName;
    }

    @Override
    public void run() {
        try {
            final int index = loader.index;
            final EqualizerPanel panel = loader.panel;
            final int quantity = panel.blockLists[loader.row].size;
            // An index equal to the row's size points one past the last entry, so a new entry is
            // created instead of reading items[index]; for example, size 3 and index 3 gives isNew
            // true.
            boolean isNew = index == quantity;
            Frame elt = isNew ? panel.createEntry(loader.row) : panel.blockLists[loader.row].items[index];

            // The listener is passed only when the loader opened a progress dialog; otherwise null
            // is passed.
            elt.setPending(an, updateProgress ? listener : null);

            // Only a newly created entry is flushed after its pending sample is set.
            if (isNew) {
                elt.flush();
            }

            if (FileBrowserDialog.autoPreview) {
                loader.player.play(elt.frame.source);
            }
        } catch (Exception e) {
            loader.owner.sendErrorMessage("Unable to load Sample '" + path + "'!", e);
        } finally {
            loader.owner.progressDrawer.dismissDialog();
        }
    }
}
