/*
 * Confirms a percussion-channel line assignment. When the user answers yes, the chosen line is set
 * on the track's NoteState with the true flag, replacing the false flag ListItemClickListener set
 * before asking, and the same list and track are redrawn through the editor.
 */
package com.jalvilix.gstompercommon;

import android.content.DialogInterface;

import app.midi.NoteState;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final ListItemClickListener listener;
    final NoteState state;
    final int position;

    ConfirmClickListener(ListItemClickListener listener, NoteState state, int newSlot) {
        this.listener = listener;
        this.state = state;
        this.position = newSlot;
    }

    @Override
    public void onClick(DialogInterface dialog,int which)
    {
        state.set(position,true);
        listener.editor.refreshListView(listener.listView,listener.track);
    }
}
