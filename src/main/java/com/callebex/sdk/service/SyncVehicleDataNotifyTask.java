/*
 * Posted to the main thread when no vehicle synthesis is pending, so the user still gets
 * onVehicleDataSync.
 */
package com.callebex.sdk.service;

class SyncVehicleDataNotifyTask implements Runnable
{
    final SyncVehicleDataTask parent;

    SyncVehicleDataNotifyTask(SyncVehicleDataTask parent)
    {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        this.parent.callback.onVehicleDataSync();
    }
}
