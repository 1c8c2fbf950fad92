/*
 * Contract for NFC: read the last operation's data, subscribe and unsubscribe per int event type,
 * and switch NFC on or off.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;

public interface Nfc {
    void getLastNfcData(LastNfcDataCallback listener);

    boolean registerNfcEvent(int eventTypeToListen, NfcEventCallback mNfcEventListener);

    boolean unregisterNfcEvent(int eventTypeToListen);

    void setNfcEnabled(boolean enableNfc);
}
