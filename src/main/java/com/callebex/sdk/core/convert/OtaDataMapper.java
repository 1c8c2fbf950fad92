/*
 * Converts database entities and REST DTOs into the Ota response objects handed to a client, using
 * only static methods with no shared state. Keys go through toOtaKeyList to toOtaKey, which builds
 * an OtaVehicle and copies the stored LastVehicleSynthesis through the entity overload of
 * toOtaLastVehicleData. REST vehicles go through toOtaVehicleList to toOtaVehicle, which uses the
 * RestVehicleSynthesis overload with its per-section capture-date checks. Vehicle synthesis
 * history goes through toOtaVehicleDataList to toOtaVehicleData. Most single-item converters
 * return null for null input, and the list converters keep those nulls as list elements.
 */
package com.callebex.sdk.core.convert;

import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.dto.rest.RestVehicleSynthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicle;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * OtaDataMapper will map, rest objects and databases entities with the Ota Object to give to a client.
 */
public class OtaDataMapper {

    /**
     * Transform a list of VehicleSynthesis into a list of OtaVehicleData.
     *
     * @param vehicleSynthesisList The database vehicle synthesis list to convert.
     * @return The map OtaVehicleData list.
     */
    public static List<OtaVehicleData> toOtaVehicleDataList(List<VehicleSynthesis> vehicleSynthesisList) {
        // A null or empty input gives null rather than an empty list, so callers must null-check
        // the result before iterating.
        if (vehicleSynthesisList == null || vehicleSynthesisList.isEmpty()) {
            return null;
        }
        // The output keeps input order, one entry per synthesis.
        List<OtaVehicleData> otaVehicleDataList = new ArrayList<>();
        for (VehicleSynthesis vehicleSynthesis : vehicleSynthesisList) {
            // An entry whose raw synthesis is null maps to null, so the returned list can hold
            // null elements. For example, three inputs where the second has no raw synthesis give
            // a list of size three with null in the middle.
            otaVehicleDataList.add(toOtaVehicleData(vehicleSynthesis));
        }
        return otaVehicleDataList;
    }

    /**
     * Transform a vehicle synthesis into a OtaVehicleData.
     *
     * @param vehicleSynthesis The database vehicle synthesis to convert.
     * @return The map of OtaVehicleData.
     */
    public static OtaVehicleData toOtaVehicleData(VehicleSynthesis vehicleSynthesis) {
        // The raw synthesis must be present, but the fields below are read through getSynthesis().
        // Mapping stops here only when the raw form is missing.
        if (vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null) {
            return null;
        }

        // The synthesis id goes to the constructor, so each OtaVehicleData stays tied to its
        // database row.
        OtaVehicleData otaVehicleData = new OtaVehicleData(vehicleSynthesis.getId());
        otaVehicleData.setIsBleCaptured(vehicleSynthesis.isBleCaptured());
        otaVehicleData.setDate(vehicleSynthesis.getSynthesis().getDate());
        otaVehicleData.setConnectedToCharger(vehicleSynthesis.getSynthesis().isConnectedToLoader());
        // Doors state, GPS values and operation state and code come straight from the entity.
        // Charger, energy, mileage, engine, battery and similar values come from the nested
        // synthesis object.
        otaVehicleData.setDoorsState(vehicleSynthesis.getDoorsState());
        otaVehicleData.setEnergyCurrent(vehicleSynthesis.getSynthesis().getEnergyCurrent());
        otaVehicleData.setFuelUnit(vehicleSynthesis.getSynthesis().getFuelUnit());
        otaVehicleData.setEnergyStart(vehicleSynthesis.getSynthesis().getEnergyStart());
        otaVehicleData.setEngineRunning(vehicleSynthesis.getSynthesis().isEngineRunning());
        otaVehicleData.setGpsAccuracy(vehicleSynthesis.getGpsAccuracy());
        // A missing GPS capture date is replaced by Joda's no-argument DateTime, the current
        // instant, so the client always gets a date here. A stored date is rebuilt from its epoch
        // milliseconds.
        otaVehicleData.setGpsCaptureDate(vehicleSynthesis.getGpsCaptureDate() == null ?
                new DateTime() :
                new DateTime(vehicleSynthesis.getGpsCaptureDate().getTime()));
        otaVehicleData.setGpsLatitude(vehicleSynthesis.getGpsLatitude());
        otaVehicleData.setGpsLongitude(vehicleSynthesis.getGpsLongitude());
        otaVehicleData.setMalfunctionIndicatorLamp(vehicleSynthesis.getSynthesis().isMalfunctionIndicatorLamp());
        otaVehicleData.setMileageCurrent(vehicleSynthesis.getSynthesis().getMileageCurrent());
        otaVehicleData.setMileageStart(vehicleSynthesis.getSynthesis().getMileageStart());
        otaVehicleData.setActiveDtcErrorCode(vehicleSynthesis.getSynthesis().getActiveDtcErrorCode());
        otaVehicleData.setOdometerUnit(vehicleSynthesis.getSynthesis().getOdometerUnit());
        otaVehicleData.setOperationState(vehicleSynthesis.getOperationState());
        otaVehicleData.setOperationCode(vehicleSynthesis.getOperationCode());
        otaVehicleData.setBatteryVoltage(vehicleSynthesis.getSynthesis().getBatteryVoltage());
        otaVehicleData.setDistanceType(vehicleSynthesis.getSynthesis().getDistanceType());
        otaVehicleData.setDoorsLocked(vehicleSynthesis.getSynthesis().isDoorsLocked());
        otaVehicleData.setEnergyType(vehicleSynthesis.getSynthesis().getEnergyType());
        return otaVehicleData;
    }

    /**
     * Transform a database Key into an OtaKey.
     *
     * @param key The database key to convert.
     * @return The OtaKey converted.
     */
    public static OtaKey toOtaKey(Key key) {
        // The OtaKey is created before the null check, so a null key still returns null and the
        // new object is dropped.
        OtaKey otaKey = new OtaKey();
        if (key == null) {
            return null;
        }

        // Standard fields.
        otaKey.setBeginDate(new DateTime(key.getStartDateScheduled()));
        // Scheduled begin and end dates are wrapped from the entity's Date values into Joda
        // DateTime objects.
        otaKey.setEndDate(new DateTime(key.getEndDateScheduled()));
        otaKey.setExtId(key.getExtId());
        otaKey.setOtaId(key.getOtaId());
        // The enabled and used flags are copied as stored. updateKey in DatabaseEntityMapper sets
        // them only when virtual key data arrives.
        otaKey.setEnabled(key.isEnabled());
        otaKey.setIsUsed(key.isUsed());
        otaKey.setKeyArgs(key.getKeyArgs());
        otaKey.setKeySensitiveArgs(key.getKeySensitiveArgs());

        // Vehicle.
        if (key.getVehicle() != null) {
            // The vehicle is rebuilt field by field from the entity, so the OtaKey holds a
            // separate OtaVehicle instead of the database Vehicle.
            OtaVehicle vehicle = new OtaVehicle();
            vehicle.setVin(key.getVehicle().getVin());
            vehicle.setOtaExtId(key.getVehicle().getOtaExtId());
            vehicle.setOtaId(key.getVehicle().getOtaId());
            vehicle.setPlate(key.getVehicle().getPlate());
            vehicle.setModel(key.getVehicle().getModel());
            vehicle.setBrand(key.getVehicle().getBrand());

            // With no stored synthesis, the last vehicle data stays unset on the OtaVehicle.
            if (key.getVehicle().getLastVehicleSynthesis() != null) {
                // The static type LastVehicleSynthesis selects the plain-copy overload, which
                // applies no capture-date comparison.
                vehicle.setLastVehicleData(toOtaLastVehicleData(key.getVehicle().getLastVehicleSynthesis()));
            }
            otaKey.setVehicle(vehicle);
        }

        return otaKey;
    }

    /**
     * Convert a list of Key to an OtaKey list.
     *
     * @param keys The database key list to convert.
     * @return An OtaKey list.
     */
    public static List<OtaKey> toOtaKeyList(List<Key> keys) {
        List<OtaKey> otaKeyList = new ArrayList<>();
        // keys must not be null, because the enhanced for loop would throw NullPointerException. A
        // null element maps to a null OtaKey in the output.
        for (Key key : keys) {
            otaKeyList.add(toOtaKey(key));
        }
        return otaKeyList;
    }

    /**
     * Transform a Vehicle list into an OtaVehicle list.
     *
     * @param vehicleList the vehicle list from REST API to convert.
     * @return The list of OtaVehicle.
     */
    public static List<OtaVehicle> toOtaVehicleList(List<RestVehicle> vehicleList) {
        List<OtaVehicle> otaVehicleList = new ArrayList<>();
        // vehicleList must not be null for the same reason. Null elements become null entries
        // through toOtaVehicle.
        for (RestVehicle vehicle : vehicleList) {
            otaVehicleList.add(toOtaVehicle(vehicle));
        }
        return otaVehicleList;
    }

    /**
     * Transform a Vehicle into an OtaVehicle.
     *
     * @param restVehicle The vehicle from REST API to convert.
     * @return The OtaVehicle converted.
     */
    private static OtaVehicle toOtaVehicle(RestVehicle restVehicle) {
        if (restVehicle == null) {
            return null;
        }
        OtaVehicle vehicle = new OtaVehicle();
        vehicle.setOtaExtId(restVehicle.getExtId());
        vehicle.setOtaId(restVehicle.getId());
        vehicle.setVin(restVehicle.getVin());
        vehicle.setBrand(restVehicle.getBrand());
        vehicle.setModel(restVehicle.getModel());
        vehicle.setPlate(restVehicle.getPlate());
        // The static type RestVehicleSynthesis selects the private overload, which returns null
        // when the vehicle carries no synthesis.
        vehicle.setLastVehicleData(toOtaLastVehicleData(restVehicle.getVehicleSynthesis()));
        return vehicle;
    }

    /**
     * Transform a RestVehicleSynthesis into an OtaLastVehicleData.
     * This method will keep the latest synthesis data, meaning that if some data is latest we will return this one.
     * @param restVehicleSynthesis The REST vehicle synthesis.
     * @return The OtaLastVehicleData object filled with latest data.
     */
    private static OtaLastVehicleData toOtaLastVehicleData(RestVehicleSynthesis restVehicleSynthesis) {
        if (restVehicleSynthesis == null) {
            return null;
        }
        // The result object is new on each call, so each date comparison below runs against
        // whatever a fresh OtaLastVehicleData holds, not against earlier data.
        OtaLastVehicleData otaLastVehicleData = new OtaLastVehicleData();

        // Update synthesis (doors states, engine running, etc...).
        if (otaLastVehicleData.getLastCaptureDate() == null || otaLastVehicleData.getLastCaptureDate().before(restVehicleSynthesis.getLastCaptureDate().toDate())) {
            otaLastVehicleData.setDoorsState(restVehicleSynthesis.getDoorsState());
            otaLastVehicleData.setActiveDtcNumber(restVehicleSynthesis.getActiveDtcNumber());
            otaLastVehicleData.setBatteryVoltage(restVehicleSynthesis.getBatteryVoltage());
            otaLastVehicleData.setConnectedToCharger(restVehicleSynthesis.isConnectedToCharger());
            otaLastVehicleData.setEnergyType(restVehicleSynthesis.getEnergyType());
            otaLastVehicleData.setEngineRunning(restVehicleSynthesis.isEngineRunning());
            otaLastVehicleData.setFuelUnit(restVehicleSynthesis.getFuelUnit());
            otaLastVehicleData.setOdometerUnit(restVehicleSynthesis.getOdometerUnit());
            otaLastVehicleData.setLastCaptureDate(restVehicleSynthesis.getLastCaptureDate().toDate());
            otaLastVehicleData.setMalfunctionIndicatorLamp(restVehicleSynthesis.isMalfunctionIndicatorLamp());
        }

        // Mileage synthesis.
        if (otaLastVehicleData.getMileage() == null || otaLastVehicleData.getLastMileageCaptureDate().before(restVehicleSynthesis.getLastMileageCaptureDate().toDate())) {
            otaLastVehicleData.setMileage(restVehicleSynthesis.getMileage());
            // A missing mileage capture date is stored as null instead of being converted, so
            // toDate() is never called on null here.
            otaLastVehicleData.setLastMileageCaptureDate(restVehicleSynthesis.getLastMileageCaptureDate() == null ? null : restVehicleSynthesis.getLastMileageCaptureDate().toDate());
        }

        // Energy synthesis.
        if (otaLastVehicleData.getEnergyLevel() == null || otaLastVehicleData.getLastEnergyCaptureDate().before(restVehicleSynthesis.getLastEnergyCaptureDate().toDate())) {
            // The energy capture date and level follow the same pairing and null handling as
            // mileage.
            otaLastVehicleData.setLastEnergyCaptureDate(restVehicleSynthesis.getLastEnergyCaptureDate() == null ? null : restVehicleSynthesis.getLastEnergyCaptureDate().toDate());
            otaLastVehicleData.setEnergyLevel(restVehicleSynthesis.getEnergyLevel());
        }

        // Gps synthesis.
        if (restVehicleSynthesis.getGpsCoordinates() != null &&
                restVehicleSynthesis.getGpsCoordinates().getCaptureDate() != null &&
                (otaLastVehicleData.getLastGpsCaptureDate() == null || otaLastVehicleData.getLastGpsCaptureDate().before(restVehicleSynthesis.getGpsCoordinates().getCaptureDate().toDate()))) {
            // Latitude and longitude are always written together with the capture date taken from
            // the same coordinates object.
            otaLastVehicleData.setLastGpsCaptureDate(restVehicleSynthesis.getGpsCoordinates().getCaptureDate().toDate());
            otaLastVehicleData.setGpsLatitude(restVehicleSynthesis.getGpsCoordinates().getLatitude());
            otaLastVehicleData.setGpsLongitude(restVehicleSynthesis.getGpsCoordinates().getLongitude());
        }
        return otaLastVehicleData;
    }

    /**
     * Transform a LastVehicleSynthesis into an OtaLastVehicleData.

     * @param lastVehicleSynthesis The database synthesis.
     * @return The OtaLastVehicleData object.
     */
    public static OtaLastVehicleData toOtaLastVehicleData(LastVehicleSynthesis lastVehicleSynthesis) {
        // This overload maps the persisted synthesis with no date filtering. DatabaseEntityMapper
        // already keeps the newest value of each section when it saves the synthesis.
        if (lastVehicleSynthesis == null) {
            return null;
        }
        OtaLastVehicleData otaLastVehicleData = new OtaLastVehicleData();

        // Update all data.
        otaLastVehicleData.setConnectedToCharger(lastVehicleSynthesis.isConnectedToCharger());
        otaLastVehicleData.setEnergyType(lastVehicleSynthesis.getEnergyType());
        otaLastVehicleData.setActiveDtcNumber(lastVehicleSynthesis.getActiveDtcNumber());
        otaLastVehicleData.setBatteryVoltage(lastVehicleSynthesis.getBatteryVoltage());
        otaLastVehicleData.setDoorsState(lastVehicleSynthesis.getDoorsState());
        otaLastVehicleData.setEnergyLevel(lastVehicleSynthesis.getEnergyLevel());
        otaLastVehicleData.setOdometerUnit(lastVehicleSynthesis.getOdometerUnit());
        otaLastVehicleData.setMileage(lastVehicleSynthesis.getMileage());
        otaLastVehicleData.setMalfunctionIndicatorLamp(lastVehicleSynthesis.isMalfunctionIndicatorLamp());
        otaLastVehicleData.setLastMileageCaptureDate(lastVehicleSynthesis.getLastMileageCaptureDate());
        otaLastVehicleData.setLastGpsCaptureDate(lastVehicleSynthesis.getLastGpsCaptureDate());
        otaLastVehicleData.setLastEnergyCaptureDate(lastVehicleSynthesis.getLastEnergyCaptureDate());
        otaLastVehicleData.setGpsLongitude(lastVehicleSynthesis.getGpsLongitude());
        otaLastVehicleData.setGpsLatitude(lastVehicleSynthesis.getGpsLatitude());
        otaLastVehicleData.setFuelUnit(lastVehicleSynthesis.getFuelUnit());
        // The general capture date is copied apart from the mileage, energy and GPS dates, because
        // each section of the stored synthesis keeps its own date.
        otaLastVehicleData.setLastCaptureDate(lastVehicleSynthesis.getLastCaptureDate());
        otaLastVehicleData.setEngineRunning(lastVehicleSynthesis.isEngineRunning());
        return otaLastVehicleData;
    }
}
