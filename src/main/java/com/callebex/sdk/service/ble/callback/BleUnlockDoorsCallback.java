package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Both progress hooks are optional no-ops, so a subclass overrides only the events it needs.
 */
public abstract class BleUnlockDoorsCallback extends BleVehicleDataCallback {

  /**
   * Called when the doors are being unlocked.
   * NOTE: this event does not return any data.
   */
  public void onUnlockingDoors() {

  }

  /**
   * Vehicle data updates are dropped here; the unlock result is reported through onUnlockPerformed
   * instead, with errors via BleErrorCallback.
   */
  @Override
  public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
    // do nothing
  }

  /**
   * Called when the unlock has been performed.
   *
   * @param isUnlocked contains the status which indicates if doors are unlocked.
   */
  public void onUnlockPerformed(boolean isUnlocked) {
  }
}
