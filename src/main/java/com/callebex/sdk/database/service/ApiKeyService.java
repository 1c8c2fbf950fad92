package com.callebex.sdk.database.service;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.core.convert.DatabaseEntityMapper;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.LastVehicleSynthesisDao;
import com.callebex.sdk.database.dao.VehicleDao;
import com.callebex.sdk.database.dao.VirtualKeyDao;

import java.util.ArrayList;
import java.util.List;

public class ApiKeyService {

    private final KeyDao keyDao = new KeyDao();
    private final KeyService keyService = new KeyService();
    private final VehicleDao vehicleDao = new VehicleDao();
    private final VirtualKeyDao virtualKeyDao = new VirtualKeyDao();
    private final LastVehicleSynthesisDao lastVehicleSynthesisDao = new LastVehicleSynthesisDao();

    /**
     * Convert REST key to database Key and save it into database
     *
     * @param key : REST key
     * @return Database Key object
     */
    public Key createKey(RestKey key) {

        Key usedKey = keyService.findUsedKey();
        // A key may be flagged as used only when no key is in use yet, or when the used key has
        // the same OTA id.
        boolean usedCheck = usedKey == null || usedKey.getOtaId().equals(key.getOtaId());
        Key keyObject = DatabaseEntityMapper.toKey(key, usedCheck);

        if (keyObject != null) {
            boolean singleShot = key.isSingleShotSecurity();

            // Single-shot keys keep their virtual keys in a separate list, so the single virtual
            // key on the Key is stored only otherwise.
            saveKeyEntities(keyObject, !singleShot);

            // For a single-shot key, a null virtual key list from the server means nothing extra
            // is stored.
            if (singleShot && key.getVirtualKeys() != null) {
                List<VirtualKey> virtualKeys = DatabaseEntityMapper.toVirtualKeys(keyObject, key.getVirtualKeys());
                saveVirtualKeyEntities(virtualKeys);
            }
        }

        return keyObject;
    }

    /**
     * Save virtual keys objects into database
     *
     * @param virtualKeies : virtual key instances list
     */
    private void saveVirtualKeyEntities(List<VirtualKey> virtualKeies) {

        // All inserts share one transaction, so the list is stored in full or not at all.
        ActiveAndroid.beginTransaction();

        try {
            for (VirtualKey virtualKey : virtualKeies) {
                virtualKeyDao.insert(virtualKey);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Save key entities into database
     *
     * @param keyObject      : Key object
     * @param saveVirtualKey : true to save the virtual key in database, false otherwise
     */
    private void saveKeyEntities(Key keyObject, boolean saveVirtualKey) {

        // The last synthesis and the vehicle are inserted before the key, so the key row is
        // written after the entities it points to.
        if (keyObject.getVehicle() != null && keyObject.getVehicle().getLastVehicleSynthesis() != null)
            lastVehicleSynthesisDao.insert(keyObject.getVehicle().getLastVehicleSynthesis());

        if (keyObject.getVehicle() != null) {
            vehicleDao.insert(keyObject.getVehicle());
        }

        if (keyObject.getVirtualKey() != null && saveVirtualKey) {
            virtualKeyDao.insert(keyObject.getVirtualKey());
        }

        keyDao.insert(keyObject);
    }

    /**
     * Update the stored key with the enabled REST key and save it
     *
     * @param key : REST key
     * @return The updated Key object
     */
    public Key enableKey(RestKey key) {

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        // Unlike createKey, this reads the used key straight from the DAO; the rule is the same:
        // only one key may be used at a time.
        Key usedKey = keyDao.findUsedKey();
        boolean usedCheck = usedKey == null || usedKey.getOtaId().equals(key.getOtaId());
        Key keyObject = DatabaseEntityMapper.updateKey(databaseKey, key, usedCheck);

        if (keyObject != null) {
            boolean singleShot = key.isSingleShotSecurity();
            saveKeyEntities(keyObject, !singleShot);

            // Unlike createKey, a null virtual key list is passed on to the mapper, which adds none.
            if (singleShot) {
                List<VirtualKey> virtualKeies = DatabaseEntityMapper.toVirtualKeys(keyObject, key.getVirtualKeys());
                saveVirtualKeyEntities(virtualKeies);
            }
        }

        return keyObject;
    }

    /**
     * Save the virtual keys of the given REST key for the matching stored key
     *
     * @param key : REST Key
     * @return The stored Key object, null if not found
     */
    public Key generateTokens(RestKey key) {

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        if (databaseKey != null) {

            // Only the virtual keys are added; the key itself is not changed.
            List<VirtualKey> virtualKeies = DatabaseEntityMapper.toVirtualKeys(databaseKey, key.getVirtualKeys());
            saveVirtualKeyEntities(virtualKeies);
        }

        return databaseKey;
    }

    /**
     * Convert REST key to database Key and save it instead of the existing one
     *
     * @param key : REST Key
     * @return Updated Key object
     */
    public Key getKey(RestKey key) {

        Key databaseKey = keyDao.findByOtaId(key.getOtaId().longValue());
        Key keyObject = DatabaseEntityMapper.updateKey(databaseKey, key, databaseKey != null && databaseKey.isUsed());

        if (keyObject != null) {

            boolean singleShot = key.isSingleShotSecurity();
            saveKeyEntities(keyObject, !singleShot);

            if (singleShot) {
                virtualKeyDao.deleteByKeyId(keyObject.getId());
                List<VirtualKey> virtualKeies = DatabaseEntityMapper.toVirtualKeys(keyObject, key.getVirtualKeys());
                saveVirtualKeyEntities(virtualKeies);
            }
        }
        return keyObject;
    }

    /**
     * Integrate the given REST key list into the database
     *
     * @param keys : REST Key instance list
     * @return Updated Key list
     */
    public List<Key> getKeys(List<RestKey> keys) {

        List<Key> result = new ArrayList<>();

        // The whole sync, including deletions, runs in one transaction, so a failure leaves the
        // stored keys unchanged.
        ActiveAndroid.beginTransaction();

        try {
            // This snapshot is taken before any insert, so keys added below are not matched again
            // or deleted by the cleanup loop.
            List<Key> dbKeys = keyDao.findAll();

            for (RestKey key : keys) {

                boolean findKey = false;

                for (Key databaseKey : dbKeys) {
                    if (key.getOtaId().equals(databaseKey.getOtaId())) {
                        findKey = true;
                        // Matching keys keep their current used flag, so the selected key survives
                        // a sync.
                        Key updateKey = DatabaseEntityMapper.updateKey(databaseKey, key, databaseKey.isUsed());
                        if (updateKey != null) {
                            saveKeyEntities(updateKey, !key.isSingleShotSecurity());
                            result.add(updateKey);
                        }
                    }
                }

                if (!findKey) {
                    // Keys new to the device are never marked as used.
                    Key toKey = DatabaseEntityMapper.toKey(key, false);
                    if (toKey != null) {
                        saveKeyEntities(toKey, !key.isSingleShotSecurity());
                        result.add(toKey);
                    }
                }
            }

            //Check no more used keys
            for (Key databaseKey : dbKeys) {
                boolean findKey = false;

                for (RestKey key : keys) {
                    if (key.getOtaId().equals(databaseKey.getOtaId())) {
                        findKey = true;
                    }
                }

                if (!findKey) {
                    keyService.deleteKey(databaseKey);
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return result;
    }

    /**
     * Update a key and replace its virtual keys
     *
     * @param key : REST Key
     * @return Updated Key object
     */
    public Key updateKey(RestKey key) {

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        Key usedKey = keyDao.findUsedKey();
        boolean usedCheck = usedKey == null || usedKey.getOtaId().equals(key.getOtaId());
        Key keyObject = DatabaseEntityMapper.updateKey(databaseKey, key, usedCheck);

        if (keyObject != null) {

            boolean singleShot = key.isSingleShotSecurity();
            saveKeyEntities(keyObject, !singleShot);

            if (singleShot) {
                // Old virtual keys are removed before the new ones are inserted, so the stored set
                // is replaced rather than extended.
                virtualKeyDao.deleteByKeyId(keyObject.getId());
                List<VirtualKey> virtualKeies = DatabaseEntityMapper.toVirtualKeys(keyObject, key.getVirtualKeys());
                saveVirtualKeyEntities(virtualKeies);
            }
        }

        return keyObject;
    }

    /**
     * Delete a key and all its vehicle data history
     *
     * @param key : Rest Key
     * @return Deleted Key object, null if not found
     */
    public Key endKey(RestKey key) {

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        if (databaseKey != null) {

            // Deletion also removes the vehicle, its syntheses and its virtual keys.
            return keyService.deleteKey(databaseKey);
        }

        return null;
    }

}
