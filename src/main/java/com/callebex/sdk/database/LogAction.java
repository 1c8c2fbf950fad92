/*
 * ActiveAndroid model for one SDK log entry. Each private field maps to the column named in its
 * annotation, and the accessors only read and write those fields, so saving and querying go
 * through the Model base class. Instances are plain mutable beans with no validation; any column
 * may be left null.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.service.object.SyncState;

import java.util.Date;

/**
 * Persisted SDK log entry waiting to be sent, stored with ActiveAndroid in the "LogActions" table.
 */
@Table(name = "LogActions", id = "_id")
public class LogAction extends Model {

    /**
     * Enum column; the other classes write it through setSyncState, and nothing here sets it by
     * default.
     */
    @Column(name = "SyncState")
    private SyncState syncState;

    @Column(name = "Date")
    private Date date;

    @Column(name = "InputParams")
    private String inputParams;

    /**
     * Boxed Long, so an entry can be saved without any key id.
     */
    @Column(name = "KeyId")
    private Long keyId;

    @Column(name = "Sender")
    private String sender;

    @Column(name = "Notes")
    private String notes;

    @Column(name = "Method")
    private String method;

    @Column(name = "Result")
    private String result;

    /**
     * Boxed Boolean, so null stays distinct from false when no outcome has been set.
     */
    @Column(name = "Success")
    private Boolean success;

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getInputParams() {
        return inputParams;
    }

    public void setInputParams(String inputParams) {
        this.inputParams = inputParams;
    }

    public Long getKeyId() {
        return keyId;
    }

    public void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
