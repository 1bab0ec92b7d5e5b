/*
 * Runs a Bluetooth LE scan limited to devices advertising one service UUID and passes each newly
 * seen device, with its advertised name, to a DeviceListener. The constructor builds one
 * ScanCallback. Its single and batched paths both go through seenAddresses, so a device is
 * reported once per scan until the next successful start clears the set. setScanEnabled(true) arms
 * a stop timer and starts the scan, and setScanEnabled(false) stops it and cancels the timer. The
 * scanning flag makes repeated calls in either direction return early.
 */
package app.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import app.display.BluetoothUtils;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.ui.ConfirmCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@TargetApi(23)
public class BleScanner {
    private static final UUID serviceUuid = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final ScanFilter serviceFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
    /**
     * Single-element filter list passed to startScan, so the platform reports only advertisers of
     * serviceUuid.
     */
    private static final List<ScanFilter> scanFilters = Arrays.asList(new ScanFilter[]{serviceFilter});
    /**
     * Addresses already reported in the current scan; both result callbacks check and add to it,
     * and it is emptied only when a scan actually starts.
     */
    HashSet<String> seenAddresses = new HashSet<String>();
    /**
     * Stop timer for the running scan, or null; the disable path cancels and clears it, and its
     * own callback clears it when a scanner is available.
     */
    RepeatTimer scanTimeout = null;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    /**
     * True from an enable call until a disable call or the timer fires; it is set even when no LE
     * scanner existed to start, so a second enable then returns early.
     */
    private boolean scanning;
    private Context context;

    public BleScanner(final Context context, final DeviceListener listener) {
        this.context = context;
        this.bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context);
        this.scanCallback = new ScanCallback() {
            // Walks a batch with the same dedup and name lookup as onScanResult; a null list
            // reports nothing.
            @Override
            public void onBatchScanResults(List<ScanResult> list) {
                super.onBatchScanResults(list);
                if (list != null) {
                    for (ScanResult result : list) {
                        BluetoothDevice device = result.getDevice();
                        if (!seenAddresses.contains(device.getAddress())) {
                            seenAddresses.add(device.getAddress());
                            String name = null;
                            ScanRecord record = result.getScanRecord();
                            // A missing scan record still reports the device, with a null name.
                            if (record != null) {
                                name = record.getDeviceName();
                            }
                            listener.onDeviceFound(device, name);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int n) {
                super.onScanFailed(n);
            }

            @Override
            public void onScanResult(int n, ScanResult scanResult) {
                super.onScanResult(n, scanResult);
                BluetoothDevice device = scanResult.getDevice();
                if (!seenAddresses.contains(device.getAddress())) {
                    seenAddresses.add(device.getAddress());
                    String name = null;
                    ScanRecord record = scanResult.getScanRecord();
                    if (record != null) {
                        name = record.getDeviceName();
                    }
                    listener.onDeviceFound(device, name);
                }
            }
        };
    }

    /**
     * The LE scanner is fetched again on each path because getBluetoothLeScanner can return null,
     * for example while Bluetooth is off, and every use is guarded by a null check.
     */
    @SuppressLint({"MissingPermission"})
    public void setScanEnabled(boolean enable, final ConfirmCallback callback) {
        if (enable) {
            if (this.scanning) return;
            // The timer callback ends the scan and calls callback.onConfirm, but only while an LE
            // scanner is available. scanning is cleared either way.
            this.scanTimeout = new RepeatTimer(10000, 1, new TimerCallback() {
                @Override
                @SuppressLint({"MissingPermission"})
                public void onTimer() {
                    scanning = false;
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanTimeout = null;
                        scanner.stopScan(scanCallback);
                        callback.onConfirm();
                    }
                }
            });
            this.scanning = true;
            BluetoothLeScanner scanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                seenAddresses.clear();
                // A report delay of 0 asks the platform to deliver matches one at a time through
                // onScanResult rather than in batches.
                scanner.startScan(scanFilters, new ScanSettings.Builder()
                        .setReportDelay(0L)
                        .build(), this.scanCallback);
            }
        } else {
            if (!this.scanning) return;
            this.scanning = false;
            BluetoothLeScanner scanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.scanCallback);
                // The timer is cancelled only when a scanner was available; a RuntimeException
                // from cancel is swallowed so disabling still completes.
                try {
                    if (this.scanTimeout != null) {
                        this.scanTimeout.cancel();
                        this.scanTimeout = null;
                    }
                } catch (RuntimeException ignored) {}
            }
        }
    }
}
