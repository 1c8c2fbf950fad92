/*
 * One log entry carried by a log request. Callers fill it only through setters, and Gson writes
 * each field under its Java name; nothing here reads the values back.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;

import org.joda.time.DateTime;

public class RestSdkLogAction {

    /**
     * By default Gson leaves null fields out of the JSON, so an unset logId, keyId or string field
     * is simply absent from the sent entry.
     */
    @Expose
    private Long logId;

    @Expose
    private DateTime datetime;

    @Expose
    private String sender;

    @Expose
    private String method;

    @Expose
    private String inputParams;

    @Expose
    private String result;

    @Expose
    private Long keyId;

    @Expose
    private String notes;

    /**
     * Primitive, so an entry whose outcome was never set is sent with success as false.
     */
    @Expose
    private boolean success;

    public void setDatetime(DateTime datetime) {
        this.datetime = datetime;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setInputParams(String inputParams) {
        this.inputParams = inputParams;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }
}
