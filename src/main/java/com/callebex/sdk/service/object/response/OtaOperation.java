/*
 * Because constants are stored and sent by name, renaming one changes its stored and sent value.
 */
package com.callebex.sdk.service.object.response;

/**
 * Operation performed on the vehicle; stored and sent by its name.
 */
public enum OtaOperation {
    LOCK_DOORS,
    UNLOCK_DOORS,
    ENABLE_ENGINE,
    DISABLE_ENGINE,
    ENGINE_START,
    ENGINE_STOP,
    UNNAMED_ACTION_ONE,
    UNNAMED_ACTION_TWO,
    UNNAMED_ACTION_THREE,
    UNNAMED_ACTION_FOUR,
    UNNAMED_ACTION_FIVE,
    UNNAMED_ACTION_SIX,
    UNKNOWN
}
