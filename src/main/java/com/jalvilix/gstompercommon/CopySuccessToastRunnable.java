package com.jalvilix.gstompercommon;

import android.widget.Toast;
import app.display.Prefs;

/**
 * Posted 50 ms after a mode 0 apply. It calls onCopyDone only when a listener was given and the
 * sequencer has no sequence. It then shows a destination dialog or a toast, depending on
 * showDestDlgOnSceneCopy (default true).
 */
class CopySuccessToastRunnable implements Runnable {
    final ApplyOptionsListener outer;

    CopySuccessToastRunnable(ApplyOptionsListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.owner.sequencer.isBusy() && outer.listener != null) {
            outer.listener.onCopyDone();
        }
        Prefs.Reader prefs = Prefs.getDefaultPrefs(outer.owner.activity);
        if (prefs.getBoolean("showDestDlgOnSceneCopy", true)) {
            PatternDialogBase.showDestinationDialog(outer.owner.activity, outer.title, outer.resources.getString(StringIds.sceneCopiedFormat, outer.name), "showDestDlgOnSceneCopy");
        } else {
            Toast.makeText(outer.owner.activity, outer.resources.getString(StringIds.sceneCopiedToast, outer.name), Toast.LENGTH_LONG).show();
        }
    }
}
