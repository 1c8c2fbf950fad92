/*
 * Mutable carrier of one push event and the key data it concerns. keyId, otaKey and otaKeyList are
 * independent fields with no required combination, so a reader cannot assume any of them is set.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.service.push.enumerator.OtaPushEvent;

import java.util.List;

/**
 * What a push event carries to the listeners: the event, and the key id, key or key list it concerns.
 */
public class OtaPushData {

    private OtaPushEvent otaPushEvent;
    private Long keyId;
    private OtaKey otaKey;
    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * this object.
     */
    private List<OtaKey> otaKeyList;

    public OtaPushEvent getOtaPushEvent() {
        return otaPushEvent;
    }

    public void setOtaPushEvent(OtaPushEvent otaPushEvent) {
        this.otaPushEvent = otaPushEvent;
    }

    public Long getKeyId() {
        return keyId;
    }

    public void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    public OtaKey getOtaKey() {
        return otaKey;
    }

    public void setOtaKey(OtaKey otaKey) {
        this.otaKey = otaKey;
    }

    public List<OtaKey> getOtaKeyList() {
        return otaKeyList;
    }

    public void setOtaKeyList(List<OtaKey> otaKeyList) {
        this.otaKeyList = otaKeyList;
    }
}
