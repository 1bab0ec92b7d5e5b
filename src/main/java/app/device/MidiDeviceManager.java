/*
 * Tracks MIDI devices reported by the Android MidiManager and by Bluetooth discovery, asks the
 * user before opening each new one, and keeps every opened device as a MidiDeviceHolder in a map
 * keyed by device id. init must run first: it sets the activity, the callbacks and the main-thread
 * handler that all dialogs, toasts and open results are posted through, then registers for device
 * events and replays the devices already connected. Each open runs in two phases: with
 * ignoreErrors false a prompt is posted; the prompt's OK calls the same method with true, which
 * checks the device limit, opens asynchronously and passes the result to attachDevice. Removals go
 * through detachDevice, and shutdown undoes init by clearing the shared static state.
 */
package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import android.util.SparseArray;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.BluetoothUtils;
import app.display.HandlerFactory;
import app.display.PermissionRequest;
import events.ErrorListener;
import midi.FeatureFlags;
import events.PanelListener;
import res.R;
import app.ui.ConfirmCallback;
import usb.midi.UsbDeviceMonitor;
import usb.midi.UsbMidiManager;
import app.util.TextSpacing;

/**
 * Manages MIDI device attach/detach and lifecycle (using MidiManager by android system's framework) for
 * the lifetime of the activity (calling init() then shutdown()).
 * Maintains map between our local identifiers and the MidiDevice objects.
 */
@SuppressLint("StaticFieldLeak")
@TargetApi(23)
public final class MidiDeviceManager {
    // Most devices that may be open at once before the user is warned.
    static final int MAXIMUM_DEVICES = 2;

    // Opened devices, keyed by MidiDeviceInfo id.
    static SparseArray<MidiDeviceHolder> devices = new SparseArray<>(8);

    /**
     * Context for every dialog and string lookup. It is null after shutdown.
     */
    static Activity activity;
    /**
     * Set by init and cleared by shutdown.
     */
    static ErrorListener deviceConfig = null;
    /**
     * Main-thread handler from HandlerFactory. Dialogs, toasts, MidiManager callbacks and open
     * results all run on it. showToast does nothing while it is null.
     */
    static Handler handler;

    // System callbacks
    static MidiManager.DeviceCallback deviceCallback;
    /**
     * Receives each new holder after it has been put into devices.
     */
    static ValueCallback attachCallback;
    /**
     * Receives the holder while it is still open, just before close() clears its fields.
     */
    static StateListener detachCallback;

    // Receives the data coming in on the opened output ports.
    static PanelListener midiSink;
    /**
     * Created by init only when Bluetooth is available. shutdown stops it and sets it back to
     * null.
     */
    static DeviceDiscoveryManager bluetoothMonitor;
    // For use by UI.
    static BleScanner scanController;
    /**
     * Sends discovered devices into handleBluetoothDevice. It is also given to BleScanner.
     */
    static DeviceListener bluetoothListener = null;
    /**
     * Dismisses any dialog stored under the string it receives when discovery reports a device as
     * gone.
     */
    static AddressCallback bluetoothNameListener = null;

    /**
     * Open prompt dialogs, keyed by device id string or by Bluetooth address. Entries are added on
     * show and removed on dismiss.
     */
    static HashMap<String, DialogInterface> promptDialogs = new HashMap<>(8);
    /**
     * Open failure dialogs, tracked the same way as promptDialogs.
     */
    static HashMap<String, DialogInterface> failureDialogs = new HashMap<>(8);
    /**
     * Bluetooth addresses that have already been offered. detachDevice removes an address so that
     * the device is prompted again when it reconnects.
     */
    static HashSet<String> ignoredAddresses = new HashSet<>(8);

    // Remembers a Bluetooth address so the device isn't offered again.
    public static void addIgnored(String name) {
        // The set ignores duplicates, so adding the same address twice has no effect.
        ignoredAddresses.add(name);
    }

    /**
     * Entry point for discovery. It always takes the prompt phase.
     */
    static void handleBluetoothDevice(BluetoothDevice btDevice, String name, Context context) {
        openBluetoothDevice2(btDevice, name, context, false);
    }

    /**
     * Phase one (ignoreErrors false) marks the address and posts the prompt. Phase two (true, from
     * BluetoothRetryListener) enforces the limit and opens the device.
     */
    static void openBluetoothDevice2(final BluetoothDevice btDevice, final String defaultname,
                              final Context context, boolean ignoreErrors) {
        // On API 31 and above without the permission nothing happens at all: no prompt and no
        // ignore mark.
        if (!hasBluetoothPermission(context)) {
            return;
        }

        // getName can return null or an empty string. In either case the discovery name is used
        // instead.
        String name = btDevice.getName();
        if (name == null || name.length() <= 0) {
            name = defaultname;
        }

        if (!ignoreErrors) {
            // Ask the user before opening the device.
            addIgnored(btDevice.getAddress());
            // The address is marked before the prompt. If MidiManager later reports the same
            // device to openMidiDevice, that method finds it ignored and returns without a second
            // prompt.
            handler.post(new BluetoothPromptTask(btDevice.getAddress(), name, btDevice, defaultname, context));
        } else {
            // The limit counts devices from both managers. For example, one holder here plus one
            // USB device gives 2 >= 2, so a third device only gets an informational dialog and is
            // not opened.
            if (getTotalCount() >= MAXIMUM_DEVICES) {
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder adlog = new ExtendedAlertBuilder(activity);
                        adlog.setTitle(activity.getString(R.string.multiple_devices_title, MAXIMUM_DEVICES))
                                .setMessage(activity.getString(R.string.multiple_devices_message, MAXIMUM_DEVICES))
                                .setIcon(R.drawable.app_icon)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })

                                .show();
                    }
                });
                return;
            }

            // The open is asynchronous. The listener below runs on handler once the system has a
            // result.
            MidiManager midiManager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);
            final String displayName = name;
            midiManager.openBluetoothDevice(btDevice,
                    new MidiManager.OnDeviceOpenedListener() {
                        public void onDeviceOpened(MidiDevice device) {
                            // A null device means the open failed. The failure dialog is shown
                            // instead of attaching anything.
                            if (device == null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        new ExtendedAlertBuilder(activity)
                                                .setOnShowListener(new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface dialog) {
                                                        // Keyed by address, which is the string
                                                        // dismissDialogs looks up when bluetoothNameListener
                                                        // reports a removal.
                                                        failureDialogs.put(btDevice.getAddress(), dialog);
                                                    }
                                                })
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        failureDialogs.remove(btDevice.getAddress());
                                                    }
                                                })
                                                .setTitle(activity.getString(R.string.open_failed_title))
                                                .setMessage(activity.getString(R.string.open_failed_message, displayName, AppSettings.languageCode))
                                                .setIcon(R.drawable.app_icon)
                                                .setCancelable(false)
                                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            } else {
                                // The attached name comes from the MidiDeviceInfo properties,
                                // shortened with limit 50 and suffix "...", not from the Bluetooth
                                // name shown in the prompt.
                                attachDevice(device, TextSpacing.abbreviate(MidiDeviceUtils.getDeviceDisplayName(device.getInfo()), 50, "..."), context);
                            }
                        }
                    }, handler);
        }
    }

    // Devices
    static void handleMidiDeviceAdded(MidiDeviceInfo info, Context context) {
        // Called by the system device callback and by init's replay. It always takes the prompt
        // phase.
        openMidiDevice(info, context, false);
    }

    /**
     * Same two-phase flow as openBluetoothDevice2, but dialogs are keyed by the device id string.
     */
    static void openMidiDevice(final MidiDeviceInfo info, final Context context, boolean ignoreErrors) {
        // The name is computed before either phase, so the prompt, the failure dialog and the
        // attached holder all share it.
        String deviceName = TextSpacing.abbreviate(MidiDeviceUtils.getDeviceDisplayName(info), 50,"...");

        if (!ignoreErrors) {
            // Type filtering and ignore marks only apply in the prompt phase. The retry phase
            // opens without checking them again.
            int dtype = info.getType();
            if (dtype == MidiDeviceInfo.TYPE_BLUETOOTH) {
                BluetoothDevice btDevice = MidiDeviceUtils.getBluetoothDevice(info);
                // When the Bluetooth object is missing, the prompt still appears but no address is
                // marked.
                if (btDevice != null) {
                    // Skip Bluetooth devices that were already offered.
                    if (isIgnored(btDevice.getAddress())) {
                        // The address was already offered, either by discovery or by an earlier
                        // report, so there is no second prompt.
                        return;
                    }

                    addIgnored(btDevice.getAddress());
                }
            } else if (dtype == MidiDeviceInfo.TYPE_USB) {
                UsbDevice usbDevice = MidiDeviceUtils.getUsbDevice(info);
                if (usbDevice != null) {
                    // Tells UsbDeviceMonitor to skip this USB device. detachDevice reverses this
                    // with unignoreDevice.
                    UsbDeviceMonitor.ignoreDevice(usbDevice.getDeviceName());
                }
            } else if (dtype == MidiDeviceInfo.TYPE_VIRTUAL) {
                // Virtual devices are dropped silently unless the feature flag allows them.
                if (!FeatureFlags.virtualDevicesEnabled) {
                    return;
                }
            }

            // Ask the user before opening the device.
            final String id = String.valueOf(info.getId());
            // The id string is the same key that detachDevice uses to dismiss this prompt.
            handler.post(new MidiPromptTask(id, deviceName, info, context));
        } else {
            // Same limit check as in the Bluetooth path, using the combined count.
            if (getTotalCount() >= MAXIMUM_DEVICES) {
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder adlog = new ExtendedAlertBuilder(activity);
                        adlog.setTitle(activity.getString(R.string.multiple_devices_title, MAXIMUM_DEVICES))
                                .setMessage(activity.getString(R.string.multiple_devices_message, MAXIMUM_DEVICES))
                                .setIcon(R.drawable.app_icon)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })

                                .show();
                    }
                });

                return;
            }

            final MidiManager midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
            final String displayName = deviceName;
            // The callback is delivered on handler. A null midiDevice means the open failed.
            midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice midiDevice) {
                    if (midiDevice == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                new ExtendedAlertBuilder(activity)
                                        .setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialog) {
                                                // Keyed by id string, so detachDevice can close this
                                                // dialog if the device goes away.
                                                failureDialogs.put(String.valueOf(info.getId()), dialog);
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                            failureDialogs.remove(String.valueOf(info.getId()));
                                            }
                                        })
                                        .setTitle(activity.getString(R.string.open_failed_title))
                                        .setMessage(activity.getString(R.string.open_failed_message, displayName, AppSettings.languageCode))
                                        .setIcon(R.drawable.app_icon)
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int id) {
                                                    }
                                                })
                                        .show();
                            }
                        });
                    } else {
                        // Uses the shortened name computed before the open.
                        attachDevice(midiDevice, displayName, context);
                    }
                }
            }, handler);
        }
    }

    // Attach/Detach Devices
    static void attachDevice(MidiDevice device, String name, Context context) {
        // Runs on handler after a successful open. It builds the holder, opens the ports, stores
        // the holder, notifies attachCallback, and warns when the limit is reached.
        MidiDeviceInfo deviceInfo = device.getInfo();

        // Create a holder for the new device
        MidiDeviceHolder deviceHolder = new MidiDeviceHolder();
        // The holder takes over the device; holder.close() releases it later.
        deviceHolder.deviceInfo = deviceInfo;
        deviceHolder.device = device;
        deviceHolder.name = name;

        // Set up MIDI port relationships
        MidiDeviceInfo.PortInfo[] portsInfo = deviceInfo.getPorts();
        // Both kinds of port are collected in lists first and only turned into arrays if at least
        // one opened.
        MidiInputPort[] inPorts = null;
        ArrayList<MidiPortReceiver> outReceivers = null;
        ArrayList<MidiInputPort> tInPorts = null;
        // A port that throws or returns null is skipped, so a device can end up with only some of
        // its ports, or none.
        for (int ip = 0; ip < portsInfo.length; ip++) {
            MidiDeviceInfo.PortInfo portInfo = portsInfo[ip];
            int portType = portInfo.getType();
            // OUTPUT PORTS
            if (portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                // With no sink, output ports are never opened, so outputPorts stays null and
                // hasOutputPorts() is false.
                if (midiSink != null) {
                    try {
                        // Each opened output port gets a MidiPortReceiver that forwards the
                        // incoming data to midiSink.
                        MidiOutputPort midiOutputPort =
                                device.openOutputPort(portInfo.getPortNumber());
                        if (midiOutputPort != null) {
                            if (outReceivers == null) {
                                outReceivers = new ArrayList<>();
                            }
                            // Forward data from this output port to the sink.
                            outReceivers.add(new MidiPortReceiver(midiOutputPort, midiSink));
                        }
                    } catch (Exception ex) {
                        // The port is skipped.
                    }
                }
            // INPUT PORTS
            } else if (portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                // Input ports carry data sent to the device. They all go to a single
                // MidiOutputDevice.
                try {
                    MidiInputPort midiInputPort = device.openInputPort(portInfo.getPortNumber());
                    if (midiInputPort != null) {
                        if (tInPorts == null) {
                            tInPorts = new ArrayList<>();
                        }
                        tInPorts.add(midiInputPort);
                    }
                } catch (Exception ex) {
                    // The port is skipped.
                }
            }
        }
        // When no output port opened, outputPorts stays null rather than becoming an empty array.
        if (outReceivers != null) {
            deviceHolder.outputPorts = outReceivers.toArray(
                    new MidiPortReceiver[outReceivers.size()]);
        }
        // receiver is only created when at least one input port opened; otherwise hasReceiver() is
        // false.
        if (tInPorts != null) {
            inPorts = tInPorts.toArray(
                    new MidiInputPort[tInPorts.size()]);
            // The delay is chosen by device type: Bluetooth uses 1200 on API 26 and above and 5000
            // below, other types use 300. The value is passed to MidiOutputDevice.
            int delay = 5000;
            // Bluetooth devices get a longer delay, shorter from API 26 on.
            if (deviceHolder.isBluetooth()) {
                if (Build.VERSION.SDK_INT >= 26)
                    delay = 1200;
                else
                    delay = 5000;
            } else
                delay = 300;
            // Set up input(s) to device.
            deviceHolder.receiver = new MidiOutputDevice(inPorts, delay);
        }

        // Add to our list of devices
        devices.put(deviceInfo.getId(), deviceHolder);

        // Notify the listener of the new device.
        attachCallback.onValue(deviceHolder);

        // Warn the user once the device limit has been reached.
        if (getTotalCount() >= MAXIMUM_DEVICES) {
            // The count already includes this device, so with a limit of 2 the warning appears
            // when the second device attaches.
            handler.post(new Runnable() {
                public void run() {
                    new ExtendedAlertBuilder(activity)
                            .setTitle(activity.getString(R.string.device_attached_title))
                            .setMessage(activity.getString(R.string.device_attached_message,
                                    MAXIMUM_DEVICES, AppSettings.languageCode))
                            .setIcon(R.drawable.app_icon)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })

                            .show();
                }
            });
        }

        // Posted through handler like the dialogs.
        showToast(context, "MIDI device '" + deviceHolder.name +"' has been attached.");
    }

    // Returns whether the permissions have been granted (true) or not (false)
    static boolean hasBluetoothPermission(Context context) {
        // API 31 and above needs a runtime Bluetooth permission, which is checked through
        // PermissionRequest with its code 5. Older versions always pass.
        if (Build.VERSION.SDK_INT >= 31) { // Build.VERSION_CODES.S
            return PermissionRequest.isPermissionGranted(5, context);
        } else {
            return true;
        }
    }

    /**
     * Called from onDeviceRemoved and from shutdown. It first clears the ignore marks so a
     * reconnect prompts again, then closes any holder, then dismisses dialogs under the id string.
     */
    static void detachDevice(MidiDeviceInfo deviceInfo, Context context) {
        int dtype = deviceInfo.getType();
        if (dtype == MidiDeviceInfo.TYPE_BLUETOOTH) {
            BluetoothDevice btDevice = MidiDeviceUtils.getBluetoothDevice(deviceInfo);
            if (btDevice != null) {
                removeIgnored(btDevice.getAddress());
            }
        } else if (dtype == MidiDeviceInfo.TYPE_USB) {
            UsbDevice usbDevice = MidiDeviceUtils.getUsbDevice(deviceInfo);
            if (usbDevice != null) {
                UsbDeviceMonitor.unignoreDevice(usbDevice.getDeviceName());
            }
        } else if (dtype == MidiDeviceInfo.TYPE_VIRTUAL) {
            // Matches openMidiDevice, which never prompts for or opens virtual devices when the
            // flag is off.
            if (!FeatureFlags.virtualDevicesEnabled) {
                return;
            }
        }

        // Get the device name before closing it.
        MidiDeviceHolder deviceHolder = devices.get(deviceInfo.getId());
        // Only attached devices have a holder. A device that was only prompted skips straight to
        // the dialog cleanup.
        if (deviceHolder != null) {
            // Removed before the callback, so deviceCount() no longer includes it. The name is
            // saved first because close() sets it to null.
            devices.remove(deviceInfo.getId());
            String deviceName = deviceHolder.name;

            detachCallback.onState(deviceHolder);
            deviceHolder.close();

            showToast(context,"MIDI device '" + deviceName + "' has been detached.");
        }

        // If a dialog for this device is up, dismiss it.
        final String id = String.valueOf(deviceInfo.getId());
        // dismiss() fires the dialog's onDismiss listener, which also removes the map entry.
        DialogInterface dlg = promptDialogs.get(id);
        if (dlg != null) {
            dlg.dismiss();
        }
        dlg = failureDialogs.get(id);
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Same dialog cleanup as detachDevice, for a string key coming from discovery.
     */
    static void dismissDialogs(String id, Context context) {
        DialogInterface dlg = promptDialogs.get(id);
        if (dlg != null) {
            dlg.dismiss();
        }
        dlg = failureDialogs.get(id);
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    // Utils
    static void showToast(Context context, final String text) {
        // After shutdown the toast is dropped.
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the toast is created on the handler's main thread.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // System support
    public static MidiDeviceHolder getDevice(int index) {
        // index is the position in the SparseArray, from 0 to deviceCount()-1. It is not the
        // device id; positions follow ascending id.
        return devices.valueAt(index);
    }

    public static boolean isIgnored(String deviceName) {
        // Holds whatever strings addIgnored stored, which in this class are Bluetooth addresses.
        return ignoredAddresses.contains(deviceName);
    }

    public static int deviceCount() {
        return devices.size();
    }

    // Counts the devices opened here plus those of UsbMidiManager.
    public static int getTotalCount() {
        // Used for the limit checks in both open paths and in attachDevice.
        return deviceCount() + UsbMidiManager.getDeviceCount();
    }

    // Forgets a Bluetooth address once its device has been removed.
    public static void removeIgnored(String deviceName) {
        ignoredAddresses.remove(deviceName);
    }

    /**
     * Stops discovery, optionally detaches every device, unregisters the system callback and
     * clears the static references. scanController is left in place, and init only creates one
     * when it is null.
     */
    public static void shutdown(Context context, boolean closeDevices) {
        if (bluetoothMonitor != null) {
            bluetoothMonitor.stop();
            bluetoothMonitor = null;
        }

        if (closeDevices && devices.size() > 0) {
            // Copy first, since detaching removes entries from the map.
            int size = devices.size();
            MidiDeviceHolder holders[] = new MidiDeviceHolder[size];
            for (int index = 0; index < size; index++) {
                holders[index] = devices.valueAt(index);
            }
            // Each detach also clears ignore marks, calls detachCallback, closes the ports and
            // posts a toast.
            for (int ih = 0; ih < size; ih++) {
                MidiDeviceHolder deviceHolder = holders[ih];
                detachDevice(deviceHolder.deviceInfo, context);
            }

            // Normally already empty here, because each detach removed its entry.
            devices.clear();
        }

        bluetoothListener = null;
        bluetoothNameListener = null;

        // Setting deviceCallback to null lets the next init register a new callback and replay the
        // connected devices.
        if (deviceCallback != null) {
            MidiManager midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
            midiManager.unregisterDeviceCallback(deviceCallback);
            deviceCallback = null;
        }

        attachCallback = null;
        detachCallback = null;

        midiSink = null;
        deviceConfig = null;
        // With handler null, later showToast calls do nothing until init creates a new handler.
        handler = null;
        activity = null;
    }

    /**
     * Does nothing until init has created the scanner.
     */
    public static void startScan(ConfirmCallback callback) {
        if (scanController != null) {
            scanController.setScanEnabled(true, callback);
        }
    }

    public static void stopScan() {
        if (scanController != null) {
            scanController.setScanEnabled(false, null);
        }
    }

    /**
     * Must run before any other method that uses handler, activity or the callbacks. Calling it
     * again updates activity and the callbacks, but skips any registration whose object already
     * exists.
     */
    public static void init(Context context,
                            Activity thisActivity,
                            PanelListener sink,
                            ErrorListener config,
                            ValueCallback onAttached,
                            StateListener onDetached) {
        activity = thisActivity;
        deviceConfig = config;
        attachCallback = onAttached;
        detachCallback = onDetached;

        // An existing handler is kept, so one handler serves repeated init calls.
        if (handler == null) {
            handler = HandlerFactory.newMainHandler();
        }

        // Add system listener for device connection
        if (deviceCallback == null) {
            // midiSink is only set inside this guard. A later init while still registered keeps
            // the earlier sink.
            UsbMidiManager.enableAttachDialogs();

            midiSink = sink;
            final MidiManager midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);

            deviceCallback =
                    new MidiManager.DeviceCallback() {
                        @Override
                        public void onDeviceAdded(MidiDeviceInfo info) {
                            handleMidiDeviceAdded(info, context);
                        }

                        @Override
                        public void onDeviceRemoved(MidiDeviceInfo info) {
                            detachDevice(info, context);
                        }

                        @Override
                        public void onDeviceStatusChanged(MidiDeviceStatus status) {
                        }
                    };
            // Device events are delivered on handler, the same thread the prompts run on.
            midiManager.registerDeviceCallback(deviceCallback, handler);

            // Handle the devices that are already connected.
            MidiDeviceInfo[] msiArr = midiManager.getDevices();
            // Each device that is already connected goes through the normal prompt phase.
            // Bluetooth devices that were already offered are skipped.
            if (msiArr != null) {
                for (int iDev = 0; iDev < msiArr.length; iDev++) {
                    handleMidiDeviceAdded(msiArr[iDev], context);
                }
            }
        }

        // Add Bluetooth LE monitor.
        if (bluetoothMonitor == null && BluetoothUtils.isBluetoothAvailable(context)) {
            // Only created here. If Bluetooth is unavailable it stays null, and BleScanner below
            // receives null.
            bluetoothListener = new DeviceListener() {
                @Override
                public void onDeviceFound(BluetoothDevice btDevice, String name) {
                    handleBluetoothDevice(btDevice, name, context);
                }
            };

            bluetoothNameListener = new AddressCallback() {
                @Override
                public void onDeviceRemoved(String deviceName) {
                    dismissDialogs(deviceName, context);
                }
            };

            // Discovery passes found devices to bluetoothListener and removals to
            // bluetoothNameListener.
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Activity.BLUETOOTH_SERVICE);
            bluetoothMonitor = new DeviceDiscoveryManager(context,
                    btManager, bluetoothListener, bluetoothNameListener);
        }

        // For bringing up UI scanning.
        if (scanController == null) {
            // The scanner receives bluetoothListener as it is at this moment, so it may be null.
            scanController = new BleScanner(context, bluetoothListener);
        }
    }
}
