/*
 * Receives platform scan results for LollipopBleScanner, one at a time or in batches, and compares
 * each advertised device name with scanner.targetName, ignoring case. The first match found under
 * scanner.lock stops the scan. The device is then reported with its battery level and software
 * version, parsed from the raw record bytes. Scan failures are only logged, and the scanner's
 * state is left unchanged.
 */
package com.callebex.sdk.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.callebex.sdk.ble.advertisement.AdvertisementPacket;

import java.util.List;

/**
 * Callback for scan results
 *
 */
class LollipopScanCallback extends ScanCallback {

    final LollipopBleScanner scanner;

    LollipopScanCallback(LollipopBleScanner scanner) {
        super();
        this.scanner = scanner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        processResult(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult scanResult : results) {
            processResult(scanResult);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.w("ScanLollipopImpl", "LE Scan Failed: " + errorCode);
    }

    /**
     * handle scan result
     * @param result scan result to match against the target name
     */
    private void processResult(ScanResult result)
    {
        // Results that lack a scan record or a device name are dropped without notice.
        if (result != null && result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null)
        {
            if (scanner.targetName != null && scanner.targetName.equalsIgnoreCase(result.getScanRecord().getDeviceName())) {
                Log.d("ScanLollipopImpl", "processResult: " + result.getScanRecord().getDeviceName());

                // stopScanning takes this same lock again, which Java monitors allow. It fires the
                // listener's end-of-scan callback before onDeviceFound below.
                synchronized (scanner.lock)
                {
                    // A result that comes after the scan ended, or after an earlier match in the
                    // same batch, is ignored.
                    if (!scanner.scanning)
                    {
                        return;
                    }
                    scanner.foundTarget = true;
                    scanner.stopScanning(true);
                }
                final int batteryLevel = AdvertisementPacket.parseBatteryLevel(result.getScanRecord().getBytes());
                final float softwareVersion = AdvertisementPacket.parseSoftwareVersion(result.getScanRecord().getBytes());
                // Runs outside the lock, after the scan has already been stopped.
                scanner.listener.onDeviceFound(result.getDevice(), result.getRssi(), batteryLevel, softwareVersion);
            }
        }
    }

}
