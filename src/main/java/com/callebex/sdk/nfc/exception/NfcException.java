/*
 * Pairs a message with an NfcError; the constructor's value replaces the UNKNOWN default.
 */
package com.callebex.sdk.nfc.exception;

import com.callebex.sdk.service.nfc.enumerator.NfcError;

public class NfcException extends Exception {
	private NfcError error = NfcError.UNKNOWN;

	public NfcException(String msg, NfcError error) {
		super(msg);
		this.error = error;
	}

	public NfcError getError() {
		return error;
	}
}
