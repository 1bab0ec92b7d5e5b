/*
 * Keeps a static list of opened USB MIDI devices and connects a UsbDeviceMonitor to attach and
 * detach handlers that fill and empty it. init stores the activity and listeners and creates a
 * main-thread Handler; only when no monitor exists does it build the handlers and start scanning.
 * An attach opens the granted device, probes it through DeviceMapper for at most one instrument
 * and one bank, names it, adds it to the list and reports it, posting alerts and toasts to the
 * main thread through the Handler. A detach runs as a background task that reports, releases and
 * removes the matching holders. shutdown stops the monitor, optionally releases every device and
 * clears all listeners.
 */
package usb.midi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.collections.ObjectList;
import app.device.MidiDeviceManager;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.HandlerFactory;
import events.ErrorListener;
import events.PanelListener;
import app.res.R;
import app.tasks.BackgroundTasks;
import app.util.TextSpacing;

/**
 * This class manages USB MIDI devices.
 */
@SuppressLint("StaticFieldLeak")
public final class UsbMidiManager {
	static Activity activity;
	static PanelListener connectionHandler;
	static UsbDetachListener removalListener;
	static UsbAttachListener deviceListener;
	/**
	 * Changed only while holding its own lock, in attach, detach and shutdown.
	 */
	static ObjectList<UsbMidiHolder> devices = new ObjectList<>(UsbMidiHolder.class, 8);
	static AttachListener attachHandler = null;
	static DetachListener detachHandler = null;
	/**
	 * Non-null between init and shutdown; its presence keeps a second init from starting another
	 * scan thread.
	 */
	private static UsbDeviceMonitor monitor = null;
	static ErrorListener midiListener = null;
	/**
	 * Null before init and after shutdown, and then showToast drops its messages.
	 */
	static Handler handler;
	
	static boolean showAttachDialog = false;
	
	/**
	 * Toasts are posted to the main thread because callers run on background threads.
	 */
	static void showToast(Context context, String message) {
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Reads the backing array directly; valid indexes run from 0 to getDeviceCount() - 1.
	 */
	public static UsbMidiHolder getDevice(int deviceIndex) {
		return devices.items[deviceIndex];
	}
	
	/**
	 * With attach dialogs on and API 23 or later, devices counted by MidiDeviceManager share the
	 * limit of 2: one USB holder plus one such device already gives 2, so the next attach is
	 * refused.
	 */
	static int getMaxDevices() {
		if (showAttachDialog && Build.VERSION.SDK_INT >= 23) {
			return getDeviceCount() + MidiDeviceManager.deviceCount();
		} else {
			return getDeviceCount();
		}
	}
	
	public static int getDeviceCount() {
		return devices.size;
	}
	
	/**
	 * The monitor is stopped first, so scanning ends and the permission receiver is unregistered
	 * before the list is emptied.
	 */
	public static void shutdown(boolean cleanupDevices) {
		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}
		
		synchronized (devices) {
		if (cleanupDevices && (devices.size > 0)) {
			for (int index = 0; index < devices.size; index++) {
				((UsbMidiHolder[])devices.items)[index].release(false);
			}
			
			devices.clear();
		}
		}
		
		// Every static reference is dropped, so init must run again before further use.
		attachHandler = null;
		detachHandler = null;
 		deviceListener = null;
		removalListener = null;
		connectionHandler = null;
		handler = null;
		activity = null;
	}
	
	/**
	 * Also turns on the monitor's one-second debounce and widens the count used by getMaxDevices.
	 */
	public static void enableAttachDialogs() {
		showAttachDialog = true;
		UsbDeviceMonitor.debounceEnabled = true;
	}

	public static void init(Context context, Activity activity, PanelListener connectionHandler, ErrorListener midiListener, UsbAttachListener deviceListener, UsbDetachListener removalListener) {
		UsbMidiManager.activity = activity;
		UsbMidiManager.midiListener = midiListener;
		UsbMidiManager.deviceListener = deviceListener;
		UsbMidiManager.removalListener = removalListener;
		
		if (handler == null) {
			handler = HandlerFactory.newMainHandler();
		}
		
		// Because of this check, connectionHandler is only set on the first call after startup or
		// shutdown, while the activity and listeners are replaced on every call.
		if (monitor == null) {
			UsbMidiManager.connectionHandler = connectionHandler;
			UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			attachHandler = new AttachHandler(usbManager, context);
			detachHandler = new DetachHandler(context);
			monitor = new UsbDeviceMonitor(context, usbManager, midiListener, attachHandler, detachHandler);
		}
	}
	
	static final class AttachHandler implements AttachListener {
		private final UsbManager usbManager;
		private final Context context;

		public AttachHandler(UsbManager usbMgr, Context mainContext) {
			usbManager = usbMgr;
			context = mainContext;
		}
		
		@Override
		public synchronized void onDeviceAttached(final UsbDevice device) {
			if (UsbMidiManager.getMaxDevices() >= 2) {
				UsbMidiManager.handler.post(new Runnable() {
					@Override
					public void run() {
						new ExtendedAlertBuilder(activity)
							.setTitle(activity.getString(R.string.p,
									2))
							.setMessage(activity.getString(R.string.o,
									2))
							.setIcon(R.drawable.a)
							.setCancelable(false)
							.setPositiveButton(activity.getString(R.string.q),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) { }
									}
							)
							.show();
					}
				});
				
				return;
			}

			final UsbMidiHolder device1 = new UsbMidiHolder();
			device1.device = device;
			device1.connection = usbManager.openDevice(device);
			
			// openDevice gives null when the device cannot be opened; an alert is shown and
			// nothing is added.
			if (device1.connection == null) {
				UsbMidiManager.handler.post(new Runnable() {
					@Override
					public void run() {
						new ExtendedAlertBuilder(activity)
							.setTitle(activity.getString(R.string.v))
							.setMessage(activity.getString(R.string.u,
									device.getDeviceName(),
									AppSettings.languageCode))
							.setIcon(R.drawable.a)
							.setCancelable(false)
							.setPositiveButton(activity.getString(R.string.q),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) { }
									}
							)
							.show();
					}
				});
				
				return;
			}
			
			// Filters are reloaded from resources on every attach.
			List<UsbDeviceFilter> filters = UsbDeviceFilter.loadFilters(context);
			
			if (connectionHandler != null) {
				Set<InstrumentInfo> instruments = DeviceMapper.findInstruments(device, device1.connection, filters, connectionHandler);
				
				if (instruments.size() > 0) {
					// Which instrument comes first depends on the set's iteration order; the
					// others are released so that only the kept one stays open.
					InstrumentInfo[] instrumentInfo = instruments.toArray(new InstrumentInfo[instruments.size()]);
					//retain only the first instrument
					device1.instrument = instrumentInfo[0];
					
					if (instrumentInfo.length > 1) {
						//release the rest of them
						for (int i = 1; i < instrumentInfo.length; i++) {
							instrumentInfo[i].release();
						}
					}
				}
			}
			
			Set<UsbMidiOutput> banks = DeviceMapper.findBanks(device, device1.connection, filters);
			
			if (banks.size() > 0) {
				UsbMidiOutput[] bankInfo = banks.toArray(new UsbMidiOutput[banks.size()]);
				//retain only the first bank
				device1.bank = bankInfo[0];
				
				for (int i = 1; i < bankInfo.length; i++) {
					//release the rest of them
					bankInfo[i].release();
				}
			}
	
			// describe may give null, and the toast below then falls back to the system device
			// name.
			device1.name = DeviceMapper.describe(device, device1.connection);
			device1.name = TextSpacing.abbreviate(device1.name, 50, "...");
			//incorporate the newly attached MIDI device into the device list
			synchronized (devices) {
				// Taken under the same lock that detach and shutdown use.
				devices.add(device1);
			}
			
			BackgroundTasks.pause(600L);
			
			String deviceName = device1.name != null ? device1.name : device.getDeviceName();
			showToast(context, "USB MIDI device '" + deviceName + "' has been attached.");
			
			if (showAttachDialog) {
				final String deviceName2 = deviceName;
				UsbMidiManager.handler.post(new Runnable() {
					@Override
					public void run() {
						new ExtendedAlertBuilder(activity)
							.setTitle(activity.getString(R.string.t))
							.setMessage(activity.getString(R.string.s, deviceName2))
							.setCancelable(false)
							.setPositiveButton(activity.getString(R.string.q),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) { }
									}
							)
							.show();
					}
				});
			}
			
			// Called on this background thread, not the main thread.
			deviceListener.onAttach(device1);
			
			//Warn once the device limit has been reached
			if (UsbMidiManager.getMaxDevices() >= 2) {
				UsbMidiManager.handler.post(new Runnable() {
					@Override
					public void run() {
						new ExtendedAlertBuilder(activity)
							.setTitle(activity.getString(R.string.n))
							.setMessage(activity.getString(R.string.m,
									Integer.valueOf(2), AppSettings.languageCode))
							.setIcon(R.drawable.a)
							.setCancelable(false)
							.setPositiveButton(activity.getString(R.string.q),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) { }
									}
							)
							.show();
					}
				});
			}
		}
	}

	static final class DetachHandler implements DetachListener {
		private final Context context;

		public DetachHandler(Context mainContext) {
			context = mainContext;
		}

		@Override
		public synchronized void onDeviceDetached(final UsbDevice device) {
			BackgroundTasks.submit(3, new Runnable() {
				@Override
				public void run() {
					String deviceName = null;
					
					synchronized (devices) {
					if (devices.size > 0) {
						// Holders are collected first, since removing during the index loop would
						// shift the remaining items.
						ArrayList<UsbMidiHolder> removedDevices = new ArrayList<>();
						
						for (int index = 0; index < devices.size; index++) {
							// Matching by identity holds because the monitor passes the same
							// UsbDevice object to attach and, from grantedDevices, to detach.
							if (((UsbMidiHolder[])devices.items)[index].device == device) {
								removedDevices.add(((UsbMidiHolder[])devices.items)[index]);
							}
						}
						
						for (UsbMidiHolder removedDevice : removedDevices) {
							// The listener sees the holder before it is released and removed.
							UsbMidiManager.removalListener.onDetach(removedDevice);
							deviceName = removedDevice.getName();
							removedDevice.release(true);
							//remove detached MIDI device from the device list
							devices.remove(removedDevice);
						}
					}
					}
					
					// Falls back when no holder matched, for example a device refused at the limit
					// or one that failed to open.
					deviceName = deviceName != null ? deviceName : device.getDeviceName();
					showToast(context, "USB MIDI device '" + deviceName + "' has been detached.");
				}
			});
		}
	}
}
