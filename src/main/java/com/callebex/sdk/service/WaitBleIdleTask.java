/*
 * Blocks its thread until the BLE manager is no longer busy, then posts vehicle-data reading to
 * the main thread.
 */
package com.callebex.sdk.service;

/**
 * Wait before being able to get vehicle data from Ble
 */
class WaitBleIdleTask implements Runnable {
    final KeycoreService.EventValueHandler context;

    WaitBleIdleTask(KeycoreService.EventValueHandler context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Polls every 200 ms with no time limit, and an interrupt is ignored so polling goes on.
        while (context.service.getBleManager().isBusy()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        context.service.mainThread.post(new VehicleDataEventTask(this));
    }
}
