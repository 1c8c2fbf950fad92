/*
 * A mutable record whose only constructor takes the id; every other field is filled through
 * setters in any order, and none is checked or derived. Reference fields (the joda DateTimes, the
 * type and unit enums, DoorsState and the operation pair) start null. The primitive flags and
 * readings start at false or 0, so a reading that was never set can't be told from a real false or
 * 0. Getters return the stored value or reference unchanged.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.csm.DistanceType;
import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;
import org.joda.time.DateTime;

/**
 * One vehicle data record (a synthesis read over BLE or NFC) as handed to the client.
 */
public class OtaVehicleData {

    /**
     * Set only by the constructor and with no setter, so it stays fixed for the object's life;
     * being boxed, it is null if the caller passed null.
     */
    private Long id;
    private boolean bleCaptured;
    /**
     * date is the record's own time and gpsCaptureDate the time of the position fix; joda DateTime
     * values are immutable, so sharing one between records doesn't let one record change
     * another's.
     */
    private DateTime date;
    private boolean connectedToCharger;
    private DoorsState doorsState;
    private boolean doorsLocked;
    /**
     * energyCurrent and mileageCurrent are floats while energyStart and mileageStart are ints, so
     * a start value must already be whole when it is set.
     */
    private float energyCurrent;
    private int energyStart;
    private EnergyType energyType;
    private FuelUnit fuelUnit;
    private boolean engineRunning;
    private float gpsAccuracy;
    private DateTime gpsCaptureDate;
    /**
     * Latitude and longitude default to 0, which is a real coordinate, so a record without a fix
     * still reports 0,0; gpsCaptureDate stays null until it is set.
     */
    private float gpsLatitude;
    private float gpsLongitude;
    private boolean malfunctionIndicatorLamp;
    private float mileageCurrent;
    private int mileageStart;
    private DistanceType distanceType;
    private OdometerUnit odometerUnit;
    /**
     * Stays 0 until set; nothing here gives 0 a special meaning.
     */
    private int activeDtcErrorCode;
    private float batteryVoltage;
    /**
     * operationCode and operationState start null and are set independently; nothing here ties a
     * state to its code.
     */
    private OtaOperation operationCode;
    private OtaState operationState;

    /**
     * @param id row id of the stored record
     */
    public OtaVehicleData(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public boolean isBleCaptured() {
        return bleCaptured;
    }

    /**
     * Named setIsBleCaptured, unlike the other boolean setters, which drop the "Is"; callers and
     * any name-based mapping must use this exact name.
     */
    public void setIsBleCaptured(boolean bleCaptured) {
        this.bleCaptured = bleCaptured;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public void setConnectedToCharger(boolean connectedToCharger) {
        this.connectedToCharger = connectedToCharger;
    }

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public boolean isDoorsLocked() {
        return doorsLocked;
    }

    public void setDoorsLocked(boolean doorsLocked) {
        this.doorsLocked = doorsLocked;
    }

    public float getEnergyCurrent() {
        return energyCurrent;
    }

    public void setEnergyCurrent(float energyCurrent) {
        this.energyCurrent = energyCurrent;
    }

    public int getEnergyStart() {
        return energyStart;
    }

    public void setEnergyStart(int energyStart) {
        this.energyStart = energyStart;
    }

    public EnergyType getEnergyType() {
        return energyType;
    }

    public void setEnergyType(EnergyType energyType) {
        this.energyType = energyType;
    }

    public FuelUnit getFuelUnit() {
        return fuelUnit;
    }

    public void setFuelUnit(FuelUnit fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public DateTime getGpsCaptureDate() {
        return gpsCaptureDate;
    }

    public void setGpsCaptureDate(DateTime gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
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

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public void setMalfunctionIndicatorLamp(boolean malfunctionIndicatorLamp) {
        this.malfunctionIndicatorLamp = malfunctionIndicatorLamp;
    }

    public float getMileageCurrent() {
        return mileageCurrent;
    }

    public void setMileageCurrent(float mileageCurrent) {
        this.mileageCurrent = mileageCurrent;
    }

    public int getMileageStart() {
        return mileageStart;
    }

    public void setMileageStart(int mileageStart) {
        this.mileageStart = mileageStart;
    }

    public DistanceType getDistanceType() {
        return distanceType;
    }

    public void setDistanceType(DistanceType distanceType) {
        this.distanceType = distanceType;
    }

    public OdometerUnit getOdometerUnit() {
        return odometerUnit;
    }

    public void setOdometerUnit(OdometerUnit odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public int getActiveDtcErrorCode() {
        return activeDtcErrorCode;
    }

    public void setActiveDtcErrorCode(int activeDtcErrorCode) {
        this.activeDtcErrorCode = activeDtcErrorCode;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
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
}
