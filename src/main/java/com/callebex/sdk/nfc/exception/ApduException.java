/*
 * Carries the ApduStatus whose status word processCommandApdu sends back when a command fails.
 */
package com.callebex.sdk.nfc.exception;

import com.callebex.sdk.nfc.apdu.ApduStatus;

public class ApduException extends Exception {
	private ApduStatus status = ApduStatus.NO_PRECISE_DIAGNOSIS;

	public ApduException(String msg, ApduStatus status) {
		super(msg);
		this.status = status;
	}

	public ApduStatus getStatus() {
		return status;
	}
}
