/*
 * Shows the same non-cancelable connect prompt, using the Bluetooth prompt strings, for a device
 * reported by MidiManager. openMidiDevice posts it during its prompt phase. OK hands the task to
 * MidiRetryListener, which calls openMidiDevice again with ignoreErrors true to open the device.
 * While visible, the dialog sits in MidiDeviceManager.promptDialogs under the device id string,
 * which is the key detachDevice uses to dismiss it when the device disappears.
 */
package app.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.midi.MidiDeviceInfo;

import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import res.R;

// MIDI equivalent of BluetoothPromptTask
class MidiPromptTask implements Runnable {
    /**
     * String.valueOf of the MidiDeviceInfo id, matching the key detachDevice looks up.
     */
    final String id;
    final String displayName;
    final MidiDeviceInfo info;
    final Context context;

    MidiPromptTask(String id, String displayName, MidiDeviceInfo info, Context context) {
        this.id = id;
        this.displayName = displayName;
        this.info = info;
        this.context = context;
    }

    @Override
    public void run() {
        AlertDialog.Builder adlog = new ExtendedAlertBuilder(MidiDeviceManager.activity)
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Registered on show and removed on dismiss, so only visible prompts
                        // remain in the map.
                        MidiDeviceManager.promptDialogs.put(id, dialog);
                    }})
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MidiDeviceManager.promptDialogs.remove(id);
                    }});

        adlog.setTitle(MidiDeviceManager.activity.getString(R.string.bluetooth_prompt_title))
                .setMessage(MidiDeviceManager.activity.getString(R.string.bluetooth_prompt_message, displayName, AppSettings.languageCode))
                .setCancelable(false)

                .setPositiveButton(MidiDeviceManager.activity.getString(R.string.ok), new MidiRetryListener(this))

                .setNegativeButton(MidiDeviceManager.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. Any USB or Bluetooth ignore mark set before
                    // the prompt stays until detachDevice clears it.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })

                .show();
    }
}
