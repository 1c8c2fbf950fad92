package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.callback.RtcTimeListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DroppedRtcTimeListener implements RtcTimeListener {
    final BleManager manager;

    DroppedRtcTimeListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRtcTime(RtcTime rtcTime) {
        // Only the fact that a challenge was dropped is logged; the RtcTime content is not.
        OtaLogger.log(Log.DEBUG, "BleManager", "RtcTime::onRtcTimeRevoked dropped event");
    }

    @Override
    public void onReady() {
        OtaLogger.log(Log.DEBUG, "BleManager", "RtcTime::onRtcConfigured dropped event");
    }

    @Override
    public void onError(BleError error) {
        OtaLogger.log(Log.DEBUG, "BleManager", "RtcTime::onSdkBleError " + error + " dropped event");
    }
}
