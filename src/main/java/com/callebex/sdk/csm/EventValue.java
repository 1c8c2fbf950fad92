/*
 * Splits a 4-byte record into a three-byte extended EventByte and an unsigned action id taken from
 * byte 3; shorter input goes whole to EventByte, with action id 0.
 */
package com.callebex.sdk.csm;

import java.util.Arrays;

/**
 * Cette classe permet d'avoir un event byte et l'action id associé
 */

public class EventValue
{
    public static final int LENGTH_EVENT_VALUE = 4;
    private EventByte eventByte = new EventByte(new byte[]{0, 0, 0, 0});
    private Integer actionId = 0;

    public EventValue(EventByte eventByte, Integer actionId)
    {
        this.actionId = actionId;
        this.eventByte = eventByte;
    }

    public EventValue(byte[] value)
    {
        if (value.length > 3)
        {
            eventByte = new EventByte(Arrays.copyOfRange(value, 0, 3));
            // Masking reads the id as unsigned, so byte 0xC8 gives 200 rather than -56; any bytes
            // after index 3 are ignored.
            actionId = value[3] & 0xFF;
        } else
        {
            // Exactly 3 bytes parse with the extended layout, and 1 or 2 bytes with the classic
            // one.
            eventByte = new EventByte(value);
            actionId = 0;
        }
    }

    public EventByte getEventByte()
    {
        return eventByte;
    }

    public Integer getActionId()
    {
        return actionId;
    }

    @Override
    public String toString()
    {
        return "[EventByte: " + eventByte.toString() + "] [ActionId: " + actionId + "]";
    }

}
