/*
 * Scans with BluetoothLeScanner, using no filters and the caller's scan mode, and leaves name
 * matching to LollipopScanCallback. That callback reports the first result whose device name
 * equals the target, ignoring case. The lock, the scanning flag and foundTarget are
 * package-visible because that callback and LollipopScanTimeoutTask read and change them. A
 * limited-time scan arms a 6000 ms Timer and refuses stopScan, so it ends only on a match or on
 * that timeout. Every stop goes through stopScanning and updateScan(false), which then tells the
 * listener which kind of scan ended.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Scanner implementation for Lollipop and above.
 *
 */
public class LollipopBleScanner implements BleScanner {

    final Object lock = new Object();
    final ScanListener listener;
    private final BluetoothAdapter adapter;
    /**
     * Re-read from the adapter on every start and stop, because getBluetoothLeScanner returns null
     * while Bluetooth is off.
     */
    private BluetoothLeScanner scanner;

    boolean scanning = false;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;

    boolean limitedTime = false;
    String targetName;
    private Timer timeoutTimer;
    boolean foundTarget = false;

    /**
     * Left empty, so the platform delivers every advertisement and the target name is checked in
     * the callback.
     */
    private List<ScanFilter> filters = new ArrayList<ScanFilter>();

    public LollipopBleScanner(Context context, ScanListener listener) {
        this.listener = listener;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        this.scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    public boolean startScan(String targetName, boolean limitedTime, int scanMode) {
        synchronized (lock)
        {
            if( !scanning)
            {
                OtaLogger.log(Log.VERBOSE, "ScanLollipopImpl", "scan for device "
                        + targetName + " with " + (limitedTime ? "limited time" : "unlimited time"));
                scanning = true;
                this.limitedTime = limitedTime;
                this.targetName = targetName;
                foundTarget = false;
                // Settings are rebuilt for each scan, so each startScan can use a different scan
                // mode.
                scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
                if (limitedTime) {
                    startTimer();
                }
                updateScan(true);
                return true;
            }
            else
            {
                OtaLogger.log(Log.WARN, "ScanLollipopImpl", "Already scanning for device " + this.targetName);
                return false;
            }
        }
    }

    @Override
    public boolean stopScan() {
        synchronized (lock)
        {
            if (scanning) {
                return stopScanning(false);
            } else {
                OtaLogger.log(Log.WARN, "ScanLollipopImpl", "Can't stop scanning as scan already stopped");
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
            // stopScan passes false, so a limited scan refuses an external stop and stopScan
            // returns false.
            if (limitedTime && !doInternally)
            {
                OtaLogger.log(Log.WARN, "ScanLollipopImpl", "Can't stop scanning as scan is started with limited time");
                return false;
            }
            OtaLogger.log(Log.VERBOSE, "ScanLollipopImpl", "Stop scanning");
            // Cancelling the timer first keeps an old timeout from stopping a later limited scan.
            cancelTimer();
            scanning = false;
            updateScan(false);
            return true;
        }
    }

    private void updateScan(boolean start)
    {
        OtaLogger.log(Log.INFO, "ScanLollipopImpl", start ? "Start scan" : "Stop scan");
        if (start) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanning = true;
                scanner.startScan(filters, scanSettings, getScanCallback());
            }
        } else {
            scanner = adapter.getBluetoothLeScanner();
            // The platform stop is skipped when Bluetooth is off or no scanner is available. The
            // state below is still reset and the listener is still notified.
            if (scanner != null && adapter.isEnabled()) {
                scanner.stopScan(getScanCallback());
            }
            scanning = false;
            // Dropped only after stopScan has used it, so the next scan gets a fresh
            // LollipopScanCallback.
            scanCallback = null;
            onScanCycleEnded();
        }
    }

    /**
     * Android identifies a running scan by its ScanCallback, so start and stop must pass this same
     * cached instance.
     */
    private ScanCallback getScanCallback() {
        if(scanCallback == null)
        {
            scanCallback = new LollipopScanCallback(this);
        }
        return scanCallback;
    }

    // Timer
    private void startTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new LollipopScanTimeoutTask(this), 6000L);
    }

    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Notify listener when last scan cycle ended
     */
    private void onScanCycleEnded()
    {
        // Called with scanning already false. A limited scan ending with no match fires
        // onLimitedScanEnded. A scan ended by a match has foundTarget true, so it fires
        // onUnlimitedScanEnded and resets foundTarget.
        if(limitedTime && !scanning && !foundTarget)
        {
            OtaLogger.log(Log.DEBUG, "ScanLollipopImpl", "Limited scan cycle ended!");
            limitedTime = false;
            listener.onLimitedScanEnded();
        }
        else if( !scanning )
        {
            OtaLogger.log(Log.DEBUG, "ScanLollipopImpl", "Unlimited scan cycle ended!");
            foundTarget = false;
            listener.onUnlimitedScanEnded();
        }
        else
        {
            OtaLogger.log(Log.DEBUG, "ScanLollipopImpl", "Cycle ended but process still on!");
        }
    }


}
