/*
 * Unchecked, so methods throw it without declaring it; it carries only a message and no cause.
 */
package com.callebex.sdk.service.core.exception;

/**
 * Thrown when a call needs a state the SDK is not in (e.g. not authenticated).
 */
public class CoreException extends RuntimeException {
    public CoreException(String message) {
        super(message);
    }
}
