/*
 * Polls the bonded Bluetooth devices on a background thread, opens an auto-connecting GATT link to
 * each one, and reports those exposing serviceUuid to a DeviceListener. Each pass of
 * DiscoveryThread.scanBondedDevices, with a two-second sleep between passes, reconciles four
 * address sets against the bonded list and the GattConnectionTracker shared by every connectGatt
 * call. An address enters connectingAddresses when its connection is requested, connectedAddresses
 * once a GATT object exists, and serviceAddresses once the service is found. Stale addresses are
 * reported through AddressCallback and purged. stop() ends the thread, waits for it, then
 * disconnects all links.
 */
package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import app.display.BluetoothUtils;
import app.display.PermissionRequest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

@TargetApi(23)
final class DeviceDiscoveryManager {
    private static final UUID serviceUuid = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    Context context;
    GattConnectionTracker gattCallback;
    private final DiscoveryThread scanThread;

    DeviceDiscoveryManager(Context context, BluetoothManager bluetoothManager, DeviceListener deviceListener, AddressCallback addressCallback) {
        this.context = context;
        this.gattCallback = new GattConnectionTracker(context);
        this.scanThread = new DiscoveryThread(context, bluetoothManager, deviceListener, addressCallback);
        // Priority 1 is Thread.MIN_PRIORITY, so polling runs at the lowest thread priority.
        this.scanThread.setPriority(1);
        this.scanThread.start();
    }

    /**
     * Busy-waits in 100 ms steps while the thread finishes its current pass, which can include its
     * two-second sleep, then disconnects and drops the tracker; the thread cannot be started again
     * afterwards.
     */
    public void stop() {
        scanThread.stopRequested = true;
        while (scanThread.isAlive()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }
        gattCallback.disconnectAll();
        gattCallback = null;
    }

    final class DiscoveryThread extends Thread {
        volatile boolean stopRequested;
        /**
         * Addresses for which connectGatt has been issued; this set drives the staleness check at
         * the start of each pass.
         */
        HashSet<String> connectingAddresses = new HashSet<String>();
        /**
         * Addresses whose GATT object was present on some pass; the service lookup runs only on
         * the pass that adds an address here.
         */
        HashSet<String> connectedAddresses = new HashSet<String>();
        /**
         * Addresses reported through onDeviceFound; only these get onDeviceRemoved when they go
         * stale.
         */
        HashSet<String> serviceAddresses = new HashSet<String>();
        /**
         * Scratch set filled during the staleness loop and applied afterwards, since that loop
         * iterates connectingAddresses and cannot remove from it in place.
         */
        HashSet<String> staleAddresses = new HashSet<String>();
        BluetoothManager bluetoothManager;
        private Context context;
        private DeviceListener deviceListener;
        private AddressCallback addressCallback;

        DiscoveryThread(Context appContext, BluetoothManager manager, DeviceListener listener, AddressCallback callback) {
            context = appContext;
            bluetoothManager = manager;
            deviceListener = listener;
            addressCallback = callback;
            stopRequested = false;
        }

        /**
         * Before API 31 no runtime check is made and this returns true; from 31 on the answer
         * comes from PermissionRequest.
         */
        boolean hasPermission() {
            if (Build.VERSION.SDK_INT >= 31) {
                return PermissionRequest.isPermissionGranted(5, context);
            }
            return true;
        }

        /**
         * Synchronized on the thread object. A failed permission check ends the pass where it
         * happens, while Bluetooth being off or an empty bond list falls through to the teardown
         * at the end.
         */
        @SuppressLint({"MissingPermission"})
        synchronized void scanBondedDevices() {
            if (BluetoothUtils.isBluetoothEnabled(context)) {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
                if (!hasPermission()) {
                    return;
                }
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    // Example: an address in serviceAddresses whose device is still bonded but
                    // which the tracker reports as disconnected is marked stale and reported
                    // removed; being still bonded, it gets a fresh connectGatt later in this same
                    // pass.
                    if (connectingAddresses.size() > 0) {
                        for (String address : connectingAddresses) {
                            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
                            while (true) {
                                if (iterator.hasNext()) {
                                    BluetoothDevice bonded = iterator.next();
                                    if (!address.equals(bonded.getAddress())) {
                                        continue;
                                    }
                                    if (!serviceAddresses.contains(address) || gattCallback.isConnected(bonded)) {
                                        break;
                                    }
                                }
                                // No longer bonded, or its service connection was lost
                                staleAddresses.add(address);
                                if (serviceAddresses.contains(address)) {
                                    addressCallback.onDeviceRemoved(address);
                                }
                                break;
                            }
                        }
                        connectingAddresses.removeAll(staleAddresses);
                        connectedAddresses.removeAll(staleAddresses);
                        serviceAddresses.removeAll(staleAddresses);
                        staleAddresses.clear();
                    }
                    for (BluetoothDevice device : bondedDevices) {
                        String addr = device.getAddress();
                        // Addresses that MidiDeviceManager.isIgnored accepts are skipped, so they
                        // are neither connected nor reported.
                        if (!MidiDeviceManager.isIgnored(addr)) {
                            boolean connecting = connectingAddresses.contains(addr);
                            boolean connected = connectedAddresses.contains(addr);
                            serviceAddresses.contains(addr);
                            if (!connecting) {
                                connectingAddresses.add(addr);
                                if (!hasPermission()) {
                                    return;
                                }
                                // autoConnect is true, so the platform keeps trying in the
                                // background; the outcome is read from the tracker on this or
                                // later passes.
                                device.connectGatt(context, true, gattCallback);
                            }
                            if (!connected && gattCallback.isConnected(device)) {
                                BluetoothGatt gatt = gattCallback.getGatt(device);
                                if (gatt != null) {
                                    connectedAddresses.add(addr);
                                    // The lookup sees only the services the GATT object holds at
                                    // this moment; if serviceUuid is absent now, the address stays
                                    // in connectedAddresses with no second lookup.
                                    if (gatt.getService(serviceUuid) != null) {
                                        if (!hasPermission()) {
                                            return;
                                        }
                                        deviceListener.onDeviceFound(device, device.getName());
                                        serviceAddresses.add(addr);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            }
            // Reached when Bluetooth is off or nothing is bonded: every reported address is
            // announced as removed, all links are dropped and the sets cleared, so the next pass
            // starts from scratch.
            if (connectingAddresses.size() > 0) {
                for (String address : serviceAddresses) {
                    addressCallback.onDeviceRemoved(address);
                }
                gattCallback.disconnectAll();
                connectingAddresses.clear();
                connectedAddresses.clear();
                serviceAddresses.clear();
            }
        }

        /**
         * Any exception from a pass sets stopRequested and ends the thread; an interrupted sleep
         * just starts the next pass early.
         */
        @Override
        public void run() {
            super.run();
            while (!stopRequested) {
                try {
                    scanBondedDevices();
                }
                catch (Exception ex) {
                    stopRequested = true;
                    continue;
                }
                try {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ex) {}
            }
        }
    }
}
