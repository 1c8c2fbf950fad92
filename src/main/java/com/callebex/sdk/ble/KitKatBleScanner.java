/*
 * Scans with the BluetoothAdapter.startLeScan API and reports the first advertisement whose parsed
 * local name equals the target name, ignoring case. startScan, stopScan and the scan callback
 * coordinate through one lock and the scanning flag, so only one scan runs at a time. A
 * limited-time scan also arms a 6000 ms Timer whose KitKatScanTimeoutTask stops it. Such a scan
 * refuses stopScan and ends only on a match or on that timeout. Every stop goes through
 * stopScanning and updateScan(false), which then picks the end-of-scan callback the listener
 * receives.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.callebex.sdk.ble.advertisement.AdvertisementPacket;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.Timer;

/**
 * BLE scanner implementation for KitKat, Lolipop, Marshmallow and above Android version.
 */
public class KitKatBleScanner implements BluetoothAdapter.LeScanCallback, BleScanner {

    private final Object lock = new Object();
    private final ScanListener listener;
    private final BluetoothAdapter adapter;

    /**
     * Guarded by lock. It is true from startScan until stopScanning, and onLeScan checks it so
     * that results arriving after a stop are dropped.
     */
    private boolean scanning = false;

    private String targetName;
    /**
     * Package-visible so that KitKatScanTimeoutTask can read it. It is set back to false in
     * onScanCycleEnded after a limited scan ends without a match.
     */
    boolean limitedTime = false;
    private Timer timeoutTimer;
    /**
     * Set by a match in onLeScan, so that onScanCycleEnded reports the stop as an unlimited-scan
     * end rather than a limited timeout.
     */
    private boolean foundTarget = false;

    public KitKatBleScanner(Context context, ScanListener listener) {
        this.listener = listener;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();

    }

    @Override
    public boolean startScan(String targetName, boolean limitedTime, int scanMode) {
        synchronized (lock)
        {
            if (!scanning)
            {
                OtaLogger.log(Log.VERBOSE, "ScanKitKatImpl", "scan for device "
                        + targetName + " with " + (limitedTime ? "limited time" : "unlimited time"));
                scanning = true;
                this.limitedTime = limitedTime;
                this.targetName = targetName;
                foundTarget = false;
                if (limitedTime) {
                    startTimer();
                }
                updateScan(true);
                return true;
            }
            else
            {
                OtaLogger.log(Log.WARN, "ScanKitKatImpl", "Already scanning for device " + this.targetName);
            }
            return false;
        }
    }

    @Override
    public boolean stopScan() {
        synchronized (lock)
        {
            if (scanning)
            {
                return stopScanning(false);
            }
            else
            {
                OtaLogger.log(Log.WARN, "ScanKitKatImpl", "Can't stop scanning as scan already stopped");
                return false;
            }
        }
    }

    /**
     * Stop scanning
     * @param doInternally true when the scanner stops itself, which is allowed for limited time scans
     * @return true if scanning was stopped
     */
    final boolean stopScanning(boolean doInternally)
    {
        synchronized (lock)
        {
            if (!scanning)
            {
                return false;
            }
            // stopScan passes false here, so a limited scan refuses it. Example: startScan(name,
            // true, mode) followed by stopScan() returns false, and scanning goes on until a match
            // or the 6000 ms timeout.
            if (limitedTime && !doInternally)
            {
                OtaLogger.log(Log.WARN, "ScanKitKatImpl", "Can't stop scanning as scan is started with limited time");
                return false;
            }
            OtaLogger.log(Log.VERBOSE, "ScanKitKatImpl","Stop scanning");
            // Cancelling the timer first keeps a pending timeout from stopping a later limited
            // scan.
            cancelTimer();
            scanning = false;
            updateScan(false);
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    private void updateScan(boolean start)
    {
        OtaLogger.log(Log.INFO, "ScanKitKatImpl", start ? "Start scan" : "Stop scan");
        if (start) {
            scanning = true;
            adapter.startLeScan(this);
        } else {
            scanning = false;
            adapter.stopLeScan(this);
            onScanCycleEnded();
        }
    }

    // Timer
    private void startTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new KitKatScanTimeoutTask(this), 6000L);
    }

    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Handle scan result
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        OtaLogger.log(Log.DEBUG, "ScanKitKatImpl",
                "Scan result: " + ((device != null && device.getAddress() != null) ? device.getAddress() :  "Unknown address"));
        if(device != null)
        {
            final int batteryLevel = AdvertisementPacket.parseBatteryLevel(scanRecord);
            final float softwareVersion = AdvertisementPacket.parseSoftwareVersion(scanRecord);
            final String deviceName = AdvertisementPacket.parseLocalName(scanRecord);
            OtaLogger.log(Log.DEBUG, "ScanKitKatImpl", "Device name: " + deviceName + ", txPower:" + batteryLevel + ", version: " + softwareVersion);
            final boolean found;
            synchronized (lock)
            {
                // The test and the stop share one lock, so only the first matching result passes
                // while scanning is true. Later callbacks see scanning as false.
                found = scanning && deviceName != null && deviceName.equalsIgnoreCase(targetName);
                if (found)
                {
                    foundTarget = true;
                    // Internal stops are allowed even for limited scans. This call runs
                    // updateScan(false), and so the listener's end-of-scan callback, before
                    // onDeviceFound below.
                    stopScanning(true);
                }
            }
            if(found)
            {
                listener.onDeviceFound(device, rssi, batteryLevel, softwareVersion);
            }
        }
    }

    /**
     * Notify listener when last scan cycle ended
     */
    private void onScanCycleEnded()
    {
        // Reached with scanning already false. A limited scan that times out with no match fires
        // onLimitedScanEnded. A scan stopped by a match has foundTarget true, so it takes the next
        // branch and fires onUnlimitedScanEnded, even if it started as limited.
        if(limitedTime && !scanning && !foundTarget)
        {
            OtaLogger.log(Log.DEBUG, "ScanKitKatImpl", "Limited scan cycle ended!");
            limitedTime = false;
            listener.onLimitedScanEnded();
        }
        else if( !scanning )
        {
            OtaLogger.log(Log.DEBUG, "ScanKitKatImpl", "Unlimited scan cycle ended!");
            foundTarget = false;
            listener.onUnlimitedScanEnded();
        }
        else
        {
            OtaLogger.log(Log.DEBUG, "ScanKitKatImpl", "Cycle ended but process still on!");
        }
    }

}
