/*
 * Callback that receives one event value with its vehicle synthesis record, which NfcEventReceiver
 * may pass as null.
 */
package com.callebex.sdk.core.callbacks;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;

public interface NfcActionListener
{
    void onNfcAction(EventValue eventValue, VehicleSynthesis vehicleSynthesisSaved);
}
