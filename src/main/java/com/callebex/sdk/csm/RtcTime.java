/*
 * Parses a time-challenge frame and builds the matching reply. The byte-array constructor reads an
 * action code from byte 0, four random bytes from bytes 1 to 4 (kept as a hex string) and an
 * optional time-set flag from byte 5. setSecureTime then supplies a hex string, and
 * getSecureTimeResponse puts the action byte in front of it.
 */
package com.callebex.sdk.csm;

import com.callebex.sdk.core.convert.HexUtils;

import java.util.Arrays;

public class RtcTime {

    //Action of the response
    public enum Action {
        ASK_CHALLENGE(1), NEW_CHALLENGE(2), SET_CHALLENGE(3), UNKNOWN(255);

        int value;

        Action(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order; a code with no match, such as 0, gives UNKNOWN instead of
         * null.
         */
        public static Action valueOf(int value) {
            for (Action action : Action.values()) {
                if (action.value == value) {
                    return action;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int ACTION_POSITION = 0;
    private static final int ACTION_LENGTH = 1;
    private static final int RANDOM_POSITION = 1;
    private static final int RANDOM_LENGTH = 4;
    private static final int FLAG_TIMESET_POSITION = 5;
    private static final byte TIME_OK = 0x01;
    private static final byte TIME_KO = 0x00;

    private Action action;
    private String random;
    private String secureTime;
    private boolean isTimeSet;

    public RtcTime() {
        isTimeSet = true;
    }

    public RtcTime(byte[] data) {
        isTimeSet = true;
        // Null or fewer than five bytes leaves action and random null, so getSecureTimeResponse
        // returns the zero-filled fallback.
        if (data != null && data.length >= ACTION_LENGTH + RANDOM_LENGTH) {
            // Masking turns the signed byte into 0..255, e.g. 0x02 maps to NEW_CHALLENGE.
            this.action = Action.valueOf(data[ACTION_POSITION] & 0xFF);
            this.random = HexUtils.toHexString(Arrays.copyOfRange(data, RANDOM_POSITION, RANDOM_POSITION + RANDOM_LENGTH));

            // Only a sixth byte equal to 0x01 counts as set; with exactly five bytes the default
            // true stays.
            if (data.length > FLAG_TIMESET_POSITION)
                this.isTimeSet = data[FLAG_TIMESET_POSITION] == 0x01;
        }
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getRandom() {
        return random;
    }

    public void setSecureTime(String time) {
        this.secureTime = time;
    }

    public byte[] getSecureTimeResponse() {
        // A null or UNKNOWN action falls through to the fallback below.
        if (secureTime != null && action != null && action != Action.UNKNOWN) {
            byte[] time = HexUtils.fromHexString(secureTime);
            byte[] source = new byte[]{(byte) action.getValue()};
            // Example: action SET_CHALLENGE and secureTime "0A0B" give the three bytes 03 0A 0B.
            byte[] datas = new byte[source.length + time.length];

            System.arraycopy(source, 0, datas, 0, source.length);
            System.arraycopy(time, 0, datas, source.length, time.length);

            return datas;
        }
        return new byte[9];
    }

    public boolean isTimeSet() {
        return isTimeSet;
    }
}
