/*
 * Kinds of key-related push events, plus an UNKNOWN constant.
 */
package com.callebex.sdk.service.push.enumerator;

public enum OtaPushEvent {
    GET_KEYS,
    CREATE_KEY,
    UPDATE_KEY,
    CANCEL_KEY,
    RESTITUTE_KEY,
    UNKNOWN;
}
