/*
 * Two outcomes: either the last event with its vehicle data, or an NfcError telling why none can
 * be given.
 */
package com.callebex.sdk.service.nfc.callback;

import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Receives the data of the last NFC operation, or why there is none.
 */
public interface LastNfcDataCallback {
    void onNfcLastData(OtaEvent otaEvent, OtaVehicleData otaVehicleData);

    void onNfcError(NfcError nfcError);
}
