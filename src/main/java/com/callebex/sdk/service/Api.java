/*
 * Contract for the SDK's server calls on keys and vehicles. Each method takes a request object
 * where one is needed and reports asynchronously through a callback that pairs a success method
 * with onApiError from ApiErrorCallback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;

public interface Api {
    void createKey(OtaKeyRequest objectOtaKeyIn, CreateKeyCallback callback);

    void enableKey(OtaKeyRequest objectOtaKeyIn, EnableKeyCallback callback);

    void updateKey(OtaKeyRequest objectOtaKeyIn, UpdateKeyCallback callback);

    /**
     * Its callback answers with onTokensUpdated and the whole OtaKey, not a separate token list.
     */
    void generateVirtualKeys(OtaKeyRequest objectOtaKeyIn, GenerateTokensCallback callback);

    void endKey(OtaKeyRequest objectOtaKeyIn, EndKeyCallback callback);

    void getKey(OtaKeyRequest objectOtaKeyIn, GetKeyCallback callback);

    /**
     * Takes no request object, so nothing selects which keys are returned.
     */
    void getKeys(GetKeysCallback callback);

    /**
     * The request carries page, size and the validity flag its builder computed at create time.
     */
    void getVehicles(OtaVehicleRequest objectOtaVehicleRequestIn, GetVehiclesCallback callback);

    /**
     * Takes no request; only a success signal or an error comes back.
     */
    void syncVehicleData(SyncVehicleDataCallback callback);
}
