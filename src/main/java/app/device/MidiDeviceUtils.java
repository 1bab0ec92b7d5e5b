/*
 * Static helpers that read the property bundle of a MidiDeviceInfo: the Bluetooth or USB device
 * object behind it, and a readable display name.
 */
package app.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;

@TargetApi(23)
public class MidiDeviceUtils {

    public static BluetoothDevice getBluetoothDevice(MidiDeviceInfo midiDevice) {
        BluetoothDevice result = null;

        Bundle props = midiDevice.getProperties();
        // A missing property gives null. A value of another type fails the cast, which is caught,
        // so null is returned as well.
        Object oBtDevice = props.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
        try {
            result = (BluetoothDevice)oBtDevice;
        } catch (ClassCastException ignored) {
        }

        return result;
    }

    public static UsbDevice getUsbDevice(MidiDeviceInfo midiDevice) {
        UsbDevice result = null;

        Bundle props = midiDevice.getProperties();
        // Same lookup and null handling as getBluetoothDevice, for the USB device property.
        Object oUsbDevice = props.get(MidiDeviceInfo.PROPERTY_USB_DEVICE);
        try {
            result = (UsbDevice)oUsbDevice;
        } catch (ClassCastException ignored) {
        }

        return result;
    }

    // Builds the device's display name from its manufacturer and model properties.
    public static String getDeviceDisplayName(MidiDeviceInfo devInfo) {
        final Bundle props = devInfo.getProperties();

        String mfr = props.getString("manufacturer");
        String mdl = props.getString("product");
        String name = props.getString("name");

        // Example: manufacturer M and product P give "M P"; only M gives "M <unknown model>"; only
        // P gives "<unknown brand> P"; neither gives the "name" property, which may itself be
        // null.
        if (mfr == null && mdl == null) {
            return name;
        }
        if (mfr != null && mdl != null) {
            return mfr + " " + mdl;
        }
        if (mfr != null) {
            return mfr + " <unknown model>";
        }
        if (mdl != null) {
            return "<unknown brand> " + mdl;
        }
        return "<unknown brand & model>";
    }
}
