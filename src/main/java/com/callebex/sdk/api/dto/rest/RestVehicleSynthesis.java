/*
 * Vehicle state snapshot from the API. It holds door state, battery, energy and mileage readings,
 * engine and charger flags, the warning lamp and DTC count, units, energy type, GPS position and
 * three capture dates. Gson fills it, and the getters return the fields unchanged.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.callebex.sdk.csm.EnergyType;
import com.callebex.sdk.csm.FuelUnit;
import com.callebex.sdk.csm.OdometerUnit;
import com.callebex.sdk.service.object.DoorsState;

import org.joda.time.DateTime;

public class RestVehicleSynthesis {

    @Expose
    private DoorsState doorsState;

    /**
     * The readings are boxed Floats, so an absent value is null and must be checked before
     * unboxing.
     */
    @Expose
    private Float batteryVoltage;

    @Expose
    private Float energyLevel;

    @Expose
    private Float mileage;

    /**
     * The flags and the DTC count are primitives, so an absent value reads as false or 0 and
     * cannot be told apart from a real false or zero.
     */
    @Expose
    private boolean engineRunning;

    @Expose
    private boolean connectedToCharger;

    @Expose
    private boolean malfunctionIndicatorLamp;

    @Expose
    private int activeDtcNumber;

    /**
     * Gson maps these enums from JSON strings; a string that matches no constant gives null.
     */
    @Expose
    private FuelUnit fuelUnit;

    @Expose
    private OdometerUnit odometerUnit;

    @Expose
    private EnergyType energyType;

    @Expose
    private RestGpsCoordinates gpsCoordinates;

    /**
     * There are separate dates for the overall capture, the mileage and the energy level, so each
     * reading can be aged on its own.
     */
    @Expose
    private DateTime lastCaptureDate;

    @Expose
    private DateTime lastMileageCaptureDate;

    @Expose
    private DateTime lastEnergyCaptureDate;


    public DateTime getLastCaptureDate() {
        return lastCaptureDate;
    }

    public RestGpsCoordinates getGpsCoordinates() {
        return gpsCoordinates;
    }

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public DateTime getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public Float getMileage() {
        return mileage;
    }

    public DateTime getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public Float getEnergyLevel() {
        return energyLevel;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public EnergyType getEnergyType() {
        return energyType;
    }

    public FuelUnit getFuelUnit() {
        return fuelUnit;
    }

    public OdometerUnit getOdometerUnit() {
        return odometerUnit;
    }

    public int getActiveDtcNumber() {
        return activeDtcNumber;
    }
}
