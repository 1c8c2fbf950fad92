/*
 * Feeds the second synthesis part into manager.keyOperation. FirstSynthesisCallback enqueues this
 * read only after keyOperation reports isLastPartReceived for the first part.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.gatt.DataListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Callback to treat second synthesis received
 */
class SecondSynthesisCallback implements DataListener {

    final FirstSynthesisCallback parent;

    SecondSynthesisCallback(FirstSynthesisCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onData(byte[] data) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Synthesis 2 received");
        parent.task.manager.getKeyOperation().onSynthesisPart(data);
    }

}
