/*
 * Applies a route to every bank or line of the confirmed section, then rebinds the sound list so
 * it shows the result.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.sequencer.EmulatorCore;
import app.midi.NoteKey;

class BulkApplyPositiveListener implements DialogInterface.OnClickListener {
    final BulkApplyClickListener clickListener;

    BulkApplyPositiveListener(BulkApplyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A single empty NoteKey is shared by every applyRoute call made during this click.
        NoteKey noteKey = new NoteKey();

        // Only sections 1 and 2 apply anything, and any other section goes straight to the rebind.
        // Each first applies with index -1, then with every index, e.g. a pageSize of 4 gives
        // calls with -1, 0, 1, 2 and 3.
        switch (clickListener.section) {
            case 1:
                clickListener.screen.applyRoute(clickListener.section, -1, noteKey);
                for (int bank = 0; bank < EmulatorCore.pageSize; bank++) {
                    clickListener.screen.applyRoute(clickListener.section, bank, noteKey);
                }
                break;
            case 2:
                clickListener.screen.applyRoute(clickListener.section, -1, noteKey);
                for (int line = 0; line < EmulatorCore.lineCount; line++) {
                    clickListener.screen.applyRoute(clickListener.section, line, noteKey);
                }
        }
        clickListener.screen.bindSoundList(clickListener.list, clickListener.section);
    }
}
