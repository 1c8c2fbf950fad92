/*
 * Maps odometer unit codes to constants with display suffixes such as "km"; valueOf(int) scans the
 * constants and returns UNKNOWN, shown as "n/a", when no code matches, e.g. 0x02.
 */
package com.callebex.sdk.csm;

public enum OdometerUnit
{
    KM(0x00, "km"),
    MILES(0x01, "mi"),
    UNKNOWN(0xFF, "n/a");


    private int value;
    private String displayUnit;

    OdometerUnit(int value, String displayUnit)
    {
        this.value = value;
        this.displayUnit = displayUnit;
    }

    public static OdometerUnit valueOf(int value)
    {
        for (OdometerUnit e : values())
        {
            if (e.getValue() == value) return e;
        }
        return UNKNOWN;
    }

    public int getValue()
    {
        return value;
    }

    public String getDisplayUnit()
    {
        return displayUnit;
    }
}
