/*
 * File-browser callback that, unlike the other loaders, opens determinate progress
 * unconditionally. It leaves resolving the path to the SampleAssignTask it submits with argument
 * 3. That task gets a listener that forwards progress to the owner's drawer.
 */
package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import sampler.AudioChannelController;
import app.tasks.BackgroundTasks;

class SampleLoader implements FileBrowserDialog.FileCallback {

    final BaseEditorActivity owner;
    final int kind;
    final BaseEditorActivity.PendingSelection sel;
    final AudioChannelController engine;

    SampleLoader(BaseEditorActivity o, int k, BaseEditorActivity.PendingSelection p, AudioChannelController e) {
        owner = o;
        kind = k;
        sel = p;
        engine = e;
    }

    @Override
    public void accept(final String path) {
        owner.progressDrawer.showDeterminate(100);

        SampleLoadCallbackProgress listener = new SampleLoadCallbackProgress(this);

        Runnable t = new SampleAssignTask(this, path, listener);

        BackgroundTasks.submit(3, t);
    }
}
