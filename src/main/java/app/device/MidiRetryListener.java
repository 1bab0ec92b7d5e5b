/*
 * Handles OK on a MIDI prompt by calling openMidiDevice with ignoreErrors true, which skips
 * filtering and goes to the limit check and the open.
 */
package app.device;

import android.content.DialogInterface;

// Opens the prompted device: MidiDeviceManager.openMidiDevice
class MidiRetryListener implements DialogInterface.OnClickListener {
    final MidiPromptTask task;

    MidiRetryListener(MidiPromptTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MidiDeviceManager.openMidiDevice(task.info, task.context, true);
    }
}
