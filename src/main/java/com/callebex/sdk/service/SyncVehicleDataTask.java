package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.core.convert.DtoMapper;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends pending vehicle synthesis to the API, one request per key, grouped by OTA key id.
 */
class SyncVehicleDataTask implements Runnable
{
    final KeycoreService service;
    final SyncVehicleDataCallback callback;
    // Requests still waiting for their reply, and the error of the last refused one
    final AtomicInteger pendingRequests = new AtomicInteger();
    volatile HttpStatus errorStatus;
    volatile ApiCode errorCode;

    SyncVehicleDataTask(KeycoreService service, SyncVehicleDataCallback callback)
    {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        List<VehicleSynthesis> list = this.service.vehicleSynthesisService.getPendingVehicleSynthesis();

        // With nothing pending, the callback is notified at once on the main thread.
        if (list != null && !list.isEmpty())
        {
            // group the vehicle synthesis list by key id
            Map<Long, List<VehicleSynthesis>> hashmap = new HashMap<>();

            for (VehicleSynthesis synthesis : list)
            {
                // Entries for one key id end up in one list; e.g. three syntheses for keys 5, 5
                // and 7 give two requests.
                if (!hashmap.containsKey(synthesis.getKey().getOtaId()))
                {
                    hashmap.put(synthesis.getKey().getOtaId(), new ArrayList<VehicleSynthesis>());
                }

                hashmap.get(synthesis.getKey().getOtaId()).add(synthesis);
            }

            // Every API callback counts down the pending requests; the last reply notifies the user.
            this.pendingRequests.set(hashmap.size());
            for (final Map.Entry<Long, List<VehicleSynthesis>> entry : hashmap.entrySet())
            {
                // create the request
                final SdkSendSynthesisRequest request = new SdkSendSynthesisRequest();
                request.setVehicleSynthesisList(DtoMapper.toRestSynthesisList(entry.getValue()));
                request.setOtaKeyId(entry.getKey());

                // mark the synthesis being sent as in progress
                this.service.vehicleSynthesisService.changeSynthesisSyncState(entry.getValue(), SyncState.SYNC_IN_PROGRESS);

                // call the API to send the vehicle synthesis
                this.service.mApi.sendSynthesis(request, new SyncVehicleSynthesisCallback(this, entry.getValue()));
            }
        }
        else if (this.callback != null)
        {
            this.service.mainThread.post(new SyncVehicleDataNotifyTask(this));
        }
    }
}
