/*
 * Handles a choice in a slot's dialog list for one note state of a MIDI track, then has the owning
 * editor rebuild the slot list and the dialog button. Items are split by two offsets into value
 * choices, pitch choices and the mark and reset items.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ListView;
import app.audio.util.PercussionNames;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;
import app.midi.MidiTrack;
import app.midi.NoteState;

class EditorSlotClickListener implements DialogInterface.OnClickListener {

    final BaseEditorActivity owner;
    final MidiTrack track;
    final int index;
    final int offset;
    final Resources resources;
    final String trackName;
    final ListView listView;
    final int fallbackOffset;

    EditorSlotClickListener(BaseEditorActivity o, MidiTrack t, int i, int offs, Resources res, String name, ListView ev, int fbOffs) {
        owner = o;
        track = t;
        index = i;
        offset = offs;
        resources = res;
        trackName = name;
        listView = ev;
        fallbackOffset = fbOffs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final NoteState[] states = track.noteStates;
        final NoteState ns = states[index];
        final int et = track.eventTypes[index];

        // Items from offset up choose a value: which minus offset, e.g. which 7 with offset 4
        // gives 3, passed to set with false.
        if (which >= offset) {
            int wh = which - offset;

            ns.set(wh, false);

            // Only event type 9 asks the user to confirm; ListItemConfirmListener gets the note
            // state and the same value.
            if (et == 9) {
                new ExtendedAlertBuilder(owner.activity)
                        .setTitle(resources.getString(R.string.eventTypeTitle))
                        .setMessage(resources.getString(R.string.eventTypeMessage, trackName, PercussionNames.formatTwoDigitNumber(et)))
                        .setPositiveButton(resources.getString(R.string.eventTypeYesButton), new ListItemConfirmListener(this, ns, wh))
                        .setNegativeButton(resources.getString(R.string.eventTypeNoButton), DialogUtils.cancelListener)
                        .show();
            }
        } else {
            // Below offset, items from fallbackOffset up set the pitch to which minus
            // fallbackOffset; lower down, item 1 marks the state and any other item resets it.
            if (which >= fallbackOffset) {
                ns.setPitch(which - fallbackOffset);
            } else if (which == 1) {
                ns.mark();
            } else {
                ns.reset();
            }
        }

        // Runs after every branch, also while the confirm dialog is open, so the list already
        // shows the value set above.
        owner.populateSlotList(listView, track);
        owner.updateDialogButton(track);
    }
}
