/*
 * Receives the result of writing the secured RTC time over BLE; RtcTimeCallbackAdapter.onSuccess
 * creates it. Each outcome is logged through the owner's service with an internal source and a
 * success flag, then passed on to the owner's listener if there is one.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.CompletionListener;
import com.callebex.sdk.service.ble.enumerator.BleError;

class RtcTimeBleCallback implements CompletionListener {

    final RtcTimeCallbackAdapter owner;

    RtcTimeBleCallback(RtcTimeCallbackAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted() {
        owner.service.log("setSecuredRtcTime", null, KeycoreService.LogSource.INTERNAL, "onTimeSet", null, true);
        if (owner.callback != null) {
            owner.callback.onReady();
        }
    }

    @Override
    public void onError(BleError error) {
        owner.service.log("setSecuredRtcTime", null, KeycoreService.LogSource.INTERNAL, "onSdkBleError::" + error, null, false);
        if (owner.callback != null) {
            owner.callback.onError(error);
        }
    }
}
