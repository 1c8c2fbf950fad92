package com.callebex.sdk.database.service;

import android.text.TextUtils;

import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.LastVehicleSynthesisDao;
import com.callebex.sdk.database.dao.VehicleDao;
import com.callebex.sdk.database.dao.VehicleSynthesisDao;
import com.callebex.sdk.database.dao.VirtualKeyDao;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

public class KeyService {

    private final KeyDao keyDao = new KeyDao();
    private final VehicleDao vehicleDao = new VehicleDao();
    private final VirtualKeyDao virtualKeyDao = new VirtualKeyDao();
    private final LastVehicleSynthesisDao lastVehicleSynthesisDao = new LastVehicleSynthesisDao();
    private final VehicleSynthesisDao vehicleSynthesisDao = new VehicleSynthesisDao();

    /**
     * Get all keys stored in database
     *
     * @return Key list
     */
    public List<Key> getKeys() {
        return keyDao.findAll();
    }

    /**
     * Get key object according to its OTA Id or External Id
     *
     * @param otaId : OTA Id
     * @param extId : External Id
     * @return Key object
     */
    public Key getKey(Long otaId, String extId) {

        if(otaId != null) {
            return keyDao.findByOtaId(otaId);
        }

        if(!TextUtils.isEmpty(extId)) {
            return keyDao.findByExtId(extId);
        }

        return null;
    }

    /**
     * Save the given key into the database
     *
     * @param key Key to save instead of found key in database
     */
    public void updateKey(Key key) {
        keyDao.update(key);
    }

    /**
     * Switch current used key by key parameter
     *
     * @param otaId Key OTA Id of the new used key
     * @return Key object
     */
    public Key switchToKey(Long otaId) {

        Key keyObject = getKey(otaId, null);

        if (keyObject == null)
            return null;

        // Only enabled keys can become the used key; a disabled key leaves the current selection
        // unchanged and returns null.
        if (keyObject.isEnabled()) {

            Key used = keyDao.findUsedKey();

            // The previous key is cleared first, so at most one key is left flagged as used.
            if (used != null) {
                used.setUsed(false);
                updateKey(used);
            }

            keyObject.setUsed(true);
            updateKey(keyObject);

            return keyObject;
        }

        return null;
    }

    /**
     * Get current key selected for actions
     *
     * @return Key object
     */
    public Key findUsedKey() {
        return keyDao.findUsedKey();
    }

    /**
     * Delete all keys and their history
     */
    public void deleteAll() {

        // Deletion runs key by key without a transaction, so a failure can leave some keys
        // removed.
        List<Key> keys = getKeys();

        if (keys != null && !keys.isEmpty()) {
            for (Key key : keys) {
                deleteKey(key);
            }
        }
    }

    /**
     * Delete a key and its vehicle data history
     *
     * @param key : key object
     * @return Deleted key
     */
    public Key deleteKey(Key key) {

        // Without a vehicle only the key row is deleted, and its virtual keys stay stored.
        if (key.getVehicle() != null) {

            List<VehicleSynthesis> vehicleInformationList = key.getVehicle().getVehicleInformationList();
            if (vehicleInformationList != null && !vehicleInformationList.isEmpty()) {

                for (VehicleSynthesis vehicle : vehicleInformationList) {
                    vehicleSynthesisDao.delete(vehicle);
                }
            }

            // A key holds either one inline virtual key or a list stored by key id, so only one of
            // these paths applies.
            if (key.getVirtualKey() != null) {
                virtualKeyDao.delete(key.getVirtualKey());
            } else {
                virtualKeyDao.deleteByKeyId(key.getId());
            }

            // The vehicle is deleted before its last synthesis, but that synthesis is read from
            // the in-memory object, so the order does not matter here.
            vehicleDao.delete(key.getVehicle());

            if (key.getVehicle().getLastVehicleSynthesis() != null) {
                lastVehicleSynthesisDao.delete(key.getVehicle().getLastVehicleSynthesis());
            }
        }
        keyDao.delete(key);
        return key;
    }

    /**
     * Get a virtual key of the given key
     *
     * @param key         :                Key
     * @param autoDestroy :             Delete the stored virtual key after reading it
     * @return Virtual key
     */
    public VirtualKey getVirtualKey(Key key, boolean autoDestroy) {

        // An inline virtual key is returned as is and is never destroyed, even when autoDestroy is
        // true.
        if (key.getVirtualKey() != null) {
            return key.getVirtualKey();
        }

        VirtualKey virtualKey = virtualKeyDao.findByKeyId(key.getId());

        // With autoDestroy each stored virtual key can be read only once.
        if (autoDestroy && virtualKey != null) {
            virtualKeyDao.delete(virtualKey);
        }

        return virtualKey;
    }

    /**
     * Count number of virtual keys
     *
     * @param key : Ota Key
     * @return Number of virtual keys, -1 if no key found
     */
    public int countVirtualKeys(OtaKey key) {
        if (key == null) {
            return -1;
        }

        Key keyObject = getKey(key.getOtaId(), key.getExtId());

        if (keyObject == null) {
            return -1;
        }

        return virtualKeyDao.count(keyObject.getId());
    }
}
