/*
 * Keeps NFC data in a private SharedPreferences file: a UUID, a batch of event values, and a
 * synthesis string. Event values are stored as one string of hex values joined with ";".
 * getEventValues splits that string back into EventValue objects, and getEventValueString returns
 * the raw string. Writes use apply(), so later reads in the same process see the new value at once
 * while the disk write happens in the background.
 */
package com.callebex.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NfcStorage {
	private SharedPreferences prefs;
	public NfcStorage(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		prefs = context.getSharedPreferences("nfc_storage", 0);
	}
	
	public String getUuid() {
		return prefs.getString("uuid", "00000000000000000000000000000000");
	}
	
	/** 
	 * 
	 * @return list of event values parsed from the stored hex strings
	 */
	public List<EventValue> getEventValues() {
		String strEventsArray = prefs.getString("EventValue", "");
		// TextUtils.split returns an empty array for an empty string, so nothing saved yields an
		// empty list.
		String[] strEventValues = TextUtils.split(strEventsArray, ";");
		List<EventValue> eventValues = new ArrayList<EventValue>();
		for (String strEventValue : strEventValues) {
			byte[] byteEventValue = HexUtils.fromHexString(strEventValue);
			// A 4-byte value is split into a 3-byte EventByte plus its last byte read as unsigned;
			// e.g. "0A0B0CFF" gives EventByte {0A,0B,0C} with value 255. Any other length becomes
			// a whole EventByte with value 0.
			if (byteEventValue.length == 4) {
				eventValues.add(new EventValue(new EventByte(Arrays.copyOfRange(byteEventValue, 0, 3)), byteEventValue[3] & 0xFF));
			} else {
				eventValues.add(new EventValue(new EventByte(byteEventValue), 0));
			}
		}
		return eventValues;
	}	
	
	public void saveEventValues(List<String> values) {
    	SharedPreferences.Editor editor = prefs.edit();
		// The ";" separator must match the one used by getEventValues and stripped by the
		// READ_EVENTBYTE handler.
		String eventsArray = TextUtils.join(";", values);
    	editor.putString("EventValue", eventsArray);
    	editor.apply();
	}
	
	public Synthesis getSynthesis() {
		String synthesis = prefs.getString("Synthesis", null);
		// Returns null when no synthesis has ever been saved.
		return synthesis == null ? null : new Synthesis(synthesis);
	}
	
	public void saveSynthesis(String synthesis) {
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("Synthesis", synthesis);
    	editor.apply();
	}

	public String getEventValueString() {
		// Unlike getEventValues, this falls back to a fixed default when nothing is saved, so a
		// reader always receives some bytes.
		return prefs.getString("EventValue", "00000000");
	}
}
