/*
 * Android host card emulation service that answers command APDUs from an NFC reader.
 * processCommandApdu decodes the INS byte and runs the matching branch. processResponse then
 * builds the reply: any response data followed by the two-byte status word. Failures are caught
 * and sent back as status words instead of exceptions. State is kept across commands. The key is
 * loaded once in onCreate. A flag lets one token read follow a successful T2 check. Event values
 * from WRITE_EVENTBYTE are buffered in memory until NOTIFY_APP saves them to NfcStorage and sends
 * a local broadcast.
 */
package com.callebex.sdk.nfc.service;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.nfc.NfcStorage;
import com.callebex.sdk.nfc.apdu.ApduInstruction;
import com.callebex.sdk.nfc.apdu.ApduStatus;
import com.callebex.sdk.nfc.exception.ApduException;
import com.callebex.sdk.prefs.SdkPreferences;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manage (NFC)command APDUs from a peer device
 * 
 */
public class NfcHceService extends HostApduService {
	private static final String EMPTY_KEY = "00000000000000000000000000000000";
	private static final String DATA_SK1 = "";
	private static final String DATA_SK2 = "";
	private static final String TAG = "NfcService";
	/**
	 * The offsets follow the ISO 7816-4 command header CLA, INS, P1, P2, Lc, so command data
	 * starts at byte 5.
	 */
	static final int OFFSET_P1 = 2;
	static final int OFFSET_P2 = 3;
	static final int OFFSET_CDATA = 5;
	/**
	 * Number of command data bytes compared with the stored T2 when INS_AUTH_JK has P1 = 1.
	 */
	static final int RANDOM_LENGTH = 4;
	static final int EVENTBYTE_MAX_LENGTH = 3;
	/**
	 * Fixed size of a saved synthesis: shorter WRITE_SYNTHESIS data is zero-padded to this length,
	 * and longer data makes the copy throw, which is answered with SW_WRONG_DATA.
	 */
	static final int SYNTHESIS_MAX_LENGTH = 48;
	



	private KeyService keyService;

	/**
	 * Card profile/key reference
	 */
	private Key mKey;

	/**
	 * Used to check whether NFC is enabled
	 */
	private SdkPreferences mOtaSecurityManager;

	/**
	 * Applet ID
	 */
	public static final byte[] APPLET_ID = new byte[] {};

	/**
	 * Response to a successful applet select command
	 */
	private static final byte[] SELECT_APPLET_RESPONSE = new byte[] {};

	/**
	 * Set only by a matching T2 check. It is cleared by a token read and by deactivation, so each
	 * check allows one INS_READ_TOKEN within the same reader session.
	 */
	private boolean readTokenAllowed = false;

	/**
	 * Hex strings from WRITE_EVENTBYTE, held in memory only until NOTIFY_APP saves and empties the
	 * list.
	 */
	private ArrayList<String> eventValues = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		OtaLogger.log(Log.VERBOSE, TAG, "NFcHceService is being started");
		// Initializes ActiveAndroid before the key lookup below runs.
		ActiveAndroid.initialize(this);

		keyService = new KeyService();

		mOtaSecurityManager = new SdkPreferences(this);
		// The key is looked up once here and this class never refreshes it.
		mKey = keyService.findUsedKey();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OtaLogger.log(Log.VERBOSE, TAG, "NFcHceService is being destroyed");
	}

	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		NfcStorage nfcStorage = new NfcStorage(this);
		ApduInstruction command;
		try {
			// Byte 1 is INS. An unknown code, or an APDU too short to have that byte, throws a
			// RuntimeException and is answered with SW_INS_NOT_SUPPORTED before the switch.
			command = ApduInstruction.fromCode(commandApdu[1]);
		} catch (RuntimeException ex) {
			return processResponse(ApduStatus.SW_INS_NOT_SUPPORTED.getBytes());
		}
		OtaLogger.log(Log.VERBOSE, TAG, "processCommandApdu() Command: " + command + ", data: " + HexUtils.toHexString(commandApdu));
		
		try {
			switch (command) {

			case SELECT_APDU:
				return processResponse(ApduStatus.SW_OK.getBytes(), SELECT_APPLET_RESPONSE);

			case INS_AUTH_JK:
				// Both authentication steps need a key and the NFC setting enabled; otherwise the
				// reply is SW_INS_CONDITIONS_NOT_SATISFIED.
				if (mKey == null || !mOtaSecurityManager.isNfcEnabled()) {
					throw new ApduException("No key present", ApduStatus.SW_INS_CONDITIONS_NOT_SATISFIED);
				}
				switch (commandApdu[OFFSET_P1]) {
				case 0:
					// P1 = 0 returns the virtual key's stored random, converted from hex to bytes.
					byte[] random = HexUtils.fromHexString(keyService.getVirtualKey(mKey, false).getRandom());
					return processResponse(ApduStatus.SW_OK.getBytes(), random);
				case 1:
					// P1 = 1 hex-encodes the 4 bytes after Lc and compares them with T2, ignoring
					// case; e.g. data 1A 2B 3C 4D becomes "1A2B3C4D", which matches "1a2b3c4d".
					if (HexUtils.toHexString(Arrays.copyOfRange(commandApdu, OFFSET_CDATA, OFFSET_CDATA + RANDOM_LENGTH)).equalsIgnoreCase(keyService
							.getVirtualKey(mKey, false).getT2())) {
						readTokenAllowed = true;
						return processResponse(ApduStatus.SW_OK.getBytes());
					} else {
						throw new ApduException("Wrong T2", ApduStatus.SW_WRONG_DATA);
					}
				default:
					throw new ApduException("Wrong P1", ApduStatus.SW_CE_WRONG_P1_P2);
				}

			case INS_READ_TOKEN:
				// INS_READ_TOKEN is refused unless an INS_AUTH_JK with P1 = 1 matched earlier in
				// this session.
				if (!readTokenAllowed) {
					throw new ApduException("No prior authentication for reading tokens", ApduStatus.SW_INS_CONDITIONS_NOT_SATISFIED);
				}
				if (mKey == null) {
					throw new ApduException("No key present", ApduStatus.SW_INS_CONDITIONS_NOT_SATISFIED);
				}
				VirtualKey vk = keyService.getVirtualKey(mKey, true);
				byte[] tokenPart1 = HexUtils.fromHexString(vk.getTokenPart1());
				byte[] tokenPart2 = HexUtils.fromHexString(vk.getTokenPart2());
				// The token is part 1 followed directly by part 2.
				byte[] token = new byte[tokenPart1.length + tokenPart2.length];
				System.arraycopy(tokenPart1, 0, token, 0, tokenPart1.length);
				System.arraycopy(tokenPart2, 0, token, tokenPart1.length, tokenPart2.length);
				// Clearing the flag means a new T2 check is needed before the next token read.
				readTokenAllowed = false;
				return processResponse(ApduStatus.SW_OK.getBytes(), token);

			case AUTH_SK:
				throw new ApduException("Instruction deprecated", ApduStatus.SW_INS_NOT_SUPPORTED);

			case READ_UUID:
				byte[] uuid = HexUtils.fromHexString(nfcStorage.getUuid());
				return processResponse(ApduStatus.SW_OK.getBytes(), uuid);

			case READ_PROFILE:
				byte[] result = new byte[64];
				// The OTA id is right-aligned in the first 4 bytes of a zero-filled 64-byte
				// profile; e.g. id 300 gives toByteArray {01,2C}, copied to offsets 2 and 3. With
				// no key the id is 0, giving {00} at offset 3.
				byte[] otaId = BigInteger.valueOf(mKey != null ? mKey.getOtaId() : 0).toByteArray();
				System.arraycopy(otaId, 0, result, 4 - otaId.length, otaId.length);
				return processResponse(ApduStatus.SW_OK.getBytes(), result);

			case WRITE_PROFILE:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);

			case READ_SYNTHESIS:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);

			case READ_SYNTHESIS_2:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);

			case WRITE_SYNTHESIS:
				byte[] synthesis = new byte[SYNTHESIS_MAX_LENGTH];
				Arrays.fill(synthesis, (byte)0x00);
				// Everything from byte 5 to the end of the APDU is copied.
				System.arraycopy(commandApdu, OFFSET_CDATA, synthesis, 0 , commandApdu.length - OFFSET_CDATA);
				nfcStorage.saveSynthesis(HexUtils.toHexString(synthesis));
				return processResponse(ApduStatus.SW_OK.getBytes());

			case READ_EVENTBYTE:
				String strEventValue = nfcStorage.getEventValueString();
				// Removing ";" sends all stored values as one byte stream; e.g.
				// "0A0B0CFF;01020304" yields 8 bytes.
				return processResponse(ApduStatus.SW_OK.getBytes(), HexUtils.fromHexString(strEventValue.replace(";", "")));

			case WRITE_EVENTBYTE:
				// Every byte after the header becomes one event value; it is buffered until
				// NOTIFY_APP and is not yet in storage.
				byte[] eventValue = new byte[commandApdu.length - OFFSET_CDATA];
				Arrays.fill(eventValue, (byte)0x00);
				System.arraycopy(commandApdu, OFFSET_CDATA, eventValue, 0 , commandApdu.length - OFFSET_CDATA);
				eventValues.add(HexUtils.toHexString(eventValue));
				return processResponse(ApduStatus.SW_OK.getBytes());

			case READ_BUFFER:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);

			case WRITE_BUFFER:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);
			case NOTIFY_APP:
				// A copy of the buffer is saved first, then the buffer is cleared so the next
				// batch starts empty. The broadcast carries no extras, so the values are available
				// only through NfcStorage.
				nfcStorage.saveEventValues((List<String>)eventValues.clone());
				eventValues.clear();
				Intent intent = new Intent("com.callebex.sdk.NFC_EVENT");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				return processResponse(ApduStatus.SW_OK.getBytes());

			default:
				throw new ApduException("Instruction not supported", ApduStatus.SW_INS_NOT_SUPPORTED);

			}
		} catch (ApduException ex) {
			// A known failure is answered with the status word carried by the exception.
			OtaLogger.log(Log.ERROR, TAG, "processCommandApdu() CardletException: " + ex.getLocalizedMessage());
			return processResponse(ex.getStatus().getBytes());
		} catch (Exception ex) {
			OtaLogger.log(Log.ERROR, TAG, "processCommandApdu() Exception: " + ex.getLocalizedMessage());
			// Any other failure, such as an out-of-range copy, is answered with SW_WRONG_DATA.
			return processResponse(ApduStatus.SW_WRONG_DATA.getBytes());
		}

	}

	@Override
	public void onDeactivated(int reason) {
		// Resetting here keeps a successful T2 check from carrying over to the next reader
		// session.
		readTokenAllowed = false;
		OtaLogger.log(Log.VERBOSE, TAG, "onDeactivated() Reason: " + (reason == HostApduService.DEACTIVATION_DESELECTED ? "DEACTIVATION_DESELECTED"
				: "DEACTIVATION_LINK_LOSS"));
	}

	/*
	 * Append the responseData and the operationStatus Arrays and returns it.
	 */
	private byte[] processResponse(byte[] operationStatus, byte[] responseData) {
		// Response data comes first and the status word last, as ISO 7816 requires; e.g. data
		// {AA,BB} with SW_OK gives {AA,BB,90,00}. Null or empty data gives the status word alone.
		byte[] data = new byte[operationStatus.length];
		if (responseData != null && responseData.length > 0) {
			data = new byte[operationStatus.length + responseData.length];
			System.arraycopy(responseData, 0, data, 0, responseData.length);
			System.arraycopy(operationStatus, 0, data, responseData.length, operationStatus.length);
		} else {
			System.arraycopy(operationStatus, 0, data, 0, operationStatus.length);
		}
		// Only the status word is logged; the response data may hold token material
		OtaLogger.log(Log.DEBUG, TAG, "Nfc result: " + HexUtils.toHexString(operationStatus));
		return data;
	}

	/*
	 * Copy the OperationStatus Array and returns it.
	 */
	private byte[] processResponse(byte[] operationStatus) {
		return processResponse(operationStatus, null);
	}
}
