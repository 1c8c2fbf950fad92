package com.callebex.sdk.ble.advertisement;

import android.util.Log;

import com.callebex.sdk.core.convert.HexUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Static helpers that read fields from raw advertisement bytes.
 */
public class AdvertisementPacket {

    private static final String TAG = "AdvertisementPacket";

    /**
     * Parse the local name from the advertisement data.
     * <p>
     * The AD Types used for the local name are: {@code 0x08} and {@code 0x09}.
     *
     * @param advertisementData the advertisement data of a Bluetooth Low Energy device
     * @return the local name or null if no local name is found
     */
    public static String parseLocalName(byte[] advertisementData) {
        String localName = null;
        int advertisementDataLength = advertisementData.length;
        int adType;
        int len;

        // Walks length-prefixed AD structures: each byte at i is the length of type+data, so the
        // next structure starts len+1 bytes later. Example: 02 01 06 05 09 41 42 43 44 gives name
        // "ABCD".
        for (int i = 0; i < advertisementDataLength - 1; i += len + 1) {
            // Bytes are signed, so the length is masked to read as an unsigned value from 0 to
            // 255.
            len = advertisementData[i] & 0xFF;
            // A zero length ends the meaningful data; the rest is padding.
            if (len == 0) break;
            i++;
            adType = advertisementData[i];
            if (adType == 0x09 || adType == 0x08) {
                i++;
                len -= 1;
                localName = decodeLocalName(advertisementData, i, len);
                break;
            } else {
                // len is reduced by one after i++ moved past the type byte, so i += len + 1 still
                // lands on the next length byte.
                len -= 1;
            }
        }

        return localName;
    }

    /**
     * Parse the battery level from the advertisement data.
     *
     * @param advertisementData the advertisement data of a Bluetooth Low Energy device
     * @return the battery level
     */
    public static int parseBatteryLevel(byte[] advertisementData) {
        // Fixed offset 29; the array must hold at least 30 bytes, else
        // ArrayIndexOutOfBoundsException.
        return advertisementData[29];
    }

    /**
     * Parse the module's software version from the advertisement data.
     *
     * @param advertisementData the advertisement data of a Bluetooth Low Energy device
     * @return the software version
     */
    public static float parseSoftwareVersion(byte[] advertisementData) {
        // Bytes 25-26 give the whole part and 27-28 the fractional digits, joined as text; for
        // example 3 and 5 give 3.5, while 3 and 25 give 3.25.
        float version = Float.valueOf(HexUtils.bytesToInt(Arrays.copyOfRange(advertisementData, 25, 27)) + "." + HexUtils.bytesToInt(Arrays.copyOfRange(advertisementData, 27, 29)));

        // Any value above 10 is reported as 0.
        return version > 10 ? 0 : version;
    }

    private static String decodeLocalName(final byte[] data, final int start, final int length) {
        try {
            return new String(data, start, length, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // should never happen because known encoding is passed in
            Log.e(TAG, "Unable to encode the complete local name to UTF-8", e);
            return "";
        } catch (final IndexOutOfBoundsException e) {
            Log.e(TAG, "Error when reading complete local name", e);
            // A name length past the end of the data returns an empty string instead of throwing.
            return "";
        }
    }
}
