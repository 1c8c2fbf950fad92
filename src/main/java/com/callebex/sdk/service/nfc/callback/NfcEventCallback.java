/*
 * Called once per NFC event; each call pairs the operation and state with the vehicle data read
 * alongside.
 */
package com.callebex.sdk.service.nfc.callback;

import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Receives each event of an NFC operation with the vehicle data read with it.
 */
public interface NfcEventCallback {
    void onNfcEvent(OtaEvent otaEvent, OtaVehicleData otaVehicleData);
}
