/*
 * Background timer that clears GattManager's queue if an operation outlives its timeout. drive
 * starts one per operation and cancels the previous task. cancel(true) interrupts the wait, and
 * the isCancelled check then skips the clearing.
 */
package com.callebex.sdk.ble.gatt;

import android.os.AsyncTask;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.ble.operation.GattOperation;

class TimeoutTask extends AsyncTask<Void, Void, Void> {
    final GattManager manager;
    final GattOperation operation;

    TimeoutTask(GattManager manager, GattOperation operation) {
        this.manager = manager;
        this.operation = operation;
    }

    protected synchronized Void doInBackground(Void... params) {
        try {
            // Under Object.wait, a timeout of 0 waits until the thread is interrupted or notified.
            wait(operation.getTimeout());
        } catch (InterruptedException e) {
            // cancellation is checked below
        }
        if(isCancelled()) {
            return null;
        }
        OtaLogger.log(Log.WARN, "GattManager", "Timeout ran to completion, time to cancel the entire operation bundle. Abort, abort!");
        manager.cancelAll();
        return null;
    }

    @Override
    protected synchronized void onCancelled() {
        super.onCancelled();
        notify();
    }
}
