/*
 * Dialog button handler that marks the stored pitch as set in the note state. It then repopulates
 * the parent listener's slot list for its track, so the list is rebuilt after the note state
 * changes.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import app.midi.NoteState;

class ListItemConfirmListener implements DialogInterface.OnClickListener {

    final EditorSlotClickListener parent;
    final NoteState noteState;
    final int pitch;

    ListItemConfirmListener(EditorSlotClickListener p, NoteState ns, int pch) {
        parent = p;
        noteState = ns;
        pitch = pch;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        noteState.set(pitch, true);

        BaseEditorActivity o = parent.owner;
        o.populateSlotList(parent.listView, parent.track);
    }
}
