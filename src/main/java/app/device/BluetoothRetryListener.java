/*
 * Handles OK on a Bluetooth prompt by calling openBluetoothDevice2 with ignoreErrors true, which
 * skips the prompt and goes to the device-limit check and the open.
 */
package app.device;

import android.content.DialogInterface;

// Opens the prompted Bluetooth device: MidiDeviceManager.openBluetoothDevice2
class BluetoothRetryListener implements DialogInterface.OnClickListener {
    final BluetoothPromptTask task;

    BluetoothRetryListener(BluetoothPromptTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MidiDeviceManager.openBluetoothDevice2(task.device, task.fallbackName, task.context, true);
    }
}
