/*
 * File-browser callback for sample sets with two paths. A null path shows a no-file dialog whose
 * confirm button runs the stored callback. A non-null path is resolved through PluginFactory and
 * loaded by a SampleSetLoadTask submitted with argument 3, with progress shown only for kind 5
 * paths the pool has not loaded.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import app.audio.util.DeviceSupport;
import app.dialog.ExtendedAlertBuilder;
import app.filebrowser.FileBrowserDialog;
import app.dialog.DialogUtils;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.TrackEngine;
import sampler.SamplePool;
import app.tasks.BackgroundTasks;
import app.ui.ConfirmCallback;

class SampleSetLoader implements FileBrowserDialog.FileCallback {

    final BaseEditorActivity owner;
    final ConfirmCallback callback;
    final int kind;
    final TrackEngine track;
    final int slot;

    SampleSetLoader(BaseEditorActivity o, ConfirmCallback cb, int k, TrackEngine t, int s) {
        owner = o;
        callback = cb;
        kind = k;
        track = t;
        slot = s;
    }

    @Override
    public void accept(final String path) {
        // A null path gets a dialog instead of a load, and nothing is submitted.
        if (path == null) {
            Resources res = owner.activity.getResources();

            // The message argument is built as "Pattern Set, Pattern or Sound Set" when
            // DeviceSupport.isModeZeroPrimary() is true and as "Pattern or Sound Set" otherwise.
            // Non-breaking spaces keep each two-word name together.
            new ExtendedAlertBuilder(owner.activity)
                    .setTitle(res.getString(R.string.noFileTitle))
                    .setMessage(res.getString(R.string.noFileMessage,
                            new StringBuilder().append(DeviceSupport.isModeZeroPrimary() ? "Pattern\u00a0Set, " : "")
                                    .append("Pattern").append(" or ").append("Sound\u00a0Set").toString()))
                    .setPositiveButton(res.getString(R.string.confirmButton), new SampleSetErrorListener(this))
                    .setNegativeButton(res.getString(R.string.cancelButton), DialogUtils.cancelListener)
                    .show();
        } else {
            // Unlike the other loaders, kind 22 gets no special case here; every path goes through
            // PluginFactory.
            Annotation an = PluginFactory.fromPath(path);

            boolean isConvert = (kind == 5) && !SamplePool.isLoaded(an.path);

            if (isConvert) {
                owner.progressDrawer.showDeterminate(100);
            }

            SampleSetProgressListener listener = new SampleSetProgressListener(this);

            Runnable t = new SampleSetLoadTask(this, an, isConvert, listener, path);

            BackgroundTasks.submit(3, t);
        }
    }

}
