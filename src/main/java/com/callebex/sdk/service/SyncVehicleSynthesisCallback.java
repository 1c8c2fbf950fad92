package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * Result of one synthesis request; the user callback fires once, after the last request's reply.
 */
class SyncVehicleSynthesisCallback implements ApiCallback<Void>
{
    final SyncVehicleDataTask parent;
    final List synthesisList;

    SyncVehicleSynthesisCallback(SyncVehicleDataTask parent, List vehicleSynthesisList)
    {
        this.parent = parent;
        this.synthesisList = vehicleSynthesisList;
    }

    @Override
    public void onSuccess(Void result)
    {
        OtaLogger.log(Log.INFO, "CalleBexService", "Vehicle Data correctly synchronized");

        // change state
        this.parent.service.vehicleSynthesisService.changeSynthesisSyncState(this.synthesisList, SyncState.SYNCHRONIZED);

        this.onReply();
    }

    @Override
    public void onError(HttpStatus httpCode, ApiCode apiCode)
    {
        OtaLogger.log(Log.ERROR, "CalleBexService", "Vehicle not correctly synchronized");

        // change state
        this.parent.service.vehicleSynthesisService.changeSynthesisSyncState(this.synthesisList, SyncState.NEW);

        this.parent.errorStatus = httpCode;
        this.parent.errorCode = apiCode;
        this.onReply();
    }

    // The last reply dispatches the result to the SDK user, on the API callback thread: the error
    // if a request was refused.
    private void onReply()
    {
        if (this.parent.pendingRequests.decrementAndGet() == 0 && this.parent.callback != null)
        {
            if (this.parent.errorStatus == null)
            {
                this.parent.callback.onVehicleDataSync();
            }
            else
            {
                this.parent.callback.onApiError(this.parent.errorStatus, this.parent.errorCode);
            }
        }
    }
}
