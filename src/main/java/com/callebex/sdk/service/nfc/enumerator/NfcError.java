/*
 * Reported through LastNfcDataCallback.onNfcError when no last NFC data can be given.
 */
package com.callebex.sdk.service.nfc.enumerator;

/**
 * Why NFC data could not be given.
 */
public enum NfcError {
    UNKNOWN,
    FEATURE_NOT_AVAILABLE,
    NO_OPERATION
}
