/*
 * Receives progress reports from PreferenceChecker. While the checker is enabled, it posts a label
 * update to the check box, so the text is set on the view's UI thread whatever thread reports the
 * progress.
 */
package com.jalvilix.gstompercommon;

import android.content.res.Resources;
import android.widget.CheckBox;
import prefs.PreferenceChecker;

class ProgressTextUpdater implements PreferenceChecker.ProgressListener {
    final SettingsScreenBase screen;
    final CheckBox checkBox;
    final Resources resources;

    ProgressTextUpdater(SettingsScreenBase screen, CheckBox earlyNoteOffCheckBox, Resources resources) {
        this.screen = screen;
        this.checkBox = earlyNoteOffCheckBox;
        this.resources = resources;
    }

    @Override
    public void onProgress(int progress) {
        if (PreferenceChecker.isEnabled()) {
            checkBox.post(new ProgressTextRunnable(this, progress));
        }
    }
}
