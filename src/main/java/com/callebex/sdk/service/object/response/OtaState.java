/*
 * Plain constants with no fields or logic; OtaVehicleData holds one as its operationState, beside
 * its operationCode.
 */
package com.callebex.sdk.service.object.response;

/**
 * Result of an operation as reported by the vehicle; stored and sent by its name.
 */
public enum OtaState {
    OK,
    INVALID,
    COMPLETED,
    NOT_COMPLETED,
    UNAVAILABLE,
    REVOKED,
    INVALIDATED_TOKEN,
    OUT_OF_RANGE,
    TOO_EARLY,
    TOO_LATE,
    INCORRECT_MILEAGE,
    NO_TIME_SET,
    GRACE_PERIOD,
    BAD_VIN,
    INTERNAL_ERROR,
    TOKENS_NOT_MATCHING,
    UNKNOWN
}
