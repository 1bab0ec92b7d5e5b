/*
 * Sets the check box label to the progress string, formatted with the given progress value.
 */
package com.jalvilix.gstompercommon;

class ProgressTextRunnable implements Runnable {
    final ProgressTextUpdater updater;
    final int progress;

    ProgressTextRunnable(ProgressTextUpdater updater, int progress) {
        this.updater = updater;
        this.progress = progress;
    }

    @Override
    public void run() {
        updater.checkBox.setText(
                updater.resources.getString(StringIds.progressText, progress));
    }
}
