/*
 * Shows a non-cancelable dialog asking whether to connect a discovered Bluetooth MIDI device.
 * MidiDeviceManager.openBluetoothDevice2 posts it to the main-thread handler in its prompt phase,
 * with ignoreErrors false. OK hands the task to BluetoothRetryListener, which calls
 * openBluetoothDevice2 again with ignoreErrors true to do the actual open. While visible, the
 * dialog is stored in MidiDeviceManager.promptDialogs under the device address, so other code can
 * dismiss it.
 */
package app.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import res.R;

// Bluetooth equivalent of MidiPromptTask
class BluetoothPromptTask implements Runnable {
    /**
     * Key for promptDialogs. It is the same address that openBluetoothDevice2 already added to the
     * ignored set.
     */
    final String address;
    final String name;
    final BluetoothDevice device;
    /**
     * Carried so that the retry call can pick the name again when the device reports no name of
     * its own.
     */
    final String fallbackName;
    final Context context;

    BluetoothPromptTask(String address, String name, BluetoothDevice device, String fallbackName,
                        Context context) {
        this.address = address;
        this.name = name;
        this.device = device;
        this.fallbackName = fallbackName;
        this.context = context;
    }

    @Override
    public void run() {
        AlertDialog.Builder adlog = new ExtendedAlertBuilder(MidiDeviceManager.activity)
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Added on show and removed on dismiss, so the map only holds prompts that
                        // are currently on screen.
                        MidiDeviceManager.promptDialogs.put(address, dialog);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MidiDeviceManager.promptDialogs.remove(address);
                    }
                });

        adlog.setTitle(MidiDeviceManager.activity.getString(R.string.bluetooth_prompt_title))
                .setMessage(MidiDeviceManager.activity.getString(R.string.bluetooth_prompt_message, this.name, AppSettings.languageCode))
                .setCancelable(false)

                .setPositiveButton(MidiDeviceManager.activity.getString(R.string.ok), new BluetoothRetryListener(this))

                .setNegativeButton(MidiDeviceManager.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. The address stays in the ignored set, so the
                    // device is not offered again until removeIgnored runs.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })

                .show();
    }
}
