package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;

import java.util.Iterator;
import java.util.List;

/**
 * Result of one synthesis request; the user callback fires only when the shared iterator has no
 * entries left.
 */
class SyncVehicleSynthesisCallback implements ApiCallback<Void>
{
    final SyncVehicleDataTask parent;
    final List synthesisList;
    final Iterator iterator;

    SyncVehicleSynthesisCallback(SyncVehicleDataTask parent, List vehicleSynthesisList, Iterator iterator)
    {
        this.parent = parent;
        this.synthesisList = vehicleSynthesisList;
        this.iterator = iterator;
    }

    @Override
    public void onSuccess(Void result)
    {
        OtaLogger.log(Log.INFO, "CalleBexService", "Vehicle Data correctly synchronized");

        // change state
        this.parent.service.vehicleSynthesisService.changeSynthesisSyncState(this.synthesisList, SyncState.SYNCHRONIZED);

        if (this.parent.callback != null)
        {
            // Only the callback that sees no remaining entries reports completion, and it is
            // called on the API callback thread.
            if (!this.iterator.hasNext())
            {
                // dispatch the result to the SDK user
                this.parent.callback.onVehicleDataSync();
            }
        }
    }

    @Override
    public void onError(HttpStatus httpCode, ApiCode apiCode)
    {
        OtaLogger.log(Log.ERROR, "CalleBexService", "Vehicle not correctly synchronized");

        // change state
        this.parent.service.vehicleSynthesisService.changeSynthesisSyncState(this.synthesisList, SyncState.NEW);

        if (this.parent.callback != null)
        {
            // An error is reported to the user only when it comes from a request made once no
            // entries remained.
            if (!this.iterator.hasNext())
            {
                this.parent.callback.onApiError(httpCode, apiCode);
            }
        }
    }
}
