/*
 * Lets each builder report validity, which the request it builds then carries.
 */
package com.callebex.sdk.service.object.request;

/**
 * Implemented by the request builders: tells whether the mandatory fields are set.
 */
public interface RequestValidator {
    boolean isValid();
}
