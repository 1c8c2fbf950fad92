/*
 * A mutable bean with no constructor arguments, checks or derived values. Every field starts null,
 * and each setter stores its argument as given, so a getter returns exactly what the last setter
 * wrote. otaId is boxed, so an id that was never set reads as null rather than 0. lastVehicleData
 * is held by reference, so changes made through that object show through this vehicle too.
 */
package com.callebex.sdk.service.object.response;

/**
 * A vehicle as handed to the client, with its last known data.
 */
public class OtaVehicle {

    private Long otaId;
    private String otaExtId;
    private String vin;
    private String plate;
    private String model;
    private String brand;
    private OtaLastVehicleData lastVehicleData;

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

    public OtaLastVehicleData getLastVehicleData() {
        return lastVehicleData;
    }

    public void setLastVehicleData(OtaLastVehicleData lastVehicleData) {
        this.lastVehicleData = lastVehicleData;
    }
}
