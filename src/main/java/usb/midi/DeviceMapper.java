package usb.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import events.PanelListener;

/**
 * Finds the MIDI endpoints of a USB device that the filters accept: the bulk endpoints of its
 * MIDI streaming interfaces (audio class, subclass 3).
 */
final class DeviceMapper {

	// The filters that the device matches.
	static List<UsbDeviceFilter> findMatches(UsbDevice device, List<UsbDeviceFilter> filters) {
		List<UsbDeviceFilter> matches = new ArrayList<>();
		for (UsbDeviceFilter filter : filters) {
			if (filter.matches(device)) {
				matches.add(filter);
			}
		}
		return matches;
	}

	// One input per bulk IN endpoint; each forwards what the device plays to the listener.
	static Set<InstrumentInfo> findInstruments(UsbDevice device, UsbDeviceConnection connection, List<UsbDeviceFilter> filters, PanelListener listener) {
		Set<InstrumentInfo> instruments = new LinkedHashSet<>();
		for (UsbInterface intf : findInterfaces(device, filters)) {
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint endpoint = intf.getEndpoint(e);
				if (isBulk(endpoint, UsbConstants.USB_DIR_IN)) {
					instruments.add(new InstrumentInfo(connection, intf, endpoint, listener));
				}
			}
		}
		return instruments;
	}

	// One output per bulk OUT endpoint.
	static Set<UsbMidiOutput> findBanks(UsbDevice device, UsbDeviceConnection connection, List<UsbDeviceFilter> filters) {
		Set<UsbMidiOutput> outputs = new LinkedHashSet<>();
		for (UsbInterface intf : findInterfaces(device, filters)) {
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint endpoint = intf.getEndpoint(e);
				if (isBulk(endpoint, UsbConstants.USB_DIR_OUT)) {
					outputs.add(new UsbMidiOutput(connection, intf, endpoint));
				}
			}
		}
		return outputs;
	}

	// "Maker Product", or null when the device gives no product name.
	static String describe(UsbDevice device, UsbDeviceConnection connection) {
		String product = device.getProductName();
		if (product == null) {
			return null;
		}
		String maker = device.getManufacturerName();
		return maker != null ? maker + " " + product : product;
	}

	private static List<UsbInterface> findInterfaces(UsbDevice device, List<UsbDeviceFilter> filters) {
		List<UsbInterface> found = new ArrayList<>();
		if (findMatches(device, filters).isEmpty()) {
			return found;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && intf.getInterfaceSubclass() == 3) {
				found.add(intf);
			}
		}
		return found;
	}

	private static boolean isBulk(UsbEndpoint endpoint, int direction) {
		return endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction;
	}
}
