/*
 * Turns a get-keys API result into push events on the owning service. The key list is wrapped in a
 * get-keys success event. An API error is dispatched as a get-keys failure event that holds no
 * list but carries the HTTP status and API code.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaPushDataFactory;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

class KeysCallbackAdapter implements GetKeysCallback {

    final KeycoreService service;

    KeysCallbackAdapter(KeycoreService service) {
        this.service = service;
    }

    @Override
    public void onGetKeys(List<OtaKey> localKeys) {
        service.dispatchPushEventSuccess(OtaPushDataFactory.createGetKeysEvent(localKeys));
    }

    @Override
    public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
        service.dispatchPushEventFailure(OtaPushDataFactory.createGetKeysEvent(), httpStatus, apiCode);
    }
}
