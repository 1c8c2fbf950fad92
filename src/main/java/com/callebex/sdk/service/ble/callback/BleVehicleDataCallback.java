package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Base for every BLE action callback; subclasses that report their own event override the data
 * hook with a no-op.
 */
public abstract class BleVehicleDataCallback implements BleErrorCallback {

  /**
   * Triggered whenever the vehicle data has been updated.
   */
  public abstract void onVehicleDataUpdated(OtaVehicleData otaVehicleData);

}
