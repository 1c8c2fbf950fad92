/*
 * Runs on the Timer's own thread 6000 ms after a limited scan starts. If limitedTime is still set,
 * it ends the scan through stopScanning(true), which bypasses the refusal applied to external
 * stops.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.TimerTask;

/**
 * Scan time out task for KitKat
 */
class KitKatScanTimeoutTask extends TimerTask {

    final KitKatBleScanner scanner;

    KitKatScanTimeoutTask(KitKatBleScanner scanner) {
        super();
        this.scanner = scanner;
    }

    @Override
    public void run() {
        if (scanner.limitedTime) {
            OtaLogger.log(Log.DEBUG, "ScanKitKatImpl", "Timer stop for scanning");
            scanner.stopScanning(true);
        }
    }

}
