/*
 * Runs a confirmed mode 3 apply: it releases the owner's dialog, flushes the sequencer, applies
 * the stored flags through applyToAll, and calls toggleMode last.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    final ApplyOptionsListener outer;

    ConfirmDeleteClickListener(ApplyOptionsListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.owner.releaseDialog();
        outer.owner.sequencer.flushIfPaused();
        outer.owner.sequencer.applyToAll(outer.index, outer.flags);
        outer.owner.sequencer.toggleMode();
    }
}
