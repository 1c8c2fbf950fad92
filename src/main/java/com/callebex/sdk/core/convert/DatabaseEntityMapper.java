package com.callebex.sdk.core.convert;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.dto.rest.RestVehicleSynthesis;
import com.callebex.sdk.api.dto.rest.RestVirtualKey;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VirtualKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DatabaseEntityMapper will map rest objects and databases entities behind the scene, and update them if needed.
 */
public class DatabaseEntityMapper {

    /**
     * Update a database Virtual key entity with a Rest Virtual Key object.
     *
     * @param virtualKey the database Virtual key entity to update, could be null.
     * @param restVirtualKey The Rest Virtual Key object to get the data from.
     * @return The updated Virtual key entity.
     */
    public static VirtualKey updateVirtualKey(VirtualKey virtualKey, RestVirtualKey restVirtualKey) {
        // A missing entity is created first, but a null REST object still returns null, dropping
        // the new instance.
        if (virtualKey == null) {
            virtualKey = new VirtualKey();
        }
        if (restVirtualKey == null) {
            return null;
        }

        // Copy all fields.
        virtualKey.setTokenPart1(restVirtualKey.getTokenPart1());
        virtualKey.setTokenPart2(restVirtualKey.getTokenPart2());
        virtualKey.setBluetoothMacAddress(restVirtualKey.getBluetoothMacAddress());
        virtualKey.setBluetoothName(restVirtualKey.getBluetoothName());
        virtualKey.setRandom(restVirtualKey.getRandom());
        virtualKey.setT2(restVirtualKey.getT2());
        return virtualKey;
    }

    /**
     * Create a Virtual Key for a Key from a Rest Virtual Key.
     *
     * @param key The Key entity object linked to this Virtual key.
     * @param restVirtualKey The Rest Virtual Key to get data from.
     * @return The database Virtual key entity.
     */
    public static VirtualKey toVirtualKey(Key key, RestVirtualKey restVirtualKey) {
        // The REST virtual key must not be null. The new entity is linked back to its owning key
        // so it can be stored with it.
        VirtualKey virtualKey = new VirtualKey();

        // Copy all fields.
        virtualKey.setTokenPart1(restVirtualKey.getTokenPart1());
        virtualKey.setTokenPart2(restVirtualKey.getTokenPart2());
        virtualKey.setBluetoothMacAddress(restVirtualKey.getBluetoothMacAddress());
        virtualKey.setBluetoothName(restVirtualKey.getBluetoothName());
        virtualKey.setRandom(restVirtualKey.getRandom());
        virtualKey.setT2(restVirtualKey.getT2());
        virtualKey.setKey(key);
        return virtualKey;
    }

    /**
     * Create virtual keys for a Key and a rest Key.
     *
     * @param key The Key
     * @param restVirtualKeys The Virtual keys to match.
     * @return The list of VirtualKey for this Key. The keys are sorted by index.
     */
    public static List<VirtualKey> toVirtualKeys(Key key, List<RestVirtualKey> restVirtualKeys) {
        List<VirtualKey> virtualKeys = new ArrayList<>();
        // A key sent without a virtual key list has none to add.
        if (restVirtualKeys == null) {
            return virtualKeys;
        }

        // Sort keys by index.
        Collections.sort(restVirtualKeys, new VirtualKeyComparator());

        // Iterate over list sorted and create virtual keys.
        for (RestVirtualKey virtualKey : restVirtualKeys) {
            virtualKeys.add(toVirtualKey(key, virtualKey));
        }
        return virtualKeys;
    }

    /**
     * Update or create a Vehicle entity from a rest Vehicle object.
     *
     * @param vehicle The Vehicle entity to update, could be null.
     * @param restVehicle The Rest Vehicle to get data from.
     * @return The database Vehicle entity.
     */
    public static Vehicle updateVehicle(Vehicle vehicle, RestVehicle restVehicle) {
        // A null REST vehicle gives null even when an existing entity was passed in, so callers
        // that store the result must expect null.
        if (vehicle == null) {
            vehicle = new Vehicle();
        }
        if (restVehicle == null) {
            return null;
        }

        // Copy all fields.
        vehicle.setVin(restVehicle.getVin());
        vehicle.setOtaId(restVehicle.getId());
        vehicle.setOtaExtId(restVehicle.getExtId());
        vehicle.setPlate(restVehicle.getPlate());
        vehicle.setModel(restVehicle.getModel());
        vehicle.setBrand(restVehicle.getBrand());
        return vehicle;
    }

    /**
     * Update a database Key entity with a Rest Key object.
     *
     * @param key the database Key entity to update, could be null.
     * @param restKey The Rest Key object to get the data from.
     * @param isUsed is the key used ?
     * @return The updated Key entity.
     */
    public static Key updateKey(Key key, RestKey restKey, boolean isUsed) {
        if (key == null) {
            key = new Key();
        }
        if (restKey == null) {
            return null;
        }

        // Simple fields.
        key.setStartDateScheduled(restKey.getBeginDate().toDate());
        key.setEndDateScheduled(restKey.getEndDate().toDate());
        key.setOtaId(restKey.getOtaId());
        key.setExtId(restKey.getExtId());
        key.setKeyArgs(restKey.getKeyArgs());
        key.setKeySensitiveArgs(restKey.getKeySensitiveArgs());

        // Vehicle.
        if (restKey.getVehicle() != null) {
            key.setVehicle(updateVehicle(key.getVehicle(), restKey.getVehicle()));
        }

        // Update vehicle synthesis only if restKey.getVehicleSynthesis is not null, otherwise we would erase the last vehicle synthesis reference.
        if (restKey.getVehicleSynthesis() != null) {
            // Update last vehicle synthesis.
            LastVehicleSynthesis lastVehicleSynthesis = updateLastVehicleSynthesis(key.getVehicle(), restKey.getVehicleSynthesis());
            // The synthesis is attached only if this or an earlier
            // update set a vehicle.
            if (key.getVehicle() != null) {
                key.getVehicle().setLastVehicleSynthesis(lastVehicleSynthesis);
            }
        }

        // Virtual key could be null.
        if (restKey.getVirtualKey() != null && (restKey.getVirtualKeys() == null || restKey.getVirtualKeys().size() == 1)) {
            VirtualKey virtualKey = DatabaseEntityMapper.updateVirtualKey(key.getVirtualKey(), restKey.getVirtualKey());
            if (virtualKey != null) {
                key.setVirtualKey(virtualKey);
                key.setEnabled(true);
                key.setUsed(isUsed);
            }
        } else if (restKey.getVirtualKeys() != null && restKey.getVirtualKeys().size() > 1) {
            // Means we have multiple virtual keys, the virtual key itself is not set here.
            key.setEnabled(true);
            key.setUsed(isUsed);
        }
        return key;
    }

    /**
     * Update a LastVehicleSynthesis entity from a RestVehicleSynthesis.
     *
     * @param vehicle The database vehicle associated to this synthesis.
     * @param restVehicleSynthesis The RestVehicleSynthesis to get the data from.
     * @return The LastVehicleSynthesis database entity updated.
     */
    private static LastVehicleSynthesis updateLastVehicleSynthesis(Vehicle vehicle, RestVehicleSynthesis restVehicleSynthesis) {
        if (restVehicleSynthesis == null) {
            return null;
        }

        LastVehicleSynthesis lastVehicleSynthesis;

        // Check if we have already created a LastVehicleSynthesis entity for this vehicle, in that case we'll reuse it.
        if (vehicle != null && vehicle.getLastVehicleSynthesis() != null) {
            lastVehicleSynthesis = vehicle.getLastVehicleSynthesis();
        } else {
            lastVehicleSynthesis = new LastVehicleSynthesis();
        }

        // Update synthesis.
        if (lastVehicleSynthesis.getLastCaptureDate() == null || lastVehicleSynthesis.getLastCaptureDate().before(restVehicleSynthesis.getLastCaptureDate().toDate())) {
            lastVehicleSynthesis.setDoorsState(restVehicleSynthesis.getDoorsState());
            lastVehicleSynthesis.setActiveDtcNumber(restVehicleSynthesis.getActiveDtcNumber());
            lastVehicleSynthesis.setBatteryVoltage(restVehicleSynthesis.getBatteryVoltage());
            lastVehicleSynthesis.setConnectedToCharger(restVehicleSynthesis.isConnectedToCharger());
            lastVehicleSynthesis.setEnergyType(restVehicleSynthesis.getEnergyType());
            lastVehicleSynthesis.setEngineRunning(restVehicleSynthesis.isEngineRunning());
            lastVehicleSynthesis.setFuelUnit(restVehicleSynthesis.getFuelUnit());
            lastVehicleSynthesis.setOdometerUnit(restVehicleSynthesis.getOdometerUnit());
            lastVehicleSynthesis.setLastCaptureDate(restVehicleSynthesis.getLastCaptureDate().toDate());
            lastVehicleSynthesis.setMalfunctionIndicatorLamp(restVehicleSynthesis.isMalfunctionIndicatorLamp());
        }

        // Mileage synthesis.
        if (restVehicleSynthesis.getLastMileageCaptureDate() != null &&
                (lastVehicleSynthesis.getMileage() == null || lastVehicleSynthesis.getLastMileageCaptureDate().before(restVehicleSynthesis.getLastMileageCaptureDate().toDate()))) {
            lastVehicleSynthesis.setMileage(restVehicleSynthesis.getMileage());
            lastVehicleSynthesis.setLastMileageCaptureDate(restVehicleSynthesis.getLastMileageCaptureDate().toDate());
        }

        // Energy synthesis.
        if (restVehicleSynthesis.getLastEnergyCaptureDate() != null &&
                (lastVehicleSynthesis.getEnergyLevel() == null || lastVehicleSynthesis.getLastEnergyCaptureDate().before(restVehicleSynthesis.getLastEnergyCaptureDate().toDate()))) {
            lastVehicleSynthesis.setLastEnergyCaptureDate(restVehicleSynthesis.getLastEnergyCaptureDate().toDate());
            lastVehicleSynthesis.setEnergyLevel(restVehicleSynthesis.getEnergyLevel());
        }

        // Gps synthesis.
        if (restVehicleSynthesis.getGpsCoordinates() != null &&
                restVehicleSynthesis.getGpsCoordinates().getCaptureDate() != null &&
                (lastVehicleSynthesis.getLastGpsCaptureDate() == null || lastVehicleSynthesis.getLastGpsCaptureDate().before(restVehicleSynthesis.getGpsCoordinates().getCaptureDate().toDate()))) {
            lastVehicleSynthesis.setLastGpsCaptureDate(restVehicleSynthesis.getGpsCoordinates().getCaptureDate().toDate());
            lastVehicleSynthesis.setGpsLatitude(restVehicleSynthesis.getGpsCoordinates().getLatitude());
            lastVehicleSynthesis.setGpsLongitude(restVehicleSynthesis.getGpsCoordinates().getLongitude());
        }
        return lastVehicleSynthesis;
    }

    /**
     * Create key for a rest Key.
     *
     * @param restKey The Rest Key object to get the data from.
     * @param isUsed is the key used ?
     * @return The created Key entity.
     */
    public static Key toKey(RestKey restKey, boolean isUsed) {
        // Creation reuses the update path on a fresh entity, so both share the same null and
        // virtual-key rules.
        return updateKey(new Key(), restKey, isUsed);
    }
}
