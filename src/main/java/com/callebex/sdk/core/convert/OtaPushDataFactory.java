package com.callebex.sdk.core.convert;

import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaPushData;
import com.callebex.sdk.service.push.enumerator.OtaPushEvent;

import java.util.List;

/**
 * OtaPushDataFactory will handle creating an OtaPushData object for push events.
 */
public class OtaPushDataFactory {

    /**
     * Create an OtaPushData object for the GET_KEYS event.
     *
     * @param otaKeyList The list of keys to synchronize.
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createGetKeysEvent(List<OtaKey> otaKeyList) {
        // The GET_KEYS event carries the key list as given, which may be null or empty; no key id
        // is set.
        OtaPushData pushData = new OtaPushData();
        pushData.setOtaPushEvent(OtaPushEvent.GET_KEYS);
        pushData.setOtaKeyList(otaKeyList);
        return pushData;
    }

    /**
     * Create an OtaPushData object for the GET_KEYS event without key list specified.
     *
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createGetKeysEvent() {
        // Without a list, the receiver only learns that keys changed and must fetch them itself.
        OtaPushData pushData = new OtaPushData();
        pushData.setOtaPushEvent(OtaPushEvent.GET_KEYS);
        return pushData;
    }

    /**
     * Create an OtaPushData object for the CREATE_KEY event.
     *
     * @param keyId The key identifier.
     * @param otaKey The OtaKey.
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createCreateKeyEvent(Long keyId, OtaKey otaKey) {
        // CREATE_KEY carries both the key id and the mapped key; the key may be null if the caller
        // passes one.
        OtaPushData pushData = new OtaPushData();
        pushData.setKeyId(keyId);
        pushData.setOtaPushEvent(OtaPushEvent.CREATE_KEY);
        pushData.setOtaKey(otaKey);
        return pushData;
    }

    /**
     * Create an OtaPushData object for the CREATE_KEY event without key specified.
     *
     * @param keyId The key identifier.
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createCreateKeyEvent(Long keyId) {
        // Only the id is set here, so the receiver gets no OtaKey and must look it up by this id.
        OtaPushData pushData = new OtaPushData();
        pushData.setKeyId(keyId);
        pushData.setOtaPushEvent(OtaPushEvent.CREATE_KEY);
        return pushData;
    }

    /**
     * Create an OtaPushData object for the RESTITUTE_KEY event.
     *
     * @param keyId The key identifier.
     * @param otaKey The OtaKey.
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createRestituteKeyEvent(Long keyId, OtaKey otaKey) {
        // RESTITUTE_KEY uses the same shape as CREATE_KEY: key id plus the mapped key.
        OtaPushData pushData = new OtaPushData();
        pushData.setKeyId(keyId);
        pushData.setOtaPushEvent(OtaPushEvent.RESTITUTE_KEY);
        pushData.setOtaKey(otaKey);
        return pushData;
    }

    /**
     * Create an OtaPushData object for the RESTITUTE_KEY event.
     *
     * @param keyId The key identifier.
     * @return The OtaPushData object with the data.
     */
    public static OtaPushData createRestituteKeyEvent(Long keyId) {
        // Only the id is sent, leaving the OtaKey unset.
        OtaPushData pushData = new OtaPushData();
        pushData.setKeyId(keyId);
        pushData.setOtaPushEvent(OtaPushEvent.RESTITUTE_KEY);
        return pushData;
    }
}
