package com.callebex.sdk.core.convert;

/**
 * Utility class to convert an hexadecimal to a string and vice et versa.
 */
public class HexUtils {

    /**
     * Convert an array of byte to an hexadecimal string.
     *
     * @param bytes The bytes to convert, could be null.
     * @return The converted string hexadecimal.
     */
    public static String toHexString(byte[] bytes) {
        String hexString = "";
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
                // leading zero: byte 0x0A gives 0x10A, "10a", then "0a". Output is lower case, and
                // null input gives "".
                hexString += Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1);
            }
        }
        return hexString;
    }


    /**
     * Convert an hexadecimal string to a byte array.
     *
     * @param hexadecimalString The input string in hexadecimal format.
     * @return The byte array.
     */
    public static byte[] fromHexString(String hexadecimalString) {
        if (hexadecimalString.length() == 0) {
            // An empty string gives one zero byte, not an empty array. A null string throws.
            return new byte[]{0};
        }
        // Pad an odd-length string with a leading 0.
        if (hexadecimalString.length() % 2 != 0) {
            hexadecimalString = "0" + hexadecimalString;
        }
        byte[] t2 = new byte[hexadecimalString.length() / 2];
        for (int i = 0; i < hexadecimalString.length(); i += 2) {
            // Non-hex characters make Character.digit return -1, which produces wrong bytes
            // instead of an error.
            t2[i / 2] = (byte) ((Character.digit(hexadecimalString.charAt(i), 16) << 4) + Character.digit(hexadecimalString.charAt(i + 1), 16));
        }
        return t2;
    }

    /**
     * Convert a big-endian array of bytes to an integer.
     *
     * @param value the array of bytes, must have a size of 4 / 3 / 2 or 1
     * @return the integer.
     */
    public static int bytesToInt(byte[] value) {
        // Big-endian, for example {0x01, 0x02} gives 0x0102 = 258. Four bytes with the top bit set
        // give a negative int. Lengths over 4 fall through to reading only the first byte, and an
        // empty array throws.
        if (value.length == 4) {
            return ((value[3] & 0xFF)) | ((value[2] & 0xFF) << 8) | ((value[1] & 0xFF) << 16) | ((value[0] & 0xFF) << 24);
        } else if (value.length == 3) {
            return ((value[2] & 0xFF)) | ((value[1] & 0xFF) << 8) | ((value[0] & 0xFF) << 16);
        } else if (value.length == 2) {
            return ((value[1] & 0xFF)) | ((value[0] & 0xFF) << 8);
        } else {
            return (value[0] & 0xFF);
        }
    }
}
