/*
 * Stores the most recent known vehicle state as an ActiveAndroid row in the LastSynthesis table:
 * battery voltage, energy type and level, mileage, units, warning and charger flags, engine state,
 * door state, an active error count and a GPS position. Mileage, energy and GPS each have their
 * own capture date next to an overall one, so each can be updated separately with a record of when
 * it was last seen. Boxed Float columns stay null until set, while boolean and int columns default
 * to false and 0. For those primitive columns an unset reading looks the same as a real zero.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;

import java.util.Date;

@Table(name = "LastSynthesis", id = "_id")
public class LastVehicleSynthesis extends Model {

    /**
     * Float rather than float, so an unknown voltage can stay null.
     */
    @Column(name = "BatteryVoltage")
    private Float batteryVoltage;

    @Column(name = "EnergyType")
    private EnergyType energyType;

    @Column(name = "EnergyLevel")
    private Float energyLevel;

    @Column(name = "MalfunctionIndicatorLamp")
    private boolean malfunctionIndicatorLamp;

    @Column(name = "ConnectedToCharger")
    private boolean connectedToCharger;

    @Column(name = "FuelUnit")
    private FuelUnit fuelUnit;

    @Column(name = "OdometerUnit")
    private OdometerUnit odometerUnit;

    /**
     * Primitive int, so a row never given a value reads back as 0.
     */
    @Column(name = "ActiveDtcNumber")
    private int activeDtcNumber;

    @Column(name = "Mileage")
    private Float mileage;

    @Column(name = "LastCaptureDate")
    private Date lastCaptureDate;

    /**
     * Separate dates let mileage, energy and position be refreshed without touching
     * lastCaptureDate.
     */
    @Column(name = "LastMileageCaptureDate")
    private Date lastMileageCaptureDate;

    @Column(name = "LastEnergyCaptureDate")
    private Date lastEnergyCaptureDate;

    @Column(name = "LastGpsCaptureDate")
    private Date lastGpsCaptureDate;

    @Column(name = "EngineRunning")
    private boolean engineRunning;

    /**
     * Stored in single precision, which for magnitudes from 64 to 128 degrees steps in about
     * 0.0000076 degrees (2^-17).
     */
    @Column(name = "GpsLatitude")
    private Float gpsLatitude;

    @Column(name = "GpsLongitude")
    private Float gpsLongitude;

    @Column(name = "DoorsState")
    private DoorsState doorsState;

    public Date getLastCaptureDate() {
        return lastCaptureDate;
    }

    public void setLastCaptureDate(Date lastCaptureDate) {
        this.lastCaptureDate = lastCaptureDate;
    }

    public Date getLastGpsCaptureDate() {
        return lastGpsCaptureDate;
    }

    public void setLastGpsCaptureDate(Date lastGpsCaptureDate) {
        this.lastGpsCaptureDate = lastGpsCaptureDate;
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

    public Date getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public void setLastMileageCaptureDate(Date lastMileageCaptureDate) {
        this.lastMileageCaptureDate = lastMileageCaptureDate;
    }

    /**
     * Returns null for an unset mileage; unboxing that into a float throws NullPointerException.
     */
    public Float getMileage() {
        return mileage;
    }

    public void setMileage(Float mileage) {
        this.mileage = mileage;
    }

    public Date getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public void setLastEnergyCaptureDate(Date lastEnergyCaptureDate) {
        this.lastEnergyCaptureDate = lastEnergyCaptureDate;
    }

    public Float getEnergyLevel() {
        return energyLevel;
    }

    public void setEnergyLevel(Float energyLevel) {
        this.energyLevel = energyLevel;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    /**
     * Reads false when never set, the same as a recorded false.
     */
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

    /**
     * Returns 0 when never set, the same as a recorded zero.
     */
    public int getActiveDtcNumber() {
        return activeDtcNumber;
    }

    public void setActiveDtcNumber(int activeDtcNumber) {
        this.activeDtcNumber = activeDtcNumber;
    }
}
