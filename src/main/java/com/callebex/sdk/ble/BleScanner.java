package com.callebex.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Defines the scanner public interface.
 *
 */
public interface BleScanner {

    /**
     * Start BLE scan based on the scan filters and settings {@link ScanFilter}, {@link ScanSettings}.
     * When devices matching target name are found, interface callback
     * {@link ScanListener#onDeviceFound(BluetoothDevice, int, int, float)} is called.
     * @param targetName target name of the device to match.
     * @param limitedTime true if limited time scanning should be done, otherwise scan is unlimited.
     * @param scanMode Android scan mode {@link ScanSettings#SCAN_MODE_BALANCED},
     * {@link ScanSettings#SCAN_MODE_LOW_LATENCY} or {@link ScanSettings#SCAN_MODE_LOW_POWER}
     * @return true if scan is started
     */
    boolean startScan(String targetName, boolean limitedTime, int scanMode);

    /**
     * Stop scan if it is already started
     * @return true if scan is stopped, false if scan already stopped.
     */
    boolean stopScan();

    /**
     * Listener for scan result and scan state change
     */
    interface ScanListener {
        /**
         * Called when matching devices are found
         * @param bluetoothDevice found device {@link BluetoothDevice}
         * @param rssi Indication of the device signal.
         * @param batteryLevel Indication of the device battery level.
         * @param softwareVersion Indication of the device's software version.
         */
        void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, int batteryLevel, float softwareVersion);

        /**
         * Called when unlimited time scanning is stopped.
         */
        void onUnlimitedScanEnded();
        /**
         * Called when limited time scanning is stopped.
         */
        void onLimitedScanEnded();
    }

}
