/*
 * Processes a changed GATT characteristic in two steps: doInBackground checks the value off the
 * main thread, then onPostExecute routes it on the main thread. Event characteristic values become
 * EventValue objects sent to the pending operation's handler or, when no operation is pending, to
 * the connection callback; RTC time values either start a challenge or signal readiness to the
 * challenge listener.
 */
package com.callebex.sdk.ble;

import android.os.AsyncTask;
import android.util.Log;

import com.callebex.sdk.ble.BleManager.CharacteristicValue;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;

/**
 * Callback to receive values when characteristics specified by Uuid attribute of CharacteristicValue
 * values change
 *
 * @see CharacteristicValue
 */
class CharacteristicChangedTask extends AsyncTask<CharacteristicValue, Void, CharacteristicValue> {
    final BleManager manager;

    CharacteristicChangedTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    protected CharacteristicValue doInBackground(CharacteristicValue... values) {
        // Only the first value is used; any extra values are ignored.
        return validate(values);
    }

    @Override
    protected void onPostExecute(CharacteristicValue value) {
        handleChanged(value);
    }

    /**
     * Checks returned CharacteristicValue's structure
     *
     * @param values characteristic values to check
     * @return characteristic values to use
     */
    protected synchronized CharacteristicValue validate(CharacteristicValue... values) {
        // A null value, UUID or payload yields null, which handleChanged then ignores.
        if (values[0] == null || values[0].getUuid() == null || values[0].getValue() == null) {
            OtaLogger.log(Log.ERROR, "BleManager", "returned characteristic is null !!");
            return null;
        }
        return values[0];
    }

    /**
     * Performs treatment of each characteristic type
     *
     * @param value characteristic values
     */
    protected void handleChanged(CharacteristicValue value) {
        if (value == null) {
            return;
        }
        OtaLogger.log(Log.INFO, "BleManager", "Characteristic changed : " + HexUtils.toHexString(value.getValue()));

        // UUIDs are compared as strings ignoring case; other characteristics are only logged.
        if (value.getUuid().toString().equalsIgnoreCase(GattUuids.EVENT_CHARACTERISTIC.toString())) {
            // Transfers all the return value event to the handler
            EventValue event = new EventValue(value.getValue());

            if (manager.pendingOperation != null) {
                manager.getOperationHandler().onEventReceived(event);
            } else {
                manager.getConnectionCallback().onOtherEvent(event);
            }
        } else if (value.getUuid().toString().equalsIgnoreCase(GattUuids.RTC_TIME_CHARACTERISTIC.toString())) {
            RtcTime rtcTime = new RtcTime(value.getValue());

            // The challenge is forwarded only for a NEW_CHALLENGE whose time is unset, or on a
            // secured link; for example a NEW_CHALLENGE with its time already set on an unsecured
            // link calls onReady instead.
            if (rtcTime.getAction() == RtcTime.Action.NEW_CHALLENGE && (!rtcTime.isTimeSet() || manager.secured)) {
                manager.getChallengeListener().onRtcTime(rtcTime);
            } else {
                manager.getChallengeListener().onReady();
            }
        }
    }
}
