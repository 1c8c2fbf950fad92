/*
 * Checked exception that carries only a detail message to its caller.
 */
package com.callebex.sdk.database.exception;

public class DbException extends Exception {
    public DbException(String detailMessage) {
        super(detailMessage);
    }
}
