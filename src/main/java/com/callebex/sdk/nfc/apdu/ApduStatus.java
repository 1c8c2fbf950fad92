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
	SW_INS_NOT_SUPPORTED(new byte[] { (byte) 0x6D, (byte) 0x00 }),
	/**
	 * Invalid command processing state
	 */
	SW_INS_CONDITIONS_NOT_SATISFIED(new byte[] { (byte) 0x69, (byte) 0x85 }),
	/**
	 * Wrong command data
	 */
	SW_WRONG_DATA(new byte[] { (byte) 0x6A, (byte) 0x80 }),
	/**
	 * Invalid P1 P2
	 */
	SW_CE_WRONG_P1_P2(new byte[] { (byte) 0x6B, (byte) 0x00 }),
	/**
	 * No precise diagnosis
	 */
	NO_PRECISE_DIAGNOSIS(new byte[] { (byte) 0x6F, (byte) 0x00 });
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
