/*
 * Ends a key. It checks that the key is still stored locally, marks the service as ending a
 * booking, and stops Bluetooth if that key is the one in use. It then sends a restitution request,
 * carrying the key's unsynchronized vehicle synthesis, to the API. EndKeyApiCallback receives the
 * reply, and EndKeyPersistTask and EndKeyDispatchTask finish the work.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.core.convert.DtoMapper;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.request.OtaKeyRequest;

class EndKeyTask implements Runnable
{
    final KeycoreService service;
    final OtaKeyRequest request;
    final EndKeyCallback callback;

    EndKeyTask(KeycoreService service, OtaKeyRequest request, EndKeyCallback callback)
    {
        this.service = service;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // verify that the key exists
        Key key = this.service.keyService.getKey(this.request.getOtaId(), this.request.getExtId());

        // A key that is no longer stored is reported with HTTP_OK and ERROR_SDK_OBJECT_NOT_FOUND,
        // so the failure is SDK-side rather than from the server. In that case endingBooking is
        // never set and Bluetooth is left running.
        if (key == null)
        {
            OtaLogger.log(Log.ERROR, "CalleBexService", "You are trying to end a key which is not anymore in the SDK");
            this.service.dispatchApiFailure(this.callback, HttpStatus.HTTP_OK, ApiCode.ERROR_SDK_OBJECT_NOT_FOUND);
            return;
        }

        // Set just before the network call and cleared only in EndKeyApiCallback, on success and
        // on error alike.
        this.service.endingBooking = true;

        // Bluetooth is stopped only when the key being ended is the currently used key, matched by
        // the stored key's OTA id.
        if (this.service.mUsedKey != null && this.service.mUsedKey.getOtaId().equals(key.getOtaId()))
        {
            this.service.killBluetooth();
        }

        final SdkKeyRequest endKeyRequest = new SdkKeyRequest(this.request);

        if (key != null)
        {
            endKeyRequest.setVehicleSynthesisList(DtoMapper.toRestSynthesisList(this.service.vehicleSynthesisService.getNonSynchronizedVehicleSynthesisList(key)));
        }

        this.service.mApi.restituteKey(endKeyRequest, new EndKeyApiCallback(this));
    }
}
