package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Both progress hooks are optional no-ops, so a subclass overrides only the events it needs.
 */
public abstract class BleLockDoorsCallback extends BleVehicleDataCallback {

  /**
   * Called when the doors are being locked.
   * NOTE: this event does not return any data.
   */
  public void onLockingDoors() {

  }

  /**
   * Vehicle data updates are dropped here; the lock result is reported through onLockPerformed
   * instead.
   */
  @Override
  public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
    // do nothing
  }

  /**
   * Called when the lock has been performed.
   *
   * @param isLocked contains the status which indicates if doors are locked.
   */
  public void onLockPerformed(boolean isLocked) {

  }
}
