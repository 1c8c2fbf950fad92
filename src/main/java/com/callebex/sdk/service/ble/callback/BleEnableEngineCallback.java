package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

public abstract class BleEnableEngineCallback extends BleVehicleDataCallback {

  /**
   * Called when the engine has been enabled.
   * NOTE: this event does not return any data.
   */
  public abstract void onEnableEngine();

  /**
   * Vehicle data is ignored for this action; only onEnableEngine carries the outcome, and errors
   * arrive through BleErrorCallback.
   */
  @Override
  public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
    // do nothing
  }
}
