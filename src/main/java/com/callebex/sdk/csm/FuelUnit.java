/*
 * Maps fuel unit codes to constants that each carry a display suffix; valueOf(int) falls back to
 * UNKNOWN, whose suffix is "n/a".
 */
package com.callebex.sdk.csm;

public enum FuelUnit
{
    PERCENTAGE(0, "%"),
    LITER(1, "L"),
    GALON(2, "gal"),
    UNKNOWN(0xFF, "n/a");


    /**
     * Package-private, so classes in this package can read value and displayUnit without the
     * getters.
     */
    int value;
    String displayUnit;

    FuelUnit(int value, String displayedUnit)
    {
        this.value = value;
        this.displayUnit = displayedUnit;
    }

    public static FuelUnit valueOf(int value)
    {
        for (FuelUnit e : values())
        {
            if (value == e.value) return e;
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
