package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import app.display.PermissionRequest;

import java.util.HashMap;

@TargetApi(23)
class GattConnectionTracker extends BluetoothGattCallback {
	/**
	 * Needed for the permission check on API 31 and later.
	 */
	Context context;

	/** Device addresses with connected services */
	private final HashMap<String, BluetoothGatt> connectedGatts = new HashMap<String, BluetoothGatt>();

	GattConnectionTracker (Context context) {
		this.context = context;
	}

	/** Disconnect and forget the connection for an address.
	 */
	@SuppressLint ("MissingPermission")
	private void disconnectAddress (String address) {
		// connectedGatts is guarded by its own monitor. It holds only GATTs whose service
		// discovery succeeded, keyed by device address.
		synchronized (connectedGatts) {
			BluetoothGatt gatt = connectedGatts.get (address);
			if (gatt != null) {
				// Without permission the GATT is neither closed nor removed, so it stays tracked.
				if (!hasBluetoothPermission ())
					return;
				gatt.disconnect ();
				gatt.close ();
				connectedGatts.remove (address);
			}
		}
	}


	/** Check the Bluetooth permission on Android 12 and later.
	 */
	boolean hasBluetoothPermission () {
		// From API 31 on, this checks permission code 5. Before that, no runtime permission is
		// checked.
		if (Build.VERSION.SDK_INT >= 31)
			return PermissionRequest.isPermissionGranted (5, context);
		return true;
	}

	/** Disconnect all GATT devices.
	 */
	@SuppressLint ("MissingPermission")
	void disconnectAll () {
		synchronized (connectedGatts) {
			for (BluetoothGatt gatt : connectedGatts.values ()) {
				// A missing permission returns before clear(), so every entry stays in the map.
				if (!hasBluetoothPermission ())
					return;
				gatt.disconnect ();
				gatt.close ();
			}
			connectedGatts.clear ();
		}
	}

	BluetoothGatt getGatt (BluetoothDevice device) {
		synchronized (connectedGatts) {
			return (BluetoothGatt) connectedGatts.get (device.getAddress ());
		}
	}

	/** Check whether the device is connected
	 *
	 *	@param device    device to check
	 *	@return true if the device is connected
	 */
	boolean isConnected (BluetoothDevice device) {
		synchronized (connectedGatts) {
			return connectedGatts.containsKey (device.getAddress ());
		}
	}

	//----------------------------------------------------------------------------

	/** Connection state changed.
	 *
	 *	@param gatt       service connection object
	 *	@param status     status
	 *	@param newState   new connection state
	 */
	@Override
	@SuppressLint ("MissingPermission")
	public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange (gatt, status, newState);

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// An address that is already tracked has finished discovery, so a repeated connected
			// event is ignored.
			if (isConnected (gatt.getDevice ()))
				return;
			if (!hasBluetoothPermission ())
				return;
			// Discovery is asynchronous. The GATT is stored only once onServicesDiscovered reports
			// success.
			if (!gatt.discoverServices ()) {
				// Service discovery could not be started.
				gatt.disconnect ();
				gatt.close ();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			disconnectAddress (gatt.getDevice ().getAddress ());
		}
	}

	/**  Device services discovered.
	 *
	 *	@param gatt       service connection object
	 *	@param status     status
	 */
	@Override
	@SuppressLint ("MissingPermission")
	public void onServicesDiscovered (BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		// A failed discovery closes the GATT and leaves it untracked.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (hasBluetoothPermission ()) {
				gatt.disconnect ();
				gatt.close ();
			}
			return;
		}
		String address = gatt.getDevice ().getAddress ();

		// Put it on the list for later disconnection.
		synchronized (connectedGatts) {
			connectedGatts.put (address, gatt);
		}
	}

}
