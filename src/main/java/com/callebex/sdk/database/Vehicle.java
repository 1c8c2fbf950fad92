/*
 * ActiveAndroid model for a vehicle. The scalar fields map one to one to their columns,
 * lastVehicleSynthesis is a column holding another model, and the list of syntheses is not stored
 * here but queried from the rows whose "Vehicle" column points back. Accessors do no checks.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * Persisted vehicle record, stored with ActiveAndroid in the "Vehicles" table; keys and syntheses
 * point to it through their "Vehicle" column.
 */
@Table(name = "Vehicles", id = "_id")
public class Vehicle extends Model {

    @Column(name = "OtaId")
    private Long otaId;

    @Column(name = "OtaExtId")
    private String otaExtId;

    @Column(name = "Vin")
    private String vin;

    @Column(name = "Plate")
    private String plate;

    @Column(name = "Model")
    private String model;

    @Column(name = "Brand")
    private String brand;

    /**
     * A Model-typed column, so ActiveAndroid stores the referenced row's id rather than its
     * fields.
     */
    @Column(name = "LastVehicleSynthesis")
    private LastVehicleSynthesis lastVehicleSynthesis;

    /**
     * The syntheses whose "Vehicle" column references this vehicle.
     */
    public List<VehicleSynthesis> getVehicleInformationList() {
        // Runs a new query on every call, so the list reflects the table at that moment and
        // changes only after syntheses are saved.
        return getMany(VehicleSynthesis.class, "Vehicle");
    }

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getOtaExtId() {
        return otaExtId;
    }

    public void setOtaExtId(String otaExtId) {
        this.otaExtId = otaExtId;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public LastVehicleSynthesis getLastVehicleSynthesis() {
        return lastVehicleSynthesis;
    }

    public void setLastVehicleSynthesis(LastVehicleSynthesis lastVehicleSynthesis) {
        this.lastVehicleSynthesis = lastVehicleSynthesis;
    }
}
