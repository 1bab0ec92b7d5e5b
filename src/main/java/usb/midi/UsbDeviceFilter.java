package usb.midi;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.res.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class describes a USB device filter. Used for matching device IDs in xml/a.xml.
 */
public final class UsbDeviceFilter {
	/**
	 * A value of -1 in any of these fields is a wildcard. parseFilter stores -1 for every
	 * attribute the entry leaves out.
	 */
	private final int vendorId;
	private final int productId;
	private final int deviceClass;
	private final int deviceSubclass;
	private final int deviceProtocol;
	
	public UsbDeviceFilter(int vid, int pid, int clasz, int subclass, int protocol) {
		vendorId = vid;
		productId = pid;
		deviceClass = clasz;
		deviceSubclass = subclass;
		deviceProtocol = protocol;
	}

	/**
	 * Loads all {@link UsbDeviceFilter}s, as defined in xml/a.xml.
	 * 
	 * @param context the application's {@link Context}.
	 * @return an unmodifiable {@link List} of all entries that carry at least
	 *         one filter attribute.
	 */
	public static List<UsbDeviceFilter> loadFilters(Context context) {
		// The parser yields a new event on each next(), and parseFilter is called for every event.
		// Only START_TAG events have attributes. For any other event, getAttributeCount() returns
		// -1, so parseFilter returns null.
		XmlResourceParser parser = context.getResources().getXml(R.xml.a);
		List<UsbDeviceFilter> filters = new ArrayList<UsbDeviceFilter>();
		
		try {
			while (true) {
				int eventType = parser.next();
				UsbDeviceFilter filter = UsbDeviceFilter.parseFilter(parser);
				
				if (filter != null) {
					filters.add(filter);
				}
				
				// END_DOCUMENT carries no attributes, so parsing it before the break adds nothing
				// and loses nothing.
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			parser.close();
		}
		
		// A parse or read error ends loading early, and the filters read before it are still
		// returned.
		return Collections.unmodifiableList(filters);
	}
	
	/**
	 * Each field is compared on its own. Example: a filter with class 1, subclass 3 and protocol
	 * -1 matches (1,3,0) and (1,3,2), but not (1,2,0).
	 */
	private boolean matchesClass(int clasz, int subclass, int protocol) {
		return ((deviceClass == -1 || clasz == deviceClass) &&
				(deviceSubclass == -1 || subclass == deviceSubclass) &&
				(deviceProtocol == -1 || protocol == deviceProtocol));
	}
	
	public static UsbDeviceFilter parseFilter(XmlPullParser parser) {
		int vendor = -1;
		int product = -1;
		int clasz = -1;
		int subclass = -1;
		int protocol = -1;
		
		int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			// Every attribute value must be a decimal integer, including attributes whose names
			// are not recognised. Any other value throws NumberFormatException, which loadFilters
			// does not catch.
			int value = Integer.parseInt(parser.getAttributeValue(i));
		
			if ("vendor-id".equals(name)) {
				vendor = value;
			} else if ("product-id".equals(name)) {
				product = value;
			} else if ("class".equals(name)) {
				clasz = value;
			} else if ("subclass".equals(name)) {
				subclass = value;
			} else if ("protocol".equals(name)) {
				protocol = value;
			}
		}
		
		// An entry with none of the five attributes, or with all of them set to -1, matches
		// anything, so it is dropped instead of kept as a match-all filter.
		if (vendor != -1 || product != -1 || clasz != -1 ||
				subclass != -1 || protocol != -1) {
			return new UsbDeviceFilter(vendor, product, clasz, subclass, protocol);
		}
		
		return null;
	}

	/**
	 * Does this {@link UsbDeviceFilter} match a detected {@link UsbDevice}?
	 * 
	 * @param device a detected USB device.
	 * @return <code>true</code> if {@link android.hardware.usb.UsbDevice} is matched by this
	 *         filter.
	 */
	public boolean matches(UsbDevice device) {
		// Vendor and product ids must match exactly when set. The class triple only has to match
		// the device itself or one of its interfaces.
		if (vendorId != -1 && device.getVendorId() != vendorId) {
			return false;
		}
		
		if (productId != -1 && device.getProductId() != productId) {
			return false;
		}
		
		// Check the device's own class attributes first, then those of each
		// of its interfaces.
		if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(),
				device.getDeviceProtocol())) {
			return true;
		}
		
		int count = device.getInterfaceCount();
		
		for (int i = 0; i < count; i++) {
			UsbInterface intf = device.getInterface(i);
			
			if (matchesClass(intf.getInterfaceClass(),
					intf.getInterfaceSubclass(),
					intf.getInterfaceProtocol())) {
				return true;
			}
		}
		
		return false;
	}
}
