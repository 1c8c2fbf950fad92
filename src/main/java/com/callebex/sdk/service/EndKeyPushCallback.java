/*
 * Turns the result of ending a key into a push event for the service. Success builds a
 * restitute-key event from the key id and the returned OtaKey. An API failure builds the same kind
 * of event from the id alone and sends it with the HTTP status and API code.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaPushDataFactory;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

class EndKeyPushCallback implements EndKeyCallback {
    final KeycoreService service;
    final Long keyId;

    EndKeyPushCallback(KeycoreService service, Long keyId) {
        this.service = service;
        this.keyId = keyId;
    }

    @Override
    public void onEndKey(OtaKey restitutedKey) {
        service.dispatchPushEventSuccess(OtaPushDataFactory.createRestituteKeyEvent(keyId, restitutedKey));
    }

    @Override
    public void onApiError(HttpStatus status, ApiCode code) {
        service.dispatchPushEventFailure(OtaPushDataFactory.createRestituteKeyEvent(keyId), status, code);
    }
}
