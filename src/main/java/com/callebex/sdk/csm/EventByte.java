/*
 * Decodes a vehicle event from raw bytes into an operation and a status, using one of two layouts.
 * Arrays shorter than three bytes use the classic layout, where byte 0 packs the operation in its
 * high nibble and the status in its low nibble; those values are then translated into the extended
 * enums. Longer arrays use the extended layout, with a full byte each for operation and status.
 * Every byte-array path fills the extended getters, so callers that need a layout-independent view
 * should read those; the classic getters are set only by the classic path.
 */
package com.callebex.sdk.csm;

public class EventByte
{
    public static final int LENGTH_CLASSIC_EVENT_BYTE = 1;
    /**
     * Byte count of the extended layout; any shorter array is parsed with the classic layout.
     */
    public static final int LENGTH_EXTENDED_EVENT_BYTE = 3;
    /**
     * The classic fields stay null when the extended layout or the enum-pair constructor is used.
     */
    private Operation operation;

    private Status status;

    private OperationExtended operationExtended;

    private StatusExtended statusExtended;

    /**
     * Sets only the extended pair, so getOperation and getStatus return null for such an instance.
     */
    public EventByte(OperationExtended operationExtended, StatusExtended statusExtended)
    {
        this.statusExtended = statusExtended;
        this.operationExtended = operationExtended;
    }

    /**
     * Chooses the layout by length: 1 or 2 bytes go to the classic parse, which reads only byte 0,
     * and 3 or more go to the extended parse, which reads bytes 1 and 2 and ignores byte 0. An
     * empty array reaches value[0] and throws ArrayIndexOutOfBoundsException.
     */
    public EventByte(byte[] value)
    {
        if (value.length < LENGTH_EXTENDED_EVENT_BYTE)
        {
            constructEventByte(value);
        } else
        {
            constructEventByteExtended(value);
        }
    }

    private void constructEventByte(byte[] value)
    {
        // Masking before the shift turns the signed byte into 0..15; e.g. 0x24 gives (0x24 & 0xF0)
        // >> 4 = 2, which is UNLOCK, and 0x24 & 0x0F = 4, which is OK. Operation nibbles 14 and 15
        // match no constant and become NO_OPERATION; status nibbles 12 to 15 become NO_STATUS.
        operation = Operation.valueOf((value[EventByteMask.OPERATION] & EventByteMask.OPERATION_MASK) >> EventByteMask.OPERATION_INDEX);
        status = Status.valueOf(value[EventByteMask.STATUS] & EventByteMask.STATUS_MASK);
        // The classic and extended enums number the same operation differently (ENGINE_STARTED is
        // 0x08 classic and 0x06 extended), so the translation goes by constant rather than by
        // numeric value.
        operationExtended = convertOperation(operation);
        statusExtended = convertStatus(status);

    }

    private void constructEventByteExtended(byte[] value)
    {
        // The 0xFF mask reads each byte as unsigned 0..255; unknown codes fall back to
        // NO_OPERATION and NO_STATUS.
        operationExtended = OperationExtended.valueOf(value[EventByteMask.OPERATION_EXTENDED] & EventByteMask.OPERATION_EXTENDED_MASK);
        statusExtended = StatusExtended.valueOf(value[EventByteMask.STATUS_EXTENDED] & EventByteMask.STATUS_EXTENDED_MASK);
    }

    public Operation getOperation()
    {
        return operation;
    }

    public void setOperation(Operation operation)
    {
        this.operation = operation;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public OperationExtended getOperationExtended()
    {
        return operationExtended;
    }

    public void setOperationExtended(OperationExtended operationExtended)
    {
        this.operationExtended = operationExtended;
    }

    public StatusExtended getStatusExtended()
    {
        return statusExtended;
    }

    public void setStatusExtended(StatusExtended statusExtended)
    {
        this.statusExtended = statusExtended;
    }

    /**
     * Classic statuses with no extended counterpart (CHARGER_NOT_CONNECTED, TEMPORARY_KEY_EXPIRED,
     * TEMPORARY_KEY_OK, ACC_ON) fall out of the switch and become NOT_AVAILABLE; renamed ones such
     * as REVOKED_KEY and DEVICE_OUT_OFF_RANGE are mapped explicitly.
     */
    private StatusExtended convertStatus(Status status)
    {
        switch (status)
        {
            case NO_STATUS:
                return StatusExtended.NO_STATUS;
            case NO_KEY:
                return StatusExtended.NO_KEY;
            case INVALID_KEY:
                return StatusExtended.INVALID_KEY;
            case REVOKED_KEY:
                return StatusExtended.REVOKED;
            case OK:
                return StatusExtended.OK;
            case DEVICE_OUT_OFF_RANGE:
                return StatusExtended.OUT_OF_RANGE;
            case NOT_AVAILABLE:
                return StatusExtended.NOT_AVAILABLE;
            case OPERATION_DONE:
                return StatusExtended.OPERATION_DONE;
        }
        return StatusExtended.NOT_AVAILABLE;
    }

    /**
     * CHARGING_TRAP_UNLOCKED, CLIM_ACTIVATED, CHARGING, TRANSPORTATION and OPEN_BARRIER have no
     * case here and become NO_OPERATION; e.g. classic byte 0xA4 decodes as TRANSPORTATION/OK but
     * reads NO_OPERATION/OK in the extended view.
     */
    private OperationExtended convertOperation(Operation operation)
    {
        switch (operation)
        {
            case NO_OPERATION:
                return OperationExtended.NO_OPERATION;
            case LOCK:
                return OperationExtended.LOCK;
            case UNLOCK:
                return OperationExtended.UNLOCK;
            case END:
                return OperationExtended.END;
            case ENGINE_READY:
                return OperationExtended.ENGINE_READY;
            case ENGINE_STOPED:
                return OperationExtended.ENGINE_STOPED;
            case ENGINE_STARTED:
                return OperationExtended.ENGINE_STARTED;
            case KEYLESS_AUTHENT:
                return OperationExtended.KEYLESS_AUTHENT;
            case REPROG_MODE:
                return OperationExtended.REPROG_MODE;
        }

        return OperationExtended.NO_OPERATION;
    }

    /**
     * Byte indexes, masks and the shift for both layouts; classic operation and status share index
     * 0 and are split by the nibble masks.
     */
    public static class EventByteMask
    {
        public static final int OPERATION = 0;
        public static final int STATUS = 0;
        public static final int OPERATION_MASK = 0x000000f0;
        public static final int STATUS_MASK = 0x0000000f;

        public static final int OPERATION_INDEX = 0x00000004;

        public static final int OPERATION_EXTENDED = 1;
        public static final int OPERATION_EXTENDED_MASK = 0x000000ff;

        public static final int STATUS_EXTENDED = 2;
        public static final int STATUS_EXTENDED_MASK = 0x000000ff;
    }

    /**
     * Classic operation codes 0x00..0x0D, carried in the high nibble of byte 0.
     */
    public static enum Operation
    {
        NO_OPERATION((byte) 0x00),
        LOCK((byte) 0x01),
        UNLOCK((byte) 0x02),
        END((byte) 0x03),
        ENGINE_READY((byte) 0x04),
        ENGINE_STOPED((byte) 0x05),
        CHARGING_TRAP_UNLOCKED((byte) 0x06),
        CLIM_ACTIVATED((byte) 0x07),
        ENGINE_STARTED((byte) 0x08),
        CHARGING((byte) 0x09),
        TRANSPORTATION((byte) 0x0A),
        OPEN_BARRIER((byte) 0x0B),
        KEYLESS_AUTHENT((byte) 0x0C),
        REPROG_MODE((byte) 0x0D);


        private int value;

        Operation(int value)
        {
            this.value = value;
        }

        /**
         * Linear scan over the constants; any unmatched int returns NO_OPERATION rather than null,
         * so the switch in convertOperation never receives null.
         */
        public static Operation valueOf(int value)
        {
            for (Operation e : Operation.values())
            {
                if (value == e.getValue())
                    return e;
            }
            return NO_OPERATION;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Classic status codes carried in the low nibble; any unmatched code decodes as NO_STATUS.
     */
    public static enum Status
    {
        NO_STATUS((byte) 0x00),
        NO_KEY((byte) 0x01),
        INVALID_KEY((byte) 0x02),
        REVOKED_KEY((byte) 0x03),
        OK((byte) 0x04),
        CHARGER_NOT_CONNECTED((byte) 0x05),
        TEMPORARY_KEY_EXPIRED((byte) 0x06),
        TEMPORARY_KEY_OK((byte) 0x07),
        DEVICE_OUT_OFF_RANGE((byte) 0x08),
        NOT_AVAILABLE((byte) 0x09),
        OPERATION_DONE((byte) 0x0A),
        ACC_ON((byte) 0x0B);


        private int value;

        Status(int value)
        {
            this.value = value;
        }

        public static Status valueOf(int value)
        {
            for (Status e : Status.values())
            {
                if (value == e.getValue()) return e;
            }
            return NO_STATUS;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Full-byte extended operation codes 0x00..0x0E; numbering differs from the classic Operation
     * after ENGINE_STOPED.
     */
    public static enum OperationExtended
    {
        NO_OPERATION((byte) 0x00),
        LOCK((byte) 0x01),
        UNLOCK((byte) 0x02),
        END((byte) 0x03),
        ENGINE_READY((byte) 0x04),
        ENGINE_STOPED((byte) 0x05),
        ENGINE_STARTED((byte) 0x06),
        KEYLESS_AUTHENT((byte) 0x07),
        REPROG_MODE((byte) 0x08),
        UNNAMED_ACTION_ONE((byte) 0x09),
        UNNAMED_ACTION_TWO((byte) 0x0A),
        UNNAMED_ACTION_THREE((byte) 0x0B),
        UNNAMED_ACTION_FOUR((byte) 0x0C),
        UNNAMED_ACTION_FIVE((byte) 0x0D),
        UNNAMED_ACTION_SIX((byte) 0x0E);

        private int value;

        OperationExtended(int value)
        {
            this.value = value;
        }

        public static OperationExtended valueOf(int value)
        {
            for (OperationExtended e : OperationExtended.values())
            {
                if (value == e.getValue()) return e;
            }
            return NO_OPERATION;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Full-byte extended status codes 0x00..0x10; valueOf maps any other code to NO_STATUS.
     */
    public static enum StatusExtended
    {
        NO_STATUS((byte) 0x00),
        NO_KEY((byte) 0x01),
        INVALID_KEY((byte) 0x02),
        REVOKED((byte) 0x03),
        OK((byte) 0x04),
        OUT_OF_RANGE((byte) 0x05),
        NOT_AVAILABLE((byte) 0x06),
        OPERATION_DONE((byte) 0x07),
        INCORRECT_MILEAGE((byte) 0x08),
        TOO_EARLY((byte) 0x09),
        TOO_LATE((byte) 0x0A),
        BAD_COUNTER((byte) 0x0B),
        BAD_VIN((byte) 0x0C),
        NO_TIME_SET((byte) 0x0D),
        GRACE_PERIOD((byte) 0x0E),
        INTERNAL_ERROR((byte) 0x0F),
        TOKENS_NOT_MATCHING((byte) 0x10);

        private int value;

        StatusExtended(int value)
        {
            this.value = value;
        }

        public static StatusExtended valueOf(int value)
        {
            for (StatusExtended e : StatusExtended.values())
            {
                if (e.value == value) return e;
            }
            return NO_STATUS;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Prints only the extended pair, e.g. "UNLOCK OK", so classic-only detail such as
     * TRANSPORTATION never appears.
     */
    @Override
    public String toString()
    {
        return operationExtended + " " + statusExtended;
    }
}
