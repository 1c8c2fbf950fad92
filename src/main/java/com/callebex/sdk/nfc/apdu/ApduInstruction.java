/*
 * Maps the INS byte of a command APDU to an instruction constant. fromCode checks each constant in
 * turn. An unknown byte throws IllegalArgumentException, which processCommandApdu answers with
 * SW_INS_NOT_SUPPORTED.
 */
package com.callebex.sdk.nfc.apdu;

/**
 * APDU instruction codes handled by the NFC service
 */
public enum ApduInstruction {

	WRITE_EVENTBYTE((byte) 0x18),

	AUTH_SK((byte) 0x1a),

	READ_EVENTBYTE((byte) 0x3a),

	READ_PROFILE((byte) 0x40),

	WRITE_PROFILE((byte) 0x4a),

	NOTIFY_APP((byte) 0x44),

	READ_SYNTHESIS((byte) 0x50),

	READ_SYNTHESIS_2((byte) 0x52),

	WRITE_SYNTHESIS((byte) 0x5a),

	WRITE_BUFFER((byte) 0x72),

	READ_UUID((byte) 0x74),

	READ_BUFFER((byte) 0x76),

	INS_READ_TOKEN((byte) 0x78),

	INS_AUTH_JK((byte) 0x7a), 
	
	SELECT_APDU((byte)0xA4);

	private byte code;

	/**
	 * Linear scan over all constants; the first constant with a matching code wins.
	 */
	public static ApduInstruction fromCode(byte code) {
		for (ApduInstruction instruction : ApduInstruction.values()) {
			if (instruction.getCode() == code) {
				return instruction;
			}
		}
		throw new IllegalArgumentException();
	}

	private ApduInstruction(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
