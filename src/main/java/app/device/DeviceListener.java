package app.device;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
	/**
	 * Receives a discovered device together with its address string.
	 */
	void onDevice (BluetoothDevice device, String address);
}
