package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

public abstract class BleUnnamedActionFiveCallback extends BleVehicleDataCallback {

  /**
   * Called when unnamed action five has been performed.
   * NOTE: this event does not return any data.
   */
  public abstract void onUnnamedActionFive();

  /**
   * Vehicle data is ignored for this action; only onUnnamedActionFive reports its completion,
   * errors come through BleErrorCallback.
   */
  @Override
  public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
    // do nothing
  }
}
