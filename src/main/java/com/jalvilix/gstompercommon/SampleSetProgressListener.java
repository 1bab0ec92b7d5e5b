/*
 * Progress listener for SampleSetLoader that forwards events to the owner's progress drawer: each
 * start adds 1, and each progress event sets the value directly.
 */
package com.jalvilix.gstompercommon;

import app.ui.StatusListener;

class SampleSetProgressListener implements StatusListener {

    final SampleSetLoader loader;

    SampleSetProgressListener(SampleSetLoader l) {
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
