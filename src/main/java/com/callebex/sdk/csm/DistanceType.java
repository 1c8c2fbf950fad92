/*
 * Maps distance kind codes to constants; valueOf(int) scans them and returns UNKNOWN (0xFF) for
 * any code without a match.
 */
package com.callebex.sdk.csm;

public enum DistanceType
{
    DISTANCE_SINCE_CLEARANCE(0x00),
    ODOMETER(0x01),
    UNKNOWN(0xFF);

    private int value;

    DistanceType(int value)
    {
        this.value = value;
    }

    public static DistanceType valueOf(int value)
    {
        for (DistanceType e : values())
        {
            if (value == e.getValue()) return e;
        }
        return UNKNOWN;
    }

    public int getValue()
    {
        return value;
    }
}
