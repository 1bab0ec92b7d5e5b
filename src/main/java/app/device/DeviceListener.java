package app.device;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
	/**
	 * Receives a discovered device together with its name, which may be null.
	 */
	void onDeviceFound (BluetoothDevice device, String name);
}
