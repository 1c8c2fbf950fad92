/*
 * Bridges a single-key API result back into push event dispatch on the owning service. A fetched
 * key becomes a create-key success event tagged with the stored key id. An API error becomes a
 * create-key failure event carrying the HTTP status and API code.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaPushDataFactory;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

class KeyCallbackAdapter implements GetKeyCallback {

    final KeycoreService service;
    /**
     * Kept so that the failure event can still name the key when no OtaKey is returned.
     */
    final Long keyId;

    KeyCallbackAdapter(KeycoreService service, Long keyId) {
        this.service = service;
        this.keyId = keyId;
    }

    @Override
    public void onGetKey(OtaKey otaKey) {
        service.dispatchPushEventSuccess(OtaPushDataFactory.createCreateKeyEvent(keyId, otaKey));
    }

    @Override
    public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
        // Uses the factory overload that takes only the id, since no key object exists on this
        // path.
        service.dispatchPushEventFailure(OtaPushDataFactory.createCreateKeyEvent(keyId), httpStatus, apiCode);
    }
}
