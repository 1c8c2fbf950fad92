package com.callebex.sdk.nfc.apdu;

/**
 * Status words returned in APDU responses.
 */

public enum ApduStatus {

	// @formatter:off
	/**
	 * Successful command processing
	 */
	SW_OK(new byte[] { (byte) 0x90, (byte) 0x00 }),
	/**
	 * Invalid INS
	 */
	SW_INS_NOT_SUPPORTED(new byte[] {}),
	/**
	 * Invalid command processing state
	 */
	SW_INS_CONDITIONS_NOT_SATISFIED(new byte[] {}),
	/**
	 * Wrong command data
	 */
	SW_WRONG_DATA(new byte[] {}),
	/**
	 * Invalid P1 P2
	 */
	SW_CE_WRONG_P1_P2(new byte[] {}),
	/**
	 * No precise diagnosis
	 */
	NO_PRECISE_DIAGNOSIS(new byte[] {});
	// @formatter:on

	/**
	 * Status word bytes
	 */
	private byte[] statusWord;

	private ApduStatus(byte[] statusWord) {
		this.statusWord = statusWord;
	}

	public byte[] getBytes() {
		return this.statusWord;
	}
}
