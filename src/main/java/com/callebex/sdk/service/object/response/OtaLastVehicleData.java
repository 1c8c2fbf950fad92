/*
 * Mutable snapshot of the latest known vehicle values. Besides the overall lastCaptureDate,
 * mileage, energy level and GPS each carry their own capture date, so those values may come from
 * an earlier capture than the snapshot. The accessors only get and set fields.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;
import java.util.Date;

/**
 * The latest known value of each vehicle datum, with the date it was captured.
 */
public class OtaLastVehicleData {

    private Date lastCaptureDate;
    private DoorsState doorsState;
    /**
     * Primitive, so an unfilled object reports false, which cannot be told apart from a real
     * false.
     */
    private boolean engineRunning;
    private boolean connectedToCharger;
    private boolean malfunctionIndicatorLamp;
    /**
     * Reads 0 both when no DTC is active and when the count was never set.
     */
    private int activeDtcNumber;
    /**
     * Boxed, so null marks a missing voltage reading, unlike the primitive fields above.
     */
    private Float batteryVoltage;
    /**
     * Energy type and units are kept in fields of their own; the Float values carry no unit
     * themselves.
     */
    private EnergyType energyType;
    private FuelUnit fuelUnit;
    private OdometerUnit odometerUnit;
    private Float mileage;
    /**
     * Set separately from lastCaptureDate, so mileage may be older than the snapshot date.
     */
    private Date lastMileageCaptureDate;
    private Float energyLevel;
    /**
     * Set separately from lastCaptureDate, so the energy level may be older than the snapshot
     * date.
     */
    private Date lastEnergyCaptureDate;
    /**
     * Latitude and longitude are separate boxed Floats with no link between them, so one can be
     * set while the other stays null.
     */
    private Float gpsLatitude;
    private Float gpsLongitude;
    /**
     * Date of the GPS values, independent of the other capture dates.
     */
    private Date lastGpsCaptureDate;

    public Date getLastCaptureDate() {
        return lastCaptureDate;
    }

    public void setLastCaptureDate(Date lastCaptureDate) {
        this.lastCaptureDate = lastCaptureDate;
    }

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public void setConnectedToCharger(boolean connectedToCharger) {
        this.connectedToCharger = connectedToCharger;
    }

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public void setMalfunctionIndicatorLamp(boolean malfunctionIndicatorLamp) {
        this.malfunctionIndicatorLamp = malfunctionIndicatorLamp;
    }

    public int getActiveDtcNumber() {
        return activeDtcNumber;
    }

    public void setActiveDtcNumber(int activeDtcNumber) {
        this.activeDtcNumber = activeDtcNumber;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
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

    public OdometerUnit getOdometerUnit() {
        return odometerUnit;
    }

    public void setOdometerUnit(OdometerUnit odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public Float getMileage() {
        return mileage;
    }

    public void setMileage(Float mileage) {
        this.mileage = mileage;
    }

    public Date getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public void setLastMileageCaptureDate(Date lastMileageCaptureDate) {
        this.lastMileageCaptureDate = lastMileageCaptureDate;
    }

    public Float getEnergyLevel() {
        return energyLevel;
    }

    public void setEnergyLevel(Float energyLevel) {
        this.energyLevel = energyLevel;
    }

    public Date getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public void setLastEnergyCaptureDate(Date lastEnergyCaptureDate) {
        this.lastEnergyCaptureDate = lastEnergyCaptureDate;
    }

    public Float getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(Float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public Float getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(Float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public Date getLastGpsCaptureDate() {
        return lastGpsCaptureDate;
    }

    public void setLastGpsCaptureDate(Date lastGpsCaptureDate) {
        this.lastGpsCaptureDate = lastGpsCaptureDate;
    }
}
