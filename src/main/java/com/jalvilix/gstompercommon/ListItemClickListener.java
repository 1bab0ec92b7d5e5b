/*
 * Turns a choice from showSlotPicker into a NoteState change for one MIDI track. Indexes at or
 * above splitIndex select a line with the false flag; on the percussion channel a question then
 * offers ConfirmClickListener to set the true flag. Indexes at or above secondaryBase set a pitch,
 * 1 marks the track, and anything lower resets it. Every choice redraws the list and the OK
 * button.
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

class ListItemClickListener implements DialogInterface.OnClickListener {

    final EditorActivityBase editor;
    final MidiTrack track;
    /**
     * Row index into the track's arrays, not a line number.
     */
    final int slot;
    final int splitIndex;
    final Resources resources;
    final String trackName;
    final ListView listView;
    final int secondaryBase;

    ListItemClickListener(EditorActivityBase editor, MidiTrack track, int slot, int splitIndex, Resources resources, String trackName, ListView listView, int secondaryBase) {
        this.editor = editor;
        this.track = track;
        this.slot = slot;
        this.splitIndex = splitIndex;
        this.resources = resources;
        this.trackName = trackName;
        this.listView = listView;
        this.secondaryBase = secondaryBase;
    }

    @Override
    public void onClick(DialogInterface dialog,int which)
    {
        NoteState noteState=track.noteStates[slot];
        int eventType=track.eventTypes[slot];
        int newSlot;

        if(which >= splitIndex){

            newSlot=which-splitIndex;
            noteState.set(newSlot,false);

            // Channel index 9 is the MIDI percussion channel.
            if(eventType==9)
            {
                new ExtendedAlertBuilder(editor.activity)
                        .setTitle(resources.getString(StringIds.drumChannelTitle))
                        .setMessage(resources.getString(StringIds.drumChannelMessage,trackName,PercussionNames.formatTwoDigitNumber(eventType)))
                        .setPositiveButton(resources.getString(StringIds.buttonYes),new ConfirmClickListener(this,noteState,newSlot))
                        .setNegativeButton(resources.getString(StringIds.drumChannelDecline),DialogUtils.cancelListener)
                        .show();
            }

        }
        else if(which>=secondaryBase)
            noteState.setPitch(which-secondaryBase);
        else if(which==1)
            noteState.mark();
        else
            noteState.reset();
        // Runs right away, so while the percussion question is open the list already shows the
        // false flag.
        editor.refreshListView(listView,track);
        editor.updateOkButton(track);
    }
}
