package com.callebex.sdk.push;

import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.push.enumerator.OtaPushEvent;

/**
 * Gson model of a push payload; the SerializedName values must match the server's JSON field
 * names.
 */
public class PushMessage {

    @SerializedName("keyId")
    private Long keyId;
    @SerializedName("messageAction")
    private OtaPushEvent messageAction;
    @SerializedName("counter")
    private Long counter;

    /**
     * @return The keyId
     */
    public Long getKeyId() {
        return keyId;
    }

    /**
     * @param keyId The keyId
     */
    public void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    /**
     * @return The messageAction
     */
    public OtaPushEvent getMessageAction() {
        return messageAction;
    }

    /**
     * @param messageAction The messageAction
     */
    public void setMessageAction(OtaPushEvent messageAction) {
        this.messageAction = messageAction;
    }

    /**
     * @return The counter
     */
    public Long getCounter() {
        return counter;
    }

    /**
     * @param counter The counter
     */
    public void setCounter(Long counter) {
        this.counter = counter;
    }

}
