package com.callebex.sdk.csm;

/**
 * Actions that can be requested from the vehicle
 * (enabling/locking/etc)
 */
public enum VehicleAction {

    /**
     * Each value is the action code byte; valueOf returns the first constant whose code matches.
     */
    RANDOM_T1(0x00),
    LOCK_DOORS(0x01),
    UNLOCK_DOORS(0x02),
    UNLOCK_DOORS_NO_AUTH_START(0x06),
    /**
     * UNNAMED_ACTION_FOUR shares 0x0C, so valueOf(0x0C) always returns UNLOCK_DRIVER_DOOR.
     */
    UNLOCK_DRIVER_DOOR(0x0C),
    PASE_AUTHENT(0x05),
    ENABLE_ENGINE(0x03),
    DISABLE_ENGINE(0x04),
    GET_RANDOM(0x10), // Random demandée
    RSSI_PROXIMITY(0x30),
    UNNAMED_ACTION_ONE(0x09), // Non documenté
    UNNAMED_ACTION_TWO(0x0A), // Non documenté
    UNNAMED_ACTION_THREE(0x0B), // Non documenté
    UNNAMED_ACTION_FOUR(0x0C), // Non documenté
    UNNAMED_ACTION_FIVE(0x0D), // Non documenté
    UNNAMED_ACTION_SIX(0x0E), // Non documenté
    UNKNOWN(0xFF);

    private int value;

    VehicleAction(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes give UNKNOWN instead of throwing.
     */
    public static VehicleAction valueOf(int value) {
        for (VehicleAction action : VehicleAction.values()) {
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
