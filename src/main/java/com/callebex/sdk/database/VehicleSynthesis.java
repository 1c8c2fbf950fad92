/*
 * Maps one row of the Syntheses table through ActiveAndroid: a raw synthesis string plus the
 * action id, sync state, over-the-air operation and state, GPS fix and BLE flag recorded with it.
 * The Vehicle and Key fields are foreign-key columns that store the referenced rows' ids, and
 * VehicleSynthesisDao filters on those ids. The raw string is parsed on demand into a Synthesis
 * object that lives only in memory. When no doors state is stored, getDoorsState derives one from
 * that parsed form.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Date;

/**
 * The primary key column is named _id, which every DAO in this package filters and sorts on.
 */
@Table(name = "Syntheses", id = "_id")
public class VehicleSynthesis extends Model {

    @Column(name = "RawSynthesis")
    private String rawSynthesis;
    @Column(name = "ActionId")
    private int actionId;
    @Column(name = "SyncState")
    private SyncState syncState;
    /**
     * The cascade actions go into the table's foreign-key definition, so the database applies
     * deletes and id changes of the referenced Vehicle row to its syntheses.
     */
    @Column(name = "Vehicle", onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private Vehicle vehicle;
    @Column(name = "GpsAccuracy")
    private float gpsAccuracy;
    @Column(name = "GpsLatitude")
    private float gpsLatitude;
    @Column(name = "GpsLongitude")
    private float gpsLongitude;
    @Column(name = "GpsCaptureDate")
    private Date gpsCaptureDate;
    @Column(name = "IsBleCaptured")
    private boolean isBleCaptured;
    /**
     * Unlike Vehicle, this key reference has no cascade actions; VehicleSynthesisDao.findAllByKey
     * filters on it by the key's row id.
     */
    @Column(name = "Key")
    private Key key;
    @Column(name = "OperationCode")
    private OtaOperation operationCode;
    @Column(name = "OperationState")
    private OtaState operationState;
    @Column(name = "DoorsState")
    private DoorsState doorsState;

    // Parsed form of rawSynthesis, built lazily and not persisted
    private Synthesis tempSynthesis;

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public float getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public float getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public Date getGpsCaptureDate() {
        return gpsCaptureDate;
    }

    public void setGpsCaptureDate(Date gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    public boolean isBleCaptured() {
        return isBleCaptured;
    }

    public void setIsBleCaptured(boolean isBleCaptured) {
        this.isBleCaptured = isBleCaptured;
    }

    public OtaOperation getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(OtaOperation operationCode) {
        this.operationCode = operationCode;
    }

    public OtaState getOperationState() {
        return operationState;
    }

    public void setOperationState(OtaState operationState) {
        this.operationState = operationState;
    }

    /**
     * Parses rawSynthesis on the first call after it is set and caches the result in
     * tempSynthesis, so later calls reuse the same object; returns null while rawSynthesis is
     * null.
     */
    public Synthesis getSynthesis() {
        if (tempSynthesis == null) {
            if (rawSynthesis != null) {
                tempSynthesis = new Synthesis(rawSynthesis);
            }
        }
        return tempSynthesis;
    }

    public DoorsState getDoorsState() {
        // Derive the doors state from the raw synthesis when it was not stored
        if (doorsState == null) {
            if (rawSynthesis != null) {
                // getSynthesis cannot return null here, because rawSynthesis was just checked to
                // be non-null, so the parse path runs.
                boolean areDoorsLocked = getSynthesis().isDoorsLocked();
                // For example, with no stored state and a parsed synthesis that reports locked
                // doors, the result is LOCKED, otherwise ALL_UNLOCKED. The derived value stays in
                // the field, so later calls skip parsing and a later save() writes it to the
                // DoorsState column.
                doorsState = areDoorsLocked ? DoorsState.LOCKED : DoorsState.ALL_UNLOCKED;
            }
        }
        // Returns null when there is neither a stored state nor a raw synthesis to derive one
        // from.
        return doorsState;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Reads the doorsState field directly instead of calling getDoorsState, so a state not yet
        // derived prints as null. Vehicle, key and gpsAccuracy are left out of the output.
        return "VehicleSynthesis{" +
                "rawSynthesis='" + rawSynthesis + '\'' +
                ", actionId=" + actionId +
                ", syncState=" + syncState +
                ", operationCode=" + operationCode +
                ", operationState=" + operationState +
                ", doorsState=" + doorsState +
                ", gpsLatitude=" + gpsLatitude +
                ", gpsLongitude=" + gpsLongitude +
                ", gpsCaptureDate=" + gpsCaptureDate +
                ", isBleCaptured=" + isBleCaptured +
                '}';
    }
}
