/*
 * Mutable pair of an operation and its resulting state, handed with vehicle data to the NFC
 * callbacks; both fields stay null until set.
 */
package com.callebex.sdk.service.object.response;

/**
 * An operation reported by the vehicle together with its result.
 */
public class OtaEvent {

    private OtaOperation otaOperation;
    private OtaState otaState;

    public OtaOperation getOtaOperation() {
        return otaOperation;
    }

    public void setOtaOperation(OtaOperation otaOperation) {
        this.otaOperation = otaOperation;
    }

    public OtaState getOtaState() {
        return otaState;
    }

    public void setOtaState(OtaState otaState) {
        this.otaState = otaState;
    }
}
