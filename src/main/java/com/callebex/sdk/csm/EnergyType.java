/*
 * Maps energy codes to constants; valueOf(int) returns UNKNOWN for unmatched codes, and code 2
 * itself also decodes as UNKNOWN.
 */
package com.callebex.sdk.csm;

public enum EnergyType
{
    FUEL(0x00),
    ELECTRIC(0x01),
    UNKNOWN(0x02);

    private int value;

    EnergyType(int value)
    {
        this.value = value;
    }

    public static EnergyType valueOf(int value)
    {
        for (EnergyType e : values())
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
