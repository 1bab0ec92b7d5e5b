/*
 * Posted 50 ms after a mode 2 apply. It calls onCopyDone only if the sequencer is not busy and a
 * listener was given. It then shows the pattern-copied destination dialog, or a long toast when
 * showDestDlgOnSceneCopy is false.
 */
package com.jalvilix.gstompercommon;

import android.widget.Toast;
import app.display.Prefs;

class CopyFailureToastRunnable implements Runnable {
    final ApplyOptionsListener outer;

    CopyFailureToastRunnable(ApplyOptionsListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.owner.sequencer.isBusy() && outer.listener != null) {
            outer.listener.onCopyDone();
        }
        Prefs.Reader prefs = Prefs.getDefaultPrefs(outer.owner.activity);
        if (prefs.getBoolean("showDestDlgOnSceneCopy", true)) {
            PatternDialogBase.showDestinationDialog(outer.owner.activity, outer.title, outer.resources.getString(StringIds.patternCopiedFormat, outer.name), "showDestDlgOnSceneCopy");
        } else {
            Toast.makeText(outer.owner.activity, outer.resources.getString(StringIds.patternCopiedToast, outer.name), Toast.LENGTH_LONG).show();
        }
    }
}
