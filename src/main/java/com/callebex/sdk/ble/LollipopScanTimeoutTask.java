/*
 * Fires on the Timer's thread 6000 ms after a limited scan starts. If limitedTime is still set,
 * stopScanning(true) ends the scan, a path that bypasses the refusal applied to stopScan.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.TimerTask;

/**
 * Scan time out task for lollipop
 *
 */
class LollipopScanTimeoutTask extends TimerTask {

    final LollipopBleScanner scanner;

    LollipopScanTimeoutTask(LollipopBleScanner scanner) {
        super();
        this.scanner = scanner;
    }

    @Override
    public void run() {
        if (scanner.limitedTime) {
            OtaLogger.log(Log.DEBUG, "ScanLollipopImpl", "Timer stop for scanning");
            scanner.stopScanning(true);
        }
    }

}
