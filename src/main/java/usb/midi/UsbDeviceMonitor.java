/*
 * Watches the system USB device list from a low-priority background thread, queues each newly seen
 * device for which DeviceMapper.findMatches returns a non-empty result, and asks the system for
 * permission to use queued devices one at a time. A broadcast receiver handles each permission
 * reply: on a grant it records the device in grantedDevices and runs the attach listener as a
 * background task, then clears permissionInFlight so the scan thread may issue the next request.
 * When a known device leaves the list, it is dropped from grantedDevices and, if it had been
 * granted, passed to the detach listener. stop() ends the thread and unregisters the receiver.
 */
package usb.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import app.display.IntentUtils;
import app.tasks.BackgroundTasks;
import events.ErrorListener;

/**
 * Connected USB device scanner.
 */
public final class UsbDeviceMonitor {
	// device names skipped while debouncing
	static HashSet<String> ignoredDevices = new HashSet<>(8);
	// when set, each new device is re-checked after a one second delay
	static boolean debounceEnabled = false;
	private final ScanThread scanner;
	/**
	 * Devices waiting for a permission request; pollDevices adds to it and the scan loop takes
	 * from it, both while holding this queue's lock.
	 */
	final Queue<UsbDevice> pendingDevices;
	/**
	 * Created by the scan thread on the first request, then reused by pointing it at each new
	 * device.
	 */
	PermissionReceiver permissionReceiver;
	/**
	 * Set by the scan loop when a request is issued and cleared by the receiver on the main
	 * thread, so it is volatile; while true, no new request is made.
	 */
	volatile boolean permissionInFlight;
	Context context;
	/**
	 * Device name to device for granted devices; the receiver writes it and pollDevices removes
	 * from it, each under this map's lock.
	 */
	final HashMap<String, UsbDevice> grantedDevices;
	
	public UsbDeviceMonitor(Context context, UsbManager usbManager, ErrorListener listener, AttachListener attachListener, DetachListener detachListener) {
		this.context = context;
		pendingDevices = new LinkedList<>();
		permissionInFlight = false;
		grantedDevices = new HashMap<>();
		scanner = new ScanThread(context, usbManager, listener, attachListener, detachListener);
		scanner.setPriority(Thread.MIN_PRIORITY);
		scanner.start();
	}
	
	public static void ignoreDevice(String name) {
		ignoredDevices.add(name);
	}

	public static void unignoreDevice(String name) {
		ignoredDevices.remove(name);
	}

	public void releasePermissionLock() {
		permissionInFlight = false;
	}
	
	/**
	 * Blocks the caller until the scan thread exits, which can take a full poll plus its
	 * one-second sleep; interrupts are ignored and waiting goes on.
	 */
	public void stop() {
		scanner.stopped = true;
		
		if (permissionReceiver != null) {
			context.unregisterReceiver(permissionReceiver);
		}
		
		// Wait for the scan thread to finish.
		while (scanner.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
		permissionReceiver = null;
	}

	final class PermissionReceiver extends BroadcastReceiver {
		private String deviceName;
		private UsbDevice device;
		private final AttachListener attachHandler;

		public PermissionReceiver(String deviceName, UsbDevice device, AttachListener attachHandler) {
			this.deviceName = deviceName;
			this.device = device;
			this.attachHandler = attachHandler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only replies carrying the action used for the PendingIntent are handled.
			if ("com.jalvilix.usbmidi.USB_PERMISSION_GRANTED_ACTION".equals(intent.getAction())) {
				// A missing permission extra counts as denied.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && (attachHandler != null)) {
					if (device != null) {
						synchronized (grantedDevices) {
							grantedDevices.put(deviceName, device);
						}
						// The attach opens and probes the device and pauses, so it runs on the
						// loading queue, as a detach does, and the main thread returns at once.
						final UsbDevice grantedDevice = device;
						BackgroundTasks.submit(3, new Runnable() {
							@Override
							public void run() {
								attachHandler.onDeviceAttached(grantedDevice);
							}
						});
					}
				}

				// Released for denials as well as grants, so a refused device does not stall the
				// queue.
				releasePermissionLock();
			}
		}
	}

	final class ScanThread extends Thread {
		/**
		 * Names seen in earlier polls; a name is compared against the current list on every poll.
		 */
		private Set<String> knownDevices;
		/**
		 * Scratch set for names that vanished in this poll, emptied at the end of each poll.
		 */
		private Set<String> removedDevices;
		private Context context;
		private UsbManager usbManager;
		private ErrorListener midiListener;
		private AttachListener attachHandler;
		private DetachListener detachHandler;
		volatile boolean stopped;
		private List<UsbDeviceFilter> filters;
		
		ScanThread(Context context, UsbManager usbManager, ErrorListener midiListener, AttachListener attachHandler, DetachListener detachHandler) {
			this.context = context;
			this.usbManager = usbManager;
			this.midiListener = midiListener;
			this.attachHandler = attachHandler;
			this.detachHandler = detachHandler;
			
			knownDevices = new HashSet<>();
			removedDevices = new HashSet<>();
			
			stopped = false;
			filters = UsbDeviceFilter.loadFilters(context);
		}

		/**
		 * Returns true when the debounce slept, letting run() skip its own one-second wait.
		 */
		synchronized boolean pollDevices() {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			boolean options = false;
			
			for (String deviceName : deviceList.keySet()) {
				if (removedDevices.contains(deviceName)) {
					continue;
				}
				
				// The one-second wait runs for every listed device on every poll, known ones
				// included, so a poll over three devices sleeps three seconds; a device that was
				// ignored or has meanwhile vanished is skipped.
				if (UsbDeviceMonitor.debounceEnabled) {
					try {
						Thread.sleep(1000);
						options = true;
					} catch (InterruptedException ex) { }
					
					if (UsbDeviceMonitor.ignoredDevices.contains(deviceName) || !usbManager.getDeviceList().containsKey(deviceName)) {
						continue;
					}
				}
				
				// The name is recorded before matching, so a device that fails the filters is not
				// checked again until it disappears and reappears.
				if (!knownDevices.contains(deviceName)) {
					knownDevices.add(deviceName);
					UsbDevice device = deviceList.get(deviceName);
					
					if (DeviceMapper.findMatches(device, filters).size() > 0) {
						// Queue the new device for a permission request.
						synchronized (pendingDevices) {
							pendingDevices.add(device);
						}
					}
				}
			}
			
			for (String deviceName : knownDevices) {
				if (!deviceList.containsKey(deviceName)) {
					removedDevices.add(deviceName);
					UsbDevice device;
					synchronized (grantedDevices) {
						device = grantedDevices.remove(deviceName);
					}
					
					if (device != null) {
						// Called on this scan thread, only for devices that had been granted.
						detachHandler.onDeviceDetached(device);
					}
				}
			}
			
			// Removal waits until after the loop, since changing knownDevices while iterating it
			// would throw ConcurrentModificationException.
			knownDevices.removeAll(removedDevices);
			removedDevices.clear();
			
			return options;
		}

		@Override
		public void run() {
			super.run();
			
			while (!stopped) {
				boolean options;
				
				try {
					options = pollDevices();
				} catch (Exception ex) {
					// Any exception during a poll ends the loop for good.
					stopped = true;
					continue;
				}
				
				// Request permission for the next queued device, one at a time.
				synchronized (pendingDevices) {
					if (!pendingDevices.isEmpty() && !permissionInFlight) {
						permissionInFlight = true;
						UsbDevice device = pendingDevices.remove();
						final String permissionName = "com.jalvilix.usbmidi.USB_PERMISSION_GRANTED_ACTION";
						// FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the
						// broadcast it sends back.
						PendingIntent permissionIntent = PendingIntent
								.getBroadcast(context, 0, IntentUtils.createPackageIntent(permissionName, context), PendingIntent.FLAG_MUTABLE);
						
						if (permissionReceiver == null) {
							permissionReceiver = new PermissionReceiver(device.getDeviceName(), device, attachHandler);
							
							// The registerReceiver overload taking an export flag exists from API
							// 33; RECEIVER_NOT_EXPORTED keeps the receiver from being reached by
							// other apps.
							if (Build.VERSION.SDK_INT >= 33) {
								context.registerReceiver(permissionReceiver, IntentUtils.createIntentFilter(permissionName),
										Context.RECEIVER_NOT_EXPORTED);
							} else {
								context.registerReceiver(permissionReceiver, IntentUtils.createIntentFilter(permissionName));
							}
						} else {
							// Retargeting the shared receiver works because only one request is
							// outstanding at a time.
							permissionReceiver.device = device;
							permissionReceiver.deviceName = device.getDeviceName();
						}
						
						try {
							usbManager.requestPermission(device, permissionIntent);
						} catch (Exception ex) {
							midiListener.onError(new RuntimeException("ERROR: Unable to request permission for USB device (" + ex.getMessage() + ")", ex));
						}
					}
				}
				
				// When the debounce already slept, the next poll starts at once.
				if (!options) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}
}
