/*
 * Progress listener that forwards an indexed sample load to the owner's progress drawer: each
 * start adds 1, and each progress event sets the value directly.
 */
package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

class IndexedSampleProgressListener implements StatusListener {

    final IndexedSampleLoader loader;

    IndexedSampleProgressListener(IndexedSampleLoader l) {
        loader = l;
    }

    @Override
    public void onStart() {
        loader.owner.progressDrawer.incrementProgress(1);
    }

    @Override
    public void onProgress(int i) {
        loader.owner.progressDrawer.setProgress(i);
    }
}
